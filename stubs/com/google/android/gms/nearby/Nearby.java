// Stand-in for Google Nearby Connections (Play services, not served on Maven Central): the entry
// point. Each process is one phone; its client meets the others on this machine over loopback.
package com.google.android.gms.nearby;

import android.content.Context;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.LoopbackConnections;

public final class Nearby {
    private static ConnectionsClient client;

    private Nearby() {}

    /** The phone's one client; the air it uses is set by the system property "nearby.air". */
    public static synchronized ConnectionsClient getConnectionsClient(Context c) {
        if (client == null) client = new LoopbackConnections();
        return client;
    }
}
