/*
 * Models one temperature, humidity and pressure sensor: updateWithData decodes raw scan and
 * advertisement bytes into current readings plus 24-hour high, low and average values, and
 * computes dew points locally. fromJSON and toJSON move the same sixteen values to and from JSON
 * text using matching keys. The getters, updateDeviceListItem and updateViewGroupForDetails read
 * those shared fields, so one of the two loaders must run first or every value shows as 0.0.
 * Temperatures are held in Celsius, and the shared LTA.isHidden flag decides whether screens show
 * Fahrenheit.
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

public class BMPebble27 extends BMDevice
{
    //region Constants
    public final String MODULE = "BMPebble27";
    /**
     * Label written into the device-type TextView by both the list-row and the detail view.
     */
    public final String MODULEname = "BM_THP_27";

    /**
     * The temperature getters compare their units argument against UNITSF with String.matches;
     * neither unit string contains regex metacharacters, so only the exact text matches and any
     * other string, including UNITSC, keeps Celsius.
     */
    public static final String UNITSC = "º C";
    public static final String UNITSF = "º F";

    /**
     * Turns a relative humidity percentage into a fraction inside calcDewPoint, e.g. 50 becomes
     * 0.5.
     */
    public static final double const_100      = 100.0;

    /**
     * 17.27 and 237.3 are the coefficients of the Magnus dew-point approximation used by
     * calcDewPoint.
     */
    public static final double const_17_27  = 17.27;
    public static final double const_237_3  = 237.3;

    //endregion

    //region Fields
    private static final Pattern burst_pattern = Pattern.compile("T(-?[0-9]+\\.[0-9])H(-?[0-9]+\\.[0-9])D(-?[0-9]+\\.[0-9])");

    /**
     * Decoded from scanData[16] as a signed 8-bit value and shown as the breach count in the
     * detail view.
     */
    private int numBreach;
    /**
     * Decoded from advData[9..10]; returned as-is by getRefInt2 and widened to double by
     * getUserInput.
     */
    private int refInt2;

    /**
     * Current readings: temperature and dew point in Celsius, humidity in percent, pressure shown
     * as hPa; all but dew point come from device tenths.
     */
    private double currTemperature;
    private double currHumidity;
    private double currPressure;
    private double currDewPoint;

    /**
     * The 24-hour highs, lows and averages follow the same units; their dew points are derived
     * from the matching temperature and humidity pair.
     */
    private double high24Temperature;
    private double high24Humidity;
    private double high24Pressure;
    private double high24DewPoint;

    private double low24Temperature;
    private double low24Humidity;
    private double low24Pressure;
    private double low24DewPoint;

    private double avg24Temperature;
    private double avg24Humidity;
    private double avg24Pressure;
    private double avg24DewPoint;

    private double highHumidity;
    private double highTemperature;
    private double lowHumidity;
    private double lowTemperature;

    /**
     * Set to true only when fromJSON reads all sixteen keys; updateWithData never changes it.
     */
    public boolean IsValid_BMPebble27                        = false;
    //endregion

    //region Constructors

    public BMPebble27() {
    }

    /**
     * The base BMDevice constructor keeps the Bluetooth device and its type byte.
     */
    public BMPebble27(BluetoothDevice device, byte deviceByte) {
        super(device, deviceByte);
    }

    //endregion

    //region Methods

    // Dew point from temperature (C) and relative humidity (%)
    public double calcDewPoint( double temperature, double humidity) {
        // Worked case: T=20, H=50 gives cc=345.4/257.3≈1.3424, ln(0.5)≈-0.6931, sum≈0.6493, so
        // 237.3*0.6493/(17.27-0.6493)≈9.3 °C. Humidity 0 yields NaN, because log(0) is negative
        // infinity and the ratio becomes infinity over infinity.
        double cc = const_17_27*temperature / (const_237_3+temperature);
        return const_237_3*(cc+Math.log(humidity/const_100))/(const_17_27-(cc+Math.log(humidity/const_100)));
    }

    @Override
    public JSONObject fromJSON(String jsonstring)
    {
        String msg = String.format("%s.fromJSON", MODULE);
        JSONObject jsonobj = null; // output

        try {
            // When the base parser returns null, none of this class's fields are touched and null
            // is returned.
            jsonobj = super.fromJSON(jsonstring);
            if(jsonobj != null) {
                // getDouble throws if a key is missing or not numeric; fields assigned before that
                // key keep their new values, and the rest keep their old ones.
                currTemperature = jsonobj.getDouble("curT");
                currHumidity   = jsonobj.getDouble("curH");
                currDewPoint    = jsonobj.getDouble("curDP");
                currPressure    = jsonobj.getDouble("curP");

                high24Temperature = jsonobj.getDouble("high24T");
                high24Humidity    = jsonobj.getDouble("high24H");
                high24DewPoint    = jsonobj.getDouble("high24DP");
                high24Pressure    = jsonobj.getDouble("high24P");

                low24Temperature  = jsonobj.getDouble("low24T");
                low24Humidity     = jsonobj.getDouble("low24H");
                low24DewPoint     = jsonobj.getDouble("low24DP");
                low24Pressure     = jsonobj.getDouble("low24P");

                avg24Temperature  = jsonobj.getDouble("avg24T");
                avg24Humidity     = jsonobj.getDouble("avg24H");
                avg24DewPoint     = jsonobj.getDouble("avg24DP");
                avg24Pressure     = jsonobj.getDouble("avg24P");

                // Reached only after every getDouble above succeeded.
                IsValid_BMPebble27   = true;
            }
        } catch (Exception ex) {
            // A failure here is only printed; the caller still receives the object from
            // super.fromJSON, or null if the base parser itself threw.
            ex.printStackTrace();
            msg.concat("Exception: ");
            ex.getMessage();
        }

        return(jsonobj);
    }

    public double getAverage24DewPoint(String units) {
        // Fahrenheit is computed inline as C*1.8+32, e.g. 10.0 becomes 50.0; a null units argument
        // throws NullPointerException.
        boolean isF = units.matches(UNITSF);
        return (isF?(avg24DewPoint*1.8+32):avg24DewPoint);
    }

    public double getAverage24Humidity() {
        return (avg24Humidity);
    }

    public double getAverage24Pressure() {
        return (avg24Pressure);
    }

    public double getAverage24Temperature(String units) {
        boolean isF = units.matches(UNITSF);
        return (isF?(avg24Temperature*1.8+32):avg24Temperature);
    }

    public double getCurrentDewPoint(String units) {
        boolean isF = units.matches(UNITSF);
        return (isF?(currDewPoint*1.8+32):currDewPoint);
    }

    public double getCurrentHumidity() {
        return (currHumidity);
    }

    public double getCurrentPressure() {
        return (currPressure);
    }

    public double getCurrentTemperature(String units) {
        boolean isF = units.matches(UNITSF);
        return (isF?(currTemperature*1.8+32):currTemperature);
    }

    public double getHighest24DewPoint(String units) {
        boolean isF = units.matches(UNITSF);
        return (isF?(high24DewPoint*1.8+32):high24DewPoint);
    }

    public double getHighest24Humidity() {
        return (high24Humidity);
    }

    public double getHighest24Pressure() {
        return (high24Pressure);
    }

    public double getHighest24Temperature(String units) {
        boolean isF = units.matches(UNITSF);
        return (isF?(high24Temperature*1.8+32):high24Temperature);
    }

    public double getLowest24DewPoint(String units) {
        boolean isF = units.matches(UNITSF);
        return (isF?(low24DewPoint*1.8+32):low24DewPoint);
    }

    public double getLowest24Humidity() {
        return (low24Humidity);
    }

    public double getLowest24Pressure() {
        return (low24Pressure);
    }

    public double getLowest24Temperature(String units) {
        boolean isF = units.matches(UNITSF);
        return (isF?(low24Temperature*1.8+32):low24Temperature);
    }

    public int getNumBreach() {
        return(numBreach);
    }

    public int getRefInt2() {
        return(refInt2);
    }

    public String getTempUnits() {
        // Follows the shared LTA.isHidden flag through isInFahrenheit, not the device's own mode
        // byte.
        return(isInFahrenheit() ? UNITSF : UNITSC);
    }

    public double getUserInput() {
        return (refInt2);
    }

    public boolean isInAeroplaneMode() {
        // When mode comes from scanData[15], a signed byte from -128 to 127, only the values 5 and
        // 105 give true; for example -95 % 100 is -95.
        return (mode % 100) == 5;
    }

    public boolean isInFahrenheit() {
        // The same LTA.isHidden flag is tested directly by both view methods to pick temperature
        // units.
        return(LTA.isHidden);
    }

    @Override
    public String toJSON()
    {
        StringBuilder overall; // output string

        overall = new StringBuilder(1000);

        // Each appended entry begins with a comma, so this relies on super.toJSON() ending right
        // after its last member; the keys match the ones fromJSON reads.
        overall.append(super.toJSON());

        // Format to always have decimal point in output

        overall.append(String.format(LTA.jsonLocale, ",\n\"curT\":%.1f", currTemperature));
        // %.1f rounds to one decimal, so a computed dew point of 9.2702 is written as 9.3.
        // LTA.jsonLocale, rather than the default locale, fixes the decimal separator.
        overall.append(String.format(LTA.jsonLocale, ",\n\"curH\":%.1f", currHumidity));
        overall.append(String.format(LTA.jsonLocale, ",\n\"curDP\":%.1f", currDewPoint));
        overall.append(String.format(LTA.jsonLocale, ",\n\"curP\":%.1f", currPressure));

        overall.append(String.format(LTA.jsonLocale, ",\n\"high24T\":%.1f", high24Temperature));
        overall.append(String.format(LTA.jsonLocale, ",\n\"high24H\":%.1f", high24Humidity));
        overall.append(String.format(LTA.jsonLocale, ",\n\"high24DP\":%.1f", high24DewPoint));
        overall.append(String.format(LTA.jsonLocale, ",\n\"high24P\":%.1f", high24Pressure));

        overall.append(String.format(LTA.jsonLocale, ",\n\"low24T\":%.1f", low24Temperature));
        overall.append(String.format(LTA.jsonLocale, ",\n\"low24H\":%.1f", low24Humidity));
        overall.append(String.format(LTA.jsonLocale, ",\n\"low24DP\":%.1f", low24DewPoint));
        overall.append(String.format(LTA.jsonLocale, ",\n\"low24P\":%.1f", low24Pressure));

        overall.append(String.format(LTA.jsonLocale, ",\n\"avg24T\":%.1f", avg24Temperature));
        overall.append(String.format(LTA.jsonLocale, ",\n\"avg24H\":%.1f", avg24Humidity));
        overall.append(String.format(LTA.jsonLocale, ",\n\"avg24DP\":%.1f", avg24DewPoint));
        overall.append(String.format(LTA.jsonLocale, ",\n\"avg24P\":%.1f", avg24Pressure));

        return(overall.toString());
    }

    @Override
    public void updateDeviceListItem(TabPageGroupFragment data, ViewGroup item) {
        // The base class fills its shared row fields first; this method then overrides the type
        // label and the sensor values.
        super.updateDeviceListItem(data, item);

        String msg = String.format("%s.updateDeviceListItem", MODULE);

        try {
            TextView textItem = item.findViewById(R.id.tvDeviceType);
            textItem.setText(MODULEname);
            LTA.setTopDrawable(textItem, LTA.colorHelper.sensorPurpleDrawable32);

            // Raw data as JSON
            TextView tvJSON = item.findViewById(R.id.tvJSON);
            // The row stores the full JSON text even though that view stays hidden.
            tvJSON.setVisibility(View.GONE);
            tvJSON.setText(toJSON());

            TextView tvCurrentTemp = item.findViewById(R.id.tvTemperature);
            TextView tvCurrentHumidity = item.findViewById(R.id.tvHumidity);
            TextView tvDewpointValue = item.findViewById(R.id.tvDewpoint);
            TextView tvDewpointCalcValue = item.findViewById(R.id.tvDewpointCalc);
            TextView tvCurrentPressure = item.findViewById(R.id.tvPressure);

            tvCurrentPressure.setVisibility(View.VISIBLE);
            tvCurrentTemp.setVisibility(View.VISIBLE);
            String unit;
            // The list row converts with UnitConverter.toFahrenheit, whereas the getters convert
            // with their own inline formula.
            if (LTA.isHidden) {
               unit = myR.getString(R.string.units_temp_fahrenheit);
               tvCurrentTemp.setText(String.format(LTA.locale,"%.1f%s", UnitConverter.toFahrenheit(currTemperature), unit));
               tvDewpointValue.setText(String.format(LTA.locale,"%.1f%s", UnitConverter.toFahrenheit(currDewPoint), unit));
            } else {
               unit = myR.getString(R.string.units_temp_celsius);
               tvCurrentTemp.setText(String.format(LTA.locale,"%.1f%s", currTemperature, unit));
               tvDewpointValue.setText(String.format(LTA.locale,"%.1f%s", currDewPoint, unit));
            }

            tvCurrentHumidity.setVisibility(View.VISIBLE);
            // %s prints the double through its default toString, not locale-formatted with one
            // decimal like the temperatures.
            tvCurrentHumidity.setText(String.format("%s%s", getCurrentHumidity(),"%"));

            tvDewpointValue.setVisibility(View.VISIBLE);
            // The row hides the calculated dew point view; the dew point shown above is already
            // derived locally.
            tvDewpointCalcValue.setVisibility(View.GONE);

            tvCurrentPressure.setVisibility(View.VISIBLE);
            // The detail view shows pressure with one decimal; here the raw double text is
            // followed by " hPa".
            tvCurrentPressure.setText(String.format("%s%s", getCurrentPressure(), " hPa"));
        } catch (Exception ex) {
            ex.printStackTrace();
            msg.concat("Exception: ");
            ex.getMessage();
        }
    }

    public void updateViewGroupForDetails(ViewGroup item) {
        String msg = String.format("%s.updateViewGroupForDetails", MODULE);

        String units;
        String dist_units;
        // Units labels come from string resources; the temperature getters below convert only when
        // this text matches UNITSF.
        if (LTA.isHidden) {
            units      = myR.getString(R.string.units_temp_fahrenheit);
            dist_units = myR.getString(R.string.units_dist_ft);
        } else {
            units      = myR.getString(R.string.units_temp_celsius);
            dist_units = myR.getString(R.string.units_dist_m);
        }

        LinearLayout temperatureMainBox = item.findViewById(R.id.temperature_main_box_v27);
        LinearLayout pressureMainBox = item.findViewById(R.id.pressure_main_box_v27);
        LinearLayout temperaturemMinmaxBox = item.findViewById(R.id.minmax_main_box);
        LinearLayout humidityMainBox = item.findViewById(R.id.humidity_main_box_v27);
        LinearLayout dewPointMainBox = item.findViewById(R.id.dewpoint_main_box_v27);

        // Box visibility changes only for version 0x1B; for other versions the layout keeps
        // whatever it already shows.
        if(version == 0x1B) {   // Pebble 27
            temperatureMainBox.setVisibility(View.VISIBLE);
            temperaturemMinmaxBox.setVisibility(View.GONE);
            pressureMainBox.setVisibility(View.VISIBLE);
            humidityMainBox.setVisibility(View.VISIBLE);
            dewPointMainBox.setVisibility(View.VISIBLE);
        }

        TextView tvDeviceName      = item.findViewById(R.id.tvDeviceName);
        TextView tvDeviceType      = item.findViewById(R.id.tvDeviceType);
        TextView tvDetailsLeft     = item.findViewById(R.id.tvDetailsLeft);
        TextView tvDetailsRight    = item.findViewById(R.id.tvDetailsRight);

        TextView tvUnitsTemp       = item.findViewById(R.id.unitsForTempDeviceInfo);


        TextView tvCurrentTemp     = item.findViewById(R.id.tempValue_for_main_v27);
        TextView tvCurrentHumidity = item.findViewById(R.id.humValue_main_v27);
        TextView tvCurrentPressure = item.findViewById(R.id.pressureValue_for_main_27);
        TextView tvCurrentDewP     = item.findViewById(R.id.dewpValue_for_main_v27);

        TextView tv24HightTemp     = item.findViewById(R.id.high24TempValue);
        TextView tv24AvgTemp       = item.findViewById(R.id.avg24TempValue);
        TextView tv24LowTemp       = item.findViewById(R.id.low24TempValue);

        TextView tv24HightHum      = item.findViewById(R.id.high24HumValue);
        TextView tv24AvgHum        = item.findViewById(R.id.avg24HumValue);
        TextView tv24LowHum        = item.findViewById(R.id.low24HumValue);

        TextView tv24HightDewP     = item.findViewById(R.id.high24DewpValue);
        TextView tv24AvgDewP       = item.findViewById(R.id.avg24DewpValue);
        TextView tv24LowDewP       = item.findViewById(R.id.low24DewpValue);

        TextView tv24HightPress    = item.findViewById(R.id.high24PressValue);
        TextView tv24AvgPress      = item.findViewById(R.id.avg24PressValue);
        TextView tv24LowPress      = item.findViewById(R.id.low24PressValue);

        //Assign received info to user_interface
        tvDeviceName.setText(getName());
        tvDeviceType.setText(MODULEname);

        // Reference values, logging interval and log count are shown unformatted for diagnostics.
        tvDetailsLeft.setText("Addr : "     + getAddress() +
                "\nClassID : "        + refByte +
                "\nRefInt4 : " + refInt4 +
                "\nLog interval : " + getLoggingInterval() + " s" +
                "\nLog count : "   + getLogCount());

        tvDetailsRight.setText("Signal : "    + (int) rssi+"dB" +
                "\nBattery : "    + battery+"%" +
                "\nVersion : "    + (int) version +
                "\nMode : " + (int) mode +
                "\nBreach count : "   + getNumBreach());

        // This label reads the device mode (e.g. 105 gives "Fahrenheit"), while the values below
        // follow LTA.isHidden, so the two can disagree.
        tvUnitsTemp.setText(getMode() > 100? "Fahrenheit" : "Celsius");

        tvCurrentTemp.setText(String.format(LTA.locale,"%.1f%s",getCurrentTemperature(units),units));
        tv24HightTemp.setText(String.format(LTA.locale,"%.1f%s",getHighest24Temperature(units),units));
        tv24AvgTemp.setText(String.format(LTA.locale,"%.1f%s",getAverage24Temperature(units),units));
        tv24LowTemp.setText(String.format(LTA.locale,"%.1f%s",getLowest24Temperature(units),units));

        // Pressure is filled only for version 0x1B, humidity and dew point for 0x1B or 0x17; views
        // for other versions keep their previous text.
        if (version == 0x1B) {
            tvCurrentPressure.setText(String.format(LTA.locale,"%.1f%s",getCurrentPressure()," hPa"));
            tv24HightPress.setText(String.format(LTA.locale,"%.1f%s",getHighest24Pressure()," hPa"));
            tv24AvgPress.setText(String.format(LTA.locale,"%.1f%s",getAverage24Pressure()," hPa"));
            tv24LowPress.setText(String.format(LTA.locale,"%.1f%s",getLowest24Pressure()," hPa"));
        }

        if (version == 0x1B || version == 0x17) {
            tvCurrentHumidity.setText(String.format(LTA.locale,"%.1f%s",getCurrentHumidity(),"%"));
            tvCurrentDewP.setText(String.format(LTA.locale,"%.1f%s",getCurrentDewPoint(units),units));

            tv24HightHum.setText(String.format(LTA.locale,"%.1f%s",getHighest24Humidity(),"%"));
            tv24AvgHum.setText(String.format(LTA.locale,"%.1f%s",getAverage24Humidity(),"%"));
            tv24LowHum.setText(String.format(LTA.locale,"%.1f%s",getLowest24Humidity(),"%"));

            tv24HightDewP.setText(String.format(LTA.locale,"%.1f%s",getHighest24DewPoint(units),units));
            tv24AvgDewP.setText(String.format(LTA.locale,"%.1f%s",getAverage24DewPoint(units),units));
            tv24LowDewP.setText(String.format(LTA.locale,"%.1f%s",getLowest24DewPoint(units),units));
        }
    }

    //region updateWithData
    @Override
    public void updateWithData(long ts, int stats, String type, byte[] scanData, byte[] advData) {
        // The base class runs first, so the fields assigned below overwrite anything it set from
        // the same bytes.
        super.updateWithData(ts, stats, type, scanData, advData);

        String msg = String.format("%s.updateWithData", MODULE);

        // Worked case: byte 95 gives 100-(5*3)=85 and byte 100 gives 100; bytes below 67 give
        // negative values (66 gives -2).
        battery       = 100 - (100 - scanData[4]) * 3;

        // Bytes 5 and 6 hold the logging interval, which the detail view labels in seconds.
        loggingInterval    =  convertToInt16(scanData[5], scanData[6]);

        // Readings arrive as integer tenths, so a raw 215 becomes 21.5; the cast to double before
        // dividing keeps the fraction.
        currTemperature       = (double)convertToInt16(scanData[9], scanData[10])/10;
        currHumidity          = (double)convertToInt16(scanData[11], scanData[12])/10;
        currPressure          = (double)convertToInt16(scanData[13], scanData[14])/10;
        // Dew points are computed from the decoded temperature and humidity rather than read from
        // the packet.
        currDewPoint          = calcDewPoint(currTemperature,currHumidity);

        // Raw mode byte; isInAeroplaneMode and the detail units label both derive from it.
        mode    = scanData[15];
        numBreach          = convertToInt8(scanData[16]);

        // Advertisement layout: pressure high, average and low in 3..8, refInt2 in 9..10,
        // temperature and humidity pairs in 11..22, and reference fields in 23..27.
        high24Pressure     = (double)convertToInt16(advData[3],  advData[4])/10;
        avg24Pressure      = (double)convertToInt16(advData[5],  advData[6])/10;
        low24Pressure      = (double)convertToInt16(advData[7],  advData[8])/10;

        refInt2            = convertToInt16(advData[9],advData[10]);


        high24Temperature  = (double)convertToInt16(advData[11],advData[12])/10;
        high24Humidity     = (double)convertToInt16(advData[13],advData[14])/10;
        high24DewPoint     = calcDewPoint(high24Temperature,high24Humidity);

        low24Temperature   = (double)convertToInt16(advData[15],advData[16])/10;
        low24Humidity      = (double)convertToInt16(advData[17],advData[18])/10;
        low24DewPoint      = calcDewPoint(low24Temperature,low24Humidity);

        avg24Temperature   = (double)convertToInt16(advData[19],advData[20])/10;
        avg24Humidity      = (double)convertToInt16(advData[21],advData[22])/10;
        avg24DewPoint      = calcDewPoint(avg24Temperature,avg24Humidity);

        // refInt4 joins four bytes big-endian; masking each with 0xff stops sign extension, so
        // bytes 00 00 01 80 give 384 rather than a value with all high bits set.
        refByte            = convertToUInt8(advData[23]);
        refInt4            = (advData[24] & 0xff) << 24 | (advData[25] & 0xff) << 16 | (advData[26] & 0xff) << 8 | (advData[27] & 0xff);

        // Recomputed on every update after all other fields have been assigned.
        referenceDate      = getReferenceDate();
    }
    //endregion

    //endregion

}
