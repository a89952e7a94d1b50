package com.vivo.analytics.config;

import com.vivo.analytics.Keep;

/**
 * The options of one appId: on top of the common ones, the identifiers its events carry, body
 * encryption, immediate-event merging and its own report URLs.
 */
@Keep
public final class AppIdConfig extends Config {

    public AppIdConfig(Builder builder) {
        super(builder);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Keep
    public static final class Builder extends Config.BuilderImpl {
        public Builder() {
        }

        public Builder(AppIdConfig config) {
            super(config);
        }

        @Override
        public AppIdConfig build() {
            return new AppIdConfig(this);
        }

        /**
         * Bit flags of the identifiers the events carry (see the identifier registry).
         */
        public Builder setIdentifiers(int identifiers) {
            values.identifiers = identifiers;
            return this;
        }

        /**
         * The URL for every device type.
         */
        public Builder setSingleImdUrl(String url) {
            values.singleImdUrls.put("", url);
            return this;
        }

        public Builder setSingleDelayUrl(String url) {
            values.singleDelayUrls.put("", url);
            return this;
        }

        public Builder setTraceImdUrl(String url) {
            values.traceImdUrls.put("", url);
            return this;
        }

        public Builder setTraceDelayUrl(String url) {
            values.traceDelayUrls.put("", url);
            return this;
        }

    }
}
