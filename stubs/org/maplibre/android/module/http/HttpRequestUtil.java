// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): the HTTP
// client that map downloads go through.
package org.maplibre.android.module.http;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public final class HttpRequestUtil {
    private static volatile Call.Factory client = new OkHttpClient();

    private HttpRequestUtil() {}

    public static void setOkHttpClient(Call.Factory factory) {
        client = factory != null ? factory : new OkHttpClient();
    }

    public static Call.Factory client() { return client; }
}
