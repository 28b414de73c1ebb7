// Stand-in for PRDownloader's configuration (PRDownloader is not served): keeps its settings.
package com.downloader;

/**
 * Here build returns the builder's own config, so later setter calls still change it; the
 * library's build makes a new object.
 */
public class PRDownloaderConfig {
    boolean databaseEnabled;
    int readTimeout;
    int connectTimeout;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final PRDownloaderConfig config = new PRDownloaderConfig();

        public Builder setDatabaseEnabled(boolean enabled) {
            config.databaseEnabled = enabled;
            return this;
        }

        public Builder setReadTimeout(int timeout) {
            config.readTimeout = timeout;
            return this;
        }

        public Builder setConnectTimeout(int timeout) {
            config.connectTimeout = timeout;
            return this;
        }

        public PRDownloaderConfig build() {
            return config;
        }
    }
}
