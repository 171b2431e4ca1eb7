package app.helpers;

import android.view.View;
import android.widget.TextView;

import com.torrenia.mobility.levmobility.ActivityReportDialog;

/**
 * Builds the motion report of the activity report dialog off the UI thread, then posts the text to
 * the given view and hides the dialog's progress bar; MotionMoreThread does the same for the
 * member detail dialog.
 */
public class MotionReportTask extends Thread {

    public final ActivityReportDialog report;
    public final TextView motionView;

    public MotionReportTask(ActivityReportDialog report, TextView motionView) {
        this.report = report;
        this.motionView = motionView;
    }

    @Override
    public void run() {
        String tag = String.format("%s.ThreadSetMotionMore.run: ", "Dialog_ActivityReport");
        try {
            final String motionLog = report.getMotionMoreString();
            report.reportLayout.post(new Runnable() {
                @Override
                public void run() {
                    String tag = String.format("%s.ThreadSetMotionMore.run.post: ", "Dialog_ActivityReport");
                    try {
                        if (motionView != null) motionView.setText(motionLog);
                        report.progressBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        report.app.logError(tag, e, null);
                    }
                }
            });
        } catch (Exception e) {
            report.app.logError(tag, e, null);
        }
    }
}
