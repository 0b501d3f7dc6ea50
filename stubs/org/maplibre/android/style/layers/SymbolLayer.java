// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): an icon layer.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

public class SymbolLayer extends Layer {
    public SymbolLayer(String id, String sourceId) { super(id, sourceId); }

    public SymbolLayer withFilter(Expression filter) { this.filter = filter; return this; }

    public SymbolLayer withProperties(PropertyValue<?>... values) { set(values); return this; }
}
