package com.torrenia.mobility.levmobility;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.gridlayout.widget.GridLayout;
import app.database.AppLogger;
import app.database.DateUtils;
import app.database.RepeatingTimer;
import app.helpers.LogoVersionView;
import app.helpers.ViewModeDialog;
import com.torrenia.mobility.trustedelderlycare.R;
import java.util.List;

/**
 * Builds and wires the collapsible group sections (members, devices) inside an existing layout.
 * The inner section classes read app, resources, clock and sectionAdapter from this outer
 * instance.
 */
public class GroupSectionRenderer {
    public final Lev_ThisApplication app;
    public final Context context;
    public final Resources resources;
    public final DateUtils clock;
    public GroupData sectionAdapter;
    public BlankGroupSection blankGroupSection;
    public InvitesSection invitesSection;
    public LinearLayout bodyLayout;
    public View headerView;
    public LogoVersionView contentBox;
    public GuardiansSection guardiansSection;
    public ContactsSection contactsSection;
    public int blueCount;
    public LinearLayout headerLayout2;
    public LinearLayout detailLayout;
    public View footerView;
    public GridLayout gridLayout;
    public GridLayout deviceGrid;
    public int rowCount;
    public Lev_ThisApplication.LocatedDevice appState;
    public static Lev_ThisApplication.LocatedDevice sharedDevice;
    public int sectionIndex;

    /**
     * Shared state for one collapsible section. By default it is collapsed, visible, disabled,
     * with an empty title and no icon.
     */
    public static class SectionBase {
        public SectionBase() {
            expanded = false;
            title = "";
            icon = null;
            hidden = false;
            enabled = false;
        }

        public boolean expanded;
        public String title;
        public Drawable icon;
        public boolean enabled;
        public boolean hidden;
        public LevActivity_Main.Group host;
    }

