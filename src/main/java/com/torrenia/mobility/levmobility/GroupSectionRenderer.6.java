package com.torrenia.mobility.levmobility;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.gridlayout.widget.GridLayout;
import com.torrenia.mobility.blue_maestro.devices.BMDevice;
import com.torrenia.mobility.trustedelderlycare.R;
import java.util.ArrayList;
import java.util.List;
import permissions.PermissionCompat;
import com.torrenia.mobility.levmobility.MemberGridAdapter;
import app.database.DateUtils;
import servicehub.LocationData;
import app.database.RepeatingTimer;

public class GroupSectionRenderer {
    public final Lev_ThisApplication app;
    public final DateUtils clock;
    public final Resources resources;
    public final Context context;

    /**
     * Shared state for an expandable section. A new section starts collapsed, visible, disabled
     * and with an empty title.
     */
    public static class SectionBase {
        public LevActivity_Main.PageHost host;
        public boolean expanded;
        public String title;
        public Drawable icon;
        public boolean hidden;
        public boolean enabled;

        public SectionBase() {
            expanded = false;
            title = "";
            icon = null;
            hidden = false;
            enabled = false;
        }
    }

    public int sectionIndex;
    public int columnCount;
    public int rowCount;
    public int columnIndex;
    public int rowIndex;
    public TabPageGroupFragment sectionAdapter;
    public GridLayout gridLayout;
    public View rootView;
    public View headerView;
    public View footerView;

    public MemberGridAdapter contentBox;
    public Lev_ThisApplication.AppState appState;
    public static Lev_ThisApplication.AppState sharedDevice = null;
    public RelativeLayout headerLayout;
    public LinearLayout headerLayout2;
    public LinearLayout bodyLayout;
    public LinearLayout scanLayout;

    public EmailSection emailSection;
    public EmojiSection emojiSection;
    public GroupLinksSection groupLinksSection;
    public SensorSection sensorSection;
    public MessagingSection messagingSection;
    public BlankGroupSection blankGroupSection;
    public FavouritesSection favouritesSection;
    public InvitesSection invitesSection;
    public BatterySection batterySection;
    public BadgesSection badgesSection;
    public HeadersSection headersSection;
    public DevicesSection devicesSection;
    public BuyFreeSection buyFreeSection;
    public InvitesSeenSection invitesSeenSection;
    public LocationsSection locationsSection;
    public MembersSection membersSection;

    /**
     * Section that scans for Bluetooth LE sensors, lists each one found, and lets the group owner
     * add an unknown sensor as a member.
     */
    public class SensorSection extends SectionBase {
        public int reportDelay;
        public int matchMode;
        public int callbackType;
        public List<BluetoothDevice> foundDevices;
        public String logText;

        /**
         * Expands the section. If the session's lastSeen is already in the past, the sections are
         * refreshed and this section stays closed.
         */
        public void openSection() {
            final String logTag = String.format("%s.GroupSectionSensors.openSection: ", "MemberIconsGrid");

            // Opening goes ahead only when host.session.lastSeen is at or after the current clock
            // time.
            if(host.session.lastSeen < clock.nowMillis()) {
                refreshSections();
                return;
            }

            prepareExpansion();

            // The scanner is created on first open and reused after that, so reopening does not
            // build a new one.
            if(deviceCache == null) deviceCache = new BluetoothScanner(app);
            header.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(header, LinearLayout.LayoutParams.MATCH_PARENT);
            setViewHeight(header, LinearLayout.LayoutParams.WRAP_CONTENT);
            expanded = true;
            host.tabPage.setActive(true);
            host.tabPage.refresh();
            updateHeaderVisibility();
            header.invalidate();
            // start scanning on open when the "all" filter is selected and no scan is running
            if(!scanning && allFilter.isChecked()){
                if(!scanning) setScanning(true, 307);
            }
        }
        /**
         * Puts the newest entry at the top, for example "[14:03:07.250] Scanning started" above
         * the older lines.
         */
        public void appendLog(String message) {
            logText = String.format("[%s] %s\n%s", clock.formatWithPattern(clock.nowMillis(), "HH:mm:ss.SSS"), message, logText);
            // Trimming keeps the first 4000 characters, so the oldest entries at the end are
            // dropped. The cut can fall in the middle of a line.
            if(logText.length() > 4000) logText = logText.substring(0, 4000);
            logView.setText(logText);
        }

