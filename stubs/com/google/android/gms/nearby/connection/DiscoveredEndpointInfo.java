// Stand-in for Google Nearby Connections (Play services, not served on Maven Central): what discovery tells of an advertiser.
package com.google.android.gms.nearby.connection;

public final class DiscoveredEndpointInfo {
    private final String endpointName;

    public DiscoveredEndpointInfo(String endpointName) { this.endpointName = endpointName; }

    public String getEndpointName() { return endpointName; }
}
