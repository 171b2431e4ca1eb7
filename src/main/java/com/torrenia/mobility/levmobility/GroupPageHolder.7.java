package com.torrenia.mobility.levmobility;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.gridlayout.widget.GridLayout;
import com.torrenia.mobility.trustedelderlycare.R;
import java.util.Locale;
import app.helpers.LogoVersionView;
import app.database.DateUtils;

import static servicehub.BaseApplication.LEVEL_EVENT;

public class GroupPageHolder {
    public static Lev_ThisApplication.AppState sharedDevice;
    public final Lev_ThisApplication app;
    public final Resources resources;
    public final Context context;
    public GroupInfo sectionAdapter;
    public Lev_ThisApplication.AppState appState;
    public int sectionIndex, columnIndex, rowCount, columnCount, blueCount;
    public final DateUtils clock;
    public LinearLayout headerLayout2, bodyLayout, gridLayout;
    public GridLayout deviceGrid, secondaryGrid;
    public View headerView, rootView, footerView;
    public RelativeLayout headerLayout;
    public LogoVersionView contentBox;
    public ToggleButton toggleButton;
    public InviteSection groupSection;
    public CheckboxRow emojiHolder;
    public EventRow bannersSection;
    public ContactsSection actionSection;
    public ExpandRow clearGotoPlaceButton;
    public FooterRow alarmRow;
    public ContactPicker batteryRow;
    public GroupPlacesSection alertSection;
    public GotoPlaceTask activityItem;
    public DialogCloser allGroupsSection;
    public CountRow headersSection;
    public PlaceViewHolder deviceTab;
    public ExtraSection deviceItem;
    public BadgesSection badgesSection;
    public FooterSection buyFreeSection;

    /**
     * Shared state for every section: collapsed, visible and disabled by default, with an empty
     * title and no icon.
     */
    public static class SectionBase {
        public boolean expanded = false;
        public String title = "";
        public Drawable icon = null;
        public LevActivity_Main.GroupItem host;
        public boolean hidden = false, enabled = false;
    }

    /**
     * Inner class: it reads app, resources, context and clock from the enclosing GroupPageHolder,
     * so those must be set before a section is built.
     */
    public class GroupPlacesSection extends SectionBase {
        public ViewGroup parent;
        public LinearLayout headerLayout, emptyLayout, detailLayout;
        public GridLayout gridFirst, gridSecond, actionGrid;
        public RelativeLayout closedHeader;
        public TextView gridLabel, closedTitle, openTitle;
        public ToggleButton mapMembersToggle, editPlaceButton, toggleTimed, toggleSilent, primaryToggle, toggleC, newGotoPlaceButton;
        public TextView gotoLabel;
        public DatabaseHelper.PlaceList.GeofenceInfo selectedItem = null, endSlot = null;
        public ToggleButton placeStoryButton, mapPlaceButton, mapHomeButton, gotoEmptyButton, gotoToggle, gotoText, gotoButton;
        public boolean canGotoPlace = false;
        /**
         * homePlaceId stays null until the constructor sets it. endTime and homeVisitTime start at
         * 0.
         */
        public Long homePlaceId, endTime = 0L, homeVisitTime = 0L;

