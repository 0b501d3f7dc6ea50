// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): what an offline region holds.
package org.maplibre.android.offline;

public interface OfflineRegionDefinition {
    String getStyleURL();
}
