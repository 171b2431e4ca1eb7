package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.gridlayout.widget.GridLayout;

import com.google.android.material.snackbar.Snackbar;
import com.torrenia.mobility.trustedelderlycare.R;
import app.database.AppLogger;
import app.database.DateUtils;
import helpers.MenuPanel;
import app.helpers.ViewModeDialog;
import java.sql.Timestamp;

/**
 * Holds the views and section objects of one group screen. ExpandableGridSection is an inner
 * class, so it reads this object's fields (resources, app, clock, fragment) when it is built and
 * when its buttons are pressed.
 */
public class GroupSectionRenderer {

    public static Lev_ThisApplication.AppState sharedAppState;
    public Lev_ThisApplication.AppState currentAppState;
    public final Context context;
    public final Lev_ThisApplication app;
    public final DateUtils clock;
    public int screenWidthDp;
    public int columnCount;
    public int iconWidth;
    public int iconHeight;
    public int itemPadding;
    public GroupFragment fragment;
    public final Resources resources;
    public LinearLayout sectionsContainer;
    public LinearLayout headerContainer;
    public LinearLayout footerContainer;
    public GridLayout iconsGrid;
    public GridLayout detailsGrid;
    public View dividerTop;
    public View dividerBottom;
    public RelativeLayout sectionHeader;
    public MenuPanel menuPanel;
    public ToggleButton expandToggle;
    public StatusSection statusSection;
    public BatterySection batterySection;
    public MemberIconsSection memberIconsSection;
    public ActivitySection activitySection;
    public MemberListSection memberListSection;
    public ScheduleSection scheduleSection;
    public HistorySection historySection;
    public SettingsSection settingsSection;
    public DevicesSection devicesSection;
    public TrackingSection trackingSection;
    public MessagesSection messagesSection;
    public PlacesSection placesSection;

    /**
     * Defaults for every section: collapsed, not hidden, disabled, empty title and no icon. host
     * stays null until a subclass sets it.
     */
    public static class SectionBase {
        public boolean expanded = false;
        public String title = "";
        public Drawable icon = null;
        public boolean hidden = false;
        public boolean enabled = false;
        public LevActivity_Main.MobilityGroup host;
    }

    /**
     * The group menu section. It is non-static, so it can only be built through a renderer whose
     * resources, app, clock and fragment (with its groupInfo) are already set; otherwise the
     * constructor throws NullPointerException.
     */
    public class ExpandableGridSection extends SectionBase {
        public final Runnable editGroupRunnable = new Runnable() {
            @Override
            public void run() {
                new GroupEditDialog(fragment.groupInfo);
            }
        };
        public LinearLayout groupMenuLayout;
        public RelativeLayout menuHeader;
        public LinearLayout menuDetail;
        public GridLayout menuGrid;
        public LinearLayout editLayout;
        public LinearLayout menuInnerGrid;
        public LinearLayout freeTesterLayout;
        public ToggleButton buyFreeButton;
        public ToggleButton menuBackButton;
        public ToggleButton groupMapButton;
        public ToggleButton addPlaceButton;
        public ToggleButton addMemberButton;
        public ToggleButton checkToggle;
        public ToggleButton selectToggle;
        public ToggleButton settingToggleY;
        public ToggleButton absTimestampsButton;
        public ToggleButton optionToggleF;
        public TextView headerClosedText;
        public TextView headerOpenText;
        public ViewGroup parentView;
        public ToggleButton groupEditButton;
        public ToggleButton groupDeleteButton;
        public ToggleButton allGroupsButton;
        public ToggleButton mainMenuButton;
        public ToggleButton groupCreditButton;
        public TextView facebookAppText;
        public TextView facebookTorreniaText;
        public TextView groupNameText;

