// Stand-in for the Google Maps SDK's bitmap descriptor factory (obfuscated name model.b):
// a(Bitmap) makes a marker icon from a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class b {

    private b() {
    }

    public static BitmapDescriptor a(Bitmap bitmap) {
        if (bitmap == null) {
            throw new NullPointerException("bitmap");
        }
        return new BitmapDescriptor(bitmap);
    }
}
