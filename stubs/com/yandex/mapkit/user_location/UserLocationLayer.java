/*
 * Stand-in for Yandex MapKit (a map renderer no reachable registry serves), written for this project from the app's calls:
 * the user's position comes from Android's LocationManager (the newest last known fix of any
 * enabled provider); visibility and heading are kept but nothing is drawn.
 */
package com.yandex.mapkit.user_location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.MapWindow;

public class UserLocationLayer {
    private final MapWindow mapWindow;
    private boolean visible;
    private boolean headingEnabled;

    /**
     * Built directly in this stub; in MapKit the layer comes from createUserLocationLayer on the
     * MapKit instance.
     */
    public UserLocationLayer(MapWindow mapWindow) {
        this.mapWindow = mapWindow;
    }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isHeadingEnabled() { return headingEnabled; }

    public void setHeadingEnabled(boolean headingEnabled) { this.headingEnabled = headingEnabled; }

    /** No anchor is ever set in this stand-in, so there is none to reset. */
    public void resetAnchor() {
    }

    /** A camera on the user's position at the map's zoom, or null while no position is known. */
    public CameraPosition cameraPosition() {
        LocationManager manager = (LocationManager) mapWindow.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException e) {
                // no permission for this provider
            }
        }
        if (best == null) return null;
        return new CameraPosition(new Point(best.getLatitude(), best.getLongitude()), mapWindow.getMap().getCameraPosition().getZoom(), 0f, 0f);
    }
}
