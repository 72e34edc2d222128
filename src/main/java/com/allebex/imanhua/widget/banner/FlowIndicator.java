package com.allebex.imanhua.widget.banner;

/**
 * Because this extends ViewSwitchListener, an indicator is told about view switches as well as raw
 * scroll offsets.
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

    /**
     * set the current ViewFlow.
     *
     * @param view
     */
    public void setViewFlow(ViewFlow view);

    /**
     * informs the FlowIndicator of the scrolling position.
     *
     * @param h
     *            position
     * @param v
     *            position
     * @param oldh
     * @param oldv
     */
    public void onScrolled(int h, int v, int oldh, int oldv);

}
