/*
 * Shows a popup menu of actions for the place currently selected in a group fragment's places
 * section. The constructor copies the story section, places section and theme colour from the
 * fragment, picks a background icon from the place's icon index, then builds and shows the dialog.
 * Labels and actions all read placesController.selectedItem, so a place must be selected when the
 * menu opens. The story, navigation, goto and edit actions and a tap on the title row end in
 * dismissDialog, which clears that selection, so each reads the place before dismissing.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;

import app.resources.DrawableLoader;
import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;

import com.torrenia.mobility.trustedelderlycare.R;

public class PlaceMenuDialog {

    public Context context;
    public final Lev_ThisApplication application;
    public final DateUtils appSettings;
    public Resources resources;
    public final LocaleActivity host;
    /**
     * Story section of the fragment's group header; the story action writes its place filter
     * fields.
     */
    public GroupSectionRenderer.StorySection groupPanel;
    /**
     * Places section whose selectedItem drives the title, labels and actions here; dismissDialog
     * clears it.
     */
    public GroupSectionRenderer.GroupPlacesSection placesController;
    public TabPageGroupFragment mapFragment;
    /**
     * Copied from mapFragment.themeColour and passed to dialog.applyStyle; it must be non-null
     * before showDialog unboxes it.
     */
    public Long selectedId;
    /**
     * Drawable looked up from the place's iconName, drawn as the title icon's image over
     * placeIcon.
     */
    public Drawable titleDrawable = null;
    // dialog
    public LevAlertDialog dialog;
    public View placeMenuLayout;
    public LinearLayout placeLayout;
    public ToggleButton placeButton;

    public ToggleButton placeStoryButton;

    public ToggleButton homeButton;

    // promptText
    public TextView promptText;
    public ImageView titleIcon;
    /**
     * Background of the title icon, chosen from colorHelper.placeDrawables by the place's
     * iconIndex.
     */
    public Drawable placeIcon;

    /**
     * The sections used below are only filled by setupParentControls, which runs only when a main
     * activity exists; without it placesController stays null and the resulting exception is
     * caught and logged under dialogTag, like any other failure here.
     */
    public PlaceMenuDialog(LocaleActivity activity, TabPageGroupFragment fragment) {

        final String dialogTag = "Dialog_SelectedPlaceMenu" + ".NEW: ";

        context = LocaleHelper.appContext;
        resources = context.getResources();
        application = (Lev_ThisApplication) context.getApplicationContext();
        appSettings = application.dateUtils;

        host = activity;
        mapFragment = fragment;

        if (application.mainActivity != null) {
            setupParentControls();
        }

        try {

            int placeIndex = 0;
            int iconLen = 0;
            int selectedPlaceImageId = 0;

            // A null iconIndex keeps index 0.
            if (placesController.selectedItem.iconIndex != null) {
                selectedPlaceImageId = placesController.selectedItem.iconIndex.intValue();
            }

            if (selectedPlaceImageId < 0) selectedPlaceImageId = 0;
            placeIndex = selectedPlaceImageId;

            iconLen = application.colorHelper.placeDrawables.length;
            // Out-of-range indexes fall back to the first drawable: with 5 drawables, index 3
            // stays 3 but index 7 becomes 0; negatives were already clamped to 0 above.
            placeIndex = placeIndex < iconLen ? placeIndex : 0;
            // PlaceIcon
            placeIcon = application.colorHelper.placeDrawables [placeIndex];

            showDialog();
        }
        catch (Exception e) { application.logException(dialogTag, e, null); }
    }

    void setupParentControls() {

        // Refreshes the main activity first, then caches the header sections and theme colour that
        // showDialog and the listeners use.
        application.mainActivity.refresh();
        LevActivity_Main.MobilityGroup groupInfo = mapFragment.groupInfo;
        groupPanel = mapFragment.groupHeader.storySection;
        placesController = mapFragment.groupHeader.placesSection;
        selectedId = mapFragment.themeColour;
    }

    public void showDialog() {

        final String dialogTag = "Dialog_SelectedPlaceMenu" + ".showDialog: ";

        context = LocaleHelper.appContext;
        resources = context.getResources();
        String title = placesController.selectedItem.label;
        String iconName = placesController.selectedItem.iconName;

        // Place icon looked up by its drawable name, else the default geofence icon
        String iconTag = String.format("%s.getPlaceIconDrawable: ", "TabPageGroup");
        Drawable iconDrawable = null;
        boolean iconFound = false;
        if (iconName != null) {
            try {
                if (iconName.length() != 0) {
                    // getIdentifier returns 0 when no drawable of that name exists in the app
                    // package, so only a positive id counts as found; an empty name skips the
                    // lookup.
                    int identifier = mapFragment.resources.getIdentifier(iconName, "drawable", mapFragment.app.appPackageName);
                    if (identifier > 0) {
                        iconDrawable = DrawableLoader.getDrawable(mapFragment.resources, identifier, null);
                        iconFound = true;
                    }
                }
            } catch (Exception e) {
                mapFragment.app.logException(iconTag, e, null);
            }
        }
        // Covers a null or empty name, an unknown name and a lookup that threw.
        if (!iconFound) {
            iconDrawable = DrawableLoader.getDrawable(mapFragment.resources, R.drawable.map_geofence_32, null);
        }
        titleDrawable = iconDrawable;

        dialog = new LevAlertDialog(host, R.layout.dialog_selected_place_menu);

        View dialogLayout = dialog.contentView;

        // Set the contentView
        androidx.appcompat.app.AlertDialog.Builder builder = dialog.builder;
        // Writes straight into the builder's params: no dialog title, since the layout supplies
        // its own title row, and the inflated layout as the custom view.
        AlertController.AlertParams params = builder.P;
        params.mTitle = null;
        params.mView = dialogLayout;

        // All three buttons get null labels; AlertController hides a button whose text is empty,
        // so these listeners act only if a label is set.
        builder.setPositiveButton(null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dismissDialog();
                    }
                });
        builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dismissDialog();
                    }
                });
        builder.setNeutralButton(null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dismissDialog();
                    }
                });

        // Set the dialog
        dialog.dialog = builder.create();

        // The dialog must be created and shown before its views are looked up and styled below.
        dialog.show();

        placeMenuLayout = (LinearLayout) dialog.contentView.findViewById(R.id.llSelectedPlaceMenu);

        // Unboxes selectedId, the theme colour copied in setupParentControls.
        dialog.applyStyle(selectedId.intValue());

        // TitleLayout
        titleIcon = dialogLayout.findViewById(R.id.ivTitleIcon);
        // Title ICON
        application.setBackgroundCompat(titleIcon, placeIcon);
        // placeIcon was set as the background just above; the looked-up titleDrawable sits
        // centered and unscaled on top of it.
        titleIcon.setImageDrawable(titleDrawable);
        titleIcon.setScaleType(ImageView.ScaleType.CENTER);
        titleIcon.requestLayout();
        titleIcon.invalidate();
        // TITLE ROW
        TextView txtTitle = dialogLayout.findViewById(R.id.tvTitleText);
        txtTitle.setText(title);
        LinearLayout llTitleRow = dialogLayout.findViewById(R.id.llTitleRow);
        // Tapping the title row closes the menu and clears the selection, like the other
        // dismissing actions.
        llTitleRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dismissDialog(); }});

        placeLayout = (LinearLayout) dialogLayout.findViewById(R.id.llPlace);
        placeLayout.setVisibility(View.VISIBLE);
        placeButton = (ToggleButton) dialogLayout.findViewById(R.id.tbPlace);
        application.setBackgroundCompat(placeButton, application.colorHelper.panelAlphaMid);
        String text = placesController.selectedItem.label ;
        placeButton.setTextOn(text);
        placeButton.setTextOff(text);
        placeButton.setText(text);
        placeButton.setChecked(false);
        placeButton.setTag(null);
        // The row's tag points at its toggle button.
        placeLayout.setTag(placeButton);
        // Clears the selection without closing the dialog; the button and its row are set GONE
        // just below.
        placeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                    placeButton.setChecked(false);
                    placeButton.setTag(null);

                    placesController.selectPlace(0L, false);
                    placesController.selectedItem = null;
                    placesController.renderMenuButtons();
                }
            }
        );
        // place button
        placeButton.setVisibility(View.GONE);
        // undo place layout
        placeLayout.setVisibility(View.GONE);
        // place story
        placeStoryButton = (ToggleButton) dialogLayout.findViewById(R.id.tbPlaceStory);
        // Label depends on application.isFailed: the place diary string when true, the place story
        // string otherwise.
        placeStoryButton.setText(resources.getString(application.isFailed
                ? R.string.places_menu_place_diary
                : R.string.places_menu_place_story));
        placeStoryButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                application.logEvent(dialogTag, "pressed tbPlaceStory", AppLogger.UI_ACTION, R.id.tbPlaceStory);
                placeStoryButton.setChecked(false);
                // Show Side Panel Story Panel
                groupPanel.placeFilterId = placesController.selectedItem.placeId ;
                groupPanel.placeFilterName = placesController.selectedItem.label ;
                groupPanel.placeFilterLabel2 = placesController.selectedItem.iconName ;
                // Posted to the layout's message queue, so the section switch runs after this
                // click and the dismissal have finished.
                placeMenuLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mapFragment.groupHeader.hideAllSections();
                        // The toggle is checked before refresh, so the refreshed panel and its
                        // filter labels reflect it; story events are loaded last.
                        groupPanel.eventType115Toggle.setChecked(true);
                        groupPanel.refresh();
                        groupPanel.updateFilterLabels();
                        mapFragment.loadMyStoryEvents();
                    }
                });
                dismissDialog();
            }
        });
        // places map
        ToggleButton placesMapButton = (ToggleButton) dialogLayout.findViewById(R.id.tbPlacesMap);
        // Opens the map activity in group mode without dismissing the menu; ShowPlace is added
        // only while a place is selected.
        placesMapButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                application.logEvent(dialogTag, "pressed tbPlacesMap", AppLogger.UI_ACTION, R.id.tbPlacesMap);

                placesMapButton.setChecked(false);

                // showMap()
                Intent intent = new Intent(context, LevActivityFrag_Map.class);
                intent.putExtra("MapMode", "MobilityGroup");
                if (placesController.selectedItem != null)
                    intent.putExtra("ShowPlace", "ShowPlace");
                application.mainActivity.gotoMap(intent);
            }
        });
        // home place
        homeButton = (ToggleButton) dialogLayout.findViewById(R.id.tbPlacesMapHome);
        // Keeps the dialog open: with a place selected, selectPlace is called with endTime, then
        // the toggle is checked only when endTime equals homePlaceId, e.g. 12 and 12 gives
        // checked, 12 and 5 unchecked, and its icon is redrawn.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                application.logEvent(dialogTag, "pressed tbPlacesMapHome", AppLogger.UI_ACTION, R.id.tbPlacesMapHome);
                homeButton.setChecked(false);

                // Redraws the icon right after the forced unchecked state.
                application.setToggleIcon((ToggleButton) v);

                if (placesController.selectedItem != null) {
                    placesController.selectPlace(placesController.endTime);
                }
                homeButton.setChecked((placesController.endTime.longValue() == placesController.homePlaceId.longValue()));

                application.setToggleIcon(homeButton);
            }
        });
        // Initial state follows the click handler's rule: checked only when endTime and
        // homePlaceId hold the same long value.
        homeButton.setChecked((placesController.endTime.longValue() == placesController.homePlaceId.longValue()));

        application.setToggleIcon(homeButton);

        ToggleButton navigationButton = (ToggleButton) dialogLayout.findViewById(R.id.tbPlacesNavigation);
        navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                application.logEvent(dialogTag, "pressed tbPlacesNavigation", AppLogger.UI_ACTION, R.id.tbPlacesNavigation);
                navigationButton.setChecked(false);
                // Navigation starts from the current selection before dismissDialog clears it.
                placesController.navigateToPlace();
                dismissDialog();
            }
        });
        // goto place
        ToggleButton gotoButton = (ToggleButton) dialogLayout.findViewById(R.id.tbPlacesGoto);
        gotoButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                application.logEvent(dialogTag, "pressed tbPlacesGoto", AppLogger.UI_ACTION, R.id.tbPlacesGoto);
                gotoButton.setChecked(false);
                if (placesController.selectedItem != null) {
                    // The new dialog receives selectedItem before dismissDialog sets it to null.
                    new GotoPlaceDialog(placesController.selectedItem, application.mainActivity.currentGroup, application.mainActivity);
                }
                dismissDialog();
            }
        });
        // edit place
        ToggleButton editButton = (ToggleButton) dialogLayout.findViewById(R.id.tbPlacesEditPlace);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                application.logEvent(dialogTag, "pressed tbPlacesEditPlace", AppLogger.UI_ACTION, R.id.tbPlacesEditPlace);
                editButton.setChecked(false);

                if (placesController.selectedItem != null) {
                    // Passes the selected placeId and item, with a null second argument, before
                    // the selection is cleared.
                    new EditPlaceDialog(application.mainActivity.currentGroup, null, placesController.selectedItem.placeId, placesController.selectedItem, application.mainActivity);
                }
                dismissDialog();
            }
        });
        // prompt
        promptText = (TextView) dialogLayout.findViewById(R.id.txtPrompt);
        // The prompt is filled with the selected label but then hidden.
        String prompt =
                    "Selected place menu for:\n"
                        + "PlaceLabel: " + placesController.selectedItem.label ;
        promptText.setText(prompt);
        promptText.setVisibility(View.GONE);

    } // END of showDialog();

    /**
     * Resets the place toggle, selects place 0 with false, drops selectedItem and redraws the menu
     * buttons before closing; it needs showDialog to have assigned placeButton and dialog.
     */
    public void dismissDialog() {

        placeButton.setChecked(false);
        placeButton.setTag(null);
        placesController.selectPlace(0L, false);
        placesController.selectedItem = null;
        placesController.renderMenuButtons();

        dialog.dismiss();
    }
}
