// Stand-in for Google Nearby Connections (Play services, not served on Maven Central): what each side learns of the other when a connection starts.
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {
    private final String endpointName;

    public ConnectionInfo(String endpointName) { this.endpointName = endpointName; }

    public String getEndpointName() { return endpointName; }
}
