/*
 * Plain holder for what a chapter download needs, set and read through getters and setters with no
 * checks. It is not Parcelable, so it stays an in-memory object.
 */
package com.allebex.imanhua.models;

import java.util.List;

/**
 * A chapter to download: the cartoon, the chapter and its page paths.
 */
public class ChapterItem {
    private int cid;
    private int chapter;
    private String cartoonTitle;
    private String chapterName;
    /**
     * Stays null until setChapterpics runs. The setter keeps the caller's list itself, so later
     * changes to that list show up here.
     */
    private List<String> chapterpics;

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

    public String getCartoonTitle() {
        return cartoonTitle;
    }

    public void setCartoonTitle(String cartoonTitle) {
        this.cartoonTitle = cartoonTitle;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public List<String> getChapterpics() {
        return chapterpics;
    }

    public void setChapterpics(List<String> chapterpics) {
        this.chapterpics = chapterpics;
    }
}
