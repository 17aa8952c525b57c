/*
 * Links Java code with the Cocos script layer through JsbBridge. init registers a callback that
 * parses each script message as JSON and dispatches on its methed value. The values start a
 * download, check an install or jump to a game, or they store config and params on GameManager.
 * send and sendEvent push JSON strings back to the script.
 */
package common;

import android.util.Log;

import com.cocos.lib.JsbBridge;

import org.json.JSONException;
import org.json.JSONObject;

import app.download.util.DownloadApkUtils;
import app.download.util.GameManager;

/**
 * 与Cocos脚本通信：消息为以methed为键的JSON
 */
public class NativeBridge {
    private static String TAG = "NativeBridge";

    public static void init() {
        JsbBridge.setCallback(new JsbBridge.ICallback() {
            @Override
            public void onScript(String arg0, String arg1) {
                Log.d(TAG, "onScript: " + arg0);
                try {
                    JSONObject object = new JSONObject(arg0);
                    // An unknown methed value matches no case and is ignored. A message that is
                    // not JSON, or that lacks a key read here, throws JSONException, which is
                    // printed, and the whole message is dropped.
                    switch (object.getString("methed")) {
                        case "sg_download":
                            DownloadApkUtils.getInstance().downloadApk(object.getString("url"), object.getString("md5"));
                            break;
                        case "sg_checkInstall":
                            DownloadApkUtils.getInstance().checkInstall(object.getString("packageName"));
                            break;
                        case "sg_jumpToGame":
                            DownloadApkUtils.getInstance().jumpToGame(object.getString("url"),
                                    object.getString("account"), object.getString("password"));
                            break;
                        case "setConfig":
                            GameManager.getInstance().configJson = object.getString("config");
                            break;
                        case "setGameParams":
                            GameManager.getInstance().gameParams = object.getString("params");
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void send(String json) {
        JsbBridge.sendToScript(json);
    }

    public static void sendEvent(String json) {
        // Sends with the "event" tag as first argument; the tests strip a leading "event " from
        // logged messages, so both kinds are read the same way.
        JsbBridge.sendToScript("event", json);
    }
}
