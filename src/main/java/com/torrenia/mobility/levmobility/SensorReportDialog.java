/*
 * Shows a dialog with a chart and a text summary of one sensor's logged readings for a chosen day,
 * and lets the user post that report to the group. showDialog builds the dialog, sets up a 33-day
 * selector (seek bar plus minus and plus buttons) ending today, and at once clicks the report
 * link, which starts a ControllerThread with this dialog. buildReport queries LevDbSync for the
 * selected range, sums each row's JSON readings into low, high and average text and a JSON
 * document in dataJson, and then, through reportLayout.post, loads the chart page into a WebView.
 * That page reads dataJson through the "Android" JavaScript interface and may return a base64
 * chart image, which saveClick later passes with the text to the fragment's recordSensorReport.
 * The selected day lives in the tag of scheduleText, and the seek bar's progress counts whole days
 * from rangeStart.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;

import com.torrenia.mobility.trustedelderlycare.R;

import compat.WindowTint;
import app.database.AppLogger;
import app.database.DateUtils;
import app.data.DataTable;
import graphics.AvatarDrawable;
import app.helpers.ControllerThread;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleHelper;
import app.helpers.RequestWebViewClient;
import app.helpers.UrlWebViewClient;
import app.helpers.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the dialog's views and the state of one report; the statistics fields are reset and
 * refilled each time buildReport runs.
 */
public class SensorReportDialog {
    public final Lev_ThisApplication app;
    public final DateUtils dateUtil; //application date and time services
    public Context context;
    public Resources resources;
    /**
     * Created in the constructor before showDialog runs, because showDialog ends by starting a
     * report that queries it.
     */
    public LevDbSync dataSet = null;
    public LevAlertDialog reportDialog;
    public View reportLayout;
    public TabPageGroupFragment device;
    public Lev_ThisApplication.LocatedDevice sensorItem;
    /**
     * The sensor's member record as held by the located device; scheduleEntry is a copy of it, so
     * the null corrections in restoreFields do not touch the original.
     */
    public DatabaseHelper.MemberTable.MemberRecord scheduleItem;
    public DatabaseHelper.MemberTable.MemberRecord scheduleEntry;
    public ImageView titleIcon;
    public TextView titleText;
    /**
     * Both stay null when the main activity is absent at construction; buildReport skips the query
     * without a sensorKey, and restoreFields disables the neutral button without a sensorId.
     */
    public Long sensorId = null;
    public Long sensorKey = null;
    /**
     * Days back from rangeEnd for a report; buildReport sets it to 33 minus the seek bar progress,
     * and a negative value makes it report the 24 hours before now instead of a calendar day.
     */
    public int dayOffset = 0;
    public Long timeOffset; //dialog style, see applyStyle
    public TableLayout editTable;
    public EditText messageEdit;
    public ToggleButton keyboardToggle;
    public TextView scheduleText;
    public Button minusButton;
    public Button plusButton;
    public SeekBar dateSeekBar;
    public ImageView chartImage;
    public WebView chartWebView;
    public TextView urlText;
    public TextView doReportText;
    public TextView motionMoreText;
    public TextView postMessageText;
    public TextView errorText;
    public ProgressBar progressBar;
    /**
     * JSON returned to the chart page by WebAppInterface.bm_data; it is replaced only when
     * buildReport completes its JSON, so a failed build leaves the previous document in place.
     */
    public String dataJson = "{}";
    /**
     * When null or empty, buildReport uses the bundled chart page asset; an address ending in
     * ".png" is shown as a drawable instead.
     */
    public String chartUrl;
    public String closeLabel = "Close";
    /**
     * Bounds of the day selector: rangeEnd is the start of today and rangeStart the start of the
     * day 33 days earlier.
     */
    public long rangeStart;
    public long rangeEnd;
    /**
     * One entry per parsed log row, in table order, so the first and last entries give the time
     * span of the report.
     */
    public List<LevDbSync.GroupValues> records;
    /**
     * Running extremes and sums over all rows of one report; null means no row supplied that
     * reading, and each sum is turned into an average at the end of buildReport.
     */
    public Double highTemperature;
    public Double highHumidity;
    public Double highDewpoint;
    public Double highPressure;
    public Double lowTemperature;
    public Double lowHumidity;
    public Double lowDewpoint;
    public Double lowPressure;
    public Double sumTemperature;
    public Double sumHumidity;
    public Double sumDewpoint;
    public Double sumPressure;

    /**
     * Reads the sensor's ids and the dialog style from the located device, then creates the data
     * sync object and shows the dialog; any exception is logged, not thrown.
     */
    public SensorReportDialog(TabPageGroupFragment device, Lev_ThisApplication.LocatedDevice sensorItem) {
        final String thisSource = "Dialog_SensorReport" + ".NEW: ";
        context = LocaleHelper.appContext;
        resources = context.getResources();
        this.app = (Lev_ThisApplication) context.getApplicationContext();
        this.dateUtil = app.dateUtils;
        this.device = device;
        this.sensorItem = sensorItem;
        LevActivity_Main mainActivity = app.mainActivity;
        // Everything below depends on the main activity existing; without it sensorId, sensorKey
        // and timeOffset keep their initial values.
        if (mainActivity != null) {
            mainActivity.refreshStatus();
            LevActivity_Main.MobilityGroup group = this.device.groupInfo;
            scheduleItem = this.sensorItem.location;
            scheduleEntry = scheduleItem.copy();
            sensorId = scheduleItem.memberId;
            sensorKey = scheduleItem.sensorKey;
            // The device's theme colour becomes the style value later passed to
            // reportDialog.applyStyle, with the default hue as the alternative.
            timeOffset = (this.device != null) ? this.device.themeColour : Long.valueOf(app.colorHelper.hslDefaultHue);
        }
        try {
            // Must precede showDialog, since showDialog clicks the report link, whose worker uses
            // dataSet.
            this.dataSet = new LevDbSync(app.connectionFlags, app);
            showDialog();
        } catch (Exception ex) {
            app.logError(thisSource, ex, null);
        }
    }

