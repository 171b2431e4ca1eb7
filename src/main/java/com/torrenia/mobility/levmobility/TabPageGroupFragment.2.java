package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import com.torrenia.mobility.trustedelderlycare.R;
import app.database.DateUtils;

/**
 * Fragment for one group tab page. It holds page state and binds the group header highlights and
 * story event rows.
 */
public class TabPageGroupFragment extends Fragment {
    public GroupSectionRenderer groupHeader;
    public LevActivity_Main.MobilityGroup groupInfo;
    public int pageIndex;
    public boolean active = true;
    public int refreshCounter = 0;
    public int tickCounter = 0;
    public Long cancelTime = null;
    public Long lastRefreshTime = null;
    public Long themeColour = null;
    public Long startTime;
    public Long endTime;
    public Long lastUpdateTime;
    public ToggleButton costToggle;
    public Runnable refreshRunnable;
    public BillingModule.DataTable.DataRecord selectedRecord;
    public boolean blocking;
    public boolean isDragging;
    public boolean isAttached;
    public boolean isEditing;
    public boolean destroyed;
    public final Runnable tickRunnable;
    public boolean isCancelled;
    public boolean isRefreshing;
    public Runnable pendingRunnable;
    public boolean isPaused;
    public boolean isLoaded;
    public Context context;
    public Resources resources;
    public Lev_ThisApplication app;
    public DateUtils dateFormatter;
    public int pageMode;
    public String currentTag;
    public View rootView;
    public ToggleButton groupToggle;
    public ToggleButton memberToggle;
    public LinearLayout buttonRow;
    public LinearLayout groupLayout;
    public LinearLayout headerLayout;
    public NestedScrollView scrollView;

