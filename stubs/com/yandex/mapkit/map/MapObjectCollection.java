/*
 * Stand-in for Yandex MapKit (a map renderer no reachable registry serves), written for this project from the app's calls:
 * the placemarks added to a map, in the order they were added.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

public class MapObjectCollection {
    final List<PlacemarkMapObject> placemarks = new ArrayList<>();

    MapObjectCollection() {
    }

    /**
     * Image and style are ignored here, whereas MapKit draws the placemark with them.
     */
    public PlacemarkMapObject addPlacemark(Point point, ImageProvider image, IconStyle style) {
        PlacemarkMapObject placemark = new PlacemarkMapObject(point);
        placemarks.add(placemark);
        return placemark;
    }
}
