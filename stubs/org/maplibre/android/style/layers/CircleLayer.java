// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): a circle layer.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

public class CircleLayer extends Layer {
    public CircleLayer(String id, String sourceId) { super(id, sourceId); }

    public CircleLayer withFilter(Expression filter) { this.filter = filter; return this; }

    public CircleLayer withProperties(PropertyValue<?>... values) { set(values); return this; }
}
