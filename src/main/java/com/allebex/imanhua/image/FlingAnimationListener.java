/*
 * Receives each fling step's offsets and a final completion call.
 */
package com.allebex.imanhua.image;

public interface FlingAnimationListener {

    public void onMove(float dx, float dy);
    public void onComplete();
}
