package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.gridlayout.widget.GridLayout;
import com.torrenia.mobility.blue_maestro.devices.BMDevice;
import com.torrenia.mobility.blue_maestro.devices.BMPebble27;
import com.torrenia.mobility.blue_maestro.devices.BMTemp13;
import com.torrenia.mobility.blue_maestro.devices.BMTempHumi23;
import com.torrenia.mobility.trustedelderlycare.R;

public class GroupSectionRenderer {

	/**
	 * This is static, so it is shared by every renderer instance and is set at most once in this
	 * class.
	 */
	public static Lev_ThisApplication.LocatedDevice ownerMember;
	public Lev_ThisApplication.LocatedDevice selectedMember;
	public final Context context;
	public final Lev_ThisApplication app;
	public final LevCommon.Formatter clock;
	public int columnCount;
	public int iconWidth;
	public int iconHeight;
	public int iconMargin;
	public int memberCount;
	public TabPageGroupFragment sectionAdapter;
	public final Resources resources;
	public LinearLayout memberList;
	public LinearLayout deviceList;
	public GridLayout memberGrid;
	public View rootView;
	public RelativeLayout headerLayout;
	public LevWidgets.MemberPanel memberPanel;
	public ToggleButton privacyToggle;
	public HeaderSection headerSection;
	public MembersSection membersSection;
	public DevicesSection devicesSection;
	public InvitesSection invitesSection;
	public SensorsSection sensorsSection;
	public ObjectsSection objectsSection;
	public PlacesSection placesSection;
	public AlertsSection alertsSection;
	public TrackingSection trackingSection;
	public DriversSection driversSection;
	public JoinSection joinSection;
	public FooterSection footerSection;
	public PrivacySection privacySection;
	public EmptySection emptySection;
	public View contentView;

