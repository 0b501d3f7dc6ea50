// Stand-in for Google Nearby Connections (Play services, not served on Maven Central): the connection strategy; every phone here shares one air, whatever the strategy.
package com.google.android.gms.nearby.connection;

public final class Strategy {
    public static final Strategy P2P_CLUSTER = new Strategy();

    private Strategy() {}
}
