// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): offline regions,
// each kept in its own folder under the app's files (maplibre-offline/<id>).
package org.maplibre.android.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.geometry.LatLngBounds;

public class OfflineManager {
    private static OfflineManager instance;
    private final File dir;
    private final Handler main = new Handler(Looper.getMainLooper());

    private OfflineManager(Context c) { dir = new File(c.getFilesDir(), "maplibre-offline"); }

    public static synchronized OfflineManager getInstance(Context c) {
        if (instance == null) instance = new OfflineManager(c.getApplicationContext());
        return instance;
    }

    /**
     * The files are written on the calling thread, and only the callbacks are posted; the id is
     * the time in milliseconds, not an id from MapLibre's offline database.
     */
    public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata,
            CreateOfflineRegionCallback callback) {
        // Only tile-pyramid definitions work; any other throws ClassCastException here, while
        // MapLibre also accepts geometry definitions.
        OfflineTilePyramidRegionDefinition d = (OfflineTilePyramidRegionDefinition) definition;
        long id = System.currentTimeMillis();
        File f = new File(dir, Long.toString(id));
        while (f.exists()) f = new File(dir, Long.toString(++id));
        File folder = f;
        long regionId = id;
        try {
            if (!folder.mkdirs()) throw new IOException("can't make " + folder);
            try (DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(folder, "region")))) {
                LatLngBounds b = d.getBounds();
                o.writeUTF(d.getStyleURL());
                o.writeDouble(b.latitudeNorth);
                o.writeDouble(b.longitudeEast);
                o.writeDouble(b.latitudeSouth);
                o.writeDouble(b.longitudeWest);
                o.writeDouble(d.getMinZoom());
                o.writeDouble(d.getMaxZoom());
                o.writeFloat(d.getPixelRatio());
                o.writeInt(metadata.length);
                o.write(metadata);
            }
            OfflineRegion r = new OfflineRegion(regionId, folder, d);
            main.post(() -> callback.onCreate(r));
        } catch (IOException e) {
            main.post(() -> callback.onError(e.toString()));
        }
    }

    public void listOfflineRegions(ListOfflineRegionsCallback callback) {
        List<OfflineRegion> found = new ArrayList<>();
        File[] all = dir.listFiles();
        // A folder that can't be read as a region is skipped, so onError is never called here.
        if (all != null) for (File f : all) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(new File(f, "region")))) {
                String style = in.readUTF();
                LatLngBounds b = LatLngBounds.from(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
                OfflineTilePyramidRegionDefinition d = new OfflineTilePyramidRegionDefinition(style, b,
                    in.readDouble(), in.readDouble(), in.readFloat());
                in.skipBytes(in.readInt());   // the metadata
                found.add(new OfflineRegion(Long.parseLong(f.getName()), f, d));
            } catch (IOException | RuntimeException e) {
                // Not a region.
            }
        }
        OfflineRegion[] regions = found.toArray(new OfflineRegion[0]);
        main.post(() -> callback.onList(regions));
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }
}
