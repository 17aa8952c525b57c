// 替身：数美设备指纹 SDK（其服务器无法获得）。由设备的 ANDROID_ID 与选项中的 organization、appId
// 得出设备 id 交给 onSuccess；没有可用网络时回调 onError(-1)。
package com.ishumei.smantifraud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.util.UUID;

public class SmAntiFraud {
    public static class SmOption {
        String organization;
        String appId;

        public void setOrganization(String organization) {
            this.organization = organization;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        /**
         * The key is dropped in this stub, while the real SDK keeps it in the option for the data
         * it sends.
         */
        public void setPublicKey(String publicKey) {
        }
    }

    public interface IServerSmidCallback {
        void onError(int code);

        void onSuccess(String deviceId);
    }

    private static IServerSmidCallback callback;

    public static void registerServerIdCallback(IServerSmidCallback cb) {
        callback = cb;
    }

    public static void create(Context context, SmOption option) {
        if (callback == null) return;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            callback.onError(-1);
            return;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = option.organization + "/" + option.appId + "/" + androidId;
        callback.onSuccess(UUID.nameUUIDFromBytes(seed.getBytes()).toString());
    }
}
