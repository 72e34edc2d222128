/*
 * Plain holder for one page download task, filled and read through setters and getters with no
 * checks. Every int is 0 and every String null until its setter runs.
 */
package com.allebex.imanhua.models;

/**
 * One page to download (a row of imanhua_download_task).
 */
public class DownloadTaskItem {
    private int id;
    private int cid;
    private int chapter;
    private String url;
    private int status;
    /**
     * Like the download info item, addtime has a setter but no getter, so nothing in this class
     * reads it back.
     */
    private String addtime;
    private String title;
    private String cname;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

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

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }
}
