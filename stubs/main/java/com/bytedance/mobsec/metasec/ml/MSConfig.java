/*
 * Stand-in for ByteDance's security SDK (metasec), which no public registry serves.
 * It keeps what MetasecManager hands it so a run or test can read it back, and verifies no licence.
 */
package com.bytedance.mobsec.metasec.ml;

public class MSConfig {
    public final String appID;
    public final String license;
    public final String bdDeviceID;
    public final String installID;
    public final String channel;
    public final String sessionID;
    public final int clientType;

    MSConfig(Builder builder) {
        appID = builder.appID;
        license = builder.license;
        bdDeviceID = builder.bdDeviceID;
        installID = builder.installID;
        channel = builder.channel;
        sessionID = builder.sessionID;
        clientType = builder.clientType;
    }

    /**
     * The setters shared by the SDK's builders; each returns this parent type.
     */
    public static class BaseBuilder {
        String bdDeviceID;
        String channel;
        String sessionID;
        int clientType;

        public BaseBuilder setBDDeviceID(String bdDeviceID) {
            this.bdDeviceID = bdDeviceID;
            return this;
        }

        public BaseBuilder setClientType(int clientType) {
            this.clientType = clientType;
            return this;
        }

        public BaseBuilder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public BaseBuilder setSecssionID(String sessionID) {
            this.sessionID = sessionID;
            return this;
        }
    }

    public static class Builder extends BaseBuilder {
        final String appID;
        final String license;
        String installID;

        public Builder(String appID, String license) {
            this.appID = appID;
            this.license = license;
        }

        public Builder setInstallID(String installID) {
            this.installID = installID;
            return this;
        }

        public MSConfig build() {
            return new MSConfig(this);
        }
    }
}
