package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import app.database.DateUtils;
import com.torrenia.mobility.trustedelderlycare.R;

import java.sql.Timestamp;
import java.util.HashMap;

@SuppressWarnings("SpellCheckingInspection")
public class GroupInfo extends Fragment {

    public final static int DEFAULT_TIMEOUT = 0;

    public GroupPageHolder groupHeader;
    public LevActivity_Main.MobilityGroup groupInfo;
    public GroupInfo pageOwner;
    public Long groupId;
    public int pageMode;
    public ToggleButton groupToggle;

    public LevDbSync adapter = null;

    public boolean active = true;

    public int refreshCounter = 0;
	public int endIndex = 0;

	public boolean active2 = true;
	public boolean headerEnabled = true;
    public boolean showPlaces = true;
    public View emptyView = null;
    public View taskHeaderView = null;

    public Long lastStoryTime = null;
    public Long lastGroupId = null;
    public Long lastEventTime = null;
    public Long lastSyncTime = null;
    public String acteeName = null;
    public Long themeColour = null;

    public Long cancelTime;
    public Long lastSyncStamp;
    public Long lastRefreshTime;
    public Long lastLoadTime;
    public Long lastFetchTime;
    public Long lastUpdateTime;

    public TextView groupIcon;
    public TextView groupTitleLabel;
    public TextView groupBadgeOn;
    public TextView groupBadgeOff;

  	public ToggleButton headerStoryToggle;
  	public ToggleButton headerTaskToggle;
  	public ToggleButton headerLinkToggle;
  	public ToggleButton costToggle;

    public ProgressBar groupProgress;

    public boolean isDirty;
    public boolean destroyed;
    public boolean attached;
    public boolean isCancelled;
    public boolean firstRun;
    public boolean active3;
    public boolean isDiary;

    public Runnable pendingAction;
    public BillingModule.GroupLinkTable.GroupLinkInfo currentEvent;

    public boolean isSyncingGroup;
    public boolean hasMember;
    public boolean hasTasks;
    public boolean hasStories;
    public boolean hasPlaces;
    public boolean linkLoaded;
    public boolean hasLinks;
    public boolean linkLoadPending;
    public boolean needsRefresh;
    public boolean isEditing;

    public final Runnable refreshTask;

    public boolean isLoadingTasks;
	public boolean blocking;
	public boolean isMapRendering;

    public Runnable pendingRefresh;

    public final Runnable redrawStory;

	public boolean isRedrawingPlaces;

    public Runnable loadGroupRunnable;

	public boolean needsFullSync;

    public final Runnable redrawLinks;
    public final Runnable dbSetPrivacyRunnable;

	public boolean needsMemberSync;

    public final Runnable dbSetGroupParamsRunnable;

	public boolean needsTimeSync;
	public boolean isPaused;

    public Runnable deferredRunnable;

    public HashMap<Long, Drawable> drawablesByPlace;
    public HashMap<Long, z.c_2> memberStatusCache;

    public final Runnable finishRunnable;

	public Context context;
    public Resources resources;
    public Lev_ThisApplication app;
    public DateUtils dateFormatter;

    public int colorIndex;
	public String currentTag;

    public LinearLayout headerLayout;
    public View rootView;

  	public ToggleButton memberToggle;
  	public ToggleButton selectedHeaderButton;

    public TextView statusText;

    public LinearLayout buttonRow;
    public LinearLayout groupLayout;
    public LinearLayout colourBar;

    public TextView closeTipText;

  	public NestedScrollView scrollView;

