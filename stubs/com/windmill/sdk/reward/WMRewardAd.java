// 替身：WindMill 广告 SDK 的激励视频（广告服务无法获得）。SDK 已启动且广告位不为空时加载成功，
// 否则回调加载失败；show 依次回调开始、结束、奖励（新的 trans id）、关闭，都在主线程。
package com.windmill.sdk.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;

import java.util.HashMap;
import java.util.UUID;

public class WMRewardAd {
    private final WMRewardAdRequest request;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WMRewardAdListener listener;
    private boolean ready;

    public WMRewardAd(Activity activity, WMRewardAdRequest request) {
        this.request = request;
    }

    public void setRewardedAdListener(WMRewardAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Log.i("WMRewardAd", "loadAd " + request.placementId + " user " + request.userId + " " + request.options);
        handler.post(() -> {
            if (listener == null) return;
            if (WindMillAd.sharedAds().isStarted() && !TextUtils.isEmpty(request.placementId)) {
                ready = true;
                listener.onVideoAdLoadSuccess(request.placementId);
            } else {
                listener.onVideoAdLoadError(new WindMillError("no ad for " + request.placementId), request.placementId);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Both arguments are ignored here, whereas the real SDK plays the video over the given
     * activity; here the callbacks fire with no video shown.
     */
    public void show(Activity activity, HashMap<String, String> options) {
        ready = false;
        handler.post(() -> {
            if (listener == null) return;
            AdInfo info = new AdInfo("WindMill", "0");
            listener.onVideoAdPlayStart(info);
            listener.onVideoAdPlayEnd(info);
            listener.onVideoRewarded(info, new WMRewardInfo(UUID.randomUUID().toString()));
            listener.onVideoAdClosed(info);
        });
    }

    public void destroy() {
        ready = false;
        listener = null;
    }
}
