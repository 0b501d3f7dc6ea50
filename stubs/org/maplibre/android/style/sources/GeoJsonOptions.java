// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): GeoJSON source options.
package org.maplibre.android.style.sources;

import java.util.HashMap;

public class GeoJsonOptions extends HashMap<String, Object> {
    public GeoJsonOptions withCluster(boolean cluster) { put("cluster", cluster); return this; }

    public GeoJsonOptions withClusterMaxZoom(int zoom) { put("clusterMaxZoom", zoom); return this; }

    public GeoJsonOptions withClusterRadius(int radius) { put("clusterRadius", radius); return this; }
}
