/*
 * Calls buildReport(false) on the given SensorReportDialog on its own thread once start is called.
 */
package app.helpers;

import com.torrenia.mobility.levmobility.SensorReportDialog;

public class ControllerThread extends Thread {

    public final SensorReportDialog controller;

    public ControllerThread(SensorReportDialog controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.buildReport(false);
    }
}
