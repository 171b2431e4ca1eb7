/*
 * Runs a task repeatedly on a Handler's thread every intervalMs milliseconds until stopped.
 * start() posts tickRunnable after one interval. Each tick posts the task as its own message and
 * reschedules itself, so the period is counted from tick to tick rather than from the end of the
 * task. stop() clears the running flag and removes both pending runnables.
 */
package app.database;

import android.os.Handler;
import android.util.Log;

public class RepeatingTimer {
    public Handler handler;
    public Runnable task;
    public boolean running = false;
    public int intervalMs = 0;

    public RepeatingTimer(Handler pHandler, Runnable pTask, int pIntervalMs) {
        handler = pHandler;
        task = pTask;
        intervalMs = pIntervalMs;
    }

    public void start() {
        if( running == false) {
          if( intervalMs < 1 ) {
            Log.e("timer start", "Invalid interval:"+ intervalMs );
            return;
          }
            running = true;
            handler.postDelayed(tickRunnable, intervalMs);
        }
    }

    public void stop() {
        if( running == false) {
            return;
        }
        running = false;
        handler.removeCallbacks(task);
        handler.removeCallbacks(tickRunnable);
    }

    // posts the task and reschedules itself while the timer is running
    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if( running == false) {
                return;
            }
            handler.post(task);
            int adjustedInterval = intervalMs;
            handler.postDelayed(tickRunnable, adjustedInterval);
        }
    };
}
