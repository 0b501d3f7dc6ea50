// Stand-in for Google Nearby Connections (Play services, not served on Maven Central): the client.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.tasks.Task;

/**
 * Has no rejectConnection or disconnectFromEndpoint, which the Play services client offers.
 */
public interface ConnectionsClient {
    Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options);
    Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options);
    Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback);
    Task<Void> acceptConnection(String endpointId, PayloadCallback callback);
    Task<Void> sendPayload(String endpointId, Payload payload);
    Task<Void> cancelPayload(long payloadId);
    void stopAdvertising();
    void stopDiscovery();
    void stopAllEndpoints();
}
