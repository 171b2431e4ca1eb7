package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;
import androidx.gridlayout.widget.GridLayout;
import com.torrenia.mobility.trustedelderlycare.R;
import app.database.DateUtils;
import com.torrenia.mobility.levmobility.MemberGridAdapter;
import java.sql.Timestamp;

/**
 * This class holds the views and section objects of one group page, and fills them from a member
 * cursor.
 */
public class GroupPageHolder {

    public final Lev_ThisApplication app;
    public final Context context;
    public final Resources resources;
    public final DateUtils clock;
    public GroupInfo sectionAdapter;
    public View rootView;
    public View headerView;
    public View footerView;
    public RelativeLayout headerLayout;
    public LinearLayout headerLayout2;
    public ToggleButton toggleButton;
    public GridLayout gridLayout;
    public LinearLayout bodyLayout;

    public CarouselSection carouselSection;
    public InvitesSection groupSection;
    public CardsSection cardsSection;
    public MembersSection membersSection;
    public FavouritesSection headersSection;
    public PatientsSection bannersSection;
    public ContactsSection actionSection;
    public EmoticonsSection emojiSection;
    public GuardiansSection disabledSection;
    public SensorSection sensorsSection;
    public PhonesSection phonesSection;
    public EmailSection emailSection;
    public GroupPlacesSection mapSection;
    public ExpandableGridSection filtersSection;

    public GridLayout deviceGrid;
    public GroupLinksSection carouselItem;
    public LinearLayout detailLayout;
    public Lev_ThisApplication.LocatedDevice appState;
    public static Lev_ThisApplication.LocatedDevice sharedDevice;
    public MemberGridAdapter contentBox;
    public int sectionIndex;
    public int columnCount;
    public int blueCount;
    public int rowCount;
    public int columnIndex;

