/*
 * Stand-in for the hplayer library's media entry (not served by any registry): one video of the
 * album, with its name, path, size in bytes and the path of its thumbnail.
 */
package com.hezb.hplayer.entity;

public class MediaInfo {
    private String name;
    private String path;
    private long size;
    private String thumbnailPath;

    public MediaInfo() {
    }

    public MediaInfo(String name, String path, long size) {
        this.name = name;
        this.path = path;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }
}
