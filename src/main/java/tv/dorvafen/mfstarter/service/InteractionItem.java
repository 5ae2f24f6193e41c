/*
 * Describes one interaction package: its id, title, type and update time, plus a directory and
 * seven GIF and PNG paths derived from it. setPath fills the derived paths from the directory.
 * exists reports whether the directory and all seven files are on disk, so an item is usable only
 * after setPath has been given its unzipped folder.
 */
package tv.dorvafen.mfstarter.service;

import java.io.File;

public class InteractionItem {
    private String path;
    private String leftGifPath;
    private String rightGifPath;
    private String finalLeftGifPath;
    private String finalRightGifPath;
    private String finalEvenGifPath;
    private String leftProgressPath;
    private String rightProgressPath;
    private int mId;
    private String mTitle;
    private int mType;
    private long updateTime;


    /**
     * Returns false as soon as any check fails. An empty or null path returns before any File is
     * built, so an item whose derived paths were never set is reported missing instead of reaching
     * new File(null).
     */
    public boolean exists() {
        if(path == null || path.isEmpty()) {
            return false;
        }

        File dir = new File(path);
        if(!dir.isDirectory()) {
            return false;
        }

        File leftGifFile = new File(leftGifPath);
        if(!leftGifFile.isFile()) {
            return false;
        }

        File rightGifFile = new File(rightGifPath);
        if(!rightGifFile.isFile()) {
            return false;
        }

        File finalLeftGifFile = new File(finalLeftGifPath);
        if(!finalLeftGifFile.isFile()) {
            return false;
        }

        File finalRightGifFile = new File(finalRightGifPath);
        if(!finalRightGifFile.isFile()) {
            return false;
        }

        File finalEvenGifFile = new File(finalEvenGifPath);
        if(!finalEvenGifFile.isFile()) {
            return false;
        }

        File leftProgressFile = new File(leftProgressPath);
        if(!leftProgressFile.isFile()) {
            return false;
        }

        File rightProgressFile = new File(rightProgressPath);
        if(!rightProgressFile.isFile()) {
            return false;
        }

        return true;
    }


    public long getUpdateTime() {
        return updateTime;
    }

    public int getId() {
        return mId;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getType() {
        return mType;
    }

    public String getRightGifPath() {
        return rightGifPath;
    }

    public String getFinalLeftGifPath() {
        return finalLeftGifPath;
    }

    public String getFinalRightGifPath() {
        return finalRightGifPath;
    }

    public String getFinalEvenGifPath() {
        return finalEvenGifPath;
    }

    public String getLeftGifPath() {
        return leftGifPath;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    /**
     * Each non-empty path rewrites all seven derived paths by appending fixed file names: a path
     * ending in /interaction/4 gives .../interaction/4/left.gif and so on. A null or empty path
     * leaves the derived paths as they were. The same item may first hold a download URL and later
     * a local folder.
     */
    public void setPath(String path) {
        this.path = path;

        if(this.path != null && !this.path.isEmpty()) {
            leftGifPath = this.path + "/left.gif";
            rightGifPath = this.path + "/right.gif";
            finalLeftGifPath = this.path + "/final_left.gif";
            finalRightGifPath = this.path + "/final_right.gif";
            finalEvenGifPath = this.path + "/final_even.gif";
            leftProgressPath = this.path + "/left_progress.png";
            rightProgressPath = this.path + "/right_progress.png";
        }
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public void setType(int mType) {
        this.mType = mType;
    }

}
