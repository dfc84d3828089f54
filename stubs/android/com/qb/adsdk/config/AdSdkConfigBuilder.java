// Stand-in for the ad SDK's init configuration (com.qb.adsdk.config.AdSdkConfigBuilder); build() gives
// the builder itself, which AdSdk.init keeps.
package com.qb.adsdk.config;

public class AdSdkConfigBuilder {
    private String appId;
    private String channel;
    private String version;
    private boolean qaMode;
    private boolean debug;
    private String deviceId;
    private String extra;
    private boolean logEnabled;

    public AdSdkConfigBuilder appId(String appId) {
        this.appId = appId;
        return this;
    }

    public AdSdkConfigBuilder channel(String channel) {
        this.channel = channel;
        return this;
    }

    public AdSdkConfigBuilder version(String version) {
        this.version = version;
        return this;
    }

    public AdSdkConfigBuilder qaMode(boolean qaMode) {
        this.qaMode = qaMode;
        return this;
    }

    public AdSdkConfigBuilder debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public AdSdkConfigBuilder deviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public AdSdkConfigBuilder extra(String extra) {
        this.extra = extra;
        return this;
    }

    public AdSdkConfigBuilder logEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
        return this;
    }

    public AdSdkConfigBuilder build() {
        return this;
    }
}
