// 替身：WindMill 广告 SDK 的广告信息。
package com.windmill.sdk.models;

public class AdInfo {
    private final String networkName;
    private final String eCPM;

    public AdInfo(String networkName, String eCPM) {
        this.networkName = networkName;
        this.eCPM = eCPM;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String geteCPM() {
        return eCPM;
    }
}