    /**
     * Reads nothing itself: it refreshes the story and task headers, then posts either removal of
     * the rendered events or a list update to the root view. Returns quietly if the view or event
     * table is absent; other exceptions are logged, not thrown.
     */
    public static void populateStoryEventsFromLocal(final GroupInfo owner, final Cursor eventCursor, boolean first) {
        final Lev_ThisApplication app;
        final String tag;
        final GroupInfo pageOwner;

        pageOwner = owner;
        tag = String.format("%s.PopulateMyStoryEvents_FromLocal: ", "TabPageGroup");
		try {
	        if (pageOwner.rootView == null) return;

	        pageOwner.redrawStoryHeader();
	        pageOwner.redrawTasksHeader();

            app = pageOwner.app;
	        BillingModule.StoryEventTable eventTable = app.database.storyEventTable;
            if (eventTable == null) return;

            final GroupPageHolder headerHolder = pageOwner.groupHeader;
            final GroupPageHolder.GroupTabHeader groupTabHeader = headerHolder.deviceTab;

            // The open count is reset only while the labels section is enabled; otherwise the
            // previous value is kept.
            if (headerHolder.labelsSection.enabled) {
                groupTabHeader.openCount = 0L;
            }

            // Rewinds before counting; an empty cursor takes the removal path instead of
            // rendering.
            eventCursor.moveToFirst();
            final int count = eventCursor.getCount();
            if (count <= 0) {
                final String tag2 = String.format("%s.RemoveRenederedStoryEvents: ", "TabPageGroup");
				// Both runnables go on the same view queue and run in posting order: the rendered
				// events are cleared before the refresh.
				pageOwner.rootView.post(new EmptyEventsRunnable(owner, tag2));
                pageOwner.rootView.post(new VrootRefreshRunnable(owner, tag));
            } else {
                // The cursor is read later on the UI thread by the runnable, so it has to stay
                // open and positioned until that runs.
                pageOwner.rootView.post(new StoryEventListUpdater(owner, tag, count, eventCursor, eventTable, first));
            }
	    } catch (Exception e) {
	        pageOwner.app.logError(tag, e, null);
	    }
    }

	/**
	 * Queries this group's tasks, soonest scheduled first, and posts either a clear or a render to
	 * the root view. Returns quietly if the view or task table is absent.
	 */
	public static void populateTasksFromLocal(final GroupInfo owner) {
		final String tag;
		final GroupInfo pageOwner;

        pageOwner = owner;
        tag = String.format("%s.PopulateMyTasks_FromLocal: ", "TabPageGroup");
        try {
            if (pageOwner.rootView == null) return;

            pageOwner.redrawTasksHeader();

            Lev_ThisApplication app = pageOwner.app;
            BillingModule.TaskTable taskTable = app.database.taskTable;
            if (taskTable == null) return;

            final GroupPageHolder.GroupTabHeader tasksHeader = pageOwner.groupHeader.deviceTab;

            // The group id is narrowed to int before formatting, so the filter matches only ids
            // within int range.
            String where2 = String.format(app.locale,
                    "RegGroupID=%d",
                    pageOwner.groupInfo.groupId.intValue());
            String order2 = "NextScheduled_ms ASC";
            Cursor taskCursor = taskTable.query(where2, order2, null);
            taskCursor.moveToFirst();
            final int count = taskCursor.getCount();
            if (count <= 0) {
                String tag2 = String.format("%s.RemoveRenederedTasks: ", "TabPageGroup");
                pageOwner.rootView.post(new ClearViewsRunnable(owner, tag2));
            } else {
                pageOwner.rootView.post(new RenderTasksRunnable(owner, tag, count, taskCursor));
            }
        } catch (Exception ex) {
            pageOwner.app.logError(tag, ex, null);
        }
    }

