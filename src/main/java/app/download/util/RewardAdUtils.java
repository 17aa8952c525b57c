/*
 * Runs rewarded video ads through the WindMill SDK and forwards every ad event to GameManager's
 * adListener. init must run first: it stores the activity, configures the shared SDK object and
 * sets initialized, without which showRewardAd does nothing. showRewardAd shows a ready ad at
 * once. Otherwise it marks a show as pending and loads a new ad, and the load-success callback
 * calls showRewardAd again with the stored game id.
 */
package app.download.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.fenvero.gamebox.AppActivity;
import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;
import com.windmill.sdk.reward.WMRewardAd;
import com.windmill.sdk.reward.WMRewardAdListener;
import com.windmill.sdk.reward.WMRewardAdRequest;
import com.windmill.sdk.reward.WMRewardInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardAdUtils {
    private static String TAG = "AD_ToBidAdUtil";

    private static RewardAdUtils instance;

    private String appId = "YOUR_APP_ID";
    private String slotId = "YOUR_SLOT_ID";
    private boolean debugMode = false;
    private boolean initialized = false;
    private boolean reserved = false;
    private WMRewardAd rewardAd;
    /**
     * Set by the load callbacks and cleared before every new load; showRewardAd shows only when
     * this is true and the ad reports ready.
     */
    private boolean adLoaded;
    Activity activity = null;

    private String pendingGameId = "";
    /**
     * True while a showRewardAd call is waiting for a load; the load-success callback replays the
     * show only when this is set.
     */
    private boolean showPending = false;

    /**
     * Returns "onlyId-platform" from publicParams in GameManager's config JSON; for example,
     * onlyId "u1" and platform "web" give "u1-web". An empty config, or a missing object or key,
     * falls back to "123456".
     */
    private String getUserId() {
        String json = GameManager.getInstance().configJson;
        if(TextUtils.isEmpty(json)) return "123456";

        try {
            JSONObject config = new JSONObject(json);
            JSONObject publicParams = config.getJSONObject("publicParams");
            String platform = publicParams.getString("platform");
            String onlyId = publicParams.getString("onlyId");
            LogUtils.logInfo(TAG, "getGameUserId: " +onlyId + "-"+platform);
            return onlyId + "-" +platform;
        } catch (JSONException e) {
        }
        return "123456";
    }

    public static RewardAdUtils getInstance() {

        if (instance == null) {
            instance = new RewardAdUtils();
        }
        return instance;
    }

    public  void init(Context context, Activity activity) {

        this.activity = activity;
        // In debug mode a toast tells the user about it, and the SDK's debug output is turned on
        // below.
        if(debugMode) {
            AppActivity.showToast("广告debug模式");
        }
        WindMillAd windMillAd = WindMillAd.sharedAds();
        windMillAd.setAdult(true);
        windMillAd.setPersonalizedAdvertisingOn(true);
        windMillAd.setDebugEnable(debugMode);
        windMillAd.startWithAppId(context, appId);
        initialized = true;
    }

    private  void loadAd() {
        // The previous ad object is destroyed before a new one is built, so only one listener
        // receives events.
        if (rewardAd != null) {
            rewardAd.destroy();
        }
        Map<String, Object> options = new HashMap<>();
        // ShuMeiUtils.deviceId stays "" until its SDK success callback fills it in, so earlier
        // requests carry an empty device code.
        options.put("deviceCode", ShuMeiUtils.deviceId);
        // The pending game id is passed to the request as the placement id, together with the user
        // id from getUserId.
        WMRewardAdRequest request = new WMRewardAdRequest(pendingGameId, getUserId(), options);
        rewardAd = new WMRewardAd(activity, request);
        rewardAd.setRewardedAdListener(new WMRewardAdListener() {
            @Override
            public void onVideoAdLoadSuccess(String s) {
                adLoaded = true;
                GameManager.getInstance().adListener.onAdLoadSuccess();
                // Calling showRewardAd here finds the ad ready, so it shows it and clears
                // showPending.
                if(showPending){
                    showRewardAd( pendingGameId);
                }
            }

            @Override
            public void onVideoAdLoadError(WindMillError windMillError, String s) {
                // After a load error, showPending stays set, but nothing retries until
                // showRewardAd is called again.
                adLoaded = false;
                GameManager.getInstance().adListener.onAdLoadError();

            }

            @Override
            public void onVideoAdPlayStart(AdInfo adInfo) {
                GameManager.getInstance().adListener.onAdPlayStart();
            }

            @Override
            public void onVideoAdPlayEnd(AdInfo adInfo) {
                GameManager.getInstance().adListener.onAdPlayEnd();
            }

            @Override
            public void onVideoAdPlayError(WindMillError windMillError, String s) {
                GameManager.getInstance().adListener.onAdPlayError();
            }

            @Override
            public void onVideoAdClicked(AdInfo adInfo) {
                GameManager.getInstance().adListener.onAdClick();
            }

            @Override
            public void onVideoAdClosed(AdInfo adInfo) {
                GameManager.getInstance().adListener.onAdClose();
            }

            @Override
            public void onVideoRewarded(AdInfo adInfo, WMRewardInfo wmRewardInfo) {
                LogUtils.logInfo(TAG, "onVideoRewarded adInfo >> " + adInfo.toString());
                LogUtils.logInfo(TAG, "onVideoRewarded rewardInfo >> " + wmRewardInfo.toString());
                String adType = adInfo.getNetworkName();
                String adId = wmRewardInfo.getTrans_id();
                String ecpm = adInfo.geteCPM();
                // Passes the network name, the reward transaction id and the eCPM, followed by the
                // fixed arguments "20000" and "".
                GameManager.getInstance().adListener.onAdRewarded(adType, ecpm, adId, "20000", "");
            }
        });
        rewardAd.loadAd();
    }

    public  void showRewardAd(String gameId) {

        LogUtils.logInfo(TAG, "showVideoAd: " + gameId);
        if(!initialized){
            LogUtils.logInfo(TAG, "loadVideoAd: no init");
            return;
        }
        // The game id is stored and showPending is cleared on every call, so only the latest
        // request can be replayed after a load.
        pendingGameId  = gameId;
        showPending = false;
        if(adLoaded && rewardAd != null && rewardAd.isReady()){
            HashMap<String, String> info = new HashMap<>();
            info.put("scene_id", "567");
            info.put("scene_desc", "转盘抽奖");
            rewardAd.show(activity, info);
            return ;
        }
        showPending = true;
        // adLoaded is cleared before loadAd, so the old ad's ready state cannot be used while the
        // new one loads.
        adLoaded = false;
        loadAd();

    }
}
