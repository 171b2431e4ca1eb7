/*
 * Dialog for the map display settings. show builds it from dialog_map_settings, finds two four-way
 * toggle groups (members and places) plus two on/off toggles, and loads their state from
 * app.mapFragment through updateToggles. Each toggle click adjusts the checked states and calls
 * saveSettings, which writes them straight to the map fragment and has it persist them, so changes
 * take effect without a confirm step. The neutral button and a tap on the title row clear the
 * fragment's googleMap and call its initViews before closing, while the positive and negative
 * buttons only dismiss. The constructor picks the colour in targetId and shows the dialog at once.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.database.DateUtils;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;

import com.torrenia.mobility.trustedelderlycare.R;

/**
 * Each four-toggle group acts as a single choice among None, Icon, Name and Both.
 */
public class MapSettingsDialog {
    public Context context;
    public Resources resources;
    public final Lev_ThisApplication app;

    /**
     * Activity the dialog is built on; show passes it to the LevAlertDialog constructor.
     */
    public final LocaleActivity host;
    public LevAlertDialog dialog;
    public final DateUtils settings;

    public ToggleButton membersNoneToggle;
    public ToggleButton membersIconToggle;
    public ToggleButton membersNameToggle;
    public ToggleButton membersBothToggle;


    public ToggleButton placesNoneToggle;
    public ToggleButton placesIconToggle;
    public ToggleButton placesNameToggle;
    public ToggleButton placesBothToggle;


    public ToggleButton poorTracksToggle;
    public ToggleButton gotoArrowToggle;
    /**
     * Colour value given to dialog.applyStyle; it comes from the current tab page's theme colour
     * or from colorHelper's default hue.
     */
    public Long targetId;

    /**
     * Sets app, settings and host, picks targetId, and shows the dialog right away; this catch
     * logs anything that escapes show's own handler.
     */
    public MapSettingsDialog(LocaleActivity activity) {
        String tag = "Dialog_Map_Settings".concat(".NEW: ");
        context = LocaleHelper.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        settings = app.dateUtils;
        host = activity;
        if (app.mainActivity != null) {
            app.mainActivity.updateState();
            // targetId is set here or in the else branch. show needs it non-null for applyStyle.
            targetId = (app.mainActivity.currentGroup.tabPage != null) ? app.mainActivity.currentGroup.tabPage.themeColour : Long.valueOf(app.colorHelper.hslDefaultHue);
        } else {
            targetId = Long.valueOf(app.colorHelper.hslDefaultHue);
        }
        try {
            show();
        } catch (Exception ex) {
            app.logError(tag, ex, null);
        }
    }

    /**
     * Creates a new LevAlertDialog on each call and reassigns every toggle field. All lookups and
     * listeners sit in one try, so a failure partway leaves the later toggles unset and is only
     * logged.
     */
    public void show() {
        String logTag = "Dialog_Map_Settings".concat(".showDialog: ");
        try {
            context = LocaleHelper.appContext;
            resources = context.getResources();
            // The title is the map title and the settings menu label joined by one space.
            String title = String.format("%s %s", resources.getString(R.string.map_title),resources.getString(R.string.menu_settings));
            dialog = new LevAlertDialog(host, R.layout.dialog_map_settings);
            View dialogView = dialog.contentView;
            dialog.builder.P.mTitle = null;
            dialog.builder.P.mView = dialogView;
            // The builder buttons get null text; positive and negative only dismiss, since each
            // toggle has already saved its change.
            dialog.builder.setPositiveButton(null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialog.dismiss();
                }
            });

