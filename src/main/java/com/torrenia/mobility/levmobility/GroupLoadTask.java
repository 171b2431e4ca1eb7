/*
 * Builds and shows a context menu dialog for one story event, letting the user narrow a group's
 * story section to the event's member, object member or place. The constructor registers itself on
 * the application object, picks a theme colour and calls showDialog, so creating the object is
 * enough to display the menu. showDialog builds the dialog, wires the listeners, then calls
 * renderTask to show either the linked task or the event itself. A filter click copies the toggle
 * states into the shared StorySection and posts a refresh, while long presses open member details
 * or the places section instead.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.torrenia.mobility.trustedelderlycare.R;

import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;
import app.helpers.StyleHelper;
import app.database.DateUtils;

public class GroupLoadTask {
    public final LevActivity_Main.MobilityGroup group;
    public final LocaleActivity activity;
    public final Lev_ThisApplication app;
    public final DateUtils clock;
    public Context context;
    /**
     * Shared story section state; the filter click overwrites its member and place filter fields
     * and may refresh it.
     */
    public final GroupSectionRenderer.StorySection filterState;
    public final DatabaseHelper.StoryEventTable.StoryEvent event;
    /**
     * Left null when no main activity exists at construction; otherwise the tab's theme colour or
     * the default hue.
     */
    public Long themeColour;

    /**
     * Set by renderTask from the task table; when it is non-null after rendering, showDialog may
     * hand over to a task detail dialog.
     */
    public DatabaseHelper.TaskTable.TaskData task = null;
    public View menuLayout;
    public TextView promptText;
    public TextView emailText;
    public TextView filterText;
    /**
     * Stays null when the member row is not shown, which is why the filter click and the object
     * toggle test it before use.
     */
    public ToggleButton memberToggle;
    public ToggleButton objectToggle;
    public ToggleButton placeToggle;
    public LinearLayout storyItemLayout;
    public LinearLayout taskLayout;
    /**
     * Holds the fragment's own render result, separate from the value renderTask returns.
     */
    public boolean taskRendered = false;
    public LevAlertDialog dialog;
    public TabPageGroupFragment fragment;


    /**
     * The dialog is built and shown inside the constructor; any exception from showDialog is
     * logged under the tag instead of being thrown to the caller.
     */
    public GroupLoadTask(
            String prompt, // prompt is title
            final Drawable promptIcon,
            String focusOnText,
            String positiveString,
            String negativeString,
            String neutralString,
            final Runnable positiveTask,
            final Runnable negativeTask,
            final Runnable neutralTask,
            LocaleActivity activityThis,
            DatabaseHelper.StoryEventTable.StoryEvent arg_event,
            GroupSectionRenderer.StorySection arg_filterState
            ) {

        final String tag = "Dialog_StoryEventMenu" + ".NEW: ";
        context = LocaleHelper.appContext;
        Resources resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        clock = app.clock;
        // Stores this instance on the application object, replacing whatever menu reference was
        // held there before.
        app.storyEventMenu = this;
        activity = activityThis;
        event = arg_event;
        filterState = arg_filterState;
        // The group comes from the filter state's host and the fragment from that group's tab
        // page; showDialog relies on the fragment for rendering events, tasks and icons.
        group = arg_filterState.host;
        fragment = group.tabPage;

        // The main activity is refreshed and the colour chosen only when it exists; the fragment's
        // theme colour wins, and the default hue is boxed into a Long otherwise.
        if (app.mainActivity != null) {
            app.mainActivity.refreshState();
            themeColour = (fragment != null)
                    ? fragment.themeColour
                    : Long.valueOf(app.colorHelper.hslDefaultHue);
        }

        // Build:
        try {
            showDialog(prompt, promptIcon, positiveTask, negativeTask, neutralTask);
        } catch (Exception e) {
            app.logException(tag, e, null);
        }

    }

    /**
     * Returns true only when the task table exists and both the lookup and the fragment render
     * call finished without an exception, whatever the fragment reported; that report goes to
     * taskRendered instead. With no task id the area is hidden; with a null task table, or when an
     * exception is caught and logged, false is returned and the visibility is left as it was.
     */
    public boolean renderTask() {
        final String tag = "Dialog_StoryEventMenu" + ".renderTask: ";
        boolean rendered = false;
        // Clearing first keeps an earlier rendering from staying in the layout when this runs
        // again.
        taskLayout.removeAllViews();
        if (event.taskId == null) {
            taskLayout.setVisibility(View.GONE);
        }
        else {
            try {
                DatabaseHelper.TaskTable taskTable = app.database.taskTable;
                if (taskTable != null) {
                    // The id is narrowed with intValue because findTask takes an int.
                    task = taskTable.findTask(event.taskId.intValue());
                    taskLayout.setVisibility(View.VISIBLE);
                    taskRendered = fragment.renderTask(taskLayout, task, event.eventTime);
                    rendered = true;
                }
            } catch (Exception e) {
                app.logException(tag, e, null);
            }
        }
        return rendered;
    }

    /**
     * Order matters: the builder is set up, the dialog created and shown, and only then are views
     * looked up and bound from the inflated content view. Fields such as filterText and the
     * toggles are assigned here and read later by listeners.
     */
    public void showDialog(
            String title, // prompt is title
            final Drawable promptIcon,
            final Runnable positiveTask,
            final Runnable negativeTask,
            final Runnable neutralTask
    ) {

        final String tag = "Dialog_StoryEventMenu" + ".showDialog: ";
        context = LocaleHelper.appContext;
        Resources resources = context.getResources();

        dialog = new LevAlertDialog(activity, R.layout.dialog_story_event_menu);
        final View contentView = dialog.contentView;

        // The builder title is cleared because the title is drawn in the layout's own title text
        // view below.
        dialog.builder.setTitle(null);
        dialog.builder.setIcon(promptIcon);
        dialog.builder.setView(contentView);

        AlertDialog.Builder alertBuilder = dialog.builder;
        // The positive button delegates to the filter text's click, so both paths run the same
        // filter logic; filterText is assigned further down in this method, before the user can
        // press anything.
        alertBuilder.setPositiveButton(null
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        filterText.performClick();
                    }});

        // Negative and neutral buttons run their optional task and then dismiss the dialog.
        alertBuilder.setNegativeButton(null
                ,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (negativeTask != null) negativeTask.run();
                        dialog.dismiss();
                    }
                } );
        alertBuilder.setNeutralButton(null
            , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (neutralTask != null) neutralTask.run();
                        dialog.dismiss();
                    }
            }
        );

        // The built dialog is stored on the wrapper before show is called on it.
        dialog.dialog = alertBuilder.create();

        // call show first
        dialog.show();

        // content view
        LinearLayout llAlertMenu = (LinearLayout) contentView.findViewById(R.id.llStoryEventMenu);
        menuLayout = llAlertMenu;

        // Apply theme colour
        StyleHelper.applyStyle(themeColour, dialog);
        // On top of the theme style, the neutral button gets the left-rounded background.
        app.setButtonBackground(dialog.neutralButton, app.colorHelper.leftRoundDrawable);

        TextView tvTitleText = (TextView) contentView.findViewById(R.id.tvTitleText);
        String dialogTitle = title;
        tvTitleText.setText(dialogTitle);

        // Listener for cancel and close regions (also title)



        LinearLayout llTitleCancelRow = (LinearLayout) contentView.findViewById(R.id.llTitleRow);
        // Tapping the title row behaves like the neutral button: it runs neutralTask if given and
        // closes the menu.
        llTitleCancelRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (neutralTask != null) neutralTask.run();
                dialog.dismiss();
            }
        });

        LinearLayout buttonBar = (LinearLayout) contentView.findViewById(R.id.llButtonBar);

        // data controls:
        emailText = (TextView) contentView.findViewById(R.id.tvEmail);
        // Hidden by default; the click listener below stays attached.
        emailText.setVisibility(View.GONE);

        // Builds a mailto SENDTO intent. The recipient comes from the view's tag, and a base64
        // photo stored as the big image's tag is embedded as an inline data-URI image in an HTML
        // body. Any exception, including a non-String tag, is logged rather than raised.
        emailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String tag = "Dialog_StoryEventMenu" + " tvEmail.onClick: ";
                try {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    String to = (String) v.getTag();
                    // A null or empty recipient leaves EXTRA_EMAIL unset, so the mail app opens
                    // without an address.
                    if (to != null && to.length() > 0) {
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                    }

                    String newHTML = "";
                    ImageView imgMessagePhotoBig = contentView.findViewById(R.id.imgMessagePhotoBig);
                    if (imgMessagePhotoBig != null) {
                        String base64Photo = (String) imgMessagePhotoBig.getTag();
                        if (base64Photo != null) {
                            // Example: a tag of "ABC" yields an img element whose src is the data
                            // URI prefix followed by ABC, sized 600 by 300.
                            newHTML = "<img src=\"data:image/jpeg;base64," + base64Photo + "\" alt=\"ChartImage64\" width=\"" + 600 + "\" height=\"" + 300 + "\"/>\n";
                        }
                    }

                    String all = "\n" +
                            "<!DOCTYPE html>\n" +
                            "<html>\n" +
                            "<body>\n" +
                            "<h1>The img element</h1>" +
                            newHTML +
                            "\n" +
                            "</body>\n" +
                            "</html>\n\n" +
                            "\n";

                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "<email_subject>");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, all);
                    // The attachment is a fixed media store item, built by appending an id segment
                    // to the external images content URI.
                    emailIntent.putExtra(Intent.EXTRA_STREAM,
                            Uri.parse(
                                    Uri.withAppendedPath(
                                            Uri.parse("content://media/external/images/media"),
                                            "7235").toString()
                            )
                    );

                    // The intent is started from the main activity; if that is null, the resulting
                    // exception is caught and logged.
                    app.mainActivity.startActivity(emailIntent);
                } catch (Exception e) {
                    app.logException(tag, e, null);
                }
            }
        });

        filterText = (TextView) contentView.findViewById(R.id.tvFilter);
        // Applies the chosen filters to the shared story section. positiveTask runs first, then
        // the member, object and place fields are set or cleared, a refresh is posted and the menu
        // closes.
        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.invalidate();

                if (positiveTask != null) positiveTask.run();

                // Set the member filter to this event's member:
                if (memberToggle != null && memberToggle.isChecked()) {
                    filterState.memberFilterId = event.memberId;
                    filterState.memberFilterName = event.memberLabel;
                }
                else if (objectToggle.isChecked()) {
                    filterState.memberFilterId = event.objectMemberId;
                    filterState.memberFilterName = event.objectMemberLabel;
                }
                else {
                    filterState.memberFilterId = null;
                    filterState.memberFilterName = null;
                }

                // Filters the story by the place:
                if (placeToggle.isChecked()) {
                    filterState.placeFilterId = event.placeId;
                    filterState.placeFilterName = event.placeLabel;
                    filterState.placeFilterLabel2 = event.placeIconName;
                }
                else {
                    filterState.placeFilterId = null;
                    filterState.placeFilterName = null;
                    filterState.placeFilterLabel2 = null;
                }

                // Refresh story list:

                menuLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (filterState.expanded) {
                            filterState.refresh();
                        }
                    }
                } );

                dialog.dismiss();
            }
        });

        // Converts 32 dp to pixels; for example, a density of 2.0 gives 64.
        final int pad32iconDip = (int) (app.displayMetrics.density * 32f);

        // Render the task, or else the story event:
        storyItemLayout = (LinearLayout) contentView.findViewById(R.id.llThisStoryItem);
        taskLayout = (LinearLayout) contentView.findViewById(R.id.llThisTask);
        // The task, if any, decides the layout: a rendered task hides the story item row.
        final boolean hasTask = renderTask();

        // Task?
        boolean showMember;
        // With a task, the member row is always shown; otherwise bindStoryEvent returns whether it
        // should be.
        if (hasTask) {
            storyItemLayout.setVisibility(View.GONE);
            showMember = true;
        }
        else {
            storyItemLayout.setVisibility(View.VISIBLE);
            showMember = fragment.bindStoryEvent(contentView, event, pad32iconDip);
        }

        // show the main member data, not group device
        LinearLayout llMemberIcon = (LinearLayout)  contentView.findViewById(R.id.llListItemMember);
        if (showMember) {
            llMemberIcon.setVisibility(View.VISIBLE);

            // Member filter
            RelativeLayout rlMemberBtn = (RelativeLayout)  contentView.findViewById(R.id.rlListItemMemberBtn);
            rlMemberBtn.setVisibility(View.VISIBLE);
            memberToggle = (ToggleButton)  contentView.findViewById(R.id.tbListItemMemberBtn);
            memberToggle.setVisibility(View.VISIBLE);
            // Each menu starts with no member filter selected.
            memberToggle.setChecked(false);
            memberToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checking member clears the object toggle, so at most one of the two is set
                    // when the filter is applied.
                    if (memberToggle.isChecked()) {
                        objectToggle.setChecked(false);
                    }
                }
            });
            // A long press does not filter. It unchecks the toggle, looks up the member row for
            // this group and event member, and opens its detail dialog without the device section,
            // closing this menu. Returns false, so the long press is reported as not consumed.
            memberToggle.setOnLongClickListener
                    (new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            ToggleButton tb = (ToggleButton) v;
                            tb.setChecked(false);
                            try {
                                String clause = String.format(app.locale, "RegGroupID=%d", group.groupId.intValue());
                                clause += String.format(app.locale, " AND RegGroupMemberID=%d", event.memberId.intValue());
                                Cursor cur = app.database.members.query(clause, null, null);
                                // When the query returns no rows, nothing opens and the menu stays
                                // up.
                                cur.moveToFirst();
                                if (cur.getCount() > 0) {
                                    DatabaseHelper.MemberTable.MemberRecord dev = app.database.members.readRow(cur);
                                    Lev_ThisApplication.LocatedDevice phone = fragment.groupHeader.toSensorState(dev);
                                    MemberDetailDialog memberDialog = new MemberDetailDialog(fragment, phone);
                                    boolean showDevice = false;
                                    memberDialog.showDialog(showDevice);
                                    dialog.dismiss();   // close this
                                }
                                cur.close();
                            } catch (Exception ex) {
                                app.logException(tag, ex, null);
                            }
                            return false;
                        }
                    });

            if (event.memberId != null) {

                ImageView imgMemberIcon = contentView.findViewById(R.id.imgFilterMember);

                Drawable drawMember;

                // Without a bitmap, an icon name is derived from the member label. A null stored
                // name, or one equal to the fixed name checked below, is replaced with the derived
                // one, and the cached icon is fetched using the derived name.
                if (event.memberBitmap == null) {
                    String iconName = app.colorHelper.getAlphanumIconName(event.memberLabel);
                    if (event.memberIconName == null) {
                        event.memberIconName = iconName;
                    }
                    if (event.memberIconName.equals("alphanum_az09_32")) {
                        event.memberIconName = iconName;
                    }
                    drawMember = fragment.getCachedMemberIconStoryEvent(event, iconName);
                }
                else {
                    // With a bitmap, the photo is shown as a round drawable.
                    drawMember = app.colorHelper.roundBitmapDefault(event.memberBitmap);
                }

                imgMemberIcon.setImageDrawable(drawMember);
                imgMemberIcon.setVisibility(View.VISIBLE);

                TextView tvDevicePrivate = contentView.findViewById(R.id.txtDevicePrivate);
                tvDevicePrivate.setVisibility(View.GONE);

                // Padding is 6 dp for letter icons and 1 dp for photos. The compound multiply
                // truncates to int; for example, 6 at a density of 2.625 gives 15 px.
                int pad = 6;
                if (event.memberBitmap != null) {
                    pad = 1;
                }
                pad *= app.displayMetrics.density;
                imgMemberIcon.setPadding(pad, pad, pad, pad);

                TextView label = (TextView) contentView.findViewById(R.id.txtMemberLabel);
                label.setText(event.memberLabel);

                // Shows the empty-filter marker to the right of the member name.
                app.setRightDrawable(
                        label, app.colorHelper.filterEmptyDrawable);
                llMemberIcon.setVisibility(View.VISIBLE);
            }
            else {
                llMemberIcon.setVisibility(View.GONE);
            }

            // Owner, distance and location detail are always hidden in this menu.
            TextView tvDeviceOwner = (TextView) contentView.findViewById(R.id.txtDeviceIsOwnerOrMe);
            tvDeviceOwner.setVisibility(View.GONE);

            TextView tvDeviceDist = (TextView) contentView.findViewById(R.id.txtDeviceDistanceFromMe);
            tvDeviceDist.setVisibility(View.GONE);

            TextView tvLocationDetail = (TextView) contentView.findViewById(R.id.txtLocationPrivate);
            tvLocationDetail.setVisibility(View.GONE);
        }
        else {
            llMemberIcon.setVisibility(View.GONE);
        }


        // Object of event:
        LinearLayout llObjectMemberIcon = (LinearLayout)  contentView.findViewById(R.id.llListItemObjectMember);
        // The object row starts hidden and is shown only when the checks below pass.
        llObjectMemberIcon.setVisibility(View.GONE);

        // Object member filter
        RelativeLayout rlObjectMemberBtn = (RelativeLayout)  contentView.findViewById(R.id.rlListItemObjectMemberBtn);
        // The object toggle is made visible even when its row stays hidden.
        rlObjectMemberBtn.setVisibility(View.VISIBLE);
        objectToggle = (ToggleButton)  contentView.findViewById(R.id.tbListItemObjectMemberBtn);
        objectToggle.setVisibility(View.VISIBLE);
        objectToggle.setChecked(false);
        objectToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking object clears the member toggle, which may be null when the member row
                // is not shown.
                if (objectToggle.isChecked() && memberToggle != null) {
                    memberToggle.setChecked(false);
                }
            }
        });
        // Same lookup as the member long press, but keyed by the object member id; a null id
        // throws inside the try and is logged.
        objectToggle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ToggleButton tb = (ToggleButton) v;
                tb.setChecked(false);
                try {
                    String clause = String.format(app.locale, "RegGroupID=%d", group.groupId.intValue());
                    clause += String.format(app.locale, " AND RegGroupMemberID=%d", event.objectMemberId.intValue());
                    Cursor cur = app.database.members.query(clause, null, null);
                    cur.moveToFirst();
                    if (cur.getCount()>0) {
                        DatabaseHelper.MemberTable.MemberRecord dev = app.database.members.readRow(cur);
                        Lev_ThisApplication.LocatedDevice phone = fragment.groupHeader.toSensorState(dev);
                        MemberDetailDialog memberDialog = new MemberDetailDialog(fragment, phone);
                        boolean showDevice = false;
                        memberDialog.showDialog(showDevice);
                        dialog.dismiss();
                    }
                    cur.close();
                }
                catch (Exception ex) {
                    app.logException(tag, ex, null);
                }
                return false;
            }
        });

        // The object row appears only when both ids exist and differ; an event whose actor and
        // object are the same member hides it.
        if ((event.memberId != null) && (event.objectMemberId != null)) {

            if (event.memberId.longValue() != event.objectMemberId.longValue()) {

                llObjectMemberIcon.setVisibility(View.VISIBLE);

                ImageView imgObjectMemberIcon = contentView.findViewById(R.id.imgObjectMember);

                Drawable drawMember;

                if (event.objectBitmap == null) {
                    String iconName = app.colorHelper.getAlphanumIconName(event.objectMemberLabel);
                    if (event.objectIconName == null) {
                        event.objectIconName = iconName;
                    }
                    if (event.objectIconName.equals("alphanum_az09_32")) {
                        event.objectIconName = iconName;
                    }
                    // The cached object icon is fetched with the label-derived name, not the
                    // stored one.
                    drawMember = fragment.getCachedObjectMemberIconStoryEvent(event, iconName);
                }
                else {
                    drawMember = app.colorHelper.roundBitmapDefault(event.objectBitmap);
                }

                imgObjectMemberIcon.setImageDrawable(drawMember);
                imgObjectMemberIcon.setVisibility(View.VISIBLE);

                TextView tvObjectDevicePrivate = contentView.findViewById(R.id.txtObjectDevicePrivate);
                tvObjectDevicePrivate.setVisibility(View.GONE);

                int pad = 6;
                if (event.objectBitmap != null) {
                    pad = 1;
                }
                pad *= app.displayMetrics.density;
                imgObjectMemberIcon.setPadding(pad, pad, pad, pad);

                TextView label = (TextView) contentView.findViewById(R.id.txtObjectMemberLabel);
                label.setText(event.objectMemberLabel);

                app.setRightDrawable(
                        label, app.colorHelper.filterEmptyDrawable);
                llObjectMemberIcon.setVisibility(View.VISIBLE);
            }
            else {
                llObjectMemberIcon.setVisibility(View.GONE);
            }
        }

        TextView tvDeviceOwner = (TextView) contentView.findViewById(R.id.txtObjectDeviceIsOwnerOrMe);
        tvDeviceOwner.setVisibility(View.GONE);

        TextView tvDeviceDist = (TextView) contentView.findViewById(R.id.txtObjectDeviceDistanceFromMe);
        tvDeviceDist.setVisibility(View.GONE);

        TextView tvLocationDetail = (TextView) contentView.findViewById(R.id.txtObjectLocationPrivate);
        tvLocationDetail.setVisibility(View.GONE);




        // place controls:
        TextView placeColour = (TextView) contentView.findViewById(R.id.txtStoryEventMenuPlaceColour);
        placeColour.setVisibility(View.GONE);
        // The place colour index defaults to 0 when it is null, negative, or not below the length
        // of tileMapDrawableSet; for example, 5 with a length of 4 becomes 0. The index then picks
        // the panel drawable.
        int colour = (event.placeColour != null)
                ? event.placeColour.intValue()
                : 0;
        if (colour < 0) colour = 0;
        if (colour >= app.colorHelper.tileMapDrawableSet.length) colour = 0;
        int newColour = colour;

        Drawable[] newColourPanels = app.colorHelper.panelDrawableSet2;
        app.setBackgroundCompat(placeColour, newColourPanels[newColour]);


        placeToggle = (ToggleButton) contentView.findViewById(R.id.tbDialogFilterGroupStoryByPlace);
        // The click listener does nothing; the filter click reads the toggle's checked state
        // later.
        placeToggle.setOnClickListener
                (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

        // A long press unchecks the toggle and switches the group header to the places section: it
        // shows the default sections, hides all of them, then expands places with canGotoPlace off
        // and selects this event's place. The menu is then closed.
        placeToggle.setOnLongClickListener
                (new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ToggleButton tb = (ToggleButton) v;
                        tb.setChecked(false);
                        fragment.groupHeader.showDefaultSections();
                        fragment.groupHeader.hideAllSections();
                        GroupSectionRenderer.GroupPlacesSection placeSection = fragment.groupHeader.placesSection;
                        placeSection.canGotoPlace = false;
                        placeSection.expandSection();
                        fragment.groupHeader.placesSection.selectPlace(event.placeId, true);
                        dialog.dismiss();   // close this
                        return false;
                    }
                });

        // The same text is set for both states, so toggling never changes the label.
        placeToggle.setTextOff(event.placeLabel);
        placeToggle.setTextOn(event.placeLabel);
        placeToggle.setText(event.placeLabel);
        if (event.placeId != null) {
            // Events with a place but no icon name are given a default place icon name, which is
            // written back onto the event.
            if (event.placeIconName == null) {
                event.placeIconName = "map_geofence_32";
            }
            fragment.setTopDrawable(placeToggle, app.colorHelper.getDrawablePlaceIcon(event.placeIconName));
            placeToggle.setVisibility(View.VISIBLE);
            placeColour.setVisibility(View.VISIBLE);
        }
        else {
            placeToggle.setVisibility(View.GONE);
            placeColour.setVisibility(View.GONE);
        }
        placeToggle.setChecked(false);


        // Collects diagnostic event details into the prompt text, which is then hidden. The
        // recipient and place lines are added only when those ids are present.
        promptText = (TextView) contentView.findViewById(R.id.txtPrompt);
        StringBuilder promptBuilder = new StringBuilder();
        promptBuilder.append("Context story event menu for:");
        promptBuilder.append("\n");
        promptBuilder.append("EventText: ");
        promptBuilder.append(event.eventText);
        promptBuilder.append("\n");
        promptBuilder.append("EventType: ");
        promptBuilder.append(event.eventType);

        if (event.toTmmId != null) {
            promptBuilder.append("\n");
            promptBuilder.append("To_TMM_ID: ");
            promptBuilder.append(event.toTmmId);
            promptBuilder.append("\n");
            promptBuilder.append("ToMemberLabel: ");
            promptBuilder.append(event.toMemberLabel);
        }
        promptBuilder.append("\n");
        promptBuilder.append("From_TMM_ID: ");
        promptBuilder.append(event.fromTmmId);
        promptBuilder.append("\n");
        promptBuilder.append("FromMemberLabel: ");
        promptBuilder.append(event.memberLabel);
        if (event.placeId != null) {

            promptBuilder.append("\n");
            promptBuilder.append("PlaceID: ");
            promptBuilder.append(event.placeId);
            promptBuilder.append("\n");
            promptBuilder.append("PlaceLabel: ");
            promptBuilder.append(event.placeLabel);
        }

        promptText.setText(promptBuilder.toString());
        promptText.setVisibility(View.GONE);
        // call show first
        dialog.show();

        // A rendered task opens its detail dialog in place of this menu
        if (task != null) {
            // taskRendered holds the fragment's own result, so a task that was found but not
            // rendered leaves this menu open.
            if (taskRendered) {
                TaskDetailDialog taskDetailDialog = new TaskDetailDialog(
                        group, app.mainActivity, task, event.eventTime, null, null);
                dialog.dismiss();
            }
        }

    }


}
