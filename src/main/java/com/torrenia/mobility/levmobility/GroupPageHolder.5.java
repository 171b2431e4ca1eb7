package com.torrenia.mobility.levmobility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.gridlayout.widget.GridLayout;
import com.torrenia.mobility.trustedelderlycare.R;
import app.database.DateUtils;
import app.helpers.LogoVersionView;

public class GroupPageHolder
{
    //////////////////////////////////////////////////////////////////////
    //
    // Base class container of sub-sections
    //
    //////////////////////////////////////////////////////////////////////
    public static class SectionBase
    {
        /**
         * Owning group. render() checks it for null, but show2() uses it without a check.
         */
        public LevActivity_Main.MobilityGroup
                host;

        public boolean expanded = false;
        public String    title  = "";
        public Drawable  icon   = null;
        public boolean   hidden = false;
        public boolean enabled = false;
    }

    /**
     * Static, so one value is shared by every holder in the process.
     */
    public static Lev_ThisApplication.LocatedDevice sharedDevice;
    public        Lev_ThisApplication.LocatedDevice appState;
    public final Context   context;
    public final Lev_ThisApplication app;
    public final DateUtils clock;
    public int                     rowIndex;
    public int                     sectionIndex;
    public int                     columnIndex;
    public int                     rowCount;
    public int                     columnCount;
    public TabPageGroupFragment
                    sectionAdapter;
    public final Resources resources;
    public LinearLayout            headerLayout2;
    public LinearLayout            bodyLayout;
    public GridLayout              gridLayout;
    public View footerView;
    public RelativeLayout          headerLayout;
    public LogoVersionView contentBox;
    public ToggleButton toggleButton;

    //////////////////////////////////////////////////////////////////////
    //
    // section display and controls
    //
    //////////////////////////////////////////////////////////////////////
    public MembersSection cardsSection;
    public PatientsSection bannersSection;
    public ContactsSection actionSection;
    public SensorSection clearGotoPlaceButton;
    public PhonesSection alarmRow;
    public EmailSection batteryRow;
    public FavouritesSection headersSection;
    public InvitesSection deviceTab;
    public ExpandableGridSection filtersSection;
    public BlankGroupSection invitesSection;
    public GroupLinksSection deviceItem;
    public MapSection activityItem;
    public MessagingSection badgesSection;
    public MemberCell carouselSection;
    public EmojiSection buyFreeSection;

    /**
     * Section that renders this device's own row: icon, titles, avatar and permission labels. Its
     * fields must be bound before render() or show2() is called.
     */
    public class MemberCell extends SectionBase
    {
        public Lev_ThisApplication.LocatedDevice device = null;
        public final Runnable renameDeviceTask = new Runnable()
        {
            @Override @SuppressLint("ApplySharedPref") public void run()
            {
                // Stop prompting the first-time user to edit the device.
                app.isAlertsEnabled = false;

                // commit() writes synchronously on the calling thread, hence the lint suppression.
                // The false value is stored under this key, so the prompt stays off after a
                // restart.
                app.preferences.edit().putBoolean("PromptFirstTimeUserToEditDevice", app.isAlertsEnabled).commit();

            }
        };
        public ViewGroup container;

        public LinearLayout
                        detailsPanel;

        public LinearLayout
                detailLayout;
        public GridLayout
                iconGrid;

        public RelativeLayout
                        closedHeader;

        public ImageView deviceIcon;
        public ImageView memberIcon;
        public TextView       classLabel;
        public TextView       closedTitle;
        public TextView       openTitle;
        public ImageView       arrowIcon;
        public ImageView       emojiIcon;
        public ToggleButton editMeToggle;
        public ToggleButton    lockToggle;
        public ToggleButton    avatarButton;
        public ToggleButton    optionToggle;
        public ToggleButton checkToggle;
        public TextView privacySettingsLabel;
        public TextView       bluetoothLabel;
        public TextView       gpsLabel;
        public TextView       cameraLabel;
        public TextView       micLabel;
        public TextView       appLabel;
        public TextView       batteryLabel;
        public TextView       motionLabel;
        public TextView       displayLabel;
        public TextView       appPinLabel;
        public TextView       locationLabel;

