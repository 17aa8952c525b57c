/*
 * Runs a Cocos game activity that also lays an H5 game in a WebView over the native view,
 * downloads and installs an APK, and purges stale update assets when the app version rises.
 * onCreate checks the stored version first, then keeps the phone and pwd launch parameters, then
 * builds the hidden WebView and loading overlay once. openGame later shows both views, loads the
 * URL and starts the close-button countdown. Page scripts call back through the object registered
 * as "GameBox", and those messages are switched on the "methed" key. Most members are static and
 * reach the live activity through instance, so they assume onCreate has run.
 */
package com.fenvero.gamebox;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bcc.five.R;
import com.cocos.lib.CocosActivity;
import com.cocos.service.SDKWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import common.AppInfoUtils;
import common.DeviceTokenManager;
import common.NativeBridge;

import app.download.util.DownloadApkUtils;
import app.download.util.EmulatorUtils;
import app.download.util.GameManager;
import app.download.util.LogUtils;
import app.download.util.ShuMeiUtils;

import sdk.SdkLauncher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every lifecycle callback below forwards to SDKWrapper.shared(), some before and some after the
 * super call.
 */
public class AppActivity extends CocosActivity {
    public static boolean sdkReady;
    private static String logTag="AppActivity";
    /**
     * Set in onCreate. The static helpers and bridge callbacks reach views and the UI thread
     * through this field, so they need onCreate to have run first.
     */
    public static AppActivity instance;
    /**
     * Created in initGameWebView and started by loadGameUrl. It is cancelled when the page sends
     * hide_game_loading, so the close button appears only when a game has not reported that it
     * finished loading within closeDelaySeconds.
     */
    private  static CountDownTimer closeTimer;
    /**
     * With 10, the timer counts down 10000 ms in 1000 ms ticks, so about ten onTick logs come
     * before onFinish.
     */
    private static int closeDelaySeconds=10; //关闭按钮显示前的等待秒数(游戏加载结束时会取消计时器)
    /**
     * Inflated once and added to the decor view after the WebView, so it draws above the game page
     * while the game loads.
     */
    static View loadingView;
    /**
     * The window root. The WebView and the loading overlay are both added straight to it, so they
     * cover the Cocos content.
     */
    private static ViewGroup decorView;

    /**
     * Filled once in onCreate from EmulatorUtils.isEmulator.
     */
    public  static  boolean  isEmulator;

    /**
     * Read from the launch Uri in onCreate and forwarded by sendAppInfo. If the Uri lacks the
     * parameter, getQueryParameter gives null, and JSONObject.put with a null value leaves the key
     * out of the payload.
     */
    static  String phone="";
    static  String pwd="";

    /**
     * Returns quietly when no WebView exists. Otherwise it posts the load to the UI thread,
     * because WebView calls must run there.
     */
    public  static  void openGame(String url)
    {
        if(instance.webView==null) return;
        instance.runOnUiThread(()->loadGameUrl(url));
    }

