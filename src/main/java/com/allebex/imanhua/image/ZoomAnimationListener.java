/*
 * Receives a zoom level with its pivot point, then completion.
 */
package com.allebex.imanhua.image;

public interface ZoomAnimationListener {

    public void onZoom(float zoom, float pivotX, float pivotY);

    public void onComplete();
}
