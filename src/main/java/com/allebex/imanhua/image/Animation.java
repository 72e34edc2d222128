package com.allebex.imanhua.image;

/**
 * Implementations are stepped repeatedly with the elapsed milliseconds; returning true asks to be
 * called again.
 */
public interface Animation {
	/**
	 *  Update an animation state and apply the state to view
	 *
	 * @param view
	 * @param deltaTime
	 * @return false if animation complete
	 */
    public boolean update(GestureImageView view, long deltaTime);
}
