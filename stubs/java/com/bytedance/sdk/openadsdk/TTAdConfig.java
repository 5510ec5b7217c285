// Stand-in for the Pangle SDK (stubs/): the SDK configuration.
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {
    public String appId;
    public boolean supportMultiProcess;
    public int coppa;

    public static class Builder {
        public TTAdConfig config = new TTAdConfig();

        public Builder appId(String appId) {
            config.appId = appId;
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            config.supportMultiProcess = support;
            return this;
        }

        public Builder coppa(int coppa) {
            config.coppa = coppa;
            return this;
        }

        public TTAdConfig build() {
            return config;
        }
    }
}
