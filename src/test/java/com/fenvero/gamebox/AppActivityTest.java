/*
 * Robolectric tests of the main activity's start-up, asset upgrade, lifecycle, clipboard, toasts,
 * login logging, permission results, package broadcasts and SDK readiness. Each test launches the
 * activity through AppTestBase.launch and checks effects that can be seen from outside: shared
 * preferences, view parents and visibility, shadow WebView calls, toasts and log lines.
 */
package com.fenvero.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import common.AppInfoUtils;

public class AppActivityTest extends AppTestBase {
    @Test
    public void startStoresVersionAndAddsHiddenGameViews() {
        AppActivity activity = launch(null).get();
        // Start-up stores "1" under appversion_local. The game WebView and the loading view hang
        // directly on the decor view but stay hidden until a game opens.
        assertEquals("1", AppInfoUtils.getSharedString(activity, "appversion_local", ""));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        assertSame(decor, activity.webView.getParent());
        assertSame(decor, AppActivity.loadingView.getParent());
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(View.GONE, AppActivity.loadingView.getVisibility());
    }

    @Test
    public void upgradeDeletesOldUpdateAssets() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File assets = new File(context.getFilesDir(), "update_asset");
        File nested = new File(assets, "res/main.js");
        // Both calls are joined in one assertion, so the test fails early if the nested asset file
        // cannot be made.
        assertTrue(nested.getParentFile().mkdirs() && nested.createNewFile());

        // With the stored version already "1", the assets survive a launch. With "0", the launch
        // deletes the whole update_asset tree and records "1" again.
        AppInfoUtils.putSharedString(context, "appversion_local", "1");
        launch(null);
        assertTrue(nested.exists());

        AppInfoUtils.putSharedString(context, "appversion_local", "0");
        launch(null);
        assertFalse(assets.exists());
        assertEquals("1", AppInfoUtils.getSharedString(context, "appversion_local", ""));
    }

    @Test
    public void lifecyclePausesAndResumesShownGame() {
        ActivityController<AppActivity> controller = launch(null);
        // openGame shows the WebView, so pause and resume are expected to reach it. The final
        // pause-stop-destroy only runs out the lifecycle.
        AppActivity.openGame("https://h5.test/game/index.html");
        controller.pause();
        assertTrue(shadowOf(controller.get().webView).wasOnPauseCalled());
        assertFalse(shadowOf(controller.get().webView).wasOnResumeCalled());
        controller.resume();
        assertTrue(shadowOf(controller.get().webView).wasOnResumeCalled());
        controller.pause().stop().destroy();
    }

    @Test
    public void copyToClipboardAndShowToast() {
        AppActivity activity = launch(null).get();
        AppActivity.copyToClipboard("邀请码 A1");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 A1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Empty text shows no toast at all, so the latest toast is still null.
        AppActivity.showToast("");
        assertNull(ShadowToast.getTextOfLatestToast());
        AppActivity.showToast("领取成功");
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void handleLoginOnlyLogs() {
        launch(null);
        // Type "1" is logged as itself, and any other type such as "7" gets the unknown-login
        // prefix; "1" must never get that prefix.
        AppActivity.handleLogin("1");
        AppActivity.handleLogin("7");
        List<String> logs = ShadowLog.getLogsForTag("AppActivity").stream().map(item -> item.msg).collect(Collectors.toList());
        assertTrue(logs.contains("login: 1") && logs.contains("login: 未知的登陆方式7"));
        assertFalse(logs.contains("login: 未知的登陆方式1"));
    }

    @Test
    public void refusedInstallPermissionShowsToast() {
        AppActivity activity = launch(null).get();
        // Codes 700 and 500 are the install-permission requests seen in DownloadTest. RESULT_OK
        // with a downUrl shows no toast, and each cancelled result shows the refusal toast, so the
        // count is two.
        activity.onActivityResult(700, Activity.RESULT_OK, new Intent().putExtra("downUrl", "http://x/a.apk"));
        assertEquals(0, ShadowToast.shownToastCount());
        activity.onActivityResult(500, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(700, Activity.RESULT_CANCELED, null);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("授权失败，无法安装应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void packageAddedShowsInstalledToast() {
        AppActivity activity = launch(null).get();
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.sibling.game")));
        // Running the main looper delivers the broadcast before the toast is checked.
        idle();
        assertEquals("安装完成！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void initPlatformSdkMakesItReady() {
        launch(null);
        // The flag is cleared first, so the assertion proves that initPlatformSdk sets it and the
        // launch does not.
        AppActivity.sdkReady = false;
        AppActivity.initPlatformSdk();
        assertTrue(AppActivity.sdkReady);
    }
}
