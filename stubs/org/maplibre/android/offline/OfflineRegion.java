// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): one offline
// region. Made active, it downloads the style, the TileJSON of each of its sources and their
// tiles over the area and zoom levels, through the client HttpRequestUtil holds, into its folder.
package org.maplibre.android.offline;

import android.os.Handler;
import android.os.Looper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.module.http.HttpRequestUtil;

public class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private final long id;
    private final File folder;
    private final OfflineTilePyramidRegionDefinition definition;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile OfflineRegionObserver observer;
    private volatile int state = STATE_INACTIVE;
    private Thread worker;

    OfflineRegion(long id, File folder, OfflineTilePyramidRegionDefinition definition) {
        this.id = id;
        this.folder = folder;
        this.definition = definition;
    }

    public long getId() { return id; }

    public void setObserver(OfflineRegionObserver observer) { this.observer = observer; }

    public synchronized void setDownloadState(int s) {
        state = s;
        if (s == STATE_ACTIVE && worker == null) {
            worker = new Thread(this::download, "offline-region");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * Files are deleted on the calling thread and only the callbacks are posted, whereas MapLibre
     * deletes in the background.
     */
    public void delete(OfflineRegionDeleteCallback callback) {
        setDownloadState(STATE_INACTIVE);
        File[] files = folder.listFiles();
        if (files != null) for (File f : files) f.delete();
        if (folder.delete() || !folder.exists()) main.post(callback::onDelete);
        else main.post(() -> callback.onError("can't delete " + folder));
    }

    private long count, size, required;

    /**
     * Only the style, each source's TileJSON and its tiles are fetched and counted; sprites and
     * glyphs, which MapLibre also stores for a region, are not.
     */
    private void download() {
        try {
            JsonObject style = JsonParser.parseString(new String(fetch(definition.getStyleURL(), "style.json"), "UTF-8"))
                .getAsJsonObject();
            List<String> tiles = new ArrayList<>();
            JsonObject sources = style.has("sources") ? style.getAsJsonObject("sources") : new JsonObject();
            required = 1 + sources.size();
            report();
            int n = 0;
            for (String name : sources.keySet()) {
                JsonObject s = sources.getAsJsonObject(name);
                if (s.has("url")) s = JsonParser.parseString(new String(fetch(s.get("url").getAsString(), "source" + n++), "UTF-8"))
                    .getAsJsonObject();
                else count++;
                if (!s.has("tiles")) continue;
                int min = (int) Math.max(definition.getMinZoom(), s.has("minzoom") ? s.get("minzoom").getAsInt() : 0);
                int max = (int) Math.min(definition.getMaxZoom(), s.has("maxzoom") ? s.get("maxzoom").getAsInt() : 22);
                JsonArray templates = s.getAsJsonArray("tiles");
                String template = templates.get(0).getAsString();
                LatLngBounds b = definition.getBounds();
                for (int z = min; z <= max; z++) {
                    for (int x = tileX(b.longitudeWest, z); x <= tileX(b.longitudeEast, z); x++) {
                        for (int y = tileY(b.latitudeNorth, z); y <= tileY(b.latitudeSouth, z); y++) {
                            tiles.add(template.replace("{z}", "" + z).replace("{x}", "" + x).replace("{y}", "" + y));
                        }
                    }
                }
            }
            required += tiles.size();
            report();
            for (String t : tiles) {
                // Going inactive stops the run before its next tile; once this thread ends, a
                // later activation starts over from the style rather than resuming from what is
                // already stored, as MapLibre does.
                if (state != STATE_ACTIVE) return;
                fetch(t, "tile" + count);
                report();
            }
        } catch (IOException | RuntimeException e) {
            OfflineRegionObserver o = observer;
            String reason = e instanceof IOException ? OfflineRegionError.REASON_CONNECTION : OfflineRegionError.REASON_OTHER;
            if (o != null && state == STATE_ACTIVE) main.post(() -> o.onError(new OfflineRegionError(reason, e.toString())));
        } finally {
            synchronized (this) { worker = null; }
        }
    }

    private byte[] fetch(String url, String file) throws IOException {
        if (state != STATE_ACTIVE) throw new IOException("stopped");
        try (Response r = HttpRequestUtil.client().newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = r.body();
            if (!r.isSuccessful() || body == null) throw new IOException("HTTP " + r.code() + " for " + url);
            byte[] b = body.bytes();
            Files.write(new File(folder, file).toPath(), b);
            count++;
            size += b.length;
            return b;
        }
    }

    private void report() {
        OfflineRegionObserver o = observer;
        OfflineRegionStatus s = new OfflineRegionStatus(count, size, required);
        if (o != null) main.post(() -> o.onStatusChanged(s));
    }

    private static int tileX(double lon, int z) {
        return (int) Math.floor((lon + 180) / 360 * (1 << z));
    }

    private static int tileY(double lat, int z) {
        double r = Math.toRadians(lat);
        return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z));
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }
}
