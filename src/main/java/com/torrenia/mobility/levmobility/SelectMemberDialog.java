/*
 * Builds and shows a member picker for one mobility group, then turns a tap on a member row into
 * the action chosen by flags fixed at construction: open the map, fill the actor or actee fields
 * of the task held by app.fileManager, or open a TaskDetailDialog. The constructor stores the
 * flags, takes the theme colour from the group's tab page and calls showDialog. showDialog builds
 * the dialog, queries the group's members and posts the row loading to the dialog's view.
 * renderMember adds one row per call and treats a null location as the "all members" row, with
 * memberAvatar supplying each member's picture. Every click handler shares the dialog field, and
 * the close paths set it to null.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;

import com.torrenia.mobility.levmobility.LevActivity_Main.MobilityGroup;
import com.torrenia.mobility.levmobility.Lev_ThisApplication.LocatedDevice;
import com.torrenia.mobility.levmobility.DatabaseHelper.MemberTable;
import com.torrenia.mobility.levmobility.DatabaseHelper.MemberTable.MemberRecord;
import com.torrenia.mobility.levmobility.DatabaseHelper.TaskTable.TaskData;
import com.torrenia.mobility.trustedelderlycare.R;

import app.database.DateUtils;
import app.database.TrackingDatabase.LocationLogTable;
import graphics.AvatarDrawable;
import helpers.EmptyMemberRunnable;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;
import app.helpers.StyleHelper;

public class SelectMemberDialog {
    private static final String TAG = "Dialog_SelectMember";

    public View selectMemberView;
    public TextView txtError;
    public TextView tv_titleText;
    public TextView txtAllMembers;
    public TextView memberLabel;
    public LinearLayout llListMembers;
    public LayoutInflater inflater;
    public LevAlertDialog dialog;
    public String title = null;
    public Context context;
    public Resources res;
    public final Lev_ThisApplication app;
    public final DateUtils logger;
    public final MobilityGroup selectedMobilityGroup;
    public final LocaleActivity parentActivity;
    /**
     * The four mode flags are tested one after another in the row click handler, not as
     * alternatives, so more than one action runs when several are true.
     */
    public final boolean isMapMode;
    public final boolean appliesToTask;
    public final boolean includeSensorless;
    public final boolean showRoute;
    /**
     * Set only when app.mainActivity exists at construction; renderMember and the showRoute branch
     * read it without a null check.
     */
    public TabPageGroupFragment selectedGroupInfo;
    /**
     * Stays null when app.mainActivity is null, and is passed to StyleHelper.applyStyle as is.
     */
    public Long colourCode;

    /**
     * The incSensors argument is stored as includeSensorless, which both widens the member query
     * and selects the actee branch of the click handler.
     */
    public SelectMemberDialog(MobilityGroup mobilityGroup, LocaleActivity activity, boolean isMapMode, boolean appliesToTask, boolean incSensors, boolean showRoute) {
        final String methodTag = TAG + ".NEW: ";
        // Resources come from LocaleHelper.appContext, not from the activity argument; the
        // activity is used only to build the LevAlertDialog.
        context = LocaleHelper.appContext;
        res = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        logger = app.dateUtils;

        this.selectedMobilityGroup = mobilityGroup;
        this.parentActivity = activity;
        this.isMapMode = isMapMode;
        this.appliesToTask = appliesToTask;
        this.includeSensorless = incSensors;
        this.showRoute = showRoute;

        // refreshStatus runs before the colour is read, and the colour is derived only in this
        // block.
        if (app.mainActivity != null) {
            app.mainActivity.refreshStatus();
            this.selectedGroupInfo = mobilityGroup.tabPage;
            if (this.selectedGroupInfo == null) {
                // With no tab page, the default hue from colorHelper becomes the colour code,
                // boxed as a Long.
                this.colourCode = Long.valueOf(app.colorHelper.hslDefaultHue);
            } else {
                this.colourCode = this.selectedGroupInfo.themeColour;
            }
        }

        // Building the object shows the dialog at once; any failure during setup is logged rather
        // than thrown to the caller.
        try {
            showDialog();

        } catch (Exception ex) {
            app.logError(methodTag, ex, null);
        }
    }

    // 'Close' button processing
    public void dismiss() {
        final String methodTag = String.format("%s.CloseClick: ", TAG);

        try {
            // The hash of the method tag serves as the numeric id of the logged action.
            app.logAction(methodTag, "action CloseClick", app.CATEGORY_ACTION, methodTag.hashCode());

            // The field is cleared after dismissing, so a second call hits a null dialog; that
            // exception is caught and logged below.
            dialog.dismiss();
            dialog = null;
            Runtime.getRuntime().gc();

        } catch (Exception e) {
            app.logError(methodTag, e, null);
        }
    }

    /**
     * Builds a round avatar from the member's emoji bitmap when emojiKey is set, otherwise from an
     * icon name. Note that it may write a new iconKey into the passed record.
     */
    public AvatarDrawable memberAvatar(MemberRecord mr) {
        AvatarDrawable avatar;

        // Without an emoji, the icon falls back to the alphanumeric icon that colorHelper derives
        // from deviceName.
        if (mr.emojiKey == null) {
            String namedIcon = app.colorHelper.getAlphanumIconName(mr.deviceName);
            if (mr.iconKey == null) {
                mr.iconKey = namedIcon;
            }
            // The generic "alphanum_az09_32" key is also replaced by the name-derived icon, so a
            // member keeps a per-name icon even when this key is stored.
            if (mr.iconKey.equals("alphanum_az09_32")) {
                mr.iconKey = namedIcon;
            }

            avatar = app.colorHelper.getRoundedThumbnailStoryEvent(mr.iconKey, namedIcon);

        } else {
            // emojiKey is decoded from base64 into a 64 by 64 bitmap, with colorHelper.crossBitmap
            // as the extra argument, then rounded.
            Bitmap regOwnerBMP = app.colorHelper.getBitmapFromBase64(mr.emojiKey, 64, 64, app.colorHelper.crossBitmap);
            avatar = app.colorHelper.roundBitmapStoryEvent(regOwnerBMP);
        }

        return avatar;
    }

    /**
     * Inflates one list row, appends it to llListMembers and wires its toggle. A null location
     * draws the "all members" row and leaves mr unused; otherwise mr supplies the avatar and name,
     * and location supplies roles, distance and privacy.
     */
    public void renderMember(LocatedDevice location, MemberRecord mr) {
        final String methodTag = String.format("%s.renderMember: ", TAG);
        // memberVerbs starts empty, so ", " is added only between two labels, never before the
        // first.
        String memberVerbs = "", driverLabel, ownerLabel, adminLabel, meLabel;

        try {
            // Verbs (member, sensor names)
            adminLabel = res.getString(R.string.member_basic);
            driverLabel = res.getString(R.string.member_driver);
            ownerLabel = res.getString(R.string.member_owner);
            meLabel = res.getString(R.string.member_me);
            // Kept as the role text for sensor rows; for other rows it is replaced by the joined
            // role labels built below.
            String ownerOrMeLabel = res.getString(R.string.editmember_sensor);

            // The row is inflated without a parent and then added, so rows appear in call order.
            LinearLayout row = (LinearLayout) inflater.inflate(R.layout.list_item_member, null);
            llListMembers.addView(row);

            LinearLayout llListItemMember = row.findViewById(R.id.llListItemMember);
            RelativeLayout rlListItemMemberBtn = row.findViewById(R.id.rlListItemMemberBtn);
            ToggleButton tbListItemMemberBtn = row.findViewById(R.id.tbListItemMemberBtn);
            ImageView imgMember = row.findViewById(R.id.imgMember);
            TextView txtMemberLabel = row.findViewById(R.id.txtMemberLabel);
            TextView txtDevicePrivate = row.findViewById(R.id.txtDevicePrivate);
            TextView txtDeviceIsOwnerOrMe = row.findViewById(R.id.txtDeviceIsOwnerOrMe);
            TextView txtLocationPrivate = row.findViewById(R.id.txtLocationPrivate);
            TextView txtDeviceDistanceFromMe = row.findViewById(R.id.txtDeviceDistanceFromMe);

            llListItemMember.setVisibility(View.VISIBLE);
            rlListItemMemberBtn.setVisibility(View.VISIBLE);
            tbListItemMemberBtn.setVisibility(View.VISIBLE);

            tbListItemMemberBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logAction(methodTag, "pressed tbListItemMemberBtn", app.CATEGORY_PRESS, R.id.tbListItemMemberBtn);
                    ToggleButton toggle = (ToggleButton) v;
                    // The toggle is reset at once, so it behaves as a push button and never shows
                    // a checked state.
                    toggle.setChecked(false);
                    // In map mode, the "all members" row opens the group map, while a member row
                    // opens that member's route.
                    if (SelectMemberDialog.this.isMapMode) {
                        if (location == null) {
                            Intent map = new Intent(context, LevActivityFrag_Map.class);
                            map.putExtra("MapMode", "MobilityGroup");
                            app.mainActivity.gotoMap(map);

                        } else {
                            mapMemberRoute(location.location);
                        }
                        dialog.dismiss();
                    }
                    // Task-actor mode copies six identity fields from the chosen location into the
                    // task and then redraws the task dialog.
                    if (SelectMemberDialog.this.appliesToTask) {
                        EditTaskDialog thisTask = app.fileManager;
                        TaskData task = thisTask.task;
                        if ((location != null) && (location.location != null)) {
                            task.actorTmmId = location.location.tmmId;
                            task.actorMemberId = location.location.memberId;
                            task.actorName = location.location.deviceName;
                            task.actorAvatarKey = location.location.avatarKey;
                            task.actorEmojiKey = location.location.emojiKey;
                            task.actorIconKey = location.location.iconKey;

                            // When no actorId is set yet, the actee fields are filled from the
                            // same member too. For example, a first pick of one member makes them
                            // both actor and actee.
                            if (task.actorId == null) {
                                task.actorId = task.actorMemberId;
                                task.acteeName = task.actorName;
                                task.acteeAvatarKey = task.actorAvatarKey;
                                task.acteeEmojiKey = task.actorEmojiKey;
                                task.acteeIconKey = task.actorIconKey;
                            }
                        } else {
                            task.actorTmmId = null;
                            task.actorMemberId = null;
                            task.actorName = null;
                            task.actorAvatarKey = null;
                            task.actorEmojiKey = null;
                            task.actorIconKey = null;
                        }
                        thisTask.renderTask();
                        dialog.dismiss();
                    }
                    // This branch writes only actorId and the actee fields, from the record's
                    // memberId, not the actor tmm id.
                    if (SelectMemberDialog.this.includeSensorless) {
                        EditTaskDialog editTask = app.fileManager;
                        TaskData task = editTask.task;

                        if ((location != null) && (location.location != null)) {
                            task.actorId = location.location.memberId;
                            task.acteeName = location.location.deviceName;
                            task.acteeAvatarKey = location.location.avatarKey;
                            task.acteeEmojiKey = location.location.emojiKey;
                            task.acteeIconKey = location.location.iconKey;
                        } else {
                            task.actorId = null;
                            task.acteeName = null;
                            task.acteeAvatarKey = null;
                            task.acteeEmojiKey = null;
                            task.acteeIconKey = null;
                        }
                        editTask.renderTask();
                        dialog.dismiss();
                    }
                    // Opens the task detail dialog for the group with this row's record as the
                    // location argument.
                    if (SelectMemberDialog.this.showRoute) {
                        new TaskDetailDialog(selectedGroupInfo.groupInfo, app.mainActivity, null, null, location.location, null);
                        dialog.dismiss();
                    }
                }

                // Opens the map in Route mode for one member. The last known position is added
                // only when app.locationConfig exists.
                private void mapMemberRoute(MemberRecord member) {
                    final String methodTag = String.format("%s.MapMemberRoute: ", TAG);

                    try {
                        // The intent carries the route target as extras: an optional last
                        // position, tracker and sensor ids, the name and the "Route" map mode.
                        Intent memberMap = new Intent(context, LevActivityFrag_Map.class);

                        LocationLogTable.LocationLogRow secondaryTimer = app.locationConfig;
                        if (secondaryTimer != null) {
                            Double lastLatitude = secondaryTimer.latitude, lastLongitude = app.locationConfig.longitude;
                            app.locationConfig.latitude.doubleValue();
                            app.locationConfig.longitude.doubleValue();

                            memberMap.putExtra("LastLatitude", app.locationConfig.latitude.doubleValue());
                            memberMap.putExtra("LastLongitude", app.locationConfig.longitude.doubleValue());
                        }

                        Long tmmId = member.tmmId;
                        if (tmmId != null) {
                            // Ids are sent as decimal strings formatted with app.formatSpec, not
                            // as long extras; null ids are left out of the intent.
                            memberMap.putExtra("TMM_ID", String.format(app.formatSpec, "%d", tmmId));
                        }
                        Long sensorId = member.sensorId;
                        if (sensorId != null) {
                            memberMap.putExtra("BMsensorFullSensorID", String.format(app.formatSpec, "%d", sensorId));
                        }

                        memberMap.putExtra("DeviceName", member.deviceName);
                        memberMap.putExtra("MapMode", "Route");
                        app.mainActivity.gotoMap(memberMap);

                    } catch (Exception ex) {
                        app.logError(methodTag, ex, null);
                    }
                }
            });

            // The device-private label is hidden on every row, whatever the location.
            txtDevicePrivate.setVisibility(View.GONE);
            if (location == null) {
                // All members
                txtDeviceIsOwnerOrMe.setVisibility(View.GONE);
                txtLocationPrivate.setVisibility(View.GONE);
                txtDeviceDistanceFromMe.setVisibility(View.GONE);

                String allMembers;
                // Four label strings: users or members by app.isWaiting, and the "all" wording in
                // map mode versus the "any" wording for tasks.
                if (isMapMode) {
                    if (app.isWaiting) {
                        allMembers = res.getString(R.string.selectuser_all_users);
                    } else {
                        allMembers = res.getString(R.string.selectmember_all_members);
                    }
                } else {
                    if (app.isWaiting) {
                        allMembers = res.getString(R.string.task_actor_any_user);
                    } else {
                        allMembers = res.getString(R.string.task_actor_any_member);
                    }
                }

                int padding_in_dp = 6;  // 6 dps
                float scale = app.displayMetrics.density;
                // Converts dp to px with the screen density. For example, 6 dp at density 2.0
                // gives 12 px, and the cast truncates any fraction.
                int padding_in_px = (int) (padding_in_dp * scale);
                imgMember.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);

                AvatarDrawable iconDrawable = app.colorHelper.getRoundedGroupIcon(null, allMembers, null, "group32");
                imgMember.setImageDrawable(iconDrawable);
                imgMember.setVisibility(View.VISIBLE);

                txtMemberLabel.setText(allMembers);
                // The field keeps the label view of the "all members" row; member rows use a local
                // variable of the same name instead.
                memberLabel = txtMemberLabel;
            } else {
                int padding_in_dp = 6;  // 6 dps
                // Emoji avatars get 1 dp padding instead of 6, so the bitmap fills more of the
                // image view.
                if (mr.emojiKey != null) {
                    padding_in_dp = 1;  // 1 dp
                }
                float scale = app.displayMetrics.density;
                int padding_in_px = (int) (padding_in_dp * scale);
                imgMember.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);

                imgMember.setImageDrawable(memberAvatar(mr));
                imgMember.setVisibility(View.VISIBLE);

                String memberLabel;
                // Private members are shown with a "~" prefix; a null name then shows as "~null",
                // while a public member with a null name gets null text.
                if (mr.privateTag != null) {
                    memberLabel = "~";
                    String deviceName = mr.deviceName;
                    if (deviceName == null) {
                        deviceName = "null";
                    }
                    memberLabel = memberLabel + deviceName;
                } else {
                    memberLabel = mr.deviceName;
                }
                txtMemberLabel.setText(memberLabel);

                // Rendering a member row also writes the row's roles into the shared tab page
                // state, as a side effect of drawing.
                if (location.isMember) {
                    selectedGroupInfo.isRedrawingPlaces = location.sensorLocation == null;
                    selectedGroupInfo.groupInfo.isOwner = location.isOwner;
                    selectedGroupInfo.groupInfo.setSelected(location.isAdmin);
                }

                // A row counts as a sensor when its record has a sensorId, and sensor rows keep
                // the editmember_sensor label as their role text.
                boolean isSensor = location.location.sensorId != null;

                if (!isSensor) {
                    if (location.isMember) {
                        memberVerbs = meLabel;
                    }

                    String share = "";

                    if (location.isOwner) {
                        if (memberVerbs.length() > 0) {
                            share = ", ";
                        }
                        share += ownerLabel;
                    }
                    memberVerbs += share;

                    // Admins are labelled as drivers while location is enabled, and as basic
                    // members otherwise. For example, a member who is also owner and admin gets
                    // meLabel, ", ", ownerLabel, ", ", driverLabel.
                    if (app.isLocationEnabled) {
                        share = "";
                        if (location.isAdmin) {
                            if (memberVerbs.length() > 0) {
                                share = ", ";
                            }
                            share += driverLabel;
                        }
                        memberVerbs += share;

                    } else {
                        share = "";
                        if (location.isAdmin) {
                            if (memberVerbs.length() > 0) {
                                share = ", ";
                            }
                            share += adminLabel;
                        }
                        memberVerbs += share;
                    }
                    ownerOrMeLabel = memberVerbs;
                }
                // The role line is hidden when the joined text is empty.
                txtDeviceIsOwnerOrMe.setVisibility(ownerOrMeLabel.length() > 0 ? View.VISIBLE : View.GONE);
                txtDeviceIsOwnerOrMe.setText(ownerOrMeLabel);

                String distance = app.getDistance(res, location.location.distance);

                if (isMapMode) {
                    // When noFlagsSet finds none of the bits of 4 set in the row's flags, the
                    // private label replaces the distance.
                    if (Lev_ThisApplication.noFlagsSet(location.location.flags.intValue(), 4)) {
                        txtLocationPrivate.setVisibility(View.VISIBLE);
                        txtDeviceDistanceFromMe.setVisibility(View.GONE);
                    } else {
                        txtLocationPrivate.setVisibility(View.GONE);

                        // Distance is shown only for non-member rows with a non-empty distance
                        // string. Its colour comes from the record's colour for sensors and from
                        // helper.timeMs for others.
                        if ((!location.isMember) && (distance.length() > 0)) {
                            txtDeviceDistanceFromMe.setVisibility(View.VISIBLE);
                            txtDeviceDistanceFromMe.setText(distance);

                            int colour;
                            if (isSensor) {
                                colour = app.getStatusForDuration(location.location.colour);
                            } else {
                                colour = app.getStatusForDuration(location.helper.timeMs);
                            }
                            txtDeviceDistanceFromMe.setTextColor(colour);
                        } else {
                            txtDeviceDistanceFromMe.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Outside map mode, neither distance nor the privacy label is shown.
                    txtDeviceDistanceFromMe.setVisibility(View.GONE);
                    txtLocationPrivate.setVisibility(View.GONE);
                }
            }

        } catch (Exception ex) {
            app.logError(methodTag, ex, null);
        }
    }

    public final void showDialog() {
        final String methodTag = TAG + ".showDialog: ";

        // Context and resources are read again here, so the title uses the current locale.
        context = LocaleHelper.appContext;
        res = context.getResources();
        // Map mode takes precedence; otherwise app.isWaiting chooses between the user title and
        // the member title.
        title = res.getString(isMapMode ? R.string.map_title : app.isWaiting ? R.string.selectuser_title : R.string.selectmember_title);

        // Create the DialogBuilder
        dialog = new LevAlertDialog(parentActivity, R.layout.dialog_select_member);
        View myLayout = dialog.contentView;
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = dialog.builder;
        // The builder's AlertParams are written directly. The built-in title stays null because
        // the title is drawn in tvTitleText further down.
        AlertController.AlertParams alertParams = dialogBuilder.P;
        alertParams.mTitle = null;
        alertParams.mView = myLayout;
        dialogBuilder.setPositiveButton(null, null);
        dialogBuilder.setNegativeButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // The neutral button, shown with no text, routes to dismiss(), which logs the close and
        // clears the field.
        dialogBuilder.setNeutralButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                SelectMemberDialog.this.dismiss();
            }
        });
        // The AlertDialog must be created and stored before show, and positiveButton is read only
        // after show.
        dialog.dialog = dialogBuilder.create(); // Remember the AlertDialog
        dialog.show(); // Display the AlertDialog

        selectMemberView = (LinearLayout) myLayout.findViewById(R.id.llSelectMember);
        // This local copy shadows the field for the styling call only; later code uses this.dialog
        // explicitly.
        LevAlertDialog dialog = this.dialog;
        StyleHelper.applyStyle(colourCode, dialog);

        this.dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String methodTag = String.format("%s.SaveClick: ", TAG);

                try {
                    app.logAction(methodTag, "action SaveClick", app.CATEGORY_ACTION, methodTag.hashCode());
                    final String methodTag2 = String.format("%s.ApplyFieldChanges: ", TAG);
                    try {
                        // Any failure in updateButtonState is logged under its own tag, and the
                        // dialog is still dismissed afterwards.
                        updateButtonState();

                    } catch (Exception ex) {
                        app.logError(methodTag2, ex, null);
                    }
                    SelectMemberDialog.this.dialog.dismiss();
                    SelectMemberDialog.this.dialog = null;
                    Runtime.getRuntime().gc();

                } catch (Exception e) {
                    app.logError(methodTag, e, null);
                }
            }
        });

        txtError = myLayout.findViewById(R.id.txtError);
        txtError.setVisibility(View.GONE);

        tv_titleText = myLayout.findViewById(R.id.tvTitleText);
        tv_titleText.setText(title);
        if (isMapMode) {
            app.applyTextColour(tv_titleText, app.colorHelper.mapDrawable);
        }

        // Tapping the title row closes the dialog through the same logged path as the close
        // button.
        LinearLayout tr = myLayout.findViewById(R.id.llTitleRow);
        tr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        txtAllMembers = myLayout.findViewById(R.id.txtAllMembers);
        // The label reads as the all-users string followed by "(+ sensors)" in parentheses, built
        // from two resources.
        txtAllMembers.setText(String.format("%s (+ %s)", res.getString(R.string.selectuser_all_users), res.getString(R.string.section_sensors)));

        txtAllMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.logAction(methodTag, "pressed txtAllMembers", app.CATEGORY_PRESS, R.id.txtAllMembers);
                Intent groupmap = new Intent(context, LevActivityFrag_Map.class);
                groupmap.putExtra("MapMode", "MobilityGroup");
                app.mainActivity.gotoMap(groupmap);
                SelectMemberDialog.this.dialog.dismiss();
            }
        });
        txtAllMembers.setVisibility(View.GONE);

        llListMembers = myLayout.findViewById(R.id.llListMember);
        llListMembers.setVisibility(View.VISIBLE);

        final String methodTag1 = String.format("%s.PopulateMyMembers_FromLocal: ", TAG);

        try {
            if (selectMemberView != null) {
                // Selects every member of the group; the Long groupId is narrowed to int before
                // formatting.
                String filter = String.format(app.formatSpec, "RegGroupID=%d", Integer.valueOf(selectedMobilityGroup.groupId.intValue()));  // All members of the selected group
                StringBuilder myFilter = new StringBuilder(filter);
                // Unless sensorless members are included, only rows with a tracker id or a sensor
                // id are kept.
                if (!includeSensorless) {
                    myFilter.append(" AND ( TMM_ID IS NOT NULL OR BMsensorFullSensorID IS NOT NULL )");
                }

                // The tab page's currentTag is passed as the second query argument when the group
                // has a tab page, otherwise null.
                Cursor cursor = app.database.members.query(myFilter.toString(), selectedMobilityGroup.tabPage == null ? null : selectedMobilityGroup.tabPage.currentTag, null);
                MemberTable memberReader = app.database.members;

                if (memberReader != null) {
                    // Rows are added on a runnable posted to selectMemberView, not inline. The
                    // cursor, when not empty, is handed to CursorRowLoader and is not closed here.
                    cursor.moveToFirst();
                    int membersCount = cursor.getCount();
                    // An empty result closes the cursor here and posts EmptyMemberRunnable instead
                    // of the row loader.
                    if (membersCount <= 0) {
                        // No members
                        cursor.close();
                        selectMemberView.post(new EmptyMemberRunnable(this));

                    } else {
                        // Read Members cursor
                        selectMemberView.post(new CursorRowLoader(this, membersCount, cursor, memberReader, methodTag1));
                    }
                }
            }
        } catch (Exception ex) {
            app.logError(methodTag1, ex, null);
        }

        // Runs last, after the dialog is shown, so its buttons already exist.
        updateButtonState();
    }

    /**
     * Enables the positive button and disables the negative one, with no dependence on the current
     * selection.
     */
    public final void updateButtonState() {
        dialog.positiveButton.setEnabled(true);
        dialog.negativeButton.setEnabled(false);
    }
}