    /**
     * Saves the message text into its tag and writes it back, which also resets the button and
     * post-link states that restoreFields sets; it runs after the report link is clicked, on save
     * and when the message field loses focus.
     */
    public final void applyFieldChanges() {
        final String thisSource = "Dialog_SensorReport" + ".ApplyFieldChanges: ";
        try {
            rememberFields();
            restoreFields(false);
        } catch (Exception ex) {
            app.logError(thisSource, ex, null);
        }
    }
    /**
     * Used by the neutral button and by tapping the title row; it only dismisses the dialog,
     * without recording anything.
     */
    public void closeClick() {
        final String thisSource = "Dialog_SensorReport" + ".CloseClick: ";
        try {
            app.logAction(thisSource, "action CloseClick", AppLogger.actionLogLevel, thisSource.hashCode());
            reportDialog.dismiss();
        } catch (Exception ex) {
            app.logError(thisSource, ex, null);
        }
    }
    /**
     * The EditText tag is the saved copy of the message; restoreFields puts it back into the
     * field.
     */
    public final void rememberFields() {
        final String thisSource = "Dialog_SensorReport" + ".RememberFields: ";
        try {
            messageEdit.setTag(messageEdit.getText().toString());
        } catch (Exception ex) {
            app.logError(thisSource, ex, null);
        }
    }
    /**
     * Records the report only when validateMessage passes, which needs text in the hidden message
     * field; the report link puts the progress prompt there, so a dialog that has started a report
     * can save.
     */
    public void saveClick(String addLabel) {
        final String thisSource = "Dialog_SensorReport" + ".SaveClick: ";
        try {
            app.logAction(thisSource, "action SaveClick", AppLogger.actionLogLevel, thisSource.hashCode());
            if (validateMessage(null)) {
                applyFieldChanges();
                if (device.groupHeader != null && scheduleItem != null) {
                    // The chart image's tag holds the base64 image text set by CaptureChartImage;
                    // it is sent only while the image is visible, which the post link ensures
                    // before asking to confirm.
                    String photoData = (chartImage.getVisibility() == View.VISIBLE)
                            ? (String) chartImage.getTag()
                            : null;
                    // The posted text is the summary shown below the chart, not the message field.
                    String reportText = motionMoreText.getText().toString();
                    device.recordSensorReport(scheduleItem.ownerId, scheduleItem.deviceName, "SensorReport", reportText, photoData, null, null, null);
                    // Redraws the group page so the new report appears after it is recorded.
                    device.syncAndRedrawThisGroupPage(true, true, true);
                }
                // The dialog reference is cleared after dismissing, so methods that use
                // reportDialog cannot act on this instance again.
                reportDialog.dismiss();
                reportDialog = null;
                Runtime.getRuntime().gc();
            }
        } catch (Exception ex) {
            app.logError(thisSource, ex, null);
        }
    }

