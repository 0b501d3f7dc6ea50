// Stand-in for Google Nearby Connections (Play services, not served on Maven Central): discovery options.
package com.google.android.gms.nearby.connection;

public final class DiscoveryOptions {
    private final Strategy strategy;

    private DiscoveryOptions(Strategy strategy) { this.strategy = strategy; }

    public Strategy getStrategy() { return strategy; }

    public static final class Builder {
        private Strategy strategy = Strategy.P2P_CLUSTER;

        public Builder setStrategy(Strategy s) { strategy = s; return this; }

        public DiscoveryOptions build() { return new DiscoveryOptions(strategy); }
    }
}
