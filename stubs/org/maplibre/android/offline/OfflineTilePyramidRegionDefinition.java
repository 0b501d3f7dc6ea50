// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): an offline
// region of the style's tiles over an area, between two zoom levels.
package org.maplibre.android.offline;

import org.maplibre.android.geometry.LatLngBounds;

public class OfflineTilePyramidRegionDefinition implements OfflineRegionDefinition {
    private final String styleURL;
    private final LatLngBounds bounds;
    private final double minZoom, maxZoom;
    private final float pixelRatio;

    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom, double maxZoom,
            float pixelRatio) {
        this.styleURL = styleURL;
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.pixelRatio = pixelRatio;
    }

    @Override
    public String getStyleURL() { return styleURL; }

    public LatLngBounds getBounds() { return bounds; }

    public double getMinZoom() { return minZoom; }

    public double getMaxZoom() { return maxZoom; }

    public float getPixelRatio() { return pixelRatio; }
}
