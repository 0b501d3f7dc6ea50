// Stand-in for MapLibre Android (a native renderer that cannot run on this machine).
package org.maplibre.android.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapLibreMap map);
}
