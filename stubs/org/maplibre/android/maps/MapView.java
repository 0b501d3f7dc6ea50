// Stand-in for MapLibre Android (a native renderer that cannot run on this machine): a plain view
// holding one map. It draws nothing; a tap on it is a click on the map at that point.
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MapLibreMap map = new MapLibreMap(this);
    private final List<OnStyleImageMissingListener> missing = new CopyOnWriteArrayList<>();
    private float downX, downY;
    volatile boolean destroyed;

    public MapView(Context context) {
        super(context);
        setClickable(true);
    }

    public void onCreate(Bundle saved) {}

    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() { destroyed = true; }

    public void getMapAsync(OnMapReadyCallback callback) {
        main.post(() -> { if (!destroyed) callback.onMapReady(map); });
    }

    public void addOnStyleImageMissingListener(OnStyleImageMissingListener l) { missing.add(l); }

    void imageMissing(String name) {
        main.post(() -> { for (OnStyleImageMissingListener l : missing) l.onStyleImageMissing(name); });
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only a tap within the touch slop does anything, as a click on the map; drags and pinches
        // neither pan nor zoom, unlike MapLibre's gesture handling.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.hypot(e.getX() - downX, e.getY() - downY) <= slop) {
                performClick();
                map.click(new PointF(e.getX(), e.getY()));
            }
        }
        return true;
    }

    @Override
    public boolean performClick() { return super.performClick(); }

    public interface OnStyleImageMissingListener {
        void onStyleImageMissing(String id);
    }
}