	/**
	 * Fills an already inflated member icon for one device and always returns that same view,
	 * whether or not rendering finished. The flags choose between member-photo mode, profile mode,
	 * small-screen sensor mode and whether taps are ignored.
	 */
	public View createRowView(boolean blockSelect, boolean useMemberData, boolean isProfileView, boolean isSmallScreen, LinearLayout thisIcon, Lev_ThisApplication.LocatedDevice thisDevice) {

		String s1 = String.format("%s.renderMyMemberIcon_FromLocal: ", "MemberIconsGrid");

		try {
			// Relative ages ("5 min") unless the page is cancelled, then absolute times
			boolean showRelativeTimes = !sectionAdapter.isCancelled;
			String szCoords = app.formatDistance(resources, thisDevice.location.distance);
			String label = thisDevice.label;

			LinearLayout llIcoPrivate = (LinearLayout) thisIcon.findViewById(R.id.llIcoPrivate);
			llIcoPrivate.setVisibility(View.GONE);

			ToggleButton tbDevicePrivacy1 = (ToggleButton) thisIcon.findViewById(R.id.tbDevicePrivacy1);
			TextView txtDevicePrivate = (TextView) thisIcon.findViewById(R.id.txtDevicePrivate);
			txtDevicePrivate.setVisibility(View.GONE);

			LinearLayout llIcoObject = (LinearLayout) thisIcon.findViewById(R.id.llIcoObject);
			llIcoObject.setVisibility(View.GONE);

			LinearLayout llIcoInvite = (LinearLayout) thisIcon.findViewById(R.id.llIcoInvite);
			llIcoInvite.setVisibility(View.GONE);

			LinearLayout llIcoJoinWait = (LinearLayout) thisIcon.findViewById(R.id.llIcoJoinWait);
			llIcoJoinWait.setVisibility(View.GONE);

			TextView txtIcoKeyLabel = (TextView) thisIcon.findViewById(R.id.txtIcoKeyLabel);
			txtIcoKeyLabel.setVisibility(View.GONE);

			TextView txtIcoKey = (TextView) thisIcon.findViewById(R.id.txtIcoKey);
			TextView txtIcoKeyInstructions = (TextView) thisIcon.findViewById(R.id.txtInviteInstructions);
			TextView txtIcoKeyByEmail = (TextView) thisIcon.findViewById(R.id.txtInviteByEmail);
			TextView txtIcoKeyBySMS = (TextView) thisIcon.findViewById(R.id.txtInviteBySMS);
			TextView txtInviteKey = (TextView) thisIcon.findViewById(R.id.txtInviteKey);
			TextView txtIcoKeyNotEntered = (TextView) thisIcon.findViewById(R.id.txtIcoKeyNotEntered);
			TextView txtIcoKeyExpires = (TextView) thisIcon.findViewById(R.id.txtIcoKeyExpires);
			TextView txtIcoKeyEntered = (TextView) thisIcon.findViewById(R.id.txtIcoKeyEntered);
			TextView txtIcoKeyJoinConfirm = (TextView) thisIcon.findViewById(R.id.txtIcoJoinConfirm);

			if (isProfileView || useMemberData) {
				ImageView imgMember = (ImageView) thisIcon.findViewById(R.id.imgMember);
				ImageView imgMemberPhoto = (ImageView) thisIcon.findViewById(R.id.imgMemberPhoto);
				GroupDatabase.Schema.MemberRecord record = thisDevice.location;
				// These defaults are written back into the shared record, not just used for
				// display. Later readers of the record see "no name" and 0 in place of null.
				if (record.fullName == null) {
					record.fullName = "no name";
				}
				if (record.nameVersion == null) {
					record.nameVersion = 0L;
				}
				if (thisDevice.location.photo == null) {
					// No photo: show the generated initials icon
					String alphaNum = app.colorHelper.alphaNumFor(thisDevice.location.fullName);
					if (thisDevice.location.avatarKey == null) {
						thisDevice.location.avatarKey = alphaNum;
					}
					// This key value is handled like a missing key and replaced with the key
					// derived from the full name.
					if (thisDevice.location.avatarKey.equals("alphanum_az09_32")) {
						thisDevice.location.avatarKey = alphaNum;
					}
					imgMember.setImageDrawable(app.colorHelper.initialsDrawable(thisDevice.location.avatarKey, alphaNum));
					imgMember.setVisibility(View.VISIBLE);
					imgMemberPhoto.setVisibility(View.GONE);
				} else {
					// With member data, the initials icon and the photo are both made visible.
					// Otherwise the photo alone is shown.
					if (useMemberData) {
						String alphaNum = app.colorHelper.alphaNumFor(thisDevice.location.fullName);
						imgMember.setImageDrawable(app.colorHelper.initialsDrawable(thisDevice.location.avatarKey, alphaNum));
						imgMember.setVisibility(View.VISIBLE);
					} else {
						imgMember.setVisibility(View.GONE);
					}
					imgMemberPhoto.setVisibility(View.VISIBLE);
					imgMemberPhoto.setImageDrawable(app.colorHelper.toDrawable(app.colorHelper.decodePhoto(thisDevice.location.photo)));
				}
			}

			ImageView imgEmojiTile = (ImageView) thisIcon.findViewById(R.id.imgEmojiTile);
			ImageView imgEmoji = (ImageView) thisIcon.findViewById(R.id.imgEmoji);
			if (thisDevice.location.emojiVersion == null) {
				thisDevice.location.emojiVersion = 0L;
			}
			imgEmojiTile.setImageDrawable(app.colorHelper.emojiTileDrawable(thisDevice.location.emojiId));
			imgEmoji.setImageDrawable(app.colorHelper.emojiDrawable(thisDevice.location.emojiId));

			// SOS replaces the emoji while active
			TextView txtSOS = (TextView) thisIcon.findViewById(R.id.txtSOS);
			// SOS replaces the emoji only when the state reads SOS_ON after trimming and bit 1024
			// of flags is also set. A null state counts as empty and never matches.
			boolean sosOn = ((String) valueOrDefault(thisDevice.location.sosState, "")).trim().equals("SOS_ON");
			int emojiVisibility;
			if (sosOn && Lev_ThisApplication.hasFlag(thisDevice.location.flags.intValue(), 1024)) {
				txtSOS.setVisibility(View.VISIBLE);
				imgEmojiTile.setVisibility(View.GONE);
				emojiVisibility = View.GONE;
			} else {
				txtSOS.setVisibility(View.GONE);
				if (!isSmallScreen) {
					imgEmojiTile.setVisibility(View.VISIBLE);
					emojiVisibility = View.VISIBLE;
				} else {
					imgEmojiTile.setVisibility(View.GONE);
					emojiVisibility = View.GONE;
				}
			}
			imgEmoji.setVisibility(emojiVisibility);

			TextView iconScreenText = (TextView) thisIcon.findViewById(R.id.txtIconScreen);
			TextView txtSecurity = (TextView) thisIcon.findViewById(R.id.txtSecurity);
			// The security badge shows when a code exists and the confirmation is not "1". A null
			// confirmation counts as unconfirmed.
			if (thisDevice.location.securityCode != null && !valueOrDefault(thisDevice.location.securityConfirmed, "0").equals("1")) {
				txtSecurity.setVisibility(View.VISIBLE);
			} else {
				txtSecurity.setVisibility(View.GONE);
			}

			TextView txtIcoMemberName = (TextView) thisIcon.findViewById(R.id.txtIcoMemberName);
			String memberName = thisDevice.location.memberName;
			// A missing name stays blank when someone who is not the owner views another member's
			// row. The owner, or the member's own row, gets the click-to-edit prompt.
			if (memberName == null) {
				if (!sectionAdapter.groupInfo.isOwner && !thisDevice.isMe) {
					memberName = "";
				} else {
					memberName = resources.getString(R.string.member_click_to_edit);
				}
			}
			txtIcoMemberName.setText(memberName);

			TextView txtDeviceLabel = (TextView) thisIcon.findViewById(R.id.txtDeviceLabel);
			txtDeviceLabel.setText(label);

			TextView txtAlertBR = (TextView) thisIcon.findViewById(R.id.txtAlertBR);
			txtAlertBR.setVisibility(View.GONE);

			LinearLayout llIcoSensor = (LinearLayout) thisIcon.findViewById(R.id.llIcoSensor);
			LinearLayout llIcoSensorValue = (LinearLayout) thisIcon.findViewById(R.id.llIcoSensorValues);
			int sensorValuesVisibility;
			// The sensor panel is built only when isSmallScreen is true. Otherwise both sensor
			// layouts are hidden and no device JSON is parsed.
			if (!isSmallScreen) {
				llIcoSensor.setVisibility(View.GONE);
				sensorValuesVisibility = View.GONE;
			} else {
				Long deviceTypeValue = thisDevice.location.deviceType;
				// A null device type becomes 0, which falls to the generic BMDevice branch.
				int deviceType = (deviceTypeValue != null) ? deviceTypeValue.intValue() : 0;

				TextView tvDeviceType = (TextView) thisIcon.findViewById(R.id.tvDeviceType);
				TextView tvDeviceUsage = (TextView) thisIcon.findViewById(R.id.tvDeviceUsage);
				TextView tvDeviceTypeIcon = (TextView) thisIcon.findViewById(R.id.tvDeviceTypeIcon);
				TextView tvDeviceTypeIcon2 = (TextView) thisIcon.findViewById(R.id.tvDeviceTypeIcon2);
				TextView tvDeviceBrandIcon = (TextView) thisIcon.findViewById(R.id.tvDeviceBrand);
				tvDeviceTypeIcon.setVisibility(View.GONE);
				tvDeviceTypeIcon2.setVisibility(View.GONE);
				tvDeviceBrandIcon.setVisibility(View.VISIBLE);
				app.setTopDrawable(tvDeviceBrandIcon, app.colorHelper.brandDrawable);
				Drawable infoIcon = app.colorHelper.deviceIconDrawable(thisDevice.location.deviceIcon);
				app.setTopDrawable(tvDeviceUsage, infoIcon);

				// Show location in Devices panel
				TextView tvSensorLocation = (TextView) thisIcon.findViewById(R.id.tvSensorLocation);
				tvSensorLocation.setTextColor(app.getStatusForDuration(thisDevice.location.colourKey));

				if (thisDevice.location.placeType.longValue() != 1L) {
					// Show latitude, longitude and time
					tvSensorLocation.setVisibility(View.VISIBLE);
					tvSensorLocation.setText(String.format(app.locale, "%.06f, %.06f @%s", thisDevice.location.latitude, thisDevice.location.longitude,
							clock.formatTime(thisDevice.location.colourKey, "?????")));
				} else {
					// Inside a place: show the place name
					tvSensorLocation.setVisibility(View.VISIBLE);
					tvSensorLocation.setText(String.format("%s @%s", thisDevice.entryInfo.placeName, clock.formatTime(thisDevice.location.colourKey, "?????")));
				}

				TextView tvName = (TextView) thisIcon.findViewById(R.id.tvName);
				TextView tvAddr = (TextView) thisIcon.findViewById(R.id.tvAddr);
				TextView tvRssi = (TextView) thisIcon.findViewById(R.id.tvRssi);
				TextView tvBatt = (TextView) thisIcon.findViewById(R.id.tvBatt);
				TextView tvTs = (TextView) thisIcon.findViewById(R.id.tvScanTimestamp);

				TextView tvTemperature = (TextView) thisIcon.findViewById(R.id.tvTemperature);
				TextView tvHumidity = (TextView) thisIcon.findViewById(R.id.tvHumidity);
				TextView tvDewpoint = (TextView) thisIcon.findViewById(R.id.tvDewpoint);
				TextView tvPressure = (TextView) thisIcon.findViewById(R.id.tvPressure);

				// Sensor values are shown only when the type is 13, 23 or 27 and both the base
				// check and the type-specific validity check pass. Any failure clears matched.
				boolean matched;
				BMDevice bmDevice;
				switch (deviceType) {

					case 13:
						BMTemp13 bmTemp13 = new BMTemp13();
						bmDevice = bmTemp13;
						bmTemp13.fromJSON(thisDevice.location.json);
						matched = true;
						break;

					case 23:
						BMTempHumi23 bmTempHumi23 = new BMTempHumi23();
						bmDevice = bmTempHumi23;
						bmTempHumi23.fromJSON(thisDevice.location.json);
						matched = true;
						break;

					case 27:
						BMPebble27 bmPebble27 = new BMPebble27();
						bmDevice = bmPebble27;
						bmPebble27.fromJSON(thisDevice.location.json);
						matched = true;
						break;

					default:
						// Other BLE beacon
						bmDevice = new BMDevice();
						bmDevice.fromJSON(thisDevice.location.json);
						tvDeviceType.setText("BM_OTHER");
						app.setTopDrawable(tvDeviceType, app.colorHelper.otherSensorDrawable);
						app.setTopDrawable(tvDeviceUsage, null);
						matched = false;
						break;
				}

				tvRssi.setVisibility(View.GONE);
				bmDevice.set_tvScanTimestamp(tvTs, thisDevice.location.scanTime, false);

				// An invalid advert hides the location and battery views, shows the device name
				// with an invalid-info note, and suppresses the value panel.
				if (bmDevice.IsValid_BMDevice) {
					bmDevice.set_tvName_tvAddr(tvName, tvAddr);
					bmDevice.set_tvBatt(tvBatt);
					tvDeviceUsage.setText(String.format(app.locale, "V%d", bmDevice.getVersion()));
				} else {
					tvAddr.setVisibility(View.VISIBLE);
					tvAddr.setText(String.format(app.locale, "%s\n%s", thisDevice.location.deviceName, resources.getString(R.string.member_detail_invalid_info)));

					tvSensorLocation.setVisibility(View.GONE);
					tvBatt.setVisibility(View.GONE);
					matched = false;
				}

				// This cast holds because the switch above built a BMPebble27 exactly when
				// deviceType is 27. The same pairing applies to the checks for types 23 and 13.
				if (deviceType == 27) {
					BMPebble27 bmPebble27 = (BMPebble27) bmDevice;
					tvDeviceType.setText("BM_THP_27");
					app.setTopDrawable(tvDeviceType, app.colorHelper.pebbleSensorDrawable);
					if (bmPebble27.IsValid_BMPebble27) {
						tvHumidity.setVisibility(View.VISIBLE);
						tvHumidity.setText(String.format("%s%s", bmPebble27.getCurrentHumidity(), "%"));
						tvTemperature.setVisibility(View.VISIBLE);
						tvDewpoint.setVisibility(View.VISIBLE);

						if (app.useFahrenheit) {
							String unitsTemperature = resources.getString(R.string.units_temp_fahrenheit);
							// %.1f rounds to one decimal place, so 21.46 is shown as 21.5 followed
							// by the unit string.
							tvTemperature.setText(String.format(app.locale, "%.1f%s", clock.toFahrenheit(bmPebble27.getCurrentTemperature("\u00BA C")), unitsTemperature));
							tvDewpoint.setText(String.format(app.locale, "%.1f%s", clock.toFahrenheit(bmPebble27.getCurrentDewPoint("\u00BA C")), unitsTemperature));
						} else {
							// Measure in Celsius by default
							String unitsTemperature = resources.getString(R.string.units_temp_celsius);
							tvTemperature.setText(String.format(app.locale, "%.1f%s", bmPebble27.getCurrentTemperature("\u00BA C"), unitsTemperature));
							tvDewpoint.setText(String.format(app.locale, "%.1f%s", bmPebble27.getCurrentDewPoint("\u00BA C"), unitsTemperature));
						}

						tvPressure.setVisibility(View.VISIBLE);
						tvPressure.setText(String.format("%s%s", bmPebble27.getCurrentPressure(), " hPa"));
					} else {
						matched = false;
					}
				}

				if (deviceType == 23) {
					BMTempHumi23 bmTempHumi23 = (BMTempHumi23) bmDevice;
					tvDeviceType.setText("BM_TH_23");
					app.setTopDrawable(tvDeviceType, app.colorHelper.tempHumiSensorDrawable);
					if (bmTempHumi23.IsValid_BMTempHumi23) {
						tvHumidity.setVisibility(View.VISIBLE);
						tvHumidity.setText(String.format("%s%s", bmTempHumi23.getCurrentHumidity(), "%"));
						tvTemperature.setVisibility(View.VISIBLE);
						tvDewpoint.setVisibility(View.VISIBLE);

						if (app.useFahrenheit) {
							String unitsTemperature = resources.getString(R.string.units_temp_fahrenheit);
							tvTemperature.setText(String.format(app.locale, "%.1f%s", clock.toFahrenheit(bmTempHumi23.getCurrentTemperature("\u00BA C")), unitsTemperature));
							tvDewpoint.setText(String.format(app.locale, "%.1f%s", clock.toFahrenheit(bmTempHumi23.getCurrentDewPoint("\u00BA C")), unitsTemperature));
						} else {
							// Measure in Celsius by default
							String unitsTemperature = resources.getString(R.string.units_temp_celsius);
							tvTemperature.setText(String.format(app.locale, "%.1f%s", bmTempHumi23.getCurrentTemperature("\u00BA C"), unitsTemperature));
							tvDewpoint.setText(String.format(app.locale, "%.1f%s", bmTempHumi23.getCurrentDewPoint("\u00BA C"), unitsTemperature));
						}

						// No pressure sensor
						tvPressure.setVisibility(View.GONE);
					} else {
						matched = false;
					}
				}

				if (deviceType == 13) {
					BMTemp13 bmTemp13 = (BMTemp13) bmDevice;
					tvDeviceType.setText("BM_T_13");
					app.setTopDrawable(tvDeviceType, app.colorHelper.tempSensorDrawable);
					if (bmTemp13.IsValid_BMTemp13) {
						tvHumidity.setVisibility(View.GONE);
						tvTemperature.setVisibility(View.VISIBLE);
						tvDewpoint.setVisibility(View.GONE);

						if (app.useFahrenheit) {
							String unitsTemperature = resources.getString(R.string.units_temp_fahrenheit);
							tvTemperature.setText(String.format(app.locale, "%.1f%s", clock.toFahrenheit(bmTemp13.getCurrentTemperature("\u00BA C")), unitsTemperature));
						} else {
							// Measure in Celsius by default
							String unitsTemperature = resources.getString(R.string.units_temp_celsius);
							tvTemperature.setText(String.format(app.locale, "%.1f%s", bmTemp13.getCurrentTemperature("\u00BA C"), unitsTemperature));
						}
						tvPressure.setVisibility(View.GONE);
					} else {
						matched = false;
					}
				}

				// Sensor rows hide the member name and emoji. The membership branches below run
				// afterwards and may make the name visible again.
				txtIcoMemberName.setVisibility(View.GONE);
				imgEmojiTile.setVisibility(View.GONE);
				imgEmoji.setVisibility(View.GONE);
				llIcoSensor.setVisibility(View.VISIBLE);
				sensorValuesVisibility = matched ? View.VISIBLE : View.GONE;
			}
			llIcoSensorValue.setVisibility(sensorValuesVisibility);

			TextView txtDeviceIsOwnerOrMe = (TextView) thisIcon.findViewById(R.id.txtDeviceIsOwnerOrMe);
			TextView txtDeviceDistanceFromMe = (TextView) thisIcon.findViewById(R.id.txtDeviceDistanceFromMe);
			TextView txtLocationPrivate = (TextView) thisIcon.findViewById(R.id.txtLocationPrivate);
			txtLocationPrivate.setVisibility(View.GONE);

			// Rendering the row for "me" changes shared state: the group's owner flag, its
			// selection and isRedrawingPlaces. Rows rendered before this one read the old isOwner
			// value at the member-name step. Later reads in this row, such as the invite-owner
			// check, see the new value.
			if (thisDevice.isMe) {
				sectionAdapter.isRedrawingPlaces = (thisDevice.inviteCode == null);
				LevActivity_Main.MobilityGroup groupInfo = sectionAdapter.groupInfo;
				groupInfo.isOwner = thisDevice.isOwner;
				groupInfo.setSelected(thisDevice.isDriver);
			}

			String sOwner = resources.getString(R.string.member_owner);
			String sDriver = resources.getString(R.string.member_driver);
			String sBasic = resources.getString(R.string.member_basic);
			String sMe = resources.getString(R.string.member_me);
			if (!thisDevice.isMe) {
				sMe = "";
			}
			if (thisDevice.isOwner) {
				if (sMe.length() > 0) {
					sOwner = ", " + sOwner;
				}
			} else {
				sOwner = "";
			}
			// The role text is built as me, then owner, then driver or basic, with a comma added
			// only when something comes before it. If the strings read Me, Owner and Driver, a
			// driving owner viewing their own row sees "Me, Owner, Driver", and an owner who is
			// not me sees "Owner".
			String sType = sMe + sOwner;
			if (app.isLocationEnabled) {
				if (thisDevice.isDriver) {
					if (sType.length() > 0) {
						sDriver = ", " + sDriver;
					}
				} else {
					sDriver = "";
				}
				sType += sDriver;
			} else {
				if (thisDevice.isDriver) {
					if (sType.length() > 0) {
						sBasic = ", " + sBasic;
					}
				} else {
					sBasic = "";
				}
				sType += sBasic;
			}

			txtDeviceIsOwnerOrMe.setVisibility((sType.length() > 0) ? View.VISIBLE : View.GONE);
			txtDeviceIsOwnerOrMe.setText(sType);

			// Distance is shown only for other members, and only when formatting gave a non-empty
			// string.
			if (!thisDevice.isMe && (szCoords.length() > 0)) {
				txtDeviceDistanceFromMe.setVisibility(View.VISIBLE);
				txtDeviceDistanceFromMe.setText(szCoords);
				txtDeviceDistanceFromMe.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));
			} else {
				txtDeviceDistanceFromMe.setVisibility(View.GONE);
			}

