/*
 * Tests initGameServices, which starts the ad SDK and sends the script a setappparam message. The
 * message holds the app version and name, the Wi-Fi MAC, launch-link credentials, the ShuMeiUtils
 * device id and the install token. wifi fakes the connection info, so tests can switch between a
 * connected and a disconnected supplicant state.
 */
package com.fenvero.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.windmill.sdk.WindMillAd;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import app.download.util.ShuMeiUtils;

public class GameServicesTest extends AppTestBase {
    private static void wifi(SupplicantState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(info).setSupplicantState(state);
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    @Test
    public void gameServicesSendAppInfoWithLaunchLink() throws Exception {
        wifi(SupplicantState.COMPLETED);
        // phone and pwd are taken from the query of the launch intent's data URI.
        launch("gamebox://open?phone=13800001111&pwd=pw9");
        AppActivity.initGameServices();
        assertTrue(WindMillAd.sharedAds().isStarted());
        JSONObject info = sent("setappparam");
        assertEquals("1.0", info.getString("versionName"));
        assertEquals(1, info.getInt("versionCode"));
        assertEquals("GameBox", info.getString("appName"));
        assertEquals("aa:bb:cc:dd:ee:ff", info.getString("mac"));
        assertEquals("13800001111", info.getString("phone"));
        assertEquals("pw9", info.getString("pwd"));
        assertFalse(ShuMeiUtils.deviceId.isEmpty());
        assertEquals(ShuMeiUtils.deviceId, info.getString("smDeviceId"));
        String token = info.getString("deviceToken");
        // A UUID string is 36 characters long. The second launch must report the same token,
        // because it is kept in shared preferences.
        assertEquals(36, token.length());

        wifi(SupplicantState.DISCONNECTED);
        launch(null);
        AppActivity.initGameServices();
        assertEquals(token, sent("setappparam").getString("deviceToken"));
        // With the supplicant DISCONNECTED, mac is empty even though a BSSID is set.
        assertEquals("", sent("setappparam").getString("mac"));
    }

    @Test
    public void noNetworkShowsRetryToast() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, initGameServices shows the retry toast and sends nothing to the
        // script.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch(null);
        AppActivity.initGameServices();
        assertEquals("请退出应用重试", ShadowToast.getTextOfLatestToast());
        assertNull(sent("setappparam"));
    }
}
