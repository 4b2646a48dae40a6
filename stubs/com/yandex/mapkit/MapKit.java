/*
 * Stand-in for Yandex MapKit (a map renderer no reachable registry serves), written for this project from the app's calls:
 * nothing runs in the background, so onStart/onStop have nothing to start or stop.
 */
package com.yandex.mapkit;

import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.user_location.UserLocationLayer;

public class MapKit {
    MapKit() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public UserLocationLayer createUserLocationLayer(MapWindow mapWindow) {
        return new UserLocationLayer(mapWindow);
    }
}
