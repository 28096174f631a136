package com.melviria;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 像 Cordova 一样调用插件的每个操作，从测试自己在 127.0.0.1 上启动的 HTTP 服务下载
 */
@RunWith(RobolectricTestRunner.class)
public class MelviriaTest {
    /**
     * getStatus returns an int, so statuses are compared by ordinal.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    private final byte[] data = new byte[20000];
    /**
     * Counted down in tearDown to let the stalled slow.bin handler finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private CordovaPlugin plugin;
    private int ids;

    /**
     * 启动本机 HTTP 服务和插件，并先 init
     */
    @Before
    public void setUp() throws Exception {
        // A fixed seed makes the body identical on every run.
        new Random(7).nextBytes(data);
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.zip", exchange -> {
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        // 只发一半，然后停到测试结束
        server.createContext("/slow.bin", exchange -> {
            exchange.sendResponseHeaders(200, data.length);
            // Declares 20000 bytes but sends only the first 10000, so the client keeps waiting for
            // the rest.
            exchange.getResponseBody().write(data, 0, data.length / 2);
            exchange.getResponseBody().flush();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        // A cached pool runs each exchange on its own thread, so a stalled slow.bin handler does
        // not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        plugin = MelviriaHost.startPlugin();
        // Every test runs only after a successful init.
        assertEquals(OK, next(call("init", "[]")).getStatus());
    }

    /**
     * 放开停住的响应并关闭服务
     */
    @After
    public void tearDown() {
        // Released before stop, so the stalled handler returns instead of waiting out its 20
        // seconds.
        release.countDown();
        server.stop(0);
    }

    /**
     * init 建好下载目录
     */
    @Test
    public void initMakesTheFolder() {
        assertTrue(new File(GizDownload.BASE_PATH).isDirectory());
    }

    /**
     * 下载：进度后完成，已完成的直接完成，404 和目录不在时失败
     */
    @Test
    public void downloadSendsProgressThenCompleteOrFail() throws Exception {
        String url = base + "/a.zip";
        BlockingQueue<PluginResult> results = call("download", args(url));
        // At least one progress result must arrive before the final one.
        assertEquals("progress", json(next(results)).getString("status"));
        JSONObject complete = finish(results);
        assertEquals("complete " + url, complete.getString("status") + " " + complete.getString("url"));
        File file = new File(complete.getString("fileURL"));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertEquals(file.getParent(), complete.getString("fileDirURL"));

        // Downloading a url whose record is already finished is expected to answer complete as its
        // first result.
        JSONObject again = json(next(call("download", args(url))));
        assertEquals("complete " + file.getParent(), again.getString("status") + " " + again.getString("fileDirURL"));

        PluginResult missing = next(call("download", args(base + "/missing.zip")));
        assertEquals(ERROR, missing.getStatus());
        // Slashes may arrive escaped as \/ in the JSON text, so they are unescaped before
        // comparing.
        assertEquals("{\"status\":\"fail\",\"url\":\"" + base + "/missing.zip\"}", missing.getStrMessage().replace("\\/", "/"));

        File folder = new File(GizDownload.BASE_PATH);
        File moved = new File(GizDownload.BASE_PATH + ".moved");
        // Renaming the download folder away makes the output file impossible to create, so the
        // download must fail.
        assertTrue(folder.renameTo(moved));
        try {
            PluginResult noFolder = next(call("download", args(base + "/other.zip")));
            assertEquals(ERROR, noFolder.getStatus());
            assertEquals("fail", json(noFolder).getString("status"));
        } finally {
            // Restored in finally, so later tests still find the folder and its database.
            moved.renameTo(folder);
        }
    }

    /**
     * 全部记录：没有时为 []，有时带全部字段
     */
    @Test
    public void getDownloadInfoAnswersEveryRecord() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(GizDownload.BASE_PATH + "/download.db", null, 0);
        // Clears the table directly through SQLite, so the empty case answers "[]".
        db.delete("download", null, null);
        db.close();
        assertEquals("[]", next(call("getDownloadInfo", "[]")).getStrMessage());

        JSONObject complete = finish(call("download", args(base + "/a.zip")));
        JSONArray records = new JSONArray(next(call("getDownloadInfo", "[]")).getStrMessage());
        assertEquals(1, records.length());
        JSONObject record = records.getJSONObject(0);
        for (String key : new String[]{"url", "fileURL", "fileDirURL"}) {
            assertEquals(complete.getString(key), record.getString(key));
        }
        assertEquals("a.zip", record.getString("fileName"));
        assertEquals("zip", record.getString("fileType"));
        assertEquals(data.length, record.getLong("currentSize"));
        assertEquals(data.length, record.getLong("totalSize"));
        assertTrue(record.getLong("updateTime") >= record.getLong("createTime"));
    }

    /**
     * 按 url 取记录，未知 url 回 ERROR
     */
    @Test
    public void getDownloadInfoByUrlAnswersItsRecordOrError() throws Exception {
        String url = base + "/a.zip";
        finish(call("download", args(url)));
        JSONObject record = json(next(call("getDownloadInfoByUrl", args(url))));
        assertEquals(url, record.getString("url"));
        assertEquals(data.length, record.getLong("currentSize"));

        PluginResult unknown = next(call("getDownloadInfoByUrl", args(base + "/unknown.zip")));
        assertEquals(ERROR, unknown.getStatus());
        // An unknown url gives ERROR with an empty message.
        assertEquals("", unknown.getStrMessage());
    }

    /**
     * 取消正在进行的下载，记录保留已写入的字节
     */
    @Test
    public void cancelDownloadStopsItAndKeepsThePartialRecord() throws Exception {
        String url = base + "/slow.bin";
        BlockingQueue<PluginResult> results = call("download", args(url));
        // Drains progress results until the record reports 10000 bytes, all that slow.bin sends;
        // the loop body is empty because next already consumes a result.
        while (json(next(results)).getLong("currentSize") < data.length / 2) {
        }
        JSONObject cancel = json(next(call("cancelDownload", args(url))));
        assertEquals("cancel " + url, cancel.getString("status") + " " + cancel.getString("url"));
        assertTrue(cancel.getString("fileURL").endsWith("/slow.bin"));
        // cancelDownload must have removed the url from the active calls by the time it answers.
        assertFalse(GizDownload.getInstance().getDownCalls().containsKey(url));
        // 取消后记录更新为磁盘上的字节数，下载不再发结果
        for (int i = 0; i < 100 && GizDownload.getInstance().getLocalDownloadByUrl(url).getCurrentSize() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(data.length / 2, GizDownload.getInstance().getLocalDownloadByUrl(url).getCurrentSize());
        // No progress, error or complete result may follow the cancel result.
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));

        // Cancelling a url with no active download answers ERROR.
        assertEquals(ERROR, next(call("cancelDownload", args(base + "/none.zip"))).getStatus());
    }

