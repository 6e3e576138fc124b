// Stand-in for the Google Maps SDK's bitmap descriptor factory: fromBitmap makes a marker icon
// from a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new NullPointerException("bitmap");
        }
        return new BitmapDescriptor(bitmap);
    }
}
