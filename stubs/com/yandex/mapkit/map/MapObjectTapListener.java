/*
 * Stand-in for Yandex MapKit (a map renderer no reachable registry serves), written for this project from the app's calls:
 * told of a tap on a placemark; returning true keeps the tap from the map's input listeners.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public interface MapObjectTapListener {
    boolean onMapObjectTap(PlacemarkMapObject mapObject, Point point);
}
