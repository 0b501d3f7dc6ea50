// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): the
// library's set-up, which keeps the application context as the real one does.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;
    private final Context context;

    private MapLibre(Context context) { this.context = context; }

    public static synchronized MapLibre getInstance(Context c) {
        if (instance == null) instance = new MapLibre(c.getApplicationContext());
        return instance;
    }

    public static Context getApplicationContext() { return instance.context; }
}
