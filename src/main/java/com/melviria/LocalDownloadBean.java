/*
 * Immutable snapshot of one row of the download table, built by GizDownload.query from the
 * cursor's current row; sizes are in bytes and times in milliseconds from
 * System.currentTimeMillis.
 */
package com.melviria;

import android.database.Cursor;

/**
 * 数据库中一条下载记录
 */
public class LocalDownloadBean {
    private final String url;
    private final String fileName;
    private final String fileURL;
    private final String fileDirURL;
    private final String fileType;
    private final long currentSize;
    private final long totalSize;
    /**
     * Read from the createTime column, which save sets only on the url's first save.
     */
    private final long creatTime;
    private final long updateTime;

    /**
     * 从查询结果的当前行读出记录
     */
    LocalDownloadBean(Cursor cursor) {
        // Reads whatever row the cursor is on, so the caller moves the cursor first;
        // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing.
        url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
        fileURL = cursor.getString(cursor.getColumnIndexOrThrow("fileURL"));
        fileDirURL = cursor.getString(cursor.getColumnIndexOrThrow("fileDirURL"));
        // Empty when the file name has no dot.
        fileType = cursor.getString(cursor.getColumnIndexOrThrow("fileType"));
        currentSize = cursor.getLong(cursor.getColumnIndexOrThrow("currentSize"));
        // Stays -1 while the response length is unknown and the download has not completed.
        totalSize = cursor.getLong(cursor.getColumnIndexOrThrow("totalSize"));
        creatTime = cursor.getLong(cursor.getColumnIndexOrThrow("createTime"));
        updateTime = cursor.getLong(cursor.getColumnIndexOrThrow("updateTime"));
    }

    /**
     * 下载地址
     */
    public String getUrl() {
        return url;
    }

    /**
     * 文件名
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * 文件的绝对路径
     */
    public String getFileURL() {
        return fileURL;
    }

    /**
     * 文件所在目录
     */
    public String getFileDirURL() {
        return fileDirURL;
    }

    /**
     * 文件扩展名
     */
    public String getFileType() {
        return fileType;
    }

    /**
     * 磁盘上已有的字节数
     */
    public long getCurrentSize() {
        return currentSize;
    }

    /**
     * 文件总字节数
     */
    public long getTotalSize() {
        return totalSize;
    }

    /**
     * 创建时间（毫秒）
     */
    public long getCreatTime() {
        return creatTime;
    }

    /**
     * 更新时间（毫秒）
     */
    public long getUpdateTime() {
        return updateTime;
    }
}