    /**
     * This method reads the member cursor twice. The first pass settles allMembersConfirmed. The
     * second, posted to the UI thread, rebuilds every section, header count and the credit expiry
     * toggle. Any exception is caught and logged, never thrown.
     */
    public void populateMembers(Cursor cursor) {

        final String LOG_TAG = String.format("%s.PopulateMyMembers_FromLocal: ", "MemberIconsGrid");
        try {
            // Both flags are reset before the null checks, so an early return still leaves them
            // reset.
            this.sectionAdapter.isActiveMember = false;
            boolean wasAllConfirmed = this.sectionAdapter.allMembersConfirmed; this.sectionAdapter.allMembersConfirmed = true;

            if(this.rootView == null) return;
            final DatabaseHelper.MemberCursorReader myLocalHelper = this.app.database.memberReader;
            if(myLocalHelper == null) return;

            // A null cursor throws here, and the outer catch logs it as a warning.
            cursor.moveToFirst();
            cursor.getColumnCount();
            final int recordCount = cursor.getCount();

            // An empty cursor clears every section on the UI thread, then either syncs or asks the
            // user to.
            if(recordCount <= 0) {
                rootView.post(new Runnable() { public void run() {   try {
                    cardsSection.deviceGrid.removeAllViewsInLayout();
                    cardsSection.deviceGrid.invalidate();

                    emojiSection.itemsGrid.removeAllViewsInLayout();
                    emojiSection.itemCount = 0;
                    emojiSection.itemsGrid.invalidate();

                    groupSection.itemsGrid.removeAllViewsInLayout();
                    groupSection.itemCount = 0;
                    groupSection.itemsGrid.invalidate();

                    phonesSection.memberGrid.removeAllViewsInLayout();
                    phonesSection.itemCount = 0;
                    phonesSection.memberGrid.invalidate();

                    emailSection.memberGrid.removeAllViewsInLayout();
                    emailSection.itemCount = 0;
                    emailSection.memberGrid.invalidate();

                    disabledSection.memberGrid.removeAllViewsInLayout();
                    disabledSection.itemCount = 0;
                    disabledSection.memberGrid.invalidate();

                    headersSection.membersGrid.removeAllViewsInLayout();
                    headersSection.itemCount = 0;
                    headersSection.membersGrid.invalidate();

                    bannersSection.membersGrid.removeAllViewsInLayout();
                    bannersSection.itemCount = 0;
                    bannersSection.membersGrid.invalidate();

                    actionSection.membersGrid.removeAllViewsInLayout();
                    actionSection.itemCount = 0;
                    actionSection.membersGrid.invalidate();

                    sensorsSection.filterGrid.removeAllViewsInLayout();
                    sensorsSection.personalList.removeAllViewsInLayout();
                    sensorsSection.packageList.removeAllViewsInLayout();
                    sensorsSection.typeGrid.removeAllViewsInLayout();
                    sensorsSection.sensorCount = 0;
                    sensorsSection.categoryOneCount = 0;
                    sensorsSection.categoryTwoCount = 0;
                    sensorsSection.categoryThreeCount = 0;
                    sensorsSection.categoryFourCount = 0;
                    sensorsSection.filterGrid.invalidate();
                    sensorsSection.personalList.invalidate();
                    sensorsSection.packageList.invalidate();
                    sensorsSection.typeGrid.invalidate();

                    membersSection.memberGrid.removeAllViewsInLayout();
                    membersSection.itemCount = 0;
                    membersSection.memberGrid.invalidate();

                    long lastCheck_MSEC = clock.millisSince(sectionAdapter.lastRefreshTime);
                    // After more than 12 hours, which is 12 × 3,600,000 ms = 43,200,000 ms, the
                    // refresh runs without asking. Before that, a dialog offers Sync with the same
                    // refresh action.
                    if (lastCheck_MSEC > 43200000L) { // 12 hours
                        sectionAdapter.pendingRefresh.run();
                    }   else    {
                        String myTitleText = String.format("%s: %s", resources.getString(R.string.group), sectionAdapter.groupInfo.description);
                        String myMessageText = resources.getString(R.string.toast_no_members);
                        new YesNoDialog(myTitleText, null,
                                myMessageText, null,
                                resources.getString(R.string.btn_sync), null, resources.getString(R.string.btn_cancel),
                                sectionAdapter.pendingRefresh, null, null, app.mainActivity, null);
                    }

                }   catch(Exception ex) { app.logWarning(LOG_TAG + "vroot.post.run no rows: ", ex, null); }}});

            }   else if (cursor.moveToFirst()) {

                for(int i = 0; i < recordCount; i++) {
                    DatabaseHelper.MemberCursorReader.MemberRecord memberSet = myLocalHelper.readRecord(cursor);
                    // A null record during the first pass returns before anything is posted, so
                    // the page is left as it was.
                    if (memberSet == null) return;
                    // Only grouped rows decide allMembersConfirmed. A null flag counts as "0", so
                    // it clears the flag.
                    if (memberSet.groupId != null) {
                        String myFlagText = memberSet.activeFlag; if (myFlagText == null) myFlagText = "0";
                        if(!myFlagText.equals("1")) this.sectionAdapter.allMembersConfirmed = false;
                    }
                    if (!cursor.moveToNext()) break;
                }
                // The posted runnable reads this same cursor later on the UI thread. It must stay
                // open and must not be moved by anyone else until that runnable has run. Rewinding
                // here also resets the first pass.
                if(!cursor.moveToFirst()) return;

                // All view work from here on runs on the UI thread through rootView.post. The
                // counts and views below are rebuilt from zero on every call.
                rootView.post(new Runnable() { public void run() {
                    // Without a main activity nothing is redrawn.
                    if(appOf(GroupPageHolder.this).mainActivity == null) return;
                    try {
                        boolean isShowAll = sectionAdapter.showAllMembers;
                        sectionAdapter.groupHeader.headerRow.linkToggle.setChecked(isShowAll);
                        // A locked group shows its expiry as a date. An unlocked one shows a
                        // countdown.
                        boolean isExpiringSoon = !sectionAdapter.isLocked;
                        sectionAdapter.groupInfo.settingsPanel.showToggle.setChecked(sectionAdapter.isLocked);
                        sectionAdapter.groupHeader.headerToggle.lockToggle.setChecked(sectionAdapter.isLocked);

                        LayoutInflater myInflater = LayoutInflater.from(contextOf(GroupPageHolder.this));

                        // Counts are zeroed together with their grids because the loop below only
                        // increments them.
                        cardsSection.deviceGrid.removeAllViewsInLayout();

                        emojiSection.itemsGrid.removeAllViewsInLayout();
                        emojiSection.itemCount = 0;

                        groupSection.itemsGrid.removeAllViewsInLayout();
                        groupSection.itemCount = 0;

                        phonesSection.memberGrid.removeAllViewsInLayout();
                        phonesSection.itemCount = 0;

                        emailSection.memberGrid.removeAllViewsInLayout();
                        emailSection.itemCount = 0;

                        headersSection.membersGrid.removeAllViewsInLayout();
                        headersSection.itemCount = 0;

                        disabledSection.memberGrid.removeAllViewsInLayout();
                        disabledSection.itemCount = 0;

                        bannersSection.membersGrid.removeAllViewsInLayout();
                        bannersSection.itemCount = 0;

                        actionSection.membersGrid.removeAllViewsInLayout();
                        actionSection.itemCount = 0;

                        sensorsSection.filterGrid.removeAllViewsInLayout();
                        sensorsSection.personalList.removeAllViewsInLayout();
                        sensorsSection.packageList.removeAllViewsInLayout();
                        sensorsSection.typeGrid.removeAllViewsInLayout();
                        sensorsSection.sensorCount = 0;
                        sensorsSection.categoryOneCount = 0;
                        sensorsSection.categoryTwoCount = 0;
                        sensorsSection.categoryThreeCount = 0;
                        sensorsSection.categoryFourCount = 0;

                        membersSection.memberGrid.removeAllViewsInLayout();
                        membersSection.itemCount = 0;

                        // group credit expiry prompt
                        String myModeText = "";
                        // The "click to fix" hint is appended to the expiry text only for users
                        // who can edit members.
                        if (sectionAdapter.canEditMembers()) myModeText = String.format("\n(%s)", resourcesOf(GroupPageHolder.this).getString(R.string.toast_click_to_fix));
                        String myCredit_String = myModeText;
                        String expiryTS = clockOf(GroupPageHolder.this).formatNearOrFarTime(sectionAdapter.groupInfo.timeWindow.expiry, "??:??", "HH:mm", "MMM dd");
                        // The toggle starts from its current text. When expiry is null the same
                        // text is written back and the toggle stays hidden.
                        String myExpired = toggleButton.getText().toString(); boolean myExpired_Prompt=false; boolean myExpiring_Prompt=false;
                        Timestamp expiry = sectionAdapter.groupInfo.timeWindow.expiry;
                        if(expiry == null) {
                            toggleButton.setVisibility(View.GONE);
                        }   else    {
                            long msEndTime = expiry.getTime();
                            // The expiring prompt fires when expiry falls before now plus
                            // daysToMillis(app.isLoggedIn).
                            if(msEndTime < clockOf(GroupPageHolder.this).timestampPlus(clockOf(GroupPageHolder.this).daysToMillis(appOf(GroupPageHolder.this).isLoggedIn)).getTime()) myExpiring_Prompt = true;

                            // Expiry before the current time means expired. That text names the
                            // expiry time and wins over the countdown text.
                            if(msEndTime < clockOf(GroupPageHolder.this).currentTimestamp().getTime()) {
                                myExpired = String.format("%s %s%s", resourcesOf(GroupPageHolder.this).getString(R.string.toast_group_credit_expired), expiryTS, myCredit_String);
                                myExpired_Prompt = true;

                            }   else    {
                                if(isExpiringSoon) {
                                    // An unlocked group shows a countdown instead of a date. Any
                                    // "-" is stripped from the elapsed text, so a future end time
                                    // reads as a plain duration.
                                    myExpired = String.format("%s %s%s",
                                            resourcesOf(GroupPageHolder.this).getString(R.string.toast_group_credit_expires_in),
                                            clockOf(GroupPageHolder.this).formatShortElapsedNow(msEndTime).replace("-", ""),
                                            myCredit_String);
                                }   else {
                                    myExpired = String.format("%s %s%s", resourcesOf(GroupPageHolder.this).getString(R.string.toast_group_credit_expires), expiryTS, myCredit_String);
                                }
                            }
                        }

                        // The toggle shows only for an expired group or one expiring within the
                        // window. Otherwise it is hidden, whatever its text.
                        appOf(GroupPageHolder.this).setToggleText(toggleButton, myExpired);
                        if(myExpired_Prompt || myExpiring_Prompt) {
                            toggleButton.setVisibility(View.VISIBLE);
                        }   else    {
                            toggleButton.setVisibility(View.GONE);
                        }

                        // draw the member icons
                        sectionAdapter.memberIcon = null;
                        // memberIcon is cleared first so that an icon from an earlier pass is
                        // never added to the cards grid.
                        if (cursor.moveToFirst()) {
                            boolean isReadComplete = true;
                            String myText_Buffer;
                            for (int i = 0; i < recordCount; i++) {

                                DatabaseHelper.MemberCursorReader.MemberRecord memberSet = myLocalHelper.readRecord(cursor);
                                // A null record ends drawing and marks the read as incomplete,
                                // which skips all the section finishing below.
                                if (memberSet == null) { isReadComplete = false; break; }

                                // isHidden holds isMemberShown's result. While filtering, only
                                // rows for which it is true get past this point.
                                boolean isHidden = sectionAdapter.isMemberShown(memberSet.groupId);
                                if (sectionAdapter.isFiltering() && !isHidden) {      // filtering: skip all but the selected member
                                    // A skipped row must still move the cursor, or the next pass
                                    // would read the same row again.
                                    if (cursor.moveToNext()) continue;
                                    else break;
                                }
                                // The loop moves exactly one row per pass, so i matches the cursor
                                // row. A row skipped by the filter never gets a position.
                                memberSet.position = i;

                                LinearLayout memberIconGroup;
                                // Compact, short and super-wide uses the shortsuperwide layout.
                                // Compact and short uses the short layout. Compact alone uses the
                                // wide layout. Anything else uses the default icon.
                                if(sectionAdapter.useCompactIcons) {
                                    if(sectionAdapter.useShortIcons) {
                                        if(sectionAdapter.useSuperWideIcons) {
                                            memberIconGroup = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_shortsuperwide, null);
                                        }   else    {
                                            memberIconGroup = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_short, null);
                                        }
                                    }   else    {
                                        memberIconGroup = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_wide, null);
                                    }
                                }   else    {
                                    memberIconGroup = (LinearLayout) myInflater.inflate(R.layout.select_member_icon, null);
                                }

                                Lev_ThisApplication.LocatedDevice myDevice = toSensorState(memberSet);
                                // isContactMethod is true when the member has a non-empty location
                                // key or a location. Each expanded section that shows the member
                                // clears it again.
                                boolean isExpiredSoon = sectionAdapter.useSuperWideIcons; boolean isContactMethod = false;
                                if(((String) clockOf(GroupPageHolder.this).firstNonNull(myDevice.location.locationKey, "")).length() > 0 ||
                                        myDevice.location.hasLocation()) isContactMethod = true;
                                // The main icon is styled before it is known whether the members
                                // section will take it.
                                toLayoutStyle(false, false, isExpiredSoon, isContactMethod, memberIconGroup, myDevice);

                                LinearLayout mySectionIcon;
                                // Rows are sorted by their two ids. No group but a link means an
                                // invite. A group but no link means a favourite, and only when
                                // isFavourite() is true. Both ids mean pending. Neither id adds
                                // nothing here, but the row may still count as a patient below.
                                if(memberSet.groupId == null) { // invites
                                    if(memberSet.linkedId != null) {
                                        groupSection.itemCount++;
                                        mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_shortsuperwide, null);
                                        toLayoutStyle(false, false, true, isContactMethod, mySectionIcon, myDevice);
                                        groupSection.itemsGrid.addView(mySectionIcon);
                                    }

                                }   else    {
                                    if(memberSet.linkedId == null) { // favourites
                                        if(memberSet.isFavourite()) {
                                            headersSection.itemCount++;
                                            if(headersSection.expanded) {
                                                mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_max, null);
                                                toLayoutStyle(false, true, isExpiredSoon, isContactMethod, mySectionIcon, myDevice);
                                                headersSection.membersGrid.addView(mySectionIcon);
                                            }
                                        }
                                    }   else    { // pending
                                        // Pending rows are counted and drawn whatever the
                                        // section's expanded state. Other sections draw only while
                                        // expanded.
                                        emojiSection.itemCount++;
                                        mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_shortsuperwide, null);
                                        toLayoutStyle(false, false, true, isContactMethod, mySectionIcon, myDevice);
                                        isExpiredSoon = sectionAdapter.useSuperWideIcons;
                                        emojiSection.itemsGrid.addView(mySectionIcon);

                                        // A second copy is kept because the first copy is already
                                        // in the pending grid. The pending grid may be cleared
                                        // after the loop and this copy added back.
                                        if(isHidden) {
                                            mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_shortsuperwide, null);
                                            toLayoutStyle(false, false, true, isContactMethod, mySectionIcon, myDevice);
                                            sectionAdapter.pendingIcon = mySectionIcon;
                                            isExpiredSoon = sectionAdapter.useSuperWideIcons;
                                            // added after the loop, depending on membership
                                        }
                                    }

                                    // This applies to any grouped row that passes isMemberShown.
                                    // When several rows pass, the last one's icon wins. appState
                                    // below follows the same last-wins rule.
                                    if(isHidden) {
                                        mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_max, null);
                                        toLayoutStyle(false, true, isExpiredSoon, isContactMethod, mySectionIcon, myDevice);
                                        sectionAdapter.memberIcon = mySectionIcon;
                                        // added after the loop, depending on membership
                                    }
                                }

                                // members with a beacon device or location address
                                if(((String) clockOf(GroupPageHolder.this).firstNonNull(myDevice.location.locationKey, "")).length() > 0 ||
                                        myDevice.location.hasLocation()) {
                                    // sensorCount counts every located member. The per-category
                                    // counts and views grow only while the section is expanded. A
                                    // sensorCategory outside 1 to 4 adds to sensorCount but places
                                    // no view.
                                    sensorsSection.sensorCount++;
                                    if(sensorsSection.expanded) {
                                        mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_shortsuperwide, null);
                                        toLayoutStyle(false, false, true, true, mySectionIcon, myDevice);
                                        if(myDevice.location.sensorCategory == 1) {
                                            sensorsSection.categoryOneCount++;
                                            sensorsSection.filterGrid.addView(mySectionIcon);
                                        }
                                        if(myDevice.location.sensorCategory == 2) {
                                            sensorsSection.categoryTwoCount++;
                                            sensorsSection.personalList.addView(mySectionIcon);
                                        }
                                        if(myDevice.location.sensorCategory == 3) {
                                            sensorsSection.categoryThreeCount++;
                                            sensorsSection.packageList.addView(mySectionIcon);
                                        }
                                        if(myDevice.location.sensorCategory == 4) {
                                            sensorsSection.categoryFourCount++;
                                            sensorsSection.typeGrid.addView(mySectionIcon);
                                        }
                                        isContactMethod = false;
                                    }
                                }

