// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): screen
// points and positions, by the Web Mercator projection of 512-dp tiles around the camera target.
package org.maplibre.android.maps;

import android.graphics.PointF;
import android.view.View;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;

public class Projection {
    private final MapLibreMap map;
    private final View view;

    Projection(MapLibreMap map, View view) {
        this.map = map;
        this.view = view;
    }

    private double world() {
        return 512 * Math.pow(2, map.getCameraPosition().zoom) * view.getResources().getDisplayMetrics().density;
    }

    private static double x(double lon) { return (lon + 180) / 360; }

    private static double y(double lat) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
    }

    private LatLng centre() {
        LatLng t = map.getCameraPosition().target;
        return t != null ? t : new LatLng(0, 0);
    }

    /**
     * Ignores bearing and tilt, which this stub's camera lacks; MapLibre's own projection also
     * turns and tilts the point by the camera's bearing and tilt.
     */
    public PointF toScreenLocation(LatLng p) {
        LatLng c = centre();
        double w = world();
        return new PointF((float) ((x(p.getLongitude()) - x(c.getLongitude())) * w + view.getWidth() / 2.0),
            (float) ((y(p.getLatitude()) - y(c.getLatitude())) * w + view.getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(PointF p) {
        LatLng c = centre();
        double w = world();
        double mx = x(c.getLongitude()) + (p.x - view.getWidth() / 2.0) / w;
        double my = y(c.getLatitude()) + (p.y - view.getHeight() / 2.0) / w;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(lat, mx * 360 - 180);
    }
}
