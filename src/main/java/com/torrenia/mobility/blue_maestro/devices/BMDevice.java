/*
 * Holds the state shared by every Blue Maestro device parsed from BLE scans: address, name, rssi,
 * battery, counters, mode and scan timestamp. Subclasses call updateWithData here before decoding
 * their own bytes. setAddress turns the MAC into numeric sensor ids. toJSON and fromJSON
 * round-trip the common fields as a brace-less key list. The set_tv methods and
 * updateDeviceListItem write these values into a list row. Both constructors read
 * LocaleHelper.appContext and cast its application to Lev_ThisApplication, so that context must be
 * set first.
 */
package com.torrenia.mobility.blue_maestro.devices;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrenia.mobility.levmobility.TabPageGroupFragment;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedelderlycare.R;

import app.database.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.helpers.LocaleHelper;

import org.json.JSONObject;

public class BMDevice
{
    public final String MODULEname = "BM_OTHER";

    public final String MODULE = "BlueMaestro.BMDevice";

    public Context MyContext;
    public Resources myR;
    public Lev_ThisApplication LTA;
    public DateUtils u;

    /**
     * Boxed, so it is null until updateWithData, fromJSON or formatScanTimestamp sets it.
     */
    public Long TimestampUTC_ms;
    public long SensorID;
    /**
     * SensorID is the MAC read as a 48-bit number, and FullSensorID adds BMSigID in bits 48 and
     * up.
     */
    public long FullSensorID;

    public byte rssi;
    public String name;
    public String address;
    public String referenceDate;

    public int BMSigID;
    public String BMSigIDstrx;
    public byte version;
    public int battery;
    public int loggingInterval;
    public int bondState;
    public int logCount;
    public int refByte=0;
    public int refInt4=0;
    public byte mode=0;
    public BluetoothDevice device;
    public boolean isDownloadReady;

    /**
     * Set to true only by a successful fromJSON.
     */
    public boolean IsValid_BMDevice = false;

    @SuppressLint("MissingPermission")
    public BMDevice(BluetoothDevice device, byte version)
    {
        this.device = device;
        this.name = device.getName();
        this.version = version;
        bondState = device.getBondState();
        mode=0;
        // setAddress runs here so SensorID and FullSensorID exist from construction; the no-arg
        // constructor leaves address null.
        this.setAddress(device.getAddress());
        MyContext = LocaleHelper.appContext;
        myR = MyContext.getResources();
        LTA = (Lev_ThisApplication) MyContext.getApplicationContext();
        u = LTA.dateUtils;
    }//public BMDevice(BluetoothDevice device, byte version)

    public BMDevice()
    {
        MyContext = LocaleHelper.appContext;
        myR = MyContext.getResources();
        LTA = (Lev_ThisApplication) MyContext.getApplicationContext();
        u = LTA.dateUtils;
    }

    public String classID()
    {
        return "Class ID : " + refByte;
    }

    /**
     * Big-endian pair, first byte high: 0x01,0x2C gives 300, and 0xFF,0xFE gives 65534, which is
     * above 32768 and so becomes -2.
     */
    public static int convertToInt16(byte data0, byte data1)
    {
        int i, result;
        i = ((int) data0 & 0x000000ff) * 256 + ((int) data1 & 0x000000ff);

        if (i > 32768)
        {
            result = i - 65536;
        }
        else
        {
            result = i;
        }

        return result;
    }

    /**
     * Returns the byte as unsigned, 0..255.
     */
    public static int convertToInt8(byte data0)
    {
        int result = ((int) data0 & 0x000000ff);

        return result;
    }

    public static int convertToUInt16(byte data0, byte data1)
    {
        int i;
        // 0xFF,0xFE gives 65534; no sign adjustment is made.
        i = ((int) data0 & 0x000000ff) << 8 | ((int) data1 & 0x000000ff);

        return i;
    }

    public static int convertToUInt8(byte data0)
    {
        int result;
        // Adds 256 to negatives, so -1 becomes 255.
        result = (data0 < 0 ? data0 + 256 : data0);
        return result;
    }