        /**
         * Marks the grid entry whose place id equals PlaceID as checked and unchecks every other
         * entry. The new home place is stored only when it differs from the previous one. Each
         * grid child must carry a ToggleButton as its tag, and that button must carry a
         * GeofenceInfo or null; any other layout throws outside the try blocks. A null PlaceID
         * throws on unboxing before anything is stored.
         */
        public void setHomePlace(Long PlaceID) {
            String const_failure = String.format(app.logFormat, "%s.SetMapHomePlace:[Group %d] ", "MemberIconsGrid"
                            , host.groupId);
            DatabaseHelper.PlaceList.GeofenceInfo geo;
            boolean found = false;
            // Set the presentation, and store the new selection
            int icount = gridFirst.getChildCount();
            ToggleButton chkBox;
            Long oldHomePlaceID = homePlaceId;
            for (int i = 0; i < icount; i++) {
                LinearLayout selectedPlace = (LinearLayout) gridFirst.getChildAt(i);
                chkBox = (ToggleButton) selectedPlace.getTag();
                geo = (DatabaseHelper.PlaceList.GeofenceInfo)chkBox.getTag();
                // Compares with longValue() because == on two Long objects compares references and
                // can fail for equal ids outside the small boxed cache.
                if ((geo != null) && (PlaceID.longValue() == geo.placeId.longValue())) {
                    chkBox.setChecked(true);
                    homePlaceId = PlaceID;
                    found = true;
                    // If several entries match, the last one wins. If none match, endSlot keeps
                    // its earlier value.
                    endSlot = geo;
                }
                else {
                    chkBox.setChecked(false);
                }
                chkBox.invalidate();
            }
            try {
                // Nothing matched: fall back to the first place in the grid
                if (!found && icount > 0) {
                    // The first-entry fallback applies only when the caller asked for 0, meaning
                    // no home. A nonzero id that is not in the grid leaves every entry unchecked
                    // and homePlaceId unchanged.
                    if (PlaceID == 0) {
                        LinearLayout selectedPlace = (LinearLayout) gridFirst.getChildAt(0);
                        if (selectedPlace != null) {
                            chkBox = (ToggleButton) selectedPlace.getTag();
                            if (chkBox != null) {
                                geo = (DatabaseHelper.PlaceList.GeofenceInfo) chkBox.getTag();
                                if (geo != null) {
                                    homePlaceId = geo.placeId;
                                    chkBox.setChecked(true);
                                    endSlot = geo;
                                    chkBox.invalidate();
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                app.logError(const_failure, ex, null);
            }
            try
            {
                // Skips the database write when the same place is chosen again. Always comparing
                // from homePlaceId relies on it being non-null, which the constructor ensures by
                // setting 0L.
                if (!homePlaceId.equals(oldHomePlaceID)) {
                    app.database.gotoTable.updateHomePlace(host.groupId, homePlaceId);
                }
            }
            catch (Exception ex) {
                app.logError(const_failure, ex, null);
            }
            // Runs even when the lookup or the update failed, so the menu always reflects the
            // current homePlaceId.
            renderMenuButtons();
        }
        /**
         * Opens turn-by-turn navigation to the selected place. Does nothing when no place is
         * selected.
         */
        public void navigateToPlace() {
            String failureDebugHeader = String.format(
                    "%s.GroupSectionPlaces(%s).goto_sat_nav: ",
                    "MemberIconsGrid", sectionAdapter.groupInfo.name);

            if (this.selectedItem != null) {
                double Latitude, Longitude;
                try {
                    // An English locale keeps the decimal separator a dot. A comma would split the
                    // coordinates in the query.
                    Locale locale = new Locale("en", app.region);
                    Latitude = selectedItem.latitude;
                    Longitude = selectedItem.longitude;
                    // Seven decimals, so a latitude of 51.5 becomes "51.5000000".
                    String uriStr = String.format(locale, "google.navigation:q=%.7f,%.7f", Latitude, Longitude);

                    Uri gmmIntentUri = Uri.parse(uriStr);
                    // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Make the Intent explicit by setting the Google Maps package
                    mapIntent.setPackage("com.google.android.apps.maps");
                    // Attempt to start an activity that can handle the Intent
                    app.mainActivity.startActivity(mapIntent);
                }
                catch (Exception e) {
                    app.logError(failureDebugHeader, e, null);
                }
            }
        }
        /**
         * Binds every view of the places section from parentView and wires its buttons. Each id
         * must exist in the layout, otherwise the first call on the missing view throws.
         */
        public GroupPlacesSection(ViewGroup parentView, LevActivity_Main.GroupItem groupItem) {
            String failureDebugHeader = String.format("%s.GroupSectionPlaces: ", "MemberIconsGrid");
            this.title = String.format(app.titleFormat
                    ,"%s+%s", resources.getString(R.string.section_map), resources.getString(R.string.section_places));
            this.host = groupItem;
            this.parent = parentView;
            int displayWidth = app.getSmallestScreenWidthDp();
            DatabaseHelper.GotoRecord homeRow = app.database.gotoTable;
            Cursor homeCursor = homeRow.query(String.format(homeRow.database.app.logFormat
                    ," RegGroupID=%d", host.groupId), "RegGroupID DESC", "1");
            // 0 means no home place. setHomePlace(0L) then falls back to the first grid entry.
            homePlaceId = 0L;
            if (homeCursor.getCount() > 0) {
                homeCursor.moveToFirst();
                // Only the newest row is read (descending order, limit 1). A null value keeps the
                // default of 0.
                Long homePlaceId = (Long) homeRow.readLong(homeRow.groupIdColumn, homeCursor);
                if (homePlaceId != null ) {
                    this.homePlaceId = homePlaceId;
                }
            }
            homeCursor.close();

            headerLayout = (LinearLayout) parentView.findViewById(R.id.llGroupSectionPlaces);
            headerLayout.setVisibility(View.GONE);
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        boolean visible;
                        // The header acts as a toggle: an open section collapses through
                        // refreshSections, a closed one expands.
                        visible = detailLayout.getVisibility() == View.VISIBLE;
                        app.log(failureDebugHeader, "pressed llGroupSectionPlaces" + (visible? " HIDE": " SHOW")
                                , LEVEL_EVENT, R.id.llGroupSectionPlaces);

                        if (visible) {
                            if (app.logSettings.verbose)
                                app.log(failureDebugHeader
                                        , "renderSectionsDefault via llGroupSectionPlaces " +
                                                (visible ? "HIDE" : "SHOW")
                                        , LEVEL_EVENT, R.id.llGroupSectionPlaces);
                            refreshSections();
                        } else {
                            showDefaultSections();
                            hideAllSections();
                            // Runs last so that hideAllSections cannot hide this section again.
                            expandSection();
                        }
                    } catch (Exception ex) {
                        app.logError(failureDebugHeader, ex, null);
                    }
                }
            });
            detailLayout = (LinearLayout) parentView.findViewById(R.id.llGroupSectionPlacesDetail);
            // A clickable detail area consumes taps, so they do not fall through to views behind
            // it.
            detailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {}
            });
            detailLayout.setVisibility(View.GONE);

