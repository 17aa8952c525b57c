/*
 * Downloads APK files over HTTP into an external cache folder, checks them by MD5 and launches the
 * system installer, while pushing a JSON summary of every download's state to the native side
 * through NativeBridge.send. downloadApk is the entry point. It checks install permission,
 * consults the per-URL state map, reuses a cached file whose hash matches, enforces the task
 * limit, then starts a worker thread. That thread reports progress, completion or failure through
 * the callback field, which rewrites the shared downloadStates map and triggers reports.
 * setActivity must run first, because activity starts as null and nearly every method uses it.
 */
package app.download.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.fenvero.gamebox.AppActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import common.NativeBridge;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadApkUtils {
    private static String TAG = "dl_DownLoadApkUtils";
    private static DownloadApkUtils instance;

    /**
     * Limit checked in downloadApk against getDownloadingCount, which counts only entries in
     * DOWNING state; at two or more, a new download is refused with a toast.
     */
    private final int taskLimit = 2;

    private Activity activity = null;

    private boolean stateFlag = false;
    /**
     * reportDownloadStates sends each state's ordinal as "s", so START=0, DOWNING=1, COMPLETE=2
     * and FAILED=3; reordering these constants changes the numbers the native side receives.
     */
    private enum DownloadState {
        START,//开始
        DOWNING,//下载中
        COMPLETE,//完成
        FAILED,//失败
    }
    /**
     * Time in milliseconds of the last report actually sent, used by reportDownloadStates to
     * throttle non-forced reports.
     */
    private long lastReportTime = new Date().getTime();
    /**
     * Keyed by the exact URL string. Worker threads write it while the calling thread reads it,
     * hence the concurrent map. Each value holds "url", "p" (progress text) and "state", which
     * stores the DownloadState enum object itself so readers can cast it back.
     */
    private ConcurrentHashMap<String, JSONObject> downloadStates = null;

    /**
     * Opens the settings screen where the user can let this app install unknown apps, started with
     * request code 700 and carrying the URL as a "downUrl" extra on the intent.
     */
    private void openUnknownSourceSettings(String downUrl) {
        Uri packageURI = Uri.parse("package:" + activity.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                packageURI);
        intent.putExtra("downUrl", downUrl);
        activity.startActivityForResult(intent, 700);
    }

    /**
     * Replaces the URL's record with a fresh one, then asks for a report. report=true sends it
     * regardless of timing; false lets reportDownloadStates drop it if the previous report was
     * under 10 ms ago.
     */
    private  void setState(String url, DownloadState state, String progress, boolean report){
        JSONObject stateInfo = new JSONObject();
        try {
            stateInfo.put("url", url);
            stateInfo.put("state", state);
            stateInfo.put("p",progress);
            downloadStates.put(url, stateInfo);
            reportDownloadStates(report);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the download worker thread. Progress updates use the throttled report, while
     * completion and failure force one, so the final state of each download is always sent.
     * onComplete then goes straight to installApk.
     */
    private DownloadCallback callback =  new DownloadCallback() {
        @Override
        public  void  onProgress(String url, String progress) {
            setState(url,DownloadState.DOWNING,progress,false);
        }

        @Override
        public void onComplete(String url) {
            LogUtils.logInfo(TAG, "onComplete: ");
            setState(url,DownloadState.COMPLETE,"1",true);
            installApk(url);
        }

        @Override
        public void onFailed(String url) {
            LogUtils.logInfo(TAG, "onFailed: "+ url);
            setState(url,DownloadState.FAILED,"0",true);
        }
    };


    public DownloadApkUtils(){
        LogUtils.logInfo(TAG, "DownLoadApkUtils: ctor");
        downloadStates = new ConcurrentHashMap<>();
    }

    /**
     * 检测应用是否已安装
     */
    private boolean isAppInstalled(String packageName) {
        // Empty names give false without a lookup. Otherwise getPackageInfo throws for a package
        // that is not installed, and the catch turns that into false.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取安装包缓存文件
     */
    private File getApkFile(String url) {
        // The "download" folder is created on first use; mkdir makes only this one level under the
        // external cache directory.
        File externalCacheDir = new File(activity.getExternalCacheDir(), "download");
        if (!externalCacheDir.exists()) {
            externalCacheDir.mkdir();
        }
        // getFileName keeps the slash, e.g. ".../files/game.apk" gives "/game.apk", which
        // File(parent, child) places inside the download folder. Two URLs ending in the same name
        // share one cache file, and any query string stays part of the name.
        return new File(externalCacheDir, getFileName(url));
    }

    /**
     * 获取文件名
     */
    private String getFileName(String url) {
        return url.substring(url.lastIndexOf("/"), url.length());
    }

    /**
     * 单例
     */
    public static DownloadApkUtils getInstance() {
        // Creates the shared instance on the first call and returns that same object on every
        // later call.
        if (instance == null) {
            instance = new DownloadApkUtils();
        }
        return instance;
    }

    /**
     * True only when the file exists, an expected hash is given and the computed hash equals it
     * exactly. getFileMd5 yields lowercase hex and equals is case-sensitive, so an uppercase
     * expected value never matches. An empty expected hash always gives false, so a cached file is
     * never reused without one.
     */
    boolean checkFileMd5(File file,String expectedMd5){
        if (file != null && file.exists() && !TextUtils.isEmpty(expectedMd5)) {
            String md5 = getFileMd5(file);
            LogUtils.logInfo(TAG, "checkFileMd5Common: " + md5 + "/"+ expectedMd5);
            if (md5.equals(expectedMd5)) {
                return true;
            }
        }
        return  false;
    }

    /**
     * Sends {"methed":"sg_checkInstall","install":1 or 0} to the native side; the key is spelled
     * "methed" in every message this class sends.
     */
    public void checkInstall(String packageName) {
        boolean rs = isAppInstalled(packageName);
        LogUtils.logInfo(TAG, "checkInstall: "+packageName + "/"+rs);
        JSONObject obj = new JSONObject();
        try {
            obj.put("methed", "sg_checkInstall");
            obj.put("install", rs?1:0);
            NativeBridge.send(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The boolean result of delete is ignored, so a file that cannot be removed stays in place
     * silently.
     */
    void deleteFile( File file){
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    //上报下载状态，非强制上报时10毫秒内只上报一次
    public void reportDownloadStates(boolean report) {
        long curTime = new Date().getTime();
        if(!report && (curTime - lastReportTime < 10)) return;
        LogUtils.logInfo(TAG, "downBack: ");
        lastReportTime = curTime;
        try {
            JSONObject statesObj = new JSONObject();
            for (Map.Entry<String, JSONObject> setEntry : downloadStates.entrySet()) {
                String url = setEntry.getKey();
                JSONObject stateInfo = setEntry.getValue();
                JSONObject stateObj = new JSONObject();
                stateObj.put("s", ((DownloadState)stateInfo.get("state")).ordinal());
                stateObj.put("p", stateInfo.get("p"));
                statesObj.put(url,stateObj);
            }

            JSONObject obj = new JSONObject();
            obj.put("methed", "sg_download");
            obj.put("data", statesObj.toString());
            NativeBridge.send(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    public void downloadApk(String url, String md5) {
        LogUtils.logInfo(TAG, "downloadApk: ");
        if(TextUtils.isEmpty(url)) return;
        LogUtils.logInfo(TAG, "downloadApk: " + url + "/"+ md5);
        //8.0 需要来自未知来源
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean hasInstallPermission = activity.getPackageManager().canRequestPackageInstalls();
            LogUtils.logDebug(TAG, "downloadApk hasInstallPermission: "+hasInstallPermission);
            if(!hasInstallPermission){
                openUnknownSourceSettings(url);
                return;
            }
        }
        //检查当前状态
        JSONObject stateInfo = downloadStates.get(url);
        if(stateInfo!=null){
            LogUtils.logInfo(TAG, "downloadApk check >> " + stateInfo.toString());
            try {
                DownloadState state = (DownloadState) stateInfo.get("state");
                // START or DOWNING means a worker for this URL already exists, so a second call
                // only shows a toast.
                if (state == DownloadState.START || state  == DownloadState.DOWNING){
                    AppActivity.showToast("当前下载中");
                    return;
                }
                // A failed download may have left a partial file, so it is deleted before
                // downloading again.
                if(state == DownloadState.FAILED){
                    deleteFile(getApkFile(url));
                }else if(state == DownloadState.COMPLETE){
                    File file = getApkFile(url);
                    if (checkFileMd5(file , md5)){
                        installApk(url);
                        return;
                    }
                    deleteFile(file);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            // With no state entry, which is the case after installApk removed it or in a new
            // process, a file already in the cache is reused if its hash matches.
            LogUtils.logInfo(TAG, "downloadApk check file >>"+md5);
            File file = getApkFile(url);
            boolean md5Matched =  checkFileMd5(file,md5);
            LogUtils.logInfo(TAG, "downloadApk: md5 >>"+ md5Matched);
            if ( md5Matched){
                installApk(url);
                return;
            }
            deleteFile(file);
        }

        // Entries still in START (no bytes read yet) are not counted, so several calls in quick
        // succession can each pass this check.
        int curTask = getDownloadingCount();
        if(curTask  >= taskLimit){
            AppActivity.showToast("当前有多个下载任务...");
            return;
        }
        LogUtils.logInfo(TAG, "downloadApk: real start ");
        // START is recorded before the thread starts, so a repeated call for the same URL hits the
        // "already downloading" branch above.
        setState(url, DownloadState.START, "0", false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    URL httpUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5 * 1000);
                    int code = conn.getResponseCode();
                    // Any status other than 200 becomes an IOException, so the catch routes it to
                    // onFailed.
                    if (code == HttpURLConnection.HTTP_OK) {
                        is = conn.getInputStream();
                        if (is != null) {
                            int contentLength = conn.getContentLength();
                            File file = getApkFile(url);
                            fos = new FileOutputStream(file);
                            byte[] buffer = new byte[1024];
                            int len = -1;
                            int curLen = 0;
                            while ((len = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                                curLen = curLen + len;
                                // Progress is the fraction of bytes written, as the text of a
                                // double: 524288 of 1048576 bytes gives "0.5". It is sent after
                                // every read of up to 1024 bytes, and reportDownloadStates
                                // throttles the reports.
                                String result = (curLen * 1.0 /contentLength) +"";
                                callback.onProgress(url,result);
                            }
                            fos.close();
                            fos.flush();
                        }
                        is.close();
                    } else {
                        throw new IOException("HTTP " + code);
                    }
                    // The hash is checked only when one was given. A mismatch goes to onFailed and
                    // leaves the file on disk for the FAILED branch of the next downloadApk call
                    // to delete.
                    if (!TextUtils.isEmpty(md5) && !checkFileMd5(getApkFile(url), md5)) {
                        throw new IOException("md5 mismatch");
                    }
                    callback.onComplete(url);
                }catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailed(url);
                } finally {
                    try {
                        if (fos != null) fos.close();
                        if (is != null) is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }


    /**
     * Counts entries in DOWNING state only. If a stored state cannot be read, the exception stops
     * the loop and the count so far is returned.
     */
    public int getDownloadingCount() {
        int num = 0;
        try {
            for (Map.Entry<String, JSONObject> setEntry : downloadStates.entrySet()) {
                JSONObject stateInfo = setEntry.getValue();
                DownloadState state = (DownloadState)stateInfo.get("state");
                if (state == DownloadState.DOWNING){
                    num++;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.logInfo(TAG, "getDownloadNum: "+num);
        }
        return num;
    }

    /**
     * Returns null for anything that is not a regular file, or on any read error. BigInteger with
     * signum 1 treats the digest as positive, and %032x pads with zeros, so a digest starting with
     * 0x00 still gives 32 lowercase hex characters.
     */
    public String getFileMd5(File file) {
        MessageDigest md5 = null;
        if(!file.isFile()){
            return null;
        }
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            md5 = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                md5.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        BigInteger bigInt = new BigInteger(1, md5.digest());
        return String.format("%032x", bigInt);
    }

    /**
     * Must be called before downloadApk, checkInstall, installApk or jumpToGame, all of which
     * dereference activity.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    /**
     * 启动安装
     */
    public void installApk(String url) {
        // Returns without any change if the cached file is missing, so the state entry stays in
        // place.
        LogUtils.logInfo(TAG, "installApk: "+url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File apkFile = getApkFile(url);
        if (apkFile == null || !apkFile.exists()) {
            return;
        }
        // From Android 7.0, a content URI from FileProvider is used with read permission granted
        // to the receiver. The authority is the package name plus ".fileProvider", and
        // getUriForFile throws if no such provider is configured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(activity,activity.getPackageName() + ".fileProvider", apkFile);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //Android 8.0 及以上需要安装未知来源应用的权限
                boolean hasInstallPermission = activity.getPackageManager().canRequestPackageInstalls();
                // Returning here also skips the removal below, so the entry stays COMPLETE and the
                // next downloadApk call reinstalls from the cached file after its hash check.
                if (!hasInstallPermission) {
                    openUnknownSourceSettings(url);
                    return;
                }
            }
        } else {
            // Before Android 7.0 a plain file URI is passed, and the intent is flagged to start in
            // a new task.
            intent.setDataAndType(Uri.fromFile(apkFile), ("application/vnd.android.package-archive"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // The installer starts only if some activity resolves the intent; otherwise nothing
        // visible happens.
        if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            activity.startActivity(intent);
        }

        // The entry is removed whether or not an installer was found, and no report follows. The
        // native side keeps the last COMPLETE state, and the next downloadApk call takes the
        // cached-file branch.
        downloadStates.remove(url);


    }

    public void jumpToGame(String url, String account, String password) {
        if(TextUtils.isEmpty(url)) return;
        // Account and password are percent-encoded by UrlEncodeUtils and added as "phone" and
        // "pwd"; the joining "?" is added in every case.
        String gameUrl = url +"?phone="+UrlEncodeUtils.encode(account) +"&pwd="+UrlEncodeUtils.encode(password);
        LogUtils.logInfo(TAG, "jumpToSgGame: "+url);
        Intent mWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(gameUrl));
        activity.startActivity(mWebIntent);
    }
}
