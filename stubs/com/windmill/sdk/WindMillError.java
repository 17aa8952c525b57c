// 替身：WindMill 广告 SDK 的错误信息。
package com.windmill.sdk;

public class WindMillError {
    private final String message;

    public WindMillError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
