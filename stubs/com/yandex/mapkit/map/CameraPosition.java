/*
 * Stand-in for Yandex MapKit (a map renderer no reachable registry serves), written for this project from the app's calls:
 * where the camera looks; azimuth and tilt are taken and dropped (nothing is drawn).
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public class CameraPosition {
    private final Point target;
    private final float zoom;

    /**
     * MapKit's class returns these from getAzimuth and getTilt, which this stub lacks.
     */
    public CameraPosition(Point target, float zoom, float azimuth, float tilt) {
        this.target = target;
        this.zoom = zoom;
    }

    public Point getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }
}
