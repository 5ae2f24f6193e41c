/*
 * Plain holder for one magic emoji: id, title, local file path, picture url, a pending replacement
 * url, an update time and a type. It also carries a flag that marks a download in progress.
 * MagicEmojiManager fills it from JSON or addEmoji and writes it back out.
 */
package tv.dorvafen.mfstarter.service;

import java.io.File;

public class EmojiItem {
    private long updateTime;
    private int mId;
    private String path;
    private String newUrl;
    private String mTitle;
    /**
     * MagicEmojiManager sets -1 for entries parsed from JSON and 1 for entries made by addEmoji.
     */
    private int mType;
    private String mUrl;
    private boolean downloading;

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public void setNewUrl(String newUrl) {
        this.newUrl = newUrl;
    }

    public boolean exists() {
        // True only when path is non-empty and names a regular file; a directory or a missing file
        // gives false.
        return (this.path == null || this.path.isEmpty() || !new File(this.path).isFile()) ? false : true;
    }

    public long getUpdateTime() {
        return this.updateTime;
    }

    public int getId() {
        return this.mId;
    }

    public String getPath() {
        return this.path;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public int getType() {
        return this.mType;
    }

    public String getUrl() {
        return this.mUrl;
    }

    public String getNewUrl() {
        return this.newUrl;
    }

    public boolean hasNewUrl() {
        // A newUrl equal to the current url counts as no change, so both being "a.gif" gives
        // false.
        return this.newUrl != null && !this.newUrl.isEmpty() && !this.newUrl.equals(this.mUrl);
    }

    public boolean isDownloading() {
        return this.downloading;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }
}
