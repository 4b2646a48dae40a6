/*
 * Stand-in for Yandex MapKit (a map renderer no reachable registry serves), written for this project from the app's calls:
 * a pin at a point and the tap listeners added to it (its icon is not drawn).
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import java.util.ArrayList;
import java.util.List;

public class PlacemarkMapObject {
    private final Point geometry;
    private final List<MapObjectTapListener> tapListeners = new ArrayList<>();

    PlacemarkMapObject(Point geometry) {
        this.geometry = geometry;
    }

    /**
     * Held strongly here; MapKit holds tap listeners weakly, so callers must keep their own
     * reference.
     */
    public void addTapListener(MapObjectTapListener listener) {
        tapListeners.add(listener);
    }

    public Point getGeometry() {
        return geometry;
    }

    /** Hands a tap to the listeners until one takes it. */
    boolean tap() {
        for (MapObjectTapListener l : new ArrayList<>(tapListeners)) {
            if (l.onMapObjectTap(this, geometry)) return true;
        }
        return false;
    }
}