	/**
	 * Queries this group's links, newest first, and posts either a clear or a list update to the
	 * root view.
	 */
	public static void populateGroupLinksFromLocal(final GroupInfo owner) {
		final GroupInfo pageOwner;
		final String tag;
		pageOwner = owner;
		tag = String.format("%s.PopulateMyGroupLinks_FromLocal: ", "TabPageGroup");
		try {
            if (pageOwner.rootView == null) return;

            Lev_ThisApplication app = pageOwner.app;
            BillingModule.GroupLinkTable linkTable = app.database.groupLinkTable;
            if (linkTable == null) return;

            String where = String.format(app.locale,
                    "MyGroupID=%d",
                    pageOwner.groupInfo.groupId.intValue());
            String order = "LinkTimestamp_ms DESC";
            Cursor linkCursor = linkTable.query(where, order, null);
            linkCursor.moveToFirst();
            final int count = linkCursor.getCount();
            if (count <= 0) {
                final String tag2 = String.format("%s.RemoveRenederedGroupLinks: ", "TabPageGroup");
                pageOwner.rootView.post(new ClearRootViewsRunnable(owner, tag2));
            } else {
                pageOwner.rootView.post(new SubscriptionListUpdater(owner, tag, count, linkCursor));
            }

        } catch (Exception ex) {
            pageOwner.app.logError(tag, ex, null);
        }
	}

	/**
	 * Does nothing when the member has no invite code. With no usable number, or when manual is
	 * set, opens the SMS composer for the user; otherwise sends in the background.
	 */
	public void inviteMemberBySms(BillingModule.MemberTable.MemberRecord member, boolean manual) {
		final String tag = "TabPageGroup" + ".InviteMemberBySMS: ";
        if (member.inviteCode == null)
            return;
		try {
            // Layout is subject, instructions, code line, a blank line, then the expiry time, e.g.
            // "Tue 14:05 GMT".
            String text = String.format("%s\n%s\n%s\n\n%s %s",
                    resources.getString(R.string.member_invite_by_email_subject),
                    String.format(resources.getString(R.string.member_join_instructions1),
                            resources.getString(R.string.app_name)),
                    String.format(app.locale, resources.getString(R.string.member_join_instructions2a_code), member.inviteCode),
                    resources.getString(R.string.yesno_expires),
                    dateFormatter.formatTimestampPattern(member.expiresAt, "EEE HH:mm z"));

            boolean sendEmail = true;
            String emailTo = member.phone;
            // A lone "+" counts as no number, like null or empty.
            if (emailTo == null || emailTo.length() == 0 || emailTo.equals("+"))
                emailTo = "";

            if (emailTo.length() == 0 || manual) {
                Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                emailIntent.setData(Uri.parse("smsto:" + emailTo));
                emailIntent.putExtra("sms_body", text);
                app.mainActivity.startActivity(emailIntent);
            } else {
                if (Build.VERSION.SDK_INT >= 23) {
                    // When this check on SEND_SMS returns nonzero, nothing is sent: the message is
                    // not queued and only the dialog is shown.
                    if (w.a_2.a(context, "android.permission.SEND_SMS") != 0) {
                        sendEmail = false;
                        String cm = resources.getString(R.string.yesno_permission_required_for_sms);
                        new YesNoCancelDialog(resources.getString(R.string.yesno_permissions),
                                null, cm, null,
                                resources.getString(R.string.btn_grant),
                                null,
                                resources.getString(R.string.btn_cancel),
                                finishRunnable, null, null, app.mainActivity, null);
                    }
                }
                if (sendEmail) {
                    Lev_ThisApplication.SendSmsTask sendSmsTask = app.new SendSmsTask(emailTo, text);
                    app.runInBackground(sendSmsTask);
                }
            }
		} catch (Exception e1) {
            app.logError(tag, e1, null);
        }
	}

	/**
	 * Does nothing without a main activity. Ids go into the intent as locale-formatted strings,
	 * and the last coordinates only when secondaryTimer exists; device.location must be non-null.
	 */
	public void mapMemberRoute(Lev_ThisApplication.LocatedDevice device) {
		String tag = String.format("%s.MapMemberRoute: ", "TabPageGroup");
        if (app.mainActivity == null) return;
		try {
            Intent mapIntent = new Intent(context, LevActivityFrag_Map.class);
	        if (app.secondaryTimer != null) {
	        	mapIntent.putExtra("LastLatitude", app.secondaryTimer.latitude.doubleValue());
				mapIntent.putExtra("LastLongitude", app.secondaryTimer.longitude.doubleValue());
	        }
			Long tmmId = device.tmmId;
			if (tmmId != null) {
				mapIntent.putExtra("TMM_ID", String.format(app.locale, "%d", tmmId));
			}
			Long fullSensorId = device.location.fullSensorId;
			if (fullSensorId != null) {
				mapIntent.putExtra("BMsensorFullSensorID", String.format(app.locale, "%d", fullSensorId));
			}
			mapIntent.putExtra("DeviceName", device.deviceName);
			mapIntent.putExtra("MapMode", "Route");
			app.mainActivity.gotoMap(mapIntent);
		} catch (Exception ex) {
			app.logError(tag, ex, null);
		}
	}

