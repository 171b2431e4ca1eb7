/*
 * Models a temperature and humidity sensor whose readings are kept in Celsius and percent.
 * updateWithData decodes advertisement bytes: current values come from the manufacturer data and
 * all-time and 24-hour statistics from the features data, with dew points derived through
 * calcDewPoint. toJSON and fromJSON append and restore the same sixteen readings after the base
 * class's own fields. The two view methods render those fields into a list row and a detail
 * layout, converting to Fahrenheit when LTA.isHidden is set; getTempUnits and isInFahrenheit read
 * that same flag. The view methods also read inherited state such as version, mode, logCount and
 * loggingInterval.
 */
package com.torrenia.mobility.blue_maestro.devices;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrenia.mobility.levmobility.TabPageGroupFragment;
import com.torrenia.mobility.trustedelderlycare.R;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class BMTempHumi23 extends BMDevice {

    /**
     * Used only to build the per-method info strings below.
     */
    public final String MODULE = "BMTempHumi23";
    /**
     * Shown as the device type label in both the list row and the detail view.
     */
    public final String MODULEname = "BM_TH_23";

    /**
     * These three constants are the coefficients of the Magnus dew-point approximation applied in
     * calcDewPoint.
     */
    public static final double const_100 = 100.0;
    public static final double const_17_27 = 17.27;
    public static final double const_237_3 = 237.3;
    /**
     * Current reading in degrees Celsius, decoded from tenths in the manufacturer data or restored
     * from JSON.
     */
    private double currTemperature;



    private double currHumidity;
    private double currDewPoint;


    /**
     * All-time extremes come only from the features bytes and JSON; they have no matching
     * dew-point fields.
     */
    private double highTemperature;
    private double highHumidity;
    private double lowTemperature;
    private double lowHumidity;



    /**
     * The 24-hour dew points in this group are not sent by the device; updateWithData derives each
     * one from the temperature and humidity of the same group.
     */
    private double high24Temperature;
    private double high24Humidity;
    private double high24DewPoint;
    private double low24Temperature;
    private double low24Humidity;
    private double low24DewPoint;
    private double avg24Temperature;
    private double avg24Humidity;
    private double avg24DewPoint;
    /**
     * Set only from manufacturer byte 16; toJSON does not write it and fromJSON does not restore
     * it, so after a JSON load it keeps its previous value.
     */
    private int numBreach;



    /**
     * Matches text such as T23.5H45.0D10.2, where each value may be negative and has exactly one
     * decimal digit; groups 1 to 3 capture temperature, humidity and dew point.
     */
    private static final Pattern burst_pattern = Pattern.compile("T(-?[0-9]+\\.[0-9])H(-?[0-9]+\\.[0-9])D(-?[0-9]+\\.[0-9])");

    /**
     * The getters compare against these with String.matches, a regex test. These strings contain
     * no regex metacharacters, so the test acts as exact equality.
     */
    public static final String UNITSF = "º F";
    public static final String UNITSC = "º C";

    // set once fields have been read from JSON
    public boolean IsValid_BMTempHumi23 = false;

    /**
     * Constructor with bluetooth device
     *
     * @param bluetoothDevice bluetooth device object
     * @param rssi byte passed on to BMDevice
     */
    public BMTempHumi23(BluetoothDevice bluetoothDevice, final byte rssi) {
        // Passes the device and signal byte to BMDevice; all readings stay at 0.0 until data
        // arrives.
        super(bluetoothDevice, rssi);
    }

    public BMTempHumi23() {
        // Readings stay at 0.0 until fromJSON or updateWithData fills them.
        super();
    }

    /*
     * calcDewPoint
     *
     * calculates dewpoint from temperature in Celsius and humidity in percent
     */
    public double calcDewPoint(double temp, double humidity) {
        // Worked case: temp 20, humidity 50 gives 17.27*20/257.3 = 1.342 plus ln(0.5) = -0.693, so
        // gam = 0.649. Humidity 0 makes the log negative infinity and the result NaN; negative
        // humidity also yields NaN.
        double gam = const_17_27 * temp / (const_237_3 + temp) + Math.log(humidity / const_100);
        // Continuing the example, 237.3*0.649/(17.27-0.649) is about 9.3, the dew point in
        // Celsius.
        double dewPoint = const_237_3 * gam / (const_17_27 - gam);
        return dewPoint;
    }

    /**
     * Convert a string json object into Json JSONObject and parse fields
     *
     * @param s JSON String to parse
     */
    @Override
    public JSONObject fromJSON(String s) {
        String info = String.format("%s.fromJSON", MODULE);

        JSONObject jsonObject = null;
        try {
            // The base class parses its own fields and returns the object, or null. The sensor
            // fields are read only for a non-null result.
            jsonObject = super.fromJSON(s);
            if (jsonObject != null) {
                // getDouble throws if a key is absent or not numeric. The fields read before that
                // point stay updated, the validity flag stays false, and the partly used object is
                // still returned.
                currTemperature = jsonObject.getDouble("curT");
                currHumidity = jsonObject.getDouble("curH");
                currDewPoint = jsonObject.getDouble("curDP");
                highTemperature = jsonObject.getDouble("highT");
                highHumidity = jsonObject.getDouble("highH");
                lowTemperature = jsonObject.getDouble("lowT");
                lowHumidity = jsonObject.getDouble("lowH");
                high24Temperature = jsonObject.getDouble("high24T");
                high24Humidity = jsonObject.getDouble("high24H");
                high24DewPoint = jsonObject.getDouble("high24DP");
                low24Temperature = jsonObject.getDouble("low24T");
                low24Humidity = jsonObject.getDouble("low24H");
                low24DewPoint = jsonObject.getDouble("low24DP");
                avg24Temperature = jsonObject.getDouble("avg24T");
                avg24Humidity = jsonObject.getDouble("avg24H");
                avg24DewPoint = jsonObject.getDouble("avg24DP");
                // Reached only after all sixteen keys above were read without error.
                IsValid_BMTempHumi23 = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            info.concat("Exception: ");
            e.getMessage();
        }
        return jsonObject;
    }

    /**
     * Each temperature-type getter returns Celsius unless units matches UNITSF, in which case it
     * returns C*1.8+32, so 10.0 becomes 50.0. A null units string throws from matches.
     */
    public double getAverage24DewPoint(String units) {
        if (units.matches(UNITSF)) {
            return (avg24DewPoint * 1.8) + 32.0;
        }
        return avg24DewPoint;
    }

    /**
     * Humidity getters take no units argument because percent needs no conversion.
     */
    public double getAverage24Humidity() {
        return this.avg24Humidity;
    }

    public double getAverage24Temperature(String units) {
        if (units.matches(UNITSF)) {
            return (avg24Temperature * 1.8) + 32.0;
        }
        return avg24Temperature;
    }

    public double getCurrentDewPoint(String units) {
        if (units.matches(UNITSF)) {
            return (currDewPoint * 1.8) + 32.0;
        }
        return currDewPoint;
    }

    public double getCurrentHumidity() {
        return this.currHumidity;
    }

    public double getCurrentTemperature(String units) {
        if (units.matches(UNITSF)) {
            return (currTemperature * 1.8) + 32.0;
        }
        return currTemperature;
    }

    public double getHighest24DewPoint(String units) {
        if (units.matches(UNITSF)) {
            return (high24DewPoint * 1.8) + 32.0;
        }
        return high24DewPoint;
    }

    public double getHighest24Humidity() {
        return this.high24Humidity;
    }

    public double getHighest24Temperature(String units) {
        if (units.matches(UNITSF)) {
            return (high24Temperature * 1.8) + 32.0;
        }
        return high24Temperature;
    }

    public double getHighestHumidity() {
        return this.highHumidity;
    }

    public double getHighestTemperature(String units) {
        if (units.matches(UNITSF)) {
            return (highTemperature * 1.8) + 32.0;
        }
        return highTemperature;
    }

    public double getLowest24DewPoint(String units) {
        if (units.matches(UNITSF)) {
            return (low24DewPoint * 1.8) + 32.0;
        }
        return low24DewPoint;
    }

    public double getLowest24Humidity() {
        return this.low24Humidity;
    }

    public double getLowest24Temperature(String units) {
        if (units.matches(UNITSF)) {
            return (low24Temperature * 1.8) + 32.0;
        }
        return low24Temperature;
    }

    public double getLowestHumidity() {
        return this.lowHumidity;
    }

    public double getLowestTemperature(String units) {
        if (units.matches(UNITSF)) {
            return (lowTemperature * 1.8) + 32.0;
        }
        return lowTemperature;
    }

    public int getNumBreach() {
        return numBreach;
    }

    /**
     * Derives the label from the same LTA.isHidden flag the view methods use, not from the device
     * mode.
     */
    public String getTempUnits() {
        String tempUnits;
        if (isInFahrenheit()) {
            tempUnits = UNITSF;
        } else tempUnits = UNITSC;
        return tempUnits;
    }

    public boolean isInAeroplaneMode() {
        // Only the last two decimal digits of mode count, so 5 and 105 both match. mode comes from
        // a signed byte, so a raw value that reads as negative gives a negative remainder and
        // never matches.
        if (mode % 100 == 5) return true;
        return false;
    }

    public boolean isInFahrenheit() {
        // Returns the app-wide LTA.isHidden flag that also selects Fahrenheit in the views.
        return LTA.isHidden;
    }

    /**
     * Returns JSON representation of contents in String format
     *
     * @return String JSON representation.
     */
    @Override
    public String toJSON() {
        // Each fragment starts with a comma and none closes the object, so the text continues
        // whatever super.toJSON() produced. Values are rounded to one decimal with
        // LTA.formatLocale, so 21.46 is written as 21.5 and fromJSON reads back the rounded value.
        StringBuilder sb = new StringBuilder(1000).
                        append(super.toJSON()).
                append(String.format(LTA.formatLocale, ",\n\"curT\":%.1f", currTemperature)).
                append(String.format(LTA.formatLocale, ",\n\"curH\":%.1f", currHumidity)).
                append(String.format(LTA.formatLocale, ",\n\"curDP\":%.1f", currDewPoint)).
                append(String.format(LTA.formatLocale, ",\n\"highT\":%.1f", highTemperature)).
                append(String.format(LTA.formatLocale, ",\n\"highH\":%.1f", highHumidity)).
                append(String.format(LTA.formatLocale, ",\n\"lowT\":%.1f", lowTemperature)).
                append(String.format(LTA.formatLocale, ",\n\"lowH\":%.1f", lowHumidity)).
                append(String.format(LTA.formatLocale, ",\n\"high24T\":%.1f", high24Temperature)).
                append(String.format(LTA.formatLocale, ",\n\"high24H\":%.1f", high24Humidity)).
                append(String.format(LTA.formatLocale, ",\n\"high24DP\":%.1f", high24DewPoint)).
                append(String.format(LTA.formatLocale, ",\n\"low24T\":%.1f", low24Temperature)).
                append(String.format(LTA.formatLocale, ",\n\"low24H\":%.1f", low24Humidity)).
                append(String.format(LTA.formatLocale, ",\n\"low24DP\":%.1f", low24DewPoint)).
                append(String.format(LTA.formatLocale, ",\n\"avg24T\":%.1f", avg24Temperature)).
                append(String.format(LTA.formatLocale, ",\n\"avg24H\":%.1f", avg24Humidity)).
                append(String.format(LTA.formatLocale, ",\n\"avg24DP\":%.1f", avg24DewPoint));

        return sb.toString();
    }

    @Override
    public void updateDeviceListItem(TabPageGroupFragment groupInfo, ViewGroup vg) {
        // The base class updates its shared parts of the row first. Any exception in the block
        // below, such as a missing view id, stops the remaining updates after printing the stack
        // trace.
        super.updateDeviceListItem(groupInfo, vg);
        String info = String.format("%s.updateDeviceListItem", MODULE);
        try {

            TextView tvType = (TextView) vg.findViewById(R.id.tvDeviceType);
            tvType.setText(MODULEname);
            LTA.applyDeviceIcon(tvType, LTA.colorHelper.sensorBlueDrawable32);

            TextView tvJSON = (TextView) vg.findViewById(R.id.tvJSON);
            // The JSON text is stored in the row but kept hidden.
            tvJSON.setVisibility(View.GONE);
            tvJSON.setText(toJSON());

            TextView tvTemperature = (TextView) vg.findViewById(R.id.tvTemperature);
            TextView tvHumidity = (TextView) vg.findViewById(R.id.tvHumidity);
            TextView tvDewpoint = (TextView) vg.findViewById(R.id.tvDewpoint);
            TextView tvDewpointCalc = (TextView) vg.findViewById(R.id.tvDewpointCalc);
            TextView tvPressure = (TextView) vg.findViewById(R.id.tvPressure);
            // This sensor has no pressure reading, so the pressure view is hidden, here and again
            // after the humidity update.
            tvPressure.setVisibility(View.GONE);

            tvTemperature.setVisibility(View.VISIBLE);
            // Converts with UnitConverter directly instead of the unit-taking getters. The choice
            // depends only on LTA.isHidden.
            if (LTA.isHidden) {
                // Display temperature in Fahrenheit
                String fahrenheit = myR.getString(R.string.units_temp_fahrenheit);
                // Worked case: currTemperature 21.5 is shown as the converted value with one
                // decimal, followed by the Fahrenheit resource string.
                tvTemperature.setText(String.format(LTA.locale, "%.1f%s", UnitConverter.toFahrenheit(currTemperature), fahrenheit));
                tvDewpoint.setText(String.format(LTA.locale, "%.1f%s", UnitConverter.toFahrenheit(this.currDewPoint), fahrenheit));
            } else {
                // Display temperature in Celsius
                String celsius = myR.getString(R.string.units_temp_celsius);
                tvTemperature.setText(String.format(LTA.locale, "%.1f%s", currTemperature, celsius));
                tvDewpoint.setText(String.format(LTA.locale, "%.1f%s", this.currDewPoint, celsius));
            }

                tvHumidity.setVisibility(View.VISIBLE);
                // The double is printed with Double.toString, so 45.3 shows as 45.3%, with no
                // locale and no fixed decimals.
                tvHumidity.setText(String.format("%s%s", getCurrentHumidity(), "%"));
                tvDewpoint.setVisibility(View.VISIBLE);
                // The locally calculated dew-point view is hidden because currDewPoint already
                // holds the value computed in updateWithData.
                tvDewpointCalc.setVisibility(View.GONE);
                tvPressure.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            info.concat("Exception: ");
            e.getMessage();
        }
    }

    public void updateViewGroupForDetails(ViewGroup vg) {
        String info = String.format("%s.updateViewGroupForDetails", MODULE);
        // The resource strings are passed to the getters, which convert only when the string
        // matches UNITSF. A Fahrenheit resource text that differs from it leaves the values in
        // Celsius while the label says Fahrenheit.
        String tempUnits = LTA.isHidden ? myR.getString(R.string.units_temp_fahrenheit) : myR.getString(R.string.units_temp_celsius);

        LinearLayout temperatureLayout = (LinearLayout) vg.findViewById(R.id.temperature_main_box_v27);
        LinearLayout pressureLayout = (LinearLayout) vg.findViewById(R.id.pressure_main_box_v27);
        LinearLayout minMaxLayout = (LinearLayout) vg.findViewById(R.id.minmax_main_box);
        LinearLayout humidityLayout = (LinearLayout) vg.findViewById(R.id.humidity_main_box_v27);
        LinearLayout dewpointLayout = (LinearLayout) vg.findViewById(R.id.dewpoint_main_box_v27);

        temperatureLayout.setVisibility(View.VISIBLE);
        minMaxLayout.setVisibility(View.VISIBLE);
        // The pressure block is hidden because this sensor reports no pressure.
        pressureLayout.setVisibility(View.GONE);
        humidityLayout.setVisibility(View.VISIBLE);
        dewpointLayout.setVisibility(View.VISIBLE);

        TextView tvDeviceName = (TextView) vg.findViewById(R.id.tvDeviceName);
        TextView tvType = (TextView) vg.findViewById(R.id.tvDeviceType);
        TextView tvDetailsLeft = (TextView) vg.findViewById(R.id.tvDetailsLeft);
        TextView tvDetailsRight = (TextView) vg.findViewById(R.id.tvDetailsRight);
        TextView tvunitsForTempDeviceInfo = (TextView) vg.findViewById(R.id.unitsForTempDeviceInfo);

        TextView tvcurrentTemp = (TextView) vg.findViewById(R.id.tempValue_for_main_v27);
        TextView tvcurrentHum = (TextView) vg.findViewById(R.id.humValue_main_v27);
        TextView tvcurrentPressureV27 = (TextView) vg.findViewById(R.id.pressureValue_for_main_27);
        // The pressure value inside the layout is hidden as well.
        tvcurrentPressureV27.setVisibility(View.GONE);
        TextView tvcurrentDew = (TextView) vg.findViewById(R.id.dewpValue_for_main_v27);

        //24-hour min/max & lowest
        TextView tvHigh24Temp = (TextView) vg.findViewById(R.id.high24TempValue);
        TextView tvAvg24Temp = (TextView) vg.findViewById(R.id.avg24TempValue);
        TextView tvLow24Temp = (TextView) vg.findViewById(R.id.low24TempValue);
        TextView tvHigh24Hum = (TextView) vg.findViewById(R.id.high24HumValue);
        TextView tvAvg24Hum = (TextView) vg.findViewById(R.id.avg24HumValue);
        TextView tvLow24Hum = (TextView) vg.findViewById(R.id.low24HumValue);
        TextView tvHigh24Dew = (TextView) vg.findViewById(R.id.high24DewpValue);
        TextView tvAvg24Dew = (TextView) vg.findViewById(R.id.avg24DewpValue);
        TextView tvLow24Dew = (TextView) vg.findViewById(R.id.low24DewpValue);

        // all-time min/max
        TextView tvTempMinmaxAge = (TextView) vg.findViewById(R.id.minmax_age_label);
        TextView tvHighestTempValue = (TextView) vg.findViewById(R.id.highestTempValue);
        TextView tvLowestTempValue = (TextView) vg.findViewById(R.id.lowestTempValue);
        TextView tvHighestHumValue = (TextView) vg.findViewById(R.id.highestHumValue);
        TextView tvLowestHumValue = (TextView) vg.findViewById(R.id.lowestHumValue);

        // Identity fields are filled on every call, regardless of version.
        tvDeviceName.setText(getName());
        tvType.setText(MODULEname);

        StringBuilder detailsLeft = new StringBuilder("");
        detailsLeft.append("Addr : ").append(getAddress()).append("\n");
        // refByte and refInt4 shown here are the values decoded from features bytes 23 to 27.
        detailsLeft.append("ClassID : ").append(refByte).append("\n");
        detailsLeft.append("RefInt4 : ").append(refInt4).append("\n");
        detailsLeft.append("Log interval : ").append(getLoggingInterval());
        detailsLeft.append(" s").append("\n");
        detailsLeft.append("Log count : ").append(logCount);

        tvDetailsLeft.setText(detailsLeft.toString());

        StringBuilder detailsRight = new StringBuilder("");
        // Signal strength, battery and version are appended as raw numbers; battery may show a
        // negative percentage given how it is decoded.
        detailsRight.append("Signal : ").append((int) rssi).append("dB").append("\n");
        detailsRight.append("Battery : ").append(battery).append("%").append("\n");
        detailsRight.append("Version : ").append((int) this.version).append("\n");
        detailsRight.append("Mode : ").append((int) mode).append("\n");
        detailsRight.append("Breach count : ").append(getNumBreach());

        tvDetailsRight.setText(detailsRight.toString());

        // The unit label follows the device's own mode, where values above 100 mean Fahrenheit,
        // while the numbers follow LTA.isHidden, so the two can disagree.
        tvunitsForTempDeviceInfo.setText(getMode() > 100 ? "Fahrenheit" : "Celsius");
        tvcurrentTemp.setText((String.format(LTA.locale, "%.1f", getCurrentTemperature(tempUnits)) + tempUnits));

// build stringfor 24hr min max avg temperature block
        String high24Temp = String.format(LTA.locale, "%.1f", getHighest24Temperature(tempUnits));
        String avg24Temp = String.format(LTA.locale, "%.1f", getAverage24Temperature(tempUnits));
        String low24Temp = String.format(LTA.locale, "%.1f", getLowest24Temperature(tempUnits));
        tvHigh24Temp.setText(high24Temp + tempUnits);
        tvAvg24Temp.setText(avg24Temp + tempUnits);
        tvLow24Temp.setText(low24Temp + tempUnits);

        // Only version 23 shows the all-time extremes and their age label. For other versions
        // those views keep whatever text they already had.
        if (this.version == 23) {
            // time span covered by the stored log, in seconds
            int logSpan = logCount * loggingInterval;
            String minmaxAge;
            // The thresholds are 2 minutes, 2 hours and 5 days. Integer division truncates, so
            // 7300 s shows as Last 2 hours.
            if (logSpan <= 120) {
                minmaxAge = String.format(LTA.locale, "Last %d seconds", logSpan);
            } else if (logSpan <= 7200) {
                minmaxAge = String.format(LTA.locale, "Last %d minutes", logSpan / 60);
            } else if (logSpan <= 432000) {
                minmaxAge = String.format(LTA.locale, "Last %d hours", logSpan / 3600);
            } else {
                minmaxAge = String.format(LTA.locale, "Last %d days", logSpan / 86400);
            }
            tvTempMinmaxAge.setText(minmaxAge);

            String highestTemp = String.format(LTA.locale, "%.1f", getHighestTemperature(tempUnits));
            String lowestTemp = String.format(LTA.locale, "%.1f", getLowestTemperature(tempUnits));
            tvHighestTempValue.setText(highestTemp + tempUnits);
            tvLowestTempValue.setText(lowestTemp + tempUnits);

            // All-time humidity uses the plain Double.toString form with a percent sign.
            tvHighestHumValue.setText(getHighestHumidity() + "%");
            tvLowestHumValue.setText(getLowestHumidity() + "%");
        }

        // Current humidity, current dew point and the 24-hour humidity and dew-point blocks are
        // filled only for versions 27 and 23. Other versions leave those views unchanged.
        if (this.version == 27 || this.version == 23) {


            //24hr humidity &  24hr dewpoint
            tvcurrentHum.setText(new StringBuilder("").append(getCurrentHumidity()).append("%").toString());
            tvcurrentDew.setText((String.format(LTA.locale, "%.1f", getCurrentDewPoint(tempUnits)) + tempUnits));

            //build string for 24hr humidity block
            String high24Hum = String.format("%s", getHighest24Humidity() + "%");
            String avg24Hum = String.format("%s", getAverage24Humidity() + "%");
            String low24Hum = String.format("%s", getLowest24Humidity() + "%");

            //build string for 24hr min max avg dewpoint block
            String high24Dew = String.format(LTA.locale, "%.1f", getHighest24DewPoint(tempUnits));
            String avg24Dew = String.format(LTA.locale, "%.1f", getAverage24DewPoint(tempUnits));
            String low24Dew = String.format(LTA.locale, "%.1f", getLowest24DewPoint(tempUnits));

            tvHigh24Hum.setText(high24Hum);
            tvAvg24Hum.setText(avg24Hum);
            tvLow24Hum.setText(low24Hum);

            tvHigh24Dew.setText(high24Dew + tempUnits);
            tvAvg24Dew.setText(avg24Dew + tempUnits);
            tvLow24Dew.setText(low24Dew + tempUnits);
        }
    }

    /**
     * The base class handles the shared fields first. Each array is decoded only when it is long
     * enough, so a short packet leaves the previous values in place.
     */
    @Override
    public void updateWithData(long now, int rssi, String deviceType, byte[] mfgData, byte[] features) {
        // current values come from the manufacturer data, min/max/avg values and reference info from the features data
        super.updateWithData(now, rssi, deviceType, mfgData, features);

        // A length above 16 guarantees that index 16, the highest one read, exists.
        if (mfgData != null && mfgData.length > 16) {
            // Worked case: byte 90 gives 100-3*10 = 70. Byte 67 gives 1, and anything lower gives
            // a negative result because the value is not clamped.
            battery = 100 - 3 * (100 - mfgData[4]);
            // Bytes 5 and 6 are combined by convertToInt16; logSpan in the detail view later
            // multiplies this value by logCount.
            loggingInterval = convertToInt16(mfgData[5], mfgData[6]);
            // The sensor sends tenths, so a raw value of 235 becomes 23.5 degrees Celsius.
            currTemperature = (double) convertToInt16(mfgData[9], mfgData[10]) / 10.0;
            currHumidity = (double) convertToInt16(mfgData[11], mfgData[12]) / 10.0;
            // The dew point is derived here rather than read from the packet, so it follows the
            // same formula as the 24-hour dew points.
            currDewPoint = calcDewPoint(currTemperature, currHumidity);
            // mode keeps the raw signed byte; isInAeroplaneMode and the unit label both interpret
            // it.
            mode = mfgData[15];
            numBreach = convertToInt8(mfgData[16]);
        }

        // A length above 27 guarantees that index 27, the last byte of refInt4, exists.
        if (features != null && features.length > 27) {
            highTemperature = (double) convertToInt16(features[3], features[4]) / 10.0;
            highHumidity = (double) convertToInt16(features[5], features[6]) / 10.0;
            lowTemperature = (double) convertToInt16(features[7], features[8]) / 10.0;
            lowHumidity = (double) convertToInt16(features[9], features[10]) / 10.0;
            high24Temperature = (double) convertToInt16(features[11], features[12]) / 10.0;
            high24Humidity = (double) convertToInt16(features[13], features[14]) / 10.0;
            // Pairs the 24-hour high temperature with the 24-hour high humidity, even if the two
            // extremes were recorded at different times; the low and average dew points are formed
            // the same way.
            high24DewPoint = calcDewPoint(high24Temperature, high24Humidity);
            low24Temperature = (double) convertToInt16(features[15], features[16]) / 10.0;
            low24Humidity = (double) convertToInt16(features[17], features[18]) / 10.0;
            low24DewPoint = calcDewPoint(low24Temperature, low24Humidity);
            avg24Temperature = (double) convertToInt16(features[19], features[20]) / 10.0;
            avg24Humidity = (double) convertToInt16(features[21], features[22]) / 10.0;
            avg24DewPoint = calcDewPoint(avg24Temperature, avg24Humidity);

            refByte = convertToUInt8(features[23]);
            // Assembles four bytes with the first as the most significant. Masking with 0xFF stops
            // sign extension, so bytes 00 00 01 00 give 256; a first byte of 0x80 or above makes
            // the result negative.
            refInt4 = (int) ((features[24] & 0xFF) << 24 | (features[25] & 0xFF) << 16
                    | (features[26] & 0xFF) << 8 | (features[27] & 0xFF));
            // Recomputed on every features packet, after refByte and refInt4 have been updated
            // from it.
            referenceDate = getReferenceDate();
        }
    }
}
