/*
 * Static helpers that pass an event record to the application's logEvent, with the tag's hash code
 * as the final numeric id; log, logEvent2 and logAction each delegate unchanged to logEvent, so
 * all four produce identical records.
 */
package app.helpers;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;

public final class AppEventLogger {
    public static void logEvent(Lev_ThisApplication app,
                                String tag,
                                String message,
                                String category,
                                Integer resourceId) {
        // The tag must be non-null because hashCode is called on it; equal tags always give the
        // same id.
        app.logEvent(message, category, resourceId, tag.hashCode());
    }

    public static void log(Lev_ThisApplication app, String tag, String message, String category, Integer resourceId) {
        logEvent(app, tag, message, category, resourceId);
    }

    public static void logEvent2(Lev_ThisApplication app, String tag, String message, String category, Integer resourceId) {
        logEvent(app, tag, message, category, resourceId);
    }

    public static void logAction(Lev_ThisApplication app, String tag, String message, String category, Integer resourceId) {
        logEvent(app, tag, message, category, resourceId);
    }
}
