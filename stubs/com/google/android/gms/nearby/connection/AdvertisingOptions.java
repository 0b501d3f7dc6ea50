// Stand-in for Google Nearby Connections (Play services, not served on Maven Central): advertising options.
package com.google.android.gms.nearby.connection;

public final class AdvertisingOptions {
    private final Strategy strategy;

    private AdvertisingOptions(Strategy strategy) { this.strategy = strategy; }

    public Strategy getStrategy() { return strategy; }

    public static final class Builder {
        private Strategy strategy = Strategy.P2P_CLUSTER;

        public Builder setStrategy(Strategy s) { strategy = s; return this; }

        public AdvertisingOptions build() { return new AdvertisingOptions(strategy); }
    }
}
