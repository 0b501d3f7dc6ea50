// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): gesture settings.
package org.maplibre.android.maps;

public final class UiSettings {
    private boolean rotateGestures = true;

    public boolean isRotateGesturesEnabled() { return rotateGestures; }

    public void setRotateGesturesEnabled(boolean on) { rotateGestures = on; }
}
