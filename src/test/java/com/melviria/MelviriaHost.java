/*
 * Loads the plugin named in plugin.xml as Cordova would, on a Robolectric activity, then runs one
 * call per line from the file in the calls system property. Every result is printed with its
 * callback id and status name, and the next line runs only after a second with no results.
 */
package com.melviria;

import android.app.Activity;
import android.util.Xml;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/**
 * 宿主示例：代替 Cordova 应用（Robolectric 代替 Android）启动插件，逐行执行 -Dcalls 文件中的调用。
 * 启动：mvn -q test -Dtest=MelviriaHost -Dcalls=calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class MelviriaHost {
    /**
     * 像 Cordova 一样按 plugin.xml 中的 feature 创建插件并初始化
     */
    static CordovaPlugin startPlugin() throws Exception {
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        // Only the first feature entry in plugin.xml is started.
        PluginEntry entry = parser.getPluginEntries().get(0);
        // newInstance needs a public no-argument constructor on the plugin class.
        CordovaPlugin plugin = (CordovaPlugin) Class.forName(entry.pluginClass).newInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.privateInitialize(entry.service, new CordovaInterfaceImpl(activity), null, parser.getPreferences());
        return plugin;
    }

    /**
     * 逐行执行调用并打印收到的每个结果，一秒内没有新结果再执行下一行
     */
    @Test
    public void run() throws Exception {
        CordovaPlugin plugin = startPlugin();
        AtomicLong lastResult = new AtomicLong();
        int id = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            // Splits at the first space only, so the JSON arguments may contain spaces; a line
            // with no arguments passes "[]".
            String[] call = line.trim().split(" ", 2);
            // Callback ids are the action plus a running number, such as download3, so the results
            // of repeated calls can be told apart.
            CallbackContext callbackContext = new CallbackContext(call[0] + (++id), null) {
                @Override
                public void sendPluginResult(PluginResult pluginResult) {
                    lastResult.set(System.nanoTime());
                    // getStatus returns the ordinal, which indexes Status.values() to print the
                    // status name.
                    System.out.println(getCallbackId() + " " + PluginResult.Status.values()[pluginResult.getStatus()]
                            + " " + pluginResult.getStrMessage());
                }
            };
            // Reset before execute, so each line waits at least one second even when no result
            // arrives.
            lastResult.set(System.nanoTime());
            if (!plugin.execute(call[0], call.length > 1 ? call[1] : "[]", callbackContext)) {
                System.out.println(callbackContext.getCallbackId() + " 未知操作 " + call[0]);
            }
            while (System.nanoTime() - lastResult.get() < 1000000000L) {
                Thread.sleep(50);
            }
        }
    }
}
