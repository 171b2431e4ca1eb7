package com.torrenia.mobility.levmobility;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.gridlayout.widget.GridLayout;
import com.torrenia.mobility.blue_maestro.devices.BMDevice;
import com.torrenia.mobility.blue_maestro.devices.BMDeviceMap;
import com.torrenia.mobility.trustedelderlycare.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ble.ScanRecordData;
import app.database.AppLogger;
import app.database.DateUtils;
import com.torrenia.mobility.levmobility.MemberCell;

public class GroupSectionRenderer {

    public static Lev_ThisApplication.AppState sharedState;
    public Lev_ThisApplication.AppState appState;
    public final Context context;
    public final Lev_ThisApplication app;
    public final DateUtils clock;
    public int sectionIndex;
    public int columnIndex;
    public int columnCount;
    public int rowCount;
    public int blueCount;
    public TorreniaBaseAdapter sectionAdapter;
    public final Resources resources;
    public LinearLayout headerLayout2;
    public LinearLayout bodyLayout;
    public LinearLayout scanLayout;
    public RelativeLayout headerLayout;
    public MemberCell memberCell;
    public ToggleButton toggleButton;

    public InvitesSection invitesSection;
    public FavouritesSection favouritesSection;
    public BlankGroupSection blankSection;
    public PendingSection pendingSection;
    public PhonesSection phonesSection;
    public SensorSection sensorSection;
    public GroupLinksSection groupLinksSection;
    public MembersSection membersSection;
    public GuardiansSection guardiansSection;
    public EmailSection emailSection;
    public GroupPlacesSection placesSection;
    public RequestsSection requestsSection;
    public PatientsSection patientsSection;
    public ContactsSection contactsSection;
    public MessagingSection messagingSection;
    public MapSection mapSection;
    public ExpandableGridSection gridSection;
    public AlarmsSection alarmsSection;
    public NotificationsSection notificationsSection;

    /**
     * Defaults for a new section: collapsed, empty title, no icon, not hidden, not enabled.
     * Subclasses overwrite title and icon once their views are found.
     */
    public static class SectionBase {
        public LevActivity_Main.GroupItem host;
        public boolean expanded;
        public String title;
        public Drawable icon;
        public boolean hidden;
        public boolean enabled;

        public SectionBase() {
            this.expanded = false;
            this.title = "";
            this.icon = null;
            this.hidden = false;
            this.enabled = false;
        }
    }
    /**
     * Section for scanning nearby Bluetooth LE devices. Only devices recognised by
     * BMDevice.isBMDevice are listed, one row per MAC address.
     */
    public class SensorSection extends SectionBase {

        public boolean scanning;
        public final Runnable scanTick;
        public ScanCallback scanCallback;
        public BluetoothAdapter.LeScanCallback leScanCallback;
        public ViewGroup deviceGroup;
        public LinearLayout header;
        public LinearLayout detailLayout;
        public GridLayout filterGrid;
        public GridLayout personalList;
        public GridLayout packageList;
        public GridLayout typeGrid;
        public GridLayout menuGrid;
        public RelativeLayout headerClosedLayout;
        public TextView headerClosedText;
        public TextView headerOpenText;
        public ToggleButton backToggle;
        public ToggleButton scanLogToggle;
        public TextView logView;
        public String logText;
        public final LinearLayout deviceList;
        public ToggleButton scanToggle;
        public ToggleButton clearToggle;
        public ToggleButton sortToggle;
        public final LinearLayout allPanel;
        public ToggleButton scanNowToggle;
        public TextView countView;
        public final LinearLayout fixedTab;
        public final LinearLayout midPanel;
        public final LinearLayout farPanel;
        public final LinearLayout unknownPanel;
        public final LinearLayout moreTab;
        public final ToggleButton allFilter;
        public final ToggleButton nearFilter;
        public final ToggleButton midFilter;
        public final ToggleButton farFilter;
        public final ToggleButton tabVehicleToggle;
        public final ToggleButton tabMoreToggle;
        public List<BluetoothDevice> foundDevices;

