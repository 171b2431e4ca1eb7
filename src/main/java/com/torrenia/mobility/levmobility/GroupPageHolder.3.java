package com.torrenia.mobility.levmobility;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.torrenia.mobility.trustedelderlycare.R;
import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.AppEventLogger;
import app.helpers.LogoVersionView;

/**
 * Holds the views and section objects of one group page. createSectionView binds a single member
 * panel, and refreshSections decides which sections are shown.
 */
public class GroupPageHolder {
    /**
     * Static, so it is shared by every holder. It is set only from the first panel whose groupKey
     * matches the signed-in member, and later matches never replace it.
     */
    public static Lev_ThisApplication.LocatedDevice selfMember;
    public Lev_ThisApplication.LocatedDevice currentDevice;
    public final Context context;
    public final Lev_ThisApplication app;
    public final DateUtils clock;
    public int sectionIndex;
    public int rowCount;
    public int columnCount;
    public int columnIndex;
    public int blueCount;
    public TabPageGroupFragment sectionAdapter;
    public final Resources resources;
    public LinearLayout headerLayout2;
    public LinearLayout bodyLayout;
    public View headerView;
    public RelativeLayout headerLayout;
    public LogoVersionView contentBox;
    public ActivitySection activityItem;
    public PlaceListPopulator emojiHolder;
    public GroupSection groupSection;
    public InvitesSection invitesSection;
    public DeviceSection deviceItem;
    public CardsSection cardsSection;
    public AlarmSection alarmRow;
    public BuyFreeSection buyFreeSection;
    public BadgesSection badgesSection;
    public AlertSection alertSection;
    public View rootView;

/**
 * Binds panelMember into panelLayout and returns that same layout. Every exception is logged and
 * swallowed, so on failure the panel may be only partly bound. showUser and showPhotoIcon select
 * group-sized images, showIcon selects place-sized images, isMe gates the phone row, largeButton
 * gates the email row, and showIcon gates the web row.
 */
public View createSectionView(boolean showSmallHeader, boolean panelBkgAlpha, LinearLayout panelLayout, final Lev_ThisApplication.LocatedDevice panelMember, boolean isMe, boolean largeButton, boolean showIcon, boolean showUser, boolean showPhotoIcon) {
    String UNKNOWN = "No IMEI";
    final String logTag = String.format("%s.renderMemberContactIcon_FromLocal: ", "MemberIconsGrid");
    boolean bigTimeTag;
    LinearLayout webLayout, emailLayout;
    // bigTimeTag later chooses elapsed-time or date-time formatting for the avatar path. It is
    // false whenever the adapter is cancelled.
    try {    Boolean isChecked = true;         bigTimeTag = true;
        if (sectionAdapter.isCancelled)
            bigTimeTag = false;

        String label = panelMember.label;     final RelativeLayout selectIconBox = panelLayout.findViewById(R.id.rlSelectMemberIcon);
        selectIconBox.setTag(panelMember.location);           final LinearLayout selectIcon = panelLayout.findViewById(R.id.llSelectMemberIcon);
        selectIcon.setOnClickListener(new View.OnClickListener() {
                // Small-header panels never open the detail dialog. The member is read from the
                // tag when clicked, and the tag is set to panelMember further down.
                public void onClick(View v) {       if (showSmallHeader) return;
                    app.logMessage(logTag, "pressed llSelectMemberIcon", AppLogger.UI_EVENT, R.id.llSelectMemberIcon);
                    Lev_ThisApplication.LocatedDevice panelClick = (Lev_ThisApplication.LocatedDevice) selectIcon.getTag();
                    new com.torrenia.mobility.levmobility.MemberDetailDialog(sectionAdapter, panelClick).showDialog(false);
                }});
        webLayout = panelLayout.findViewById(R.id.llWeb);
        webLayout.setVisibility(View.GONE);
        final ImageView imgView = panelLayout.findViewById(R.id.imgMember);
        final ImageView photoView = panelLayout.findViewById(R.id.imgMemberPhoto);
        // The icon and photo views are updated only when one of these flags is set. Otherwise they
        // keep whatever they showed before.
        if (sectionAdapter.headerEnabled || showUser || panelBkgAlpha || showIcon || showPhotoIcon) {
            // This writes into the shared location record, so later readers never see a null
            // sinceMs.
            if (panelMember.location.sinceMs == null) {
                panelMember.location.sinceMs = 0L;
            }
            if (panelMember.location.photoPath == null) {
                String str3 = app.colorHelper.iconNameFor(panelMember.location.rawIcon);
                if (panelMember.location.iconName == null) {
                    panelMember.location.iconName = str3;
                }
                // A stored null or "alphanum_az09_32" icon name is replaced by the name derived
                // from rawIcon.
                if (panelMember.location.iconName.equals("alphanum_az09_32")) {
                    panelMember.location.iconName = str3;
                }
                String str4 = panelMember.location.iconName;
                if (showUser || showPhotoIcon) {
                    imgView.setImageDrawable(app.colorHelper.createSizedIcon(str4, str3, app.colorHelper.groupWidth, app.colorHelper.groupHeight, app.colorHelper.groupScale));
                } else if (showIcon) {
                    imgView.setImageDrawable(app.colorHelper.createSizedIcon(str4, str3, app.colorHelper.placeWidth, app.colorHelper.placeHeight, app.colorHelper.placeScale));
                } else {
                    imgView.setImageDrawable(app.colorHelper.createIcon(str4, str3));
                }
                imgView.setVisibility(View.VISIBLE);
                photoView.setVisibility(View.GONE);
                webLayout.setVisibility(View.GONE);
            } else {
                webLayout.setVisibility(View.GONE);
                imgView.setVisibility(View.GONE);
                photoView.setVisibility(View.VISIBLE);
                String photoBkg = panelMember.location.photoPath;
                photoView.setTag(photoBkg);
                if (showUser || showPhotoIcon) {
                    photoView.setImageDrawable(app.colorHelper.createFramedPhotoDrawable(app.colorHelper.loadBitmap(photoBkg), true, app.colorHelper.groupWidth, app.colorHelper.groupHeight, app.colorHelper.groupScale));
                    photoView.setImageDrawable(app.colorHelper.createSmallPhotoDrawable(app.colorHelper.loadScaledBitmap(photoBkg, 96, 96, app.colorHelper.blankBitmap)));
                } else if (showIcon) {
                    photoView.setImageDrawable(app.colorHelper.createPlacePhotoDrawable(app.colorHelper.loadScaledBitmap(photoBkg, 136, 136, app.colorHelper.blankBitmap)));
                } else {
                    photoView.setImageDrawable(app.colorHelper.createPhotoDrawable(app.colorHelper.loadBitmap(photoBkg)));
                }
            }
        }
        // All three edit toggles start hidden, so at most the one whose field is "+" becomes
        // visible below.
        final ToggleButton tbphEdit = panelLayout.findViewById(R.id.tbEditPhone);
        tbphEdit.setVisibility(View.GONE);
        final ToggleButton tbEmailEdit = panelLayout.findViewById(R.id.tbEditEmail);
        tbEmailEdit.setVisibility(View.GONE);
        final ToggleButton tbWebEdit = panelLayout.findViewById(R.id.tbEditWeb);
        tbWebEdit.setVisibility(View.GONE);
        final LinearLayout phLayout = panelLayout.findViewById(R.id.llPhone);
        phLayout.setVisibility(View.GONE);
        final TextView txtPhView = panelLayout.findViewById(R.id.txtMemberDetailTelephone);
        final ToggleButton tbph1 = panelLayout.findViewById(R.id.tbPhoneCall);
        final ToggleButton tbph2 = panelLayout.findViewById(R.id.tbPhoneTxt);
        // A value of "+" offers the edit button instead of showing the value
        String phStr = panelMember.location.phone;   if (phStr == null) phStr = "";
        // A phone edit button appears only when the value is "+" and showUser is set. isChecked is
        // reused and recomputed for the email and web fields.
        if (phStr.equals("+") && showUser) isChecked = true; else isChecked = false;
        if (isChecked) {
            tbphEdit.setVisibility(View.VISIBLE);
            tbphEdit.setTag(panelMember);
            tbphEdit.setOnClickListener(new View.OnClickListener() {
                // The toggle is unchecked at once, so it acts as a push button.
                public void onClick(View v) {    tbphEdit.setChecked(false);
                    // Only an owner opens the editor, and everyone else gets an information
                    // dialog. The flag is read at click time and is updated when the signed-in
                    // member's own panel is bound.
                    if (sectionAdapter.groupInfo.isOwner) {
                        if (showSmallHeader) return;
                        app.logMessage(logTag, "pressed tbEditPhone", AppLogger.UI_EVENT, R.id.tbEditPhone);
                        Lev_ThisApplication.LocatedDevice panelClick = (Lev_ThisApplication.LocatedDevice) tbphEdit.getTag();
                        new EditMemberDialog(sectionAdapter, panelClick, 2);
                    } else {
                        String infoMsg = resources.getString(R.string.yesno_phone_number_ask);
                        new YesNoDialog(resources.getString(R.string.yesno_phone_number), null, infoMsg, null, null, null, resources.getString(R.string.btn_close), null, null, null, app.mainActivity, null);
                    }
                }});
        } else tbphEdit.setVisibility(View.GONE);
        if (isMe) {    Drawable phnDrawable;
            // Text appears only for a non-empty phone that is not on the edit path. When showUser
            // is false, a "+" value is shown as ordinary text.
            if (phStr.length() > 0 && !isChecked) {
                phnDrawable = app.colorHelper.telephoneDrawable;
                // Both flags are unboxed, so a null throws and ends binding through the outer
                // catch. A driver phone icon wins over the SMS icon, which wins over the plain
                // telephone icon.
                if (panelMember.location.hasDriverPhone.intValue() != 0) {
                    phnDrawable = app.colorHelper.phoneAndroidDrawable;
                } else if (panelMember.location.hasSms.intValue() != 0) {
                    phnDrawable = app.colorHelper.phoneDrawable22;
                }
                txtPhView.setText(String.format("%s: %s", resources.getString(R.string.member_tel), phStr));
                txtPhView.setCompoundDrawablesWithIntrinsicBounds(phnDrawable, null, null, null);
                txtPhView.setVisibility(View.VISIBLE);
                phLayout.setVisibility(View.VISIBLE);
                // The call button is hidden on one's own panel and for viewers who are not
                // premium.
                if (panelMember.isMe || !app.currentMember.isPremium) {
                    tbph1.setVisibility(View.GONE);
                } else {
                    tbph1.setVisibility(View.VISIBLE);
                    tbph1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            tbph1.setChecked(false);
                            try {
                                Intent intentCall = new Intent(Intent.ACTION_DIAL);
                                // The phone is read again at click time. ACTION_DIAL opens the
                                // dialer with the number filled in and does not place the call.
                                intentCall.setData(Uri.parse("tel:".concat(panelMember.location.phone)));
                                app.mainActivity.startActivity(intentCall);
                            } catch (Exception e) {
                                app.logError(logTag, e, null);
                            }
                        }
                    });
                }
                // The SMS button needs a non-zero hasSms on top of the same self and premium rules
                // as the call button.
                if (panelMember.location.hasSms.longValue() == 0L || panelMember.isMe || !app.currentMember.isPremium) {
                    tbph2.setVisibility(View.GONE);
                } else {
                    tbph2.setVisibility(View.VISIBLE);
                    tbph2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            tbph2.setChecked(false);
                            try {
                                Intent intentSms = new Intent(Intent.ACTION_VIEW);
                                intentSms.setData(Uri.parse("smsto:".concat(panelMember.location.phone)));
                                app.mainActivity.startActivity(intentSms);
                            } catch (Exception e) {
                                app.logError(logTag, e, null);
                            }
                        }
                    });
                }
            } else {
                txtPhView.setVisibility(View.GONE);
                tbph1.setVisibility(View.GONE);
                tbph2.setVisibility(View.GONE);
                phLayout.setVisibility(View.GONE);
            }
            phLayout.setVisibility(View.VISIBLE);
        }
        emailLayout = panelLayout.findViewById(R.id.llEmail);
        emailLayout.setVisibility(View.GONE);
        final TextView txtEmailViewFinal = panelLayout.findViewById(R.id.txtMemberDetailEmail);
        final ToggleButton tbEmailWEdit = panelLayout.findViewById(R.id.tbSendEmail);
        String emailStr = panelMember.location.email;
        if (emailStr == null) emailStr = "";
        if (emailStr.equals("+") && showUser) isChecked = true; else isChecked = false;
        if (isChecked) {
            tbEmailEdit.setVisibility(View.VISIBLE);
            tbEmailEdit.setTag(panelMember);
            tbEmailEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {    tbEmailEdit.setChecked(false);
                    if (sectionAdapter.groupInfo.isOwner) {
                        if (showSmallHeader) return;
                        app.logMessage(logTag, "pressed tbEditEmail", AppLogger.UI_EVENT, R.id.tbEditEmail);
                        Lev_ThisApplication.LocatedDevice panelClick = (Lev_ThisApplication.LocatedDevice) tbEmailEdit.getTag();
                        if (showUser) new EditMemberDialog(sectionAdapter, panelClick, 2);
                        else      new EditMemberDialog(sectionAdapter, panelClick, 4);
                    } else {
                        String infoMsg = resources.getString(R.string.yesno_email_address_ask);
                        new YesNoDialog(resources.getString(R.string.yesno_email_address), null, infoMsg, null, null, null, resources.getString(R.string.btn_close), null, null, null, app.mainActivity, null);
                    }
                }});
        } else tbEmailEdit.setVisibility(View.GONE);
        if (largeButton) {
            if (emailStr.length() > 0 && !isChecked) {
                txtEmailViewFinal.setText(String.format("%s: %s", resources.getString(R.string.member_email), emailStr));
                txtEmailViewFinal.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.VISIBLE);
                tbEmailWEdit.setVisibility(View.VISIBLE);
                tbEmailWEdit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        tbEmailWEdit.setChecked(false);
                        try {
                            Intent intentMailTo = new Intent(Intent.ACTION_SENDTO);
                            // The URI carries no address. The recipient goes in EXTRA_EMAIL, which
                            // takes a String array.
                            intentMailTo.setData(Uri.parse("mailto:"));
                            intentMailTo.putExtra(Intent.EXTRA_EMAIL, new String[]{panelMember.location.email});
                            app.mainActivity.startActivity(intentMailTo);
                        } catch (Exception e) {
                            app.logError(logTag, e, null);
                        }
                    }});
            } else {
                txtEmailViewFinal.setVisibility(View.GONE);
                tbEmailWEdit.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
            }
            emailLayout.setVisibility(View.VISIBLE);
        }
        final TextView txtWebView2 = panelLayout.findViewById(R.id.txtMemberDetailWeb);
        final ToggleButton tbWebPlus = panelLayout.findViewById(R.id.tbBrowseWeb);
        final ToggleButton tbWebMain = panelLayout.findViewById(R.id.tbMenuWeb);
        String webStr = panelMember.location.web;
        if (webStr == null) webStr = "";
        // Unlike phone and email, the web edit button depends on showIcon, not showUser.
        if (webStr.equals("+") && showIcon) isChecked = true;
        else isChecked = false;
        if (isChecked) {
            tbWebEdit.setVisibility(View.VISIBLE);
            tbWebEdit.setTag(panelMember);
            tbWebEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {    tbWebEdit.setChecked(false);
                    if (sectionAdapter.groupInfo.isOwner) {
                        if (showSmallHeader) return;
                        app.logMessage(logTag, "pressed tbEditWeb", AppLogger.UI_EVENT, R.id.tbEditWeb);
                        Lev_ThisApplication.LocatedDevice panelClick = (Lev_ThisApplication.LocatedDevice) tbWebEdit.getTag();
                        new EditMemberDialog(sectionAdapter, panelClick, 3);
                    } else {
                        String infoMsg = resources.getString(R.string.yesno_web_address_ask);
                        new YesNoDialog(resources.getString(R.string.yesno_web_address), null, infoMsg, null, null, null, resources.getString(R.string.btn_close), null, null, null, app.mainActivity, null);
                    } }});
        } else tbWebEdit.setVisibility(View.GONE);
        if (showIcon) {
            // An empty address, or one handled by the edit button, hides the whole web row.
            if (webStr.length() <= 0 || isChecked) {
                txtWebView2.setVisibility(View.GONE);
                tbWebPlus.setVisibility(View.GONE);
                webLayout.setVisibility(View.GONE);
            } else {
                txtWebView2.setText(String.format("%s", webStr));
                // The address text stays hidden, and only the browse and menu buttons show.
                txtWebView2.setVisibility(View.GONE);
                tbWebPlus.setVisibility(View.VISIBLE);
                tbWebPlus.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { tbWebPlus.setChecked(false);
                        try {
                            String str4 = panelMember.location.web;    Uri uri;
                            if (!str4.contains("://")) {       uri = Uri.parse("http://" + str4);
                            } else {       uri = Uri.parse(str4);
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            app.mainActivity.startActivity(intent);
                        } catch (Exception e) {
                            app.logError(logTag, e, null);
                        }
                    }});
                tbWebMain.setVisibility(View.VISIBLE);
                tbWebMain.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {   tbWebMain.setChecked(false);
                        // The menu button reuses the select-icon handler, which opens the member
                        // detail dialog.
                        selectIcon.performClick();
                    }});
                // Tapping the icon box toggles the web row, a long press opens the address
                selectIconBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        webLayout.setVisibility(webLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }});
                selectIconBox.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        // Returning true consumes the long press, so the box's click toggle does
                        // not also run.
                        webLayout.setVisibility(View.GONE);    tbWebPlus.performClick();
                        return true;
                    }});
            }
        }
        final TextView txtViewSecurity = panelLayout.findViewById(R.id.txtSecurity);
        // The security text shows only when no photo, user or icon mode is set and securityId
        // exists. A null code counts as "0", so it is shown, and only "1" hides it.
        if (!showPhotoIcon && !showUser && !showIcon && panelMember.location.securityId != null) {
            String securityCode = panelMember.location.securityCode;
            if ((securityCode == null ? "0" : securityCode).equals("1")) {
                txtViewSecurity.setVisibility(View.GONE);
            } else {
                txtViewSecurity.setVisibility(View.VISIBLE);
            }
        } else txtViewSecurity.setVisibility(View.GONE);
        final TextView txtViewLabel = panelLayout.findViewById(R.id.txtDeviceLabel);
        txtViewLabel.setText(label);
        final TextView txtView2 = panelLayout.findViewById(R.id.txtDeviceIsOwnerOrMe);
        // Binding one's own panel writes adapter state: isRedrawingPlaces is true when the own
        // deviceId is null, and the owner and selection flags that other panels' handlers read are
        // set too.
        if (panelMember.isMe) {
            sectionAdapter.isRedrawingPlaces = (panelMember.deviceId == null);
            sectionAdapter.groupInfo.isOwner = panelMember.isOwner;
            sectionAdapter.groupInfo.setSelected(panelMember.isDriver);
        }
        // The role line joins the non-empty titles with ", ". For example, not me, owner, driver,
        // and driverMode off gives "<owner>, <basic>". With nothing applicable the line is hidden.
        String ownerTitle2 = resources.getString(R.string.member_owner),
                driverTitle = resources.getString(R.string.member_driver),
                basicTitle = resources.getString(R.string.member_basic),
                meTitle = resources.getString(R.string.member_me);
        if (!panelMember.isMe) {
            meTitle = "";
        }
        if (panelMember.isOwner) {
            if (meTitle.length() > 0) ownerTitle2 = ", ".concat(ownerTitle2);
        } else {
            ownerTitle2 = "";
        }
        String ownerTitle = meTitle.concat(ownerTitle2);
        if (app.driverMode) {
            if (panelMember.isDriver) {
                if (ownerTitle.length() > 0) {
                    driverTitle = ", ".concat(driverTitle);
                }
            } else driverTitle = "";
            ownerTitle = ownerTitle.concat(driverTitle);
        } else {
            if (panelMember.isDriver) {
                if (ownerTitle.length() > 0) {
                    basicTitle = ", ".concat(basicTitle);
                }
            } else basicTitle = "";
            ownerTitle = ownerTitle.concat(basicTitle);
        }
        txtView2.setVisibility(ownerTitle.length() > 0 ? View.VISIBLE : View.GONE);
        txtView2.setText(ownerTitle);
        // imei is defaulted, so later code never sees null.
        if (panelMember.imei == null) panelMember.imei = UNKNOWN;
        // The tag must be panelMember because the select-icon click handler casts it back to
        // LocatedDevice.
        selectIcon.setTag(panelMember);
        // Background choice: registered without a device uses panelalphamidr14 plus avatar
        // handling, registered with a device uses phonepink, and unregistered with a device uses
        // panelalphamidr14 and sets refreshState.
        if (panelMember.registrationId != null) {
            if (panelMember.deviceId == null) {
                app.setBackgroundCompat(selectIconBox, x.h_2.a(resources, R.drawable.panelalphamidr14, null));
                if (panelMember.avatarKey != null) {
                    panelMember.avatarCache.add(panelMember.avatarInfo.avatarUrl);
                    if (bigTimeTag) {
                        clock.formatShortElapsedNow(panelMember.avatarInfo.avatarPath);
                    } else {
                        clock.formatDateTimeShort(panelMember.avatarInfo.avatarPath, "");
                    }
                }
            } else {
                app.setBackgroundCompat(selectIconBox, x.h_2.a(resources, R.drawable.phonepink, null));
            }
        } else if (panelMember.deviceId != null) {
            app.setBackgroundCompat(selectIconBox, x.h_2.a(resources, R.drawable.panelalphamidr14, null));
            sectionAdapter.refreshState = 10;
        } else {
            app.setBackgroundCompat(selectIconBox, x.h_2.a(resources, R.drawable.panelalphamidr14, null));
        }
        // Keep the signed-in member's record in step with this device
        if (app.currentMember.groupKey.equals(panelMember.groupKey)) {
            app.currentMember.lastSeen = panelMember.lastSeen;
            app.currentMember.lastUpdate = panelMember.lastUpdate;
            app.currentMember.batteryLevel = panelMember.batteryLevel;
            app.currentMember.accuracy = panelMember.accuracy;
            app.currentMember.regTime = panelMember.regTime;
            if (selfMember == null) {
                selfMember = panelMember;
            }
        }
    } catch (Exception e) {
        app.logError(logTag, e, null);
    }
    return panelLayout;
}

/**
 * This reads isRedrawingPlaces, which createSectionView sets when it binds the signed-in member's
 * panel. Both branches end by attaching views and refreshing the group header.
 */
public void refreshSections() {
    final String logTag = String.format("%s.renderSectionsDefault: ", "MemberIconsGrid");
    contentBox.logo.setVisibility(View.GONE);
    if (!sectionAdapter.isRedrawingPlaces) {
        hideAllSections();
        // Places are shown only when the holder has at least one entry.
        if (emojiHolder.count > 0) {
            emojiHolder.showPlaces();
        } else {
            emojiHolder.hidePlaces();
        }
    } else {
        // This log line is written only when verbose logging is on.
        if (app.logSettings.verbose) {
            AppEventLogger.log(app, logTag, logTag, "renderSectionsDefault closeAllSections", AppLogger.RENDER_EVENT);}
        showDefaultSections();
    }
    attachVisibleViews();
    sectionAdapter.updateMyGroupHeader();
}

}
