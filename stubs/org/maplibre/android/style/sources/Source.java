// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): a data source.
package org.maplibre.android.style.sources;

public abstract class Source {
    private final String id;

    protected Source(String id) { this.id = id; }

    public String getId() { return id; }
}
