package com.torrenia.mobility.blue_maestro.sql.downloading;

import android.content.Context;

import com.torrenia.mobility.ble.UartService;
import com.torrenia.mobility.blue_maestro.devices.BMDevice;
import com.torrenia.mobility.blue_maestro.devices.BMDeviceMap;
import com.torrenia.mobility.blue_maestro.sql.BMDatabase;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the log of one Blue Maestro sensor into its BMDatabase. Run it on a thread of its
 * own: it connects the sensor's UART link, lets the database send the log command ("*logall" or
 * "*logall&lt;pointer&gt;", see BMDatabase.downloadData), collects the answer and closes the link.
 *
 * The answer comes as text lines, each ended by a line feed (a carriage return before it is
 * dropped), in as many TX notifications as it takes:
 * <pre>
 *   Interval:&lt;seconds&gt;          logging interval
 *   Pointer:&lt;n&gt;                 log pointer after the last record; the next "*logall&lt;n&gt;" resumes there
 *   Threshold:&lt;type&gt;,&lt;value&gt;   one per alarm threshold: type 0 unused, 1 temperature, 2 humidity,
 *                              3 dew point; value in tenths
 *   &lt;index&gt;,&lt;v1&gt;[,&lt;v2&gt;...]     one log record: its index, then one raw value per logged channel
 *                              in the order of the database's columns
 *   End                        end of the log
 * </pre>
 * Other lines (such as an echo of the command) are passed over, and so is a line whose numbers
 * don't parse.
 */
public class BMDownloader implements Runnable, UartService.Listener {

    private final String MODULE = "BlueMaestro.BMDownloader";

    /**
     * One log record: its index on the sensor and its raw channel values.
     */
    public static class Record {
        public final int index;
        public final double[] values;

        public Record(int index, double[] values) {
            this.index = index;
            this.values = values;
        }
    }

    /** The log command of the current download, set by BMDatabase.downloadData. */
    public String command;

    public final Context context;
    public final BMDevice device;
    public BMDatabase database = null;
    public UartService uartService = null;
    /** Outcome of the last run. */
    public DownloadState state = null;

    private boolean linkReady = false;
    private boolean linkLost = false;
    private volatile boolean downloading = false;
    private volatile boolean complete = false;
    private final ByteArrayOutputStream lineBytes = new ByteArrayOutputStream();
    private final List<Record> records = new ArrayList<>();
    private final List<Short> thresholds = new ArrayList<>();
    private final List<Integer> thresholdTypes = new ArrayList<>();
    private int loggingInterval = 0;
    private int lastPointer = 0;

    public BMDownloader(Context context, BMDevice device) {
        this.context = context;
        this.device = device;
    }

    @Override
    public void run() {
        try {
            state = download();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks until the download has ended. FAILURE_NOT_DEFINED when the device's type has no
     * database, FAILURE_NOT_CONNECTED when the link can't be made ready; otherwise the database's
     * answer. The link is closed on every path once it was opened.
     */
    public DownloadState download() throws UnsupportedEncodingException {
        database = BMDeviceMap.INSTANCE.createWritableBMDatabase(context, device);
        if (database == null) {
            return DownloadState.FAILURE_NOT_DEFINED;
        }
        uartService = new UartService(context, this);
        try {
            if (!waitForLink()) {
                return DownloadState.FAILURE_NOT_CONNECTED;
            }
            return database.downloadData(uartService, this);
        } finally {
            uartService.disconnect();
            uartService.close();
        }
    }

    /**
     * Connects and waits until TX notifications are on (true) or the link is lost (false).
     */
    private synchronized boolean waitForLink() {
        linkReady = false;
        linkLost = false;
        if (!uartService.connect(device.device)) {
            return false;
        }
        while (!linkReady && !linkLost) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return !linkLost;
    }

    /**
     * Empties what an earlier download collected. With downloading true the downloader then waits
     * for the answer to the command about to be sent, and isDownloading stays true until the end
     * line arrives or the link is lost.
     */
    public final void clear(boolean downloading) {
        synchronized (this) {
            lineBytes.reset();
            records.clear();
            thresholds.clear();
            thresholdTypes.clear();
            loggingInterval = 0;
            lastPointer = 0;
            complete = false;
        }
        this.downloading = downloading;
    }

    public final boolean isDownloading() {
        return downloading;
    }

    /**
     * True when the last download ended with the end line.
     */
    public final boolean isComplete() {
        return complete;
    }

    public final synchronized List<Record> getRecords() {
        return new ArrayList<>(records);
    }

    public final synchronized int getLoggingInterval() {
        return loggingInterval;
    }

    public final synchronized int getLastPointer() {
        return lastPointer;
    }

    /**
     * Threshold values in tenths, in the order they came; getThresholdTypes gives the type of
     * each.
     */
    public final synchronized short[] getThresholds() {
        short[] values = new short[thresholds.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = thresholds.get(i);
        }
        return values;
    }

    public final synchronized int[] getThresholdTypes() {
        int[] types = new int[thresholdTypes.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = thresholdTypes.get(i);
        }
        return types;
    }

    @Override
    public synchronized void onUartReady() {
        linkReady = true;
        notifyAll();
    }

    @Override
    public void onUartData(byte[] data) {
        if (!downloading || data == null) {
            return;
        }
        boolean ended = false;
        synchronized (this) {
            for (byte b : data) {
                if (b == '\n') {
                    String line;
                    try {
                        line = lineBytes.toString("UTF-8").trim();
                    } catch (UnsupportedEncodingException e) {
                        line = "";
                    }
                    lineBytes.reset();
                    if (handleLine(line)) {
                        ended = true;
                        break;
                    }
                } else {
                    lineBytes.write(b);
                }
            }
        }
        if (ended) {
            endDownload();
        }
    }

    @Override
    public void onUartLost() {
        synchronized (this) {
            linkLost = true;
            notifyAll();
        }
        if (downloading) {
            endDownload();
        }
    }

    /**
     * Wakes BMDatabase.waitForDownload. Called outside this object's lock, because the database
     * holds its own lock while it asks isDownloading.
     */
    private void endDownload() {
        downloading = false;
        if (database != null) {
            database.completedNotifyAll();
        }
    }

    /**
     * Takes one answer line; true for the end line.
     */
    private boolean handleLine(String line) {
        try {
            if (line.equals("End")) {
                complete = true;
                return true;
            } else if (line.startsWith("Interval:")) {
                loggingInterval = Integer.parseInt(line.substring(9).trim());
            } else if (line.startsWith("Pointer:")) {
                lastPointer = Integer.parseInt(line.substring(8).trim());
            } else if (line.startsWith("Threshold:")) {
                String[] parts = line.substring(10).split(",");
                int type = Integer.parseInt(parts[0].trim());
                short value = Short.parseShort(parts[1].trim());
                thresholdTypes.add(type);
                thresholds.add(value);
            } else if (line.length() > 0 && Character.isDigit(line.charAt(0))) {
                String[] parts = line.split(",");
                double[] values = new double[parts.length - 1];
                for (int i = 1; i < parts.length; i++) {
                    values[i - 1] = Double.parseDouble(parts[i].trim());
                }
                records.add(new Record(Integer.parseInt(parts[0].trim()), values));
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // a line whose numbers don't parse is passed over
        }
        return false;
    }
}
