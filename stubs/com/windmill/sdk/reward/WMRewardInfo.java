// 替身：WindMill 广告 SDK 的激励信息。
package com.windmill.sdk.reward;

public class WMRewardInfo {
    private final String trans_id;

    public WMRewardInfo(String trans_id) {
        this.trans_id = trans_id;
    }

    public String getTrans_id() {
        return trans_id;
    }
}
