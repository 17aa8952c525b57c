/*
 * Tests the in-app H5 game page. openGame shows the WebView and the loading overlay, and a close
 * button appears after a delay. The page talks back through the GameBox interface, driven here by
 * gameBox. Page messages such as hide_game_loading, logout, showToast, btn_back and showRewardAd
 * are checked through views, toasts, exit requests and reports sent to the script.
 */
package com.fenvero.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.bcc.five.R;
import com.cocos.lib.JsbBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.time.Duration;

import app.download.util.RewardAdUtils;

public class H5GameTest extends AppTestBase {
    private static final String URL = "https://h5.test/game/index.html";

    private static View closeButton() {
        // Looks the button up inside the static loadingView, so the activity must already be
        // launched.
        return AppActivity.loadingView.findViewById(R.id.btn_clsoe_gloading);
    }

    private static void waitCloseDelay() {
        // Moves the main looper clock on by 11 seconds, past the close-button delay, and runs
        // every delayed task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    @Test
    public void openGameShowsPageAndLoadingThenHandsParams() throws Exception {
        WebView webView = launch(null).get().webView;
        AppActivity.openGame(URL);
        ShadowWebView page = shadowOf(webView);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(URL, page.getLastLoadedUrl());
        assertEquals(View.VISIBLE, AppActivity.loadingView.getVisibility());
        assertEquals(View.GONE, closeButton().getVisibility());
        waitCloseDelay();
        assertEquals(View.VISIBLE, closeButton().getVisibility());

        // The params string is stored on GameManager. After onPageFinished it is passed to
        // NleeUtil.setParams as an escaped JavaScript string literal, so {"uid":7} becomes
        // "{\"uid\":7}". await is needed because the javascript: load happens later.
        JsbBridge.callByScript("{\"methed\":\"setGameParams\",\"params\":\"{\\\"uid\\\":7}\"}", "");
        page.getWebViewClient().onPageFinished(webView, URL);
        await(() -> page.getLastLoadedUrl().startsWith("javascript:"));
        assertEquals("javascript:NleeUtil.setParams(\"{\\\"uid\\\":7}\")", page.getLastLoadedUrl());
    }

    @Test
    public void hideLoadingCancelsCloseTimer() throws Exception {
        launch(null);
        AppActivity.openGame(URL);
        // Hiding the loading view also cancels the pending close-button task, so the button stays
        // hidden after the delay.
        gameBox("{\"methed\":\"hide_game_loading\"}");
        assertEquals(View.GONE, AppActivity.loadingView.getVisibility());
        waitCloseDelay();
        assertEquals(View.GONE, closeButton().getVisibility());
    }

    @Test
    public void closeButtonClosesGameAndTellsScript() throws Exception {
        WebView webView = launch(null).get().webView;
        AppActivity.openGame(URL);
        waitCloseDelay();
        closeButton().performClick();
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.GONE, AppActivity.loadingView.getVisibility());
        // Closing pauses the WebView and clears its cache, and the script receives close_h5_game.
        assertTrue(shadowOf(webView).wasOnPauseCalled() && shadowOf(webView).wasClearCacheCalled());
        assertNotNull(sent("close_h5_game"));
    }

    @Test
    public void logoutHidesGameAndTellsScript() throws Exception {
        WebView webView = launch(null).get().webView;
        AppActivity.openGame(URL);
        gameBox("{\"methed\":\"logout\"}");
        assertNotNull(sent("logout"));
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void toastFromPageAndMessageThatIsNotJson() throws Exception {
        launch(null);
        gameBox("{\"methed\":\"showToast\",\"content\":\"\"}");
        // Empty content shows no toast, and text that is not JSON is dropped without one, so the
        // count stays 1.
        assertNull(ShadowToast.getTextOfLatestToast());
        gameBox("{\"methed\":\"showToast\",\"content\":\"金币+10\"}");
        assertEquals("金币+10", ShadowToast.getTextOfLatestToast());
        gameBox("not json");
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    @SuppressWarnings("removal")
    public void backExitsApp() throws Exception {
        launch(null);
        // The security manager turns System.exit into a SecurityException so the test keeps
        // running. Reflection wraps it in InvocationTargetException, whose cause carries status 0,
        // and checkPermission allows everything else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            gameBox("{\"methed\":\"btn_back\"}");
            fail("no exit");
        } catch (InvocationTargetException e) {
            assertEquals("exit 0", e.getCause().getMessage());
        } finally {
            // Removing the manager in finally restores normal exit handling for later tests.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void rewardAdFromPage() throws Exception {
        Field instance = RewardAdUtils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the RewardAdUtils singleton keeps state from an earlier test from making the
        // first request succeed.
        instance.set(null, null);
        launch(null);
        String showAd = "{\"methed\":\"showRewardAd\",\"adId\":\"p1\",\"adSpaceId\":\"s1\"}";
        gameBox(showAd);
        idle();
        // Before initGameServices starts the ad SDK, the request produces no load success.
        assertNull(sent("onAdLoadSuccess"));

        AppActivity.initGameServices();
        // setConfig supplies publicParams, whose onlyId and platform show up joined as
        // "u9-android" for the user in the ad load log line.
        JsbBridge.callByScript("{\"methed\":\"setConfig\",\"config\":\"{\\\"publicParams\\\":{\\\"onlyId\\\":\\\"u9\\\",\\\"platform\\\":\\\"android\\\"}}\"}", "");
        gameBox(showAd);
        idle();
        for (String event : new String[]{"onAdLoadSuccess", "onAdPlayStart", "onAdPlayEnd", "onAdClose"}) {
            JSONObject report = sent(event);
            assertEquals("s1", report.getString("adSpaceId"));
            // Every event carries the requested ad space and a downTime of "30", which the page
            // did not send.
            assertEquals("30", report.getString("downTime"));
        }
        JSONObject reward = sent("onAdRewarded");
        assertEquals(36, reward.getString("adId").length());
        assertEquals("20000", reward.getString("code"));
        assertTrue(ShadowLog.getLogsForTag("WMRewardAd").get(0).msg.startsWith("loadAd p1 user u9-android"));

        // An empty adId makes loading fail, and the failure is reported with the new ad space s2.
        gameBox("{\"methed\":\"showRewardAd\",\"adId\":\"\",\"adSpaceId\":\"s2\"}");
        idle();
        assertEquals("s2", sent("onAdLoadError").getString("adSpaceId"));
    }
}
