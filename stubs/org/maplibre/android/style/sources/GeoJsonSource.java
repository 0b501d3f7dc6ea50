// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): a GeoJSON
// source; it keeps the features it is given. It draws no clusters, so no feature is one.
package org.maplibre.android.style.sources;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

public class GeoJsonSource extends Source {
    private volatile List<Feature> features = Collections.emptyList();
    /** Told when the data changes, so the style can look for images it lacks. */
    public Consumer<GeoJsonSource> changed;

    public GeoJsonSource(String id) { this(id, new GeoJsonOptions()); }

    public GeoJsonSource(String id, GeoJsonOptions options) { super(id); }

    public void setGeoJson(FeatureCollection collection) {
        List<Feature> f = collection.features();
        features = f == null ? Collections.emptyList() : f;
        if (changed != null) changed.accept(this);
    }

    public List<Feature> getFeatures() { return features; }

    public int getClusterExpansionZoom(Feature cluster) {
        throw new IllegalArgumentException("not a cluster");
    }
}
