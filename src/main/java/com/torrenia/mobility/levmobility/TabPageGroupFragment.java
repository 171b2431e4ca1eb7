package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.torrenia.mobility.trustedelderlycare.R;
import app.data.DataTable;
import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.DismissDialogListener;
import app.helpers.EmptyClickListener;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleHelper;
import app.helpers.NoOpClickListener;
import app.helpers.RefreshClickListener;
import app.helpers.StyleHelper;

public class TabPageGroupFragment extends Fragment {

    public LevActivity_Main.MobilityGroup groupInfo;
    public TabPageGroupFragment pageOwner;
    public boolean isDragging;
    public boolean attached;
    public boolean hasMember;
    public int pageMode;

    public LinearLayout buttonRow;
    public LinearLayout colourBar;

    public ToggleButton costToggle;
    public TextView closeTipText;
    public TextView statusText;

    public LevDbSync adapter = null;
    public Lev_ThisApplication app;
    public final Runnable refreshTask;
    public GroupSectionRenderer groupHeader;

    public Context context;
    public Resources resources;
    public View rootView;
    public Runnable loadGroupRunnable;
    public String currentTag;

    public boolean blocking;
    public boolean active = true;
    public boolean active2 = true;
    public String acteeName = null;
    public int refreshCounter = 0;
    public boolean hasStories;
    public boolean hasTasks;
    public boolean hasLinks;
    public boolean isEditing;

    public Long themeColour = null;
    public DateUtils dateFormatter;

    public Long cancelTime;
    public boolean firstRun;
    public boolean destroyed;
    public boolean isCancelled;

