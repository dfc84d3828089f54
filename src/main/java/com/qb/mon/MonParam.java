package com.qb.mon;

/**
 * What the app tells the lock-screen SDK at init: its app id, channel and whether it runs against the test host.
 */
public class MonParam {
    String appId;
    String channel;
    boolean qaMode;

    public static MonParam create() {
        return new MonParam();
    }

    public MonParam setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public MonParam setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public MonParam setQaMode(boolean qaMode) {
        this.qaMode = qaMode;
        return this;
    }

    public MonParam build() {
        return this;
    }
}
