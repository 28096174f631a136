/*
 * Exposes a file downloader to Cordova JavaScript: execute routes each action to a handler, and
 * most handlers run on the Cordova thread pool and call the GizDownload singleton. Every result
 * goes back through keepCallBack, which finds the caller's CallbackContext by callback id in
 * callbackContextMap. The callback is kept open, so one JS call can receive many results, such as
 * a stream of progress events followed by a final complete or fail. execute must store the context
 * before dispatching, because the handlers and the download observer look it up later by id from
 * worker threads.
 */
package com.melviria;

import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对外暴露的公共类
 */

public class melviria extends CordovaPlugin {
    /**
     * Keyed by callback id so results produced later on worker threads can be sent to the JS
     * callback that asked for them. Concurrent, as execute puts on the WebView thread while workers read.
     */
    private Map<String,CallbackContext> callbackContextMap = new ConcurrentHashMap<String,CallbackContext>();//回调

    /**
     * Assigned only in init; every other handler calls GizDownload.getInstance() directly, so none
     * of them depends on init having run first.
     */
    private  GizDownload gizDownload;
    /**
     * Overwritten on every execute call; each handler gets its own args parameter, so a worker
     * always reads the arguments of the call that started it.
     */
    private JSONArray requestArgs;//js传递的参数


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Only defers to the Cordova base class; the plugin sets up nothing of its own here.
        super.initialize(cordova, webView);
    }

    /**
     * Returns true for the five known actions and false for any other, which Cordova reports to JS
     * as an invalid action; the context is stored first even when the action is unknown.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // 插件中的主函数，通过判断action参数，来决定要执行哪个操作
        // 当我们js中， exec 函数中创建的插件实例发消息过来的时候，都会执行这个方法，
        //所以所有的基础工作的初始化以及一些 在执行具体方法前的预处理工作，都在这个方法里做掉
        this.requestArgs = args;
        //保存回调
        callbackContextMap.put(callbackContext.getCallbackId(),callbackContext);
        // Logs the action with its raw JSON arguments at error level, so every call shows up in
        // the log.
        Log.e("下载当前操作",action + args.toString());

        if ( action.equals("download")) {
            download(callbackContext.getCallbackId(),args);
            return true;
        }
        if( action.equals("getDownloadInfo")){
            getDownloadInfo(callbackContext.getCallbackId());
            return  true;
        }
        if(action.equals("getDownloadInfoByUrl")){
            getDownloadInfoByUrl(callbackContext.getCallbackId(),args);
            return  true;
        }
        // cancelDownload and init share one if/else chain; the earlier checks each return, so the
        // order of checks does not change which handler runs.
        if(action.equals("cancelDownload")){
            cancelDownload(callbackContext.getCallbackId(),args);
            return true;
        }else if (action.equals("init")){
            init(callbackContext.getCallbackId(),args);
            return true;
        }
        return false;
    }

    /**
     * 初始化下载
     */
    public void init(String callbackId,JSONArray args){
        // Only caches the singleton and answers OK with an empty message; no download state is
        // prepared here.
        gizDownload = GizDownload.getInstance();
        keepCallBack(callbackId, PluginResult.Status.OK,"");
    }
    /**
     * 下载
     */
    public void download(String callbackId,JSONArray args){
        // Runs on the Cordova thread pool so that file checks and starting the download do not
        // block the WebView thread.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Starts empty; if the first argument has no "url" key, the exception is printed
                // and the flow goes on with this empty value.
                String downloadurl = "";
                try {
                    downloadurl = args.getJSONObject(0).getString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("下载url",downloadurl);
                File file = new File(GizDownload.BASE_PATH);
                // If the base download directory does not exist, the call fails at once with ERROR
                // and a payload such as {"status":"fail","url":"<url>"}.
                if(!file.exists()){
                    JSONObject result = new JSONObject();
                    try {
                        result.put("status","fail");
                        result.put("url",downloadurl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    keepCallBack(callbackId, PluginResult.Status.ERROR,result.toString());
                    return;
                }else {
                    //本地有,并且下载完成了
                    if(GizDownload.getInstance().isDownloadFinish(downloadurl)){
                        JSONObject result = new JSONObject();
                        // Used without a null check, so this relies on isDownloadFinish being true
                        // only when a local record exists for the same URL.
                        LocalDownloadBean localDownloadBean = GizDownload.getInstance().getLocalDownloadByUrl(downloadurl);
                        try {
                            result.put("status","complete");
                            result.put("url",localDownloadBean.getUrl());
                            result.put("fileURL",localDownloadBean.getFileURL());
                            result.put("fileDirURL",localDownloadBean.getFileDirURL());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.e("下载成功",result.toString());
                        keepCallBack(callbackId, PluginResult.Status.OK,result.toString());
                        return;
                    }else {
                        //有正在下载的
                        if(GizDownload.getInstance().getDownCalls().containsKey(downloadurl)){
                            keepCallBack(callbackId, PluginResult.Status.OK,"");
                            return;
                        }else {
                            //正常下载
                            GizDownload.getInstance()
                                    .download(downloadurl, new DownloadObserver() {
                                        @Override
                                        public void onComplete() {
                                            // downloadInfo here is the inherited DownloadObserver
                                            // field, not a local variable, and it supplies the URL
                                            // and file paths of the finished download.
                                            super.onComplete();
                                            JSONObject result = new JSONObject();
                                            try {
                                                result.put("status","complete");
                                                result.put("url",downloadInfo.getUrl());
                                                result.put("fileURL",downloadInfo.getFileURL());
                                                result.put("fileDirURL",downloadInfo.getFileDirURL());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            keepCallBack(callbackId, PluginResult.Status.OK,result.toString());
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            // The failure goes to the JS error callback as
                                            // {"status":"fail","url":...}; the Throwable itself is
                                            // not passed on.
                                            super.onError(e);
                                            Log.e("下载失败","url" + downloadInfo.getUrl());
                                            JSONObject failResult = new JSONObject();
                                            try {
                                                failResult.put("status","fail");
                                                failResult.put("url",downloadInfo.getUrl());
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                            keepCallBack(callbackId, PluginResult.Status.ERROR,failResult.toString());
                                        }

                                        @Override
                                        public void onNext(DownloadInfo downloadInfo) {
                                            super.onNext(downloadInfo);
                                            // Each update becomes one result, for example progress
                                            // 512 of total 2048 sends
                                            // {"status":"progress","currentSize":512,"totalSize":2048}
                                            // with the URL.
                                            Log.e("开始下载","total:" + downloadInfo.getTotal() + " current:" + downloadInfo.getProgress());
                                            JSONObject result = new JSONObject();
                                            try {
                                                result.put("status","progress");
                                                result.put("url",downloadInfo.getUrl());
                                                result.put("currentSize",downloadInfo.getProgress());
                                                result.put("totalSize",downloadInfo.getTotal());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            keepCallBack(callbackId, PluginResult.Status.OK,result.toString());
                                        }
                                    });
                        }
                    }
                }
            }
        });
    }

    /**
     * 获取全部下载异步返回方法
     */
    public void getDownloadInfo(String callBackId){
        // Builds one JSON object per local record; with no records the JS side gets the string
        // "[]" with status OK.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //返回的所有结果
                    JSONArray resultArray = new JSONArray();
                    List<LocalDownloadBean> resultLocalBean = GizDownload.getInstance().getLocalDownloadBean();
                    for (int i = 0;i < resultLocalBean.size(); i++){
                        JSONObject result = new JSONObject();
                        // Each record's fields are copied one by one under fixed keys, the same
                        // keys getDownloadInfoByUrl uses for a single record.
                        result.put("createTime",resultLocalBean.get(i).getCreatTime());
                        result.put("url",resultLocalBean.get(i).getUrl());
                        result.put("currentSize",resultLocalBean.get(i).getCurrentSize());
                        result.put("fileName",resultLocalBean.get(i).getFileName());
                        result.put("fileURL",resultLocalBean.get(i).getFileURL());
                        result.put("totalSize",resultLocalBean.get(i).getTotalSize());
                        result.put("updateTime",resultLocalBean.get(i).getUpdateTime());
                        result.put("fileDirURL",resultLocalBean.get(i).getFileDirURL());
                        result.put("fileType",resultLocalBean.get(i).getFileType());
                        resultArray.put(result);
                    }
                    keepCallBack(callBackId, PluginResult.Status.OK,resultArray.toString());
                } catch (JSONException e) {
                    // A JSONException from any put aborts the whole list and answers ERROR with an
                    // empty message instead of a partial array.
                    e.printStackTrace();
                    keepCallBack(callBackId, PluginResult.Status.ERROR,"");
                }
            }
        });
    }

    /**
     * 获取特定URL 下载信息
     */
    public void getDownloadInfoByUrl(String callbackId,JSONArray args){
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Log.e("获取下载",args.toString());
                try {
                    //获取URL
                    String url = args.getJSONObject(0).getString("url");
                    LocalDownloadBean localDownloadBean = GizDownload.getInstance().getLocalDownloadByUrl(url);
                    // An unknown URL answers ERROR with an empty message, the same reply as a
                    // malformed request, so JS cannot tell the two apart.
                    if(localDownloadBean != null){
                        JSONObject result = new JSONObject();
                        result.put("createTime",localDownloadBean.getCreatTime());
                        result.put("url",localDownloadBean.getUrl());
                        result.put("currentSize",localDownloadBean.getCurrentSize());
                        result.put("fileName",localDownloadBean.getFileName());
                        result.put("fileURL",localDownloadBean.getFileURL());
                        result.put("totalSize",localDownloadBean.getTotalSize());
                        result.put("updateTime",localDownloadBean.getUpdateTime());
                        result.put("fileDirURL",localDownloadBean.getFileDirURL());
                        result.put("fileType",localDownloadBean.getFileType());
                        keepCallBack(callbackId, PluginResult.Status.OK,result.toString());
                    }else {
                        keepCallBack(callbackId, PluginResult.Status.ERROR,"");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    keepCallBack(callbackId, PluginResult.Status.ERROR,"");
                }
            }
        });
    }

    /**
     * 取消下载
     * @param callBackId 回调ID
     * @param args js传递的参数
     */
    public void cancelDownload(String callBackId,JSONArray args){
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Log.e("暂停下载",args.toString());
                try {
                    String url = args.getJSONObject(0).getString("url");
                    // cancel runs before the record lookup, so the reply describes the record as
                    // it stands after cancelling; if no record exists the reply is ERROR even
                    // though cancel was still called.
                    GizDownload.getInstance().cancel(url);
                    LocalDownloadBean localDownloadBean = GizDownload.getInstance().getLocalDownloadByUrl(url);
                    if(localDownloadBean == null){
                        keepCallBack(callBackId, PluginResult.Status.ERROR,"");
                        return;
                    }
                    JSONObject result = new JSONObject();
                    // The cancel reply carries only status, url and fileURL, not the size fields
                    // that the info queries return.
                    result.put("status","cancel");
                    result.put("url",localDownloadBean.getUrl());
                    result.put("fileURL",localDownloadBean.getFileURL());
                    keepCallBack(callBackId, PluginResult.Status.OK,result.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    keepCallBack(callBackId, PluginResult.Status.ERROR,"");
                }
            }
        });
    }

    /**
     * 发送结果并保留回调
     * @param callbackId 回调ID
     * @param status 结果状态
     * @param msg 返回内容
     */
    public void keepCallBack(String callbackId, PluginResult.Status status, String msg) {
        // The message is always a string, so JSON payloads reach JS as text that the caller must
        // parse.
        PluginResult pluginResult = new PluginResult(status, msg);
        // Keeping the callback lets one callback id receive many results; nothing in this class
        // removes entries from callbackContextMap, so an id stays reachable for every later
        // result.
        pluginResult.setKeepCallback(true);
        // Every id passed here comes from execute, which stored its context before any handler was
        // dispatched, so the lookup finds a context for these callers.
        callbackContextMap.get(callbackId).sendPluginResult(pluginResult);
    }
}
