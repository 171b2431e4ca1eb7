package com.torrenia.mobility.levmobility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.gridlayout.widget.GridLayout;
import com.torrenia.mobility.trustedelderlycare.R;
import app.database.AppLogger;
import app.database.DateUtils;

@SuppressWarnings("Convert2Lambda")
public class GroupSectionRenderer {
    public static Lev_ThisApplication.AppState sharedDevice;
    public Lev_ThisApplication.AppState appState;
    public final Context context;
    public final Lev_ThisApplication app;
    public final DateUtils clock;
    public int rowIndex;
    public int colIndex;
    public int visibleCount;
    public int itemCount;
    public int pageIndex;
    public GroupInfo sectionAdapter;
    public final Resources resources;
    public LinearLayout mainLayout;
    public LinearLayout contentBox;
    public LinearLayout footerLayout;
    public GridLayout groupsGrid;
    public GridLayout sectionsGrid;
    public View headerView;
    public View footerView;
    public RelativeLayout headerLayout;
    public popups.PopupMenu popupMenu;
    public ToggleButton menuToggle;

    public FiltersSection filtersSection;
    public InvitesSection invitesSection;
    public MessagingSection messagingSection;
    public GuardiansSection guardiansSection;
    public FavouritesSection favouritesSection;
    public ColorKeySection colorKeySection;
    public PatientsSection patientsSection;
    public GroupLinksSection groupLinksSection;
    public GroupPlacesSection alertSection;
    public BlankGroupSection blankGroupSection;
    public MapSection mapSection;
    public SensorSection sensorSection;
    public PendingSection pendingSection;
    public ContactsSection contactsSection;
    public PhonesSection phonesSection;
    public EmailSection emailSection;
    public EmojiSection emojiSection;
    public MemberCell carouselSection;
    public MembersSection membersSection;

    /**
     * State shared by every section. All flags default to off and the title to empty.
     */
    public static class SectionBase {
        public LevActivity_Main.GroupItem host;
        public boolean expanded = false;
        public String title = "";
        public Drawable icon = null;
        public boolean enabled = false;
        public boolean visible = false;
    }

