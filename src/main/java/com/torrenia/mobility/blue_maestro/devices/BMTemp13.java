/*
 * Decodes a temperature sensor's two advertisement byte arrays into current and lowest
 * temperature, mode and breach count. It saves those temperatures to JSON and reads them back, and
 * shows them in list and detail views. updateWithData fills the fields. toJSON and fromJSON add
 * the keys curT and lowT to the superclass JSON, and the view methods read these fields plus
 * inherited ones such as LTA, myR, version and mode. Getters return the stored value, or convert
 * it with F = C * 1.8 + 32 when the caller's unit string matches UNITSF.
 */
package com.torrenia.mobility.blue_maestro.devices;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.torrenia.mobility.levmobility.TabPageGroupFragment;
import com.torrenia.mobility.trustedelderlycare.R;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The BlueMaestro temperature device, model 13.
 */
public class BMTemp13 extends BMDevice {

  public final String MODULE = "BMTemp13";
  public final String MODULEname = "BM_T_13";

  /**
   * Both unit strings are also used as regex patterns by String.matches, and they hold no
   * metacharacters, so a unit argument matches only when it equals one of them exactly.
   */
  public static final String UNITSF = "\u00ba F";
  public static final String UNITSC = "\u00ba C";

  /**
   * Temperatures are stored unconverted, to one decimal of resolution as decoded in
   * updateWithData; the getters convert them on each read.
   */
  private double currTemperature, lowTemperature;
  private double avg24Temperature, low24Temperature, high24Temperature;
  private double highTemperature;
  private int numBreach;
  public boolean IsValid_BMTemp13 = false;

  /**
   * Captures a signed number with exactly one decimal after a leading T; for "T-12.5" group 1 is
   * "-12.5".
   */
  private static final Pattern burst_pattern =
    Pattern.compile("T(-?[0-9]+\\.[0-9])");

  public BMTemp13() {
    super();
  }

  public BMTemp13(BluetoothDevice dev, byte ver) {
    super(dev, ver);
  } // constructor

  @Override
  public JSONObject fromJSON(String buf) {
    JSONObject jo = null;
    String mf = String.format("%s.fromJSON", MODULE);

    try {
      // A null from the superclass means the buffer could not be read, so null is returned and no
      // field here is touched.
      jo = super.fromJSON(buf);
      if (jo == null)
        return(null);
      // getDouble throws when a key is missing, so the validity flag below is set only when both
      // curT and lowT were read.
      currTemperature = jo.getDouble("curT");
      lowTemperature = jo.getDouble("lowT");
      IsValid_BMTemp13 = true;
    } catch (Exception e) {
      e.printStackTrace();
      mf.concat("Exception: ");
      e.getMessage();
    }
    return(jo);
  } // fromJSON

  public double getAverage24Temperature(String units) {
    // Any unit other than an exact UNITSF match, UNITSC included, returns Celsius; a null unit
    // throws. For example, a stored 20.0 returns 68.0 in Fahrenheit.
    if (units.matches(UNITSF))
      return((avg24Temperature * 1.8) + 32);
    else
      return(avg24Temperature);
  } // getAverage24Temperature

  public double getCurrentTemperature(String units) {
    if (units.matches(UNITSF))
      return((currTemperature * 1.8) + 32);
    else
      return(currTemperature);
  } // getCurrentTemperature

  public double getHighest24Temperature(String units) {
    if (units.matches(UNITSF))
      return((high24Temperature * 1.8) + 32);
    else
      return(high24Temperature);
  } // getHighest24Temperature

  public double getHighestTemperature(String units) {
    if (units.matches(UNITSF))
      return((highTemperature * 1.8) + 32);
    else
      return(highTemperature);
  } // getHighestTemperature

  public double getLowest24Temperature(String units) {
    if (units.matches(UNITSF))
      return((low24Temperature * 1.8) + 32);
    else
      return(low24Temperature);
  } // getLowest24Temperature

  public double getLowestTemperature(String units) {
    if (units.matches(UNITSF))
      return((lowTemperature * 1.8) + 32);
    else
      return(lowTemperature);
  } // getLowestTemperature

  public int getNumBreach() {
    return(numBreach);
  } // getNumBreach

  public String getTempUnits() {
    return((isInFahrenheit()) ? UNITSF : UNITSC);
  } // getTempUnits

  public boolean isInAeroplaneMode() {
    // Only the last two decimal digits of mode are tested, so both 5 and 105 count as aeroplane
    // mode.
    return((mode % 100) == 5);
  } // isInAeroplaneMode

  public boolean isInFahrenheit() {
    // The Fahrenheit choice follows the shared LTA.isHidden flag, which both view methods also
    // test.
    return(LTA.isHidden);
  } // isInFahrenheit