    /**
     * Runs the query, builds both the summary text and the chart JSON, and makes every view change
     * through reportLayout.post, so it can run away from the UI thread; each stage returns early
     * or logs if it fails.
     */
    public void buildReport(boolean forceResend) {
        //build a sensor report for the selected date range
        final String thisSource = String.format(app.appLocale, "%s.doSensorReport: ", "Dialog_SensorReport");
        StringBuilder rsData = new StringBuilder(); //report text
        StringBuilder jsonData = new StringBuilder(); //chart data served to the web page
        long landTime;
        long startTime;
        long endTime;
        try {
            landTime = dateUtil.nowMillis();
            if (dayOffset < 0) {
                //the 24 hours before the current time
                startTime = landTime - dateUtil.daysToMillis(1);
                // The end is 25 hours after the start, so it lies one hour past the current time.
                endTime = startTime + dateUtil.hoursToMillis(25);
            }
            else {
                //the day selected on the seek bar
                dayOffset = (33 - dateSeekBar.getProgress());
                startTime = rangeEnd - this.dateUtil.daysToMillis(dayOffset);
                startTime = toStartOfDay(startTime);
                // Formats the date 26 hours after the start and parses it back, giving the next
                // local midnight; the 26 hours still reach the next date when the day is 25 hours
                // long.
                endTime = this.dateUtil.parseDate2(this.dateUtil.formatWithNullText(startTime + dateUtil.hoursToMillis(26), "yyyy-MM-dd", ""), "yyyy-MM-dd").getTime();
            }
        } catch (Exception ex) {
            app.logException(thisSource, ex);
            return;
        }

        DataTable table;
        int numRows;
        String dataTitle;
        String startClock;
        String endClock;
        try {
            jsonData.append("{");
            jsonData.append("\n");
            // No layout means the dialog was never shown, so there is nowhere to post results.
            if (reportLayout == null) {
                return;
            }
            boolean hasData = false;
            // The query runs only with a sensor key; hasData stays false otherwise, and the method
            // ends without posting any view update.
            if (sensorKey != null) {
                hasData = dataSet.refreshSensorLogGroup(sensorId, sensorKey, 600,
                        forceResend, startTime, endTime);
            }
            // Called whether or not the query ran, before the result is checked.
            dataSet.finishQuery(thisSource);
            if (!hasData) {
                return;
            }
            table = dataSet.groupSensorLogRows;
            // Positions the row cursor on the first row; the loop below reads from table.rowSet
            // and advances with table.next.
            table.first();
            numRows = table.getRows().length;
            dataTitle = String.format("BMsensor - %s ( %s )",
                    sensorItem.label, sensorItem.location.sensorCode);
            // A start at or after rangeEnd means today was picked, so the label runs from the
            // start to the current time; earlier days get a rounded hour count instead.
            if (startTime >= rangeEnd) {
                startClock = String.format("%s %s", resources.getString(R.string.label_from),
                        dateUtil.formatWithPattern(startTime, "yyyy-MMM-dd EEE HH:mm z (Z)"));
                endClock = String.format("%s %s", resources.getString(R.string.label_to),
                        dateUtil.formatWithPattern(landTime, "yyyy-MMM-dd EEE HH:mm z (Z)"));
            }
            else {
                //round the range to whole hours
                long intervalHours = (endTime - startTime + dateUtil.minutesToMillis(30)) / dateUtil.hoursToMillis(1);
                startClock = String.format(app.appLocale, "%d%s %s %s", intervalHours,
                        resources.getString(R.string.u_hrs),
                        resources.getString(R.string.label_from),
                        dateUtil.formatWithPattern(startTime, "yyyy-MMM-dd EEE HH:mm z (Z)"));
                endClock = null;
            }
            // With no rows the summary shows the title, range and no-data message, and the chart,
            // image and stored image text are cleared.
            if (numRows <= 0) {
                rsData.append(dataTitle);
                rsData.append("\n");
                rsData.append(startClock);
                rsData.append("\n");
                if (endClock != null) {
                    rsData.append(endClock);
                    rsData.append("\n");
                }
                rsData.append(resources.getString(R.string.toast_no_sensor_data));
                rsData.append("\n");
                final StringBuilder resText = rsData;
                reportLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        chartWebView.setVisibility(View.GONE);
                        chartImage.setVisibility(View.GONE);
                        chartImage.setTag(null);
                        chartImage.setImageBitmap(null);
                        postMessageText.setVisibility(View.VISIBLE);
                        motionMoreText.setVisibility(View.VISIBLE);
                        motionMoreText.setText(resText.toString());
                    }});
                return;
            }

            // The entries up to rs_data are written as the same text on every run; only the
            // rs_data rows and chart_parameters below change with the query.
            jsonData.append("\"url\":\"/api/query_WISE4220_signal_log/896742137454/1575417600000/0\",");
            jsonData.append("\n");
            jsonData.append("\"status\":200,");
            jsonData.append("\n");
            jsonData.append("\"status-text\":\"OK\",");
            jsonData.append("\n");
            jsonData.append("\"rs_out\":[");
            jsonData.append("\n");
            jsonData.append("{\"ReturnCode\":1,\"ResultText\":\"OK\",\"LongMAC\":896742137454,\"from_ms\":1575417600000,\"from_UTC\":\"2019-12-04 00:00:00\",\"to_ms\":1575503999999,\"to_UTC\":\"2019-12-04 23:59:59\"}");
            jsonData.append("\n");
            jsonData.append("],");
            jsonData.append("\n");
            jsonData.append("\"rs_data\":[");
            jsonData.append("\n");
        } catch (Exception ex) {
            app.logException(thisSource, ex);
            return;
        }

        try {
            // Statistics are reset so a new report does not mix in values from a previous one.
            records = new ArrayList<>();
            highTemperature = null;
            highHumidity = null;
            highDewpoint = null;
            highPressure = null;
            lowTemperature = null;
            lowHumidity = null;
            lowDewpoint = null;
            lowPressure = null;
            sumTemperature = null;
            sumHumidity = null;
            sumDewpoint = null;
            sumPressure = null;
            int countTemperature = 0, countHumidity = 0, countDewpoint = 0, countPressure = 0;
            rsData.append(dataTitle);
            rsData.append("\n");
            rsData.append(startClock);
            rsData.append("\n");
            if (endClock != null) {
                rsData.append(endClock);
                rsData.append("\n");
            }
            rsData.append(String.format(app.appLocale, "%d records", numRows));
            rsData.append("\n");

            // Visits at most numRows rows and also stops once the cursor passes the last row.
            for (int c = 0; c < numRows; c++) {
                LevDbSync.GroupValues value = new LevDbSync.GroupValues();
                // Column positions are looked up by name on every row; location columns are looked
                // up only when forceResend is set, and otherwise stay 0 and are not read.
                int iColumn = table.indexForName("Scan_ms");
                int iColCode = table.indexForName("Scan_TMM_ID");
                int iColJson = table.indexForName("jsonData");
                int iColLocTime;
                int iColProvider;
                int iColLatitude;
                int iColLongitude;
                int iColAltitude;
                int iColAccuracy;
                int iColBearing;
                int iColSpeed;
                if (forceResend) {
                    iColLocTime = table.indexForName("LocTime_ms");
                    iColProvider = table.indexForName("IntLocationProvider");
                    iColLatitude = table.indexForName("Latitude");
                    iColLongitude = table.indexForName("Longitude");
                    iColAltitude = table.indexForName("Altitude");
                    iColAccuracy = table.indexForName("Accuracy");
                    iColBearing = table.indexForName("Bearing");
                    iColSpeed = table.indexForName("Speed");
                }
                else {
                    iColLocTime = 0;
                    iColProvider = 0;
                    iColLatitude = 0;
                    iColLongitude = 0;
                    iColAltitude = 0;
                    iColAccuracy = 0;
                    iColBearing = 0;
                    iColSpeed = 0;
                }
                // Scan_ms is the row's time in milliseconds and is stored as groupId; groupName
                // holds the row's JSON text with newlines removed.
                value.groupId = table.rowSet.getLong(iColumn);
                table.rowSet.getLong(iColCode);
                value.groupName = table.rowSet.getString(iColJson).trim().replace("\n", "");
                //wrap a bare property list into a JSON object
                if (!value.groupName.startsWith("{")) {
                    value.groupName = String.format("{%s}", value.groupName);
                }
                // The chart entry's TIM value is in seconds: 90500 ms becomes 90.
                value.lastUpdate = value.groupId / 1000L;
                String isoTime = "";
                String isoTemperature = "";
                String isoHumid = "";
                String isoDewpoint = "";
                String isoPressure = "";
                // A row whose JSON fails to parse, or lacks "ver" or "curT", throws here; the
                // exception is logged and the row is still added with empty fields, so its rs_data
                // entry is "{}" and it adds nothing to the statistics.
                try {
                    JSONObject jsonObject = new JSONObject(value.groupName);
                    // getJsonProperty returns "" for a missing property, and parsing "" throws,
                    // which ends this row's readings at that point.
                    value.version = Integer.parseInt(getJsonProperty(jsonObject, "ver", ""));
                    value.costA = Double.parseDouble(getJsonProperty(jsonObject, "curT", ""));
                    // Temperature counts toward the statistics as soon as it parses, even when a
                    // later reading in the same row fails.
                    highTemperature = maxOf(highTemperature, value.costA);
                    lowTemperature = minOf(lowTemperature, value.costA);
                    if (sumTemperature != null) { sumTemperature += value.costA; }
                    else { sumTemperature = value.costA; }
                    countTemperature++;
                    isoTime = String.format(app.appLocale, "\"TIM\":%d", value.lastUpdate);
                    isoTemperature = String.format(app.appLocale, ",\"curT\":%.1f", value.costA);
                    //versions 23 and 27 add humidity and dewpoint, 27 also pressure
                    if (value.version == 23
                            || value.version == 27) {
                        value.costB = Double.parseDouble(getJsonProperty(jsonObject, "curH", ""));
                        highHumidity = maxOf(highHumidity, value.costB);
                        lowHumidity = minOf(lowHumidity, value.costB);
                        if (sumHumidity != null) { sumHumidity += value.costB; }
                        else { sumHumidity = value.costB; }
                        countHumidity++;
                        value.costC = Double.parseDouble(getJsonProperty(jsonObject, "curDP", ""));
                        highDewpoint = maxOf(highDewpoint, value.costC);
                        lowDewpoint = minOf(lowDewpoint, value.costC);
                        if (sumDewpoint != null) { sumDewpoint += value.costC; }
                        else { sumDewpoint = value.costC; }
                        countDewpoint++;
                        isoHumid = String.format(app.appLocale, ",\"curH\":%.1f", value.costB);
                        isoDewpoint = String.format(app.appLocale, ",\"curDP\":%.1f", value.costC);
                        if (value.version == 27) {
                            value.pressure = Double.parseDouble(getJsonProperty(jsonObject, "curP", ""));
                            highPressure = maxOf(highPressure, value.pressure);
                            lowPressure = minOf(lowPressure, value.pressure);
                            if (sumPressure != null) { sumPressure += value.pressure; }
                            else { sumPressure = value.pressure; }
                            countPressure++;
                            isoPressure = String.format(app.appLocale, ",\"curP\":%.1f", value.pressure);
                        }
                    }
                } catch (Exception ex) {
                    app.logException(thisSource, ex);
                }
                // These reads only run when forceResend is set, and their values are not kept.
                if (forceResend) {
                    table.rowSet.getLong(iColLocTime);
                    table.rowSet.getLong(iColProvider);
                    table.rowSet.getDouble(iColLatitude);
                    table.rowSet.getDouble(iColLongitude);
                    table.rowSet.getDouble(iColAccuracy);
                    table.rowSet.getDouble(iColAltitude);
                    table.rowSet.getDouble(iColBearing);
                    table.rowSet.getDouble(iColSpeed);
                }

                records.add(value);
                // A comma goes before every entry except the first, so the rs_data array stays
                // valid JSON.
                if (c > 0) { jsonData.append(",\n"); }
                // Each entry has TIM and curT and, for versions 23 and 27, the extra readings,
                // each with one decimal place.
                jsonData.append(String.format(app.appLocale,
                        "{%s%s%s%s%s}", isoTime, isoTemperature, isoHumid, isoDewpoint, isoPressure));
                table.next();
                if (table.rowSet.isAfterLast()) { break; }
            }
            jsonData.append("\n");
            jsonData.append("]"); // close rs_data set array
            // The chart parameters use the first and last rows' times for from_ms and to_ms, and
            // the selected range for the two date labels.
            if (records.size() > 0) {
                int rCount = records.size();
                int n = rCount - 1;
                LevDbSync.GroupValues ents, exts;
                ents = records.get(0); // first
                exts = records.get(n); // last
                jsonData.append(",\n");
                jsonData.append("\"chart_parameters\":");
                jsonData.append("{");
                jsonData.append(String.format(app.appLocale, "\"BMChartDateFrom\":\"%s\""
                        , dateUtil.formatWithPattern(startTime, "yyyy-MM-dd HH:mm")));
                jsonData.append(",");
                jsonData.append(String.format(app.appLocale, "\"BMChartDateTo\":\"%s\""
                        , dateUtil.formatWithPattern(endTime, "yyyy-MM-dd HH:mm")));
                jsonData.append(",");
                jsonData.append(String.format(app.appLocale, "\"from_ms\":%d", ents.groupId));
                jsonData.append(",");
                jsonData.append(String.format(app.appLocale, "\"to_ms\":%d", exts.groupId));
                jsonData.append(",");
                // JSONObject.quote escapes quotes and backslashes in the label, so a label such as
                // a "b" c cannot break the JSON.
                jsonData.append(String.format(app.appLocale, "\"SensorLabel\":%s", JSONObject.quote(sensorItem.label)));
                jsonData.append(",");
                jsonData.append(String.format(app.appLocale, "\"SensorID\":%s", JSONObject.quote(String.valueOf(sensorItem.location.sensorCode))));
                jsonData.append(",");
                jsonData.append(String.format(app.appLocale, "\"RangeLabel\":%s", JSONObject.quote(startClock)));
                jsonData.append(",");
                jsonData.append(String.format(app.appLocale, "\"ChartTitle\":%s", JSONObject.quote(dataTitle)));
                jsonData.append("}");
                rsData.append("First: ");
                rsData.append(dateUtil.formatWithPattern(ents.groupId, "yyyy-MMM-dd EEE HH:mm z (Z)"));
                rsData.append("\n");
                rsData.append(" Last: ");
                rsData.append(dateUtil.formatWithPattern(exts.groupId, "yyyy-MMM-dd EE HH:mm z (Z)"));
                rsData.append("\n");
                rsData.append("Duration: ");
                rsData.append(dateUtil.formatMediumElapsed(ents.groupId, exts.groupId));
                rsData.append("\n");
                rsData.append("\n");
                // Each line appears only when at least one row gave that reading, so a version
                // without humidity shows no humidity lines.
                if (lowTemperature != null) { rsData.append(String.format(app.appLocale, "Low Temperature: %.1f 'C", lowTemperature)); rsData.append("\n"); }
                if (lowHumidity != null) { rsData.append(String.format(app.appLocale, "Low Humidity: %.1f %%", lowHumidity)); rsData.append("\n"); }
                if (lowDewpoint != null) { rsData.append(String.format(app.appLocale, "Low Dewpoint: %.1f 'C", lowDewpoint)); rsData.append("\n"); }
                if (lowPressure != null) { rsData.append(String.format(app.appLocale, "Low Pressure: %.1f hPa", lowPressure)); rsData.append("\n"); }
                rsData.append("\n");
                if (highTemperature != null) { rsData.append(String.format(app.appLocale, "High Temperature: %.1f 'C", highTemperature)); rsData.append("\n"); }
                if (highHumidity != null) { rsData.append(String.format(app.appLocale, "High Humidity: %.1f %%", highHumidity)); rsData.append("\n"); }
                if (highDewpoint != null) { rsData.append(String.format(app.appLocale, "High Dewpoint: %.1f 'C", highDewpoint)); rsData.append("\n"); }
                if (highPressure != null) { rsData.append(String.format(app.appLocale, "High Pressure: %.1f hPa", highPressure)); rsData.append("\n"); }
                rsData.append("\n");
                // Each sum becomes an average over the rows that gave that reading. For example,
                // temperatures 20, 21 and 22 sum to 63, and 63 / 3 gives 21.0.
                if (sumTemperature != null) { sumTemperature = sumTemperature / (countTemperature); rsData.append(String.format(app.appLocale, "Avg Temperature: %.1f 'C", sumTemperature)); rsData.append("\n"); }
                if (sumHumidity != null) { sumHumidity = sumHumidity / (countHumidity); rsData.append(String.format(app.appLocale, "Avg Humidity: %.1f %%", sumHumidity)); rsData.append("\n"); }
                if (sumDewpoint != null) { sumDewpoint = sumDewpoint / (countDewpoint); rsData.append(String.format(app.appLocale, "Avg Dewpoint: %.1f 'C", sumDewpoint)); rsData.append("\n"); }
                if (sumPressure != null) { sumPressure = sumPressure / (countPressure); rsData.append(String.format(app.appLocale, "Avg Pressure: %.1f hPa", sumPressure)); rsData.append("\n"); }
                rsData.append("\n");
            }
            // Closes the top-level object; only now does dataJson change, and the chart page reads
            // it through bm_data.
            dataJson = jsonData.append("\n" + "}").toString();
        } catch (Exception ex) {
            app.logException(thisSource, ex);
        }

        try {
            // The summary builder is passed to the UI thread as a final local so the runnable can
            // read it.
            final StringBuilder resText = rsData;
            reportLayout.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    chartWebView.setVisibility(View.VISIBLE);
                    chartImage.setVisibility(View.GONE);
                    postMessageText.setVisibility(View.INVISIBLE);
                    motionMoreText.setVisibility(View.VISIBLE);
                    motionMoreText.setText(resText.toString());
                    //show the chart page, or a drawable for a ".png" address
                    final String webSource = String.format("%s.setWebCharts: ", "Dialog_SensorReport");
                    // A null or empty address falls back to the bundled chart page asset.
                    if (chartUrl == null) {
                        chartUrl = "";
                    }
                    try {
                        if (chartUrl.length() == 0) {
                            chartUrl = "file:///android_asset/public/bm-charts.html";
                        }
                        urlText.setText(String.format("%s", chartUrl));
                        // A ".png" address containing "member" hides both chart views; any other
                        // ".png" address names a drawable resource, found by the name without its
                        // extension.
                        if (chartUrl.endsWith(".png")) {
                            if (chartUrl.contains("member")) {
                                chartWebView.setVisibility(View.GONE);
                                chartImage.setVisibility(View.GONE);
                            }
                            else {
                                chartWebView.setVisibility(View.GONE);
                                chartImage.setVisibility(View.VISIBLE);
                                chartImage.setImageResource(resources.getIdentifier(chartUrl.replace(".png", ""), "drawable",
                                        app.appPackage));
                            }
                        }
                        else {
                            // The chart page needs JavaScript to read the data and file access to
                            // load from the asset folder.
                            WebSettings settings = chartWebView.getSettings();
                            settings.setJavaScriptEnabled(true);
                            settings.setAllowFileAccess(true);
                            chartWebView.setBackgroundColor(app.colorHelper.whiteColor);
                            int sdkInt = Build.VERSION.SDK_INT;
                            // Force dark exists from API 29; turning it off keeps the chart on the
                            // white background set above.
                            if (sdkInt >= 29) {
                                chartWebView.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
                            }
                            // Registers the bridge whose bm_data and CaptureChartImage methods the
                            // page calls; the name "Android" is what the page's script refers to.
                            chartWebView.addJavascriptInterface(new WebAppInterface(context), "Android");
                            WebViewClient client;
                            // The WebViewClient class used depends on the API level, with 21 as
                            // the dividing level.
                            if (sdkInt >= 21) {
                                client = new RequestWebViewClient(SensorReportDialog.this, webSource);
                            }
                            else {
                                client = new UrlWebViewClient(SensorReportDialog.this, webSource);
                            }
                            chartWebView.setWebViewClient(client);
                            chartImage.setVisibility(View.GONE);
                            chartWebView.setVisibility(View.VISIBLE);
                            chartWebView.loadUrl(String.format(app.appLocale, "%s", chartUrl));
                        }
                    } catch (Exception ex) {
                        app.logError(webSource, ex, null);
                    }
                } });
        } catch (Exception ex) {
            app.logException(thisSource, ex);
        }
    }

    /**
     * Returns the property as text, so a number such as 21.5 comes back as "21.5"; a missing or
     * JSON null property gives defaultValue, and a JSONException is logged and also gives
     * defaultValue.
     */
    public final String getJsonProperty(JSONObject jsonObject, String property, String defaultValue) {
        final String thisSource = "Dialog_SensorReport" + ".getJProperty: ";
        String result = defaultValue;
        try {
            if(!jsonObject.isNull(property)) {
                result = jsonObject.getString(property);
            }
        } catch (JSONException ex) {
            app.logError(thisSource, ex, null);
        }
        return result;
    }
    public class WebAppInterface {
        //"Android" interface for the chart page JavaScript
        public Context context;

        @JavascriptInterface
        public void CaptureChartImage(String data) {
            final String thisSource = String.format("%s.WebAppInterface.CaptureChartImage: ", "Dialog_SensorReport");
            try {
                //keep a copy of the chart image data in the documents folder
                if (Build.VERSION.SDK_INT >= 19) {
                    File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                    File file = new File(f, "ChartImage64.txt");
                    FileOutputStream outStream = new FileOutputStream(file);
                    outStream.write(data.getBytes(StandardCharsets.UTF_8));
                    outStream.flush();
                    outStream.close();
                }
                reportLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        final String runSource = thisSource.concat(".run: ");
                        try {
                            //strip the data URL prefix before decoding
                            String encoded = data;
                            // Drops everything up to the first comma, the data URL header; with no
                            // comma indexOf gives -1, so the whole string is decoded.
                            encoded = encoded.substring(encoded.indexOf(",") + 1);
                            byte[] stringImage = Base64.decode(encoded, Base64.DEFAULT);
                            // The decoded bytes are turned into a bitmap by the app's colour
                            // helper, which is given 600 and 360 as the target size.
                            Bitmap chartBitmap = app.colorHelper.decodeSampledBitmapFromBytes(
                                    stringImage, stringImage.length, 600, 360);
                            chartImage.setImageBitmap(chartBitmap);
                            // The tag keeps the base64 text without its header; saveClick sends it
                            // as the photo when the image is visible.
                            chartImage.setTag(encoded);
                            chartImage.setVisibility(View.VISIBLE);
                            chartWebView.setVisibility(View.GONE);
                            // The post link becomes visible only once an image has been captured.
                            postMessageText.setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                            app.logError(runSource, ex, null);
                        }
                    }
                });
            } catch (Exception ex) {
                app.logError(thisSource, ex, null);
            }
        }
        @JavascriptInterface
        public String bm_data() {
            return dataJson;
        }
        public WebAppInterface(Context context) {
            this.context = context;
        }
        @JavascriptInterface
        public void showToast(String toast) {
            final String thisSource = String.format("%s.WebAppInterface.showToast: ", "Dialog_SensorReport");
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With applyCorrections, null key and time values in the copied record become 0. In every case
     * it restores the message from its tag, re-enables the form, hides the positive button and
     * post link, and enables the neutral button only when the sensor has an id.
     */
    public final void restoreFields(boolean applyCorrections) {
        if (applyCorrections) {
            if (scheduleEntry.sensorKeyValue == null) {
                scheduleEntry.sensorKeyValue = 0L;
            }
            if (scheduleEntry.timeValue == null) {
                scheduleEntry.timeValue = 0L;
            }
        }
        messageEdit.setText((String) messageEdit.getTag());
        editTable.setEnabled(true);
        messageEdit.setEnabled(true);
        boolean hasText = (messageEdit.getText().toString().length() > 0);
        reportDialog.positiveButton.setVisibility(View.GONE);
        postMessageText.setVisibility(View.GONE);
        reportDialog.positiveButton.setEnabled(true);
        reportDialog.neutralButton.setEnabled(sensorId != null);
    }
    /**
     * Builds the dialog, finds its views and wires their listeners, sets the day range, then saves
     * an empty message and clicks the report link, so a report starts as soon as the dialog opens.
     */
    public final void showDialog() {
        final String thisSource = "Dialog_SensorReport" + ".showDialog: ";
        try {
            context = LocaleHelper.appContext;
            resources = context.getResources();
            long thisTime = dateUtil.nowMillis();
            // Formatting today's date and parsing it back gives the local midnight at the start of
            // today.
            long startTime = this.dateUtil.parseDate2(this.dateUtil.formatWithNullText(thisTime, "yyyy-MM-dd", ""),"yyyy-MM-dd").getTime();
            rangeEnd = toStartOfDay(startTime);
            long firstTime = this.dateUtil.parseDate2(this.dateUtil.formatWithNullText(rangeEnd + 93600000L, "yyyy-MM-dd", ""),"yyyy-MM-dd").getTime();
            // The 33-day span matches the seek bar maximum set below, so each step of the bar is
            // one day.
            rangeStart = rangeEnd - 2851200000L; //33 days
            rangeStart = toStartOfDay(rangeStart);

            WindowTint.tintWindow(context, R.color.green1);
            final String customLabel = String.format("%s\n%s", sensorItem.label
                    , resources.getString(R.string.story_event_sensor_report));
            // The neutral button is given no label; the dialog draws its own title row, so the
            // standard title is cleared too.
            closeLabel = null;
            reportDialog = new LevAlertDialog(app.mainActivity, R.layout.dialog_sensor_report);
            View form = reportDialog.contentView;
            androidx.appcompat.app.AlertDialog.Builder builder = reportDialog.builder;
            AlertController.AlertParams params = builder.P;
            params.mTitle = null;
            params.mView = form;
            builder.setPositiveButton(null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int id) {
                    saveClick(null);
                }
            });
            builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int id) {
                    reportDialog.dismiss();
                }
            });
            builder.setNeutralButton(closeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int id) {
                    closeClick();
                }
            });
            // The dialog is created and shown before its buttons are styled and the report layout
            // is looked up.
            reportDialog.dialog = builder.create();
            reportDialog.show();
            reportLayout = form.findViewById(R.id.llSensorReport);
            reportDialog.applyStyle(timeOffset.intValue());
            app.setRightDrawable(reportDialog.positiveButton, app.colorHelper.tickDrawable);
            app.setRightDrawable(reportDialog.negativeButton, app.colorHelper.viewDrawable);
            errorText = form.findViewById(R.id.txtError);
            errorText.setVisibility(View.GONE);
            form.findViewById(R.id.txtPrompt).setVisibility(View.GONE);
            progressBar = form.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);
            AvatarDrawable groupRoleIcon = app.colorHelper.avatarFor(sensorItem);
            titleIcon = form.findViewById(R.id.ivTitleIcon);
            // A sensor without a place gets 6 dp of padding, otherwise 1 dp; dp times density
            // gives pixels, so 6 dp at density 2.0 is 12 px.
            int padDip = (sensorItem.location.placeId == null) ? 6 : 1;
            int padPixels = (int) (padDip * app.displayMetrics.density);
            titleIcon.setPadding(padPixels, padPixels, padPixels, padPixels);
            titleIcon.setImageDrawable(groupRoleIcon);
            titleText = form.findViewById(R.id.tvTitleText);
            titleText.setText(customLabel);
            LinearLayout titleLayout = form.findViewById(R.id.llTitleRow);
            titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeClick();
                }
            });
            editTable = form.findViewById(R.id.tlEdit);
            postMessageText = form.findViewById(R.id.txtPostSensorMessage);
            motionMoreText = form.findViewById(R.id.txtDeviceDetailMotionMore);
            motionMoreText.setVisibility(View.GONE);
            doReportText = form.findViewById(R.id.txtDoReport);
            doReportText.setVisibility(View.VISIBLE);
            doReportText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View textView) {
                    //build the report on a worker thread
                    SensorReportDialog workDialog = SensorReportDialog.this;
                    String labelPrompt = resources.getString(R.string.story_event_sensor_report) + " ...";
                    // The prompt shows at once while the progress bar runs; buildReport later
                    // replaces it with the summary.
                    motionMoreText.setText(labelPrompt);
                    progressBar.setVisibility(View.VISIBLE);
                    new ControllerThread(workDialog).start();
                    // Copying the prompt into the hidden message field and saving it there lets
                    // validateMessage accept a later save.
                    messageEdit.setText(motionMoreText.getText().toString());
                    applyFieldChanges();
                }
            });
            postMessageText.setVisibility(View.INVISIBLE);
            postMessageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View textView) {
                    //ask before posting the report
                    chartImage.setVisibility(View.VISIBLE);
                    String msgText = resources.getString(R.string.yesno_post_report);
                    new YesNoDialog(titleText.getText().toString(), app.colorHelper.speechBubblePostDrawable,
                            chartImage.getDrawable(), msgText, null, app.colorHelper.tickDrawable,
                            null, null, new Runnable() {
                        @Override
                        public void run() {
                                saveClick(null);
                            }
                        }, null, null, app.mainActivity, null);
                }
            });
            messageEdit = form.findViewById(R.id.editMessageText);
            messageEdit.setVisibility(View.GONE);
            messageEdit.setOnFocusChangeListener(messageFocusListener);
            messageEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View textView) {
                }
            });
            keyboardToggle = form.findViewById(R.id.tbKeyboard);
            keyboardToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle unchecks itself on every tap, toggles the soft keyboard only
                    // while the input method is active, and hides the error text.
                    keyboardToggle.setChecked(false);
                    SensorReportDialog workDialog = SensorReportDialog.this;
                    InputMethodManager inputMethod = (InputMethodManager) workDialog
                            .app.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethod.isActive()) {
                        inputMethod.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT
                                , InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    workDialog.errorText.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                }
            });
            keyboardToggle.setChecked(false);
            keyboardToggle.setVisibility(View.GONE);
            chartWebView = form.findViewById(R.id.webChart);
            chartWebView.setVisibility(View.GONE);
            chartWebView.setDrawingCacheEnabled(true);
            chartImage = form.findViewById(R.id.imgView);
            chartImage.setTag(null);
            chartImage.setImageBitmap(null);
            chartImage.setVisibility(View.GONE);
            scheduleText = form.findViewById(R.id.txtScheduleAdjust);
            scheduleText.setVisibility(View.VISIBLE);

            //click steps one day, long click one week
            minusButton = form.findViewById(R.id.btnMinus);
            plusButton = form.findViewById(R.id.btnPlus);
            // Index 0 of each array is used by a click and index 1 by a long click, in
            // milliseconds.
            minusButton.setTag(new long[]{-86400000L, -604800000L});
            plusButton.setTag(new long[]{86400000L, 604800000L});
            minusButton.setOnClickListener(dateAdjustClick);
            plusButton.setOnClickListener(dateAdjustClick);
            minusButton.setOnLongClickListener(dateAdjustLongClick);
            plusButton.setOnLongClickListener(dateAdjustLongClick);
            dateSeekBar = form.findViewById(R.id.sbDateAdjust);
            int daySpread = 33;
            dateSeekBar.setMax(daySpread);
            dateSeekBar.setOnSeekBarChangeListener(dateSeekListener);
            // Sets the bar to the day of rangeEnd, at progress 33; setProgress can call
            // dateSeekListener, and renderSchedule then stores that day in the schedule label and
            // tag.
            this.rangeEnd = setDateAdjustProgress(this.rangeEnd);
            renderSchedule(this.rangeEnd);
            urlText = form.findViewById(R.id.txtURL);
            urlText.setText(resources.getString(R.string.url));
            urlText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View textView) {
                    urlText.setVisibility(View.GONE);
                }
            });
            urlText.setVisibility(View.GONE);
            // The message starts empty and that empty text is saved to its tag before
            // restoreFields reads it back.
            final String initSource = String.format("%s.InitFields: ", "Dialog_SensorReport");
            try {
                messageEdit.setText("");
                rememberFields();
            } catch (Exception ex) {
                app.logError(initSource, ex, null);
            }
            // The corrections run once here, before the first report is started by the click.
            restoreFields(true);
            doReportText.performClick();
        } catch (Exception ex) {
            app.logError(thisSource, ex, null);
        }
    }
    /**
     * With no text in the message field, a null message fails and shows the error, and a non-null
     * message fills the field with text built from it and the app language; the result decides
     * whether saveClick records the report.
     */
    public final boolean validateMessage(String message) {
        boolean result = true;
        StringBuilder errorMsg = new StringBuilder();
        if (ViewUtils.textLength(messageEdit) == 0) {
            if (message == null) {
                errorMsg.append(resources.getString(R.string.message_please_enter_message_or_photo));
                result = false;
            }
            else {
                messageEdit.setText(String.format("Clear PigeonHole %s, language %s", message, app.language));
            }
        }
        if (ViewUtils.textLength(messageEdit) == 0 && message != null) {
            messageEdit.setText(String.format("Update PigeonHole %s, language %s", message, app.language));
        }
        if (result != true) {
            errorText.setText((errorMsg.toString()));
            errorText.setVisibility(View.VISIBLE);
        }
        else {
            errorText.setVisibility(View.GONE);
        }
        return result;
    }
    /**
     * Null-tolerant minimum, so the first reading seeds the result: minOf(null, 21.5) gives 21.5,
     * then minOf(21.5, 20.0) gives 20.0; maxOf works the same way with the larger value.
     */
    public Double minOf(Double a, Double b) {
        return (a == null )?b:(b == null)?a:(b < a)?b:a;
    }
    public Double maxOf(Double a, Double b) {
        return (a == null )?b:(b == null)?a:(b > a)?b:a;
    }
    /**
     * Steps the selected day by the button's delta, clamps it to the range, moves the seek bar and
     * relabels the day; it hides the chart and summary but does not rebuild the report.
     */
    public final View.OnClickListener dateAdjustClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final String thisSource = "Dialog_SensorReport" + ".btnDateAdjust_OnClickListener.onClick: ";
            chartImage.setVisibility(View.GONE);
            chartWebView.setVisibility(View.INVISIBLE);
            postMessageText.setVisibility(View.INVISIBLE);
            motionMoreText.setVisibility(View.INVISIBLE);
            // The last rendered day is read from the label's tag, falling back to rangeEnd before
            // any day was rendered.
            Long dateTime = (Long)scheduleText.getTag();
            if (dateTime == null) { dateTime = rangeEnd;
            }
            long dayTimeValue = dateTime;
            Object tag = view.getTag();
            long dayDelta = 0;
            if (tag != null) { dayDelta = ((long[])tag)[0]; }
            // For example, on a 25-hour day the minus button takes midnight of day D to 23:00 of
            // the day before D-1; adding 3 hours gives 02:00 on D-1, which rounds down to midnight
            // of D-1.
            dayTimeValue += dayDelta;
            dayTimeValue += 10800000L; //3 hours, so the rounding lands on the intended day
            dayTimeValue = toStartOfDay(dayTimeValue);
            dayTimeValue = setDateAdjustProgress(dayTimeValue);
            renderSchedule(dayTimeValue);
        }
    };
    /**
     * Same as a click but uses the week delta from index 1 of the tag; returning true means no
     * plain click also fires.
     */
    public final View.OnLongClickListener dateAdjustLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            final String thisSource = "Dialog_SensorReport" + ".btnDateAdjust_OnLongClickListener.onLongClick: ";
            chartImage.setVisibility(View.GONE);
            chartWebView.setVisibility(View.INVISIBLE);
            postMessageText.setVisibility(View.INVISIBLE);
            motionMoreText.setVisibility(View.INVISIBLE);
            Long dateTime = (Long)scheduleText.getTag();
            if (dateTime == null) { dateTime = rangeEnd;
            }
            long dayTimeValue = dateTime;
            long dayDelta = 0;
            Object tag = view.getTag();
            if (tag != null) { dayDelta = ((long[])tag)[1]; }
            dayTimeValue += dayDelta;
            dayTimeValue += 10800000L; //3 hours, so the rounding lands on the intended day
            dayTimeValue = toStartOfDay(dayTimeValue);
            dayTimeValue = setDateAdjustProgress(dayTimeValue);
            renderSchedule(dayTimeValue);
            return true; // is consumed
        }
    };
    /**
     * Measures the time past local midnight by formatting and parsing the date; under 12 hours
     * rounds down and 12 hours or more rounds up. For example 02:00 is 7,200,000 ms past midnight
     * and becomes that midnight, while 15:00 is 54,000,000 ms past, so 32,400,000 ms is added to
     * reach the next midnight.
     */
    public final long toStartOfDay(long dayValue) {
        //rounds to the nearest day boundary
        long dayDParts = dayValue - this.dateUtil.parseDate2(this.dateUtil.formatWithNullText(dayValue, "yyyy-MM-dd", ""), "yyyy-MM-dd").getTime();
        if (dayDParts > 0) {
            if (dayDParts < 43200000L) {
                dayValue -= dayDParts;
            }
            else {
                dayValue += (86400000L - dayDParts);
            }
        }
        return dayValue;
    }
    /**
     * Shows the day in the schedule label and keeps its millisecond value in the tag, which the
     * date buttons read; a null value shows rangeEnd.
     */
    public final void renderSchedule(Long dateValue) {
        final String thisSource = String.format("%s.renderSchedule: ", "Dialog_SensorReport");
        if (dateValue == null) {
            dateValue = rangeEnd;
        }
        String scheduledDate = String.format("%s", dateUtil.formatWithPattern(dateValue, "yyyy-MMM-dd EEE HH:mm z (Z)"));
        scheduleText.setText(scheduledDate);
        scheduleText.setTag(dateValue);
    }
    public final long setDateAdjustProgress(Long dateValue) {
        //positions the seek bar on the given day and returns the day, clamped to the range
        String thisSource = "Dialog_SensorReport" + ".setDateAdjustProgress: ";
        long maxDays = 86400000L; //one day
        int range = this.dateSeekBar.getMax();
        // A null date is taken as rangeStart plus (33 - dayOffset) days, so dayOffset 0 gives
        // rangeEnd.
        if (dateValue == null) { dateValue = rangeStart + ((33 - this.dayOffset) * maxDays); }
        // The date is rounded to a day boundary first, then clamped to rangeStart and rangeEnd.
        dateValue = toStartOfDay(dateValue);
        if (dateValue < rangeStart) {
            dateValue = rangeStart;
        }
        if (dateValue > rangeEnd) {
            dateValue = rangeEnd;
        }
        // Rounding the day count absorbs a daylight saving hour: 32 days 23 hours gives 32.96,
        // which rounds to 33.
        int offset = Math.round((dateValue - rangeStart) / (float) maxDays);
        if (offset > range) {
            offset = range;
        }
        dateSeekBar.setProgress(offset);
        return dateValue;
    }
    /**
     * Each position p shows the day p days after rangeStart; the 3 hours added before rounding
     * keep a day shortened by an hour on that day, and buildReport reads the position on its next
     * run.
     */
    public final SeekBar.OnSeekBarChangeListener dateSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, int rangePosition, boolean fromUser) {
            if (chartImage != null) { chartImage.setVisibility(View.GONE); }
            chartWebView.setVisibility(View.INVISIBLE);
            postMessageText.setVisibility(View.INVISIBLE);
            motionMoreText.setVisibility(View.INVISIBLE);
            // The product is computed in long because the day constant is a long, so 33 days do
            // not overflow an int.
            final long nowTime = rangeStart + (rangePosition * 86400000L);
            long dateTime = toStartOfDay(nowTime + 10800000L);
            renderSchedule(dateTime);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
        }
    };
    /**
     * Saves and restores the message once the field loses focus, so its tag matches the edited
     * text; gaining focus does nothing.
     */
    public final View.OnFocusChangeListener messageFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            //apply the edited value once the field loses focus
            String resourceName = context.getResources().getResourceEntryName(view.getId());
            String thisSource = String.format("%s.%s.onFocusChange: "
                    , "Dialog_SensorReport", resourceName);
            if (hasFocus != true) {
                applyFieldChanges();
            }
        }
    };

}
