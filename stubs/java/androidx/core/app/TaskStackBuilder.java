// Stands in for androidx.core.app.TaskStackBuilder (AndroidX Core): hands the back stack to
// android.app.TaskStackBuilder.
package androidx.core.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class TaskStackBuilder {

    private final android.app.TaskStackBuilder mStack;

    private TaskStackBuilder(Context context) {
        mStack = android.app.TaskStackBuilder.create(context);
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }

    public TaskStackBuilder addNextIntent(Intent nextIntent) {
        mStack.addNextIntent(nextIntent);
        return this;
    }

    public TaskStackBuilder addParentStack(Class<?> sourceActivityClass) {
        mStack.addParentStack(sourceActivityClass);
        return this;
    }

    public PendingIntent getPendingIntent(int requestCode, int flags) {
        return mStack.getPendingIntent(requestCode, flags);
    }
}