            gridFirst = (GridLayout) parentView.findViewById(R.id.gridGroupSectionPlaces);
            gridFirst.setColumnCount(2);
            // Clears the old entries without requesting a layout pass. The grid is filled again
            // elsewhere.
            gridFirst.removeAllViewsInLayout();
            gridFirst.setVisibility(View.VISIBLE);

            gridSecond = (GridLayout) parentView.findViewById(R.id.gridGroupSectionPlacesMenu);
            // One menu column per 104 dp of the smallest screen width, for example 360 / 104 = 3
            // columns.
            gridSecond.setColumnCount(displayWidth / 104);
            gridSecond.setVisibility(View.GONE);

            closedHeader = (RelativeLayout) parentView.findViewById(R.id.rlGroupSectionPlacesHeaderClosed);
            closedHeader.setVisibility(View.VISIBLE);

            closedTitle = (TextView) parentView.findViewById(R.id.txtGroupSectionPlacesHeaderClosed);
            closedTitle.setVisibility(View.VISIBLE);

            openTitle = (TextView) parentView.findViewById(R.id.txtGroupSectionPlacesHeaderOpen);
            openTitle.setVisibility(View.GONE);
            // Index 0 is the left compound drawable and may be null.
            icon = openTitle.getCompoundDrawables()[0];
            title = openTitle.getText().toString();

            gridFirst.invalidate();

            actionGrid = (GridLayout) parentView.findViewById(R.id.gridGroupSectionPlacesPrompt);
            actionGrid.setColumnCount(2);
            actionGrid.setVisibility(View.VISIBLE);
            gridLabel = (TextView) parentView.findViewById(R.id.txtGroupSectionPlacesPrompt);
            gridLabel.setVisibility(View.VISIBLE);
            TextView instructionsText =(TextView) parentView.findViewById(R.id.txtGroupSectionPlacesInstructions);
            instructionsText.setVisibility(View.VISIBLE);
            emptyLayout = (LinearLayout) parentView.findViewById(R.id.llPlace);
            emptyLayout.setVisibility(View.VISIBLE);

