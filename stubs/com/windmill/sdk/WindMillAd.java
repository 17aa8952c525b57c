// 替身：WindMill 广告 SDK（广告服务无法获得）。只记下 SDK 是否已启动，供激励视频替身判断。
package com.windmill.sdk;

import android.content.Context;

public class WindMillAd {
    private static final WindMillAd instance = new WindMillAd();
    private boolean started;

    public static WindMillAd sharedAds() {
        return instance;
    }

    public void setAdult(boolean adult) {}

    public void setPersonalizedAdvertisingOn(boolean on) {}

    public void setDebugEnable(boolean enable) {}

    /**
     * Ignores the context and app ID, and just marks itself started and returns true.
     */
    public boolean startWithAppId(Context context, String appId) {
        started = true;
        return true;
    }

    public boolean isStarted() {
        return started;
    }
}
