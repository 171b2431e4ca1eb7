// Stands in for androidx.core.content.ContextCompat (AndroidX Core): hands each call to the
// Context methods of the framework (API 23 and later).
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    protected ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
