/*
 * Plain holder for one banner entry: an int id and three Strings, set and read with no checks. The
 * id is 0 and the Strings are null until set.
 */
package com.allebex.imanhua.models;

/**
 * A banner entry on the home pages.
 */
public class SliderItem {
    private int id;
    private String title;
    private String focuspic;
    private String focusdesc;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFocuspic() {
        return focuspic;
    }

    public void setFocuspic(String focuspic) {
        this.focuspic = focuspic;
    }

    public String getFocusdesc() {
        return focusdesc;
    }

    public void setFocusdesc(String focusdesc) {
        this.focusdesc = focusdesc;
    }
}
