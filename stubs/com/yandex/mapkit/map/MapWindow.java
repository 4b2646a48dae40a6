/*
 * Stand-in for Yandex MapKit (a map renderer no reachable registry serves), written for this project from the app's calls:
 * the window of a MapView: its map and context.
 */
package com.yandex.mapkit.map;

import android.content.Context;

public class MapWindow {
    private final Context context;
    private final Map map;

    public MapWindow(Context context, Map map) {
        this.context = context;
        this.map = map;
    }

    public Map getMap() {
        return map;
    }

    public Context getContext() {
        return context;
    }
}
