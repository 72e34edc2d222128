/*
 * Plain holder pairing a stored cartoon item with a reading position, a title and an update flag.
 */
package com.allebex.imanhua.models;

public class CollectionItem {
    private int chapter;
    private int page;
    /**
     * The update checks read getId and getLastchapter from this item for each stored collection.
     */
    private CartoonItem cartoonItem;
    private String readItemTitle;
    
    private int updateFlag; //是否有更新，有更新为1，无为0

    
    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public CartoonItem getCartoonItem() {
        return cartoonItem;
    }

    public void setCartoonItem(CartoonItem cartoonItem) {
        this.cartoonItem = cartoonItem;
    }

    public String getReadItemTitle() {
        return readItemTitle;
    }

    public void setReadItemTitle(String readItemTitle) {
        this.readItemTitle = readItemTitle;
    }

    public int getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(int updateFlag) {
        this.updateFlag = updateFlag;
    }
}
