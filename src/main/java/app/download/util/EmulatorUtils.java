/*
 * Guesses whether the app runs on an emulator from three independent signals: whether dialing
 * resolves together with the carrier name, well-known Build field patterns, and CPU vendor text in
 * /proc/cpuinfo. isEmulator returns true if any single check fires, so one matching signal is
 * enough to flag a device. Every method is static and keeps no state.
 */
package app.download.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class EmulatorUtils {

    private static String TAG = "EmulatorUtils";

    /**
     * 根据拨号判断,模拟器无法拨号,或者返回的运营商名称为android
     */
    public static boolean isEmulatorByDial(Context context) {
        boolean canDial = true;

        //判断是否有拨号意图
        Intent intent = new Intent();
        intent.setData(Uri.parse("tel:" + "123456"));
        intent.setAction(Intent.ACTION_DIAL);
        // If no activity handles ACTION_DIAL for a tel: URI, the device counts as unable to dial.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            canDial = false;
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        //获得运营商
        String operatorName = manager.getNetworkOperatorName();
        //在模拟器上返回值为android
        return operatorName.toLowerCase().equals("android") || !canDial;
    }

    /**
     * 判断是否是x86的cpu架构,大部分模拟器都是x86架构的 大部分真机是arm架构
     */
    public static boolean isIntelOrAmdCpu() {
        String cpuInfo = readCpuInfo();
        // readCpuInfo lowercases its output, so "Intel" and "AMD" both match; an empty result from
        // a failed read gives false.
        if (cpuInfo.contains("intel") || cpuInfo.contains("amd")) {
            return true;
        } else {
            return false;
        }
    }


    public static  boolean isEmulator(Context context){
        boolean byDial =  EmulatorUtils.isEmulatorByDial(context);
        boolean byBuild = EmulatorUtils.isEmulatorBuild();
        boolean byCpu = EmulatorUtils.isIntelOrAmdCpu();
        LogUtils.logInfo(TAG, "checkIsRealPhone: "+byDial+"/"+byBuild+"/"+byCpu);
        return byDial ||byBuild ||byCpu;
    }

    /**
     * 从build类获取信息判断是否为模拟器
     */
    public static boolean isEmulatorBuild() {
        // A single matching pattern in any one field is enough for true.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * 读取cpu信息
     */
    public static String readCpuInfo() {
        // Lines are joined without separators before lowercasing. An IOException is swallowed and
        // leaves the result as "".
        String result = "";
        try {
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            StringBuffer sb = new StringBuffer();
            String readLine = "";
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
            while ((readLine = responseReader.readLine()) != null) {
                sb.append(readLine);
            }
            responseReader.close();
            result = sb.toString().toLowerCase();
        } catch (IOException ex) {
        }
        return result;
    }



}
