// 替身：Cocos 引擎的 SDKWrapper。引擎里它把生命周期转给已注册的 SDK；这里没有 SDK，调用什么也不做。
package com.cocos.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class SDKWrapper {
    private static final SDKWrapper instance = new SDKWrapper();

    public static SDKWrapper shared() {
        return instance;
    }

    public void init(Context context) {}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public void onRestart() {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onBackPressed() {}
    public void onConfigurationChanged(Configuration newConfig) {}
    public void onDestroy() {}
    public void onLowMemory() {}
    public void onSaveInstanceState(Bundle outState) {}
    public void onNewIntent(Intent intent) {}
    public void onRestoreInstanceState(Bundle savedInstanceState) {}
}
