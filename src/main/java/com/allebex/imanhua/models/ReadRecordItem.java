package com.allebex.imanhua.models;

/**
 * A saved read record: the cartoon, stored chapter and page, and a title of the read item.
 */
public class ReadRecordItem {
    private int chapter;
    private int page;
    private CartoonItem cartoonItem;
    private String readItemTitle;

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
}