            primaryToggle = (ToggleButton) parentView.findViewById(R.id.tbPlace);
            primaryToggle.setVisibility(View.VISIBLE);
            host.tabPage.applyToggleStyle(primaryToggle, app.colorHelper.defaultColour);
            String textSrc = resources.getString(R.string.places_select_place);
            primaryToggle.setTextOn(textSrc);
            primaryToggle.setTextOff(textSrc);
            primaryToggle.setText(textSrc);
            primaryToggle.setChecked(false);
            primaryToggle.setTag(null);
            emptyLayout.setTag(primaryToggle);
            // Clearing the selection returns the section to its empty state and re-renders the
            // buttons.
            primaryToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A ToggleButton flips its checked state on every click. Resetting it makes
                    // the toggle behave like a plain button; the other handlers reset theirs for
                    // the same reason.
                    primaryToggle.setChecked(false);
                    primaryToggle.setTag(null);
                    selectPlace(0L, false);
                    selectedItem = null;
                    renderMenuButtons();
                }
            });

            editPlaceButton = (ToggleButton) parentView.findViewById(R.id.tbPlacesEditPlace);
            editPlaceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            , "pressed tbPlacesEditPlace", LEVEL_EVENT, R.id.tbPlacesEditPlace);
                    ((ToggleButton) v).setChecked(false);
                    if (selectedItem != null) {
                        new EditPlaceDialog(app.mainActivity.currentGroup, null, selectedItem.placeId, selectedItem, app.mainActivity);
                    }
                }
            });

            LinearLayout gotoGrid = (LinearLayout) parentView.findViewById(R.id.llGroupSectionPlacesPrompt);
            gotoLabel = (TextView) parentView.findViewById(R.id.txtStoryFilterAllPlaces);
            gotoLabel.setVisibility(View.GONE);
            gotoLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            ,"pressed txtStoryFilterAllPlaces", LEVEL_EVENT, R.id.txtStoryFilterAllPlaces);

                }
            });
            ((ToggleButton) parentView.findViewById(R.id.tbPlacesAddPlace)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            , "pressed tbPlacesAddPlace", LEVEL_EVENT, R.id.tbPlacesAddPlace);

                    ((ToggleButton) v).setChecked(false);
                    Intent intent = new Intent(context, LevActivityFrag_Map.class);
                    intent.putExtra("MapMode", "MobilityGroup");
                    intent.putExtra("AddPlace", "AddPlace");
                    app.mainActivity.launchIntent(intent);
                }
            });

            mapMembersToggle = (ToggleButton) parentView.findViewById(R.id.tbPlacesMapMembers);
            mapMembersToggle.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             app.log(failureDebugHeader
                                     , "pressed tbPlacesMapMembers", LEVEL_EVENT, R.id.tbPlacesMapMembers);

                             ((ToggleButton) v).setChecked(false);
                             try {
                                 new ActorPickerDialog(host, app.mainActivity, true, false, false, false);
                             } catch (Exception judas) {
                                 app.logError(failureDebugHeader, judas, null);
                             }
                         }
                     });
            mapMembersToggle.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    app.log(failureDebugHeader
                            , "pressed(long) tbPlacesMapMembers", LEVEL_EVENT, R.id.tbPlacesMapMembers);
                    // A long press does everything a normal press does, then also scrolls to the
                    // map section.
                    mapMembersToggle.performClick();
                    scrollToSection(resources.getString(R.string.section_map),"map");
                    return true;
                }
            });
            toggleSilent = (ToggleButton) parentView.findViewById(R.id.tbPlaceBack);
            toggleSilent.setVisibility(View.GONE);
            toggleSilent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            ,"pressed tbPlaceBack", LEVEL_EVENT, R.id.tbPlaceBack);

                    toggleSilent.setChecked(false);
                    handleBack();
                }
            });
            toggleTimed = (ToggleButton) parentView.findViewById(R.id.tbPlacesBack);
            toggleTimed.setVisibility(View.GONE);
            toggleTimed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            , "pressed tbPlacesBack", LEVEL_EVENT, R.id.tbPlacesBack);

                    toggleTimed.setChecked(false);
                    handleBack();
                }
            });
            placeStoryButton = (ToggleButton) parentView.findViewById(R.id.tbPlaceStory);
            // app.isFailed switches the label between diary and story.
            placeStoryButton.setText(resources.getString(app.isFailed ? R.string.places_menu_place_diary : R.string.places_menu_place_story));
            placeStoryButton.setOnClickListener(new PlaceStoryClickListener(this, GroupPageHolder.this, failureDebugHeader));

            mapPlaceButton = (ToggleButton) parentView.findViewById(R.id.tbPlacesMapZZZ);
            mapPlaceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            ,"pressed tbPlacesMapZZZ", LEVEL_EVENT, R.id.tbPlacesMapZZZ);

                    ((ToggleButton) v).setChecked(false);
                    Intent intent = new Intent(context, LevActivityFrag_Map.class);
                    intent.putExtra("MapMode", "MobilityGroup");
                    if (selectedItem != null) {
                        // Only a flag is sent here; the selected place itself is not put in the
                        // intent.
                        intent.putExtra("ShowPlace", "ShowPlace");
                    }
                    app.mainActivity.launchIntent(intent);
                }
            });
            mapHomeButton = (ToggleButton) parentView.findViewById(R.id.tbPlacesMapHome);
            mapHomeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            , "pressed tbPlacesMapHome", LEVEL_EVENT, R.id.tbPlacesMapHome);

                    ((ToggleButton) v).setChecked(true);
                }
            });
            // Starts unchecked. Its click handler sets it checked, and nothing in this class
            // unchecks it again.
            mapHomeButton.setChecked(false);

            gotoToggle = (ToggleButton) parentView.findViewById(R.id.tbPlacesNavigation);
            gotoToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            , "pressed tbPlacesNavigation", LEVEL_EVENT, R.id.tbPlacesNavigation);

                    ((ToggleButton) v).setChecked(false);
                    navigateToPlace();
                }
            });
            toggleC = (ToggleButton) parentView.findViewById(R.id.tbPlacesJourney);
            toggleC.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            , "pressed tbPlacesJourney", LEVEL_EVENT, R.id.tbPlacesJourney);

                    ((ToggleButton) v).setChecked(false);
                    new JourneyTask(app.mainActivity.currentGroup, app.mainActivity);
                }
            });
            // Decided once, at construction. Later changes to journeysEnabled do not reach this
            // button here.
            toggleC.setVisibility(app.journeysEnabled ? View.VISIBLE : View.GONE);
            gotoText = (ToggleButton) parentView.findViewById(R.id.tbPlacesEditGotoPlace);
            gotoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            , "pressed tbPlacesEditGotoPlace", LEVEL_EVENT, R.id.tbPlacesEditGotoPlace);

                    ((ToggleButton) v).setChecked(false);
                    new GotoPlaceDialog(null, app.mainActivity.currentGroup, app.mainActivity);
                }
            });
            gotoEmptyButton = (ToggleButton) parentView.findViewById(R.id.tbPlacesClearGotoPlace);
            gotoEmptyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            , "pressed tbPlacesClearGotoPlace", LEVEL_EVENT, R.id.tbPlacesClearGotoPlace);

                    ((ToggleButton) v).setChecked(false);
                    new GotoPlaceDialog(null, app.mainActivity.currentGroup, app.mainActivity);
                }
            });
            gotoEmptyButton.setVisibility(View.GONE);
            newGotoPlaceButton = (ToggleButton) parentView.findViewById(R.id.tbPlacesNewGotoPlace);
            newGotoPlaceButton.setVisibility(View.GONE);
            gotoButton = (ToggleButton) parentView.findViewById(R.id.tbPlacesGoto);
            gotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.log(failureDebugHeader
                            , "pressed tbPlacesGoto", LEVEL_EVENT, R.id.tbPlacesGoto);

                    ((ToggleButton) v).setChecked(false);
                    if (selectedItem != null) {
                        new GotoPlaceDialog(selectedItem, app.mainActivity.currentGroup, app.mainActivity);
                    }
                }
            });
        }
        /**
         * Expands this section in place, but only when the group row is stamped at or after the
         * current time. An older stamp triggers refreshSections instead.
         */
        public void expandSection() {
            LevActivity_Main.GroupItem h = host;
            if (h.groupRow.updatedAt < clock.nowMillis())
                refreshSections();
            else {
                prepareExpansion();
                headerLayout.setVisibility(View.VISIBLE);
                detailLayout.setVisibility(View.VISIBLE);
                setViewWidth(headerLayout, ViewGroup.LayoutParams.MATCH_PARENT);
                setViewHeight(headerLayout, ViewGroup.LayoutParams.WRAP_CONTENT);
                expanded = true;
                // Clears any previous selection before the optional auto-click below, which clears
                // it again and re-renders the menu.
                selectPlace(0L, false);
                selectedItem = null;
                if (canGotoPlace)
                    primaryToggle.performClick();
                h.tabPage.showPlacesTab();
                toggleHeader();
                refreshLastVisit();
            }
        }

        /**
         * Refreshes the badge only when a visit newer than the last one seen exists. Because
         * homeVisitTime starts at 0, the first positive latestTime always refreshes it.
         */
        public void refreshLastVisit() {
            if (app.database.placeTable.latestTime > homeVisitTime) {
                homeVisitTime = app.database.placeTable.latestTime;
                host.tabPage.refreshBadge();
            }
            renderMenuButtons();
        }
    }
}
