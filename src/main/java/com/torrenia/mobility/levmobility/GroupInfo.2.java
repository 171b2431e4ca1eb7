package com.torrenia.mobility.levmobility;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.torrenia.mobility.trustedelderlycare.R;
import database.ItemRecords;
import database.ListItems;
import database.MemberCursorReader;
import database.StoryEventTable;
import app.database.DateUtils;

/**
 * Each record method below follows one pattern: it builds an event with newStoryEvent for this
 * group, sets a numeric eventType and its fields, then saves it. A null event means nothing is
 * recorded. Any exception is logged, not rethrown, so callers never learn whether the save
 * happened.
 */
public class GroupInfo extends androidx.fragment.app.o_2 {

    private static final String TAG = "TabPageGroup";
    public Lev_ThisApplication app;
    public Resources resources;
    public DateUtils dateFormatter;
    public boolean hasStories;

    public ToggleButton groupToggle;
    public ToggleButton selectedHeaderButton;
    public TextView groupBadgeOff;
    public LevActivity_Main.MobilityGroup groupInfo;

    public Long lastLoadTime;
    public Long lastFetchTime;
    public Long lastRefreshTime;
    public Long lastSyncStamp;
    public Long lastUpdateTime;
    public Long cancelTime;
    public boolean isCancelled;

    public void recordActivityReport(String code, String comment) {
        String ctag = String.format("%s.InsertActivityReportStoryEvent: ", TAG);
        try {
            StoryEventTable.StoryEvent storyEvent =
                    newStoryEvent(groupInfo, null, null);
            if(storyEvent != null) {
                storyEvent.eventType = 154L;
                storyEvent.text = code;
                // A null comment leaves detail as newStoryEvent set it. The code itself becomes
                // the text unformatted, unlike the emoji and goto events.
                if(comment != null) storyEvent.detail = comment;
                app.database.storyEvents.save(storyEvent, true);
            }
        } catch (Exception e) {
            app.logError(ctag, e, null);
        }
    }

    public void recordEmoji(final String emoji) {
        String ctag = String.format("%s.InsertEmojiStoryEvent: ", TAG);
        try {
            StoryEventTable.StoryEvent storyEvent =
                    newStoryEvent(groupInfo, null, null);
            if(storyEvent != null) {
                storyEvent.detail = emoji;
                storyEvent.eventType = 120L;
                storyEvent.text = app.formatStoryEventText(storyEvent);
                // The event is saved before the member record changes. If the save throws, the
                // pending task is not set. If ownRecord is null, the event is already stored when
                // the exception is logged.
                app.database.storyEvents.save(storyEvent, true);
                MemberCursorReader.MemberRecord meRecord =
                        groupInfo.tabPage.groupHeader.detail.ownRecord;
                meRecord.pendingTask = emoji;
                // Clearing selectedToggle makes the emoji the member's only pending choice.
                meRecord.selectedToggle = null;
                app.database.tasks.save(meRecord);
            }
        } catch (Exception e) {
            app.logError(ctag, e, null);
        }
    }

    public void recordGoto(Long gotoId, String gotoName, Long gotoTime) {
        String ctag = String.format("%s.InsertGotoStoryEvent: ", TAG);
        try {
            StoryEventTable.StoryEvent storyEvent =
                    newStoryEvent(groupInfo, null, null);
            if(storyEvent != null) {
                storyEvent.gotoId = gotoId;
                storyEvent.gotoName = gotoName;
                storyEvent.secondaryTime = gotoTime;
                storyEvent.eventType = 126L;
                storyEvent.text =  app.formatStoryEventText(storyEvent);
                app.database.storyEvents.save(storyEvent, true);
            }
        } catch (Exception e) {
            app.logError(ctag, e, null);
        }
    }

    public void recordMessage(final String text, final String comment,
                        final String messageSubject, final String messageBody,
                        String messageExtra, Long eventTime, Long eventTimeEx) {
        String ctag = String.format("%s.InsertMessageStoryEvent: ", TAG);
        try {
            StoryEventTable
                    .StoryEvent storyEvent = newStoryEvent(groupInfo, eventTime, eventTimeEx);
            if(storyEvent != null) {
                storyEvent.detail = comment;
                storyEvent.messageSubject = messageSubject;
                storyEvent.eventType = 121L;
                storyEvent.text = text;
                // Body and extra are only overwritten when given, so a null keeps whatever
                // newStoryEvent put there.
                if (messageBody != null) {
                    storyEvent.messageBody = messageBody;
                }
                if (messageExtra != null) {
                    storyEvent.messageExtra = messageExtra;
                    // messageKey is the first character's code, e.g. "A..." gives 65. An empty
                    // messageExtra makes charAt(0) throw; the catch logs it and no event is saved.
                    storyEvent.messageKey = (long) messageExtra.charAt(0);
                }
                app.database.storyEvents.save(storyEvent, true);
            }
        } catch (Exception e) {
            app.logError(ctag, e, null);
        }
    }

