/*
 * Appends a string resource followed by a separator to a StringBuilder; append and appendLine are
 * identical aliases of appendResource.
 */
package app.helpers;

import android.content.res.Resources;

public final class ResourceAppender {
    public static void appendResource(Resources resources, int resId, StringBuilder sb, String suffix) {
        // Example: a resource reading Name with suffix newline leaves sb ending in Name and a
        // newline.
        sb.append(resources.getString(resId));
        sb.append(suffix);
    }

    public static void append(Resources resources, int resId, StringBuilder sb, String suffix) {
        appendResource(resources, resId, sb, suffix);
    }

    public static void appendLine(Resources resources, int resId, StringBuilder sb, String suffix) {
        appendResource(resources, resId, sb, suffix);
    }
}
