// Stand-in for Google Nearby Connections (Play services, not served on Maven Central): a byte payload.
package com.google.android.gms.nearby.connection;

import java.security.SecureRandom;

public final class Payload {
    private static final SecureRandom random = new SecureRandom();
    private final long id;
    private final byte[] bytes;

    Payload(long id, byte[] bytes) {
        this.id = id;
        this.bytes = bytes;
    }

    public static Payload fromBytes(byte[] bytes) { return new Payload(random.nextLong(), bytes); }

    public long getId() { return id; }

    public byte[] asBytes() { return bytes; }
}
