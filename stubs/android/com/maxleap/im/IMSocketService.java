// Stand-in for the MaxLeap IM SDK (client and server), which no registry serves here: written
// from our callers (not from the SDK).
package com.maxleap.im;

/** The IM connection; here only its {@link Options}. */
public final class IMSocketService {

    private IMSocketService() {
    }

    /** Connection options: app id, API key, this client's id, installation id, reconnection tries. */
    public static class Options {
        private String appId;
        private String apiKey;
        private String clientId;
        private String installationId;
        private int reconnectionAttempts;

        public Options app(String appId) {
            this.appId = appId;
            return this;
        }

        public Options key(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Options client(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Options install(String installationId) {
            this.installationId = installationId;
            return this;
        }

        public Options enableReconnection(int attempts) {
            this.reconnectionAttempts = attempts;
            return this;
        }

        public String getAppId() {
            return appId;
        }

        public String getApiKey() {
            return apiKey;
        }

        public String getClientId() {
            return clientId;
        }

        public String getInstallationId() {
            return installationId;
        }

        public int getReconnectionAttempts() {
            return reconnectionAttempts;
        }
    }
}
