/*
 * Holds a title, id, size and path for one local file; the values are only what the setters put
 * in, and exists checks the disk.
 */
package tv.dorvafen.mfstarter.service;

import java.io.File;

/**
 * 本地文件条目
 */

public class LocalFileItem {
    // 名称
    private String mTitle;
    // id
    private int mId;
    // size
    private long size;
    // path
    private String path;


    /**
     * 文件是否存在
     * @return 存在 true
     */
    public boolean exists() {
        // True only when the path is non-empty and names a regular file; a directory or missing
        // file gives false.
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            if (file.isFile()) {
                return true;
            }
        }

        return false;
    }

    public long getSize() {
        return size;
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

    public void setSize(long size) {
        this.size = size;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
