/*
 * Carries one chapter's download state between components as a Parcelable. writeToParcel and
 * CREATOR read and write all eleven fields in one fixed order, so the two sides must always change
 * together. Plain setters and getters fill the item, and none of them checks or derives a value.
 */
package com.allebex.imanhua.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Download state of one chapter (a row of imanhua_downloadinfo); count is the number of chapters in a group.
 */
public class DownloadInfoItem implements Parcelable {
    private int cid;
    private int chapter;
    private int pos;
    private int total;
    private String title;
    private String litpic;
    private String cname;
    private int status; //下载状态，默认0
    private String addtime;
    private int count;
    private int chapterCount;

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

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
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

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * addtime has a setter but no getter, so once set it is only ever read back out through the
     * parcel.
     */
    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    public void setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is four ints, three Strings, an int, a String and two ints. createFromParcel
        // must read exactly this sequence, or every value after the first mismatch lands in the
        // wrong field.
        dest.writeInt(cid);
        dest.writeInt(chapter);
        dest.writeInt(pos);
        dest.writeInt(total);
        dest.writeString(title);
        dest.writeString(litpic);
        dest.writeString(cname);
        dest.writeInt(status);
        dest.writeString(addtime);
        dest.writeInt(count);
        dest.writeInt(chapterCount);
    }

    public static final Parcelable.Creator<DownloadInfoItem> CREATOR = new Parcelable.Creator<DownloadInfoItem>() {
        @Override
        public DownloadInfoItem createFromParcel(Parcel source) {
            // Reads the fields back in writeToParcel's order. A String written as null comes back
            // null.
            DownloadInfoItem item = new DownloadInfoItem();
            item.setCid(source.readInt());
            item.setChapter(source.readInt());
            item.setPos(source.readInt());
            item.setTotal(source.readInt());
            item.setTitle(source.readString());
            item.setLitpic(source.readString());
            item.setCname(source.readString());
            item.setStatus(source.readInt());
            item.setAddtime(source.readString());
            item.setCount(source.readInt());
            item.setChapterCount(source.readInt());
            return item;
        }

        @Override
        public DownloadInfoItem[] newArray(int size) {
            // Returns an array of nulls of the given size for the Parcel machinery to fill.
            return new DownloadInfoItem[size];
        }
    };
}