        public BluetoothScanner deviceCache;
        public boolean scanning;
        public RepeatingTimer scanResult = null;
        /**
         * Timer callback that ends a running scan. Any exception is logged here so that nothing is
         * thrown back into the timer.
         */
        public final Runnable scanTick = new Runnable() {
            @Override       public void run()   {
                final String logTag       = "MemberIconsGrid" + ".tmrScanOnTick.run: ";
                try {
                    setScanning(false, 307);
                } catch (Exception ex) {app.logError(logTag, ex, null);}
            }
        };
        public ScanCallback scanCallback = null;

        /**
         * Starts or stops the LE scan and keeps the toggle, the count text, the log and the stop
         * timer in step with it. On Lollipop and later only advertisements with manufacturer id
         * companyId are reported.
         */
        @SuppressLint ("MissingPermission")
        public final void setScanning(boolean enable, int companyId) {
            final String logTag = "MemberIconsGrid" + ".scanLeDevice: ";
            // Without BLUETOOTH_ADMIN nothing is started or stopped. The scanning flag is left as
            // it was, and only the stop timer is halted.
            int result = PermissionCompat.checkSelfPermission(app.getApplicationContext(), Manifest.permission.BLUETOOTH_ADMIN);
            boolean gotPermission = (result == PackageManager.PERMISSION_GRANTED);
            if(!gotPermission) {
                appendLog(resources.getString(R.string.sensors_permission_bluetooth_admin_required));
                if(scanResult != null) scanResult.stop();
                return;
            }
            if(enable) {
                // The flag is set before the platform call, so the toggle and the count text show
                // "scanning" even when no scanner is available.
                scanning = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        // only report advertisements carrying this manufacturer id
                        List<ScanFilter> filters = new ArrayList<>();
                        ScanFilter.Builder scanFilter = new ScanFilter.Builder();
                        // An empty data array puts no condition on the payload bytes, so any
                        // advertisement that carries this id passes the filter.
                        scanFilter.setManufacturerData(companyId, new byte[]{});
                        filters.add(scanFilter.build());
                        ScanSettings.Builder scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // These settings need API 23. Every matching advertisement is
                            // reported, and a device counts as matched after a single
                            // advertisement.
                            scanSettings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                            scanSettings.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                            scanSettings.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
                        }
                        // A delay of 0 delivers each result at once instead of in batches.
                        scanSettings.setReportDelay(0L);
                        if (deviceCache != null && deviceCache.leScanner != null)
                            deviceCache.leScanner.startScan(filters, scanSettings.build(), scanCallback);
                    } catch (Exception ex) {synchronized (clock) {ex.getMessage();}}
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // The legacy API has no filter here, so companyId has no effect on this path.
                    if(deviceCache != null && deviceCache.bluetoothAdapter != null) deviceCache.bluetoothAdapter.startLeScan(leScanCallback);
                }
                scanToggle.setChecked(scanning);
                int deviceCount = foundDevices.size();
                // With 1 device this reads "Found 1 device : Scanning..". With 3 devices and no
                // scan running it reads "Found 3 devices ".
                countView.setText( String.format(app.locale, "Found %d device%s %s",  deviceCount, deviceCount == 1 ? "" : "s", scanning ? ": Scanning.." : "") );

