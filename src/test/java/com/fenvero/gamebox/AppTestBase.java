/*
 * Shared Robolectric base for the activity tests. It launches the activity, calls the page's
 * GameBox JavaScript interface, reads back script messages from log lines tagged JsbBridge,
 * registers fake handler apps and waits for background work. Tests poll with await while
 * main-looper messages keep running.
 */
package com.fenvero.gamebox;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;

/** 测试共用：启动应用、H5的GameBox回调、读取脚本收到的消息 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static ActivityController<AppActivity> launch(String uri) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (uri != null) intent.setData(Uri.parse(uri));
        // setup takes the activity through create, start and resume, so each test begins with a
        // visible activity.
        return Robolectric.buildActivity(AppActivity.class, intent).setup();
    }

    static void gameBox(String json) throws Exception {
        Object gameBox = shadowOf(AppActivity.instance.webView).getJavascriptInterface("GameBox");
        Method onCallback = gameBox.getClass().getMethod("onCallback", String.class);
        // setAccessible lets reflection call onCallback even when the interface object's class is
        // not public.
        onCallback.setAccessible(true);
        onCallback.invoke(gameBox, json);
    }

    /** 脚本最后收到的、methed为给定值的消息（事件去掉"event "前缀），没有则为null */
    static JSONObject sent(String methed) throws Exception {
        JSONObject found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JsbBridge")) {
            // Every logged line must parse as JSON once the prefix is removed, or JSONException
            // fails the test. Later matches overwrite earlier ones, so the last message wins.
            JSONObject object = new JSONObject(item.msg.replaceFirst("^event ", ""));
            if (methed.equals(object.optString("methed"))) found = object;
        }
        return found;
    }

    /** 装上一个能处理filter（加上DEFAULT类别）的应用 */
    static void addHandler(String packageName, IntentFilter filter) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        // The DEFAULT category is added because implicit intents passed to startActivity only
        // match filters that declare it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    interface Condition {
        boolean met() throws Exception;
    }

    /** 等待后台线程的结果，期间执行主线程的消息 */
    static void await(Condition condition) throws Exception {
        // Polls up to 100 times with 50 ms sleeps, about five seconds, and idles the main looper
        // each round so callbacks posted by background work can run.
        for (int i = 0; i < 100; i++) {
            if (condition.met()) return;
            Thread.sleep(50);
            idle();
        }
        throw new AssertionError("timed out");
    }
}
