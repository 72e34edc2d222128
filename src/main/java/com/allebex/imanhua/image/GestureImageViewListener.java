/*
 * Callbacks for image position, scale factor and touch coordinates.
 */
package com.allebex.imanhua.image;

public interface GestureImageViewListener {
    public void onPosition(float x,float y);
    public void onScale(float factor);
    public void onTouch(float positionX,float positionY);
}
