// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): the expressions
// the code uses, evaluated against a feature's properties.
package org.maplibre.android.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.maplibre.geojson.Feature;

public class Expression {
    private final String op;
    private final Object[] args;

    private Expression(String op, Object... args) {
        this.op = op;
        this.args = args;
    }

    public static Expression not(Expression e) { return new Expression("!", e); }

    public static Expression has(String key) { return new Expression("has", key); }

    public static Expression get(String key) { return new Expression("get", key); }

    public static Expression concat(Expression... parts) { return new Expression("concat", (Object[]) parts); }

    public static Expression literal(String s) { return new Expression("literal", s); }

    public static Expression toString(Expression e) { return new Expression("to-string", e); }

    /** The value for [f]: a Boolean, a String, a Number or null. */
    public Object evaluate(Feature f) {
        // MapLibre's own Expression has no evaluate method, since the native renderer evaluates
        // expressions. In this stub, "!" turns any value that is not true into true instead of
        // failing on a non-boolean, and "get" returns a JSON object or array as its text.
        JsonObject p = f.properties();
        switch (op) {
            case "!": return !Boolean.TRUE.equals(((Expression) args[0]).evaluate(f));
            case "has": return p != null && p.has((String) args[0]);
            case "get": {
                JsonElement v = p == null ? null : p.get((String) args[0]);
                if (v == null || v.isJsonNull()) return null;
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) return v.getAsBoolean();
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) return v.getAsNumber();
                return v.isJsonPrimitive() ? v.getAsString() : v.toString();
            }
            case "concat": {
                StringBuilder b = new StringBuilder();
                for (Object a : args) b.append(text(((Expression) a).evaluate(f)));
                return b.toString();
            }
            case "to-string": return text(((Expression) args[0]).evaluate(f));
            default: return args[0];
        }
    }

    private static String text(Object v) {
        if (v == null) return "";
        if (v instanceof Number && ((Number) v).doubleValue() == Math.rint(((Number) v).doubleValue())) {
            return Long.toString(((Number) v).longValue());
        }
        return v.toString();
    }
}
