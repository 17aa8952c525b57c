/*
 * Marks the platform SDK ready at once, since no platform SDK has to be started.
 */
package sdk;

import android.app.Activity;

import com.fenvero.gamebox.AppActivity;

/**
 * 平台SDK启动：没有指定的平台SDK，启动即就绪
 */
public class SdkLauncher {
    public static void start(Activity activity) {
        AppActivity.sdkReady = true;
    }
}
