// Stands in for androidx.core.graphics.drawable.RoundedBitmapDrawableFactory (AndroidX Core):
// makes the RoundedBitmapDrawable for a bitmap.
package androidx.core.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;

public final class RoundedBitmapDrawableFactory {

    private RoundedBitmapDrawableFactory() {
    }

    public static RoundedBitmapDrawable create(Resources res, Bitmap bitmap) {
        return new RoundedBitmapDrawable(res, bitmap);
    }
}
