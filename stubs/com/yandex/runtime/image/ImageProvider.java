/*
 * Stand-in for Yandex MapKit (a map renderer no reachable registry serves), written for this project
 * from the app's calls: an icon source; this stand-in draws no icons, so it keeps nothing.
 */
package com.yandex.runtime.image;

import android.content.Context;

public class ImageProvider {
    private ImageProvider() {
    }

    /**
     * Both arguments are ignored in this stub; MapKit's version loads that resource's image.
     */
    public static ImageProvider fromResource(Context context, int resourceId) {
        return new ImageProvider();
    }
}