    /**
     * The view must already have layout params, or getLayoutParams() returns null. Setting them
     * again requests a new layout.
     */
    public void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Same precondition as setViewHeight: the view must already have layout params.
     */
    public void setViewWidth(View view, int width) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
    }

    // Sizes are scaled by the display's scaled density
    public void setViewSizeScaled(View view, int width, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        float scaledDensity = app.displayMetrics.scaledDensity;
        // The cast truncates. For example, a width of 33 at scaled density 1.5 gives 49.5, which
        // becomes 49 px.
        layoutParams.width = (int) (width * scaledDensity);
        layoutParams.height = (int) (scaledDensity * height);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Non-static inner class that reads resources, app, clock and sectionAdapter from the
     * enclosing renderer. sectionAdapter.groupInfo.license must be set before construction, or the
     * license checks below throw.
     */
    public class MemberCell extends SectionBase {

        public ViewGroup root;
        public LinearLayout ll;
        public LinearLayout llDetail;
        public GridLayout gll;
        public GridLayout menuGrid;
        public RelativeLayout iconViewBg;
        public ImageView iconView;
        public ImageView deviceIconView;
        public TextView label;
        public TextView headerClosedLabel;
        public TextView desc;

        public Lev_ThisApplication.AppState device = null;

        public ToggleButton backToggle, emojiToggle, enabledToggle, lockToggle, sharingToggle, sharingToggle2, avatarButton, editMeToggle, activityToggle, journeyToggle;
        public ToggleButton locationConsentToggle;

        public TextView privacySettingsLabel, bluetoothLabel, gpsLabel, cameraLabel, micLabel, appLabel, batteryLabel, motionLabel, displayLabel, appPinLabel, locationLabel;

        public ImageView arrowIcon;
        public ImageView emojiIcon;

        public MemberCell(ViewGroup A, LevActivity_Main.GroupItem item) {

            String logTag = String.format("%s.GroupSectionMyDevice: ", "MemberIconsGrid");

            title = resources.getString(R.string.section_me);

            final int smallestScreenWidth = app.getSmallestScreenWidthDp();

            final ViewGroup v = A;
            host = item;
            root = v;

            ll = v.findViewById(R.id.llGroupSectionMyDevice);
            ll.setVisibility(View.VISIBLE);
            ll.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {

                            try {

                                // llDetail is assigned further down the constructor. That is fine
                                // here because this handler only runs on a tap, after construction
                                // has finished.
                                boolean hide = llDetail.getVisibility() == View.VISIBLE;

                                app.logEvent(logTag, "pressed llGroupSectionMyDevice" + (hide ? " HIDE" : " SHOW"), AppLogger.LOG_UI, R.id.llGroupSectionMyDevice);

                                if (hide) {

                                    if (app.debugFlags.logRendering)
                                        app.logEvent(logTag, "renderSectionsDefault via llGroupSectionMyDevice HIDE", AppLogger.LOG_UI, R.id.llGroupSectionMyDevice);
                                    refreshSections();
                                } else {
                                    // Order matters. Default sections are shown, then everything
                                    // is hidden, and the detail is shown last so it is what stays
                                    // visible.
                                    showDefaultSections();
                                    hideAllSections();
                                    showDetail();
                                }
                            } catch (Exception e) {
                                app.logException(logTag, e, null);
                            }
                        }
                    }
            );

            // Empty listener keeps taps on the detail area from reaching the views behind it
            llDetail = v.findViewById(R.id.llGroupSectionMyDeviceDetail);
            llDetail.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                        }
                    }
            );
            // Starting hidden makes the first tap on ll take the SHOW branch.
            llDetail.setVisibility(View.GONE);

            gll = v.findViewById(R.id.gridGroupSectionMyDevice);

            // Clears any children already in the grid, so building the cell again does not
            // duplicate them.
            gll.removeAllViewsInLayout();

            gll.setColumnCount(1);
            gll.setVisibility(View.VISIBLE);

            menuGrid = v.findViewById(R.id.gridGroupSectionMyDeviceMenu);
            // Integer division gives one menu column per whole 104 dp of the smallest screen
            // width. For example, 360 dp gives 3 columns and 600 dp gives 5.
            menuGrid.setColumnCount(smallestScreenWidth / 104);
            menuGrid.setVisibility(View.VISIBLE);

            iconViewBg = v.findViewById(R.id.rlGroupSectionMyDeviceHeaderClosed);
            iconViewBg.setVisibility(View.VISIBLE);

            iconView = v.findViewById(R.id.imgMember);

            deviceIconView = v.findViewById(R.id.imgMemberPhoto);
            deviceIconView.setImageDrawable(app.colorHelper.getDrawable(R.drawable.blank32));

            label = v.findViewById(R.id.txtDevicePrivate);
            label.setVisibility(View.GONE);
            render();

            headerClosedLabel = v.findViewById(R.id.txtGroupSectionMyDeviceHeaderClosed);
            headerClosedLabel.setVisibility(View.VISIBLE);

            desc = v.findViewById(R.id.txtGroupSectionMyDeviceHeaderOpen);
            desc.setVisibility(View.GONE);

            // Index 0 of getCompoundDrawables() is the left drawable. It is null when the label
            // has none.
            icon = desc.getCompoundDrawables()[0];

            // This replaces the section_me title set at the top of the constructor with the header
            // label's text.
            title = desc.getText().toString();

            gll.invalidate();

            backToggle = v.findViewById(R.id.tbMeBack);
            backToggle.setVisibility(View.GONE);
            backToggle.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            app.logEvent(logTag, "pressed tbMeBack", AppLogger.LOG_UI, R.id.tbMeBack);
                            backToggle.setChecked(false);
                            // The refresh runs only while this section is expanded. Otherwise the
                            // tap just unchecks the button.
                            if (expanded)
                                GroupSectionRenderer.this.refreshSections();

                        }
                    }
            );

            emojiToggle = v.findViewById(R.id.tbEmoji);

            arrowIcon = v.findViewById(R.id.imgEmojiTileTB);

            emojiIcon = v.findViewById(R.id.imgEmojiTB);

            enabledToggle = v.findViewById(R.id.tbTracking);

            lockToggle = v.findViewById(R.id.tbMessage);

            sharingToggle = v.findViewById(R.id.tbSharing);
            sharingToggle.setVisibility(View.GONE);
            sharingToggle2 = v.findViewById(R.id.tbSharing2);

            avatarButton = v.findViewById(R.id.tbGotoPlace);
            editMeToggle = v.findViewById(R.id.tbEditMe);
            activityToggle = v.findViewById(R.id.tbActivityReport);
            journeyToggle = v.findViewById(R.id.tbJourney);

            // The license is checked once, when the cell is built. A tap after validUntil passes
            // still runs the full handler until the cell is rebuilt. validUntil equal to now
            // counts as valid.
            if (sectionAdapter.groupInfo.license.validUntil >= clock.nowMillis()) {
                journeyToggle.setOnClickListener(new View.OnClickListener() {
                                                     public void onClick(View view) {
                                                         app.logEvent(logTag, "pressed tbJourney", AppLogger.LOG_UI, R.id.tbJourney);
                                                         journeyToggle.setChecked(false);
                                                         // The task is created for its effect and not kept.
                                                         // The hint is cleared afterwards and the hint
                                                         // drawable updated to match.
                                                         new JourneyTask(app.mainActivity.currentGroup, app.mainActivity);
                                                         journeyToggle.setHint(null);
                                                         app.mainActivity.updateHintDrawable(journeyToggle);
                                                     }
                                                 }
                );
            } else {
                // Below the license date each action button is dimmed and its listener only undoes
                // the toggle. Visibility is decided separately and is not affected.
                journeyToggle.setAlpha(0.4f); // make it appear disabled
                journeyToggle.setOnClickListener(new View.OnClickListener() {
                                                     public void onClick(View view) {
                                                         // The button is already checked, so we need to uncheck it
                                                         journeyToggle.setChecked(false);
                                                     }
                                                 }
                );
            }
            // Visibility follows journeysEnabled alone, whether or not the license is valid.
            journeyToggle.setVisibility(app.journeysEnabled ? View.VISIBLE : View.GONE);

            if (sectionAdapter.groupInfo.license.validUntil >= clock.nowMillis()) {
                avatarButton.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View view) {

                                app.logEvent(logTag, "pressed tbGotoPlace", AppLogger.LOG_UI, R.id.tbGotoPlace);

                                avatarButton.setChecked(false);
                                // The Go-to-place section opens only when promptForLocationConsent
                                // returns false.
                                if (!app.promptForLocationConsent(
                                        resources,
                                        app.mainActivity,
                                        false)) {
                                    showDefaultSections();
                                    hideAllSections();
                                    // canGotoPlace must be set before expandSection so the
                                    // expanded section sees it.
                                    alertSection.canGotoPlace = true;
                                    alertSection.expandSection();
                                }
                            }
                        }
                );
            } else {
                avatarButton.setAlpha(0.4f); // make it appear disabled
                avatarButton.setOnClickListener(new View.OnClickListener() {
                                                    public void onClick(View view) {
                                                        // The button is already checked, so we need to uncheck it
                                                        avatarButton.setChecked(false);
                                                    }
                                                }
                );
            }

            editMeToggle.setVisibility(View.VISIBLE);
            if (sectionAdapter.groupInfo.license.validUntil >= clock.nowMillis()) {

                editMeToggle.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View view) {

                                app.logEvent(logTag, "pressed tbEditMe", AppLogger.LOG_UI, R.id.tbEditMe);

                                editMeToggle.setChecked(false);
                                // With no appState or no location, the tap does nothing beyond
                                // unchecking the button. The same rule applies to the activity,
                                // emoji and message buttons.
                                if (appState != null && appState.location != null) {
                                    editDeviceTask.run();
                                }
                            }
                        }
                );
            } else {
                editMeToggle.setAlpha(0.4f); // make it appear disabled
                editMeToggle.setOnClickListener(new View.OnClickListener() {
                                                    public void onClick(View view) {
                                                        // The button is already checked, so we need to uncheck it
                                                        editMeToggle.setChecked(false);
                                                    }
                                                }
                );
            }


            activityToggle.setVisibility(View.VISIBLE);
            if (sectionAdapter.groupInfo.license.validUntil >= clock.nowMillis()) {

                activityToggle.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View view) {

                                app.logEvent(logTag, "pressed tbActivityReport", AppLogger.LOG_UI, R.id.tbActivityReport);

                                activityToggle.setChecked(false);
                                if (appState != null && appState.location != null) {
                                    new Record(sectionAdapter, appState);
                                }
                            }
                        }
                );
            } else {
                activityToggle.setAlpha(0.4f); // make it appear disabled
                activityToggle.setOnClickListener(new View.OnClickListener() {
                                                      public void onClick(View view) {
                                                          // The button is already checked, so we need to uncheck it
                                                          activityToggle.setChecked(false);
                                                      }
                                                  }
                );
            }

            // The same text is used for on and off, so the label does not change with the checked
            // state.
            String text = app.isReady ? resources.getString(R.string.group_menu_status) : resources.getString(R.string.group_menu_emoji);
            emojiToggle.setTextOn(text);
            emojiToggle.setTextOff(text);
            emojiToggle.setText(text);

            if (sectionAdapter.groupInfo.license.validUntil >= clock.nowMillis()) {

                emojiToggle.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View view) {

                                app.logEvent(logTag, "pressed tbEmoji", AppLogger.LOG_UI, R.id.tbEmoji);

                                emojiToggle.setChecked(false);

                                if (appState != null && appState.location != null) {

                                    new EmojiSelectDialog(appState.location, host, null);
                                }
                            }
                        }
                );
            } else {
                emojiToggle.setAlpha(0.4f); // make it appear disabled
                emojiToggle.setOnClickListener(new View.OnClickListener() {
                                                   public void onClick(View view) {
                                                       // The button is already checked, so we need to uncheck it
                                                       emojiToggle.setChecked(false);
                                                   }
                                               }
                );
            }

            enabledToggle.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {

                            app.logEvent(logTag, "pressed tbTracking", AppLogger.LOG_UI, R.id.tbTracking);
                            // The ToggleButton has already flipped itself on the click. Flipping
                            // it back leaves the tracking state unchanged, and the dialog decides
                            // it. This button is not gated on the license.
                            enabledToggle.setChecked(!enabledToggle.isChecked());
                            new PrivacySettingsDialog(app.mainActivity, host);
                        }
                    }
            );
            if (sectionAdapter.groupInfo.license.validUntil >= clock.nowMillis()) {

                lockToggle.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View view) {

                                app.logEvent(logTag, "pressed tbMessage", AppLogger.LOG_UI, R.id.tbMessage);

                                lockToggle.setChecked(false);
                                if (appState != null && appState.location != null) {
                                    new NewMessageDialog(sectionAdapter, appState, null, null);
                                }
                            }
                        }
                );
            } else {
                lockToggle.setAlpha(0.4f); // make it appear disabled
                lockToggle.setOnClickListener(new View.OnClickListener() {
                                                  public void onClick(View view) {
                                                      // The button is already checked, so we need to uncheck it
                                                      lockToggle.setChecked(false);
                                                  }
                                              }
                );
            }

            // Shown only when location consent is needed.
            locationConsentToggle = v.findViewById(R.id.tbMyDeviceLocationConsent);
            // The title and subtitle are joined with a newline so they show on two lines.
            String text2 = String.format("%s\n%s", resources.getString(R.string.group_menu_location_consent_title), resources.getString(R.string.group_menu_location_consent_share_in_your_groups));
            app.setToggleText(locationConsentToggle, text2);
            locationConsentToggle.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            // The toggle is hidden on every tap. The drawer and Bluetooth steps
                            // run only while consent is still needed.
                            locationConsentToggle.setVisibility(View.GONE);
                            if (app.needsLocationConsent()) {
                                app.mainActivity.drawerLayout.o(app.mainActivity.menuNavView, true);
                                app.mainActivity.bluetoothToggle.performClick();
                            }
                        }
                    }
            );

            // Despite its name, consented is true when consent is still needed. In that case the
            // toggle is visible and unchecked.
            boolean consented = app.needsLocationConsent();
            locationConsentToggle.setChecked(!consented);
            app.setToggleIcon(locationConsentToggle);
            locationConsentToggle.setVisibility(consented ? View.VISIBLE : View.GONE);

            sharingToggle.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {

                            app.logEvent(logTag, "pressed tbSharing", AppLogger.LOG_UI, R.id.tbSharing);

                            sharingToggle.setChecked(false);
                            // Opening privacy settings from either sharing toggle also hides the
                            // location consent toggle.
                            locationConsentToggle.setVisibility(View.GONE);
                            new PrivacySettingsDialog(app.mainActivity, host);
                        }
                    }
            );

            sharingToggle2.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {

                            app.logEvent(logTag, "pressed tbSharing2", AppLogger.LOG_UI, R.id.tbSharing2);

                            sharingToggle2.setChecked(false);
                            locationConsentToggle.setVisibility(View.GONE);
                            new PrivacySettingsDialog(app.mainActivity, host);
                        }
                    }
            );


            privacySettingsLabel = v.findViewById(R.id.txtPrivacyTheseSettings);
            bluetoothLabel = v.findViewById(R.id.txtPrivacyHeartbeat);
            gpsLabel = v.findViewById(R.id.txtPrivacyLocation);
            cameraLabel = v.findViewById(R.id.txtPrivacyPlace);
            micLabel = v.findViewById(R.id.txtPrivacyWifi);
            appLabel = v.findViewById(R.id.txtPrivacyApp);
            batteryLabel = v.findViewById(R.id.txtPrivacyBattery);
            motionLabel = v.findViewById(R.id.txtPrivacyMotion);
            displayLabel = v.findViewById(R.id.txtPrivacyDisplay);
            appPinLabel = v.findViewById(R.id.txtPrivacyAppAccessPIN);
            locationLabel = v.findViewById(R.id.txtPrivacySOS);

        }

        /**
         * Builds the rename prompt with the group's current device name. Its suppress task comes
         * from carouselSection, not from this cell.
         */
        public final Runnable renameDeviceTask = new Runnable() {
            @Override
            public void run() {
                String args = sectionAdapter.groupInfo.deviceName;
                String info =
                        resources.getString(R.string.yesno_choose_better_name_for_your_device_in_this_group);
                new YesNoDialog(
                        resources.getString(app.isWaiting ? R.string.yesno_edit_user : R.string.yesno_edit_member),
                        null,
                        args,
                        info,
                        resources.getString(R.string.btn_stop_asking),
                        null,
                        resources.getString(R.string.btn_later),
                        carouselSection.suppressPromptTask,
                        null,
                        null,
                        app.mainActivity,
                        null
                );
            }
        };

        public final Runnable suppressPromptTask = new Runnable() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void run() {

                // The stored value is always false, so after this runs the first-time edit prompt
                // flag stays off.
                app.isAlertsEnabled = false;
                // commit() writes synchronously, which is why the ApplySharedPref lint warning is
                // suppressed above.
                app.prefs.edit().putBoolean(
                        "PromptFirstTimeUserToEditDevice",
                        app.isAlertsEnabled).commit();

            }
        };

        public final Runnable editDeviceTask = new Runnable() {
            @Override
            public void run() {
                // This edits carouselSection's device, not this cell's own device field.
                new MemberEditTask(sectionAdapter, carouselSection.device, 0);
            }
        };


    }
}