    /**
     * Returns null when the group has no member name or when building the row throws. All time
     * fields come from one nowMillis reading, so they carry identical values.
     */
    public BillingModule.StoryEventTable.StoryEvent newStoryEvent(LevActivity_Main.MobilityGroup group, Long eventTypeId, Long restFlags) {
		String tag = String.format("%s.NewStoryEvent: ", "TabPageGroup");
        long currentTime = dateFormatter.nowMillis();
        Timestamp currentStamp = new Timestamp(currentTime);
        BillingModule.StoryEventTable.StoryEvent eventRow = null;
        try {
            if (group.memberName != null && group.memberName.length() > 0) {
                BillingModule.StoryEventTable eventTable = app.database.storyEventTable;
                eventRow = eventTable.new StoryEvent();
                eventRow.typeId = eventTypeId;
                eventRow.subTypeId = restFlags;
                eventRow.groupId = group.groupId;
                eventRow.eventId = null;
                eventRow.isNew = true;
                eventRow.eventTime = currentStamp;
                eventRow.createdMs = currentTime;
                eventRow.extra = null;
                eventRow.memberId = (long) app.memberInfo.memberId;
                eventRow.detail = group.memberName;
                eventRow.summary = group.memberName;
                eventRow.regTime = group.regTime;
                eventRow.regTimeAlt = group.regTime;
                eventRow.priority = 0L;
                // formattedText is built here, before startTime, startMs, groupKey, endMs and the
                // owner and creation fields below are set, so the formatter sees those fields
                // unassigned; move this line below them if the text should depend on them.
                eventRow.formattedText = app.formatStoryEventText(eventRow);
                eventRow.body = null;

                eventRow.startTime = currentStamp;
                eventRow.startMs = currentTime;
                eventRow.groupKey = group.groupId;

                eventRow.attr1 = null;
                eventRow.attr2 = null;
                eventRow.attr3 = null;
                eventRow.attr4 = null;
                eventRow.attr5 = null;
                eventRow.attr6 = null;
                eventRow.endMs = currentTime;

                eventRow.extra1 = null;
                eventRow.extra2 = null;
                eventRow.extra3 = null;
                eventRow.extra4 = null;
                eventRow.extra5 = null;
                eventRow.extra6 = null;
                eventRow.extra7 = null;
                eventRow.extra8 = null;
                eventRow.extra9 = null;
                eventRow.extra10 = null;
                eventRow.extra11 = null;
                eventRow.extra12 = null;
                eventRow.ownerId = (long) app.memberInfo.memberId;
                eventRow.createdAt = currentTime;
                eventRow.created = currentStamp;
                eventRow.flag = false;
            }
        } catch (Exception ex) {
            app.logError(tag, ex, null);
        }
        return eventRow;
    }

