/*
 * Stand-in for Yandex MapKit (a map renderer no reachable registry serves), written for this project from the app's calls:
 * a placemark icon's scale.
 */
package com.yandex.mapkit.map;

public class IconStyle {
    private float scale = 1f;

    public IconStyle setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public float getScale() {
        return scale;
    }
}