			if (thisDevice.imei == null) {
				// Written back into the device, so later readers see "No IMEI" rather than null.
				thisDevice.imei = "No IMEI";
			}

			RelativeLayout section1 = (RelativeLayout) thisIcon.findViewById(R.id.rlSelectMemberIcon);
			section1.setTag(thisDevice.location);

			final LinearLayout ll2 = (LinearLayout) thisIcon.findViewById(R.id.llSelectMemberIcon);
			ll2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!blockSelect) {
						app.logEvent(s1, "pressed llSelectMemberIcon", LevCommon.Store.CATEGORY_UI, R.id.llSelectMemberIcon);
						// The device is read from the tag when the click happens, not when the
						// listener is created. The tag is set further down, so a tag set on ll2
						// later also changes what a click opens. The cast needs ll2's tag to be a
						// LocatedDevice, so it must not be confused with section1's tag, which
						// holds the MemberRecord.
						Lev_ThisApplication.LocatedDevice taggedDevice = (Lev_ThisApplication.LocatedDevice) ll2.getTag();
						if ((taggedDevice.inviteCode != null) && (taggedDevice.groupId != null) && taggedDevice.isMe) {
							// reload group info first to catch newly joined member 'me'
							sectionAdapter.reloadGroup(true, true, false);
						}
						new MemberDetailDialog(sectionAdapter, taggedDevice).showDialog(false);
					}
				}
			});

			// Long press only while the group time window is still open
			long windowEnd = sectionAdapter.groupInfo.timeWindow.end.getTime();
			long now = clock.currentTimestamp().getTime();
			// The long-press route is only attached while the group's time window ends after now,
			// and only for devices that allow it or have a draft.
			if (windowEnd > now) {
				if (thisDevice.canLongPress || thisDevice.location.deviceDraft != null) {
					ll2.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							app.logEvent(s1, "long pressed llSelectMemberIcon", LevCommon.Store.CATEGORY_UI, R.id.llSelectMemberIcon);
							sectionAdapter.mapMemberRoute(thisDevice);
							return true;
						}
					});
				}
			}

			// Save current member in ll
			ll2.setTag(thisDevice);

			RelativeLayout rlIcoNonDevice = (RelativeLayout) thisIcon.findViewById(R.id.rlIcoNonDevice);
			rlIcoNonDevice.setVisibility(View.GONE);

			RelativeLayout rlIcoNormal = (RelativeLayout) thisIcon.findViewById(R.id.rlIcoNormal);

			LinearLayout llIcoNormal2 = (LinearLayout) thisIcon.findViewById(R.id.llIcoNormal2);
			LinearLayout llHeartbeat = (LinearLayout) thisIcon.findViewById(R.id.llHeartbeat);

			RelativeLayout llGPS = (RelativeLayout) thisIcon.findViewById(R.id.llGPS);
			LinearLayout llLOC = (LinearLayout) thisIcon.findViewById(R.id.llLOC);
			LinearLayout llPlaceInOut = (LinearLayout) thisIcon.findViewById(R.id.llPlaceInOut);
			llLOC.setOrientation(LinearLayout.VERTICAL);
			llPlaceInOut.setOrientation(LinearLayout.HORIZONTAL);

			TextView txtIcoLastComms = (TextView) thisIcon.findViewById(R.id.txtIcoLastComms);
			TextView txtIcoHeartbeat = (TextView) thisIcon.findViewById(R.id.txtIcoHeartbeat);
			TextView txtIcoBatInfo = (TextView) thisIcon.findViewById(R.id.txtIcoBatInfo);
			TextView txtIcoNetInfo = (TextView) thisIcon.findViewById(R.id.txtIcoNetInfo);
			TextView txtIcoWifiInfo = (TextView) thisIcon.findViewById(R.id.txtIcoWifiInfo);
			TextView txtIcoMotionInfo = (TextView) thisIcon.findViewById(R.id.txtIcoMotionInfo);

			TextView txtIcoBatInfo2 = (TextView) thisIcon.findViewById(R.id.txtIcoBatInfo2);

			TextView txtIcoScreenOn = (TextView) thisIcon.findViewById(R.id.txtIcoScreenOn);
			TextView txtIcoScreenOff = (TextView) thisIcon.findViewById(R.id.txtIcoScreenOff);
			txtIcoScreenOn.setVisibility(View.GONE);
			txtIcoScreenOff.setVisibility(View.GONE);

			TextView txtIcoNetInfo2 = (TextView) thisIcon.findViewById(R.id.txtIcoNetInfo2);
			TextView txtIcoWifiInfo2 = (TextView) thisIcon.findViewById(R.id.txtIcoWifiInfo2);
			TextView txtIcoMotionInfo2 = (TextView) thisIcon.findViewById(R.id.txtIcoMotionInfo2);

			TextView txtIcoMotionInfoUnknown = (TextView) thisIcon.findViewById(R.id.txtIcoMotionInfoUnknown);
			TextView txtIcoMotionInfoStill = (TextView) thisIcon.findViewById(R.id.txtIcoMotionInfoStill);
			TextView txtIcoMotionInfoMoving = (TextView) thisIcon.findViewById(R.id.txtIcoMotionInfoMoving);

			// This branch picks one of four row states. A groupId with no invite code is a joined
			// member. A groupId with an invite code is waiting for acceptance. An invite code with
			// no groupId is a pending invite. Neither is a non-device contact.
			if (thisDevice.groupId != null) {

				if (thisDevice.inviteCode == null) {
					// Joined member
					txtDevicePrivate.setVisibility(View.GONE);

					if (thisDevice.lastCommsTime != null) {
						// Set background by age
						app.setBackgroundDrawable(section1, drawableFor(thisDevice.lastCommsTime));

						if (showRelativeTimes) {
							// The long age format is used only when the adapter is not active and
							// the row is not showing member data. Otherwise the short format is
							// used.
							txtIcoLastComms.setText((!sectionAdapter.active && !useMemberData) ? String.format("%s", clock.formatAge(thisDevice.lastCommsTime)) : String.format("%s", clock.formatAgeShort(thisDevice.lastCommsTime)));
						} else {
							txtIcoLastComms.setText(String.format("%s", clock.formatTime(thisDevice.lastCommsTime, "?????")));
						}
					}

					if (thisDevice.lastSeenTime != null) {

						// Colour by age of last heartbeat
						int colourKey = app.getStatusForDuration(thisDevice.lastSeenTime);

						String heartbeat;
						if (showRelativeTimes) {
							heartbeat = (!sectionAdapter.active2 && !useMemberData) ? String.format("%s", clock.formatAge(thisDevice.lastSeenTime)) : String.format("%s", clock.formatAgeShort(thisDevice.lastSeenTime));
						} else {
							heartbeat = String.format("%s", clock.formatTimeOrDate(thisDevice.lastSeenTime, "??:??", "HH:mm", "MMM dd"));
						}
						txtIcoHeartbeat.setText(heartbeat);

						if (sectionAdapter.showPlaces && !useMemberData) {
							txtIcoBatInfo.setText("");
						} else {
							txtIcoBatInfo.setText(describeEvent(thisDevice.eventIcon, (sectionAdapter.active2 || useMemberData)));
						}

						// eventIcon.drawableIndex is used directly as an array index, so it must
						// be within the bounds of batteryDrawables. The same applies to
						// activityIndex at the activity drawable lookup.
						Drawable commsDrawable = app.colorHelper.batteryDrawables[thisDevice.eventIcon.drawableIndex];
						txtIcoBatInfo.setCompoundDrawablesWithIntrinsicBounds(commsDrawable, null, null, null);
						txtIcoBatInfo2.setCompoundDrawablesWithIntrinsicBounds(commsDrawable, null, null, null);

						// In this branch deviceRecord and its rawText must be non-null, because
						// they are dereferenced without a check. Surrounding quotes are then
						// stripped, so "abc" with quotes becomes abc. A lone quote becomes empty.
						String txtData = thisDevice.deviceRecord.rawText.trim();

						// Remove surrounding quotes
						if (txtData.startsWith("\"")) {
							txtData = txtData.replaceFirst("\"", "");
						}
						if (txtData.endsWith("\"")) {
							txtData = txtData.substring(0, (txtData.length() - 1));
						}

						LevCommon.Store.Member.NetworkInfo network = thisDevice.deviceRecord;
						int iconIndex = network.iconIndex;
						if (iconIndex == 1) {
							if (!sectionAdapter.active2 && !useMemberData) {
								txtIcoWifiInfo.setText(String.format("%s %s", txtData, network.iconNames[iconIndex]));
							} else {
								// The compact form shows only the raw text, with any "null" in it
								// replaced by WIFI.
								txtIcoWifiInfo.setText(String.format("%s", txtData.replace("null", "WIFI")));
							}
							txtIcoWifiInfo.setVisibility(View.VISIBLE);
							txtIcoNetInfo.setVisibility(View.GONE);

							txtIcoWifiInfo2.setVisibility(View.VISIBLE);
							txtIcoNetInfo2.setVisibility(View.GONE);
						} else {
							if (!sectionAdapter.active2 && !useMemberData) {
								txtIcoNetInfo.setText(String.format("%s %s", txtData, network.rssiText));
							} else {
								txtIcoNetInfo.setText(String.format("%s", network.rssiText));
							}
							txtIcoNetInfo.setVisibility(View.VISIBLE);
							txtIcoWifiInfo.setVisibility(View.GONE);

							txtIcoNetInfo2.setVisibility(View.VISIBLE);
							txtIcoWifiInfo2.setVisibility(View.GONE);
						}

						// Screen state; 'OFF' is only shown to other members
						String on = ((String) valueOrDefault(thisDevice.location.screenState, "")).trim();
						int screenOffVisibility;
						// This is a suffix match, so any prefix before ON or OFF is accepted. On
						// the user's own row, OFF is shown as ON. A value ending in neither hides
						// both indicators.
						if (on.endsWith("ON")) {
							txtIcoScreenOn.setVisibility(View.VISIBLE);
							screenOffVisibility = View.GONE;
						} else if (on.endsWith("OFF")) {
							if (!thisDevice.isMe) {
								txtIcoScreenOn.setVisibility(View.GONE);
								screenOffVisibility = View.VISIBLE;
							} else {
								txtIcoScreenOn.setVisibility(View.VISIBLE);
								screenOffVisibility = View.GONE;
							}
						} else {
							txtIcoScreenOn.setVisibility(View.GONE);
							screenOffVisibility = View.GONE;
						}
						txtIcoScreenOff.setVisibility(screenOffVisibility);

						if (thisDevice.motion.isUnknown) {
							if (sectionAdapter.showPlaces && !useMemberData) {
								txtIcoMotionInfoUnknown.setText("");
							} else {
								txtIcoMotionInfoUnknown.setText((!sectionAdapter.active2 && !useMemberData) ? thisDevice.motion.unknownText : thisDevice.motion.unknownText.replace(" motion\n", " "));
							}
							txtIcoMotionInfoUnknown.setTextColor(colourKey);

							txtIcoMotionInfoUnknown.setVisibility(View.VISIBLE);
							txtIcoMotionInfoMoving.setVisibility(View.GONE);
							txtIcoMotionInfoStill.setVisibility(View.GONE);
							txtIcoMotionInfo.setVisibility(View.GONE);
						} else if (thisDevice.motion.isStill) {
							StringBuilder sb = new StringBuilder();
							if (!sectionAdapter.showPlaces || useMemberData) {
								if (!sectionAdapter.active2 && !useMemberData) {
									sb.append(thisDevice.motion.motionPrefix);
									sb.append(" ");
								}

								if (showRelativeTimes) {
									sb.append((!sectionAdapter.active2 && !useMemberData) ? clock.formatDuration(thisDevice.motion.motionTime, thisDevice.lastSeenTime) : clock.formatDurationShort(thisDevice.motion.motionTime, thisDevice.lastSeenTime));
								} else {
									if (thisDevice.motion.motionTime != null) {
										sb.append(clock.formatTimeOrDate(thisDevice.motion.motionTime, "??:??", "HH:mm", "MMM dd"));
									}
								}

								if (!sectionAdapter.active2 && !useMemberData) {
									sb.append("\n");
									sb.append(thisDevice.motion.motionSuffix);
								}
							}

							txtIcoMotionInfoStill.setText(sb.toString());
							txtIcoMotionInfoStill.setTextColor(colourKey);

							txtIcoMotionInfoStill.setVisibility(View.VISIBLE);
							txtIcoMotionInfoMoving.setVisibility(View.GONE);
							txtIcoMotionInfoUnknown.setVisibility(View.GONE);
						} else {
							StringBuilder sb = new StringBuilder();
							if (!sectionAdapter.showPlaces || useMemberData) {
								if (!sectionAdapter.active2 && !useMemberData) {
									sb.append(thisDevice.motion.motionPrefix);
									sb.append(" ");
								}

								sb.append(showRelativeTimes
										? ((!sectionAdapter.active2 && !useMemberData) ? clock.formatDuration(thisDevice.motion.motionTime, thisDevice.lastSeenTime) : clock.formatDurationShort(thisDevice.motion.motionTime, thisDevice.lastSeenTime))
										: clock.formatTimeOrDate(thisDevice.motion.motionTime, "??:??", "HH:mm", "MMM dd"));

								if (!sectionAdapter.active2 && !useMemberData) {
									sb.append("\n");
									sb.append(thisDevice.motion.motionSuffix);
								}
							}

							txtIcoMotionInfoMoving.setText(sb.toString());
							txtIcoMotionInfoMoving.setTextColor(colourKey);

							txtIcoMotionInfoMoving.setVisibility(View.VISIBLE);
							txtIcoMotionInfoStill.setVisibility(View.GONE);
							txtIcoMotionInfoUnknown.setVisibility(View.GONE);
						}
						// This block runs after the per-state motion views are filled, so its GONE
						// settings win. Only txtIcoMotionInfo and txtIcoMotionInfo2 stay visible,
						// and only when hasMotion is true. The still, moving and unknown texts set
						// above end up hidden.
						txtIcoMotionInfo.setVisibility(thisDevice.motion.hasMotion ? View.VISIBLE : View.GONE);
						txtIcoMotionInfo2.setVisibility(thisDevice.motion.hasMotion ? View.VISIBLE : View.GONE);
						txtIcoMotionInfoStill.setVisibility(View.GONE);
						txtIcoMotionInfoMoving.setVisibility(View.GONE);
						txtIcoMotionInfoUnknown.setVisibility(View.GONE);
						txtIcoMotionInfo.setTextColor(colourKey);
						String stillTime = showRelativeTimes ? clock.formatAgeShort(thisDevice.motion.stillTime) : clock.formatTime(thisDevice.motion.stillTime, "");
						txtIcoMotionInfo.setText(thisDevice.activityNames.format(thisDevice.motion.activityIndex) + "\n" + stillTime);
						Drawable d = app.colorHelper.activityDrawables[thisDevice.motion.activityIndex];
						txtIcoMotionInfo.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
						txtIcoMotionInfo2.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

						// Colour all concurrently with age update
						txtIcoHeartbeat.setTextColor(colourKey);
						txtIcoBatInfo.setTextColor(colourKey);
						txtIcoNetInfo.setTextColor(colourKey);
						txtIcoWifiInfo.setTextColor(colourKey);

						if (sectionAdapter.showPlaces && !useMemberData) {
							txtIcoBatInfo2.setText("");
							txtIcoMotionInfo2.setText("");
							txtIcoNetInfo2.setText("");
							txtIcoWifiInfo2.setText("");

							llIcoNormal2.setVisibility(View.VISIBLE);

							// In places mode, a refresh shows only the first detail line.
							// Otherwise the place in/out row is shown in place of the heartbeat
							// row.
							if (app.isRefreshing) {
								llPlaceInOut.setVisibility(View.GONE);
								txtDeviceDistanceFromMe.setVisibility(View.GONE);

								// Show first line of detail only
								llHeartbeat.setVisibility(View.VISIBLE);
								llLOC.setVisibility(View.VISIBLE);

								txtIcoBatInfo.setVisibility(View.GONE);
								txtIcoMotionInfo.setVisibility(thisDevice.motion.hasMotion ? View.VISIBLE : View.GONE);
								txtIcoNetInfo.setVisibility(View.GONE);
								txtIcoWifiInfo.setVisibility(View.GONE);
							} else {
								llPlaceInOut.setVisibility(View.VISIBLE);
								llHeartbeat.setVisibility(View.GONE);
								llLOC.setVisibility(View.VISIBLE);
							}
						} else {
							llIcoNormal2.setVisibility(View.GONE);

							// Show both rows
							llPlaceInOut.setVisibility(View.VISIBLE);
							llHeartbeat.setVisibility(View.VISIBLE);
							llLOC.setVisibility(View.VISIBLE);

							txtIcoBatInfo.setVisibility(thisDevice.eventIcon.isKnown ? View.VISIBLE : View.GONE);
							txtIcoMotionInfo.setVisibility(thisDevice.motion.hasMotion ? View.VISIBLE : View.GONE);
						}
						emojiVisibility = View.GONE;
					} else {
						emojiVisibility = View.GONE;
						txtIcoHeartbeat.setVisibility(View.GONE);
						txtIcoBatInfo.setVisibility(View.GONE);
						txtIcoMotionInfo.setVisibility(View.GONE);
						txtIcoNetInfo.setVisibility(View.GONE);
						txtIcoWifiInfo.setVisibility(View.GONE);

						llIcoNormal2.setVisibility(View.GONE);
					}
					rlIcoNormal.setVisibility(View.VISIBLE);
					llIcoPrivate.setVisibility(View.GONE);

					if (isSmallScreen) {
						imgEmojiTile.setVisibility(View.GONE);
					} else {
						// On larger screens the emoji shows unless SOS is visible. This recomputes
						// the visibility set earlier in this branch.
						emojiVisibility = (txtSOS.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
						imgEmojiTile.setVisibility(emojiVisibility);
					}
					imgEmoji.setVisibility(emojiVisibility);

					txtIcoMemberName.setVisibility(View.VISIBLE);
				} else {
					// Invite entered, waiting for acceptance
					app.setBackgroundDrawable(section1, ResourcesCompat.getDrawable(resources, R.drawable.phonepink, null));

					iconScreenText.setVisibility((!isSmallScreen && (!sectionAdapter.showPlaces || useMemberData)) ? View.VISIBLE : View.GONE);
					txtIcoMemberName.setVisibility(View.GONE);
					imgEmojiTile.setVisibility(View.GONE);
					imgEmoji.setVisibility(View.GONE);
					llIcoPrivate.setVisibility(View.GONE);
					rlIcoNormal.setVisibility(View.GONE);
					llIcoInvite.setVisibility(View.VISIBLE);
					llIcoJoinWait.setVisibility(View.VISIBLE);
					txtIcoKeyExpires.setVisibility(View.GONE);
					txtIcoKeyInstructions.setVisibility(View.GONE);
					if (txtIcoKeyByEmail != null) {
						txtIcoKeyByEmail.setVisibility(View.GONE);
					}
					if (txtIcoKeyBySMS != null) {
						txtIcoKeyBySMS.setVisibility(View.GONE);
					}
					txtInviteKey.setVisibility(View.GONE);
					txtIcoKeyNotEntered.setVisibility(View.GONE);

					// Any invite row, whether waiting or pending, sets endIndex on the adapter to
					// 10.
					sectionAdapter.endIndex = 10;

					if (sectionAdapter.groupInfo.isOwner) {
						String szOwnerConfirm = resources.getString(R.string.member_waiting_on_you_to_accept);
						txtIcoKeyLabel.setVisibility(View.GONE);
						txtIcoKey.setVisibility(View.GONE);
						txtIcoKeyEntered.setVisibility(View.GONE);
						txtIcoKeyJoinConfirm.setText(szOwnerConfirm);
						txtIcoKeyJoinConfirm.setVisibility(View.VISIBLE);
					} else {
						String szMemberConfirm = resources.getString(R.string.member_waiting_on_group_to_accept);
						txtIcoKeyLabel.setVisibility(View.GONE);
						txtIcoKey.setVisibility(View.GONE);
						txtIcoKeyEntered.setText(szMemberConfirm);
						txtIcoKeyEntered.setVisibility(View.VISIBLE);
						txtIcoKeyJoinConfirm.setVisibility(View.GONE);
					}
					// Zero-padded to six digits, so 4321 is shown as 004321.
					txtIcoKey.setText(String.format(app.formatLocale, "%06d", thisDevice.inviteCode));
				}
			} else if (thisDevice.inviteCode != null) {
				// Pending invite
				app.setBackgroundDrawable(section1, ResourcesCompat.getDrawable(resources, R.drawable.panelalphamidr14, null));

				iconScreenText.setVisibility((!isSmallScreen && (!sectionAdapter.showPlaces || useMemberData)) ? View.VISIBLE : View.GONE);
				iconScreenText.setVisibility(View.GONE);
				txtIcoMemberName.setVisibility(View.GONE);
				imgEmojiTile.setVisibility(View.GONE);
				imgEmoji.setVisibility(View.GONE);
				llIcoPrivate.setVisibility(View.GONE);
				rlIcoNormal.setVisibility(View.GONE);
				llIcoInvite.setVisibility(View.VISIBLE);
				llIcoObject.setVisibility(View.GONE);
				rlIcoNonDevice.setVisibility(View.VISIBLE);
				llIcoJoinWait.setVisibility(View.GONE);

				String exp;
				// An invite is treated as expired once its expiry time is before now. In that case
				// the sharing options are hidden and only the code and the expired text are shown.
				if (thisDevice.inviteExpiry < clock.nowMillis()) {
					txtIcoKeyInstructions.setVisibility(View.GONE);
					if (txtIcoKeyByEmail != null) {
						txtIcoKeyByEmail.setVisibility(View.GONE);
					}
					if (txtIcoKeyBySMS != null) {
						txtIcoKeyBySMS.setVisibility(View.GONE);
					}
					txtInviteKey.setVisibility(View.GONE);
					txtIcoKeyNotEntered.setVisibility(View.GONE);
					exp = String.format(app.formatLocale, "%06d\n%s", thisDevice.inviteCode, resources.getString(R.string.member_invite_expired));
				} else {
					// The row label is used as the invitee name unless it is empty or exactly
					// "Invite". In that case a generic name is chosen by isWaiting.
					String szNewInviteName = resources.getString((app.isWaiting) ? R.string.member_new_user : R.string.member_new_member);
					if (thisDevice.label.length() > 0 && !thisDevice.label.equals("Invite")) {
						szNewInviteName = thisDevice.label;
					}

					// The " %06d" placeholder and its leading space are removed from the template,
					// so only the invitee name is substituted. The code itself is shown separately
					// in txtInviteKey.
					txtIcoKeyInstructions.setText(String.format(app.formatLocale, resources.getString(R.string.member_waiting_invite_new_member_instructions_code).replace(" %06d", ""), szNewInviteName));
					txtInviteKey.setText(String.format(app.formatLocale, "%06d", thisDevice.inviteCode));

					txtIcoKeyInstructions.setVisibility(View.VISIBLE);
					if (txtIcoKeyByEmail != null) {
						txtIcoKeyByEmail.setVisibility(View.VISIBLE);
					}
					if (txtIcoKeyBySMS != null) {
						txtIcoKeyBySMS.setVisibility(View.VISIBLE);
					}
					txtInviteKey.setVisibility(View.VISIBLE);
					txtIcoKeyNotEntered.setVisibility(View.GONE);

					exp = (showRelativeTimes)
							? String.format("%s %s", resources.getString(R.string.yesno_expires), clock.formatAgeShort(thisDevice.inviteExpiry))
							: String.format("%s %s", resources.getString(R.string.yesno_expires), clock.formatDate(thisDevice.inviteExpiry, ""));
				}
				txtIcoKeyExpires.setText(exp);
				txtIcoKeyExpires.setVisibility(View.VISIBLE);

				sectionAdapter.endIndex = 10;

				txtIcoKeyEntered.setVisibility(View.GONE);
				txtIcoKeyJoinConfirm.setVisibility(View.GONE);

				txtIcoKeyLabel.setVisibility(View.GONE);
				txtIcoKey.setVisibility(View.GONE);
				txtIcoKey.setText(String.format(app.formatLocale, "%06d", thisDevice.inviteCode));
			} else {
				// Non-device member with contact details
				TextView txtIcoPhone = (TextView) thisIcon.findViewById(R.id.txtIcoTel);
				TextView txtIcoPhoneSms = (TextView) thisIcon.findViewById(R.id.txtIcoTelSms);
				TextView txtIcoPhoneAndroid = (TextView) thisIcon.findViewById(R.id.txtIcoTelAndroid);
				TextView txtIcoEmail = (TextView) thisIcon.findViewById(R.id.txtIcoEmail);
				TextView txtIcoWeb = (TextView) thisIcon.findViewById(R.id.txtIcoWeb);

				// Channel precedence is Android, then SMS, then phone. If both the Android and SMS
				// flags are set, only the Android icon shows. If neither is set, the plain phone
				// icon is used. No phone icon shows unless a non-empty phone is stored.
				boolean viaAndroid = thisDevice.location.androidFlag.intValue() != 0;
				boolean viaSms = thisDevice.location.smsFlag.intValue() != 0 && !viaAndroid;
				boolean viaPhone = !viaSms && !viaAndroid;
				boolean hasPhone = ((String) valueOrDefault(thisDevice.location.phone, "")).length() > 0;
				boolean hasEmail = ((String) valueOrDefault(thisDevice.location.email, "")).length() > 0;
				boolean hasWeb = ((String) valueOrDefault(thisDevice.location.website, "")).length() > 0;

				txtIcoPhone.setVisibility((hasPhone && viaPhone) ? View.VISIBLE : View.GONE);
				txtIcoPhoneSms.setVisibility((hasPhone && viaSms) ? View.VISIBLE : View.GONE);
				txtIcoPhoneAndroid.setVisibility((hasPhone && viaAndroid) ? View.VISIBLE : View.GONE);
				txtIcoEmail.setVisibility(hasEmail ? View.VISIBLE : View.GONE);
				txtIcoWeb.setVisibility(hasWeb ? View.VISIBLE : View.GONE);

				app.setBackgroundDrawable(section1, ResourcesCompat.getDrawable(resources, R.drawable.panelalphamidr14, null));

				iconScreenText.setVisibility((!isSmallScreen && (!sectionAdapter.showPlaces || useMemberData)) ? View.VISIBLE : View.GONE);

				if (isSmallScreen) {
					llIcoObject.setVisibility(View.GONE);
					txtIcoMemberName.setVisibility(View.GONE);
					imgEmojiTile.setVisibility(View.GONE);
					emojiVisibility = View.GONE;
				} else {
					llIcoObject.setVisibility(View.VISIBLE);
					txtIcoMemberName.setVisibility(View.VISIBLE);
					// Show emoji unless SOS is shown
					emojiVisibility = (txtSOS.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
					imgEmojiTile.setVisibility(emojiVisibility);
				}
				imgEmoji.setVisibility(emojiVisibility);

				llIcoPrivate.setVisibility(View.GONE);
				rlIcoNormal.setVisibility(View.GONE);
				llIcoInvite.setVisibility(View.GONE);
				rlIcoNonDevice.setVisibility(View.VISIBLE);
				llIcoJoinWait.setVisibility(View.GONE);

				txtIcoKeyInstructions.setVisibility(View.GONE);
				if (txtIcoKeyByEmail != null) {
					txtIcoKeyByEmail.setVisibility(View.GONE);
				}
				if (txtIcoKeyBySMS != null) {
					txtIcoKeyBySMS.setVisibility(View.GONE);
				}
				txtInviteKey.setVisibility(View.GONE);
				txtIcoKeyNotEntered.setVisibility(View.GONE);
				txtIcoKeyExpires.setVisibility(View.GONE);
				txtIcoKeyEntered.setVisibility(View.GONE);
				txtIcoKeyJoinConfirm.setVisibility(View.GONE);
				txtIcoKeyLabel.setVisibility(View.GONE);
				txtIcoKey.setVisibility(View.GONE);
			}

			TextView txtLocInfoAge = (TextView) thisIcon.findViewById(R.id.txtLocInfoAge);

			// Blank out the details the member keeps private
			String accuracyText = "";
			// These privacy overrides run after every state branch, so they blank text that was
			// set earlier. Bit 64 of flags hides battery, 128 hides motion, 16 hides network and
			// Wi-Fi, and 256 hides screen state. Moving this block above the branches would let
			// the branches write the hidden values back.
			if (Lev_ThisApplication.isPrivate(thisDevice.location.flags.intValue(), 64)) {
				app.setBackground(txtIcoBatInfo, app.colorHelper.batteryHiddenDrawable);
				txtIcoBatInfo.setText("");
				app.setBackground(txtIcoBatInfo2, app.colorHelper.batteryHiddenDrawable);
				txtIcoBatInfo2.setText("");
			}

			if (Lev_ThisApplication.isPrivate(thisDevice.location.flags.intValue(), 128)) {
				app.setBackground(txtIcoMotionInfo, app.colorHelper.motionHiddenDrawable);
				txtIcoMotionInfo.setText("");
				app.setBackground(txtIcoMotionInfo2, app.colorHelper.motionHiddenDrawable);
				txtIcoMotionInfo2.setText("");
			}

			if (Lev_ThisApplication.isPrivate(thisDevice.location.flags.intValue(), 16)) {
				app.setBackground(txtIcoNetInfo, app.colorHelper.networkHiddenDrawable);
				txtIcoNetInfo.setText("");
				app.setBackground(txtIcoWifiInfo, app.colorHelper.networkHiddenDrawable);
				txtIcoWifiInfo.setText("");
				app.setBackground(txtIcoNetInfo2, app.colorHelper.networkHiddenDrawable);
				txtIcoNetInfo2.setText("");
				app.setBackground(txtIcoWifiInfo2, app.colorHelper.networkHiddenDrawable);
				txtIcoWifiInfo2.setText("");
			}

			if (Lev_ThisApplication.isPrivate(thisDevice.location.flags.intValue(), 256)) {
				app.setBackground(txtIcoScreenOn, app.colorHelper.screenHiddenDrawable);
				txtIcoScreenOn.setText("");
				app.setBackground(txtIcoScreenOff, app.colorHelper.screenHiddenDrawable);
				txtIcoScreenOff.setText("");
			}

			// Network text starting with "*****" means location consent was denied
			boolean needToLookupEmail;
			LevCommon.Store.Member.NetworkInfo record = thisDevice.deviceRecord;
			if (record != null && record.rawText != null) {
				// Raw network text starting with "*****" switches the row to the
				// location-consent-denied message, even if the location privacy bit is clear. A
				// null record or null text is treated as not denied.
				needToLookupEmail = record.rawText.trim().startsWith("*****");
			} else {
				needToLookupEmail = false;
			}

			// Location details show only when bit 4 of flags is clear and consent was not denied.
			// Otherwise the private branch hides them and shows a message.
			if (!Lev_ThisApplication.isPrivate(thisDevice.location.flags.intValue(), 4) && !needToLookupEmail) {
				txtLocationPrivate.setVisibility(View.GONE);

				TextView txtLocInfoNet = (TextView) thisIcon.findViewById(R.id.txtLocInfoNet);
				TextView txtLocInfoGps = (TextView) thisIcon.findViewById(R.id.txtLocInfoGps);
				String szMsg = thisDevice.helper.formatShort(showRelativeTimes, (sectionAdapter.active2 || useMemberData));
				// Helper text starting with "Invalid" is replaced with the no-track-data message.
				if (szMsg.startsWith("Invalid")) {
					szMsg = resources.getString(R.string.map_no_track_data);
				}

				txtLocInfoNet.setVisibility(View.GONE);
				txtLocInfoGps.setVisibility(View.GONE);

				txtLocInfoAge.setText(szMsg);
				txtLocInfoAge.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));

				TextView txtLocAccuracyBest = (TextView) thisIcon.findViewById(R.id.txtLocAccuracyBest);
				TextView txtLocAccuracyOk = (TextView) thisIcon.findViewById(R.id.txtLocAccuracyOk);
				TextView txtLocAccuracyPoor = (TextView) thisIcon.findViewById(R.id.txtLocAccuracyPoor);
				TextView txtLocAccuracyNone = (TextView) thisIcon.findViewById(R.id.txtLocAccuracyNone);

				int m = 999999; // no accuracy: worst category
				Double tempM = thisDevice.helper.accuracy;
				if (tempM != null) {
					m = tempM.intValue();
					if (!sectionAdapter.active2 && !useMemberData) {
						accuracyText = app.formatDistanceWithPattern(resources, "+/-\n%d%s", m);
					} else {
						accuracyText = app.formatDistanceWithPattern(resources, "%d%s", m);
					}
				}

				// Accuracy bands, using the value truncated to whole units. 17.9 becomes 17 and
				// goes to best; 18 to 42 is ok; 43 to 82 is poor; 83 and above is none. A null
				// accuracy leaves m at 999999, so it lands in none with empty text.
				if (m < 18) {
					txtLocAccuracyBest.setText(accuracyText);
					txtLocAccuracyBest.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));

					txtLocAccuracyBest.setVisibility(View.VISIBLE);
					txtLocAccuracyOk.setVisibility(View.GONE);
					txtLocAccuracyPoor.setVisibility(View.GONE);
					txtLocAccuracyNone.setVisibility(View.GONE);
				} else if (m < 43) {
					txtLocAccuracyOk.setText(accuracyText);
					txtLocAccuracyOk.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));

					txtLocAccuracyBest.setVisibility(View.GONE);
					txtLocAccuracyOk.setVisibility(View.VISIBLE);
					txtLocAccuracyPoor.setVisibility(View.GONE);
					txtLocAccuracyNone.setVisibility(View.GONE);
				} else if (m < 83) {
					txtLocAccuracyPoor.setText(accuracyText);
					txtLocAccuracyPoor.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));

					txtLocAccuracyBest.setVisibility(View.GONE);
					txtLocAccuracyOk.setVisibility(View.GONE);
					txtLocAccuracyPoor.setVisibility(View.VISIBLE);
					txtLocAccuracyNone.setVisibility(View.GONE);
				} else {
					txtLocAccuracyNone.setText(accuracyText);
					txtLocAccuracyNone.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));

					txtLocAccuracyBest.setVisibility(View.GONE);
					txtLocAccuracyOk.setVisibility(View.GONE);
					txtLocAccuracyPoor.setVisibility(View.GONE);
					txtLocAccuracyNone.setVisibility(View.VISIBLE);
				}

				// Use speed or stop duration
				TextView txtSpeedInfo = (TextView) thisIcon.findViewById(R.id.txtSpeedInfo);
				TextView txtParkedInfo = (TextView) thisIcon.findViewById(R.id.txtParkedInfo);
				// A null isPrimary hides both views. False shows speed, but only if speed is
				// known. True shows how long the device has been parked, measured from prevTimeMs
				// to timeMs.
				if (thisDevice.helper.isPrimary == null) {
					txtSpeedInfo.setVisibility(View.GONE);
					txtParkedInfo.setVisibility(View.GONE);
				} else if (!thisDevice.helper.isPrimary) {
					if (thisDevice.helper.speed == null) {
						txtSpeedInfo.setVisibility(View.GONE);
						txtParkedInfo.setVisibility(View.GONE);
					} else {
						txtSpeedInfo.setVisibility(View.VISIBLE);
						txtParkedInfo.setVisibility(View.GONE);
						// Speed is in m/s
						txtSpeedInfo.setText((app.isMetric)
								? ((!sectionAdapter.active2 && !useMemberData)
										? String.format(app.formatLocale, "%d\n%s", (int) (thisDevice.helper.speed.doubleValue() * 3.6), resources.getString(R.string.units_speed_kmph))
										: String.format(app.formatLocale, "%d%s", (int) (thisDevice.helper.speed.doubleValue() * 3.6), resources.getString(R.string.units_speed_kmph)))
								: ((!sectionAdapter.active2 && !useMemberData)
										? String.format(app.formatLocale, "%d\n%s", (int) (thisDevice.helper.speed.doubleValue() * 2.23694), resources.getString(R.string.units_speed_mph))
										: String.format(app.formatLocale, "%d%s", (int) (thisDevice.helper.speed.doubleValue() * 2.23694), resources.getString(R.string.units_speed_mph))));
						txtSpeedInfo.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));
					}
				} else {
					txtSpeedInfo.setVisibility(View.GONE);
					txtParkedInfo.setVisibility(View.VISIBLE);
					txtParkedInfo.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));
					if (showRelativeTimes) {
						if (!sectionAdapter.active2 && !useMemberData) {
							txtParkedInfo.setText(String.format("%s", clock.formatDuration(thisDevice.helper.prevTimeMs, thisDevice.helper.timeMs)));
						} else {
							txtParkedInfo.setText(String.format("%s", clock.formatDurationShort(thisDevice.helper.prevTimeMs, thisDevice.helper.timeMs)));
						}
					} else if (sectionAdapter.active2 || useMemberData) {
						txtParkedInfo.setText(String.format("%s", clock.formatTimeOrDate(thisDevice.helper.prevTimeMs, "??:??", "HH:mm", "MMM dd")));
					} else {
						// The long form splits the date over two lines.
						txtParkedInfo.setText(String.format("%s", clock.formatTimeOrDate(thisDevice.helper.prevTimeMs, "??:??", "HH:mm", "MMM\ndd")));
					}
				}

				TextView txtPlacePrivate = (TextView) thisIcon.findViewById(R.id.txtPlacePrivate);
				TextView txtEntryIcon = (TextView) thisIcon.findViewById(R.id.txtEntryIcon);
				TextView txtExitIcon = (TextView) thisIcon.findViewById(R.id.txtExitIcon);
				TextView txtGotoIcon = (TextView) thisIcon.findViewById(R.id.txtGotoIcon);
				TextView txtEntryInfo = (TextView) thisIcon.findViewById(R.id.txtEntryInfo);
				txtEntryInfo.setText(thisDevice.entryInfo.formatShort(showRelativeTimes, (sectionAdapter.active2 || useMemberData)));
				txtEntryInfo.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));
				TextView txtExitInfo = (TextView) thisIcon.findViewById(R.id.txtExitInfo);
				txtExitInfo.setText(thisDevice.exitInfo.formatShort(showRelativeTimes, (sectionAdapter.active2 || useMemberData)));
				txtExitInfo.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));
				TextView txtGotoInfo = (TextView) thisIcon.findViewById(R.id.txtGotoInfo);
				txtGotoInfo.setText(thisDevice.gotoInfo.format(showRelativeTimes, (sectionAdapter.active2 || useMemberData), resources));
				txtGotoInfo.setTextColor(app.getStatusForDuration(thisDevice.helper.timeMs));

				// Bit 8 of flags hides all place info. Otherwise placeType 2 shows goto, 1 shows
				// entry and 0 shows exit. Any other value leaves the exit icon INVISIBLE so it
				// still takes up its space.
				if (Lev_ThisApplication.isPrivate(thisDevice.location.flags.intValue(), 8)) {
					txtPlacePrivate.setVisibility(View.VISIBLE);
					txtEntryIcon.setVisibility(View.GONE);
					txtExitIcon.setVisibility(View.GONE);
					txtGotoIcon.setVisibility(View.GONE);
					txtEntryInfo.setVisibility(View.GONE);
					txtExitInfo.setVisibility(View.GONE);
					txtGotoInfo.setVisibility(View.GONE);
				} else if (thisDevice.location.placeType.longValue() == 2L) {
					txtPlacePrivate.setVisibility(View.GONE);
					txtEntryIcon.setVisibility(View.GONE);
					txtExitIcon.setVisibility(View.GONE);
					txtGotoIcon.setVisibility(View.VISIBLE);
					txtEntryInfo.setVisibility(View.GONE);
					txtExitInfo.setVisibility(View.GONE);
					txtGotoInfo.setVisibility(View.VISIBLE);
				} else {
					if (thisDevice.location.placeType.longValue() == 1L) {
						txtPlacePrivate.setVisibility(View.GONE);
						txtEntryIcon.setVisibility(View.VISIBLE);
						txtExitIcon.setVisibility(View.GONE);
						txtGotoIcon.setVisibility(View.GONE);
						txtEntryInfo.setVisibility(View.VISIBLE);
						txtExitInfo.setVisibility(View.GONE);
					} else if (thisDevice.location.placeType.longValue() == 0L) {
						txtPlacePrivate.setVisibility(View.GONE);
						txtEntryIcon.setVisibility(View.GONE);
						txtExitIcon.setVisibility(View.VISIBLE);
						txtGotoIcon.setVisibility(View.GONE);
						txtEntryInfo.setVisibility(View.GONE);
						txtExitInfo.setVisibility(View.VISIBLE);
					} else {
						txtPlacePrivate.setVisibility(View.GONE);
						txtEntryIcon.setVisibility(View.GONE);
						txtExitIcon.setVisibility(View.INVISIBLE);
						txtGotoIcon.setVisibility(View.GONE);
						txtEntryInfo.setVisibility(View.GONE);
						txtExitInfo.setVisibility(View.GONE);
					}

					txtGotoInfo.setVisibility(View.GONE);
				}
			} else {
				// Private mode, hide details and show default message
				txtLocationPrivate.setVisibility(View.VISIBLE);
				if (thisDevice.lastSeenTime != null) {
					txtLocationPrivate.setTextColor(app.getStatusForDuration(thisDevice.lastSeenTime));
				}
				txtLocationPrivate.setText((needToLookupEmail) ? resources.getString(R.string.group_menu_location_consent_denied) : resources.getString(R.string.member_location));

				txtDeviceDistanceFromMe.setVisibility(View.GONE);
				txtLocInfoAge.setVisibility(View.GONE);
				// INVISIBLE, not GONE, keeps the space for these layouts so the row height does
				// not change in private mode.
				llGPS.setVisibility(View.INVISIBLE);
				llPlaceInOut.setVisibility(View.INVISIBLE);
			}

			// Copy owner details into the app's own member record
			if (app.exampleMember.deviceId.equals(thisDevice.deviceId)) {
				LevCommon.Store.Member exampleMember = app.exampleMember;
				exampleMember.ownerName = thisDevice.ownerName;
				exampleMember.ownerEmail = thisDevice.ownerEmail;
				exampleMember.ownerPhone = thisDevice.ownerPhone;
				exampleMember.ownerCode = thisDevice.ownerCode;
				exampleMember.ownerLevel = thisDevice.ownerLevel;

				if (ownerMember == null) {
					ownerMember = thisDevice;
					return thisIcon;
				}
			}
			return thisIcon;
		} catch (Exception e) {
			app.logError(s1, e);
		}
		return thisIcon;
	}

}
