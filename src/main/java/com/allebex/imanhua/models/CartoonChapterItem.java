/*
 * Holds one chapter's fields behind plain getters and setters and carries them across Parcel
 * boundaries, such as Intent extras. writeToParcel and CREATOR.createFromParcel must handle the
 * five fields in the same order: int, int, String, String, int.
 */
package com.allebex.imanhua.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chapter of a cartoon: its index, title, web url and download status.
 */
public class CartoonChapterItem implements Parcelable {
    private int cid;
    private int index;
    private String title;
    private String url;
    private int status; //下载状态，4为已完成

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in createFromParcel below. A new field has to
        // go at the same position in both, or every later field is read from the wrong bytes.
        dest.writeInt(cid);
        dest.writeInt(index);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeInt(status);
    }

    /**
     * Rebuilds an item by reading the fields back in the order writeToParcel wrote them. A String
     * written as null comes back as null.
     */
    public static final Parcelable.Creator<CartoonChapterItem> CREATOR = new Parcelable.Creator<CartoonChapterItem>() {
        @Override
        public CartoonChapterItem createFromParcel(Parcel source) {
            CartoonChapterItem item = new CartoonChapterItem();
            item.setCid(source.readInt());
            item.setIndex(source.readInt());
            item.setTitle(source.readString());
            item.setUrl(source.readString());
            item.setStatus(source.readInt());
            return item;
        }

        @Override
        public CartoonChapterItem[] newArray(int size) {
            // Returns an array of nulls of the given size for the Parcel machinery to fill.
            return new CartoonChapterItem[size];
        }
    };
}
