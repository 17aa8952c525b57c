/*
 * Tests APK downloads started by sg_download script messages, and the activity's self-update
 * download, against a local HTTP server. The server counts requests in hits and answers /missing
 * paths with 404. For /slow paths it streams the body without a length and then blocks until
 * release is signalled, which keeps those downloads running. state reads a URL's status from the
 * last sg_download report, and assertInstallerStarted checks for a package-installer intent with a
 * content URI.
 */
package com.fenvero.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.cocos.lib.JsbBridge;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import app.download.util.DownloadApkUtils;

public class DownloadTest extends AppTestBase {
    // md5 0f88144c31d70b055f04410b0a6d6030：以0开头
    private static final byte[] APK = "apk-13".getBytes();
    private static final String MD5 = "0f88144c31d70b055f04410b0a6d6030";
    private static final String ARCHIVE = "application/vnd.android.package-archive";

    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private final Semaphore release = new Semaphore(0);
    private String url;
    private AppActivity activity;
    private ShadowPackageManager packageManager;

    @Before
    public void setUp() throws Exception {
        // FileProvider 按 authority 缓存根目录，而每个测试的缓存目录不同
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Port 0 lets the system pick a free port, which getAddress then supplies for url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            if (exchange.getRequestURI().getPath().startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            // A length of 0 means a chunked body of unknown size, so the client cannot finish
            // until the handler returns; the 404 uses -1 for no body.
            exchange.sendResponseHeaders(200, slow ? 0 : APK.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(APK);
                body.flush();
                // Keeps the response open after the bytes are written until the test gives a
                // permit. An interruption becomes an IOException and fails the exchange.
                if (slow) release.acquire();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        // A cached pool lets blocked slow handlers wait without stopping other requests from being
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
        activity = launch(null).get();
        packageManager = shadowOf(activity.getPackageManager());
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType(ARCHIVE);
        // Registers an activity for ACTION_VIEW of the archive type, so the installer intent
        // resolves.
        addHandler("com.android.packageinstaller", filter);
    }

    @After
    public void tearDown() {
        // Two permits free any slow handlers still blocked before the server stops.
        release.release(2);
        server.stop(0);
    }

    private static void script(String json) {
        JsbBridge.callByScript(json, "");
    }

    private static void download(String url) {
        download(url, MD5);
    }

    private static void download(String url, String md5) {
        // Values are pasted in without escaping, so the URL and md5 must not contain quotes.
        script("{\"methed\":\"sg_download\",\"url\":\"" + url + "\",\"md5\":\"" + md5 + "\"}");
    }

    /** 脚本最后收到的url下载状态：2完成，3失败 */
    private static int state(String url) throws Exception {
        JSONObject report = sent("sg_download");
        // data is itself a JSON string that maps each URL to an object whose s field is the state.
        // -1 means there is no report, or no entry for that URL.
        JSONObject mine = report == null ? null : new JSONObject(report.getString("data")).optJSONObject(url);
        return mine == null ? -1 : mine.getInt("s");
    }

    private void assertInstallerStarted() {
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(ARCHIVE, install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.bcc.five.fileProvider", install.getData().getAuthority());
    }

    @Test
    public void downloadWithoutInstallPermissionOpensSettings() {
        // Without install permission no download begins. Settings for unknown sources is requested
        // with code 700, the URL travels in the downUrl extra, and the server sees no request.
        packageManager.setCanRequestPackageInstalls(false);
        download(url);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(700, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.intent.getAction());
        assertEquals(url, request.intent.getStringExtra("downUrl"));
        assertEquals(0, hits.get());
    }

    @Test
    public void downloadInstallsThenReusesCachedFile() throws Exception {
        packageManager.setCanRequestPackageInstalls(true);
        download(url);
        await(() -> state(url) == 2);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertInstallerStarted();

        // A second request for the same URL installs from the cached file straight away: the
        // installer starts without waiting, and hits stays at 1.
        download(url);
        assertInstallerStarted();
        assertEquals(1, hits.get());
    }

    @Test
    public void failingDownloadReportsFailed() throws Exception {
        packageManager.setCanRequestPackageInstalls(true);
        // Covers three failures: a 404, a body whose md5 does not match the given one, and a
        // stopped server that refuses the connection. None of them may start the installer.
        String missing = url.replace("/game.apk", "/missing.apk");
        download(missing);
        await(() -> state(missing) == 3);
        download(url, "00000000000000000000000000000000");
        await(() -> state(url) == 3);
        server.stop(0);
        String other = url.replace("/game.apk", "/other.apk");
        download(other);
        await(() -> state(other) == 3);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void atMostTwoDownloadsAtOnce() throws Exception {
        packageManager.setCanRequestPackageInstalls(true);
        String slow = url.replace("/game.apk", "/slow");
        // The same slow URL twice is refused with the already-downloading toast. A second,
        // different URL gives two running downloads, and a third is refused with the too-many
        // toast, so only two requests reach the server.
        download(slow + "1.apk");
        download(slow + "1.apk");
        assertEquals("当前下载中", ShadowToast.getTextOfLatestToast());
        download(slow + "2.apk");
        await(() -> DownloadApkUtils.getInstance().getDownloadingCount() == 2);
        download(url);
        assertEquals("当前有多个下载任务...", ShadowToast.getTextOfLatestToast());
        assertEquals(2, hits.get());
        // 让两个下载逐个装完，免得落到下一个测试里
        for (int i = 0; i < 2; i++) {
            // Each permit lets one blocked handler finish, and the loop waits for that download's
            // installer before freeing the next.
            release.release();
            await(() -> shadowOf(activity).getNextStartedActivity() != null);
        }
    }

    @Test
    public void checkInstallTellsScript() throws Exception {
        // A package present in the test environment gives install 1, and an unknown one gives 0.
        script("{\"methed\":\"sg_checkInstall\",\"packageName\":\"com.bcc.five\"}");
        assertEquals(1, sent("sg_checkInstall").getInt("install"));
        script("{\"methed\":\"sg_checkInstall\",\"packageName\":\"com.not.installed\"}");
        assertEquals(0, sent("sg_checkInstall").getInt("install"));
    }

    @Test
    public void jumpToGameStartsLink() {
        script("{\"methed\":\"sg_jumpToGame\",\"url\":\"gamebox://open\",\"account\":\"138\",\"password\":\"p&w#1\"}");
        Intent jump = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, jump.getAction());
        // account and password are added as the phone and pwd query parameters, URL-encoded so
        // that & and # become %26 and %23.
        assertEquals("gamebox://open?phone=138&pwd=p%26w%231", jump.getDataString());
    }

    @Test
    public void selfUpdateReportsProgressThenInstalls() throws Exception {
        packageManager.setCanRequestPackageInstalls(true);
        activity.downloadApk(url);
        // 下载完时没有安装权限：先请求，授权后安装
        packageManager.setCanRequestPackageInstalls(false);
        // Progress reaches the string "100.0" before downfinish. With no permission, a request
        // with code 500 goes out, and RESULT_OK for it then starts the installer.
        await(() -> sent("downfinish") != null);
        assertEquals("100.0", sent("downprogress").getString("progress"));
        assertEquals(500, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        packageManager.setCanRequestPackageInstalls(true);
        activity.onActivityResult(500, Activity.RESULT_OK, null);
        assertInstallerStarted();
    }

    @Test
    public void selfUpdateFailureAllowsRetry() throws Exception {
        packageManager.setCanRequestPackageInstalls(true);
        activity.downloadApk(url.replace("/game.apk", "/missing.apk"));
        // downloading is a static flag read by reflection. It must drop back to false after the
        // 404 so that a second self-update can start, and the failed try sends no downfinish.
        Field downloading = AppActivity.class.getDeclaredField("downloading");
        downloading.setAccessible(true);
        await(() -> hits.get() == 1 && !(Boolean) downloading.get(null));
        assertNull(sent("downfinish"));
        activity.downloadApk(url);
        await(() -> sent("downfinish") != null);
        assertInstallerStarted();
    }
}
