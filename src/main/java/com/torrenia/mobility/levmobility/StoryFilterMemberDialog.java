/*
 * Builds and shows a dialog that narrows a group's story events to one member or one place, or
 * clears that filter. Creating the object refreshes the main activity, picks a style value and
 * shows the dialog at once. showDialog wires the OK, Test and Close buttons, shows either the
 * places grid or the members list, and queries the local database for the group's enabled places
 * or its registered members. A non-empty cursor is passed to a loader runnable posted on the
 * dialog's container, and an empty one is closed before an empty-state runnable is posted.
 * Choosing the all-places or all-members entry resets the story section's filter fields, refreshes
 * it and reloads story events.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.torrenia.mobility.levmobility.LevActivity_Main.MobilityGroup;
import com.torrenia.mobility.levmobility.DatabaseHelper.MemberTable;
import com.torrenia.mobility.levmobility.DatabaseHelper.PlaceTable;
import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;
import app.database.DateUtils;
import graphics.AvatarDrawable;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;
import helpers.NoMembersRunnable;
import helpers.NoPlacesRunnable;

public class StoryFilterMemberDialog {
    public Context context;
    public Resources resources;
    public final Lev_ThisApplication app;
    public final DateUtils clock;
    /**
     * Holds the value passed to applyStyle: the tab page's theme colour, or the default hue when
     * the group has no tab page.
     */
    public Long selectedId;
    public final MobilityGroup memberFilter;
    public final LocaleActivity theme;
    public final GroupSectionRenderer.StorySection filterState;
    /**
     * Chooses between place mode and member mode for the title, the visible list and the database
     * query.
     */
    public boolean isPlaces;

    public LinearLayout memberListLayout;
    public TextView allPlacesText, allMembersText, errorText;
    /**
     * Set only after the dialog is shown; the button listeners and loaders post their work to it.
     */
    public android.view.View container;
    public GridLayout placesGrid;

    public LevAlertDialog dialog;

    /**
     * Builds the member or place filter dialog and shows it.
     */
    public StoryFilterMemberDialog(MobilityGroup owner, LocaleActivity member,
                            GroupSectionRenderer.StorySection tabPage, boolean showPlaces) {
        final String logTag = "Dialog_StoryFilterMember".concat(".NEW: ");
        // Set up the application resource members.
        context = LocaleHelper.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) (context.getApplicationContext());
        clock = app.clock;

        memberFilter = owner;
        filterState = tabPage;
        isPlaces = showPlaces;
        this.theme = member;
        // selectedId is assigned only when the main activity exists.
        if (app.mainActivity != null) {
            app.mainActivity.refreshAll();
            selectedId = (owner.tabPage == null)
                    ? Long.valueOf(app.colorHelper.hslDefaultHue)
                    : owner.tabPage.themeColour;
        }

        // Any exception while building the dialog is logged, and the constructor still returns
        // normally.
        try {
            showDialog();
        } catch (Exception exc) {
            app.logError(logTag, exc, null);
        }
    }

    /**
     * Makes a member's avatar: a rounded thumbnail from a named icon when no image is stored,
     * otherwise the stored base64 image decoded and rounded.
     */
    public AvatarDrawable createMemberIcon(MemberTable.MemberRecord row) {
        String imageBase64 = row.imageBase64;
        AvatarDrawable icon;

        if (imageBase64 == null) {
            String noAvatar = app.colorHelper.getAlphanumIconName(row.memberName);
            // A missing icon name, or the generic alphanumeric one, is replaced by the name
            // derived from the member's name; the row itself is updated, so later readers see the
            // new name.
            if (row.iconName == null)
                row.iconName = noAvatar;
            if (row.iconName.equals("alphanum_az09_32"))
                row.iconName = noAvatar;
            icon = app.colorHelper.getRoundedThumbnail(row.iconName, noAvatar);
        } else {
            ImageHelper state = app.colorHelper;
            // The stored image is decoded at 64 by 64 pixels before rounding.
            icon = state.roundBitmapDefault(state.getBitmapFromBase64(imageBase64, 64, 64, state.crossBitmap));
        }
        return icon;
    }

    /**
     * This method shows a dialog with a toggle button menu.
     */
    public final void showDialog() {
        final String logTag = "Dialog_StoryFilterMember".concat(".showDialog: ");
        context = LocaleHelper.appContext;
        resources = context.getResources();
        // Place mode uses the place title; member mode uses the user or member title depending on
        // isWaiting.
        final String filterTitle = resources.getString((isPlaces)
                ? R.string.story_event_filter_by_place
                : ((app.isWaiting)
                ? R.string.story_event_filter_by_user
                : R.string.story_event_filter_by_member));
        // Create the dialog layout / view.
        dialog = new LevAlertDialog(theme, R.layout.dialog_storyfilter_member);
        final android.view.View contentView = dialog.contentView;
        androidx.appcompat.app.AlertDialog.Builder aDialog = dialog.builder;
        // The builder's parameters are set directly, clearing the title and using the inflated
        // layout as the dialog body.
        aDialog.P.mTitle = null;
        // Apply the page layout to the dialog.
        aDialog.P.mView = contentView;

        // The refresh is posted to the container so it runs in a later UI pass, after this click
        // handler has dismissed the dialog.
        DialogInterface.OnClickListener btnOkListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                container.post(new Runnable() {
                    @Override
                    public void run() {
                        filterState.refresh();
                    }
                });
                dialogInterface.dismiss();
            }
        };
        aDialog.setPositiveButton(null, btnOkListener);

        // The Test button does nothing here and is disabled at the end of showDialog.
        DialogInterface.OnClickListener btnTestListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
            }
        };
        aDialog.setNegativeButton(null, btnTestListener);

        DialogInterface.OnClickListener btnCloseListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                // The tag's hash code is passed as the action id in the log.
                final String logTag = String.format("%s.CloseClick: ", "Dialog_StoryFilterMember");
                try {
                    app.logAction(logTag, "action CloseClick",
                            AppLogger.ACTION_CLOSE, logTag.hashCode());

                    // The close runnable is posted before the dialog is dismissed and the field
                    // cleared, so it runs on a later UI pass.
                    container.post(new StoryFilterCloseRunnable(StoryFilterMemberDialog.this));

                    dialog.dismiss();
                    dialog = null;
                    Runtime.getRuntime().gc();
                } catch (Exception exc) {
                    app.logError(logTag, exc, null);
                }
            }
        };

        aDialog.setNeutralButton(null, btnCloseListener);

        // The listeners above read container only when clicked, so finding it after show is early
        // enough for them.
        dialog.dialog = aDialog.create();
        dialog.show();

        container = contentView.findViewById(R.id.llStoryFilterMember);
        // Set up the second-level title and dialog theme.
        dialog.applyStyle(selectedId.intValue());
        errorText = (TextView) contentView.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);

        TextView titleText = (TextView) contentView.findViewById(R.id.tvTitleText);
        titleText.setText(filterTitle);

        LinearLayout titleRow = (LinearLayout) contentView.findViewById(R.id.llTitleRow);
        // Tapping the title row dismisses the dialog without refreshing the story section.
        titleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        allPlacesText = (TextView) contentView.findViewById(R.id.txtStoryFilterAllPlaces);
        allMembersText = (TextView) contentView.findViewById(R.id.txtStoryFilterAllMembers);
        if (isPlaces) {
            allMembersText.setVisibility(android.view.View.GONE);
            allPlacesText.setVisibility(android.view.View.VISIBLE);
            allPlacesText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logAction(logTag, "pressed txtStoryFilterAllPlaces",
                            AppLogger.ACTION_PRESS, R.id.txtStoryFilterAllPlaces);
                    // Clearing the place filter resets its id, name and second label together,
                    // then refreshes the section and reloads story events through the host tab
                    // page.
                    filterState.placeFilterId = null;
                    filterState.placeFilterName = null;
                    filterState.placeFilterLabel2 = null;
                    container.post(new Runnable() {
                        @Override
                        public void run() {
                            filterState.refresh();
                            filterState.host.tabPage.loadMyStoryEvents();
                        }
                    });
                    dialog.dismiss();
                }
            });
        } else {
            allPlacesText.setVisibility(android.view.View.GONE);
            allMembersText.setVisibility(android.view.View.VISIBLE);
            // The all-members label, like the title, switches between the user and member wording
            // on isWaiting.
            allMembersText.setText(resources.getString((app.isWaiting)
                    ? R.string.story_event_filter_all_user_devices
                    : R.string.story_event_filter_all_member_devices));
            allMembersText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logAction(logTag, "pressed txtStoryFilterAllMembers",
                            AppLogger.ACTION_PRESS, R.id.txtStoryFilterAllMembers);
                    // Clearing the member filter resets its id and name, then refreshes and
                    // reloads story events as the place option does.
                    filterState.memberFilterId = null;
                    filterState.memberFilterName = null;
                    container.post(new Runnable() {
                        @Override
                        public void run() {
                            filterState.refresh();
                            filterState.host.tabPage.loadMyStoryEvents();
                        }
                    });
                    dialog.dismiss();
                }
            });
        }
        placesGrid = (GridLayout) contentView.findViewById(R.id.gridGroupSectionPlaces);
        memberListLayout = (LinearLayout) contentView.findViewById(R.id.llListStoryFilterMember);
        if (isPlaces) {
            placesGrid.setVisibility(android.view.View.VISIBLE);
            memberListLayout.setVisibility(android.view.View.GONE);
        } else {
            placesGrid.setVisibility(android.view.View.GONE);
            memberListLayout.setVisibility(android.view.View.VISIBLE);
        }

        if (isPlaces) {
            // Load the enabled places of the group from the local database.
            String placesTag = String.format("%s.PopulateMyPlaces_FromLocal: ", "Dialog_StoryFilterMember");
            try {
                if (container != null) {
                    // Group id 12 gives the selection "RegGroupID=12 AND NOT PlaceDisabled", so
                    // disabled places are left out; rows are ordered by label.
                    String selection = String.format(app.locale, "RegGroupID=%d AND NOT PlaceDisabled",
                            Integer.valueOf(memberFilter.groupId.intValue()));
                    Cursor cursor = app.database.placeTable.query(selection, "PlaceLabel ASC", null);
                    PlaceTable places = app.database.placeTable;
                    if (places != null) {
                        cursor.moveToFirst();
                        int count = cursor.getCount();
                        // An empty cursor is closed here before the no-places runnable is posted;
                        // otherwise the open cursor and its row count go to the loader.
                        if (count <= 0) {
                            cursor.close();
                            container.post(new NoPlacesRunnable(this));
                        } else
                            container.post(new DeleteLinkTask(this, count, cursor, places, placesTag));
                    }
                }
            } catch (Exception exc) {
                app.logError(placesTag, exc, null);
            }
        } else {
            // Load the members of the group from the local database.
            String membersTag = String.format("%s.PopulateMyMembers_FromLocal: ", "Dialog_StoryFilterMember");
            try {
                if (container != null) {
                    // Only members with a group member id are selected, ordered by TMM_ID
                    // descending and then by label.
                    String selection = String.format(app.locale, "RegGroupID=%d",
                            Integer.valueOf(memberFilter.groupId.intValue()))
                            + " AND RegGroupMemberID IS NOT NULL";
                    Cursor cursor = app.database.members.query(selection, "TMM_ID DESC, MemberLabel ASC", null);
                    MemberTable members = app.database.members;
                    if (members != null) {
                        cursor.moveToFirst();
                        int count = cursor.getCount();
                        // An empty cursor is closed here before the no-members runnable is posted;
                        // otherwise the open cursor and its count go to the members loader.
                        if (count <= 0) {
                            cursor.close();
                            container.post(new NoMembersRunnable(this));
                        } else
                            container.post(new FilterMembersLoader(this, count, cursor, members, membersTag));
                    }
                }
            } catch (Exception exc) {
                app.logError(membersTag, exc, null);
            }
        }
        // Enable the positive OK button even with all entries blank.
        dialog.positiveButton.setEnabled(true);
        // The Test button stays disabled, which matches its empty listener.
        dialog.negativeButton.setEnabled(false);
    }
}