  @Override
  public String toJSON() {
    StringBuilder sb = new StringBuilder(1000);
    // Each key is prefixed with a comma and newline, so it follows straight on from the superclass
    // text. %.1f rounds, so 21.46 is written as 21.5, and fromJSON reads that rounded value back.
    sb.append(super.toJSON())
      .append(String.format(LTA.formatLocale, ",\n\"curT\":%.1f", currTemperature))
      .append(String.format(LTA.formatLocale, ",\n\"lowT\":%.1f", lowTemperature));
    return(sb.toString());
  } // toJSON

  /**
   * Updates a device list item with current telemetry data.
   */
  @Override
  public void updateDeviceListItem(TabPageGroupFragment gi, ViewGroup vg) {
    super.updateDeviceListItem(gi, vg);
    String mf = String.format("%s.updateDeviceListItem", MODULE);

    try {
      TextView tv = vg.findViewById(R.id.tvDeviceType);
      tv.setText("BM_T_13");
      LTA.setTopDrawable(tv, LTA.colorHelper.sensorRedDrawable32);

      // The JSON text is put into a hidden view rather than shown.
      tv = vg.findViewById(R.id.tvJSON);
      tv.setVisibility(View.GONE);
      tv.setText(toJSON());

      TextView temperatureTV = vg.findViewById(R.id.tvTemperature);
      TextView humidityTV = vg.findViewById(R.id.tvHumidity);
      TextView dewpointTV = vg.findViewById(R.id.tvDewpoint);
      dewpointTV.setVisibility(View.GONE);
      TextView dewpointCalcTV = vg.findViewById(R.id.tvDewpointCalc);
      dewpointCalcTV.setVisibility(View.GONE);
      TextView pressureTV = vg.findViewById(R.id.tvPressure);
      pressureTV.setVisibility(View.GONE);

      temperatureTV.setVisibility(View.VISIBLE);
      // When the flag is set, currTemperature is converted before display; otherwise the stored
      // value is shown with the Celsius label.
      if (LTA.isHidden) {
        String unit = myR.getString(R.string.units_temp_fahrenheit);
        double f2c = UnitConverter.toFahrenheit(currTemperature);
        temperatureTV.setText(String.format(LTA.locale, "%.1f%s", f2c, unit));
      } else {
        String unit = myR.getString(R.string.units_temp_celsius);
        temperatureTV.setText(String.format(LTA.locale, "%.1f%s", currTemperature, unit));
      }

      humidityTV.setVisibility(View.GONE);
      dewpointTV.setVisibility(View.GONE);
      dewpointCalcTV.setVisibility(View.GONE);
      pressureTV.setVisibility(View.GONE);

    } catch (Exception e) {
      e.printStackTrace();
      mf.concat("Exception: ");
      e.getMessage();
    }
  } // updateDeviceListItem

