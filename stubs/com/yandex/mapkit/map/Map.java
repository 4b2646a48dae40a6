/*
 * Stand-in for Yandex MapKit (a map renderer no reachable registry serves), written for this project from the app's calls:
 * keeps the camera, gesture flags, listeners and placemarks. A move tells the camera listeners (an
 * animated one first with finished = false, then, after its duration, with finished = true). Taps
 * from MapView go to the placemark under the finger (Web Mercator around the camera), else to the
 * input listeners.
 */
package com.yandex.mapkit.map;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public class Map {
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private static final float TAP_RADIUS_DP = 24;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<InputListener> inputListeners = new ArrayList<>();
    private final List<CameraListener> cameraListeners = new ArrayList<>();
    private final MapObjectCollection mapObjects = new MapObjectCollection();
    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), 0f, 0f, 0f);
    private boolean scrollGestures = true, zoomGestures = true, rotateGestures = true, tiltGestures = true;

    public boolean isScrollGesturesEnabled() { return scrollGestures; }

    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }

    public boolean isZoomGesturesEnabled() { return zoomGestures; }

    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }

    public boolean isRotateGesturesEnabled() { return rotateGestures; }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }

    public boolean isTiltGesturesEnabled() { return tiltGestures; }

    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }

    /**
     * Listeners are held strongly here, whereas MapKit keeps only weak references, so there a
     * listener nobody else holds can stop being called.
     */
    public void addInputListener(InputListener listener) {
        inputListeners.add(listener);
    }

    public void addCameraListener(CameraListener listener) {
        cameraListeners.add(listener);
    }

    public MapObjectCollection getMapObjects() {
        return mapObjects;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void move(CameraPosition position) {
        cameraPosition = position;
        tellCamera(true);
    }

    /**
     * The delayed finish is never cancelled, so after a later move this one still reports finished
     * and a callback of true, whereas MapKit passes false for an interrupted move.
     */
    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        cameraPosition = position;
        tellCamera(false);
        handler.postDelayed(() -> {
            tellCamera(true);
            if (callback != null) callback.onMoveFinished(true);
        }, (long) (animation.getDuration() * 1000));
    }

    private void tellCamera(boolean finished) {
        for (CameraListener l : new ArrayList<>(cameraListeners)) {
            l.onCameraPositionChanged(this, cameraPosition, CameraUpdateReason.APPLICATION, finished);
        }
    }

    /** Not a MapKit member: MapView hands a tap at (x, y) in a view of the given size here. */
    public void handleTap(float x, float y, int width, int height, float density) {
        double size = 256 * Math.pow(2, cameraPosition.getZoom()) * density;
        double[] centre = toWorld(cameraPosition.getTarget(), size);
        double wx = centre[0] + x - width / 2.0, wy = centre[1] + y - height / 2.0;
        List<PlacemarkMapObject> placemarks = mapObjects.placemarks;
        for (int i = placemarks.size() - 1; i >= 0; i--) {  // the last added lies on top
            double[] p = toWorld(placemarks.get(i).getGeometry(), size);
            if (Math.hypot(p[0] - wx, p[1] - wy) <= TAP_RADIUS_DP * density && placemarks.get(i).tap()) return;
        }
        double lon = wx / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        Point point = new Point(lat, lon);
        for (InputListener l : new ArrayList<>(inputListeners)) l.onMapTap(this, point);
    }

    private static double[] toWorld(Point p, double size) {
        double lat = Math.toRadians(p.getLatitude());
        double x = (p.getLongitude() + 180) / 360 * size;
        double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size;
        return new double[]{x, y};
    }
}