                                // members by phone
                                String myPhoneText = (String) valueOrDefault(myDevice.location.phoneValue, "");
                                if(myPhoneText.length() > 0 || myDevice.location.hasPhone()) {
                                    phonesSection.itemCount++;
                                    if(phonesSection.expanded) {
                                        mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_contacts, null);
                                        createSectionView(false, false, mySectionIcon, myDevice, true, false, false, false, false);
                                        phonesSection.memberGrid.addView(mySectionIcon);
                                        isContactMethod = false;
                                    }
                                }

                                // members by email
                                String myEmailText = (String) valueOrDefault(myDevice.location.emailValue, "");
                                if(myEmailText.length() > 0 || myDevice.location.hasEmail()) {
                                    emailSection.itemCount++;
                                    if(emailSection.expanded) {
                                        mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_contacts, null);
                                        createSectionView(false, false, mySectionIcon, myDevice, false, true, false, false, false);
                                        emailSection.memberGrid.addView(mySectionIcon);
                                        isContactMethod = false;
                                    }
                                }

                                // members by phone, email or other contact
                                if(myPhoneText.length() > 0 || myEmailText.length() > 0 || myDevice.location.hasWeb()) {
                                    actionSection.itemCount++;
                                    if(actionSection.expanded) {
                                        mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_contacts_small, null);
                                        createSectionView(false, false, mySectionIcon, myDevice, false, false, false, true, false);
                                        actionSection.membersGrid.addView(mySectionIcon);
                                        isContactMethod = false;
                                    }
                                }

                                // patients: neither grouped nor linked, with a note
                                DatabaseHelper.MemberCursorReader.MemberRecord myRecord = myDevice.location;
                                if(myRecord.groupId == null && myRecord.linkedId == null &&
                                        (((String) valueOrDefault(myRecord.noteValue, "")).length() > 0 || myDevice.location.hasNote())) {
                                    bannersSection.itemCount++;
                                    if(bannersSection.expanded) {
                                        mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_contacts_small, null);
                                        createSectionView(false, false, mySectionIcon, myDevice, false, false, false, false, true);
                                        bannersSection.membersGrid.addView(mySectionIcon);
                                        isContactMethod = false;
                                    }
                                }

                                // members by web address
                                if(((String) valueOrDefault(myDevice.location.webValue, "")).length() > 0 || myDevice.location.hasSensor()) {
                                    disabledSection.itemCount++;
                                    if(disabledSection.expanded) {
                                        mySectionIcon = (LinearLayout) myInflater.inflate(R.layout.select_member_icon_web_large, null);
                                        createSectionView(false, false, mySectionIcon, myDevice, false, false, true, false, false);
                                        disabledSection.memberGrid.addView(mySectionIcon);
                                        isContactMethod = false;
                                    }
                                }

                                // appState ends up as the device of the last row that passed
                                // isMemberShown.
                                if(isHidden) appState = myDevice;

                                // members section
                                if(memberSet.groupId == null) {
                                    // Ungrouped, unlinked rows join the members section only when
                                    // all members are shown or isContactMethod is still true.
                                    // isContactMethod starts true only for a member with a
                                    // location key or a location, and each expanded sensor, phone,
                                    // email, contact, patient or web section clears it once it has
                                    // drawn the member there. A located member therefore reaches
                                    // this section only if no expanded section took it.
                                    if(memberSet.linkedId == null && (isShowAll || isContactMethod)) {
                                        membersSection.itemCount++;
                                        if(membersSection.expanded) {
                                            membersSection.memberGrid.addView(memberIconGroup);
                                        }
                                    }
                                }   else if(memberSet.linkedId == null) {
                                    membersSection.itemCount++;
                                    if(membersSection.expanded) {
                                        membersSection.memberGrid.addView(memberIconGroup);
                                    }
                                }

                                if (cursor.moveToNext()) continue; // cycle on to the next record
                                else break;
                            }

                            // Section finishing only happens after every row was read. A null
                            // record leaves all headers, counts text and toggles as they were, but
                            // still invalidates the header and scrolls to the top.
                            if (isReadComplete) {
                                // For a member who is not active, every section grid is emptied,
                                // but its itemCount is kept. The headers below still show the full
                                // counts.
                                if(!sectionAdapter.isActiveMember) {
                                    emojiSection.itemsGrid.removeAllViewsInLayout();
                                    groupSection.itemsGrid.removeAllViewsInLayout();
                                    phonesSection.memberGrid.removeAllViewsInLayout();
                                    emailSection.memberGrid.removeAllViewsInLayout();
                                    headersSection.membersGrid.removeAllViewsInLayout();
                                    bannersSection.membersGrid.removeAllViewsInLayout();
                                    actionSection.membersGrid.removeAllViewsInLayout();
                                    disabledSection.memberGrid.removeAllViewsInLayout();
                                    sensorsSection.filterGrid.removeAllViewsInLayout();
                                    sensorsSection.personalList.removeAllViewsInLayout();
                                    sensorsSection.packageList.removeAllViewsInLayout();
                                    sensorsSection.typeGrid.removeAllViewsInLayout();
                                    membersSection.memberGrid.removeAllViewsInLayout();
                                }

                                // memberIcon is non-null only when a grouped row passed
                                // isMemberShown. An active member gets it in the cards grid.
                                // Otherwise the pending icon is put back into the pending grid,
                                // which the clear above has just emptied.
                                if (sectionAdapter.memberIcon != null) {
                                    if (sectionAdapter.isActiveMember) {
                                        cardsSection.deviceGrid.addView(sectionAdapter.memberIcon);
                                        emojiSection.memberGrid.setVisibility(View.VISIBLE);
                                        emojiSection.promptButton.setVisibility(View.GONE);
                                        emojiSection.refreshButton.setVisibility(View.GONE);

                                    }   else    {
                                        if(sectionAdapter.pendingIcon != null) {
                                            emojiSection.itemsGrid.addView(sectionAdapter.pendingIcon);
                                        }   else    {
                                            myText_Buffer = String.format(appOf(GroupPageHolder.this).displayLocale, "problem MyPendingLayoutIcon == null group(%d %s)", sectionAdapter.groupInfo.groupId, sectionAdapter.groupInfo.description);
                                            appOf(GroupPageHolder.this).logMessage(LOG_TAG, myText_Buffer);
                                        }
                                        emojiSection.memberGrid.setVisibility(View.GONE);
                                        emojiSection.promptButton.setVisibility(View.VISIBLE);
                                        emojiSection.refreshButton.setVisibility(View.VISIBLE);

                                    }

                                    ToggleButton myToggleButton_1 = cardsSection.enabledToggle;
                                    // The toggle's checked state comes from missingFlags on the
                                    // group reference, and the drawable colour follows that state.
                                    myToggleButton_1.setChecked(Lev_ThisApplication.missingFlags(sectionAdapter.groupInfo.groupRef, 3583));
                                    appOf(GroupPageHolder.this).mainActivity.setToggleDrawable(myToggleButton_1, myToggleButton_1.isChecked() ? appOf(GroupPageHolder.this).colorHelper.isHighlighted : appOf(GroupPageHolder.this).colorHelper.colorDefault);
                                }

                                String myHeaderText;
                                int ourMemberCount = membersSection.itemCount;
                                int rootMemberCount = sectionAdapter.groupInfo.count;
                                // The header word is section_staff when isLoggedInFlag is set,
                                // otherwise section_users when isCharging is set, otherwise
                                // section_members.
                                if(appOf(GroupPageHolder.this).isLoggedInFlag) {
                                    myHeaderText = resourcesOf(GroupPageHolder.this).getString(R.string.section_staff);
                                }   else    {
                                    myHeaderText = resourcesOf(GroupPageHolder.this).getString(appOf(GroupPageHolder.this).isCharging ? R.string.section_users : R.string.section_members);
                                }

                                // Counts appear in headers only when app.isDone is set and the
                                // count is above zero. Otherwise the bare title is shown.
                                if(appOf(GroupPageHolder.this).isDone && ourMemberCount > 0) {
                                    // The header shows the group's own count, then any extra rows.
                                    // For example, a group count of 3 with 5 drawn members reads
                                    // "(3+2)", while 5 and 5 reads "(5)".
                                    if(rootMemberCount == ourMemberCount) {
                                        myHeaderText = String.format(appOf(GroupPageHolder.this).countFormat, "%s (%d)", myHeaderText, ourMemberCount);
                                    }   else    {
                                        myHeaderText = String.format(appOf(GroupPageHolder.this).countFormat, "%s (%d+%d)", myHeaderText, rootMemberCount, ourMemberCount - rootMemberCount);
                                    }
                                }

                                membersSection.setHeaderText(myHeaderText);

                                myHeaderText = resourcesOf(GroupPageHolder.this).getString(R.string.section_pending);
                                int myCount = emojiSection.itemCount;
                                if(appOf(GroupPageHolder.this).isDone && myCount > 0) {
                                    myHeaderText = String.format(appOf(GroupPageHolder.this).countFormat, "%s (%d)", myHeaderText, myCount);
                                }

                                emojiSection.setHeaderText(myHeaderText);

                                // The pending section opens only for editors, but it is hidden
                                // whenever it is empty.
                                if(myCount > 0) {
                                    if(sectionAdapter.canEditMembers()) {
                                        emojiSection.expand();
                                    }
                                }   else
                                    emojiSection.hide();

                                myHeaderText = resourcesOf(GroupPageHolder.this).getString(R.string.section_invites);
                                myCount = groupSection.itemCount;
                                if(appOf(GroupPageHolder.this).isDone && myCount > 0) {
                                    myHeaderText = String.format(appOf(GroupPageHolder.this).countFormat, "%s (%d)", myHeaderText, myCount);
                                }

                                groupSection.setHeaderText(myHeaderText);

                                // With invites and edit rights, an already expanded section stays
                                // expanded. It collapses only when canShowInvites() is false and
                                // it was not open. Without edit rights its state is left alone,
                                // and with no invites it collapses.
                                if(myCount > 0) {
                                    if(sectionAdapter.canEditMembers()) {
                                        groupSection.itemsGrid.setVisibility(View.VISIBLE);
                                        if(!canShowInvites() && !groupSection.expanded) groupSection.collapse();
                                        else groupSection.expand();
                                    }
                                }   else    {
                                    groupSection.collapse();
                                }

                                myHeaderText = resourcesOf(GroupPageHolder.this).getString(R.string.section_phones);
                                myCount = phonesSection.itemCount;
                                if(appOf(GroupPageHolder.this).isDone && myCount > 0) {
                                    myHeaderText = String.format(appOf(GroupPageHolder.this).countFormat, "%s (%d)", myHeaderText, myCount);
                                }

                                phonesSection.setPhonesTitle(myHeaderText);

                                myHeaderText = resourcesOf(GroupPageHolder.this).getString(R.string.section_email);
                                myCount = emailSection.itemCount;
                                if(appOf(GroupPageHolder.this).isDone && myCount > 0) {
                                    myHeaderText = String.format(appOf(GroupPageHolder.this).countFormat, "%s (%d)", myHeaderText, myCount);
                                }

                                emailSection.setEmailTitle(myHeaderText);

                                myHeaderText = resourcesOf(GroupPageHolder.this).getString(R.string.section_web);
                                myCount = disabledSection.itemCount;
                                if(appOf(GroupPageHolder.this).isDone && myCount > 0) {
                                    myHeaderText = String.format(appOf(GroupPageHolder.this).countFormat, "%s (%d)", myHeaderText, myCount);
                                }

                                disabledSection.setTitle(myHeaderText);

                                // The map header count comes from the places grid's children, not
                                // from the cursor.
                                myCount = mapSection.gridFirst.getChildCount();
                                if(appOf(GroupPageHolder.this).isDone && myCount > 0) {
                                    myHeaderText = String.format(appOf(GroupPageHolder.this).countFormat, "%s+%s (%d)", resourcesOf(GroupPageHolder.this).getString(R.string.section_map), resourcesOf(GroupPageHolder.this).getString(R.string.section_places), myCount);
                                }   else    {
                                    myHeaderText = String.format(appOf(GroupPageHolder.this).countFormat, "%s+%s", resourcesOf(GroupPageHolder.this).getString(R.string.section_map), resourcesOf(GroupPageHolder.this).getString(R.string.section_places));
                                }

                                mapSection.setHeaderTitle(myHeaderText);

                                myHeaderText = resourcesOf(GroupPageHolder.this).getString(R.string.section_favourites);
                                myCount = headersSection.itemCount;
                                if(appOf(GroupPageHolder.this).isDone && myCount > 0) {
                                    myHeaderText = String.format(appOf(GroupPageHolder.this).countFormat, "%s (%d)", myHeaderText, myCount);
                                }

                                headersSection.setTitle(myHeaderText);

                                myHeaderText = resourcesOf(GroupPageHolder.this).getString(R.string.section_patients);
                                myCount = bannersSection.itemCount;
                                if(appOf(GroupPageHolder.this).isDone && myCount > 0) {
                                    myHeaderText = String.format(appOf(GroupPageHolder.this).countFormat, "%s (%d)", myHeaderText, myCount);
                                }

                                bannersSection.setTitle(myHeaderText);

                                myHeaderText = resourcesOf(GroupPageHolder.this).getString(R.string.section_contacts);
                                myCount = actionSection.itemCount;
                                if(appOf(GroupPageHolder.this).isDone && myCount > 0) {
                                    myHeaderText = String.format(appOf(GroupPageHolder.this).countFormat, "%s (%d)", myHeaderText, myCount);
                                }

                                actionSection.setTitle(myHeaderText);

                                myHeaderText = resourcesOf(GroupPageHolder.this).getString(R.string.section_sensors);
                                myCount = sensorsSection.sensorCount;
                                if(appOf(GroupPageHolder.this).isDone && myCount > 0) {
                                    myHeaderText = String.format(appOf(GroupPageHolder.this).countFormat, "%s (%d)", myHeaderText, myCount);
                                }

                                sensorsSection.setTitle(myHeaderText);

                                // Off, on and current text are all set, so the count label stays
                                // the same when the toggle flips.
                                myText_Buffer = String.format(appOf(GroupPageHolder.this).countFormat, "%d", sensorsSection.categoryOneCount);
                                SensorSection.getToggleOne(sensorsSection).setTextOff(myText_Buffer);
                                SensorSection.getToggleOne(sensorsSection).setTextOn(myText_Buffer);
                                SensorSection.getToggleOne(sensorsSection).setText(myText_Buffer);

                                myText_Buffer = String.format(appOf(GroupPageHolder.this).countFormat, "%d", sensorsSection.categoryTwoCount);
                                SensorSection.getToggleTwo(sensorsSection).setTextOff(myText_Buffer);
                                SensorSection.getToggleTwo(sensorsSection).setTextOn(myText_Buffer);
                                SensorSection.getToggleTwo(sensorsSection).setText(myText_Buffer);

                                myText_Buffer = String.format(appOf(GroupPageHolder.this).countFormat, "%d", sensorsSection.categoryThreeCount);
                                SensorSection.getToggleThree(sensorsSection).setTextOff(myText_Buffer);
                                SensorSection.getToggleThree(sensorsSection).setTextOn(myText_Buffer);
                                SensorSection.getToggleThree(sensorsSection).setText(myText_Buffer);

                                myText_Buffer = String.format(appOf(GroupPageHolder.this).countFormat, "%d", sensorsSection.categoryFourCount);
                                SensorSection.getToggleFour(sensorsSection).setTextOff(myText_Buffer);
                                SensorSection.getToggleFour(sensorsSection).setTextOn(myText_Buffer);
                                SensorSection.getToggleFour(sensorsSection).setText(myText_Buffer);

                                // A member who is not active sees only the pending section, and
                                // toggleA is hidden. An active member gets toggleA and a section
                                // refresh when either header is expanded.
                                if(!sectionAdapter.isActiveMember) {
                                    hideAllSections();
                                    emojiSection.expand();
                                    sectionAdapter.groupInfo.settingsPanel.toggleA.setVisibility(View.GONE);

                                }   else    {
                                    sectionAdapter.groupInfo.settingsPanel.toggleA.setVisibility(View.VISIBLE);
                                    if(sectionAdapter.groupHeader.isExpandedOne()) {
                                        refreshSections();

                                    }   else if(sectionAdapter.groupHeader.isExpandedTwo()) {
                                        refreshSections();

                                    }
                                }
                                // toggleB is usable only by an active member.
                                sectionAdapter.groupInfo.settingsPanel.toggleB.setEnabled(sectionAdapter.isActiveMember);

                                if(!myExpired_Prompt && !myExpiring_Prompt) {
                                    toggleButton.setVisibility(View.GONE);
                                }
                                cardsSection.deviceGrid.invalidate();
                                renderGroupHeaders();
                            }
                        }

                        headerLayout2.invalidate();
                        sectionAdapter.scrollView.scrollTo(0, 0);

                    }   catch(Exception ex) {
                        // If logging the drawing error itself throws, the render step below is
                        // skipped. Otherwise rendering still runs after a failed redraw.
                        try {
                            appOf(GroupPageHolder.this).logError(LOG_TAG + "vroot.post.run inner: ", ex);
                        }   catch(Exception ex2) {
                            appOf(GroupPageHolder.this).logError(LOG_TAG + "vroot.post.run: ", ex2);
                            return;
                        }
                    }

                    // These calls are in their own try block, so a render failure does not undo
                    // the drawing above.
                    try {
                        cardsSection.render();
                        filtersSection.refresh();
                    }   catch(Exception ex) { appOf(GroupPageHolder.this).logError(LOG_TAG + "vroot.post.run: ", ex); }

                }   });
                // This is only a hint to the runtime, and it does not wait for the posted redraw.
                Runtime.getRuntime().gc();
            }

        } catch (Exception ex) { app.logWarning(LOG_TAG, ex, null); }
    }

}