  /**
   * Updates the main box of a details view group with
   * data transmitted by this device.
   */
  public void updateViewGroupForDetails(ViewGroup vg) {
    String mf = String.format("%s.updateViewGroupForDetails", MODULE);
    // This resource string is later passed to getCurrentTemperature and getLowestTemperature,
    // which convert only if it equals UNITSF exactly.
    String unit = (LTA.isHidden) ? myR.getString(R.string.units_temp_fahrenheit) : myR.getString(R.string.units_temp_celsius);

    LinearLayout temperatureLayout = vg.findViewById(R.id.temperature_main_box_v27);
    LinearLayout tempminmaxLayout = vg.findViewById(R.id.minmax_main_box);
    LinearLayout pressureLayout = vg.findViewById(R.id.pressure_main_box_v27);
    LinearLayout humidityLayout = vg.findViewById(R.id.humidity_main_box_v27);
    LinearLayout dewpointLayout = vg.findViewById(R.id.dewpoint_main_box_v27);

    temperatureLayout.setVisibility(View.VISIBLE);
    tempminmaxLayout.setVisibility(View.GONE);
    pressureLayout.setVisibility(View.GONE);
    humidityLayout.setVisibility(View.GONE);
    dewpointLayout.setVisibility(View.GONE);

    TextView nameTV = vg.findViewById(R.id.tvDeviceName);
    TextView typeTV = vg.findViewById(R.id.tvDeviceType);
    TextView detailsLeftTV = vg.findViewById(R.id.tvDetailsLeft);
    TextView detailsRightTV = vg.findViewById(R.id.tvDetailsRight);
    TextView unitsForBMDeviceInfoTV = vg.findViewById(R.id.unitsForTempDeviceInfo);

    TextView tv = vg.findViewById(R.id.tempValue_for_main_v27);
    TextView humValueTV = vg.findViewById(R.id.humValue_main_v27);
    humValueTV.setVisibility(View.GONE);
    TextView pressValueTV = vg.findViewById(R.id.pressureValue_for_main_27);
    pressValueTV.setVisibility(View.GONE);
    TextView dewpVauleTV = vg.findViewById(R.id.dewpValue_for_main_v27);
    dewpVauleTV.setVisibility(View.GONE);
    TextView tempAgeTV = vg.findViewById(R.id.tvTempAge);
    TextView temp24LowTextTV = vg.findViewById(R.id.low24TempValue);
    TextView tempMinMaxAgeTV = vg.findViewById(R.id.minmax_age_label);
    TextView temp24LowTV = vg.findViewById(R.id.lowestTempValue);

    nameTV.setText(getName());
    typeTV.setText("BM_T_13");

    StringBuilder sb = new StringBuilder("");
    sb.append("Addr : ").append(getAddress()).append("\n")
      .append("ClassID : ").append(refByte).append("\n")
      .append("RefInt4 : ").append(refInt4).append("\n")
      .append("Log interval : ").append(getLoggingInterval()).append(" s").append("\n")
      .append("Log count : ").append(logCount);

    detailsLeftTV.setText(sb.toString());

    sb.setLength(0);
    sb.append("Signal : ").append((int) rssi).append("dB").append("\n")
      .append("Battery : ").append(battery).append("%").append("\n")
      .append("Version : ").append((int) version).append("\n")
      .append("Mode : ").append((int) mode).append("\n")
      .append("Breach count : ").append(getNumBreach());
    detailsRightTV.setText(sb.toString());

    // The label is taken from the device's own mode: 105 gives Fahrenheit, and 5 or exactly 100
    // gives Celsius.
    unitsForBMDeviceInfoTV.setText(getMode() > 100 ? "Fahrenheit" : "Celsius");

    tv.setText(String.format(LTA.locale, "%.1f%s", getCurrentTemperature(unit), unit));

    String temp;

    int ver = version;
    // This is the logged span in seconds; 720 entries at a 10 s interval give 7200 s.
    int timespan = (logCount * loggingInterval);

    // The last-24-hours block and its low row are filled only for version 13; other versions leave
    // those views as they were.
    if (ver == 13) {
      LinearLayout low24Layout = vg.findViewById(R.id.llTempLast24Hours);
      low24Layout.setVisibility(View.VISIBLE);
      TableRow trHigh = vg.findViewById(R.id.trTempHigh);
      trHigh.setVisibility(View.GONE);
      TableRow trAvg = vg.findViewById(R.id.trTempAvg);
      trAvg.setVisibility(View.GONE);
      TableRow trLow = vg.findViewById(R.id.trTempLow);
      trLow.setVisibility(View.VISIBLE);

      // The thresholds pick the coarsest unit that still reads sensibly, and integer division
      // truncates. For example, 7200 s gives "Last 120 minutes", 86400 s gives "Last 24 hours",
      // and 500000 s gives "Last 5 days".
      if (timespan <= (2 * 60))    // 2 min
        temp = String.format(Locale.UK, "Last %d seconds", timespan);
      else if (timespan <= (120 * 60)) // 120 min
        temp = String.format(Locale.UK, "Last %d minutes", timespan / 60);
      else if (timespan <= (120 * 3600)) // 120 hours
        temp = String.format(Locale.UK, "Last %d hours", timespan / 3600);
      else // days
        temp = String.format(Locale.UK, "Last %d days", timespan / (24 * 3600));

      tempMinMaxAgeTV.setText(temp);
      tempAgeTV.setText(temp);
      // Locale.UK fixes the decimal point here, while the main value above uses LTA.locale.
      temp = String.format(Locale.UK, "%.1f", getLowestTemperature(unit));
      temp += unit;
      temp24LowTV.setText(temp);
      temp24LowTextTV.setText(temp);
    }
  } // updateViewGroupForDetails

  /**
   * Updates the telemetry fields from the two advertisement data sets.
   */
  @Override
  public void updateWithData(long crc32, int majVer, String addr, byte data[], byte data2[]) {
    super.updateWithData(crc32, majVer, addr, data, data2);
    String mf = String.format("%s.updateWithData", MODULE);

    // The battery is scaled so that each point below 100 in the raw byte costs three percent; a
    // raw 95 gives 85. Raw values below 67 give a negative result.
    battery = (100 - (100 - data[4]) * 3);

    /* user log interval in seconds */
    loggingInterval = convertToUInt16(data[5], data[6]);

    // The raw signed 16-bit value is in tenths of a degree, so a raw 235 becomes 23.5. data must
    // hold at least 13 bytes and data2 at least 10, or indexing throws.
    currTemperature = (double) convertToInt16(data[9], data[10]) / 10;

    // The byte is signed, so raw values above 127 become negative modes.
    mode = data[11];

    // The breach count is read as a single signed byte.
    numBreach = convertToInt8(data[12]);

    // The lowest temperature uses the same tenths encoding as the current one, taken from the
    // second data set.
    lowTemperature = (double) convertToInt16(data2[3], data2[4]) / 10;
    refByte = convertToUInt8(data2[5]);
    // The four bytes are assembled big-endian. The 0xFF masks stop sign extension of each byte, so
    // bytes 00 00 01 02 give 258.
    refInt4 = ((data2[6] & 0xFF) << 24) |
      ((data2[7] & 0xFF) << 16) |
      ((data2[8] & 0xFF) << 8) |
      ((data2[9] & 0xFF));
  } // updateWithData
} // class BMTemp13