    public void recordObjectMemberInfoMessage(Long objId, String objName, final String text,
                                            final String comment, final String messageSubtext,
                                            final String messageBody, String messageExtra,
                                            Long localId, Long recepientId) {
        String ctag = String.format("%s.InsertObjectMemberInfoMessageStoryEvent: ", TAG);
        try {
            StoryEventTable
                    .StoryEvent storyEvent = newStoryEvent(groupInfo, localId, recepientId);
            if (storyEvent != null) {
                storyEvent.objectId = objId;
                storyEvent.objectName = objName;
                storyEvent.detail = comment;
                storyEvent.messageSubject = messageSubtext;
                storyEvent.eventType = 191L;
                storyEvent.text = text;
                if (messageBody != null) {
                    storyEvent.messageBody = messageBody;
                }
                if (messageExtra != null) {
                    storyEvent.messageExtra = messageExtra;
                    // Same key rule as recordMessage: first char code, and an empty string throws
                    // before the save.
                    storyEvent.messageKey = (long) messageExtra.charAt(0);
                }
                app.database.storyEvents.save(storyEvent, true);
            }
        } catch (Exception e) {
            app.logError(ctag, e, null);
        }
    }

    public void recordSensorReport(Long objectId, String objectName, final String text,
                                      final String infoText, final String messageSubject,
                                      final String messageBody, Long localId, Long recepientId) {
        String ctag = String.format("%s.InsertSensorReportStoryEvent: ", TAG);
        try {
            StoryEventTable.StoryEvent storyEvent =
                    newStoryEvent(groupInfo, null, null);
            if(storyEvent != null) {
                storyEvent.objectId = objectId;
                storyEvent.objectName = objectName;
                // The caller's messageSubject is stored as detail and the subject field is
                // cleared, while infoText becomes the body.
                storyEvent.detail = messageSubject;
                storyEvent.messageSubject = null;
                storyEvent.eventType = 155L;
                storyEvent.text = text;
                storyEvent.messageBody = infoText;
                app.database.storyEvents.save(storyEvent, true);
            }
        } catch (Exception e) {
            app.logError(ctag, e, null);
        }
    }

