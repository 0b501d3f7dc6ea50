// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): layer properties.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

public final class PropertyFactory {
    private PropertyFactory() {}

    public static PropertyValue<Expression> iconImage(Expression e) { return new PropertyValue<>("icon-image", e); }

    public static PropertyValue<Boolean> iconAllowOverlap(Boolean b) { return new PropertyValue<>("icon-allow-overlap", b); }

    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean b) { return new PropertyValue<>("icon-ignore-placement", b); }

    public static PropertyValue<Float> circleRadius(Float r) { return new PropertyValue<>("circle-radius", r); }

    public static PropertyValue<String> circleColor(String c) { return new PropertyValue<>("circle-color", c); }

    public static PropertyValue<Float> circleOpacity(Float o) { return new PropertyValue<>("circle-opacity", o); }

    public static PropertyValue<String> circleStrokeColor(String c) { return new PropertyValue<>("circle-stroke-color", c); }

    public static PropertyValue<Float> circleStrokeWidth(Float w) { return new PropertyValue<>("circle-stroke-width", w); }
}
