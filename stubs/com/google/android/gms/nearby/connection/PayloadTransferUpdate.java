// Stand-in for Google Nearby Connections (Play services, not served on Maven Central): progress of a payload (the loopback air sends each payload whole).
package com.google.android.gms.nearby.connection;

public final class PayloadTransferUpdate {
}
