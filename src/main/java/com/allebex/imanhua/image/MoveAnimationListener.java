/*
 * Receives the offsets of each move animation step.
 */
package com.allebex.imanhua.image;

public interface MoveAnimationListener {

    public void onMove(float dx, float dy);
}
