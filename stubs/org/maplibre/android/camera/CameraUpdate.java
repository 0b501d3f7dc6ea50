// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): a camera move.
package org.maplibre.android.camera;

public final class CameraUpdate {
    private final CameraPosition position;

    CameraUpdate(CameraPosition position) { this.position = position; }

    public CameraPosition getCameraPosition() { return position; }
}
