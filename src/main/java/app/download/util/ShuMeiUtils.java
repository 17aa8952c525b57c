/*
 * Starts the SmAntiFraud device-fingerprint SDK and keeps the id it returns in the static deviceId
 * field. init sets the organization, app id and public key on an SmOption, and registers the
 * server-id callback before calling create. On success, the id is stored and
 * AppActivity.instance.sendAppInfo is called. On error, the code is logged by name and a toast
 * asks the user to exit the app and retry.
 */
package app.download.util;

import android.content.Context;

import com.fenvero.gamebox.AppActivity;
import com.ishumei.smantifraud.SmAntiFraud;

import java.util.Locale;

public class ShuMeiUtils {
    private static  String  TAG = "ShuMeiUtils";
    /**
     * Stays "" until onSuccess stores the SDK's id; RewardAdUtils reads it for every ad request.
     */
    public static String deviceId = "";

    /**
     * Used only for the log message: -1, -2 and -3 map to names, and any other code maps to
     * ERROR_UNKNOWN.
     */
    private static String errorCodeToString(int code) {
        switch (code) {
            case -2:
                return "ERROR_NO_RESPONSE";
            case -3:
                return "ERROR_SERVER_RESPONSE";
            case -1:
                return "ERROR_NO_NETWORK";
            default:
                return "ERROR_UNKNOWN";
        }
    }

    public static void init(Context context){
        LogUtils.logInfo(TAG,"init >>" + System.currentTimeMillis());
        SmAntiFraud.SmOption option = new SmAntiFraud.SmOption();
        option.setOrganization("YOUR_ORGANIZATION");
        option.setAppId("default");
        option.setPublicKey("MIIDLzCCAhegAwIBAgIBMDANBgkqhkiG9w0BAQUFADAyMQswCQYDVQQGEwJDTjELMAkGA1UECwwCU00xFjAUBgNVBAMMDWUuaXNodW1laS5jb20wHhcNMjMwODA4MDcwMDEwWhcNNDMwODAzMDcwMDEwWjAyMQswCQYDVQQGEwJDTjELMAkGA1UECwwCU00xFjAUBgNVBAMMDWUuaXNodW1laS5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCKFuclnVatm+Orvr/O3Tbb4bZZtwDZwrZcvidYQlqWuabZWOfzKFbt7nd2kFQ1ON6pDR7sD86116stlsvIrXjNZ0EfrpHFDY2cUc7XqFDq1a59tjAo4XmZp0lKXRqfFYJZt0ftnnV09uApOXOdP+W6bt+HF4epx14Zd905i8yrlH9MsRlavL6sPZuASWZIRronfqRBpYLVKym4aBqbW6q3E3OijrWk6Xshx+RnhAHcFDjEvX5irDOpOcgBcT+lPBYvjwi7Nvk944xayQdD8IcQR9Vj9Pw2gGhR7VRDhW4ZX2/ucG/ZXxJxVhIJ2CR4eWGLDsqJjua2nh0grv+XNEhLAgMBAAGjUDBOMB0GA1UdDgQWBBTJBaRb+2gOFeNOlOur/czWLpKWzTAfBgNVHSMEGDAWgBTJBaRb+2gOFeNOlOur/czWLpKWzTAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBQUAA4IBAQAwXjxl1XGY6lTF2tf2eoZhBLhnEjWFlL5LGKS8XMhb0T4ZKD6sshDWrBAKmyq2HO332sW1e7CgKfpZt+KmPWi0KQ6/000sALbxC0Stui97K7jKpTLJjijjDUTaaiArRci6HPfHF/LalMYZx2a1ipAQ3E5zDseikOS9BMcJfA5UFCeZjWnDfGkRqB45MDqs2Swz9fIuXwcIDYjyp5QDNc2IMj5SY60TexnL/DwWtrxM+uUwfpPUWXdsMXnEhrCLLBV0xwHRRMKU+shF+jE8HRcp57iTxBI81SdgPn0OOajdoQJHWu8TyyBHYLWmEXDUy41qdDpNGluf43waXykxFCZX");
        // 注册获取serverId的回调函数
        SmAntiFraud.registerServerIdCallback(new SmAntiFraud.IServerSmidCallback() {
            @Override
            public void onError(int code) {
                // Logs the name and the number, e.g. code -1 gives "onError:
                // ERROR_NO_NETWORK(-1)".
                LogUtils.logInfo(TAG,String.format(Locale.CHINESE,"onError: %s(%d)", errorCodeToString(code),code));
                AppActivity.showToast("请退出应用重试");
            }

            @Override
            public void onSuccess(String deviceId_) {
                // The id is stored before sendAppInfo runs, so that call can already read
                // deviceId.
                deviceId = deviceId_;
                LogUtils.logInfo(TAG, "onSuccess:\n" + deviceId_ + System.currentTimeMillis());
                AppActivity.instance.sendAppInfo();
            }
        });
        SmAntiFraud.create(context,option);

    }
}
