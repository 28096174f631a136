/*
 * Mutable state of one download that GizDownload fills in as it runs and passes to
 * DownloadObserver; GizDownload writes the package-private fields, and the getters read them.
 */
package com.melviria;

/**
 * 一次下载的信息
 */
public class DownloadInfo {
    final String url;
    String fileURL;
    String fileDirURL;
    long total = -1;//响应的 Content-Length，未知时为 -1，下载完成后为已写入字节数
    /**
     * Counts bytes from the start of this download; the shown code only ever adds to it.
     */
    long progress;//已写入的字节数

    /**
     * 新建 url 的下载信息
     */
    DownloadInfo(String url) {
        this.url = url;
    }

    /**
     * 下载地址
     */
    public String getUrl() {
        return url;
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
     * 文件总字节数
     */
    public long getTotal() {
        return total;
    }

    /**
     * 已下载字节数
     */
    public long getProgress() {
        return progress;
    }
}
