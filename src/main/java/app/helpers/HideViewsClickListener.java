/*
 * On click, hides both the given view and layout with GONE, then runs the callback; the
 * TaskDetailDialog argument is accepted but not stored.
 */
package app.helpers;

import android.view.View;
import android.widget.LinearLayout;

import com.torrenia.mobility.levmobility.TaskDetailDialog;

public class HideViewsClickListener implements  View.OnClickListener {

        public final View view;
        public final LinearLayout layout;
        public final Runnable callback;

    public HideViewsClickListener(TaskDetailDialog taskDetailDialog, View view, LinearLayout layout, Runnable callback) {
            this.view = view;
            this.layout = layout;
            this.callback = callback;
        }

        @Override
        public void onClick(View v) {
            view.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
            // callback must be non-null, or the click throws after both views are already hidden.
            callback.run();
        }
    }