            dialog.builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialog.dismiss();
                }
            });

            dialog.builder.setNeutralButton(null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Reaches the fragment through its own app reference, drops its googleMap and
                    // calls initViews, then closes; the reset is skipped when no map fragment is
                    // registered.
                    if (app.mapFragment != null) {
                        LevActivityFrag_Map mapFragment = app.mapFragment.app.mapFragment;
                        mapFragment.googleMap = null;
                        mapFragment.initViews();
                    }
                    dialog.dismiss();
                }
            });

            dialog.dialog = dialog.builder.create();
            dialog.show();

            LinearLayout rootView = dialogView.findViewById(R.id.llMapSettings);
            // intValue keeps only the low 32 bits of the Long targetId.
            dialog.applyStyle(targetId.intValue());

            TextView mainText = (TextView) dialogView.findViewById(R.id.tvTitleText);
            mainText.setText(title);

            LinearLayout unusedTitleRow = (LinearLayout) dialogView.findViewById(R.id.llTitleRow);
            // A tap on the title row does the same map reset as the neutral button.
            unusedTitleRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (app.mapFragment != null) {
                        LevActivityFrag_Map mapFragment = app.mapFragment.app.mapFragment;
                        mapFragment.googleMap = null;
                        mapFragment.initViews();
                    }
                    dialog.dismiss();
                }
            });


                membersNoneToggle = dialogView.findViewById(R.id.tbMembersNone);
                membersNoneToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The click has already flipped this ToggleButton, so it is set checked
                        // again explicitly; otherwise, tapping the option that is already selected
                        // would leave the group with nothing checked. The other three are then
                        // cleared, all four are repainted with refreshToggle, and the choice is
                        // saved.
                        membersNoneToggle.setChecked(true);
                        membersIconToggle.setChecked(false);
                        membersNameToggle.setChecked(false);
                        membersBothToggle.setChecked(false);
                        app.refreshToggle(membersNoneToggle);
                        app.refreshToggle(membersIconToggle);
                        app.refreshToggle(membersNameToggle);
                        app.refreshToggle(membersBothToggle);
                        saveSettings();
                    }
                });

                // Icon follows the same single-choice pattern, and Name and Both below repeat it.
                membersIconToggle = dialogView.findViewById(R.id.tbMembersIcon);
                membersIconToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        membersNoneToggle.setChecked(false);
                        membersIconToggle.setChecked(true);
                        membersNameToggle.setChecked(false);
                        membersBothToggle.setChecked(false);
                        app.refreshToggle(membersNoneToggle);
                        app.refreshToggle(membersIconToggle);
                        app.refreshToggle(membersNameToggle);
                        app.refreshToggle(membersBothToggle);
                        saveSettings();
                    }
                });

                membersNameToggle = dialogView.findViewById(R.id.tbMembersName);
                membersNameToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        membersNoneToggle.setChecked(false);
                        membersIconToggle.setChecked(false);
                        membersNameToggle.setChecked(true);
                        membersBothToggle.setChecked(false);
                        app.refreshToggle(membersNoneToggle);
                        app.refreshToggle(membersIconToggle);
                        app.refreshToggle(membersNameToggle);
                        app.refreshToggle(membersBothToggle);
                        saveSettings();
                    }
                });

                membersBothToggle = dialogView.findViewById(R.id.tbMembersBoth);
                membersBothToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        membersNoneToggle.setChecked(false);
                        membersIconToggle.setChecked(false);
                        membersNameToggle.setChecked(false);
                        membersBothToggle.setChecked(true);
                        app.refreshToggle(membersNoneToggle);
                        app.refreshToggle(membersIconToggle);
                        app.refreshToggle(membersNameToggle);
                        app.refreshToggle(membersBothToggle);
                        saveSettings();
                    }
                });


                // The places group repeats the members pattern with its own four toggles, which
                // map to the showPlaces fields.
                placesNoneToggle = dialogView.findViewById(R.id.tbPlacesNone);
                placesNoneToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        placesNoneToggle.setChecked(true);
                        placesIconToggle.setChecked(false);
                        placesNameToggle.setChecked(false);
                        placesBothToggle.setChecked(false);
                        app.refreshToggle(placesNoneToggle);
                        app.refreshToggle(placesIconToggle);
                        app.refreshToggle(placesNameToggle);
                        app.refreshToggle(placesBothToggle);
                        saveSettings();
                    }
                });

                placesIconToggle = dialogView.findViewById(R.id.tbPlacesIcon);
                placesIconToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        placesNoneToggle.setChecked(false);
                        placesIconToggle.setChecked(true);
                        placesNameToggle.setChecked(false);
                        placesBothToggle.setChecked(false);
                        app.refreshToggle(placesNoneToggle);
                        app.refreshToggle(placesIconToggle);
                        app.refreshToggle(placesNameToggle);
                        app.refreshToggle(placesBothToggle);
                        saveSettings();
                    }
                });

                placesNameToggle = dialogView.findViewById(R.id.tbPlacesName);
                placesNameToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        placesNoneToggle.setChecked(false);
                        placesIconToggle.setChecked(false);
                        placesNameToggle.setChecked(true);
                        placesBothToggle.setChecked(false);
                        app.refreshToggle(placesNoneToggle);
                        app.refreshToggle(placesIconToggle);
                        app.refreshToggle(placesNameToggle);
                        app.refreshToggle(placesBothToggle);
                        saveSettings();
                    }
                });

                placesBothToggle = dialogView.findViewById(R.id.tbPlacesBoth);
                placesBothToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        placesNoneToggle.setChecked(false);
                        placesIconToggle.setChecked(false);
                        placesNameToggle.setChecked(false);
                        placesBothToggle.setChecked(true);
                        app.refreshToggle(placesNoneToggle);
                        app.refreshToggle(placesIconToggle);
                        app.refreshToggle(placesNameToggle);
                        app.refreshToggle(placesBothToggle);
                        saveSettings();
                    }
                });

                poorTracksToggle = dialogView.findViewById(R.id.tbPoorTracks);
                poorTracksToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An independent on/off toggle: the click has already flipped its state,
                        // so only its icon is refreshed before saving.
                        ToggleButton toggle = (ToggleButton) view;
                        app.setToggleIcon(toggle);
                        saveSettings();
                    }
                });

                // Handled the same way as the poor-tracks toggle, saving to showGotoArrow.
                gotoArrowToggle = dialogView.findViewById(R.id.tbShowGotoArrow);
                gotoArrowToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ToggleButton toggle = (ToggleButton) view;
                        app.setToggleIcon(toggle);
                        saveSettings();
                    }
                });

                // Runs last because it reads all ten toggle fields; the listeners above read
                // sibling fields only when clicked, after every field is set.
                updateToggles();
            }
            catch (Exception ex) {
                app.logError(logTag, ex,null);
            }
        }

        /**
         * Copies the map fragment's flags onto the toggles. Icon and Name show as checked only
         * while Both is off, so stored icon=true, name=true, both=true checks Both alone, and None
         * mirrors its flag directly.
         */
        public void updateToggles() {
            membersNoneToggle.setChecked(app.mapFragment.showMembersNone);
            membersIconToggle.setChecked(app.mapFragment.showMembersIcon && !app.mapFragment.showMembersBoth);
            membersNameToggle.setChecked(app.mapFragment.showMembersName && !app.mapFragment.showMembersBoth);
            membersBothToggle.setChecked(app.mapFragment.showMembersBoth);
            app.refreshToggle(membersNoneToggle);
            app.refreshToggle(membersIconToggle);
            app.refreshToggle(membersNameToggle);
            app.refreshToggle(membersBothToggle);



            placesNoneToggle.setChecked(app.mapFragment.showPlacesNone);
            placesIconToggle.setChecked(app.mapFragment.showPlacesIcon && !app.mapFragment.showPlacesBoth);
            placesNameToggle.setChecked(app.mapFragment.showPlacesName && !app.mapFragment.showPlacesBoth);
            placesBothToggle.setChecked(app.mapFragment.showPlacesBoth);
            app.refreshToggle(placesNoneToggle);
            app.refreshToggle(placesIconToggle);
            app.refreshToggle(placesNameToggle);
            app.refreshToggle(placesBothToggle);



            // The two on/off toggles take their flags directly and get their icons refreshed to
            // match.
            poorTracksToggle.setChecked(app.mapFragment.showPoorTracks);
            app.setToggleIcon(poorTracksToggle);

            gotoArrowToggle.setChecked(app.mapFragment.showGotoArrow);
            app.setToggleIcon(gotoArrowToggle);
        }

        /**
         * Inverse of updateToggles. "Both" sets icon and name too; for example, Both checked saves
         * none=false, icon=true, name=true, both=true. Does nothing when app.mapFragment is null.
         */
        public void saveSettings() {
            if (app.mapFragment == null) return;
            app.mapFragment.showMembersNone =membersNoneToggle.isChecked();
            app.mapFragment.showMembersIcon =membersIconToggle.isChecked() || membersBothToggle.isChecked();
            app.mapFragment.showMembersName =membersNameToggle.isChecked()|| membersBothToggle.isChecked();
            app.mapFragment.showMembersBoth =membersBothToggle.isChecked();
            app.mapFragment.showPlacesNone =placesNoneToggle.isChecked();
            app.mapFragment.showPlacesIcon =placesIconToggle.isChecked()|| placesBothToggle.isChecked();
            app.mapFragment.showPlacesName =placesNameToggle.isChecked()|| placesBothToggle.isChecked();
            app.mapFragment.showPlacesBoth =placesBothToggle.isChecked();
            app.mapFragment.showPoorTracks =poorTracksToggle.isChecked();
            app.mapFragment.showGotoArrow =gotoArrowToggle.isChecked();
            // Persisting comes after all ten fields are written, so the saved preferences reflect
            // the whole dialog state at once.
            app.mapFragment.saveMapPrefs();
        }
    }