	/**
	 * Lists the group's places that are not disabled, sorted by label, and posts the grid rebuild
	 * to the root view.
	 */
	public void populateGroupPlacesFromLocal() {

        final String tag;

		tag = String.format("%s.PopulateMyGroupPlaces_FromLocal: ", "TabPageGroup");
        try {
            if (rootView == null) return;

            // read a sorted list of places for the current group
            String groupPlaceWhere = String.format(app.locale,
                    "RegGroupID=%d AND NOT PlaceDisabled",
                    groupInfo.groupId.intValue());
            String orderby = "PlaceLabel ASC";
            final Cursor placeResult = app.database.placeTable.query(
                    groupPlaceWhere,
                    orderby,
                    null);

            final BillingModule.PlaceTable placeTable = app.database.placeTable;
            if (placeTable == null) return;

            placeResult.moveToFirst();
            final int count = placeResult.getCount();
            if (count <= 0) {
                String tag2 = String.format("%s.RemoveRenederedGroupPlaces: ", "TabPageGroup");
                rootView.post(new ClearMemberListRunnable(this, tag2));
            } else {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (app.mainActivity == null) return;

                        try {
                            final GroupPageHolder.EtaEditor place = groupHeader.alertSection;
                            place.group = groupInfo;
                            int width, widthValue;
                            ViewGroup toggleLayout;
                            LayoutInflater inflater;
                            Drawable[] drawables;

                            try {
                                width = place.gridFirst.getColumnCount();
                                // Column width is derived from sectionIndex and the grid's column
                                // count, e.g. sectionIndex 100 and 3 columns gives (300 - 10) / 3
                                // - 4 = 92.67, truncated to 92.
                                widthValue = (int) ((groupHeader.sectionIndex * width - 10f) / width - 4f);
                                // noinspection deprecation
                                int textWidth = (int) (app.displayMetrics.scaledDensity * widthValue);
                                toggleLayout = place.gridSecond;

                                toggleLayout.setVisibility(View.VISIBLE);

                                inflater = LayoutInflater.from(context);
                                // Clears the previous rows first, so repeated calls rebuild the
                                // grid instead of appending duplicates.
                                place.gridFirst.removeAllViewsInLayout();

                                // The cursor is rewound again because this runs later on the UI
                                // thread, after the moveToFirst made by the caller.
                                if (placeResult.moveToFirst()) {
                                    for (int i = 0; i < count; i++) {
                                        BillingModule.PlaceTable.PlaceRow place1 = placeTable.readRow(placeResult);
                                        // A null row ends the whole render, leaving the rows added
                                        // so far and skipping the invalidate, refreshSelection and
                                        // selectPlace steps.
                                        if (place1 == null) return;

                                        place1.index = i;
                                        LinearLayout layout2 = (LinearLayout) inflater.inflate(R.layout.list_item_place, null);
                                        place.gridFirst.addView(layout2);
                                        LinearLayout textView = (LinearLayout) layout2.findViewById(R.id.llPlace);
                                        textView.setVisibility(View.VISIBLE);
                                        TextView textView1 = (TextView) layout2.findViewById(R.id.txtPlaceColour);
                                        // A null, negative or too-large colour index falls back to
                                        // 0, e.g. with 8 drawables an index of 9 uses
                                        // drawables[0].
                                        int colourIndex = 0;
                                        if (place1.colourIndex != null)
                                            colourIndex = place1.colourIndex.intValue();
                                        if (colourIndex < 0)
                                            colourIndex = 0;
                                        drawables = app.colorHelper.drawables;
                                        if (colourIndex >= drawables.length)
                                            colourIndex = 0;
                                        app.setBackgroundCompat(textView1, drawables[colourIndex]);
                                        ToggleButton toggle = (ToggleButton) layout2.findViewById(R.id.tbPlace);
                                        app.setPlaceLeftDrawable(toggle, place1.label);
                                        app.setToggleText(toggle, place1.enabled);
                                        // The toggle carries its PlaceRow and the row layout
                                        // carries the toggle; the click handlers read the place
                                        // back only through getTag, so both tags must be set.
                                        toggle.setTag(place1);
                                        textView.setTag(toggle);
                                        toggle.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ToggleButton tb = (ToggleButton) v;
                                                BillingModule.PlaceTable.PlaceRow selected = (BillingModule.PlaceTable.PlaceRow) tb.getTag();
                                                place.setCurrentPlace(selected.placeId, false);
                                                place.selectedItem = selected;
                                                tb.setChecked(place.endTime.longValue() == place.homePlaceId.longValue());
                                                place.renderMenuButtons();
                                                if (place.canGotoPlace) {
                                                    if (place.toggleB.getVisibility() == View.VISIBLE)
                                                        place.toggleB.performClick();
                                                } else {
                                                    new com.torrenia.mobility.levmobility.PlaceMenuDialog(app.mainActivity, pageOwner);
                                                }
                                            }
                                        });
                                        toggle.setOnLongClickListener(new View.OnLongClickListener() {
                                            @Override
                                            public boolean onLongClick(View v) {
                                                ToggleButton tb = (ToggleButton) v;
                                                // Unchecks, selects, then rechecks, so a
                                                // long-pressed toggle always ends up checked;
                                                // returning true consumes the press so no normal
                                                // click follows.
                                                tb.setChecked(false);
                                                BillingModule.PlaceTable.PlaceRow selected = (BillingModule.PlaceTable.PlaceRow) tb.getTag();
                                                if (selected != null && selected.placeId != null) {
                                                    place.selectPlace(selected.placeId);
                                                }
                                                tb.setChecked(true);
                                                return true;
                                            }
                                        });
                                        // Only the group's home place starts checked.
                                        toggle.setChecked(place1.placeId.longValue() == place.homePlaceId.longValue());
                                        groupHeader.setViewWidth(toggle, textWidth);

                                        // Stops early if the cursor runs out before reaching count
                                        // rows.
                                        if (!placeResult.moveToNext()) {
                                            break;
                                        }
                                    }
                                    place.gridFirst.setTag(null);
                                    for (int i = 0; i < count; i++) {
                                        place.gridFirst.getChildAt(i).invalidate();
                                    }
                                    place.gridFirst.invalidate();
                                    place.refreshSelection();
                                    place.selectPlace(place.homePlaceId);
                                }

                            } catch (Exception ex) {
                                app.logError(tag + "vroot.post.run inner: ", ex, null);
                            }
                        }
                        catch (Exception ex) {
                            app.logError(tag + "vroot.post.run: ", ex, null);
                        }
                    }
                });

            }
        } catch (Exception ex) {
            app.logError(tag, ex, null);
        }

    }

	/**
	 * Always opens the SMS composer with no recipient so the user chooses one; linkTime must be
	 * non-null. Does nothing when the link has no code.
	 */
	public void publishGroupLinkBySms(BillingModule.GroupLinkTable.GroupLinkInfo link, boolean manual) {
        final String tag = "TabPageGroup" + ".PublishGroupLinkBySMS: ";
        if (link.linkCode == null)
            return;
        try {
            String text = String.format(resources.getString(R.string.linkgroup_susbscribe_instructions),
                    groupInfo.description,
                    link.linkCode,
                    dateFormatter.formatTimestampPattern(link.linkTime.longValue(), "HH:mm z"));

            Intent emailIntent = new Intent(Intent.ACTION_VIEW);
            // Recipient is left empty so the user chooses one.
            emailIntent.setData(Uri.parse("smsto:" + ""));
            emailIntent.putExtra("sms_body", text);
            app.mainActivity.startActivity(emailIntent);
        }
        catch (Exception e1) {
            app.logError(tag, e1, null);
        }
	}

	/**
	 * Shows the last sync time in the story toggle and the main GPS toggle; with no sync yet the
	 * time reads "??:??" and the colour comes from a duration of 0.
	 */
	public void redrawGroupHeader() {
        final String tag;
        final int color;
        String text;
        tag = String.format("%s.RedrawGroupHeader: ", "TabPageGroup");
        try {
            if (lastSyncTime != null) {
                text = resources.getString(R.string.story_sync) + "\n"
                        + dateFormatter.formatDateTimeShort(lastSyncTime, "??:??");
                color = app.getStatusForDuration(lastSyncTime);
            } else {
                text = resources.getString(R.string.story_sync) + "\n??:??";
                color = app.getStatusForDuration(0L);
            }
            final String text2 = text;
			rootView.post(new Runnable() {
				@Override
				public void run() {
		        	if (app.mainActivity == null)
		        		return;
					try {
                        headerStoryToggle.setTextColor(color);
                        // Only the unchecked text is set; the checked text is left as it was.
                        headerStoryToggle.setTextOff(text2);

						app.mainActivity.gpsToggle.setTextColor(color);
						app.mainActivity.gpsToggle.setTextOff(text2);
					} catch (Exception ex) {
						app.logError(tag + "vroot.post.run: ", ex, null);
					}
				}
			});
        } catch (Exception ex) {
            app.logError(tag, ex, null);
        }
    }

	/**
	 * Builds the section title and toggles the section's views on the UI thread.
	 */
	public final void redrawStoryHeader() {
		final String tag;
		tag = String.format("%s.RedrawStoryHeader: ", "TabPageGroup");
		try {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        final GroupPageHolder.FilterState sec = groupHeader.labelsSection;
                        // The base title depends on app.isFailed.
                        String title = resources.getString(app.isFailed ? R.string.section_diary : R.string.section_story);
                        // Counts appear only once app.isDone is set, e.g. 12 events with 3
                        // filtered gives "Story (3/12)", and with none filtered "Story (12)".
                        if (sec.eventCount > 0 && app.isDone) {
                        	if (sec.filteredCount > 0)
                        		title = String.format(app.numberLocale, "%s (%d/%d)", title, sec.filteredCount, sec.eventCount);
                            else
                            	title = String.format(app.numberLocale, "%s (%d)", title, sec.eventCount);
                        }
                        // The two branches set opposite visibility on the same views; keep them
                        // mirrored when adding a view.
                        if (sec.eventCount > 0) {

	                        sec.filterNewToggle.setChecked(true);
	                        sec.filterNewToggle.setVisibility(View.GONE);
	                        sec.showAllToggle.setVisibility(View.GONE);
	                        sec.showToggle.setVisibility(View.VISIBLE);
	                        sec.ackAllToggle.setVisibility(View.VISIBLE);
	                        sec.filterLayout.setVisibility(View.GONE);
	                        sec.filterByLayout.setVisibility(View.GONE);
	                        sec.filterToggle.setVisibility(View.GONE);
	                        sec.filtersLayout.setVisibility(View.GONE);
	                        sec.listView.setVisibility(View.GONE);
	                        if (sec.filteredCount > 0)
                            	sec.filtered = true;
                            else
                            	sec.filtered = false;
	                        sec.visible = true;

                        } else {
                        	sec.filtered = false;
                        	sec.visible = false;

                            sec.filterNewToggle.setChecked(false);
                            sec.filterNewToggle.setVisibility(View.GONE);
                            sec.showAllToggle.setVisibility(View.GONE);
                            sec.showToggle.setVisibility(View.GONE);
                            sec.ackAllToggle.setVisibility(View.GONE);
                            sec.filterLayout.setVisibility(View.VISIBLE);
                            sec.filterByLayout.setVisibility(View.VISIBLE);
                            sec.filterToggle.setVisibility(View.VISIBLE);
                            sec.filtersLayout.setVisibility(View.VISIBLE);
                            sec.listView.setVisibility(View.VISIBLE);

                            // With no events, the title falls back to totalCount.
                            if (sec.totalCount > 0 && app.isDone)
                            	title = String.format(app.numberLocale, "%s (%d)", title, sec.totalCount);
                        }
                        // The same title goes to all five labels and sec.title before
                        // refreshHeader runs.
                        sec.openTitle.setText(title);
                        sec.closedTitle.setText(title);
                        sec.detailTitle.setText(title);
                        sec.filterTitle.setText(title);
                        sec.listTitle.setText(title);
                        sec.title = title;
                        sec.refreshHeader();

                        // Runs last, after the section title and counts are set.
                        updateMyGroupHeader();

                    } catch (Exception ex) {
                        app.logError(tag + "vroot.post.run: ", ex, null);
                    }
                }
            });
		} catch (Exception ex) {
			app.logError(tag, ex, null);
		}
    }

}
