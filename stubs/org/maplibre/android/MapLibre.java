// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): the
// library's set-up.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;

    public static synchronized MapLibre getInstance(Context c) {
        if (instance == null) instance = new MapLibre();
        return instance;
    }
}
