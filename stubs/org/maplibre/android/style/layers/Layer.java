// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): a layer, its
// source, filter and properties.
package org.maplibre.android.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;

public abstract class Layer {
    private final String id;
    private final String sourceId;
    protected Expression filter;
    protected final Map<String, Object> properties = new LinkedHashMap<>();

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() { return id; }

    public String getSourceId() { return sourceId; }

    public Object getProperty(String name) { return properties.get(name); }

    protected void set(PropertyValue<?>... values) {
        for (PropertyValue<?> v : values) properties.put(v.name, v.value);
    }

    /** Whether the layer draws [f]: it passes the filter, if there is one. */
    public boolean draws(Feature f) {
        return filter == null || Boolean.TRUE.equals(filter.evaluate(f));
    }
}
