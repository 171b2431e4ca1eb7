/*
 * Background thread that builds the member detail dialog's motion text off the UI thread and posts
 * it to the dialog's root view for display. getMotionMoreString runs on this thread, and only
 * setText runs in the posted Runnable. Failures in either step are logged through the dialog's
 * app.
 */
package app.helpers;

import android.widget.TextView;

import com.torrenia.mobility.levmobility.MemberDetailDialog;

public class MotionMoreThread extends Thread {

  public final TextView motionView;
  public final MemberDetailDialog motionController;

  public MotionMoreThread(MemberDetailDialog app, TextView motionView) {
    this.motionController = app;
    this.motionView = motionView;
  }

  @Override
  public void run() {
    String tag = String.format("%s.ThreadSetMotionMore.run: ", "Dialog_MemberDetail");
    try {
      final String motionLog = MemberDetailDialog.getMotionMoreString(motionController);
      // With a null target view the string is still built, but nothing is posted.
      if (motionView != null) motionController.rootView.post(new Runnable() {
        @Override
        public void run() {
          String tag = String.format("%s.ThreadSetMotionMore.run.post: ", "Dialog_MemberDetail");
          try {
            motionView.setText(motionLog);
          } catch (Exception e) {
            motionController.app.logError(tag, e, null);
          }
        }
      });
    } catch (Exception e) {
      motionController.app.logError(tag, e, null);
    }
  }
}
