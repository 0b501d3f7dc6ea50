// Stand-in for Google Nearby Connections (Play services, not served on Maven Central): discovery options.
package com.google.android.gms.nearby.connection;

public final class DiscoveryOptions {
    public static final class Builder {
        /** The loopback air has one way to connect, so the strategy changes nothing. */
        public Builder setStrategy(Strategy s) { return this; }

        public DiscoveryOptions build() { return new DiscoveryOptions(); }
    }
}
