// Stand-in for Google Nearby Connections (Play services, not served on Maven Central): what each side learns of the other when a connection starts.
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {
    private final String endpointName;
    private final boolean incoming;

    public ConnectionInfo(String endpointName, boolean incoming) {
        this.endpointName = endpointName;
        this.incoming = incoming;
    }

    public String getEndpointName() { return endpointName; }

    public boolean isIncomingConnection() { return incoming; }
}