        /**
         * Every id looked up below must exist under parentView. findViewById returns null for a
         * missing one, and the next setVisibility or listener call throws. The constructor also
         * writes to fragment.groupInfo.groupRow when validUntil is null.
         */
        public ExpandableGridSection(ViewGroup parentView, LevActivity_Main.MobilityGroup host) {
            // Evaluates to "MemberIconsGrid.GroupSectionMenuGrid: " and prefixes every log entry
            // this section writes.
            final String TAG = String.format("%s.GroupSectionMenuGrid: ", "MemberIconsGrid");
            title = resources.getString(R.string.section_group_menu);
            this.host = host;
            this.parentView = parentView;
            groupMenuLayout = (LinearLayout) parentView.findViewById(R.id.llGroupMenuGrid);
            groupMenuLayout.setVisibility(View.VISIBLE);
            groupMenuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Open or closed is decided by menuDetail's visibility, not by the
                        // expanded field.
                        boolean vOpen = (menuDetail.getVisibility() == View.VISIBLE);
                        app.logEvent(TAG, "pressed llGroupMenuGrid".concat(vOpen?" HIDE":" SHOW"), AppLogger.CATEGORY_UI, R.id.llGroupMenuGrid);
                        if (vOpen) {
                            if (app.debugOptions.logRendering) {
                                app.logEvent(TAG, "renderSectionsDefault via llGroupMenuGrid HIDE", AppLogger.CATEGORY_UI, R.id.llGroupMenuGrid);
                            }
                            // Any exception from the calls below is caught and logged, so a
                            // rendering failure never leaves this click handler.
                            refreshSections();
                        } else {
                            showDefaultSections();
                            hideAllSections();
                            // expand() must stay last, so it comes after whatever
                            // showDefaultSections() and hideAllSections() change.
                            expand();
                        }
                    } catch (Exception e) {
                        app.logException(TAG, e, null);
                    }
                }
            });

            int smallW = app.getSmallestScreenWidthDp();
            menuDetail = (LinearLayout) parentView.findViewById(R.id.llGroupMenuGridDetailSmall);
            // A click listener makes menuDetail clickable. Taps inside the detail are consumed
            // there and do not reach groupMenuLayout's open/close toggle.
            menuDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // don't care
                }
            });
            menuDetail.setVisibility(View.VISIBLE);
            menuGrid = (GridLayout) parentView.findViewById(R.id.gridGroupMenuGridSmall);
            // Integer division by 104 dp per column: 360 gives 3 columns, 411 gives 3, 600 gives
            // 5.
            menuGrid.setColumnCount(smallW/104);
            menuGrid.setVisibility(View.VISIBLE);
            menuHeader = (RelativeLayout) parentView.findViewById(R.id.rlGroupMenuGridHeaderSmallClosed);
            menuHeader.setVisibility(View.VISIBLE);
            headerClosedText = (TextView) parentView.findViewById(R.id.txtGroupMenuGridHeaderSmallClosed);
            headerClosedText.setVisibility(View.VISIBLE);
            headerClosedText.setText(title);
            headerOpenText = (TextView) parentView.findViewById(R.id.txtGroupMenuGridHeaderSmallOpen);
            headerOpenText.setText(title);
            headerOpenText.setVisibility(View.GONE);
            // getCompoundDrawables() returns left, top, right, bottom. Slot 0 is null if the
            // layout puts no drawable there.
            icon =  headerOpenText.getCompoundDrawables()[ 0 ]; // LEFT needs to match layout
            // title ends as the plain text the header view holds, not the resource object.
            title = headerOpenText.getText().toString();
            ToggleButton showTrackingArc = (ToggleButton) parentView.findViewById(R.id.tbTracking);

            editLayout = parentView.findViewById(R.id.llMenu);
            menuInnerGrid = parentView.findViewById(R.id.llMenuInnerGrid);
            editLayout.setVisibility(View.VISIBLE);
            menuInnerGrid.setVisibility(View.VISIBLE);
            facebookAppText = parentView.findViewById(R.id.tvFacebookThisApp);
            facebookAppText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.launchFacebook(
                            app.mainActivity,
                            resources.getString(R.string.facebook_this_app_url),
                            resources.getString(R.string.help_facebook_this_app),
                            false);
                }
            });
            facebookAppText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    app.launchFacebook(
                            app.mainActivity,
                            resources.getString(R.string.facebook_this_app_url),
                            resources.getString(R.string.help_facebook_this_app),
                            true);
                    // Returning true consumes the long press, so no ordinary click fires after it.
                    // The final true argument is what sets the long-press launch apart from the
                    // click at 167.
                    return true;
                }
            });
            facebookTorreniaText = parentView.findViewById(R.id.tvFacebookTorrenia);
            //noinspection ExtractMethodRecommender
            facebookTorreniaText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.launchFacebook(
                            app.mainActivity,
                            resources.getString(R.string.facebook_torrenia_url),
                            resources.getString(R.string.help_facebook_torrenia),
                            false);
                }
            });
            //noinspection ExtractMethodRecommender
            facebookTorreniaText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    app.launchFacebook(
                            app.mainActivity,
                            resources.getString(R.string.facebook_torrenia_url),
                            resources.getString(R.string.help_facebook_torrenia),
                            true);
                    return true;
                }
            });

            LinearLayout getHelpLayout = parentView.findViewById(R.id.llGetHelp);
            getHelpLayout.setVisibility(View.VISIBLE);
            optionToggleF = parentView.findViewById(R.id.btnGetHelpSendEmail);
            optionToggleF.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A ToggleButton flips its checked state on every click. Resetting it first
                    // makes it act as a plain button; the other handlers do the same.
                    optionToggleF.setChecked(false);
                    try {
                        fragment.groupInfo.sendGetHelpEmail(app.mainActivity);
                    } catch (Exception e) {
                        app.logException(TAG.concat("btnGetHelpSendEmail.onClick: "), e, null);
                    }
                }
            });
            ToggleButton declineToggle = parentView.findViewById(R.id.btnGetHelpDecline);
            declineToggle.setVisibility(View.GONE);

            freeTesterLayout = parentView.findViewById(R.id.llFreeTester);
            // validUntil is a boxed value. Comparing null with < would throw on unboxing, so a
            // missing expiry becomes 0, the epoch. It therefore counts as already expired, and the
            // Timestamp is kept in step with it.
            if (fragment.groupInfo.groupRow.validUntil == null) {
                fragment.groupInfo.groupRow.validUntil = 0L;
                fragment.groupInfo.groupRow.validUntilTimestamp = new Timestamp(fragment.groupInfo.groupRow.validUntil);
            }
            //noinspection ExtractMethodRecommender
            if (
                    (fragment.groupInfo.groupRow.validUntil < clock.nowMillis() + 604800000L) &&
                            fragment.groupInfo.isOwner &&
                            fragment.groupInfo.groupRow.purchaseInfo == null) {
                // Shown only to the owner of an unpurchased group whose expiry is past or less
                // than 7 days away. 604800000 ms = 7 × 24 × 3600 × 1000.
                freeTesterLayout.setVisibility(View.VISIBLE);
                LinearLayout purchaseItemLayout = parentView.findViewById(R.id.llPurchaseItemFree);
                purchaseItemLayout.setVisibility(View.GONE);
                TextView txtJoyFulPlans = parentView.findViewById(R.id.txtHelpImprove);
                txtJoyFulPlans.setText(resources.getString(R.string.iab_tester_offer_extra));
                buyFreeButton = parentView.findViewById(R.id.btnBuyFree);
                buyFreeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buyFreeButton.setChecked(false);
                        try {
                            fragment.groupInfo.sendFreeTesterEmail(app.mainActivity);
                        } catch (Exception e) {
                            app.logException(TAG.concat("btnBuyFree.onClick: "), e, null);
                        }
                    }
                });
                ToggleButton declineBuyButton = parentView.findViewById(R.id.btnBuyFreeDecline);
                declineBuyButton.setVisibility(View.GONE);
            } else {
                freeTesterLayout.setVisibility(View.GONE);
            }

            groupNameText = parentView.findViewById(R.id.txtGroupName);

            menuBackButton = parentView.findViewById(R.id.tbMenuBack);
            menuBackButton.setVisibility(View.GONE);
            menuBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbMenuBack", AppLogger.CATEGORY_UI, R.id.tbMenuBack);
                    menuBackButton.setChecked(false);
                    tryCollapse();
                }
            });

            groupMapButton = parentView.findViewById(R.id.tbGroupMap);
            groupMapButton.setVisibility(View.GONE);
            addPlaceButton = parentView.findViewById(R.id.tbAddPlace);
            // In driver mode only the owner may add places. Add member, invite and group credit
            // are hidden in driver mode for everyone.
            addPlaceButton.setVisibility((!app.isDriverMode || fragment.groupInfo.isOwner)?View.VISIBLE:View.GONE);
            addMemberButton = parentView.findViewById(R.id.tbAddMember);
            addMemberButton.setVisibility((!app.isDriverMode)?View.VISIBLE:View.GONE);
            checkToggle = parentView.findViewById(R.id.tbInvite);
            checkToggle.setVisibility((!app.isDriverMode)?View.VISIBLE:View.GONE);
            String menuItem = resources.getString(app.isWaiting? R.string.menu_adduser : R.string.menu_addmember);
            // The same label is set for off, on and current text, so it does not change when the
            // toggle's checked state flips.
            addMemberButton.setTextOff(menuItem);
            addMemberButton.setTextOn(menuItem);
            addMemberButton.setText(menuItem);
            menuItem = resources.getString(app.isWaiting? R.string.member_menu_invite_user : R.string.member_menu_invite);
            checkToggle.setTextOff(menuItem);
            checkToggle.setTextOn(menuItem);
            checkToggle.setText(menuItem);
            selectToggle = parentView.findViewById(R.id.tbViewMode);
            settingToggleY = parentView.findViewById(R.id.tbTheme);
            absTimestampsButton = parentView.findViewById(R.id.tbShowAbsTimestamps);
            groupCreditButton = parentView.findViewById(R.id.tbGroupCredit);
            groupCreditButton.setVisibility(!app.isDriverMode?View.VISIBLE:View.GONE);
            groupEditButton = parentView.findViewById(R.id.tbGroupEdit);
            groupDeleteButton = parentView.findViewById(R.id.tbGroupDelete);
            allGroupsButton = parentView.findViewById(R.id.tbAllGroups);
            mainMenuButton = parentView.findViewById(R.id.tbMainMenu);

            groupEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbGroupEdit", AppLogger.CATEGORY_UI, R.id.tbGroupEdit);
                    app.mainActivity.drawerLayout.c(false); // collapse nav drawer
                    groupEditButton.setChecked(false);
                    // Only the owner gets the edit dialog. Anyone else gets a snackbar and no
                    // dialog.
                    if (fragment.groupInfo.isOwner) {
                        GroupEditDialog editDialog = new GroupEditDialog(fragment.groupInfo);
                    } else {
                        int msgId = R.string.toast_only_group_owner_can_edit_group;
                        // can't edit group, you don't own it
                        String msg = resources.getString(msgId);
                        // show snackbar
                        Snackbar snackbar= Snackbar.make(app.mainActivity.rootView, msg, Snackbar.LENGTH_LONG);
                        // With a null listener the Snackbar shows no action button, so the
                        // "Action" label is never displayed.
                        snackbar.setAction("Action", null);
                        snackbar.show();
                    }
                    // one shot : remove tips
                    groupEditButton.setHint(null);
                    GroupSectionRenderer.this.app.mainActivity.updateHintDrawable(groupEditButton);
                }
            });

            // The delete handler gets this section, the renderer and the log tag.
            groupDeleteButton.setOnClickListener(new GroupDeleteClickListener(this, GroupSectionRenderer.this, TAG));

            allGroupsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbAllGroups", AppLogger.CATEGORY_UI, R.id.tbAllGroups);
                    app.mainActivity.drawerLayout.c(false); // collapse nav drawer
                    allGroupsButton.setChecked(false);
                    allGroupsButton.setHint(null);
                    GroupSectionRenderer.this.app.mainActivity.updateHintDrawable(allGroupsButton);
                    // navigate to all groups pane
                    app.mainActivity.drawerLayout.o(app.mainActivity.menuNavView, true);
                }
            });

            mainMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbMainMenu", AppLogger.CATEGORY_UI, R.id.tbMainMenu);
                    app.mainActivity.drawerLayout.c(false); // collapse nav drawer
                    mainMenuButton.setChecked(false);
                    // navigate to main menu pane
                    app.mainActivity.drawerLayout.o(app.mainActivity.navigationView, true);
                }
            });

            groupCreditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbGroupCredit", AppLogger.CATEGORY_UI, R.id.tbGroupCredit);
                    app.mainActivity.drawerLayout.c(false); // collapse nav drawer
                    groupCreditButton.setChecked(false);
                    if (fragment.groupInfo.isOwner) {
                        // Extending expiry is limited to the owner, the same rule as editing.
                        fragment.loadGroupRunnable.run();
                    } else {
                        int msgId = R.string.toast_only_group_owner_can_extend_expiry;
                        // can't extend expiry, you don't own the group
                        String msg = resources.getString(msgId);
                        // show snackbar
                        Snackbar snackbar= Snackbar.make(app.mainActivity.rootView, msg, Snackbar.LENGTH_LONG);
                        snackbar.setAction("Action", null);
                        snackbar.show();
                    }
                    // one shot : remove tips
                    groupCreditButton.setHint(null);
                    GroupSectionRenderer.this.app.mainActivity.updateHintDrawable(groupCreditButton);
                }
            });

            absTimestampsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbShowAbsTimestamps", AppLogger.CATEGORY_UI, R.id.tbShowAbsTimestamps);
                    app.mainActivity.drawerLayout.c(false); // collapse nav drawer
                    // isChecked() already holds the state after this click. pendingAction must run
                    // before isCancelled is read below.
                    GroupSectionRenderer.this.fragment.pendingAction(absTimestampsButton.isChecked());
                    fragment.groupInfo.cacheEntry.mapOverlay.setChecked(fragment.isCancelled);
                    // The map overlay and this button are set to what the fragment ended with, not
                    // to the raw toggle state.
                    absTimestampsButton.setChecked(GroupSectionRenderer.this.fragment.isCancelled);
                    fragment.headerStoryToggle.performClick();
                    // one shot tips : remove tips
                    absTimestampsButton.setHint(null);
                    GroupSectionRenderer.this.app.mainActivity.updateHintDrawable(absTimestampsButton);
                }
            });

            settingToggleY.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settingToggleY.setChecked(false);
                    app.logEvent(TAG, "pressed tbTheme", AppLogger.CATEGORY_UI, R.id.tbTheme);
                    // The colour dialog targets the main activity's current group, not
                    // fragment.groupInfo.
                    SelectColourDialog ccDialog = new SelectColourDialog(app.mainActivity.currentGroup.colourTarget, null, null);
                }
            });

            selectToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbViewMode", AppLogger.CATEGORY_UI, R.id.tbViewMode);
                    app.mainActivity.drawerLayout.c(false); // collapse nav drawer
                    selectToggle.setChecked(false);
                    ViewModeDialog modeDialog = new ViewModeDialog(fragment, null, null, null, app.mainActivity);
                    // one shot : remove tips
                    selectToggle.setHint(null);
                    GroupSectionRenderer.this.app.mainActivity.updateHintDrawable(selectToggle);
                }
            });

            addMemberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbAddMember", AppLogger.CATEGORY_UI, R.id.tbAddMember);
                    addMemberButton.setChecked(false);
                    // The member record is looked up from this group's row and converted before
                    // the edit dialog opens.
                    DatabaseHelper.MemberCursorReader.MemberRecord memberRecord = app.database.memberReader.findByGroup(fragment.groupInfo.groupRow);
                    Lev_ThisApplication.AppState appState = toSensorState(memberRecord);
                    EditMemberDialog gpsDialog = new EditMemberDialog(fragment, appState, 1);
                }
            });

            checkToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbInvite", AppLogger.CATEGORY_UI, R.id.tbInvite);
                    app.mainActivity.drawerLayout.c(false); // collapse nav drawer
                    checkToggle.setChecked(false);
                    if (!isInviteBlocked()) {
                        // lastEventTime is cleared before the dialog opens. The hint is removed
                        // only when the invite actually goes ahead.
                        fragment.lastEventTime = null;
                        fragment.showInviteDialog();
                        checkToggle.setHint(null);
                        GroupSectionRenderer.this.app.mainActivity.updateHintDrawable(checkToggle);
                    }
                    // Runs whether or not the invite was blocked.
                    tryCollapse();
                }
            });

            groupMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbGroupMap", AppLogger.CATEGORY_UI, R.id.tbGroupMap);
                    app.mainActivity.drawerLayout.c(false); // collapse nav drawer
                    groupMapButton.setChecked(false);
                    Intent intent = new Intent(context, LevActivityFrag_Map.class);
                    intent.putExtra("MapMode", "MobilityGroup");
                    app.mainActivity.launchIntent(intent);
                    groupMapButton.setHint(null);
                    GroupSectionRenderer.this.app.mainActivity.updateHintDrawable(groupMapButton);
                }
            });

            addPlaceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logEvent(TAG, "pressed tbAddPlace", AppLogger.CATEGORY_UI, R.id.tbAddPlace);
                    app.mainActivity.drawerLayout.c(false); // collapse nav drawer
                    addPlaceButton.setChecked(false);
                    Intent intent = new Intent(context, LevActivityFrag_Map.class);
                    intent.putExtra("MapMode", "MobilityGroup");
                    // Same map launch as the group map button, plus the AddPlace extra.
                    intent.putExtra("AddPlace", "AddPlace");
                    app.mainActivity.launchIntent(intent);
                    addPlaceButton.setHint(null);
                    GroupSectionRenderer.this.app.mainActivity.updateHintDrawable(addPlaceButton);
                }
            });
        }
    }

}