                appendLog(resources.getString(R.string.sensors_scanning_started));
                // An existing timer is restarted. Otherwise a new one is made that calls scanTick,
                // so every scan started here is stopped again after the timer's 50000 ms period.
                if(scanResult != null) scanResult.start();
                else {
                    if (scanResult != null) scanResult.stop();
                    scanResult = null;
                    scanResult = new RepeatingTimer(new Handler(), scanTick, 50000);
                    scanResult.start();
                }
            }
            else {
                // Stopping uses the same callback objects that were passed when the scan started.
                scanning = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (deviceCache != null && deviceCache.leScanner != null)
                        deviceCache.leScanner.stopScan(scanCallback);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (deviceCache != null && deviceCache.bluetoothAdapter != null)
                        deviceCache.bluetoothAdapter.stopLeScan(leScanCallback);
                }
                scanToggle.setChecked(scanning);
                int deviceCount = foundDevices.size();
                countView.setText( String.format(app.locale, "Found %d device%s %s",  deviceCount, deviceCount == 1 ? "" : "s", scanning ? ": Scanning.." : "") );

                appendLog(resources.getString(R.string.sensors_scanning_stopped));
                if(scanResult != null) scanResult.stop();
            }
        }

        public BluetoothAdapter.LeScanCallback leScanCallback = null;
        public ToggleButton clearToggle;
        public ToggleButton scanToggle;
        public ToggleButton filterToggle;
        public TextView countView;
        public TextView logView;
        public final ToggleButton allFilter;
        public final ToggleButton nearFilter;
        public final ToggleButton midFilter;
        public final ToggleButton farFilter;
        public final ToggleButton tabVehicleToggle;
        public final ToggleButton unknownFilter;
        public static ToggleButton getNearFilter(SensorSection section) { return section.nearFilter; }
        public static ToggleButton getMidFilter(SensorSection section) { return section.midFilter; }
        public static ToggleButton getFarFilter(SensorSection section) { return section.farFilter; }
        public static ToggleButton getUnknownFilter(SensorSection section) { return section.tabVehicleToggle; }
        public LinearLayout header, detailLayout;
        public final LinearLayout allPanel, fixedTab, midPanel, farPanel, unknownPanel, moreTab;
        public GridLayout filterGrid, typeGrid, menuGrid, personalList;

        public final LinearLayout deviceList;
        public ViewGroup deviceGroup;

        /**
         * Fills a list item for one found device and returns it. Pass viewGroup_Out to refill an
         * existing item, or null to inflate a new one and append it to deviceList. On an exception
         * the error is logged and the item is returned as far as it got, or null if inflation
         * failed.
         */
        public final ViewGroup addDeviceView(BluetoothDevice foundDevice,
                                              final BMDevice decodedSensor,
                                              final ViewGroup viewGroup_Out) {
            String logTag    = String.format(app.locale, "%s.addDeviceUI: ", "MemberIconsGrid");
            ViewGroup myUI  = null;
            try {
                // The count text is refreshed even when decodedSensor is null. In that case the
                // item is returned without being filled.
                int deviceCount = foundDevices.size();
                countView.setText( String.format(app.locale, "Found %d device%s %s", deviceCount, deviceCount == 1 ? "" : "s", scanning ? ": Scanning.." : "" ));
                myUI    = (viewGroup_Out == null)
                        ? (ViewGroup) LayoutInflater.from(context).inflate(R.layout.list_item_sensor, null)
                        : viewGroup_Out;

                if (decodedSensor != null) {
                    appendLog(String.format(app.locale, "V%d '%s' rssi = %d", decodedSensor.getVersion(), decodedSensor.getAddress(), decodedSensor.getRSSI()));
                    final TextView jsonView = (TextView) myUI.findViewById(R.id.tvJSON);
                    final TextView addToGroupView = (TextView) myUI.findViewById(R.id.tvAddToGroup);
                    final TextView groupLabelView = (TextView) myUI.findViewById(R.id.tvGroupLabel);
                    final TextView deviceUsedView = (TextView) myUI.findViewById(R.id.tvDeviceUsage);
                    final TextView typeIconView = (TextView) myUI.findViewById(R.id.tvDeviceTypeIcon);
                    final TextView typeIconView2 = (TextView) myUI.findViewById(R.id.tvDeviceTypeIcon2);
                    final TextView brandIconView = (TextView) myUI.findViewById(R.id.tvDeviceBrand);
                    typeIconView.setVisibility(View.GONE);
                    typeIconView2.setVisibility(View.GONE);
                    brandIconView.setVisibility(View.VISIBLE);
                    app.setTopDrawable(brandIconView, app.colorHelper.defaultIcon);


                    decodedSensor.fromJSON(decodedSensor.toJSON());
                    decodedSensor.updateDeviceListItem(sectionAdapter, myUI);

                    addToGroupView.setVisibility( View.GONE);
                    groupLabelView.setVisibility( View.GONE);
                    final LinearLayout deviceItemLayout = (LinearLayout) myUI.findViewById(R.id.llDeviceListItem);
                    // Three tags are set on the item: the device address on llDeviceListItem, the
                    // member record (or null) on the group label, and the BluetoothDevice on
                    // rlDeviceListItem. The click handlers read these back later.
                    deviceItemLayout.setTag(foundDevice.getAddress());
                    String myTag = (String) deviceItemLayout.getTag();
                    final TextView locationView = (TextView) myUI.findViewById(R.id.tvSensorLocation);

                    DatabaseHelper.MemberCursorReader.MemberRecord sensorInfo  = app.database.memberReader.findBySensor(sectionAdapter.groupInfo.groupId, decodedSensor.getFullSensorID());
                    // A null tag marks a sensor that is not yet a member of this group. The click
                    // handler branches on this tag.
                    groupLabelView.setTag(sensorInfo);
                    if(sensorInfo == null) {
                        locationView.setVisibility( View.GONE);
                        groupLabelView.setVisibility( View.GONE);
                        // Only the group owner is offered the option to add an unknown sensor.
                        addToGroupView.setVisibility( (host.isOwner) ? View.VISIBLE : View.GONE);
                    }
                    else {
                        addToGroupView.setVisibility( View.GONE);
                        groupLabelView.setVisibility( View.VISIBLE);
                        groupLabelView.setText(sensorInfo.name);
                        locationView.setVisibility( View.VISIBLE);
                        // numberLocale keeps the decimal separator fixed. A position prints with
                        // six decimals, for example "51.500000, -0.120000 @" followed by the
                        // last-seen time.
                        locationView.setText(String.format(app.numberLocale, "%.06f, %.06f @%s", sensorInfo.latitude, sensorInfo.longitude, clock.formatDateTimeShort(sensorInfo.lastSeen, "?????")));

                        locationView.setTextColor(app.getStatusForDuration(sensorInfo.lastSeen));
                        Drawable statusIcon = app.colorHelper.getDrawable(sensorInfo.status);
                        app.setTopDrawable(deviceUsedView, statusIcon);

                    }
                    RelativeLayout deviceTagItem = (RelativeLayout) myUI.findViewById(R.id.rlDeviceListItem);
                    deviceTagItem.setTag(foundDevice);
                    deviceTagItem.setOnClickListener(new View.OnClickListener() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void onClick(View v) {
                            final String logTag = String.format(app.locale, "%s.rlDeviceListItem.onClick: ", "MemberIconsGrid");
                            try {
                                jsonView.setVisibility(View.GONE);
                                BluetoothDevice btDevice = (BluetoothDevice) v.getTag();
                                // Scanning stops before any dialog opens, so the list does not
                                // change underneath it.
                                SensorSection.stopScanning(SensorSection.this);

                                DatabaseHelper.MemberCursorReader.MemberRecord tagMember  = null;
                                if(groupLabelView.getTag() != null) {
                                    // already a member: show its details
                                    tagMember  = (DatabaseHelper.MemberCursorReader.MemberRecord) groupLabelView.getTag();
                                    final Lev_ThisApplication.AppState sensorState = toSensorState(tagMember);
                                    MemberDetailDialog memberDetailDialog = new MemberDetailDialog(sectionAdapter, sensorState);
                                    memberDetailDialog.showDialog(false);
                                }
                                else if(host.isOwner) {
                                    // not yet in the group: prefill a new member from the sensor
                                    DatabaseHelper.MemberCursorReader.MemberRecord member = app.database.memberReader.findMember(sectionAdapter.groupInfo.groupRowId);
                                    Lev_ThisApplication.AppState memberState = toSensorState(member);
                                    memberState.location.bluetoothAddress = decodedSensor.getAddress();
                                    memberState.location.fullSensorId = decodedSensor.getFullSensorID();
                                    memberState.location.sensorId = decodedSensor.getSensorID();
                                    memberState.location.status = 1L;
                                    memberState.location.version = (long) decodedSensor.getVersion();
                                    memberState.location.sensorJson = decodedSensor.toJSON();
                                    memberState.location.timestampUtcMs = decodedSensor.TimestampUTC_ms;
                                    Double latitude;
                                    Double longitude;

                                    // If the network client has no last location, latitude and
                                    // longitude stay null even when locationConfig is set. When
                                    // both times are equal, the network location is used.
                                    if (app.networkClient != null && app.networkClient.lastLocation != null) {
                                        // use the more recent of the two known locations
                                        LocationData.LocationLog.LocationLogRow bestLoc = app.networkClient.lastLocation;
                                        if (app.locationConfig != null) {
                                            bestLoc = (app.locationConfig.locTimeMs > app.networkClient.lastLocation.locTimeMs)
                                                    ? app.locationConfig : app.networkClient.lastLocation;
                                        }
                                        latitude = bestLoc.latitude;
                                        longitude = bestLoc.longitude;
                                    } else {
                                        latitude = null;
                                        longitude = null;
                                    }
                                    memberState.location.latitude = latitude;
                                    memberState.location.longitude = longitude;
                                    memberState.location.name = decodedSensor.getName();
                                    memberState.location.address = decodedSensor.getAddress();
                                    // Versions 13, 23 and 27 each get their own icon colour. Any
                                    // other version gets grey.
                                    switch (decodedSensor.getVersion()) {
                                        case 13:
                                            memberState.location.mapIcon = "sensor_red_32";
                                            memberState.location.listIcon = "sensor_red_32";
                                            break;
                                        case 23:
                                            memberState.location.mapIcon = "sensor_blue_32";
                                            memberState.location.listIcon = "sensor_blue_32";
                                            break;
                                        case 27:
                                            memberState.location.mapIcon = "sensor_purple_32";
                                            memberState.location.listIcon = "sensor_purple_32";
                                            break;
                                        default:
                                            memberState.location.mapIcon = "sensor_grey_32";
                                            memberState.location.listIcon = "sensor_grey_32";
                                            break;
                                    }

                                    new MemberEditTask(sectionAdapter, memberState, 5);
                                }


                                // This runs after either branch, and also when a non-owner taps a
                                // sensor that is not a member.
                                clearToggle.performClick();
                            } catch (Exception ex){app.logError(logTag, ex, null);}
                        }
                    });

                    deviceTagItem.setOnLongClickListener(new View.OnLongClickListener() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public boolean onLongClick(View v) {
                            final String logTag = String.format(app.locale, "%s.rlDeviceListItem.onLongClick: ", "MemberIconsGrid");
                            final TextView json = jsonView;
                            int vis= jsonView.getVisibility();
                            json.setVisibility( (vis == View.VISIBLE ? View.GONE : View.VISIBLE)  );

                            SensorSection.stopScanning(SensorSection.this);
                            BluetoothDevice btDevice = (BluetoothDevice) v.getTag();

                            // Returning true consumes the long press, so the normal click handler
                            // does not also run.
                            return true;
                        }
                    });
                }

                // A reused item is assumed to be in the list already, so only a newly inflated one
                // is appended.
                if(viewGroup_Out == null) deviceList.addView(myUI);
                return myUI;
            } catch (Exception ex) {app.logError(logTag, ex, null);}
            return myUI;
        }

        /**
         * Makes one pass over the list. The weaker item of each pair moves down, so after one call
         * the weakest signal is at the bottom. Repeated calls are needed for a full order. Nothing
         * is done with fewer than 2 items.
         */
        public void sortDeviceList() {
            final String logTag = String.format("%s.sortDeviceUI: ", "MemberIconsGrid");
            try {
                if (deviceList != null) {
                    int childCount = deviceList.getChildCount();
                    if (childCount >= 2) {
                        // one pass that moves a stronger-signal item below a weaker one up by one place
                        int lastIndex = childCount - 1;
                        ViewGroup current = (ViewGroup) deviceList.getChildAt(0);
                        // Every child must carry its BMDevice as the tag of llTagBMDevice. If one
                        // does not, the exception is logged and the pass stops with the list
                        // partly reordered.
                        byte rssi = ((BMDevice) current.findViewById(R.id.llTagBMDevice).getTag()).getRSSI();
                        for (int index = 0; index < lastIndex; index++) {
                            ViewGroup next = (ViewGroup) deviceList.getChildAt(index + 1);
                            byte nextRssi = ((BMDevice) next.findViewById(R.id.llTagBMDevice).getTag()).getRSSI();
                            // For RSSI values -80, -60, -70 the pass gives -60, -70, -80. The -80
                            // item keeps moving down because current only advances when no swap
                            // happens.
                            if (rssi < nextRssi) {
                                deviceList.removeViewAt(index);
                                deviceList.addView(current, index + 1);
                            } else {
                                current = next;
                                rssi = nextRssi;
                            }
                        }
                    }
                }
            } catch (Exception ex) {app.logError(logTag, ex, null);}
        }

        public TextView headerOpenText;
        public TextView headerClosedText;
        public RelativeLayout headerClosedLayout;

        public void setTitle(String title)      {   headerOpenText.setText(title); headerClosedText.setText(title); this.title = title;  }
        /**
         * While the detail layout is visible, all three header text views are hidden.
         * headerOpenText is hidden in both states.
         */
        public void updateHeaderVisibility() {  boolean active = (detailLayout.getVisibility() == View.VISIBLE);
            if(active) {
                headerClosedText.setVisibility( View.GONE);
                headerClosedLayout.setVisibility( View.GONE);
                headerOpenText.setVisibility( View.GONE);
            } else {
                headerOpenText.setVisibility( View.GONE);
                headerClosedText.setVisibility( View.VISIBLE);
                headerClosedLayout.setVisibility( View.VISIBLE);
            }
        }

        /**
         * Leaves exactly one filter checked, namely activeGroup, and shows only the panel that
         * belongs to it.
         */
        public void selectFilter(ToggleButton activeGroup) {
            allFilter.setChecked(false);
            nearFilter.setChecked(false);
            midFilter.setChecked(false);
            farFilter.setChecked(false);
            tabVehicleToggle.setChecked(false);
            unknownFilter.setChecked(false);
            activeGroup.setChecked(true);
            // Panels are paired with toggles as follows: all with allPanel, near with fixedTab,
            // mid with midPanel, far with farPanel, tabVehicleToggle with unknownPanel, and
            // unknownFilter with moreTab.
            if(allFilter.isChecked())         allPanel    .setVisibility(View.VISIBLE); else allPanel    .setVisibility(View.GONE);
            if(nearFilter.isChecked())        fixedTab   .setVisibility(View.VISIBLE); else fixedTab   .setVisibility(View.GONE);
            if(midFilter.isChecked())         midPanel   .setVisibility(View.VISIBLE); else midPanel   .setVisibility(View.GONE);
            if(farFilter.isChecked())         farPanel   .setVisibility(View.VISIBLE); else farPanel   .setVisibility(View.GONE);
            if(tabVehicleToggle.isChecked())  unknownPanel.setVisibility(View.VISIBLE); else unknownPanel.setVisibility(View.GONE);
            if(unknownFilter.isChecked())     moreTab  .setVisibility(View.VISIBLE); else moreTab  .setVisibility(View.GONE);
        }
    }

}
