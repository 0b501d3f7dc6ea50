// Stand-in for Google Nearby Connections (Play services, not served on Maven Central): the outcome of a connection.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;

public final class ConnectionResolution {
    private final Status status;

    public ConnectionResolution(Status status) { this.status = status; }

    public Status getStatus() { return status; }
}