        public void show2()
        {

            // Runs before the panel is sized and shown.
            prepareExpansion();

            setViewWidth (detailsPanel, ViewGroup.LayoutParams.MATCH_PARENT);
            setViewHeight(detailsPanel, ViewGroup.LayoutParams.WRAP_CONTENT);

            // detailLayout must be visible before updateVisibility(), which uses its visibility to
            // hide the closed header and title.
            detailLayout.setVisibility(View.VISIBLE);
            detailsPanel.setVisibility(View.VISIBLE);
            // expanded is set before the tab page re-lays out the group and updates its header.
            expanded = true;
            host.tabPage.groupLayout(true);
            host.tabPage.updateMyGroupHeader();

            updateVisibility();

            // Needs a non-null device. If render() left device null, this throws.
            arrowIcon.setImageDrawable(app.colorHelper.getArrowIcon(device.location.iconState));
            emojiIcon.setImageDrawable(app.colorHelper.getEmojiIcon(device.location.iconState));
            host.tabPage.linkLoaded();
        }

        public void updateVisibility()
        {

            boolean visible;

             // Detail visibility, not the expanded flag, decides which header shows. openTitle
             // ends up GONE in both branches.
             visible = detailLayout.getVisibility() == View.VISIBLE;

            if( visible)
            {
                closedHeader.setVisibility(View.GONE);
                closedTitle.setVisibility(View.GONE);
                openTitle.setVisibility(View.GONE);
            }
            else
            {
                openTitle.setVisibility(View.GONE);
                closedTitle.setVisibility(View.VISIBLE);
                closedHeader.setVisibility(View.VISIBLE);
            }
        }

