/*
 * Plain holder for one reader page, filled and read through setters and getters with no checks and
 * no derived values.
 */
package com.allebex.imanhua.models;

/**
 * One page in the reader: where it comes from and its size.
 */
public class ReadItem {
    private int cid;
    private int chapter;
    private int pageNo;
    private String cname;
    private String title;
    private String url;
    /**
     * width and height stay 0 until set and are stored as given. A caller that computes an aspect
     * ratio from them must guard the zero case.
     */
    private int width;
    private int height;

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
