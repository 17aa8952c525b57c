/*
 * Keeps one random UUID per install: init loads it from shared preferences or creates and saves a
 * new one. getDeviceToken returns it, and it stays empty until init has run.
 */
package common;

import android.app.Activity;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 设备标识：每次安装生成一次，保存在本地，之后启动都相同
 */
public class DeviceTokenManager {
    private static DeviceTokenManager instance;
    private String deviceToken = "";

    public static DeviceTokenManager getInstance() {
        if (instance == null) {
            instance = new DeviceTokenManager();
        }
        return instance;
    }

    public void init(Activity activity) {
        deviceToken = AppInfoUtils.getSharedString(activity, "deviceToken", "");
        if (TextUtils.isEmpty(deviceToken)) {
            deviceToken = UUID.randomUUID().toString();
            AppInfoUtils.putSharedString(activity, "deviceToken", deviceToken);
        }
    }

    public String getDeviceToken() {
        return deviceToken;
    }
}