        //////////////////////////////////////////////////////////////////////
        //
        //			render
        //
        //////////////////////////////////////////////////////////////////////
        public void render()
        {
            // Prefix for messages logged from the posted block.
            String here = String.format("%s.renderMyDevice: ", "MemberIconsGrid");

            device = null;

            // Injects data from the Me Member Device into the device row of the Member icons.
            if( host != null                &&
                host.tabPage != null        &&
                host.tabPage.groupHeader != null)
            {
                // Any null link in the host chain leaves device null, so the posted work shows the
                // generic device icon.
                device = host.tabPage.groupHeader.appState;
            }

            // The posted Runnable reads the device field when it runs on the UI thread, not when
            // render() is called. A second render() before it runs replaces the device that the
            // first post will display.
            container.post(new Runnable()
            {
                @Override
                public void run()
                {

                    //
                    // Nothing to render without the main activity
                    //
                    if( appOf(GroupPageHolder.this).mainActivity == null) return;
                    // Any exception thrown below is logged with the "here" prefix and swallowed.
                    // Views already updated keep their new state, and the rest keep the previous
                    // render's state.
                    try
                    {

                        //
                        // Use generic device icon if we don't know this device
                        //
                        if (device == null)
                        {
                            deviceIcon.setImageDrawable(appOf(outerHolder()).colorHelper.defaultDeviceIcon);
                            deviceIcon.setVisibility(View.VISIBLE);
                            memberIcon.setVisibility(View.GONE);
                            // This early return also skips the titles, avatar, permission labels
                            // and checkToggle, so those keep whatever the last full render set.
                            return;
                        }

                        // The host's memberName becomes this device's id on every render that has
                        // a device.
                        host.memberName = device.location.deviceId;

                        String resultText1 = resourcesOf(outerHolder()).getString(R.string.section_me);
                        // Both titles are set to the same "me" string.
                        setTitles(resourcesOf(outerHolder()).getString(R.string.section_me), resultText1);

                        // Keep the avatar's padding when its background changes
                        int left   = avatarButton.getPaddingLeft();
                        int top    = avatarButton.getPaddingTop();
                        int right  = avatarButton.getPaddingRight();
                        int bottom = avatarButton.getPaddingBottom();
                        // A null count is written back as 0 on the shared row, so later readers
                        // see 0 rather than null. Only a count above zero selects the active
                        // avatar background.
                        if (host.memberRow.count        == null)
                            host.memberRow.count        = 0L;
                        avatarButton.setBackgroundDrawable(

                                host.memberRow.count       > 0L ?
                                appOf(GroupPageHolder.this).colorHelper.avatarActiveBackground:
                                appOf(GroupPageHolder.this).colorHelper.avatarBackground);

                        avatarButton.setPadding(left, top, right, bottom);

                        // The device's flags are narrowed to int and tested against this fixed
                        // mask. The class label is shown only when missingFlags reports the mask
                        // as missing.
                        if(appOf(GroupPageHolder.this).missingFlags (device.location.flags.intValue(), 3583))
                        {
                            classLabel.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            classLabel.setVisibility(View.GONE);
                        }

                        // A null iconVersion is stored back as 0 on the device's location.
                        if (device.location.iconVersion == null)
                            device.location.iconVersion = 0L;

                        if (device.location.iconData == null)
                        {

                            // Get the default icon name for this device
                            String uuid = appOf(outerHolder()).colorHelper.getDefaultIconName(device.location.deviceId);

                            // A null icon name, or the name "alphanum_az09_32", is replaced by the
                            // default name derived from the deviceId. The replacement is written
                            // back to the location.
                            if (device.location.iconName == null)
                                device.location.iconName = uuid;

                            if (device.location.iconName.equals("alphanum_az09_32"))
                                device.location.iconName = uuid;

                            // Show the default icon for the device
                            deviceIcon.setImageDrawable(appOf(outerHolder()).colorHelper.getNamedIcon(device.location.iconName, uuid));


                            deviceIcon.setVisibility(View.VISIBLE);
                            memberIcon.setVisibility(View.GONE);
                        }

                        // Have an actual icon for this member
                        else
                        {
                            deviceIcon.setVisibility(View.GONE);
                            memberIcon.setVisibility(View.VISIBLE);
                            // The tag keeps the raw icon data next to the drawable decoded from
                            // it.
                            memberIcon.setTag(device.location.iconData);


                            memberIcon.setImageDrawable(appOf(outerHolder()).colorHelper.toIconDrawable(appOf(GroupPageHolder.this).colorHelper.decodeIcon(device.location.iconData)));
                        }

                        // Adjust the display to show which device permissions are currently set.
                        int permissions = host.permissions;

                        boolean consent = appOf(outerHolder()).needsLocationConsent();

                        privacySettingsLabel.setAlpha(appOf(outerHolder()).missingFlags (permissions, 1) ? 0.6f :  1.0f);
                        bluetoothLabel.setAlpha(appOf(outerHolder()).missingFlags       (permissions, 2) ? 0.6f : 1.0f);
                        gpsLabel.setAlpha(consent ? 0.6f : appOf(outerHolder()).missingFlags(permissions, 4) ? 0.6f : 1.0f);
                        cameraLabel.setAlpha(consent ? 0.6f : appOf(outerHolder()).missingFlags(permissions, 8) ? 0.6f : 1.0f);
                        micLabel.setAlpha(consent ? 0.6f : appOf(outerHolder()).missingFlags(permissions, 16) ? 0.6f : 1.0f);
                        appLabel.setAlpha(appOf(outerHolder()).missingFlags       (permissions, 32) ? 0.6f : 1.0f);
                        batteryLabel.setAlpha(appOf(outerHolder()).missingFlags     (permissions, 64) ? 0.6f : 1.0f);
                        motionLabel.setAlpha(appOf(outerHolder()).missingFlags      (permissions, 128) ? 0.6f : 1.0f);
                        displayLabel.setAlpha(appOf(outerHolder()).missingFlags     (permissions, 256) ? 0.6f : 1.0f);
                        appPinLabel.setAlpha(appOf(outerHolder()).missingFlags (permissions, 512) ? 0.6f : 1.0f);
                        locationLabel.setAlpha(appOf(outerHolder()).missingFlags    (permissions, 1024) ? 0.6f : 1.0f);
                        // setBackground exists only from API 16 (Jelly Bean); older devices need
                        // the deprecated setBackgroundDrawable. Both branches must choose the same
                        // drawables for every label.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        {
                           privacySettingsLabel.setBackground(appOf(outerHolder()).missingFlags (permissions, 1) ? appOf(GroupPageHolder.this).colorHelper.privacySettingsMissingBackground : appOf(GroupPageHolder.this).colorHelper.privacySettingsBackground);
                           bluetoothLabel.setBackground(appOf(outerHolder()).missingFlags       (permissions, 2) ? appOf(GroupPageHolder.this).colorHelper.bluetoothMissingBackground : appOf(GroupPageHolder.this).colorHelper.bluetoothBackground);
                           gpsLabel.setBackground(consent ? appOf(GroupPageHolder.this).colorHelper.gpsMissingBackground: appOf(outerHolder()).missingFlags(permissions, 4) ? appOf(GroupPageHolder.this).colorHelper.gpsMissingBackground : appOf(GroupPageHolder.this).colorHelper.gpsBackground);
                           cameraLabel.setBackground(consent ? appOf(GroupPageHolder.this).colorHelper.cameraMissingBackground :appOf(outerHolder()).missingFlags(permissions, 8) ? appOf(GroupPageHolder.this).colorHelper.cameraMissingBackground : appOf(GroupPageHolder.this).colorHelper.cameraBackground);
                           micLabel.setBackground(consent ? appOf(GroupPageHolder.this).colorHelper.micMissingBackground : appOf(outerHolder()).missingFlags(permissions, 16) ? appOf(GroupPageHolder.this).colorHelper.micMissingBackground : appOf(GroupPageHolder.this).colorHelper.micBackground);
                           appLabel.setBackground(appOf(outerHolder()).missingFlags       (permissions, 32) ? appOf(GroupPageHolder.this).colorHelper.appMissingBackground : appOf(GroupPageHolder.this).colorHelper.appBackground);
                           batteryLabel.setBackground(appOf(outerHolder()).missingFlags     (permissions, 64) ? appOf(GroupPageHolder.this).colorHelper.batteryMissingBackground : appOf(GroupPageHolder.this).colorHelper.batteryBackground);
                           motionLabel.setBackground(appOf(outerHolder()).missingFlags      (permissions, 128) ? appOf(GroupPageHolder.this).colorHelper.motionMissingBackground : appOf(GroupPageHolder.this).colorHelper.motionBackground);
                           displayLabel.setBackground(appOf(outerHolder()).missingFlags     (permissions, 256) ? appOf(GroupPageHolder.this).colorHelper.displayMissingBackground : appOf(GroupPageHolder.this).colorHelper.displayBackground);
                           appPinLabel.setBackground(appOf(outerHolder()).missingFlags(permissions, 512) ? appOf(GroupPageHolder.this).colorHelper.appPinMissingBackground : appOf(GroupPageHolder.this).colorHelper.appPinBackground);
                           locationLabel.setBackground(appOf(outerHolder()).missingFlags    (permissions, 1024) ? appOf(GroupPageHolder.this).colorHelper.locationMissingBackground : appOf(GroupPageHolder.this).colorHelper.locationBackground);
                        }
                        else
                        {
                            privacySettingsLabel.setBackgroundDrawable(appOf(outerHolder()).missingFlags (permissions, 1) ? appOf(GroupPageHolder.this).colorHelper.privacySettingsMissingBackground : appOf(GroupPageHolder.this).colorHelper.privacySettingsBackground);
                            bluetoothLabel.setBackgroundDrawable(appOf(outerHolder()).missingFlags (permissions, 2) ? appOf(GroupPageHolder.this).colorHelper.bluetoothMissingBackground : appOf(GroupPageHolder.this).colorHelper.bluetoothBackground);
                            gpsLabel.setBackgroundDrawable(consent ? appOf(GroupPageHolder.this).colorHelper.gpsMissingBackground : appOf(outerHolder()).missingFlags(permissions, 4) ? appOf(GroupPageHolder.this).colorHelper.gpsMissingBackground : appOf(GroupPageHolder.this).colorHelper.gpsBackground);
                            cameraLabel.setBackgroundDrawable(consent ? appOf(GroupPageHolder.this).colorHelper.cameraMissingBackground :appOf(outerHolder()).missingFlags(permissions, 8) ? appOf(GroupPageHolder.this).colorHelper.cameraMissingBackground : appOf(GroupPageHolder.this).colorHelper.cameraBackground);
                            micLabel.setBackgroundDrawable(consent ? appOf(GroupPageHolder.this).colorHelper.micMissingBackground:appOf(outerHolder()).missingFlags(permissions, 16) ? appOf(GroupPageHolder.this).colorHelper.micMissingBackground : appOf(GroupPageHolder.this).colorHelper.micBackground);
                            appLabel.setBackgroundDrawable(appOf(outerHolder()).missingFlags (permissions, 32) ? appOf(GroupPageHolder.this).colorHelper.appMissingBackground : appOf(GroupPageHolder.this).colorHelper.appBackground);
                            batteryLabel.setBackgroundDrawable(appOf(outerHolder()).missingFlags (permissions, 64) ? appOf(GroupPageHolder.this).colorHelper.batteryMissingBackground : appOf(GroupPageHolder.this).colorHelper.batteryBackground);
                            motionLabel.setBackgroundDrawable(appOf(outerHolder()).missingFlags (permissions, 128) ? appOf(GroupPageHolder.this).colorHelper.motionMissingBackground : appOf(GroupPageHolder.this).colorHelper.motionBackground);
                            displayLabel.setBackgroundDrawable(appOf(outerHolder()).missingFlags (permissions, 256) ? appOf(GroupPageHolder.this).colorHelper.displayMissingBackground : appOf(GroupPageHolder.this).colorHelper.displayBackground);
                            appPinLabel.setBackgroundDrawable(appOf(outerHolder()).missingFlags(permissions, 512) ? appOf(GroupPageHolder.this).colorHelper.appPinMissingBackground : appOf(GroupPageHolder.this).colorHelper.appPinBackground);
                            locationLabel.setBackgroundDrawable(appOf(outerHolder()).missingFlags (permissions, 1024) ? appOf(GroupPageHolder.this).colorHelper.locationMissingBackground : appOf(GroupPageHolder.this).colorHelper.locationBackground);
                        }

                        // checkToggle is checked only when no consent is needed, but shown only
                        // when consent is needed. Whenever it is visible, it is therefore
                        // unchecked.
                        consent = appOf(GroupPageHolder.this).needsLocationConsent();
                        checkToggle.setChecked(consent ? false : true);
                        // Runs after setChecked so the icon matches the new checked state.
                        appOf(GroupPageHolder.this).setToggleIcon(checkToggle);
                        checkToggle.setVisibility(consent ? View.VISIBLE : View.GONE);


                    }
                    catch(Exception e)
                    {
                        appOf(GroupPageHolder.this).logException(here+"ParentView.post.run: ", e);
                    }
                }
            });
        }

        //////////////////////////////////////////////////////////////////////
        //
        //			setTitles
        //
        //////////////////////////////////////////////////////////////////////
        public void setTitles(final String closed, final String open)
        {

            openTitle.setText(open);
            closedTitle.setText(closed);
            // The section's title takes the open text, not the closed one.
            title = open;
        }


        /**
         * Gives code inside the anonymous Runnable the enclosing holder, the same as
         * GroupPageHolder.this.
         */
        final GroupPageHolder outerHolder() {
            return GroupPageHolder.this;
        }
    }
}
