/*
 * Stand-in for Yandex MapKit (a map renderer no reachable registry serves), written for this project from the app's calls:
 * an Android View with a plain background and no map drawn; it owns a Map and its MapWindow and
 * hands single taps to the Map.
 */
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapWindow;

public class MapView extends FrameLayout {
    private final Map map = new Map();
    private final MapWindow mapWindow;
    private float downX, downY;

    public MapView(Context context) {
        super(context);
        mapWindow = new MapWindow(context, map);
        setBackgroundColor(Color.rgb(0xE8, 0xE6, 0xE1));
    }

    public Map getMap() {
        return map;
    }

    public MapWindow getMapWindow() {
        return mapWindow;
    }

    /**
     * Empty in this stub; MapKit's view starts its rendering on onStart and stops it on onStop.
     */
    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * Only single taps are handled here, with no panning or zooming as in MapKit's view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
            && Math.hypot(event.getX() - downX, event.getY() - downY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            map.handleTap(event.getX(), event.getY(), getWidth(), getHeight(), getResources().getDisplayMetrics().density);
            performClick();
        }
        return true;
    }
}