    // Blue Maestro manufacturer data carries company id 0x0133 in bytes 1..2
    public static boolean isBMDevice(byte[] data)
    {
        // The low byte 0x33 comes before 0x01, and byte 0 is not checked.
        return data.length >= 3 && (data[1] & 0xff) == 0x33 && (data[2] & 0xff) == 0x01;
    }

    /**
     * Formats (end - start) * interval seconds as days, hours, minutes and seconds; start 0, end
     * 100 and interval 60 give 6000 s, so "D:0 H:1 M:40 S:0".
     */
    public String convertIntervalToDate(int start, int end, int interval){
        TimeUnit time = TimeUnit.SECONDS;
        long sumTime = (end - start) * interval;
        int days = (int) time.toDays(sumTime);
        long hours = time.toHours(sumTime) - (days *24L);
        long minutes = time.toMinutes(sumTime) - (time.toHours(sumTime)* 60);
        long seconds = time.toSeconds(sumTime) - (time.toMinutes(sumTime) *60);

        String nextLogDate =  "D:" + days + " H:" + hours +" M:" + minutes + " S:" + seconds;
        return nextLogDate;
    }

    public String formatScanTimestamp(Long PressTimestamp_UTC_ms, boolean showTime)
    {
        // A stored timestamp under 1000 ms counts as unset and is replaced for good by the given
        // fallback, so later calls keep the fallback even without one.
        if (this.TimestampUTC_ms == null) this.TimestampUTC_ms = 0L;
        if ((this.TimestampUTC_ms < 1000L) && (PressTimestamp_UTC_ms != null))
        {
            this.TimestampUTC_ms = PressTimestamp_UTC_ms;
        }

        // showTime picks DateUtils.formatNearOrFar with a time and a date pattern; otherwise the
        // short date-time form is used.
        return showTime ?
                u.formatNearOrFar(this.TimestampUTC_ms, "?????", "HH:mm:ss", "MMM dd EEE")
                : u.formatDateTimeShort(this.TimestampUTC_ms, "?????");
    }

    public void set_tvScanTimestamp(@NonNull TextView tvScanTimestamp,
                                    @Nullable Long PressTimestamp_UTC_ms,
                                    boolean showTime)
    {
        // formatScanTimestamp must run before the colour is chosen, since it may replace
        // TimestampUTC_ms, which getStatusForDuration then reads.
        tvScanTimestamp.setText(formatScanTimestamp(PressTimestamp_UTC_ms, showTime));
        tvScanTimestamp.setVisibility(View.VISIBLE);
        tvScanTimestamp.setTextColor(LTA.getStatusForDuration(this.TimestampUTC_ms));
    }

    public void set_tvName_tvAddr(@NonNull TextView tvName,
                                  @NonNull TextView tvAddr)
    {
        tvName.setVisibility(View.GONE);
        // The name view is hidden and the address view shows the address and name on two lines.
        tvAddr.setText(String.format("%s\n%s", this.getAddress(), this.getName()));
        tvAddr.setVisibility(View.VISIBLE);
    }

    public void set_tvBatt(@NonNull TextView tvBatt)
    {
        String txt = String.format(LTA.locale, "%d%%", battery);
        int bkgdColor;
        // A red background marks levels of 15 or less.
        bkgdColor = (battery > 15) ? LTA.colorTransparent : LTA.colorHelper.sosRedColor;

        Drawable icon;
        if ((battery >= 0) && (battery <= 100))
        {
            // Picks the highest band the level exceeds: 90 passes 85 and gets the 95 icon, while 2
            // or less gets the empty icon.
            icon = (battery > 97) ? LTA.colorHelper.battery100Drawable16 : (battery > 85) ? LTA.colorHelper.battery95Drawable16 :
                    (battery > 65) ? LTA.colorHelper.battery75Drawable16 : (battery > 35) ? LTA.colorHelper.battery50Drawable16 :
                            (battery > 15) ? LTA.colorHelper.battery25Drawable16
                                    : (battery > 2) ? LTA.colorHelper.battery5Drawable16 : LTA.colorHelper.battery0Drawable16;
        }
        else
        {
            // Out-of-range values show the empty or full icon, and unless showPercent is set the
            // text is clamped to 0% or 100%.
            if (battery < 0)
            {
                icon = LTA.colorHelper.battery0Drawable16;
                if (!LTA.currentState.showPercent)
                {
                    txt = "0%";
                }
            }
            else
            {
                icon = LTA.colorHelper.battery100Drawable16;
                if (!LTA.currentState.showPercent)
                {
                    txt = "100%";
                }
            }
        }

        tvBatt.setText(txt);
        LTA.applyDrawable(tvBatt, icon);
        tvBatt.setBackgroundColor(bkgdColor);
    }

