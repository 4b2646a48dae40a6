/*
 * Stand-in for Yandex MapKit (a map renderer no reachable registry serves), written for this project from the app's calls:
 * a camera animation; only its duration (seconds) matters here.
 */
package com.yandex.mapkit;

public class Animation {
    public enum Type { SMOOTH }

    private final float duration;

    /**
     * The type is dropped here, whereas MapKit's Animation keeps it and returns it from getType.
     */
    public Animation(Type type, float duration) {
        this.duration = duration;
    }

    public float getDuration() {
        return duration;
    }
}