    public void recordTaskAction(int eventType, ItemRecords.TaskData data, ListItems.DialogItem item) {
        String ctag = String.format("%s.InsertTaskActionStoryEvent: ", TAG);
        try {
            StoryEventTable.StoryEvent storyEvent =
                    newStoryEvent(groupInfo, null, null);
            if(storyEvent != null) {
                storyEvent.taskId = data.taskId;
                storyEvent.detail = data.taskTitle;
                storyEvent.secondaryTime = data.taskTime;
                String text = null;
                storyEvent.eventType = (long) eventType;
                // Event types labelled from a dialog item record nothing when no item is given
                switch (eventType) {
                    case 201:
                    case 202:
                    case 203:
                    case 221:
                    case 222:
                        // These types mark the task open without needing a dialog item, so they
                        // are saved even when item is null.
                        storyEvent.taskOpen = true;
                        break;

                    case 231:
                        if (item == null) return;
                        text = item.formatLabel(item.sourceH);
                        storyEvent.taskAction = item.valueV;
                        storyEvent.taskOpen = false;
                        break;

                    case 232:
                        if (item == null) return;
                        text = item.formatLabel(item.titleKey);
                        storyEvent.taskAction = item.valueU;
                        storyEvent.taskOpen = true;
                        break;

                    case 234:
                        if (item == null) return;
                        text = item.formatLabel(item.sourceK);
                        storyEvent.taskAction = item.valueX;
                        storyEvent.taskOpen = false;
                        break;

                    case 235:
                        if (item == null) return;
                        text = item.formatLabel(item.sourceL);
                        storyEvent.taskAction = item.valueY;
                        storyEvent.taskOpen = false;
                        break;

                    case 236:
                        if (item == null) return;
                        text = item.formatLabel(item.sourceM);
                        storyEvent.taskAction = item.valueZ;
                        storyEvent.taskOpen = false;
                        break;

                    case 237:
                        if (item == null) return;
                        text = item.formatLabel(item.sourceN);
                        storyEvent.taskAction = item.valueA;
                        storyEvent.taskOpen = false;
                        break;

                    case 251:
                        if (item == null) return;
                        text = item.formatLabel(item.sourceP);
                        storyEvent.messageExtra = item.extraU;
                        storyEvent.messageSubject = item.extraV;
                        storyEvent.taskAction = item.extraC;
                        storyEvent.taskOpen = false;
                        break;

                    case 253:
                        if (item == null) return;
                        text = item.formatLabel(item.sourceR);
                        storyEvent.messageBody = item.extraX;
                        storyEvent.taskAction = item.extraE;
                        storyEvent.taskOpen = false;
                        break;

                    case 254:
                        if (item == null) return;
                        text = item.formatLabel(item.sourceS);
                        storyEvent.taskOwner = item.extraXS;
                        storyEvent.taskAction = item.extraF;
                        storyEvent.taskOpen = false;
                        break;

                    case 255:
                        if (item == null) return;
                        text = item.formatLabel(item.sourceT);
                        storyEvent.taskOwnerName = item.extraY;
                        storyEvent.taskAction = item.extraG;
                        storyEvent.taskOpen = false;
                        break;
                }
                // newLine must be taken from the label before text is reused for the header line
                // below. When no case set a label, including unlisted event types, the label part
                // stays empty.
                String newLine = (text == null) ? "" : String.format("\n%s", text);

                text = "";
                boolean objectNameEmpty;
                // Without a dialog item, the owner fields come from the task data and groupId is
                // left as newStoryEvent set it. With an item, they come from the item, except
                // ownerId, which always comes from the data.
                if (item == null) {
                    storyEvent.ownerId = data.ownerId;
                    storyEvent.label = data.ownerName;
                    storyEvent.shortLabel = data.ownerName;
                    storyEvent.date = data.ownerDate;
                    storyEvent.count = data.ownerKind;
                    storyEvent.objectId = data.ownerRef;
                    storyEvent.objectName = data.ownerLabel;
                    storyEvent.startTime = data.ownerCount;
                    storyEvent.endTime = data.ownerOrder;
                    // The header uses the object name if it is non-empty, else the date or
                    // headline, else nothing.
                    objectNameEmpty = (storyEvent.objectName == null)
                            || ((storyEvent.objectName.length() <= 0));
                    if (objectNameEmpty) {
                        if (data.ownerDate != null)
                            text = String.format("%s\n", data.ownerDate);
                    } else text = String.format("%s\n", storyEvent.objectName);
                } else {
                    storyEvent.ownerId = data.ownerId;
                    storyEvent.groupId = item.groupId;
                    storyEvent.label = item.label;
                    storyEvent.shortLabel = item.label;
                    storyEvent.date = item.headline;
                    storyEvent.count = item.kind;
                    storyEvent.objectId = item.ref;
                    storyEvent.objectName = item.subtitle;
                    storyEvent.startTime = item.startTime;
                    storyEvent.endTime = item.endTime;
                    objectNameEmpty = (storyEvent.objectName == null)
                            || ((storyEvent.objectName.length() <= 0));
                    if (objectNameEmpty) {
                        if (item.headline != null)
                            text = String.format("%s\n", item.headline);
                    } else text = String.format("%s\n", storyEvent.objectName);
                }

                // The stored text is the header line, then the task id, then the optional label.
                // For example, objectName "Kitchen", taskId 42 and label "Done" give
                // "Kitchen\n42\nDone". With no object name and no date, it starts directly with
                // the id.
                storyEvent.text = String.format("%s%s%s", text, data.taskId, newLine);
                app.database.storyEvents.save(storyEvent, true);
            }
        } catch (Exception e) {
            app.logError(ctag, e, null);
        }
    }

    public void inviteMemberByEmail(MemberCursorReader.MemberRecord member){
        String ctag = TAG + ".InviteMemberByEmail: ";
        // With no invite code, there is nothing to send, so no mail screen opens.
        if(member.inviteCode == null) return;
        try {
            Intent pickerIntent = new Intent();
            pickerIntent.setAction(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps.
            pickerIntent.setData(Uri.parse("mailto:"));

            String[] addresses = null;
            String emailAddress = member.email;
            // A missing, empty or "+" address leaves the recipient blank for the user to fill in.
            if((emailAddress != null) && (emailAddress.length() > 0) && !member.email.equals("+"))
                addresses = new String[]{member.email};
            String sub1 = resources.getString(
                    R.string.member_invite_by_email_subject);
            String sub2 = resources.getString(
                    R.string.member_join_instructions1);
            sub2 = String.format(sub2, resources.getString(R.string.app_name));
            String sub3 = resources.getString(
                    R.string.member_join_instructions2a_code);
            // inviteCodeFormat receives two arguments: the instruction text and the code.
            sub3 = String.format(app.inviteCodeFormat, sub3, member.inviteCode);
            String sub4 = resources.getString(R.string.yesno_expires);
            // expiresAt must be set. A null here throws and is logged, and no mail screen opens.
            String sub5 = dateFormatter.formatTimestampPattern(
                    member.expiresAt.longValue(), "EEE HH:mm z");
            // Body layout: instructions, the code line, a blank line, then the expiry label and
            // time on one line.
            String longMess = String.format("%s\n%s\n\n%s %s", sub2, sub3, sub4, sub5);

            if (addresses != null)
                pickerIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
            pickerIntent.putExtra(Intent.EXTRA_SUBJECT, sub1);
            pickerIntent.putExtra(Intent.EXTRA_TEXT, longMess);

            // If no app handles the intent, startActivity throws ActivityNotFoundException, which
            // is only logged.
            app.mainActivity.startActivity(pickerIntent);
        } catch (Exception e) {
            app.logError(ctag, e, null);
        }
    }

}
