/*
 * Callbacks for one download: GizDownload sets downloadInfo before starting, calls onNext after
 * every chunk is written, and ends with onComplete or onError; by default onError only logs.
 */
package com.melviria;

import android.util.Log;

/**
 * 下载观察者：melviria 以匿名子类接收一次下载的进度、完成与失败
 */
public abstract class DownloadObserver {
    /**
     * 本次下载的信息，GizDownload 在开始下载前就放进来，所以第一个字节前的失败也知道 url
     */
    protected DownloadInfo downloadInfo;

    /**
     * 下载进度
     */
    public void onNext(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }

    /**
     * 下载失败
     */
    public void onError(Throwable e) {
        Log.e("下载出错", String.valueOf(e));
    }

    /**
     * 下载完成
     */
    public void onComplete() {
    }
}
