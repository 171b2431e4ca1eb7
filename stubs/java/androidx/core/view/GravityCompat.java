// Stands in for androidx.core.view.GravityCompat (AndroidX Core): the framework's relative
// gravity constants.
package androidx.core.view;

import android.view.Gravity;

public final class GravityCompat {

    public static final int START = Gravity.START;

    private GravityCompat() {
    }
}
