/*
 * Singleton that downloads a url with OkHttp into BASE_PATH, names the file after the url's last
 * path segment, and keeps one row per url in download.db in that folder. download registers the
 * Call in downCalls and streams the body on OkHttp's callback thread, reporting every chunk to the
 * observer. cancel removes the entry and cancels the call, so the failure callback still updates
 * the row but tells the observer nothing.
 */
package com.melviria;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 下载管理（单例）：用 OkHttp 下载到 BASE_PATH，并把每个 url 的记录存进同目录的 SQLite 数据库
 */
public class GizDownload {
    /** 下载目录 */
    public static final String BASE_PATH = new File(Environment.getExternalStorageDirectory(), "melviria").getAbsolutePath();

    private static GizDownload instance;

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Keyed by url, so a second download of the same url replaces the first one's entry; OkHttp
     * callback threads remove entries while callers add them.
     */
    private final Map<String, Call> downCalls = new ConcurrentHashMap<String, Call>();//正在下载的 url 及其请求
    private final SQLiteDatabase db;

    /**
     * 建立下载目录，打开记录库
     */
    private GizDownload() {
        new File(BASE_PATH).mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(new File(BASE_PATH, "download.db"), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS download (url TEXT PRIMARY KEY, fileName TEXT, fileURL TEXT,"
                + " fileDirURL TEXT, fileType TEXT, currentSize INTEGER, totalSize INTEGER, createTime INTEGER, updateTime INTEGER)");
    }

    /**
     * 获取单例，首次创建时建立下载目录和数据库
     */
    public static synchronized GizDownload getInstance() {
        if (instance == null) {
            instance = new GizDownload();
        }
        return instance;
    }

    /**
     * 正在下载的 url 及其请求
     */
    public Map<String, Call> getDownCalls() {
        return downCalls;
    }

    /**
     * 在后台从头下载 url，并通知观察者
     */
    public void download(String url, DownloadObserver observer) {
        DownloadInfo info = new DownloadInfo(url);
        // Set before the request is built, so even a rejected url reaches onError with the
        // observer already holding its url.
        observer.downloadInfo = info;
        Call call;
        try {
            call = client.newCall(new Request.Builder().url(url).build());
        } catch (IllegalArgumentException e) {
            observer.onError(e);
            return;
        }
        downCalls.put(url, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The two-argument remove drops the entry only while it still maps to this call,
                // so a newer download of the same url stays registered.
                downCalls.remove(url, call);
                // fileURL is set only once the output file is open, so connection errors, non-2xx
                // responses and an unopenable file write no row.
                if (info.fileURL != null) {
                    save(info);
                }
                // 被取消的下载不再通知
                if (!call.isCanceled()) {
                    observer.onError(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    List<String> segments = call.request().url().pathSegments();
                    // A url whose path ends in /dir/a.zip is written to BASE_PATH/a.zip; urls that
                    // share a last segment share a file.
                    File file = new File(BASE_PATH, segments.get(segments.size() - 1));
                    // FileOutputStream truncates an existing file, so every download starts from
                    // byte 0, and it throws if BASE_PATH is gone, which ends up in onFailure.
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        info.fileURL = file.getAbsolutePath();
                        info.fileDirURL = file.getParent();
                        info.total = body.contentLength();
                        // This first save stores the path and the expected total, with currentSize
                        // 0 because the file was just truncated.
                        save(info);
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            info.progress += count;
                            observer.onNext(info);
                        }
                    }
                    if (info.total < 0) {
                        // With an unknown length, the written byte count becomes the total, so
                        // isDownloadFinish can later match currentSize against it.
                        info.total = info.progress;
                    }
                    downCalls.remove(url, call);
                    save(info);
                    observer.onComplete();
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }

    /**
     * 取消 url 正在进行的下载，记录保留已写入的字节数
     */
    public void cancel(String url) {
        Call call = downCalls.remove(url);
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * 写入 url 的记录：首次写入时记下创建时间，已有字节数取磁盘上的文件大小
     */
    private void save(DownloadInfo info) {
        // currentSize comes from the file on disk, not from info.progress, so after a cancel it
        // shows the bytes written so far.
        File file = new File(info.fileURL);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        long now = System.currentTimeMillis();
        // Sets createTime only on the url's first save; later saves, even for later downloads of
        // the same url, keep it.
        db.execSQL("INSERT OR IGNORE INTO download (url, createTime) VALUES (?, ?)", new Object[]{info.url, now});
        db.execSQL("UPDATE download SET fileName = ?, fileURL = ?, fileDirURL = ?, fileType = ?, currentSize = ?,"
                + " totalSize = ?, updateTime = ? WHERE url = ?", new Object[]{name, info.fileURL, info.fileDirURL,
                dot < 0 ? "" : name.substring(dot + 1), file.length(), info.total, now, info.url});
    }

    /**
     * 全部下载记录
     */
    public List<LocalDownloadBean> getLocalDownloadBean() {
        return query(null, null);
    }

    /**
     * url 的下载记录，没有时为 null
     */
    public LocalDownloadBean getLocalDownloadByUrl(String url) {
        List<LocalDownloadBean> beans = query("url = ?", new String[]{url});
        return beans.isEmpty() ? null : beans.get(0);
    }

    /**
     * url 的文件是否已全部下载且还在
     */
    public boolean isDownloadFinish(String url) {
        LocalDownloadBean bean = getLocalDownloadByUrl(url);
        // A row with totalSize -1 was saved before completion and never counts; a download
        // cancelled at 10000 of 20000 bytes also gives false.
        return bean != null && bean.getTotalSize() >= 0 && bean.getCurrentSize() == bean.getTotalSize()
                && new File(bean.getFileURL()).exists();
    }

    /**
     * 按条件查询下载记录
     */
    private List<LocalDownloadBean> query(String selection, String[] selectionArgs) {
        List<LocalDownloadBean> beans = new ArrayList<LocalDownloadBean>();
        try (Cursor cursor = db.query("download", null, selection, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                beans.add(new LocalDownloadBean(cursor));
            }
        }
        return beans;
    }
}
