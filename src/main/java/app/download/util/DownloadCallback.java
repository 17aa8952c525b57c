/*
 * Callback a download worker uses to report progress, success or failure for one URL.
 */
package app.download.util;

public interface DownloadCallback {
    //下载进行中回调，参数：下载地址，下载进度
    void onProgress(String url,String progress);
    //下载完成回调
    void onComplete(String url);
    //下载失败回调
    void onFailed(String url);
}
