// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): the map's state.
// The camera, the style and the listeners are kept; features are "rendered" where the
// projection puts them, as large as their icon or circle, and queries find them there.
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;

public final class MapLibreMap {
    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final List<OnCameraIdleListener> idle = new CopyOnWriteArrayList<>();
    private final List<OnMapClickListener> clicks = new CopyOnWriteArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private Style style;

    MapLibreMap(MapView view) {
        this.view = view;
        projection = new Projection(this, view);
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public Projection getProjection() { return projection; }

    /** The style once loaded, else null. */
    public Style getStyle() { return style; }

    /**
     * The builder is never read: the style starts with no sources, layers or images, whereas
     * MapLibre fills them from the builder's URI.
     */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded loaded) {
        Style s = new Style(view::imageMissing);
        main.post(() -> {
            if (view.destroyed) return;
            style = s;
            loaded.onStyleLoaded(s);
            cameraIdle();
        });
    }

    public CameraPosition getCameraPosition() { return camera; }

    public void setCameraPosition(CameraPosition position) {
        camera = position;
        cameraIdle();
    }

    public void moveCamera(CameraUpdate update) { setCameraPosition(update.getCameraPosition()); }

    /**
     * The camera jumps once the duration has passed, with no frames in between, whereas MapLibre
     * moves it gradually over that time.
     */
    public void animateCamera(CameraUpdate update, int durationMs) {
        main.postDelayed(() -> setCameraPosition(update.getCameraPosition()), durationMs);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener l) { idle.add(l); }

    public void addOnMapClickListener(OnMapClickListener l) { clicks.add(l); }

    private void cameraIdle() {
        main.post(() -> { for (OnCameraIdleListener l : idle) l.onCameraIdle(); });
    }

    /** A tap on the view at [p]: the listeners are asked in turn until one takes it. */
    void click(PointF p) {
        LatLng at = projection.fromScreenLocation(p);
        for (OnMapClickListener l : clicks) if (l.onMapClick(at)) return;
    }

    /** The features drawn at [p] by the named layers (all when none is named), the topmost first. */
    public List<Feature> queryRenderedFeatures(PointF p, String... layerIds) {
        List<Feature> hits = new ArrayList<>();
        if (style == null) return hits;
        List<String> wanted = Arrays.asList(layerIds);
        List<Layer> layers = new ArrayList<>(style.getLayers());
        float density = view.getResources().getDisplayMetrics().density;
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer l = layers.get(i);
            if (!wanted.isEmpty() && !wanted.contains(l.getId())) continue;
            Source s = style.getSource(l.getSourceId());
            // Only GeoJSON sources and Point features are found, each inside the box its icon or
            // circle covers; lines, polygons, text-only labels and other source types never hit,
            // unlike MapLibre, which queries everything it rendered.
            if (!(s instanceof GeoJsonSource)) continue;
            List<Feature> features = ((GeoJsonSource) s).getFeatures();
            for (int k = features.size() - 1; k >= 0; k--) {
                Feature f = features.get(k);
                if (!(f.geometry() instanceof Point) || !l.draws(f)) continue;
                Point pt = (Point) f.geometry();
                PointF at = projection.toScreenLocation(new LatLng(pt.latitude(), pt.longitude()));
                float halfW, halfH;
                if (l instanceof CircleLayer) {
                    Object r = l.getProperty("circle-radius");
                    halfW = halfH = (r instanceof Number ? ((Number) r).floatValue() : 5f) * density;
                } else {
                    Object icon = l.getProperty("icon-image");
                    Object name = icon instanceof Expression ? ((Expression) icon).evaluate(f) : null;
                    Bitmap b = name == null ? null : style.getImage(name.toString());
                    if (b == null) continue;   // no image, nothing drawn
                    halfW = b.getWidth() / 2f;
                    halfH = b.getHeight() / 2f;
                }
                if (Math.abs(p.x - at.x) <= halfW && Math.abs(p.y - at.y) <= halfH) hits.add(f);
            }
        }
        return hits;
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }
}