    public class MembersSection extends SectionBase {
        public MembersSection(ViewGroup parent, final LevActivity_Main.Group host) {
            // Log prefix shared by every listener in this section.
            String tag = String.format("%s.GroupSectionAllMembers: ", "MemberIconsGrid");
            title = resources.getString(app.isWaiting ? R.string.section_users : R.string.section_members);
            this.host = host;
            container = parent;
            int screenWidthDp = app.getSmallestScreenWidthDp();

            // Every view lookup below searches the supplied parent, so it must already hold the
            // members section layout.
            headerLayout = container.findViewById(R.id.llGroupSectionAllMembers);
            headerLayout.setVisibility(View.GONE);
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("ApplySharedPref")
                public void onClick(View v) {
                    try {
                        // Steps in this branch only run while hasClickedMembers is set.
                        if (outerRenderer().app.hasClickedMembers) {
                            // First click only: remember it and show the section chooser instead
                            outerRenderer().app.hasClickedMembers = false;
                            // commit() writes synchronously, which is why ApplySharedPref is
                            // suppressed. The value stored is the false just assigned.
                            outerRenderer().app.prefs.edit().putBoolean("FirstClickMembers", app.hasClickedMembers).commit();
                            // The flag is cleared before this call. The long-click handler's
                            // performClick therefore takes the toggle branch and cannot loop back
                            // here.
                            headerLayout.performLongClick();
                        } else {
                            // Expanded state is read from the detail view's visibility, not from
                            // the expanded field.
                            boolean membersSectionExpanded = (detailLayout.getVisibility() == View.VISIBLE);
                            app.logDebug(tag, "pressed llGroupSectionAllMembers" + (membersSectionExpanded ? " HIDE" : " SHOW"), AppLogger.DEBUG_LEVEL, R.id.llGroupSectionAllMembers);
                            if (membersSectionExpanded) {
                                if (app.settings.traceSections) {
                                    app.logDebug(tag, "renderSectionsDefault via llGroupSectionAllMembers HIDE", AppLogger.DEBUG_LEVEL, R.id.llGroupSectionAllMembers);
                                }
                                refreshSections();
                            } else {
                                // openSection runs last so the header and detail views it makes
                                // visible are the final state after the other sections are hidden.
                                showDefaultSections();
                                hideAllSections();
                                openSection();
                            }
                        }
                    } catch (Exception e) {
                        app.logError(tag, e, null);
                    }
                }
            });
            headerLayout.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    app.logDebug(tag, "pressed(long) llGroupSectionAllMembers", AppLogger.DEBUG_LEVEL, R.id.llGroupSectionAllMembers);
                    String title = resources.getString(app.isWaiting ? R.string.section_users : R.string.section_members);
                    selectSection(title, "members");
                    // Re-enters the click handler, so a long press both selects the section and
                    // toggles it open or closed.
                    headerLayout.performClick();
                    return true;
                }
            });
            detailLayout = container.findViewById(R.id.llGroupSectionAllMembersDetail);
            // An empty listener still makes the detail area clickable, so taps on it are consumed
            // rather than passed to the parent.
            detailLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                }
            });
            detailLayout.setVisibility(View.GONE);
            memberGrid = container.findViewById(R.id.gridGroupSectionAllMembers);

            // Members are listed one per row. removeAllViewsInLayout skips the layout request,
            // which the invalidate further down makes up for.
            memberGrid.setColumnCount(1);
            memberGrid.removeAllViewsInLayout();
            memberGrid.setVisibility(View.VISIBLE);
            menuGrid = container.findViewById(R.id.gridGroupSectionAllMembersMenu);
            // One menu column per 104 dp of the smallest screen width. For example, 360 dp gives 3
            // columns and 600 dp gives 5.
            menuGrid.setColumnCount(screenWidthDp / 104);
            menuGrid.setVisibility(View.VISIBLE);

            headerClosedLayout = container.findViewById(R.id.rlGroupSectionAllMembersHeaderClosed);
            headerClosedLayout.setVisibility(View.VISIBLE);
            closedHeaderText = container.findViewById(R.id.txtGroupSectionAllMembersHeaderClosed);
            closedHeaderText.setVisibility(View.VISIBLE);
            openHeaderText = container.findViewById(R.id.txtGroupSectionAllMembersHeaderOpen);
            openHeaderText.setVisibility(View.GONE);
            // Index 0 is the left compound drawable; it is null if none is set.
            icon = openHeaderText.getCompoundDrawables()[0];
            // Replaces the string-resource title set above with the header view's own text.
            title = openHeaderText.getText().toString();

            memberGrid.invalidate();

            viewStyleToggle = container.findViewById(R.id.tbAllMembersViewStyle);
            viewStyleToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.logDebug(tag, "pressed tbAllMembersViewStyle", AppLogger.DEBUG_LEVEL, R.id.tbAllMembersViewStyle);
                    // Used as a plain button, so the checked state is reset after each press.
                    viewStyleToggle.setChecked(false);
                    new SortDialog(sectionAdapter, null, null, null, app.mainActivity, false);
                }
            });
            viewModeToggle = container.findViewById(R.id.tbAllMembersViewMode);
            viewModeToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.logDebug(tag, "pressed tbAllMembersViewMode", AppLogger.DEBUG_LEVEL, R.id.tbAllMembersViewMode);
                    viewModeToggle.setChecked(false);
                    new ViewModeDialog(sectionAdapter, null, null, null, app.mainActivity);
                }
            });

            absTimestampsToggle = container.findViewById(R.id.tbAllMembersShowAbsTimestamps);
            absTimestampsToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.logDebug(tag, "pressed tbAllMembersShowAbsTimestamps", AppLogger.DEBUG_LEVEL, R.id.tbAllMembersShowAbsTimestamps);
                    // The adapter is the source of truth. After the setter runs, both this toggle
                    // and the settings panel's toggle are re-read from isCancelled.
                    outerRenderer().sectionAdapter.setShowAbsTimestamps(absTimestampsToggle.isChecked());
                    GroupData adapter = sectionAdapter;
                    adapter.groupInfo.settingsPanel.absTimestampsToggle.setChecked(adapter.isCancelled);
                    absTimestampsToggle.setChecked(outerRenderer().sectionAdapter.isCancelled);
                    sectionAdapter.refreshMembers(true);
                }
            });
            // Initial checked state mirrors the adapter, matching the listener's read-back.
            absTimestampsToggle.setChecked(sectionAdapter.isCancelled);
            showAllToggle = container.findViewById(R.id.tbAllMembersShowAll);
            showAllToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.logDebug(tag, "pressed tbAllMembersShowAll", AppLogger.DEBUG_LEVEL, R.id.tbAllMembersShowAll);
                    outerRenderer().sectionAdapter.setShowAll(showAllToggle.isChecked());
                    // Reflects whatever the adapter accepted, which may differ from the pressed
                    // state.
                    showAllToggle.setChecked(outerRenderer().sectionAdapter.isDirty);
                    sectionAdapter.refreshMembers(true);
                }
            });
            showAllToggle.setChecked(sectionAdapter.isDirty);
            // Logged-in non-pro accounts never get show-all. The adapter is also forced off, so a
            // hidden filter cannot stay active.
            if (app.isLoggedIn && !app.account.isPro) {
                showAllToggle.setVisibility(View.GONE);
                sectionAdapter.setShowAll(false);
                showAllToggle.setChecked(false);
            } else {
                showAllToggle.setVisibility(View.VISIBLE);
            }

            backToggle = container.findViewById(R.id.tbAllmembersBack);
            backToggle.setVisibility(View.GONE);
            backToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.logDebug(tag, "pressed tbAllmembersBack", AppLogger.DEBUG_LEVEL, R.id.tbAllmembersBack);
                    backToggle.setChecked(false);
                    collapseIfOpen();
                }
            });
            addMemberToggle = container.findViewById(R.id.tbAllMembersAddMember);
            addMemberToggle.setVisibility(app.isReadOnly ? View.GONE : View.VISIBLE);
            addMemberToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.logDebug(tag, "pressed tbAllMembersAddMember", AppLogger.DEBUG_LEVEL, R.id.tbAllMembersAddMember);
                    addMemberToggle.setChecked(false);
                    BillingModule.Inventory inventory = app.database.inventory;
                    final BillingModule.Inventory.MemberRecord gm = inventory.findMember(sectionAdapter.groupInfo.memberId);
                    Lev_ThisApplication.LocatedDevice device = toSensorState(gm);
                    new MemberEditor(sectionAdapter, device, 1);
                }
            });
            addMemberToggle.setVisibility(View.GONE);
            inviteToggle = container.findViewById(R.id.tbAllMembersInvite);
            inviteToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.logDebug(tag, "pressed tbAllMembersInvite", AppLogger.DEBUG_LEVEL, R.id.tbAllMembersInvite);
                    app.mainActivity.popupMenu.setVisible(false);
                    inviteToggle.setChecked(false);
                    // A running invite flow is left untouched, so it keeps the role id it started
                    // with.
                    if (!sectionAdapter.inviteFlow.isRunning()) {
                        GroupData adapter = sectionAdapter;
                        // A null role id starts the plain member invite. The tutor button below
                        // sets its own value.
                        adapter.inviteRoleId = null;
                        adapter.startInviteFlow();
                    }
                    inviteToggle.setHint(null);
                    outerRenderer().app.mainActivity.openInvite(inviteToggle);
                    collapseIfOpen();
                }
            });
            final String inviteText = resources.getString(app.isWaiting ? R.string.member_menu_invite_user : R.string.menu_invitemember);
            inviteToggle.setTextOff(inviteText);
            inviteToggle.setTextOn(inviteText);
            inviteToggle.setText(inviteText);
            addTutorToggle = container.findViewById(R.id.tbAllMembersAddTutor);
            addTutorToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    app.logDebug(tag, "pressed tbAllMembersAddTutor", AppLogger.DEBUG_LEVEL, R.id.tbAllMembersAddTutor);
                    app.mainActivity.popupMenu.setVisible(false);
                    addTutorToggle.setChecked(false);
                    if (!sectionAdapter.inviteFlow.isRunning()) {
                        sectionAdapter.inviteRoleId = -5L;
                        sectionAdapter.startInviteFlow();
                    }
                    addTutorToggle.setHint(null);
                    outerRenderer().app.mainActivity.openInvite(addTutorToggle);
                    collapseIfOpen();
                }
            });
            instructionsText = container.findViewById(R.id.txtGroupSectionAllMembersInstructions);

            // Invite controls need both the group's canInvite and a writable app. Otherwise the
            // instructions are hidden as well.
            if (host.canInvite && !app.isReadOnly) {
                inviteToggle.setVisibility(View.VISIBLE);
                addTutorToggle.setVisibility(View.GONE);
                instructionsText.setVisibility(View.VISIBLE);
                instructionsText.setText(String.format("%s", resources.getString(R.string.realmembers_instructions)));
            } else {
                inviteToggle.setVisibility(View.GONE);
                addTutorToggle.setVisibility(View.GONE);
                instructionsText.setVisibility(View.GONE);
            }

            // The menu grid only holds the buttons that are currently visible
            menuGrid.removeAllViews();
            // Visibility must be final before this point. The order of these adds is the button
            // order in the menu grid.
            if (backToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(backToggle);
            }
            if (addMemberToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(addMemberToggle);
            }
            if (inviteToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(inviteToggle);
            }
            if (viewStyleToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(viewStyleToggle);
            }
            if (viewModeToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(viewModeToggle);
            }
            if (absTimestampsToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(absTimestampsToggle);
            }
            if (showAllToggle.getVisibility() == View.VISIBLE) {
                menuGrid.addView(showAllToggle);
            }
        }

        public void openSection() {
            // A validUntil equal to now still counts as valid; only a strictly earlier value falls
            // back.
            long validUntil = host.groupRow.validUntil;
            long now = clock.nowMillis();
            // An expired group falls back to the default section layout
            if (validUntil < now) {
                refreshSections();
                return;
            }
            prepareExpansion();
            String tag = String.format("%s.GroupSectionAllMembers.openSection: ", "MemberIconsGrid");
            // The monitor service may not exist yet, and then it is skipped.
            if (app.monitorService != null) app.monitorService.setActive(true);

            headerLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            setViewWidth(headerLayout, LinearLayout.LayoutParams.MATCH_PARENT);
            setViewHeight(headerLayout, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Set only after both views are visible, so collapseIfOpen sees a consistent state.
            expanded = true;

            absTimestampsToggle.setChecked(host.tabPage.isCancelled);
            // Parsed as (logged in and not pro) or not (colour4 > colour2 + colour3). For example,
            // colour2=3, colour3=2 and colour4=5 hides the toggle.
            showAllToggle.setVisibility(app.isLoggedIn && !app.account.isPro || !(host.colour4 > host.colour2 + host.colour3) ? View.GONE : View.VISIBLE);
            // Hiding show-all also clears it in the adapter, so members are not filtered by an
            // option the user cannot see.
            if (showAllToggle.getVisibility() == View.GONE) {
                sectionAdapter.setShowAll(false);
                showAllToggle.setChecked(false);
            } else {
                showAllToggle.setChecked(host.tabPage.isDirty);
            }

            addTutorToggle.setVisibility(View.GONE);
            host.tabPage.refreshMembers(true);
            host.tabPage.updateMyGroupHeader();

            // Must follow the detail visibility change, because updateVisibility keys off the
            // detail view.
            updateVisibility();
            host.tabPage.onSectionOpened();
        }

        /**
         * Returns whether a collapse happened, so callers can tell if the press was consumed.
         */
        public boolean collapseIfOpen() {
            if (expanded) {
                refreshSections();
                return true;
            }
            return false;
        }

        /**
         * The open header text is hidden in both states. The closed header and its text show only
         * while the detail is hidden.
         */
        public void updateVisibility() {
            final boolean membersSectionExpanded = (detailLayout.getVisibility() == View.VISIBLE);
            if (membersSectionExpanded) {
                closedHeaderText.setVisibility(View.GONE);
                headerClosedLayout.setVisibility(View.GONE);
                openHeaderText.setVisibility(View.GONE);
            } else {
                openHeaderText.setVisibility(View.GONE);
                closedHeaderText.setVisibility(View.VISIBLE);
                headerClosedLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Keeps both header texts and the title in step.
         */
        public void setHeaderText(String str) {
            openHeaderText.setText(str);
            closedHeaderText.setText(str);
            title = str;
        }

        /**
         * Inside the anonymous listeners `this` is the listener, so they reach the renderer
         * through this accessor.
         */
        final GroupSectionRenderer outerRenderer() {
            return GroupSectionRenderer.this;
        }

        public GridLayout memberGrid;
        public GridLayout menuGrid;
        public LinearLayout headerLayout;
        public LinearLayout detailLayout;
        public TextView openHeaderText;
        public TextView closedHeaderText;
        public ToggleButton viewStyleToggle;
        public ToggleButton viewModeToggle;
        public ToggleButton absTimestampsToggle;
        public ToggleButton showAllToggle;
        public ToggleButton inviteToggle;
        public ToggleButton addTutorToggle;
        public RelativeLayout headerClosedLayout;
        public ToggleButton backToggle;
        public ToggleButton addMemberToggle;
        public ViewGroup container;
        public int columnCount;
        public TextView instructionsText;
    }

    public class DevicesSection extends SectionBase {
        public BleScanner scanner;
        public boolean scanning;
        public int scanCount;
        public int deviceCount;
        public int pairedCount;
        public int retryCount;
        public int tickCount;
        public RepeatingTimer scanTimer = null;
        /**
         * Timer tick for the BLE scan. Exceptions are logged here so they do not escape the
         * timer's runnable.
         */
        public final Runnable scanTick = new Runnable() {
            @Override
            public void run() {
                String tag = "MemberIconsGrid".concat(".tmrScanOnTick.run: ");
                try {
                    DevicesSection.this.updateScan(false, 307);
                } catch (Exception e) {
                    app.logError(tag, e, null);
                }
            }
        };
        public ScanCallback scanCallback = null;
        public BluetoothAdapter.LeScanCallback leScanCallback = null;
        public ViewGroup container;
        public LinearLayout headerLayout;
        public LinearLayout detailLayout;
        public GridLayout deviceGrid;
        public GridLayout pairedGrid;
        public GridLayout menuGrid;
        public GridLayout nearbyGrid;
        public GridLayout sensorGrid;
        public RelativeLayout headerClosedLayout;
        public TextView closedHeaderText;
        public TextView openHeaderText;
        public ToggleButton backToggle;
        public ToggleButton scanToggle;
        public TextView statusText;
        public String statusMessage;
        public final LinearLayout scanLayout;
        public ToggleButton pairToggle;
        public ToggleButton unpairToggle;
        public ToggleButton refreshToggle;
        public final LinearLayout settingsLayout;
        public ToggleButton settingsToggle;
        public TextView instructionsText;
        public final LinearLayout firstRow;
        public final LinearLayout secondRow;
        public final LinearLayout thirdRow;
        public final LinearLayout fourthRow;
        public final LinearLayout fifthRow;
        public final ToggleButton firstOption;
        public final ToggleButton secondOption;
        public final ToggleButton thirdOption;
        public final ToggleButton fourthOption;
        public final ToggleButton fifthOption;
        public final ToggleButton sixthOption;
        public List<BluetoothDevice> devices;
    }
}
