// 替身：WindMill 广告 SDK 的激励信息。
package com.windmill.sdk.reward;

public class WMRewardInfo {
    private final String trans_id;
    private final String user_id;

    public WMRewardInfo(String trans_id, String user_id) {
        this.trans_id = trans_id;
        this.user_id = user_id;
    }

    public String getTrans_id() {
        return trans_id;
    }

    public String getUser_id() {
        return user_id;
    }
}
