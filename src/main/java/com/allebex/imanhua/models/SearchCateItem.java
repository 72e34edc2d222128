/*
 * Plain holder of four Strings for one search category, each null until its setter runs and stored
 * without checks.
 */
package com.allebex.imanhua.models;

/**
 * A search category: title, picture, and the type and key of its search.
 */
public class SearchCateItem {
    private String title;
    private String pic;
    /**
     * type is a String rather than a number, so comparisons against it need equals, not ==.
     */
    private String type;
    private String key;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