    /**
     * Returns at once without a main activity. Otherwise the update is posted to run on the UI
     * thread, and exceptions are logged rather than thrown.
     */
    public void refreshGroupHighlight() {
        String tag = String.format("%s.renderMyMobilityGroup: ", "TabPageGroup");
        try {
            if (app.mainActivity == null) {
                return;
            }
            // Update the tab highlights on the UI thread
            rootView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Checked again because the runnable runs later on the UI thread, and
                            // the activity can be gone by then.
                            if (app.mainActivity == null) {
                                return;
                            }
                            // Update member header
                            updateMyGroupHeader();
                            // Update the group tab button
                            if (app.mainActivity.currentPage >= app.mainActivity.lastPageIndex) {
                                int menu = app.mainActivity.currentMenuState;
                                // At or past lastPageIndex there is no following group page, so
                                // this button gets the window background and the add-house icon.
                                groupLayout.setBackgroundColor(app.colorHelper.windowBackgroundColor);
                                groupLayout.setVisibility(View.GONE);
                                setTopDrawable(costToggle, app.colorHelper.house2AddDrawable24);
                            } else if (app.mainActivity.currentPage + 1 >= app.mainActivity.firstGroupIndex) {
                                // The next page is a group tab
                                TabPageGroupFragment frag = (TabPageGroupFragment) app.mainActivity.pagerAdapter.getFragment(app.mainActivity.currentPage + 1);
                                // The neighbour's themeColour is a Long that can still be null;
                                // intValue then throws, and the catch below skips every remaining
                                // step, including the alert refresh.
                                groupLayout.setBackgroundColor(frag.themeColour.intValue());
                                groupLayout.setVisibility(View.GONE);
                                // Select the drawable based on if the user is the owner of the group
                                if (frag.groupInfo.isOwner)
                                    setTopDrawable(costToggle, app.colorHelper.house1Drawable24);
                                else
                                    setTopDrawable(costToggle, app.colorHelper.house2Drawable24);
                            }
                            // Update the member tab button
                            if (app.mainActivity.currentPage >= app.mainActivity.firstGroupIndex) {
                                // Check if the previous page is also a group tab
                                if (app.mainActivity.currentPage - 1 >= app.mainActivity.firstGroupIndex && app.mainActivity.currentPage -1 < app.mainActivity.lastPageIndex) {
                                    // The previous page counts as a group page only when its index
                                    // is in [firstGroupIndex, lastPageIndex). Its button takes
                                    // this page's colour and this group's ownership icon.
                                    TabPageGroupFragment frag = (TabPageGroupFragment) app.mainActivity.pagerAdapter.getFragment(app.mainActivity.currentPage - 1);
                                    frag.groupLayout.setBackgroundColor(themeColour.intValue());
                                    frag.groupLayout.setVisibility(View.GONE);
                                    // Select the drawable based on if the user is the owner of the group
                                    if (groupInfo.isOwner)
                                        setTopDrawable(frag.costToggle, app.colorHelper.house1Drawable24);
                                    else
                                        setTopDrawable(frag.costToggle, app.colorHelper.house2Drawable24);
                                }
                                // Then check if the previous page is the Menu tab
                                else if (app.mainActivity.currentPage - 1 == app.mainActivity.currentMenuState) {
                                    // When the previous index equals currentMenuState, the menu
                                    // tab's layout takes this group's colour and ownership icon.
                                    app.eventManager.menuLayout.setBackgroundColor(themeColour.intValue());
                                    app.eventManager.menuLayout.setVisibility(View.GONE);
                                    if (groupInfo.isOwner) {
                                        setTopDrawable(app.eventManager.menuToggle, app.colorHelper.house1Drawable24);
                                    } else {
                                        setTopDrawable(app.eventManager.menuToggle, app.colorHelper.house2Drawable24);
                                    }
                                }
                            }

                            // Refresh the alert section
                            groupHeader.alertSection.refreshSelection();
                            // The selection is refreshed first, then the home place is selected.
                            groupHeader.alertSection.selectPlace(groupHeader.alertSection.homePlaceId);
                        } catch (Exception ex) {
                            app.logError(tag.concat("vroot.post.run: "), ex, null);
                        }
                    }
                }
            );
        }
        catch (Exception ex) {
            app.logError(tag, ex, null);
        }
    }

    /**
     * Fills one story event row and returns whether the event belongs to this group. Each element
     * is reset before it is filled, so a view bound earlier keeps no stale content. Errors are
     * logged and the current ourGroup value is still returned.
     */
    public boolean bindStoryEvent(View vEvent, BillingModule.StoryEventTable.StoryEvent evt,  int eventIndex) {
        // Final so the click listeners below can capture the event and write back to it.
        final BillingModule.StoryEventTable.StoryEvent event = evt;
        String tag = String.format("%s.renderStoryEvent: ", "TabPageGroup");
        // Stays true unless the event has both a source and a target group and the target differs
        // from currentGroupId.
        boolean ourGroup = true;
        try {
            TextView eventTime = vEvent.findViewById(R.id.txtEventTime);
            // Time is shown as a 24-hour value, for example 14:05.
            eventTime.setText(String.format("%s", dateFormatter.formatWithPattern(event.eventTime,"HH:mm")));
            setStartDrawable(eventTime, null);

            // Reset the group link layout
            LinearLayout llGroupLinkInclude = vEvent.findViewById(R.id.llGroupLinkInclude);
            // Views added by an earlier binding are removed before the row is reused.
            llGroupLinkInclude.removeAllViews();
            llGroupLinkInclude.setVisibility(View.GONE);

            // Member image or avatar
            ImageView imgMember = vEvent.findViewById(R.id.imgMember);
            ImageView imgMemberPhoto = vEvent.findViewById(R.id.imgMemberPhoto);
            // Group image
            TextView txtGroupArrowTo = vEvent.findViewById(R.id.txtGroupArrowTo);
            TextView txtGroupArrowFrom = vEvent.findViewById(R.id.txtGroupArrowFrom);
            ImageView imgGroupImage = vEvent.findViewById(R.id.imgGroupImage);
            RelativeLayout rlGroupImage = vEvent.findViewById(R.id.rlGroupImage);
            // Hide all event member elements first
            imgMember.setVisibility(View.GONE);
            imgMemberPhoto.setVisibility(View.GONE);
            rlGroupImage.setVisibility(View.GONE);
            txtGroupArrowTo.setVisibility(View.GONE);
            txtGroupArrowFrom.setVisibility(View.GONE);
            // Show the group image and arrow when the event has a source and a target group
            if (event.sourceGroupId != null) {
                // With a source but no target group, nothing is shown and the event still counts
                // as ours.
                if (event.targetGroupId != null) {
                    // A null currentGroupId never equals a set targetGroupId, so such events count
                    // as another group's.
                    if (!event.targetGroupId.equals(event.currentGroupId)) {
                        ourGroup = false;
                        imgGroupImage.setImageDrawable(getGroupImageDrawable(event, eventIndex, R.drawable.blank24));
                        rlGroupImage.setVisibility(View.VISIBLE);
                        // Show receive arrowhead
                        txtGroupArrowTo.setVisibility(View.GONE);
                        txtGroupArrowFrom.setVisibility(View.VISIBLE);
                    } else {
                        imgGroupImage.setImageDrawable(getGroupImageDrawable(event, eventIndex, R.drawable.blank24));
                        rlGroupImage.setVisibility(View.VISIBLE);
                        txtGroupArrowTo.setVisibility(View.VISIBLE);
                        txtGroupArrowFrom.setVisibility(View.GONE);
                    }
                }
            } else {
                rlGroupImage.setVisibility(View.GONE);
                txtGroupArrowTo.setVisibility(View.GONE);
                txtGroupArrowFrom.setVisibility(View.GONE);
            }
            // Member avatars show only for this group's events; other groups' events show the
            // group image instead.
            if (ourGroup) {
                if (event.memberPhoto == null) {
                    // Pick an avatar icon from the member name
                    String iconName = "group32";
                    // Types 191 and 155 take the avatar from alternateName, not memberName.
                    if (event.eventType == 191 || event.eventType == 155) {
                        if (event.alternateName != null)
                            iconName = app.colorHelper.getAlphanumIconName(event.alternateName);
                        else
                            iconName = "user_32";
                    }
                    else {
                        if (event.memberName != null) {
                            iconName = app.colorHelper.getAlphanumIconName(event.memberName);
                        }
                        else {
                            // Without a member name, types 200 to 299 get the group icon and type
                            // 121 gets hexIconDetail.
                            if (event.eventType >= 200 && event.eventType <= 299)
                                iconName = "group32";
                            else if (event.eventType == 121)
                                iconName = app.colorHelper.hexIconDetail;
                            else
                                iconName = "user_32";
                        }
                    }
                    imgMember.setImageDrawable(getMemberAvatar(event, iconName));
                    imgMember.setVisibility(View.VISIBLE);
                    imgMemberPhoto.setVisibility(View.GONE);
                } else {
                    imgMember.setVisibility(View.GONE);
                    imgMemberPhoto.setVisibility(View.VISIBLE);
                    imgMemberPhoto.setImageDrawable(getMemberPhotoAvatar(event));
                }
            }

            // Event actor image or avatar
            LinearLayout llEventActorHParent = vEvent.findViewById(R.id.llEventActorHParent);
            llEventActorHParent.setVisibility(View.VISIBLE);
            LinearLayout llEventActorVParent = vEvent.findViewById(R.id.llEventActorVParent);
            llEventActorVParent.setVisibility(View.VISIBLE);
            // In landscape put the actor layout in the horizontal layout
            RelativeLayout rlEventActor = vEvent.findViewById(R.id.rlEventActor);
            rlEventActor.setVisibility(View.GONE);
            // addView throws if the child already has a parent, so both parents are emptied before
            // rlEventActor is moved into the horizontal layout.
            if (app.isLandscapeSetting()) {
                llEventActorHParent.removeAllViews();
                llEventActorVParent.removeAllViews();
                llEventActorHParent.addView(rlEventActor);
            }
            TextView txtEventActor = vEvent.findViewById(R.id.txtEventActor);
            ImageView imgActorMember = vEvent.findViewById(R.id.imgActorMember);
            ImageView imgActorMemberPhoto = vEvent.findViewById(R.id.imgActorMemberPhoto);
            imgActorMember.setVisibility(View.GONE);
            imgActorMemberPhoto.setVisibility(View.GONE);
            // Longs are compared through longValue so equal ids in different Long objects still
            // match; the actor block shows only when both ids are set and differ.
            if (event.actorId != null && event.viewerId != null && event.actorId.longValue() != event.viewerId.longValue()) {
                rlEventActor.setVisibility(View.VISIBLE);
                String actorText;
                // Types 201 to 203 use the actor label; all others use the posted-by label. Both
                // show memberName.
                switch (event.eventType.intValue()) {
                    case 201:
                    case 202:
                    case 203:
                        actorText = String.format("%s\n%s", resources.getString(R.string.story_event_actor), event.memberName);
                        break;
                    default:
                        actorText = String.format("%s\n%s", resources.getString(R.string.story_event_posted_by), event.memberName);
                        break;
                }
                txtEventActor.setText(actorText);
                setStartDrawable(txtEventActor, null);
                if (event.actorPhoto == null) {
                    // Pick an avatar icon from the member name
                    String iconName = "group32";
                    if (event.memberName == null) {
                        if (event.eventType >= 200 && event.eventType <= 299)
                            iconName = "group32";
                        else if (event.eventType == 121)
                            iconName = app.colorHelper.hexIconDetail;
                        else
                            iconName = "user_32";
                    }
                    else {
                        iconName = app.colorHelper.getAlphanumIconName(event.memberName);
                    }
                    imgActorMember.setImageDrawable(getActorAvatar(event, iconName));
                    imgActorMember.setVisibility(View.VISIBLE);
                    imgActorMemberPhoto.setVisibility(View.GONE);
                } else {
                    imgActorMember.setVisibility(View.GONE);
                    imgActorMemberPhoto.setVisibility(View.VISIBLE);
                    imgActorMemberPhoto.setImageDrawable(getActorPhotoAvatar(event));
                }
            }
            // Event type is not displayed
            TextView txtEventType = vEvent.findViewById(R.id.txtEventType);
            txtEventType.setVisibility(View.GONE);

            // Working on event image
            LinearLayout llMessagePhotoBig = vEvent.findViewById(R.id.llMessagePhotoBig);
            llMessagePhotoBig.setVisibility(View.GONE);
            ImageView imgMessagePhoto = vEvent.findViewById(R.id.imgMessagePhoto);
            imgMessagePhoto.setVisibility(View.GONE);
            ImageView imgMessagePhotoBig = vEvent.findViewById(R.id.imgMessagePhotoBig);
            imgMessagePhotoBig.setTag(null);
            imgMessagePhotoBig.setImageBitmap(null);
            ImageView imgMessagePaintBig = vEvent.findViewById(R.id.imgMessagePaintBig);
            imgMessagePaintBig.setTag(null);
            imgMessagePaintBig.setImageBitmap(null);
            // Unboxing throws if eventType is null; the outer catch then logs it and leaves the
            // rest of the row unbound.
            final int eventType = event.eventType.intValue();
            if (eventType == 121
                    || eventType == 251
                    || eventType == 155
                    || eventType == 191
            ) {
                // Get local copy of image string
                String imgString64;
                // Type 251 keeps its image in imageDataAlt, not imageData.
                if (eventType == 251)
                    imgString64 = event.imageDataAlt;
                else
                    imgString64 = event.imageData;

                // Get local copy of paint string
                String paintString64 = event.paintData;

                // Handle null strings
                if (imgString64 == null) imgString64 = "";
                if (paintString64 == null) paintString64 = "";

                // Strings of 100 characters or less are treated as no image
                if (imgString64.length() <= 100 && paintString64.length() <= 100) {
                    imgMessagePhoto.setVisibility(View.GONE);
                    llMessagePhotoBig.setVisibility(View.GONE);
                }
                else {
                    // Set the imagePanel visibility
                    llMessagePhotoBig.setVisibility(View.VISIBLE);
                    if (imgString64.length() <= 100) {
                        imgMessagePhotoBig.setTag(null);
                        imgMessagePhotoBig.setImageBitmap(null);
                        imgMessagePhoto.setVisibility(View.GONE);
                        imgMessagePhotoBig.setVisibility(View.GONE);
                    }
                    else {
                        imgMessagePhoto.setVisibility(View.GONE);
                        imgMessagePhotoBig.setVisibility(View.VISIBLE);
                        // The tag keeps the base64 string so the rotate handler can read it back.
                        // Photos use photoOptions when scaled to 372 by 372; paint uses null
                        // options.
                        imgMessagePhotoBig.setTag(imgString64);
                        imgMessagePhotoBig.setImageBitmap(
                                app.colorHelper.getScaledBitmap(imgString64, 372, 372, app.colorHelper.photoOptions)
                        );
                    }
                    if (paintString64.length() <= 100) {
                        imgMessagePaintBig.setTag(null);
                        imgMessagePaintBig.setImageBitmap(null);
                        imgMessagePaintBig.setVisibility(View.GONE);
                    }
                    else {
                        imgMessagePaintBig.setVisibility(View.VISIBLE);
                        imgMessagePaintBig.setTag(paintString64);
                        imgMessagePaintBig.setImageBitmap(
                                app.colorHelper.getScaledBitmap(paintString64, 372, 372, null)
                        );
                    }
                }
            }
            TextView txtRotate = vEvent.findViewById(R.id.txtRotate);
            txtRotate.setVisibility(View.VISIBLE);
            // Final copies let the anonymous listeners capture these views.
            final ImageView bigMessageImage = imgMessagePhotoBig;
            final ImageView bigPaintImage = imgMessagePaintBig;
            // The handler reads the strings back from the view tags, so whatever the tags hold at
            // click time is written into the event.
            txtRotate.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            app.colorHelper.rotateImageView(bigMessageImage, true);
                            app.colorHelper.rotateImageView(bigPaintImage, true);
                            // Store the rotated image strings back in the event
                            if (eventType == 251)
                                event.imageDataAlt = (String) bigMessageImage.getTag();
                            else
                                event.imageData = (String) bigMessageImage.getTag();
                            event.paintData = (String) bigPaintImage.getTag();
                            // Check if the database version should also be updated
                            if (event.id != null && event.id > 0) {
                                app.database.storyEventTable.update(event);
                            }
                        }
                    }
            );
            TextView txtViewImage = vEvent.findViewById(R.id.txtViewImage);
            txtViewImage.setVisibility(View.VISIBLE);
            txtViewImage.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The image strings go through colorHelper fields, not the intent; the
                            // extras carry only marker text.
                            Intent intent = new Intent(context, LevActivityFrag_EditImage.class);
                            if (eventType == 251)
                                app.colorHelper.pendingImageString = event.imageDataAlt;
                            else
                                app.colorHelper.pendingImageString = event.imageData;
                            app.colorHelper.pendingPaintString = event.paintData;
                            intent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                            intent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                            intent.putExtra("MyThemeColour", themeColour);
                            app.mainActivity.startActivity(intent);
                        }
                    }
            );

            // Event text
            TextView txtEventText = vEvent.findViewById(R.id.txtEventText);
            String eventText = app.formatStoryEventText(event);
            txtEventText.setText(eventText);
            setTopDrawable(txtEventText, getEventTextDrawable(event));

            ImageView imgEmojiTile = vEvent.findViewById(R.id.imgEmojiTile);
            ImageView imgEmoji = vEvent.findViewById(R.id.imgEmoji);
            // For type 120 and types 200 to 299, imageData is passed to the emoji helpers rather
            // than read as a photo.
            boolean customField = event.eventType == 120 || (event.eventType >= 200 && event.eventType <= 299);
            if (customField) {
                imgEmojiTile.setVisibility(View.VISIBLE);
                imgEmoji.setVisibility(View.VISIBLE);
                imgEmojiTile.setImageDrawable(app.colorHelper.getDrawableEmojiTileIcon(event.imageData));
                imgEmoji.setImageDrawable(app.colorHelper.getDrawableEmojiUnknown(event.imageData));

            } else {
                imgEmojiTile.setVisibility(View.GONE);
                imgEmoji.setVisibility(View.GONE);
            }

            // Event place
            TextView txtEventPlace = vEvent.findViewById(R.id.txtEventPlace);
            if (event.placeId != null) {
                // The default icon is written into the event object itself, not just used for
                // display.
                if (event.placeIcon == null) event.placeIcon = "map_geofence_32";
                // Null, negative or out-of-range indexes fall back to 0 and do not wrap. For
                // example, index 7 with five drawables gives 0.
                int colorIndex = 0;
                if (event.placeIndex != null) colorIndex = event.placeIndex.intValue();
                if (colorIndex < 0) colorIndex = 0;
                if (colorIndex >= app.colorHelper.panelDrawableSet1.length) colorIndex = 0;
                app.setBackgroundCompat(txtEventPlace, app.colorHelper.panelDrawableSet1[colorIndex]);
                switch (event.eventType.intValue()) {
                    // Type 126 puts the exit arrow at the end and the place icon on top; type 115
                    // swaps them. Type 114 matches the default.
                    case 126:
                        setEndDrawable(txtEventPlace, app.colorHelper.placeExitRightDrawable);
                        setTopDrawable(txtEventPlace, app.colorHelper.getDrawablePlaceIcon(event.placeIcon));
                        break;
                    case 115:
                        setEndDrawable(txtEventPlace, app.colorHelper.getDrawablePlaceIcon(event.placeIcon));
                        setTopDrawable(txtEventPlace, app.colorHelper.placeExitRightDrawable);
                        break;
                    case 114:
                        setEndDrawable(txtEventPlace, app.colorHelper.getDrawablePlaceIcon(event.placeIcon));
                        setTopDrawable(txtEventPlace, null);
                        break;
                    default:
                        setEndDrawable(txtEventPlace, app.colorHelper.getDrawablePlaceIcon(event.placeIcon));
                        setTopDrawable(txtEventPlace, null);
                        break;
                }
                txtEventPlace.setVisibility(View.VISIBLE);
            } else {
                setEndDrawable(txtEventPlace, null);
                setTopDrawable(txtEventPlace, null);
                txtEventPlace.setVisibility(View.GONE);
            }

            // Event text line two
            TextView txtEventExtraInfo = vEvent.findViewById(R.id.txtEventExtraInfo);
            // Hidden by default; only types 154, 155, 251, 253, 254 and 255 can show it. Type 154
            // takes its text from imageData.
            txtEventExtraInfo.setVisibility(View.GONE);
            if (event.eventType == 154) {
                if (event.imageData == null) {
                    txtEventExtraInfo.setVisibility(View.GONE);
                } else if (event.imageData.length() <= 0) {
                    txtEventExtraInfo.setVisibility(View.GONE);
                } else {
                    txtEventExtraInfo.setVisibility(View.VISIBLE);
                    txtEventExtraInfo.setText(event.imageData);
                }
            }
            if (event.eventType == 155) {
                if (event.extraInfo == null) {
                    txtEventExtraInfo.setVisibility(View.GONE);
                } else if (event.extraInfo.length() <= 0) {
                    txtEventExtraInfo.setVisibility(View.GONE);
                } else {
                    txtEventExtraInfo.setVisibility(View.VISIBLE);
                    txtEventExtraInfo.setText(event.extraInfo);
                }
            }
            if (event.eventType == 251) {
                if (event.extraInfo == null) {
                    txtEventExtraInfo.setVisibility(View.GONE);
                } else if (event.extraInfo.length() <= 0) {
                    txtEventExtraInfo.setVisibility(View.GONE);
                } else {
                    txtEventExtraInfo.setVisibility(View.VISIBLE);
                    txtEventExtraInfo.setText(event.extraInfo);
                }
            }
            if (event.eventType == 253) {
                if (event.extraInfo == null) {
                    txtEventExtraInfo.setVisibility(View.GONE);
                } else if (event.extraInfo.length() <= 0) {
                    txtEventExtraInfo.setVisibility(View.GONE);
                } else {
                    txtEventExtraInfo.setVisibility(View.VISIBLE);
                    txtEventExtraInfo.setText(event.extraInfo);
                }
            }
            if (event.eventType == 255) {
                if (event.extraNumber == null) {
                    txtEventExtraInfo.setVisibility(View.GONE);
                } else {
                    txtEventExtraInfo.setVisibility(View.VISIBLE);
                    // Formatted with app.locale so the digits follow the app's locale.
                    txtEventExtraInfo.setText(String.format(app.locale, "%d", event.extraNumber));
                }
            }
            if (event.eventType == 254) {
                if (event.extraDecimal == null) {
                    txtEventExtraInfo.setVisibility(View.GONE);
                } else {
                    txtEventExtraInfo.setVisibility(View.VISIBLE);
                    // %f always prints six decimals in app.locale; for example, 2.5 gives
                    // 2.500000, or 2,500000 in a locale that uses a decimal comma.
                    txtEventExtraInfo.setText(String.format(app.locale, "%f", event.extraDecimal));
                }
            }
            TextView eventAckText = vEvent.findViewById(R.id.txtEventAckNew);
            // The acknowledgement text is always hidden here.
            eventAckText.setVisibility(View.GONE);
        }
        catch (Exception ex) {
            app.logError(tag, ex, null);
        }
        // Returns the value computed so far, even after an exception.
        return ourGroup;
    }
}