    /// 复制到剪切板
    public static void copyToClipboard(final String text) {
        // Posted to the UI thread so callers on other threads can use it. The text goes to the
        // primary clip under the label "text".
        AppActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cmb = (ClipboardManager) AppActivity.instance.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("text",text);
                cmb.setPrimaryClip(clipData);
            }
        });
    }



    public  static  void initPlatformSdk()
    {

        // Hands the live activity to SdkLauncher, so instance must already be set.
        SdkLauncher.start(instance);
    }


    /**
     * Prevents a second concurrent download. It is set true before the worker starts and cleared
     * in the worker's finally block whatever the outcome.
     */
    private static Boolean downloading=false;
    /**
     * The most recent download target. The worker thread writes it, and installApk reads it on the
     * UI thread.
     */
    File apkFile;

    /**
     * Permission results are not passed on to super or to SDKWrapper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Places the file in a "download" folder under the external cache directory and creates that
     * folder when it is absent.
     */
    private File getDownloadFile(String url) {
        File file = new File(getExternalCacheDir(),"download");
        if (!file.exists()) {
            file.mkdir();
        }

        return new File(file, getFileName(url));
    }

    /**
     * Takes everything from the last slash on, so the name keeps its leading slash. A path ending
     * in "files/game.apk" gives "/game.apk", which the File(parent, child) constructor joins under
     * the download folder.
     */
    private String getFileName(String url) {
        return url.substring(url.lastIndexOf("/"), url.length());
    }


    /**
     * initSensorHandler runs on the caller's thread. The GameManager and ShuMeiUtils setup is
     * posted to the UI thread.
     */
    public static  void  initGameServices()
    {
        instance.initSensorHandler();

        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameManager.getInstance().init(instance.getApplicationContext(),instance);
                ShuMeiUtils.init(instance);
            }
        });
    }

    /**
     * Recreates the close timer on every call. The WebView, its clients, the GameBox bridge and
     * the loading overlay are built only while webView is still null. Each view is added to the
     * decor view and then hidden, so nothing shows until loadGameUrl.
     */
    private static void initGameWebView(){
        //初始化关闭按钮的计时器
        closeTimer=new CountDownTimer(closeDelaySeconds*1000,1000) {
            // Ticks only log. Only onFinish changes anything.
            @Override
            public void onTick(long millisUntilFinished) {
                 Log.i(logTag, "CountDownTimer onTick: ");
            }

            @Override
            public void onFinish() {
                Log.i(logTag, "CountDownTimer onFinish: ");
                instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the close button so the player can leave a game that has not sent
                        // hide_game_loading within the delay. The null check covers a timer that
                        // finishes before the overlay exists.
                        if(loadingView!=null)
                            loadingView.findViewById(R.id.btn_clsoe_gloading).setVisibility(View.VISIBLE);
                    }
                });
            }
        };

        decorView = (ViewGroup) instance.getWindow().getDecorView();
        if (instance.webView == null) {
            instance.webView = new WebView(instance);
            instance.webView.setBackgroundColor(Color.TRANSPARENT); //渲染无色背景
            // Enables universal file-URL access through reflection. Any reflection failure is only
            // printed, and setup carries on.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Class<?> clazz = instance.webView.getSettings().getClass();
                    Method method = clazz.getMethod(
                            "setAllowUniversalAccessFromFileURLs", boolean.class);
                    if (method != null) {
                        method.invoke(instance.webView.getSettings(), true);
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // Only logs load progress, which runs from 0 to 100.
            instance.webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    Log.i(logTag, "onProgressChanged: " + newProgress);
                }
            });
            WebSettings browserSettings=instance.webView.getSettings();
            // JavaScript must be on for the GameBox bridge and for the setParams call. DOM storage
            // lets the page use localStorage.
            browserSettings.setJavaScriptEnabled(true);
            browserSettings.setDomStorageEnabled(true) ;
            // The check is strictly greater than LOLLIPOP, so the mixed-content mode is set from
            // API 22 on.
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP) {
                browserSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); //允许混合内容
            }


            instance.webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // After a page finishes, the WebView is resumed, and 500 ms later
                    // GameManager's gameParams are pushed into the page through
                    // NleeUtil.setParams.
                    super.onPageFinished(view, url);
                    Log.d(logTag, "onPageFinished"+url);
                    //页面加载完成后恢复WebView
                    instance.runOnUiThread(()->resumeWebView());
                    Timer mTimer = new Timer();
                    TimerTask mTimerTask = new TimerTask() {
                        public void run() {
                            instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // JSONObject.quote turns the value into a quoted, escaped
                                    // literal, so a value such as a"b is written as "a\"b" and
                                    // stays one string argument in the javascript: call.
                                    String params = JSONObject.quote(String.valueOf(GameManager.getInstance().gameParams));
                                    instance.webView.loadUrl("javascript:NleeUtil.setParams(" + params + ")");
                                }
                            });
                            // Cancelling the Timer after its single run ends its worker thread.
                            // Otherwise each page load would leave one Timer thread waiting.
                            mTimer.cancel();
                        }
                    };
                    // Runs once, 500 ms after the page reports finished. The call only takes
                    // effect if the page has defined NleeUtil by then.
                    mTimer.schedule(mTimerTask, 500);
                }
                // Undoes the onPause done by hideGameView or by the close button, since neither of
                // them resumes the WebView.
                private static  void resumeWebView(){
                    instance.webView.onResume();
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Errors are only logged. Neither the overlay nor the close timer reacts to
                    // them.
                    Log.i(logTag, "onReceivedError: "+error.toString() +request.getUrl());
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    Log.i(logTag, "onReceivedHttpError: "+errorResponse.getStatusCode() +request.getUrl());
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // The base WebViewClient cancels the load on a certificate error. This
                    // override only adds a log line.
                    super.onReceivedSslError(view,handler,error);
                    Log.d(logTag, "onReceivedSslError");
                }
            });

            // Exposed to page scripts as window.GameBox, and only methods marked
            // @JavascriptInterface are reachable. onCallback runs on a WebView background thread,
            // which is why the UI changes inside it are posted with runOnUiThread.
            instance.webView.addJavascriptInterface( new Object() {
                @JavascriptInterface
                public void onCallback(final String  json) {
                    Log.d(logTag, "onCallback: 收到webview回调！！！"+json);
                    try {
                        // A malformed payload or a missing "methed" throws JSONException, caught
                        // below, so the call is ignored. Unknown method names match no case and
                        // have no effect.
                        JSONObject  object=new JSONObject(json);
                        String method=object.getString("methed");
                        switch (method){
                            case "logout":
                                //游戏登出
                                JSONObject obj=new JSONObject();
                                try {
                                    obj.put("methed","logout");
                                    // Forwards the received JSON unchanged to the native side,
                                    // then hides the game page on the UI thread.
                                    NativeBridge.send(object.toString());

                                    //关闭webView
                                    instance.runOnUiThread(()->hideGameView());

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case  "showRewardAd" :
                                //展示广告
                                String adUpIds=object.getString("adId");
                                // adId and adSpaceId are both required, and a missing one throws
                                // and skips the ad. downTime stays the string "30" unless the
                                // payload carries its own value.
                                String adSpaceId=object.getString("adSpaceId");
                                String downTime="30";
                                if(object.has("downTime")){
                                    downTime=object.getString("downTime");
                                 }
                                Log.d(logTag, "gamebox onCallback id >> adUpIds:"+adUpIds+"/"+adSpaceId);
                                GameManager.getInstance().showRewardAd(adUpIds,adSpaceId,downTime);
                                break;
                            case  "hide_game_loading":
                                // Stops the close-button countdown and hides the overlay. Both use
                                // objects made in initGameWebView, so the work is posted to the UI
                                // thread.
                                instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //结束计时器
                                        closeTimer.cancel();
                                        //隐藏加载窗口
                                        loadingView.setVisibility(View.GONE);
                                    }
                                });
                                break;
                            case "showToast":
                                // showToast ignores empty content and posts itself to the UI
                                // thread.
                                showToast(object.getString("content"));
                                break;
                            case "btn_back":
                                // Ends the whole process at once with status 0, so no further
                                // lifecycle callbacks or SDKWrapper.onDestroy run.
                                System.exit(0);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                /* *
                 * 隐藏H5游戏页面
                 */
                private  static void hideGameView(){
                    // Pausing stops the page's timers and media while it is hidden. Any exception
                    // is swallowed so the views are still hidden. The page is not unloaded; the
                    // next loadGameUrl replaces it.
                    try{
                        instance.webView.onPause();
                    }catch (Exception e){

                    }
                    loadingView.setVisibility(View.GONE);
                    instance.webView.setVisibility(View.GONE);
                }
            }, "GameBox");

            decorView.addView(instance.webView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            instance.webView.setVisibility(View.GONE);

            //增加game背景框
            loadingView=LayoutInflater.from(instance).inflate(R.layout.game_laoding,null);
            // The spinner animation is started once here, not on each game load.
            ImageView imageView= loadingView.findViewById(R.id.img_cicle);
            Animation anim= AnimationUtils.loadAnimation(instance,R.anim.game_loading);
            imageView.startAnimation(anim);

            LinearLayout layoutBg=loadingView.findViewById(R.id.bg_game_loging);
            // The listener only logs. Because it makes the background clickable, touches on the
            // overlay are consumed instead of reaching the views beneath it.
            layoutBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(logTag, "onClick: game bg");

                }
            });
            ImageButton img_close=loadingView.findViewById(R.id.btn_clsoe_gloading);
            // Pauses the WebView, clears its cache including disk files, and hides both views. It
            // then reports close_h5_game through NativeBridge.sendEvent, while the logout path
            // uses NativeBridge.send.
            img_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        instance.webView.onPause();
                    }catch (Exception e){

                    }
                    instance.webView.clearCache(true);

                    loadingView.setVisibility(View.GONE);
                    instance.webView.setVisibility(View.GONE);

                    try {
                        JSONObject object=new JSONObject();
                        object.put("methed","close_h5_game");
                        NativeBridge.sendEvent(object.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Added after the WebView, so the overlay draws on top of it.
            decorView.addView(loadingView);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the close button, shows the overlay and the WebView, loads the URL and starts the
     * countdown. The button stays hidden until the countdown finishes closeDelaySeconds later or
     * the page hides the overlay.
     */
    private static void loadGameUrl(String url){
        Log.d(logTag, "LoadGameWebView: " + url);
        if(loadingView!=null)
            loadingView.findViewById(R.id.btn_clsoe_gloading).setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        instance.webView.setVisibility(View.VISIBLE);
        instance.webView.loadUrl(url);
        closeTimer.start();
    }

    /**
     * 处理H5游戏的登陆方法
     */
    public  static void  handleLogin(String type){
        // Type "1" is accepted with no action. Any other value is only logged.
        Log.d(logTag, "login: " + type);
        switch (type){
            case "1" :
                break;
            default:
                Log.d(logTag, "login: 未知的登陆方式"+type);
        }

    }



    public static  void showToast(String content){
        // TextUtils.isEmpty covers both null and "", so no blank toast is ever shown.
        if(TextUtils.isEmpty(content))return;
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(instance,content,Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * Opens the system "install unknown apps" screen for this package. The result comes back to
     * onActivityResult under request code 500. Both callers reach this only on API 26 or later.
     */
    private void requestInstallPermission() {
        Uri uri = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
        startActivityForResult(intent, 500);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to SDKWrapper first, before the codes handled here.
        SDKWrapper.shared().onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The install is retried only if the device is below API 26 or the grant is now in
            // place.
            case 500:
                if (resultCode == RESULT_OK) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls()) {
                        installApk();
                    }
                } else {
                    Toast.makeText(this, "授权失败，无法安装应用", Toast.LENGTH_SHORT).show();
                }
                break;
            // For code 700, a successful result below API 26 installs the URL returned under
            // "downUrl" through DownloadApkUtils. A non-OK result only shows a toast.
            case 700:
                if (resultCode == RESULT_OK) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        String downUrl=data.getStringExtra("downUrl");
                        DownloadApkUtils.getInstance().installApk(downUrl);
                    }
                }else{
                    Toast.makeText(this, "授权失败，无法安装应用", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when no downloaded file exists. From API 24 the file is shared through
     * FileProvider with the authority package name plus ".fileProvider", and read access is
     * granted to the installer; a file Uri is used only below API 24. The intent is started only
     * if some activity resolves it, so a device without an installer does not throw
     * ActivityNotFoundException.
     */
    private void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (apkFile == null || !apkFile.exists()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(instance, instance.getPackageName() + ".fileProvider", apkFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            // Without the install grant on API 26 or later it opens the settings screen and stops.
            // onActivityResult calls back here once the grant is in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean hasInstallPermission = instance.getPackageManager().canRequestPackageInstalls();
                if (!hasInstallPermission) {
                    requestInstallPermission();
                    return;
                }
            }

        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        List<ResolveInfo> resInfoList = instance.getPackageManager().queryIntentActivities(intent, 0);
        if (resInfoList.size() > 0) {
            instance.startActivity(intent);
        }
    }

    /// 下载安装包
    public File downloadApk(final String url) {
        // Without the install grant nothing is downloaded. The result handler for 500 only runs
        // installApk, so the caller has to call this method again after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean hasInstallPermission = instance.getPackageManager().canRequestPackageInstalls();
            Log.d(logTag, "downFile: "+hasInstallPermission);
            if(!hasInstallPermission){
                requestInstallPermission();
                return null;
            }
        }
        // A call made while a download is running returns null at once.
        if (downloading) {
            return null;
        }
        downloading = true;
        // The download runs on a new thread, since network I/O on the main thread throws
        // NetworkOnMainThreadException.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL downloadUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5000);
                    int code = conn.getResponseCode();
                    // Any status other than 200 becomes an IOException, caught below, so no finish
                    // message is sent and no install starts.
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = conn.getInputStream();
                        if (inputStream != null) {
                            int totalSize = conn.getContentLength();
                            apkFile = getDownloadFile(url);
                            FileOutputStream fileOutputStream = new FileOutputStream(apkFile);
                            byte[] bytes = new byte[1024];
                            int read = -1;
                            int readSize = 0;
                            // Copies in 1024-byte chunks and posts one progress message per chunk.
                            while ((read = inputStream.read(bytes)) != -1) {
                                fileOutputStream.write(bytes, 0, read);
                                readSize += read;
                                // For example, 307200 of 1228800 bytes gives 25.0, sent as "25.0".
                                // Nothing is rounded, so strings like "33.33333333333333" also
                                // appear.
                                double progress = (readSize * 1.0 / totalSize) * 100;
                                String progressStr = progress + "";
                                Message obtain = downloadHandler.obtainMessage();
                                obtain.what = 100;
                                obtain.obj = progressStr;
                                downloadHandler.sendMessage(obtain);
                            }
                            fileOutputStream.close();
                            fileOutputStream.flush();
                        }
                        inputStream.close();
                    } else {
                        throw new IOException("HTTP " + code);
                    }
                    // Reached only after a 200 response. The 200 message makes the handler report
                    // downfinish and start the install.
                    Message obtain = downloadHandler.obtainMessage();
                    obtain.what = 200;
                    downloadHandler.sendMessage(obtain);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Cleared on every path, failures included, so a later call can try again.
                    downloading = false;
                }
            }
        }).start();
        // Returns the field as it is when the worker starts, which is null or an earlier
        // download's file. The new file is assigned only on the worker thread.
        return apkFile;
    }

    /**
     * A Handler built without a Looper binds to the thread constructing the activity, the main
     * thread, so handleMessage runs on the UI thread and may call installApk. Message 100 carries
     * a progress string and 200 marks completion. Other codes only build an empty object.
     */
    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            JSONObject  object=new JSONObject();
            switch (msg.what) {
                case 100:
                    String progressStr = (String) msg.obj;
                    try {
                        object.put("methed","downprogress");
                        object.put("progress",progressStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    NativeBridge.send(object.toString());
                    break;
                case 200:
                    try {
                        object.put("methed","downfinish");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    NativeBridge.send(object.toString());
                    Log.d(logTag, "handleMessage: installapk");
                    installApk();
                    break;
            }
        }
    };

    private WifiInfo wifiInfo = null;
    private WifiManager wifiManager = null;


    /**
     * Collects the version info, Wi-Fi BSSID, device token, ShuMeiUtils.deviceId and launch phone
     * and pwd into one "setappparam" JSON, logs it and sends it to the native side.
     */
    public void sendAppInfo(){

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String BSSID = "";
        // The BSSID is read only when the supplicant state is COMPLETED, meaning associated with a
        // network. Otherwise the "mac" key holds "".
        if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            BSSID = wifiInfo.getBSSID();
        }
        Log.d(logTag, "onCreate:" + wifiInfo.getSupplicantState().toString() + " ===========" + BSSID);
        // Initialised just before its token is read into the payload below.
        DeviceTokenManager.getInstance().init(instance);

        JSONObject  object=new JSONObject();
        try {
            object.put("methed","setappparam");
            object.put("versionName",AppInfoUtils.getVersionName(instance));
            object.put("versionCode",AppInfoUtils.getVersionCode(instance));
            object.put("appName",AppInfoUtils.getAppName(instance));
            object.put("mac",BSSID);
            object.put("deviceToken", DeviceTokenManager.getInstance().getDeviceToken());
            object.put("smDeviceId",ShuMeiUtils.deviceId);
            object.put("phone",phone);
            object.put("pwd",pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.logInfo(logTag, "GetAppInfo: "+object.toString() );
        //发送应用信息
        NativeBridge.send(object.toString());

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the update_asset folder is already purged when the Cocos
        // base activity starts.
        checkUpdateVersion();
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate, so code the base class runs during super cannot use the
        // static helpers yet.
        instance = this;
        SDKWrapper.shared().init(this);
        NativeBridge.init();
        // Forces hardware acceleration for the whole window, which the WebView overlay shares.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        //获取启动参数
        Uri data = getIntent().getData();
        // Only the launching Uri is read. onNewIntent does not update phone or pwd.
        if (data != null) {
            phone = data.getQueryParameter("phone");
            pwd = data.getQueryParameter("pwd");
        }
        // Must follow the instance assignment, because initGameWebView reads instance throughout.
        initGameWebView();
        isEmulator=EmulatorUtils.isEmulator(instance);
        DownloadApkUtils.getInstance().setActivity(instance);

    }

    /**
     * Compares the version code stored at the last launch with the installed one. Stored "5" with
     * installed 6 deletes files/update_asset and stores "6". Stored "6" with 6 returns. On the
     * first launch the value is stored and nothing is deleted.
     */
    public  void  checkUpdateVersion(){
        String localAppVersion=AppInfoUtils.getSharedString(this,"appversion_local","");
        int localVersionCode=AppInfoUtils.getVersionCode(this);
        LogUtils.logInfo(logTag, "update >> checkUpdateVersion >>" +localAppVersion+"/"+localVersionCode);
        if(TextUtils.isEmpty(localAppVersion)){
            AppInfoUtils.putSharedString(this,"appversion_local",String.valueOf(localVersionCode));

        }else{
            // Parsing relies on the stored string always having been written from a version code
            // by this method.
            int lastVersion=Integer.parseInt(localAppVersion);
            // An equal or higher stored version, as after a downgrade, leaves both the assets and
            // the stored value untouched.
            if(lastVersion>=localVersionCode){
                LogUtils.logInfo(logTag, "update >> checkUpdateVersionDel do nothing" );
                return;
            }else{
                //上次启动的版本低于当前版本，删除旧的更新资源
                String filePath=getFilesDir().getAbsolutePath()+ File.separator+"update_asset";
                LogUtils.logInfo(logTag, "update >> checkUpdateVersionDel del path" );
                File file=new File(filePath);
                if(file.exists()&& file.isDirectory()){
                    deleteDir(file);
                }
            }
            AppInfoUtils.putSharedString(this,"appversion_local",String.valueOf(localVersionCode));
        }

    }

    /**
     * Deletes depth-first, because File.delete removes a directory only when it is empty.
     * listFiles gives null for a plain file, which ends the recursion. Delete results are not
     * checked.
     */
    private static void deleteDir(File file){
        File[] children=file.listFiles();
        if(children!=null){
            for(File child:children) deleteDir(child);
        }
        file.delete();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.shared().onRestart();
    }
    /**
     * Created once in initGameWebView and never set back to null in this class.
     */
    public WebView webView = null;

    @Override
    protected void onStart() {

        SDKWrapper.shared().onStart();
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addDataScheme("package");
        // Fires for any package added to the device, not only the downloaded APK, because the
        // filter has just the action and the package scheme.
        registerReceiver(installReceiver, intentFilter);

    }

    @Override
    protected void onResume() {
        Log.d(logTag, "onResume: 返回前台");
        super.onResume();
        SDKWrapper.shared().onResume();
        // Clears GameManager's paused flag on every return to the foreground.
        GameManager.getInstance().paused=false;
        // The WebView is resumed and paused only while a game is showing. A hidden WebView stays
        // paused after hideGameView or the close button.
        if ((instance.webView != null) && (instance.webView.getVisibility() == View.VISIBLE)) {
            Log.i(logTag, "onResume: webView onResume");
            instance.webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        Log.d(logTag, "onPause: 进入后台");
        super.onPause();
        SDKWrapper.shared().onPause();
        if ((instance.webView != null) && (instance.webView.getVisibility() == View.VISIBLE)) {
            Log.i(logTag, "onPause: webView onPause");
            instance.webView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.shared().onStop();
    }

    @Override
    public void onBackPressed() {
        SDKWrapper.shared().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SDKWrapper.shared().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered before the isTaskRoot check, so it runs on every destroy.
        // SDKWrapper.onDestroy runs only when this activity is the task root.
        unregisterReceiver(installReceiver);
        if (!isTaskRoot()) {
            return;
        }
        SDKWrapper.shared().onDestroy();
    }

    @Override
    public void onLowMemory() {
        SDKWrapper.shared().onLowMemory();
        super.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.shared().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.shared().onNewIntent(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        SDKWrapper.shared().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shows an install-complete toast for every package added, then posts a message with what 600
     * to downloadHandler.
     */
    BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, "安装完成！", Toast.LENGTH_SHORT).show();
            Message obtain = downloadHandler.obtainMessage();
            obtain.what = 600;
            downloadHandler.sendMessage(obtain);
        }
    };
}