    public void set_tvRssi(@NonNull TextView tvRssi)
    {
        byte _rssi = getRSSI();
        // An rssi of 0 means no reading, so the view is hidden.
        if (_rssi != 0)
        {
            // -50 dBm is above -58 and gets three bars; -80 gets one bar; -96 or less gets none.
            Drawable icon = (_rssi > -58) ? LTA.colorHelper.rssi3Drawable16
                    : (_rssi > -77) ? LTA.colorHelper.rssi2Drawable16
                    : (_rssi > -96) ? LTA.colorHelper.rssi1Drawable16 : LTA.colorHelper.rssi0Drawable16;

            tvRssi.setVisibility(View.VISIBLE);

            String txt = String.format(LTA.displayLocale, "%d dBm", _rssi);
            tvRssi.setText(txt);

            LTA.applyDrawable(tvRssi, icon);
        }
        else
        {
            tvRssi.setVisibility(View.GONE);
        }
    }


    public boolean equals(final Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof BMDevice))
        {
            return false;
        }
        final BMDevice peer = (BMDevice) obj;

        // Equality uses only the address, matching hashCode, so devices of different subclasses
        // with one address are equal; both need a non-null address.
        return address.equals(peer.address);
    }


    public JSONObject fromJSON(String sJSON)
    {
        String strx = String.format("%s.fromJSON", MODULE);
        JSONObject jsonObj = null;
        if (sJSON != null)
        {
            try
            {
                sJSON = sJSON.trim();
                if (sJSON.length() > 0)
                {
                    // Accepts a full object or the brace-less key list toJSON writes, wrapping the
                    // latter in braces.
                    jsonObj =
                            new JSONObject(
                                    sJSON.startsWith("{") ?
                                            sJSON : String.format("{\n%s\n}", sJSON));

                    // Every key is required; a missing one throws, so fields already assigned keep
                    // their new values while IsValid_BMDevice is not set.
                    this.rssi = (byte) jsonObj.getInt("rssi");
                    this.setAddress(jsonObj.getString("addr"));
                    this.name = jsonObj.getString("name");
                    this.BMSigID = jsonObj.getInt("sigID");

                    this.version = (byte) jsonObj.getInt("ver");

                    this.battery = jsonObj.getInt("bat_pc");
                    this.loggingInterval = jsonObj.getInt("logInterval_s");
                    this.logCount = jsonObj.getInt("logCount");
                    this.mode = (byte) jsonObj.getInt("mode");

                    this.refByte = jsonObj.getInt("refByte");
                    this.refInt4 = jsonObj.getInt("refInt4");

                    this.TimestampUTC_ms = jsonObj.getLong("ScanUTC_ms");

                    IsValid_BMDevice = true;

                }//if (sJSON.length() > 0)
            }//try
            catch (Exception e)
            {
                e.printStackTrace();
                strx.concat("Exception: ");
                e.getMessage();
            }
        }//if (sJSON != null)

        // Returns null for null or blank input; after a failed key lookup it returns the parsed
        // object anyway.
        return jsonObj;
    }//fromJSON

    public String getAddress()
    {
        return address;
    }

    public int getBMSigID()
    {
        return BMSigID;
    }

    public int getBatteryLevel()
    {
        return this.battery;
    }

    public int getBondState()
    {
        return this.bondState;
    }

    public long getFullSensorID()
    {
        return FullSensorID;
    }

    public String getLockedUnlocked()
    {
        // Uses the tens digit of mode: 25 gives 2 and is locked, 15 gives 1 and is unlocked, and a
        // negative mode gives a non-positive digit and is unlocked.
        if((mode % 100 / 10 ) > 1 )
        {
            return "Device Locked";
        }
        else{
            return "Device Unlocked";
        }

    }

    public int getLogCount()
    {
        return this.logCount;
    }

    public int getLoggingInterval()
    {
        return loggingInterval;
    }

    public byte getMode() {
        return mode;
    }

    public String getName()
    {
        return name;
    }

    public byte getRSSI()
    {
        return this.rssi;
    }

    /**
     * Decodes refInt4 as YYMMDDhhmm in the same way as the subclass versions, returning "null" for
     * zero or a failed parse.
     */
    public String getReferenceDate()
    {
        String num = String.valueOf(refInt4 & 0xFFFFFFFFL);
        String result = "null";
        long date = Long.parseLong(num);

        SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd HH:mm", Locale.UK);
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm", Locale.UK);

        if (num.length() <= 10)
        {
            if (date != 0)
            {
                long year = date / 100000000;
                year = year % 100;

                long month = date / 1000000;
                month = month % 100;

                long day = date / 10000;
                day = day % 100;

                long hour = date / 100;
                hour = hour % 100;

                long minute = date % 100;
                minute = minute % 100;


                String s = "" + year + "/" + month + "/" + day + " " + hour + ":" + minute;

                try
                {
                    Date date1 = format.parse(s);
                    result = outputFormat.format(date1);
                }
                catch (ParseException e)
                {
                }
            }
        }

        return result;

    }

    public int getRefByte() {
        return refByte;
    }

    public int getRefInt4() {
        return refInt4;
    }

    public long getSensorID()
    {
        return SensorID;
    }

    public byte getVersion()
    {
        return version;
    }

    /**
     * Keyed on address to agree with equals.
     */
    public int hashCode()
    {
        return address.hashCode();
    }

    public boolean isDownloadReady()
    {
        return isDownloadReady;
    }

    public void processCommand(String sCommand)
    {
        // Only a command that is "*nam" plus the rest of the line renames the device:
        // "*namKitchen" sets the name to "Kitchen"; anything else is ignored.
        Pattern pat = Pattern.compile("\\*nam(.*)");
        Matcher matcher = pat.matcher(sCommand);
        if (matcher.matches())
        {
            name = matcher.group(1);
        }
    }

    public void setAddress(String address)
    {
        String strx = String.format("%s.setAddress", MODULE);

        this.address = address;

        // The signature id is fixed at 0x133 here, whatever the advertisement later reports.
        this.BMSigID = 0x133;

        String hexMAC = address.trim().replace(":","");
        try
        {
            // A 12-hex-digit MAC with its colons removed fills the low 48 bits; 0x133 << 48 puts
            // the signature in the top 16. On a parse error both ids keep their earlier values.
            SensorID = Long.parseLong(hexMAC, 16);
            FullSensorID  = SensorID | (((long)BMSigID) << 48);
        }
        catch (Exception ex)
        {
            String msg = String.format(LTA.locale, "%s Exception parsing HexMAC: %s", strx, ex.getMessage());
            synchronized (u)
            {
                strx.concat(msg);
            }
        }
    }

    public void setDownloadReady(boolean downloadReady)
    {
        isDownloadReady = downloadReady;
    }

    public void setMode(byte mode)
    {
        this.mode = mode;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String toJSON()
    {
        StringBuilder sb = new StringBuilder(1000);
        // Writes key-value pairs without enclosing braces; the keys match those fromJSON reads.
        sb
                .append(String.format(LTA.locale, "\"rssi\":%d", rssi))
                .append(String.format(LTA.locale, ",\n\"addr\":\"%s\"", address))
                .append(String.format(LTA.locale, ",\n\"name\":\"%s\"", name))

                .append(String.format(LTA.locale, ",\n\"sigID\":%d", BMSigID))
                .append(String.format(LTA.locale, ",\n\"ver\":%d", version))

                .append(String.format(LTA.locale, ",\n\"bat_pc\":%d", battery))
                .append(String.format(LTA.locale, ",\n\"logInterval_s\":%d", loggingInterval))
                .append(String.format(LTA.locale, ",\n\"logCount\":%d", logCount))
                .append(String.format(LTA.locale, ",\n\"mode\":%d", mode))
                .append(String.format(LTA.locale, ",\n\"refByte\":%d", refByte))
                .append(String.format(LTA.locale, ",\n\"refInt4\":%d", refInt4))

                .append(String.format(LTA.locale, ",\n\"ScanUTC_ms\":%d", TimestampUTC_ms))

        ;

        return sb.toString();
    }

    public void updateDeviceListItem(TabPageGroupFragment groupInfo, ViewGroup grp)
    {
        String strx = String.format("%s.updateDeviceListItem: ", MODULE);
        try
        {
            LinearLayout llTagBMDevice = (LinearLayout) grp.findViewById(R.id.llTagBMDevice);
            // Tags the row container with this device so the row's handlers can get it back.
            llTagBMDevice.setTag(this);

            TextView tvAddToGroup = (TextView) grp.findViewById(R.id.tvAddToGroup);
            TextView tvGroupLabel = (TextView) grp.findViewById(R.id.tvGroupLabel);

            tvAddToGroup.setVisibility(View.GONE);
            tvGroupLabel.setVisibility(View.GONE);

            TextView tvDeviceUsage = (TextView) grp.findViewById(R.id.tvDeviceUsage);
            tvDeviceUsage.setText(String.format(LTA.displayLocale, "V%d", version));
            LTA.setTopDrawable(tvDeviceUsage, LTA.colorHelper.sensorGreyDrawable32);

            TextView tvDeviceTypeIcon = (TextView) grp.findViewById(R.id.tvDeviceTypeIcon);
            TextView tvDeviceTypeIcon2 = (TextView) grp.findViewById(R.id.tvDeviceTypeIcon2);
            TextView tvDeviceBrand = (TextView) grp.findViewById(R.id.tvDeviceBrand);

            tvDeviceTypeIcon.setVisibility(View.GONE);
            tvDeviceTypeIcon2.setVisibility(View.GONE);
            tvDeviceBrand.setVisibility(View.VISIBLE);

            LTA.setTopDrawable(tvDeviceBrand, LTA.colorHelper.bluemaestroDrawable16);

            TextView tvName = (TextView) grp.findViewById(R.id.tvName);
            TextView tvAddr = (TextView) grp.findViewById(R.id.tvAddr);
            TextView tvRssi = (TextView) grp.findViewById(R.id.tvRssi);
            TextView tvBatt = (TextView) grp.findViewById(R.id.tvBatt);
            TextView tvScanTimestamp = (TextView) grp.findViewById(R.id.tvScanTimestamp);

            TextView tvJSON = (TextView) grp.findViewById(R.id.tvJSON);
            tvJSON.setVisibility(View.GONE);
            // The JSON text is stored in a hidden view.
            tvJSON.setText(this.toJSON());

            this.set_tvName_tvAddr(tvName, tvAddr);
            this.set_tvRssi(tvRssi);
            this.set_tvBatt(tvBatt);

            // The current time is the fallback when no scan time is recorded yet.
            Long nowUTC_ms = u.nowMillis();
            this.set_tvScanTimestamp(tvScanTimestamp, nowUTC_ms, true);

        }//try
        catch (Exception e)
        {
            // Any failure, such as a missing view, is caught, and views already updated keep their
            // new values.
            e.printStackTrace();
            strx.concat("Exception: ");
            e.getMessage();
        }

    }


    public void updateWithData(long timestampMs, int rssi, String name, byte[] primaryData, byte[] extendedData) {

        // Truncated to a byte; rssi is stored as a byte.
        this.rssi = (byte) rssi;

        this.name = name;
        // Nine bytes are needed because index 8 is read.
        if (primaryData != null && primaryData.length >= 9)
        {
            this.logCount = BMDevice.convertToUInt16(primaryData[7], primaryData[8]);
            this.BMSigIDstrx = String.format(Locale.UK, "0x%02X%02X", primaryData[1], primaryData[2]);
            // Little-endian: byte 2 is high, so 0x33, 0x01 gives 307, which is 0x133.
            this.BMSigID = primaryData[2] * 256 + primaryData[1];
        }

        // The timestamp is set even when no data is passed.
        this.TimestampUTC_ms = timestampMs;
    }

    @SuppressLint("MissingPermission")
    public void updateWithInfo(BluetoothDevice device)
    {
        // Refreshes name and bond state from the system's BluetoothDevice.
        this.name = device.getName();
        this.bondState = device.getBondState();
    }

}
