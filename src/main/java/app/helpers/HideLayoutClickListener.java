/*
 * On click, hides the given layout with GONE so it takes no space, then asks the task detail
 * dialog to render its tasks again.
 */
package app.helpers;

import android.view.View;
import android.widget.LinearLayout;

import com.torrenia.mobility.levmobility.TaskDetailDialog;

public class HideLayoutClickListener implements  View.OnClickListener {

        public final com.torrenia.mobility.levmobility.TaskDetailDialog host;
        public final LinearLayout layout;

        public HideLayoutClickListener(TaskDetailDialog taskDetailDialog, LinearLayout layout) {
            this.host = taskDetailDialog;
            this.layout = layout;
        }

        @Override
        public void onClick(View v) {
            layout.setVisibility(View.GONE);
            host.renderTasks();
        }
    }