    /**
     * 未知操作返回 false
     */
    @Test
    public void unknownActionReturnsFalse() throws Exception {
        assertFalse(plugin.execute("unknown", "[]", new CallbackContext("unknown", null)));
    }

    /**
     * 执行操作，返回收集结果的队列
     */
    private BlockingQueue<PluginResult> call(String action, String args) throws Exception {
        BlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();
        // Every known action must return true, and each call gets a fresh queue so results from
        // different calls do not mix.
        assertTrue(plugin.execute(action, args, new CallbackContext(action + (++ids), null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                results.add(pluginResult);
            }
        }));
        return results;
    }

    /**
     * 等待下一个结果
     */
    private static PluginResult next(BlockingQueue<PluginResult> results) throws Exception {
        // Waits up to ten seconds; a null from the timeout fails the test here.
        PluginResult result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull(result);
        return result;
    }

    /**
     * 跳过进度，返回最后的结果
     */
    private static JSONObject finish(BlockingQueue<PluginResult> results) throws Exception {
        JSONObject result = json(next(results));
        // Progress results are skipped until complete, fail or another status arrives.
        while ("progress".equals(result.getString("status"))) {
            result = json(next(results));
        }
        return result;
    }

    /**
     * 结果内容转为 JSON
     */
    private static JSONObject json(PluginResult result) throws Exception {
        return new JSONObject(result.getStrMessage());
    }

    /**
     * 只含 url 的参数数组
     */
    private static String args(String url) {
        // The url is inserted unescaped, so it must not contain quotes or backslashes.
        return "[{\"url\":\"" + url + "\"}]";
    }
}
