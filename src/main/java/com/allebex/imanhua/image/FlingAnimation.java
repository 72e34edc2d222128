/*
 * Drives a fling through its listener: each update turns the current velocity into a step for the
 * elapsed time, shrinks the velocity by factor, and reports the step and any completion.
 */
package com.allebex.imanhua.image;

public class FlingAnimation implements Animation {

    private float velocityX;
    private float velocityY;

    /**
     * Velocity multiplier applied on every update
     */
    private float factor = 0.95f;

    /**
     * Threshold for stopping the animation
     */
    private float threshold = 10f;

    private FlingAnimationListener listener;

    @Override
    public boolean update(GestureImageView view, long deltaTime) {
        // Milliseconds become seconds, so velocities are per second; e.g. 16 ms gives 0.016, and a
        // velocity of 1000 yields a step of 16.
        float dt = deltaTime / 1000f;

        float dx = velocityX * dt;
        float dy = velocityY * dt;

        // Decay applies once per call whatever the elapsed time, and after the step, so the step
        // uses the old velocity.
        velocityX *= factor;
        velocityY *= factor;

        // Both axes must stay above threshold; e.g. decayed velocities of 500 and 9 end the fling.
        boolean doNext = Math.abs(velocityX) > threshold && Math.abs(velocityY) > threshold;

        if (listener != null) {
            listener.onMove(dx, dy);
            if (!doNext) {
                listener.onComplete();
            }
        }

        return doNext;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    /**
     * @param factor
     *            the factor to set
     */
    public void setFactor(float factor) {
        this.factor = factor;
    }

    /**
     * @param listener
     *            the listener to set
     */
    public void setListener(FlingAnimationListener listener) {
        this.listener = listener;
    }
}
