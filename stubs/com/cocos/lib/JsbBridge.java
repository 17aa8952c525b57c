// 替身：Cocos 引擎的脚本桥 JsbBridge。脚本收到的内容写入日志(tag "JsbBridge")；
// 脚本 sendToNative 的入口 callByScript 交给已注册的回调。
package com.cocos.lib;

import android.util.Log;

public class JsbBridge {
    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    private static ICallback callback;

    public static void setCallback(ICallback cb) {
        callback = cb;
    }

    public static void sendToScript(String arg0) {
        // Unlike the engine, which delivers the text to script, this stub only logs it.
        Log.i("JsbBridge", arg0);
    }

    public static void sendToScript(String arg0, String arg1) {
        Log.i("JsbBridge", arg0 + " " + arg1);
    }

    public static void callByScript(String arg0, String arg1) {
        if (callback != null) {
            callback.onScript(arg0, arg1);
        }
    }
}
