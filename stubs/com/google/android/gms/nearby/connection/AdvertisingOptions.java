// Stand-in for Google Nearby Connections (Play services, not served on Maven Central): advertising options.
package com.google.android.gms.nearby.connection;

public final class AdvertisingOptions {
    public static final class Builder {
        /** The loopback air has one way to connect, so the strategy changes nothing. */
        public Builder setStrategy(Strategy s) { return this; }

        public AdvertisingOptions build() { return new AdvertisingOptions(); }
    }
}