    public final void redrawTasksHeader() {
        String TAG = String.format("%s.RedrawTasksHeader: ", "TabPageGroup");
        try {
            // The header update is posted to the view's queue. The outer try only covers posting,
            // so errors inside the runnable need their own catch.
            rootView.post(new Runnable() {
                public void run() {
                    try {
                        String title = "";
                        GroupSectionRenderer.InvitesSection ivr = groupHeader.deviceTab;
                        // With open tasks the three task rows are hidden and the section is
                        // enabled. The count appears in the title only when app.isDone is true.
                        if (ivr.openCount > 0L) {
                            if (app.isDone == true) {
                                title = String.format(app.formatLocale, "%s (%d)",
                                        resources.getString(R.string.section_tasks), ivr.openCount);
                            } else {
                                title = resources.getString(R.string.section_tasks);
                            }
                            ivr.tasksHeaderRow.setVisibility(View.GONE);
                            ivr.tasksScanRow.setVisibility(View.GONE);
                            ivr.tasksFooterRow.setVisibility(View.GONE);
                            if (ivr.openCount > 0) {
                                // This branch is reached only when openCount is positive, so
                                // hidden is always set true here.
                                ivr.hidden = true;
                            } else {
                                ivr.hidden = false;
                            }
                            ivr.isEnabled = true;
                        } else {
                            ivr.hidden = false;
                            ivr.isEnabled = false;
                            ivr.tasksHeaderRow.setVisibility(View.VISIBLE);
                            ivr.tasksScanRow.setVisibility(View.VISIBLE);
                            ivr.tasksFooterRow.setVisibility(View.VISIBLE);
                            if (app.isDone == true) {
                                if (ivr.lastOpenTime > 0L) {
                                    // With no open tasks, lastOpenTime is shown in parentheses
                                    // instead, and only when it is positive.
                                    title = String.format(app.formatLocale, "%s (%d)",
                                            resources.getString(R.string.section_tasks), ivr.lastOpenTime);
                                } else {
                                    title = resources.getString(R.string.section_tasks);
                                }
                            } else {
                                title = resources.getString(R.string.section_tasks);
                            }
                        }
                        ivr.closedHeaderText.setText(title);
                        ivr.openHeaderText.setText(title);
                        ivr.closedTitleText.setText(title);
                        ivr.openTitleText.setText(title);
                        ivr.summaryText.setText(title);
                        // The title is stored before refresh() so the refresh sees the new value.
                        ivr.title = title;
                        ivr.refresh();

                        onTasksHeaderRedrawn();
                    } catch (Exception er) {
                        app.logError(TAG + "vroot.post.run: ", er, null);
                    }
                }
            });
        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
    }

    public void showGroupCostOptions() {
        String TAG = String.format("%s.ShowGroupCostOptions: ", "TabPageGroup");
        // Nothing is launched without a main activity.
        if (app.mainActivity == null) return;
        try {
            // Settings are copied from the current time window before the dialog state is handed
            // over.
            groupInfo.settings = groupInfo.copySettings(groupInfo.timeWindow);
            if (app.accountManager == null) {
                // One options instance is created and then reused. dialogState is reset on every
                // call so it always points at this group.
                app.accountManager = new GroupCostOptionsDialog(groupInfo);
            }
            app.accountManager.dialogState = groupInfo;
            LevActivity_Main main = app.mainActivity;
            Intent intent = new Intent(main.activityContext, LevActivityFrag_Iab.class);
            intent.putExtra("MapMode", "MobilityGroup");
            main.application.mainActivity.startActivity(intent);
        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
    }

    public final void syncGroupDevicesFromDb(long lastLoadTime) {
        String TAG = String.format("%s.SyncGroupDevices_FromDB: ", "TabPageGroup");
        try {
            if (rootView == null) return;
            BillingModule.Inventory.MemberRecord devRecord;
            BillingModule.Inventory.EventRecordCursor memberEvent;
            DataTable groupDevices = adapter.groupDeviceRows;
            if (groupDevices != null) {
                groupDevices.first();
                int capacity = groupDevices.rows.length;
                // The shared static state is filled only the first time and is not overwritten by
                // later syncs.
                if (GroupSectionRenderer.cachedState == null) {
                    GroupSectionRenderer.cachedState = app.currentState;
                }

                long latestTime = dateFormatter.nowMillis();
                if (capacity > 0) {
                    devRecord = app.database.storyEventTable.new MemberRecord();
                    memberEvent = app.database.storyEventTable.new EventRecordCursor(groupDevices);
                    // The loop stops at whichever comes first, the row count or the cursor passing
                    // the last row. One devRecord instance is reloaded on every pass.
                    for (int i = 0; i < capacity; i++) {
                        devRecord.load(memberEvent, groupDevices);
                        // Every row saved in this pass gets the same stamp. The cleanup below
                        // relies on this to tell fresh rows from stale ones.
                        devRecord.updateTime = latestTime;

                        app.database.storyEventTable.saveMemberRecord(devRecord);
                        // The group link is touched once per sync, using the first row only.
                        if (i == 0)
                            app.database.groupLinkTable.touchGroupLink(devRecord.memberId, devRecord.groupId, devRecord.deviceId);
                        // Once pendingTime is cleared, later rows skip this block, so
                        // listActiveGroups runs at most once per sync.
                        if (groupInfo.groupRow.pendingTime != 0) {
                            if (matchesCurrentGroup(devRecord.groupRef) == true) {
                                if (devRecord.groupRef != null) {
                                    if (devRecord.endTime == null) {
                                        groupInfo.groupRow.pendingTime = 0L;
                                        groupInfo.active = false;
                                        app.database.groupLinkTable.updateGroupLink(groupInfo.groupId, groupInfo.groupRow.pendingTime);
                                        app.mainActivity.listActiveGroups();
                                    }
                                }
                            }
                        }
                        // done with record, move cursor to next
                        groupDevices.next();
                        if (groupDevices.rowSet.isAfterLast()) break;
                    }
                }

                // Only when lastLoadTime is 0, the cleanup condition matches this group's rows
                // stamped more than one second before this pass. For example, latestTime 50000
                // gives a cutoff of 49000, so rows saved above at 50000 are excluded.
                if (lastLoadTime == 0) {
                    app.database.storyEventTable.executeSql(String.format(app.locale, "RegGroupID = %d AND LocalUpdate_ms < %d",
                            groupInfo.groupId, latestTime - 1000));
                }
            }

        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
    }

    public Drawable getEventTextDrawable(BillingModule.StoryEventTable.StoryEvent event) {
        String TAG = String.format("%s.getEventTextDrawable: ", "TabPageGroup");
        if (app.mainActivity == null) return null;
        try {
            // A null eventType means there is no icon. Returning here also avoids unboxing null in
            // the switch.
            if (event.eventType == null) return null;
            Drawable result = null;
            switch (event.eventType.intValue()) {
                case 112:
                    result = app.colorHelper.eventIcon112;
                    break;
                case 113:
                    result = app.colorHelper.eventIcon113;
                    break;
                case 116:
                    result = app.colorHelper.eventIcon116;
                    break;
                case 117:
                    result = app.colorHelper.eventIcon117;
                    break;
                case 118:
                {
                    AppLogger.ExampleMemberData.EventIconIndexer indexLookup = app.exampleMemberData.new EventIconIndexer();
                    // The parsed percent is cached on the event, so the text is parsed only once.
                    // A failed parse is cached as 0 and is not retried.
                    if (event.cachedPercent == null) {
                        event.cachedPercent = (long) getPercentFromBatEventText(event.eventText);
                    }
                    // The indexer result must lie within batteryIcons. An out-of-range index
                    // throws, is logged, and the method returns null.
                    result = app.colorHelper.batteryIcons[indexLookup.indexForBatteryLevel(event.cachedPercent.intValue())];
                }
                break;
                case 119:
                {
                    AppLogger.ExampleMemberData.EventIconIndexer indexLookup = app.exampleMemberData.new EventIconIndexer();
                    if (event.cachedPercent == null) {
                        event.cachedPercent = (long) getPercentFromBatEventText(event.eventText);
                    }
                    result = app.colorHelper.batteryIcons[indexLookup.indexForChargeLevel(event.cachedPercent.intValue())];
                }
                break;
                case 120:
                    result = null;
                    break;
                case 121:
                    result = app.colorHelper.eventIcon121;
                    break;
                // The position of default does not affect matching. Any code without a case, like
                // 120, yields no icon.
                default:
                    result = null;
                    break;

                case 123:
                    result = app.colorHelper.eventIcon123;
                    break;
                case 124:
                    result = app.colorHelper.eventIcon124;
                    break;
                case 125:
                    result = app.colorHelper.eventIcon125;
                    break;

                case 129:
                    result = app.colorHelper.eventIcon129;
                    break;
                case 130:
                    result = app.colorHelper.eventIcon130;
                    break;
                case 131:
                    result = app.colorHelper.eventIcon131;
                    break;
                case 132:
                    result = app.colorHelper.eventIcon132;
                    break;
                case 133:
                    result = app.colorHelper.eventIcon133;
                    break;
                case 134:
                    // The icon depends on whether cachedPercent has already been set on this
                    // event, for example by an earlier 118 or 119 lookup.
                    if (event.cachedPercent == null) {
                        result = app.colorHelper.eventIcon134Plain;
                    } else {
                        result = app.colorHelper.eventIcon134Cached;
                    }
                    break;
                // Some codes share an icon: 135 uses 133's, 137 uses 121's and 151 uses 113's.
                case 135:
                    result = app.colorHelper.eventIcon133;
                    break;
                case 136:
                    result = app.colorHelper.eventIcon136;
                    break;
                case 137:
                    result = app.colorHelper.eventIcon121;
                    break;
                case 138:
                    result = app.colorHelper.eventIcon138;
                    break;

                case 151:
                    result = app.colorHelper.eventIcon113;
                    break;
                case 152:
                    result = app.colorHelper.eventIcon152;
                    break;
                case 153:
                    result = app.colorHelper.eventIcon153;
                    break;
                case 154:
                    result = app.colorHelper.eventIcon154;
                    break;
                case 155:
                    result = app.colorHelper.eventIcon155;
                    break;

                case 191:
                    result = app.colorHelper.eventIcon191;
                    break;

                case 231:
                    result = app.colorHelper.eventIcon231;
                    break;
                case 232:
                    result = app.colorHelper.eventIcon232;
                    break;
                case 233:
                    result = app.colorHelper.eventIcon233;
                    break;
                case 234:
                    result = app.colorHelper.eventIcon234;
                    break;
                case 235:
                    result = app.colorHelper.eventIcon235;
                    break;
                case 236:
                    result = app.colorHelper.eventIcon236;
                    break;
                case 237:
                    result = app.colorHelper.eventIcon237;
                    break;
                case 238:
                    result = app.colorHelper.eventIcon238;
                    break;

                case 251:
                    result = app.colorHelper.eventIcon251;
                    break;
                case 253:
                    result = app.colorHelper.eventIcon253;
                    break;
                case 254:
                    result = app.colorHelper.eventIcon254;
                    break;
                case 255:
                    result = app.colorHelper.eventIcon255;
                    break;
            }
            return result;
        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
        return null;
    }

    /**
     * Returns 0 for null, blank or text not ending in '%', and also when parsing fails, so a real
     * 0% reading cannot be told apart from unreadable text.
     */
    public final int getPercentFromBatEventText(String eventText) {
        String TAG = String.format("%s.getPercentFromBatEventText: ", "TabPageGroup");
        if (eventText == null) return 0;
        String evtTxt = eventText.trim();
        if (evtTxt.length() == 0) return 0;
        if (evtTxt.endsWith("%") == false) return 0;
        try {
            int start = evtTxt.length();
            // Takes the three characters just before the trailing '%'. "Battery 100%" (length 12)
            // gives substring(8, 11) = "100", and "Battery 85%" gives " 85". Text shorter than
            // four characters throws, which is logged, and 0 is returned.
            String substr = evtTxt.substring(start - 4, start - 1);
            // A one-digit value pulls in the letter before the space. "Battery 5%" gives "y 5" and
            // "Charging 5%" gives "g 5", so removing 'y' and 'g' and trimming leaves "5". Any
            // other leftover letter makes parseInt throw, and 0 is returned.
            String strValue = substr.replace("y", "");
            String batPercent = strValue.replace("g", "").trim();
            return Integer.parseInt(batPercent);
        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
        return 0;
    }

    public void renderGroupColour(TabPageGroupFragment newPage) {
        String TAG = String.format("%s.renderGroupColour: ", "TabPageGroup");
        try {
            if (acteeName == null) {
                acteeName = app.colorHelper.defaultColourName;
            }
            themeColour = app.colorHelper.lookupColour(acteeName);
            // An unknown colour name falls back to "greygrass" and the default colour.
            if (themeColour == null) {
                acteeName = "greygrass";
                themeColour = (long) app.colorHelper.defaultColour;
            }
            // Painting errors are logged here without undoing the resolved name and colour.
            try {
                // intValue keeps the low 32 bits of the stored long, which is the form
                // setBackgroundColor takes.
                int colour = newPage.themeColour.intValue();
                newPage.colourBar.setBackgroundColor(colour);
                newPage.groupInfo.cacheEntry.view.setBackgroundColor(colour);
                newPage.groupInfo.mapOverlay.view.setBackgroundColor(colour);
            } catch (Exception er) {
                app.logError(TAG, er, null);
            }
        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
    }

    public boolean renderGroupLink(LinearLayout llList, BillingModule.GroupLinkTable.GroupLinkInfo info, boolean inEdit) {
        String TAG = String.format("%s.renderGroupLink: ", "TabPageGroup");
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            LinearLayout llContainer = (LinearLayout) inflater.inflate(R.layout.list_item_grouplink, null);
            // The row is added before any content is filled, so a null info still leaves an empty
            // row in the list.
            llList.addView(llContainer);
            LinearLayout llGroupLinkDetail = (LinearLayout) llContainer.findViewById(R.id.llListItemGroupLink);
            llGroupLinkDetail.setVisibility(View.VISIBLE);
            LinearLayout llButtons = (LinearLayout) llContainer.findViewById(R.id.llListItemGroupLinkBtn);
            llButtons.setVisibility(View.VISIBLE);
            // The detail dialog opens on click only for a non-null link in edit mode.
            if ((info != null) && (inEdit == true)) {
                llButtons.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        app.logInfo(TAG, "pressed llListItemGroupLinkBtn", AppLogger.LOG_UI, R.id.llListItemGroupLinkBtn);
                        GroupLinkDetailDialog dialog = new GroupLinkDetailDialog(pageOwner, info);
                        dialog.context = LocaleHelper.appContext;
                        dialog.resources = dialog.context.getResources();
                        dialog.lastMessage = dialog.resources.getString(R.string.btn_back);
                        dialog.menuHidden = true;
                        dialog.dialogHost = new LevAlertDialog(dialog.app.mainActivity, R.layout.dialog_grouplink_detail);
                        View dialogView = dialog.dialogHost.contentView;
                        AlertDialog.Builder builder = dialog.dialogHost.builder;
                        AlertController.AlertParams p = builder.P;
                        p.d = null;
                        p.o = dialogView;
                        builder.d(null, null);
                        builder.b(null, null);
                        builder.c(dialog.lastMessage, new DismissDialogListener(dialog));
                        dialog.dialogHost.dialog = builder.a();
                        dialog.dialogHost.show();
                        LinearLayout llGroupLinkDetail = (LinearLayout) dialogView.findViewById(R.id.llGroupLinkDetail);
                        LevAlertDialog inner2 = dialog.dialogHost;
                        StyleHelper.applyStyle(dialog.themeColour, inner2);
                        dialog.dialogHost.positiveButton.setOnClickListener(new NoOpClickListener(dialog));
                        dialog.dialogHost.negativeButton.setOnClickListener(new EmptyClickListener(dialog));
                        dialog.app.applyTextStyle(dialog.dialogHost.neutralButton, dialog.app.colorHelper.textStyleDefault);
                        dialog.dialogHost.neutralButton.setText("");
                        TextView appTitle = dialogView.findViewById(R.id.tvTitleText);
                        appTitle.setText(null);
                        LinearLayout titleRow = dialogView.findViewById(R.id.llTitleRow);
                        titleRow.setOnClickListener(new RefreshClickListener(dialog));
                        dialog.renderLinkDetail(dialogView, dialog.groupLink);
                    }
                });
            }
            TextView tv1;
            TextView tv1r;
            tv1 = llContainer.findViewById(R.id.tvListItemGroupLink);
            tv1.setText("");
            tv1.setVisibility(View.VISIBLE);
            tv1r = llContainer.findViewById(R.id.tvListItemGroupLinkR);
            tv1r.setText("");
            tv1r.setVisibility(View.VISIBLE);
            TextView tvBlocked = llContainer.findViewById(R.id.tvListItemGroupLinkBlocked);
            tvBlocked.setVisibility(View.GONE);
            TextView tvGreen = llContainer.findViewById(R.id.tvListItemGroupLinkGreen);
            tvGreen.setVisibility(View.GONE);
            TextView tvBlue = llContainer.findViewById(R.id.tvListItemGroupLinkBlue);
            tvBlue.setVisibility(View.GONE);
            TextView tvExtra = llContainer.findViewById(R.id.tvListItemGroupLinkExtraInfo);
            tvExtra.setVisibility(View.GONE);
            // This method always returns false, including on every early return below.
            if (info == null) return false;
            boolean blocked = (info.blockedTime != null);
            llButtons.setTag(info);
            // Blocked links are drawn at 60% opacity, and their name gets a trailing line break.
            llButtons.setAlpha((blocked) ? 0.6f : 1);
            tvBlocked.setVisibility((blocked) ? View.VISIBLE : View.GONE);

            try {
                String name = info.displayName;
                if (blocked == true) {
                    name = String.format(app.locale, "%s\n", name);
                }
                if (blocked == true) {
                    tv1.setAlpha(0.7f);
                    tv1r.setAlpha(0.7f);
                } else {
                    tv1.setAlpha(1);
                    tv1r.setAlpha(1);
                }
                Drawable groupIcon;
                Drawable accountIcon;
                // 32 dp in pixels. A density of 2.0 gives 64.
                int iconSize = (int) (app.displayMetrics.density * 32);
                if (info.partnerGroupId == null) {
                    accountIcon = groupInfo.icon;
                    groupIcon = app.colorHelper.defaultLinkIcon;
                    tv1.setText(name);
                } else {
                    // The ids are compared as ints so that boxed Integer identity is not tested.
                    // When this group owns the link, the name goes in the right-hand text and the
                    // partner icon is built.
                    if (info.ownerGroupId.intValue() == groupInfo.groupId.intValue()) {
                        accountIcon = groupInfo.icon;
                        tv1r.setText(name);
                        groupIcon = app.colorHelper.linkIconFor(info, iconSize, R.drawable.security_key_24);
                    } else {
                        groupIcon = groupInfo.icon;
                        tv1.setText(name);
                        accountIcon = app.colorHelper.linkIconFor(info, iconSize, R.drawable.security_key_24);
                    }
                }
                setPrimaryDrawable(tv1, accountIcon);
                setSecondaryDrawable(tv1, groupIcon);
                buttonRow.setVisibility(View.VISIBLE);
                tv1.setVisibility(View.VISIBLE);
                tvGreen.setVisibility(View.GONE);
                tvBlue.setVisibility(View.GONE);
                // Links without a member name or expiry keep only the name line set above.
                if (info.memberName == null) return false;
                if (info.expiryTime == null) return false;
                boolean isExpired = (info.expiryTime < dateFormatter.nowMillis());
                CharSequence partnerInfo = "";
                if (isExpired == true) {
                    partnerInfo = resources.getString(R.string.yesno_expired);
                } else {
                    partnerInfo = resources.getString(R.string.yesno_expires);
                }
                // The member name is zero-padded to six digits (42 becomes "000042"), so it must
                // be an integer type. The expiry date follows on a second line.
                name = String.format(app.locale, "%06d\n%s %s", info.memberName, partnerInfo,
                        dateFormatter.formatWithPattern(info.expiryTime, dateFormatter.chooseDateFormat(info.expiryTime)));
                // A link that has not expired shows its text in tvBlue and clears tv1. An expired
                // one keeps it in tv1, dimmed to 70%.
                if (isExpired == true) {
                    tvBlue.setVisibility(View.GONE);
                    tv1.setText(name);
                } else {
                    tvBlue.setText(name);
                    tvBlue.setVisibility(View.VISIBLE);
                    tv1.setText("");
                }
                if (isExpired == true) {
                    tv1.setAlpha(0.7f);
                    tv1r.setAlpha(0.7f);
                    tvBlue.setAlpha(0.7f);
                } else {
                    tv1.setAlpha(1);
                    tv1r.setAlpha(1);
                    tvBlue.setAlpha(1);
                }
            } catch (Exception er) {
                app.logError(TAG, er, null);
            }
            return false;
        } catch (Exception ex) {
            app.logError(TAG, ex, null);
        }
        return false;
    }

}
