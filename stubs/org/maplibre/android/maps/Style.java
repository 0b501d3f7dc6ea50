// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): a loaded style,
// keeping the sources, layers (in drawing order) and images the code adds. When a source's data
// asks a symbol layer for an image the style lacks, the map's missing-image listeners hear of it.
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;

public class Style {
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Consumer<String> missing;

    Style(Consumer<String> missing) { this.missing = missing; }

    public void addImage(String name, Bitmap image) { images.put(name, image); }

    public Bitmap getImage(String name) { return images.get(name); }

    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) throw new IllegalStateException("Source " + source.getId() + " already exists");
        sources.put(source.getId(), source);
        if (source instanceof GeoJsonSource) ((GeoJsonSource) source).changed = this::lookForImages;
    }

    public Source getSource(String id) { return sources.get(id); }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) { return (T) sources.get(id); }

    public void addLayer(Layer layer) { layers.add(layer); }

    /** The layers from the bottom up. */
    public List<Layer> getLayers() { return layers; }

    private void lookForImages(GeoJsonSource source) {
        for (Layer l : layers) {
            Object icon = l.getProperty("icon-image");
            if (!l.getSourceId().equals(source.getId()) || !(icon instanceof Expression)) continue;
            for (Feature f : source.getFeatures()) {
                if (!l.draws(f)) continue;
                Object name = ((Expression) icon).evaluate(f);
                if (name != null && !images.containsKey(name.toString())) missing.accept(name.toString());
            }
        }
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        /** Nothing is drawn, so the style's own layers are not loaded. */
        public Builder fromUri(String uri) { return this; }
    }
}
