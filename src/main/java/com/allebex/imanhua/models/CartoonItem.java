/*
 * Plain data holder for one cartoon, filled by setters and read by getters with no checks on any
 * value. Unlike the chapter item it is not Parcelable, so it is passed around only as an in-memory
 * object. Every int is 0 and every String and the date are null until their setters run.
 */
package com.allebex.imanhua.models;

import java.util.ArrayList;
import java.util.Date;

/**
 * A cartoon as the server and the local tables describe it, with its chapter list.
 */
public class CartoonItem {
    private int id;
    private String title;
    private String litpic;
    private String writer;
    /**
     * The getter and setter share the Date instance instead of copying it, so changing the
     * returned Date changes this item too.
     */
    private Date pubdate;
    private int click;
    private String description;
    /**
     * Kept as free text here, unlike the int status of the chapter items in the list below.
     */
    private String status;
    private String area;
    private String lastchapter;
    private String topcate;
    private String litpic2;
    /**
     * The five counters and the overall star further down are stored independently. Nothing here
     * derives star from star1 to star5, so whoever fills them must keep them consistent.
     */
    private int star1;
    private int star2;
    private int star3;
    private int star4;
    private int star5;
    private int star;
    private int type; //类型，1为网页阅读
    /**
     * Starts as an empty list rather than null, so a new cartoon can be iterated or appended to
     * right away.
     */
    private ArrayList<CartoonChapterItem> cartoonChapterItemList = new ArrayList<CartoonChapterItem>();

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

    public String getLitpic() {
        return litpic;
    }

    public void setLitpic(String litpic) {
        this.litpic = litpic;
    }

    public String getWriter() {
        return writer;
    }

    public void setWriter(String writer) {
        this.writer = writer;
    }

    public Date getPubdate() {
        return pubdate;
    }

    public void setPubdate(Date pubdate) {
        this.pubdate = pubdate;
    }

    public int getClick() {
        return click;
    }

    public void setClick(int click) {
        this.click = click;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getLastchapter() {
        return lastchapter;
    }

    public void setLastchapter(String lastchapter) {
        this.lastchapter = lastchapter;
    }

    public String getTopcate() {
        return topcate;
    }

    public void setTopcate(String topcate) {
        this.topcate = topcate;
    }

    public String getLitpic2() {
        return litpic2;
    }

    public void setLitpic2(String litpic2) {
        this.litpic2 = litpic2;
    }

    public int getStar1() {
        return star1;
    }

    public void setStar1(int star1) {
        this.star1 = star1;
    }

    public int getStar2() {
        return star2;
    }

    public void setStar2(int star2) {
        this.star2 = star2;
    }

    public int getStar3() {
        return star3;
    }

    public void setStar3(int star3) {
        this.star3 = star3;
    }

    public int getStar4() {
        return star4;
    }

    public void setStar4(int star4) {
        this.star4 = star4;
    }

    public int getStar5() {
        return star5;
    }

    public void setStar5(int star5) {
        this.star5 = star5;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the live list, not a copy, so callers that add chapters change this cartoon's list.
     */
    public ArrayList<CartoonChapterItem> getCartoonChapterItemList() {
        return cartoonChapterItemList;
    }

    /**
     * Replaces the list reference itself; passing null makes the getter return null afterwards.
     */
    public void setCartoonChapterItemList(ArrayList<CartoonChapterItem> cartoonChapterItemList) {
        this.cartoonChapterItemList = cartoonChapterItemList;
    }
}