        public SensorSection(ViewGroup container, LevActivity_Main.GroupItem item) {
            // Timer callback that ends a scan. Exceptions are logged, not rethrown, so a failure
            // here never escapes the posted runnable.
            scanTick = new Runnable() {
                @Override
                public void run() {
                    final String methodName = "MemberIconsGrid".concat(".tmrScanOnTick.run: ");
                    try {
                        SensorSection.this.setScanning(false, 307);
                    } catch (Exception ex) {
                        GroupSectionRenderer.this.app.logException(methodName, ex, null);
                    }
                }
            };
            scanCallback = null;
            leScanCallback = null;

            final String methodNameSensors = String.format("%s.GroupSectionSensors: ", "MemberIconsGrid");
            final int sdk = Build.VERSION.SDK_INT;

            // API 21 and up uses the ScanCallback API. API 18 to 20 uses the older LeScanCallback.
            // Below 18 neither callback is created and both stay null.
            if (sdk >= 21) {
                if (scanCallback == null) {
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, final ScanResult result) {
                            super.onScanResult(callbackType, result);
                            // Scan results arrive off the UI thread. addScannedDevice changes
                            // views, so it is posted to the main activity. A result that arrives
                            // while mainActivity is null is dropped.
                            Activity ac = GroupSectionRenderer.this.app.mainActivity;
                            if (ac != null) {
                                ac.runOnUiThread(new Runnable() {
                                    public void run() {
                                        addScannedDevice(SensorSection.this, result.getDevice(),
                                                result.getRssi(),
                                                result.getScanRecord().getBytes());
                                    }
                                });
                            }
                        }

                        // Batch results and scan failures only reach the base class. Batched
                        // results never add rows to the list.
                        public void onBatchScanResults(List<ScanResult> results) {
                            super.onBatchScanResults(results);
                        }

                        public void onScanFailed(int errorCode) {
                            super.onScanFailed(errorCode);
                        }
                    };
                }
            } else if (sdk >= 18 && leScanCallback == null) {
                leScanCallback = new BluetoothAdapter.LeScanCallback() {
                    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                        Activity ac = GroupSectionRenderer.this.app.mainActivity;
                        if (ac != null) {
                            ac.runOnUiThread(new Runnable() {
                                public void run() {
                                    addScannedDevice(SensorSection.this, device, rssi, scanRecord);
                                }
                            });
                        }
                    }
                };
            }

            title = resources.getString(R.string.section_sensors);
            host = item;
            deviceGroup = container;

            int widthDP = app.getSmallestScreenWidthDp();

            header = (LinearLayout) container.findViewById(R.id.llGroupSectionSensors);
            header.setVisibility(View.GONE);
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // On the first click while the flag is set, the flag is cleared and saved
                        // before the long click runs. The long-click handler calls performClick,
                        // so clearing the flag first is what stops the two handlers from calling
                        // each other forever.
                        if (outer().app.hasClickedSensors) {
                            outer().app.hasClickedSensors = false;
                            outer().app.prefs.edit().putBoolean("FirstClickSensors", app.hasClickedSensors).commit();
                            header.performLongClick();
                            return;
                        }
                        // True when the detail panel is open, so this click collapses the section
                        // rather than opening it.
                        boolean hidden = (detailLayout.getVisibility() == View.VISIBLE);

                        app.logDebug(methodNameSensors, "pressed llGroupSectionSensors" + (hidden ? " HIDE" : " SHOW"),
                                AppLogger.CATEGORY_UI, R.id.llGroupSectionSensors);

                        if (hidden) {
                            if (app.settings.verbose) {
                                app.logDebug(methodNameSensors, "renderSectionsDefault via llGroupSectionSensors HIDE",
                                        AppLogger.CATEGORY_UI, R.id.llGroupSectionSensors);
                            }
                            refreshSections();
                            return;
                        }
                        showDefaultSections();
                        hideAllSections();
                        openSection();
                    } catch (Exception ex) {
                        app.logException(methodNameSensors, ex, null);
                    }
                }
            });
            header.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    app.logDebug(methodNameSensors, "pressed(long) llGroupSectionSensors",
                            AppLogger.CATEGORY_UI, R.id.llGroupSectionSensors);
                    // Selects the contacts section and then replays a normal click on this header.
                    GroupSectionRenderer.this.showSection(resources.getString(R.string.section_contacts), "contacts");
                    header.performClick();
                    return true;
                }
            });
            detailLayout = (LinearLayout) container.findViewById(R.id.llGroupSectionSensorsDetail);
            // An empty listener still makes the view clickable, so taps on the panel are consumed
            // here and do not reach the views behind it.
            detailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            detailLayout.setVisibility(View.GONE);
            filterGrid = (GridLayout) container.findViewById(R.id.gridGroupSectionSensorsFixedList);
            filterGrid.setColumnCount(1);
            filterGrid.removeAllViewsInLayout();
            filterGrid.setVisibility(View.VISIBLE);

            personalList = (GridLayout) container.findViewById(R.id.gridGroupSectionSensorsPersonalList);
            personalList.setColumnCount(1);
            personalList.removeAllViewsInLayout();
            personalList.setVisibility(View.VISIBLE);

            packageList = (GridLayout) container.findViewById(R.id.gridGroupSectionSensorsPackageList);
            packageList.setColumnCount(1);
            packageList.removeAllViewsInLayout();
            packageList.setVisibility(View.VISIBLE);

            typeGrid = (GridLayout) container.findViewById(R.id.gridGroupSectionSensorsVehicleList);
            typeGrid.setColumnCount(1);
            typeGrid.removeAllViewsInLayout();
            typeGrid.setVisibility(View.VISIBLE);

            menuGrid = (GridLayout) container.findViewById(R.id.gridGroupSectionSensorsMenu);
            // One menu column per 104 dp of the smallest screen width. For example, 411 dp gives 3
            // columns and 360 dp gives 3.
            menuGrid.setColumnCount(widthDP / 104);
            menuGrid.setVisibility(View.VISIBLE);

            headerClosedLayout = (RelativeLayout) container.findViewById(R.id.rlGroupSectionSensorsHeaderClosed);
            headerClosedLayout.setVisibility(View.VISIBLE);

            headerClosedText = (TextView) container.findViewById(R.id.txtGroupSectionSensorsHeaderClosed);
            headerClosedText.setVisibility(View.VISIBLE);

            headerOpenText = (TextView) container.findViewById(R.id.txtGroupSectionSensorsHeaderOpen);
            headerOpenText.setVisibility(View.VISIBLE);

            // Index 0 is the left compound drawable. The text shown in the header replaces the
            // title read from the string resource above.
            Drawable drawables = headerOpenText.getCompoundDrawables()[0];
            icon = drawables;
            title = headerOpenText.getText().toString();

            filterGrid.invalidate();
            personalList.invalidate();
            packageList.invalidate();
            typeGrid.invalidate();

            backToggle = (ToggleButton) container.findViewById(R.id.tbSensorsBack);
            backToggle.setVisibility(View.GONE);
            backToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logDebug(methodNameSensors, "pressed tbSensorsBack",
                            AppLogger.CATEGORY_UI, R.id.tbSensorsBack);
                    backToggle.setChecked(false);
                    // Back only rebuilds the sections while this one is expanded.
                    if (SensorSection.this.expanded) {
                        outer().refreshSections();
                    }
                }
            });

            scanLogToggle = (ToggleButton) container.findViewById(R.id.tbSensorsScanLog);
            scanLogToggle.setVisibility(View.VISIBLE);
            scanLogToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SensorSection.this.logView.setVisibility((scanLogToggle.isChecked()) ? View.VISIBLE : View.GONE);
                }
            });

            logView = (TextView) container.findViewById(R.id.tvScanLog);

            logText = "";
            logView.setText("");
            logView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logView.setVisibility(View.GONE);
                    scanLogToggle.setChecked(false);
                }
            });

            logView.setVisibility(View.GONE);
            scanLogToggle.setChecked(false);

            deviceList = (LinearLayout) container.findViewById(R.id.llDeviceList);
            deviceList.removeAllViews();

            scanToggle = (ToggleButton) container.findViewById(R.id.tbSensorsScan);
            scanToggle.setVisibility(View.VISIBLE);
            scanToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logDebug(methodNameSensors, "pressed tbSensorsScan",
                            AppLogger.CATEGORY_UI, R.id.tbSensorsScan);
                    // scanning still holds the state from before this click. This undoes the
                    // toggle's automatic flip, then scanning is switched to the opposite state.
                    scanToggle.setChecked(scanning);
                    if (scanning) {
                        BLE_scanning_OFF(SensorSection.this);
                    } else {
                        if (!scanning) {
                            setScanning(true, 307);
                        }
                    }
                }
            });
            clearToggle = (ToggleButton) container.findViewById(R.id.tbSensorsClear);
            clearToggle.setVisibility(View.VISIBLE);
            clearToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Scanning is stopped before the list is emptied. foundDevices is cleared
                    // together with the rows because addScannedDevice uses it to decide whether a
                    // device is known. A known device only updates an existing row, so clearing
                    // one without the other would leave devices that never reappear.
                    clearToggle.setChecked(false);
                    if (scanning) {
                        BLE_scanning_OFF(SensorSection.this);
                    }
                    logText = "";
                    appendLog(SensorSection.this.outer().resources.getString(R.string.sensors_scanning_list_cleared));
                    countView.setText(SensorSection.this.outer().resources.getString(R.string.sensors_scanning_list_cleared));
                    deviceList.removeAllViews();
                    foundDevices.clear();
                }

            });
            sortToggle = (ToggleButton) container.findViewById(R.id.tbSensorsSort);
            sortToggle.setVisibility(View.VISIBLE);

            sortToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sorting happens only when the toggle is switched on. Switching it off keeps
                    // the current order.
                    if (sortToggle.isChecked()) {
                        sortDevicesByRssi();
                    }
                }
            });
            // On by default, so every scan result re-sorts the list by RSSI.
            sortToggle.setChecked(true);

            LinearLayout tabsLayout = (LinearLayout) container.findViewById(R.id.llSensorsTabs);
            tabsLayout.setVisibility(View.VISIBLE);

            allPanel = (LinearLayout) container.findViewById(R.id.llSensorsTabScan);
            allPanel.setVisibility(View.GONE);
            allPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            scanNowToggle = (ToggleButton) container.findViewById(R.id.tbSensorsScanNow);
            scanNowToggle.setVisibility(View.GONE);
            scanNowToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scanNowToggle.setChecked(false);
                    // The poll time is recorded before the GPS toggle's click handler runs.
                    app.lastPollTime = clock.nowMillis();
                    app.mainActivity.gpsToggle.performClick();
                }
            });
            countView = (TextView) container.findViewById(R.id.tvSensorsScanListInfo);

            fixedTab = (LinearLayout) container.findViewById(R.id.llSensorsTabFixed);
            fixedTab.setVisibility(View.GONE);

            midPanel = (LinearLayout) container.findViewById(R.id.llSensorsTabPersonal);
            midPanel.setVisibility(View.GONE);
            midPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            farPanel = (LinearLayout) container.findViewById(R.id.llSensorsTabPackage);
            farPanel.setVisibility(View.GONE);

            unknownPanel = (LinearLayout) container.findViewById(R.id.llSensorsTabVehicle);
            unknownPanel.setVisibility(View.GONE);

            moreTab = (LinearLayout) container.findViewById(R.id.llSensorsTabMore);
            moreTab.setVisibility(View.GONE);

            allFilter = (ToggleButton) container.findViewById(R.id.tbSensorsTabScan);
            allFilter.setChecked(false);
            allFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All filter tabs route through selectFilter, which receives the toggle that
                    // was pressed.
                    selectFilter((ToggleButton) v);
                }
            });

            nearFilter = (ToggleButton) container.findViewById(R.id.tbSensorsTabFixed);
            nearFilter.setChecked(false);
            nearFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFilter((ToggleButton) v);
                }
            });

            midFilter = (ToggleButton) container.findViewById(R.id.tbSensorsTabPersonal);
            midFilter.setChecked(false);
            midFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFilter((ToggleButton) v);
                }
            });

            farFilter = (ToggleButton) container.findViewById(R.id.tbSensorsTabPackage);
            farFilter.setChecked(false);
            farFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFilter((ToggleButton) v);
                }
            });

            tabVehicleToggle = (ToggleButton) container.findViewById(R.id.tbSensorsTabVehicle);
            tabVehicleToggle.setChecked(false);
            tabVehicleToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFilter((ToggleButton) v);
                }
            });

            tabMoreToggle = (ToggleButton) container.findViewById(R.id.tbSensorsTabMore);
            tabMoreToggle.setChecked(false);
            tabMoreToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFilter((ToggleButton) v);
                }
            });

            TextView textView = (TextView) container.findViewById(R.id.txtGroupSectionSensorsInstructions);

            // backToggle was set to GONE above, so while the constructor runs the menu grid is
            // left empty.
            menuGrid.removeAllViews();
            if (backToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(backToggle);
            }

            selectFilter(allFilter);
            foundDevices = new ArrayList<>();

            if (scanning) {
                setScanning(false, 307);
            }
        }

        /**
         * Does nothing unless a scan is in progress.
         */
        public static void BLE_scanning_OFF(SensorSection section) {
            if (section.scanning) {
                section.setScanning(false, 307);
            }
        }

        // Adds or refreshes the row of a scanned Blue Maestro device in the device list.
        public static void addScannedDevice(SensorSection section, BluetoothDevice device, int rssi, byte[] scanRecord) {
            Locale locale = section.owner().app.locale;
            String.format(locale, "%s.addDeviceObject_BlueMaestro_UI: ", "MemberIconsGrid");

            boolean known = false;
            // Devices are matched by MAC address with a linear search of foundDevices.
            Iterator<BluetoothDevice> iterator = section.foundDevices.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getAddress().equals(device.getAddress())) {
                    known = true;
                    break;
                }
            }

            ViewGroup group = null;
            ScanRecordData record;
            try {
                // A record that fails to parse, or that does not carry recognised manufacturer
                // data, is ignored completely. Such a device is never added to foundDevices.
                record = new ScanRecordData(scanRecord);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                record = null;
            }
            if (record == null || !BMDevice.isBMDevice(record.manufacturerData)) {
                return;
            }
            String.format(section.owner().app.locale, "%s.addDeviceObject_BlueMaestro_parse_UI: ", "MemberIconsGrid");

            String name = record.name;
            // The literal name "Unknown" counts as missing, so the adapter's own device name is
            // tried instead.
            if (name == null || name.equals("Unknown")) {
                name = null;
            }
            if (name == null) {
                name = device.getName();
            }
            if (name == null) {
                // A single retry after a one-second pause. The name can still be null afterwards
                // and is passed on as null.
                SystemClock.sleep(1000L);
                name = device.getName();
            }

            // The fourth byte of the manufacturer data holds the device version.
            byte version = record.manufacturerData[3];
            // This checks the adapter's name, not the resolved name. A device reporting that exact
            // name is always treated as version 1.
            if ("Tempo Disc T".equals(device.getName())) {
                version = 1;
            }
            BMDeviceMap map = BMDeviceMap.INSTANCE;
            BMDevice bmDevice = map.getBMDevice(device.getAddress());
            // An existing BMDevice for the address is reused only while its version matches. A
            // different version for the same address creates a new one through the map.
            if (bmDevice != null && version == bmDevice.getVersion()) {
                bmDevice.updateWithInfo(device);
            } else {
                bmDevice = map.createBMDevice(version, device);
            }
            try {
                // Manufacturer or scan-response data that is too short throws here. That exception
                // is caught, so the row is still shown or updated with whatever the BMDevice
                // holds.
                bmDevice.updateWithData(section.owner().clock.nowMillis(), rssi, name,
                        record.manufacturerData, record.scanResponseData);
            } catch (ArrayIndexOutOfBoundsException ex) {
                GroupSectionRenderer renderer = section.owner();
                DateUtils clock = renderer.clock;
                String.format(renderer.app.locale, "Device %s (%s) is still in development.", device.getAddress(),
                        device.getName());
                synchronized (clock) {}
            }

            // Rows are tagged with the device's MAC address. For a known device, only a row with a
            // matching tag is updated. If no such row exists, nothing is drawn.
            if (known) {
                if (section.owner().app.mainActivity != null) {
                    String address = device.getAddress();
                    ViewGroup list = section.deviceList;
                    String findTag = String.format("%s.findExistingDeviceViewGroup: ", "MemberIconsGrid");
                    int childCount = list.getChildCount();
                    for (int index = 0; index < childCount; index++) {
                        try {
                            ViewGroup child = (ViewGroup) list.getChildAt(index);
                            // A null child ends the search, and so does any exception, such as a
                            // child that is not a ViewGroup or has a non-String tag.
                            if (child == null) {
                                break;
                            }
                            String tag = (String) child.getTag();
                            if (tag != null && tag.equals(address)) {
                                group = child;
                                break;
                            }
                        } catch (Exception ex) {
                            section.owner().app.logException(findTag, ex, null);
                            break;
                        }
                    }
                    if (group != null) {
                        section.showDeviceView(device, bmDevice, group);
                    }
                }
            } else {
                // The device is recorded as found even when there is no main activity. Later
                // results for it then take the known path, which only updates an existing row.
                section.foundDevices.add(device);
                if (section.owner().app.mainActivity != null) {
                    // group is always null on this path, so showDeviceView receives no existing
                    // row for the device.
                    section.showDeviceView(device, bmDevice, group);
                }
            }
            // The list is re-sorted after every result while sorting is on.
            if (section.sortToggle.isChecked()) {
                section.sortDevicesByRssi();
            }
        }
    }
}
