/*
 * Starts the reward ad helper and remembers the ad space and down-time of the latest ad request,
 * then turns each ad event into a JSON message for the script. showRewardAd stores adSpaceId and
 * downTime before asking RewardAdUtils to show, so every later adListener callback reports the
 * values of the most recent request. configJson and gameParams are plain public fields that
 * NativeBridge fills from script messages.
 */
package app.download.util;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import common.NativeBridge;

public class GameManager {
    private static GameManager instance;

    public String configJson = "";
    public String gameParams = "";
    public boolean paused;

    private String adSpaceId = "";
    private String downTime = "";

    public final AdListener adListener = new AdListener();

    public static GameManager getInstance() {
        if (instance == null) {
            instance = new GameManager();
        }
        return instance;
    }

    public void init(Context context, Activity activity) {
        RewardAdUtils.getInstance().init(context, activity);
    }

    /**
     * The fields are assigned before the show call because callbacks read them through report; a
     * second request before the first ad ends replaces them for both.
     */
    public void showRewardAd(String adUpIds, String adSpaceId, String downTime) {
        this.adSpaceId = adSpaceId;
        this.downTime = downTime;
        RewardAdUtils.getInstance().showRewardAd(adUpIds);
    }

    /**
     * 广告事件回调，上报给脚本
     */
    public class AdListener {
        /**
         * Every event body carries the key "methed" naming the event, plus the outer instance's
         * current adSpaceId and downTime.
         */
        private JSONObject report(String methed) throws JSONException {
            JSONObject object = new JSONObject();
            object.put("methed", methed);
            object.put("adSpaceId", adSpaceId);
            object.put("downTime", downTime);
            return object;
        }

        /**
         * A JSON error is printed and the event is dropped, so the script gets nothing for that
         * call.
         */
        private void send(String methed) {
            try {
                NativeBridge.send(report(methed).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void onAdLoadSuccess() { send("onAdLoadSuccess"); }
        public void onAdLoadError() { send("onAdLoadError"); }
        public void onAdPlayStart() { send("onAdPlayStart"); }
        public void onAdPlayEnd() { send("onAdPlayEnd"); }
        public void onAdPlayError() { send("onAdPlayError"); }
        public void onAdClick() { send("onAdClick"); }
        public void onAdClose() { send("onAdClose"); }

        /**
         * Starts from the common body so reward messages also carry adSpaceId and downTime.
         */
        public void onAdRewarded(String adType, String ecpm, String adId, String code, String msg) {
            try {
                JSONObject object = report("onAdRewarded");
                object.put("adType", adType);
                object.put("ecpm", ecpm);
                object.put("adId", adId);
                object.put("code", code);
                object.put("msg", msg);
                NativeBridge.send(object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
