/*
 * Builds and shows the member detail dialog for one LocatedDevice, and turns its buttons into
 * actions on the owning TabPageGroupFragment. showDialog works out the title, labels and visible
 * action buttons from whether the member has a groupId and an inviteCode. It then inflates a
 * LevAlertDialog, wires its buttons and calls renderMemberDetail, which fills the contact, device,
 * privacy, downtime and motion sections and calls showSensorDetails for sensor readings. Switching
 * between the plain view and the manage view dismisses the dialog and calls showDialog again with
 * the other mode. Database actions pass their inputs to the controller through its lastGroupId,
 * lastStoryTime and lastEventTime fields and then execute one of its tasks, so those fields must
 * be set before execute. getMotionMoreString builds a text summary of the motion log over roughly
 * the last day.
 */
package com.torrenia.mobility.levmobility;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;

import com.torrenia.mobility.blue_maestro.devices.BMDevice;
import com.torrenia.mobility.blue_maestro.devices.BMPebble27;
import com.torrenia.mobility.blue_maestro.devices.BMTemp13;
import com.torrenia.mobility.blue_maestro.devices.BMTempHumi23;
import com.torrenia.mobility.levmobility.Lev_ThisApplication.LocatedDevice;
import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;
import app.database.DateUtils;
import app.database.TrackingDatabase;
import graphics.AvatarDrawable;
import app.helpers.AppEventLogger;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleHelper;
import app.helpers.MotionMoreThread;
import app.helpers.StyleHelper;

import java.sql.Timestamp;
import java.util.Locale;

/**
 * Holds one member, the controller fragment it belongs to and the views of the dialog currently
 * shown. The public flags set by showDialog are read later by the button listeners, so they
 * describe the dialog built most recently.
 */
public class MemberDetailDialog {
    /**
     * Prefix for the method tags that are built into log and event messages throughout the class.
     */
    static final String TAG = "Dialog_MemberDetail";

    // SOURCES
    public final DateUtils dataHelper;
    /**
     * Refreshed from LocaleHelper.appContext at each showDialog, so strings follow the locale that
     * is current when the dialog opens, not when the object was built.
     */
    public Resources resources;
    public Context context;
    /**
     * Application object reached through the context. It supplies the main activity, the colour
     * helper, the locale settings and the isWaiting, isHidden and isFailed switches that choose
     * between string variants.
     */
    public final Lev_ThisApplication app;

    /**
     * Takes the controller that runs database tasks for this member, and the member to show.
     * vController may be null; the theme colour then falls back to the default hue.
     * renderMemberDetail reads controller fields inside its try block, so with a null controller
     * that block only logs an exception.
     */
    public MemberDetailDialog(TabPageGroupFragment vController, LocatedDevice vMember) {
        String x = String.format("%s.NEW: ", TAG);
        context = LocaleHelper.appContext;
        resources = context.getResources();
        //
        app = (Lev_ThisApplication) context.getApplicationContext();
        dataHelper = app.dateUtils;
        app.mainActivity.refreshState();
        //
        controller = vController;
        member = vMember;
        manageMode = false;
        // Despite its name, groupId holds a colour key: the controller's themeColour, or the
        // default hue widened to Long. It is passed to StyleHelper.applyStyle and ConfirmDialog2
        // so that those dialogs match the group's theme.
        groupId = vController != null ? vController.themeColour : Long.valueOf(app.colorHelper.hslDefaultHue);
    } // MemberDetailDialog.NEW

    /**
     * Fragment whose fields and tasks carry out the database actions and whose groupHeader draws
     * the summary row; set once in the constructor.
     */
    public TabPageGroupFragment controller;
    public final Long groupId;
    /**
     * Member shown. The listeners and the delete runnables read this field again at click time, so
     * replacing it changes what later clicks act on.
     */
    public LocatedDevice member;
    /**
     * Button switches computed by showDialog. manageMode selects the manage view, showAcceptDeny
     * makes the negative button deny a join, and pendingJoin hides the llNotPending row in
     * renderMemberDetail. showAcceptDeny and pendingJoin are set to true only in the group invite
     * branch and are not cleared by showDialog, so once set they stay true for this object.
     */
    public boolean manageMode = false, showAcceptDeny = false, pendingJoin = false, showDetailButton = false, showEditButton = false, showAcceptButton = false, showDenyButton = false;
    public boolean editEnabled = false, showBackButton = false;
    /**
     * A null positive or negative label makes that button's click do nothing. cancelLabel together
     * with showBackButton makes the neutral button and the title row return to the plain view
     * instead of closing.
     */
    public String positiveLabel = null, negativeLabel = null, cancelLabel = null;

    /**
     * Wrapper around the AlertDialog. It is replaced at each showDialog, so listeners that call
     * dialog.dismiss() close whichever dialog is current.
     */
    public LevAlertDialog dialog;
    public View rootView;
    public ImageView titleIcon;
    /**
     * Action buttons in the content layout's button bar. showDialog looks them up again each time,
     * and their visibility mirrors the show flags.
     */
    public TextView detailButton, editButton, deleteButton, acceptButton, denyButton;

    /**
     * Resets the labels and show flags, derives them from the member's groupId, inviteCode,
     * isPendingJoin and isLocked plus the requested mode, then builds, shows and fills a new
     * dialog. manage=false gives the plain view with Detail; manage=true gives the manage view
     * with Back; a group invite forces manageMode to true whatever was passed. Example: groupId
     * set, no inviteCode, isLocked true and manage false gives the title displayName, Edit as the
     * positive label and Detail as the negative label.
     */
    public void showDialog(boolean manage) {
        context = LocaleHelper.appContext;
        resources = context.getResources();
        // Labels are cleared before each build so that values from a previous call do not carry
        // into the new button set; Close is the default text for the neutral button.
        positiveLabel = null;
        negativeLabel = null;
        cancelLabel = resources.getString(R.string.btn_close);
        manageMode = manage;
        editEnabled = false;
        showBackButton = false;
        showDetailButton = false;
        showEditButton = false;
        showAcceptButton = false;
        showDenyButton = false;
        String titleText;
        // Four cases follow, chosen by whether groupId and inviteCode are null: grouped member,
        // group invite, ungrouped member and ungrouped invite.
        if (member.groupId != null) {
            if (member.inviteCode == null) {
                titleText = String.format("%s", member.displayName);
                // Plain view: Edit is offered for pending or locked members, and Detail is set for
                // all members in this branch. Detail reopens the dialog in manage mode.
                if (!manageMode) {
                    // normal controls
                    if (member.isPendingJoin || member.isLocked) {
                        positiveLabel = resources.getString(R.string.btn_edit);
                        editEnabled = true;
                        showEditButton = true;
                    }
                    negativeLabel = resources.getString(R.string.btn_detail);
                    showDetailButton = true;
                } else {
                    // manage controls
                    if (member.isPendingJoin || member.isLocked) {
                        // Manage view: for pending or locked members Edit replaces Detail, and the
                        // neutral button becomes Back so the user can return to the plain view.
                        positiveLabel = resources.getString(R.string.btn_edit);
                        editEnabled = true;
                        negativeLabel = null;
                        showEditButton = true;
                    }
                    // cancel - Back
                    cancelLabel = resources.getString(R.string.btn_back);
                    showBackButton = true;
                }
            } else {
                //******************************************************************************
                // INVITE - from group
                //******************************************************************************
                manageMode = true;
                // Raised for any group invite. It hides the llNotPending row that
                // renderMemberDetail otherwise shows in manage mode.
                pendingJoin = true;
                // A pending join gets Accept and Deny. With showAcceptDeny set, the negative
                // button denies the join instead of opening details.
                if (member.isPendingJoin) {
                    // joining group
                    titleText = String.format("%s\n%s", resources.getString(app.isWaiting ? R.string.member_accept_new_user : R.string.member_accept_new_member), member.displayName);
                    positiveLabel = resources.getString(R.string.btn_accept);
                    negativeLabel = resources.getString(R.string.btn_deny);
                    showAcceptDeny = true;
                    showAcceptButton = true;
                    showDenyButton = true;
                } else {
                    // Otherwise the invite is waiting to be accepted. Only a locked member gets
                    // Edit and Detail, so an unlocked one has neither a positive nor a negative
                    // action.
                    titleText = resources.getString(R.string.member_waiting_for_accept);
                    if (member.isLocked) {
                        positiveLabel = resources.getString(R.string.btn_edit);
                        editEnabled = true;
                        negativeLabel = resources.getString(R.string.btn_detail);
                        showDetailButton = true;
                        showEditButton = true;
                    }
                }
            }
        } else {
            // Ungrouped members follow the grouped rules, except that only isPendingJoin enables
            // Edit; isLocked does not.
            if (member.inviteCode == null) {
                titleText = String.format("%s", member.displayName);
                if (!manageMode) {
                    // INFO - not administrator
                    if (member.isPendingJoin) {
                        positiveLabel = resources.getString(R.string.btn_edit);
                        editEnabled = true;
                        showEditButton = true;
                    }
                    negativeLabel = resources.getString(R.string.btn_detail);
                    showDetailButton = true;
                } else {
                    // manage controls
                    if (member.isPendingJoin) {
                        positiveLabel = resources.getString(R.string.btn_edit);
                        editEnabled = true;
                        negativeLabel = null;
                        showEditButton = true;
                    }
                    // cancel - Back
                    cancelLabel = resources.getString(R.string.btn_back);
                    showBackButton = true;
                }
            } else {
                //******************************************************************************
                // INVITE - non group
                //******************************************************************************
                String sNewMember = resources.getString(app.isWaiting ? R.string.member_new_user : R.string.member_new_member);
                // A custom display name replaces the generic new-member label. An empty name or
                // the literal placeholder "Invite" keeps the generic label.
                if ((member.displayName.length() > 0) && !(member.displayName.equals("Invite"))) {
                    sNewMember = member.displayName;
                }
                // Compares inviteExpiry with nowMillis; an inviteExpiry one millisecond in the
                // past puts the expired status line under the name.
                String sInviteStatus = member.inviteExpiry < dataHelper.nowMillis() ? resources.getString(R.string.member_invite_expired) : resources.getString(R.string.member_invite_active);
                titleText = String.format("%s\n%s", sNewMember, sInviteStatus);

                // A pending ungrouped invite offers Edit in both modes. Manage mode adds Back and
                // drops Detail; the plain view keeps Detail.
                if (member.isPendingJoin) {
                    if (manageMode) {
                        // EDIT waiting for invite - change invite member
                        positiveLabel = resources.getString(R.string.btn_edit);
                        editEnabled = true;
                        negativeLabel = null;
                        cancelLabel = resources.getString(R.string.btn_back);
                        showBackButton = true;
                    } else {
                        positiveLabel = resources.getString(R.string.btn_edit);
                        editEnabled = true;
                        negativeLabel = resources.getString(R.string.btn_detail);
                        showDetailButton = true;
                    }
                    showEditButton = true;
                }
            }
        }

        //**********************************************************************
        // create AlertDialog.Builder, and override dialog
        //**********************************************************************
        dialog = new LevAlertDialog(app.mainActivity, R.layout.dialog_member_detail_max);
        // The content view comes from the LevAlertDialog wrapper, and the builder's AlertParams
        // are filled directly: no title, the member avatar as the icon and the content view as the
        // body.
        View contentView = dialog.contentView;
        AlertDialog.Builder builder = dialog.builder;
        builder.P.mTitle = null;
        AvatarDrawable d = app.colorHelper.avatarFor(member);
        AlertController.AlertParams params = builder.P;
        params.mIcon = d;
        params.mView = contentView;

        // Positive and negative are registered with null text and a null listener here. Their
        // click handling is attached later to the wrapper's positiveButton and negativeButton
        // fields, which are used only after show().
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        // Neutral click returns to the plain view when Back is active; otherwise it just
        // dismisses.
        builder.setNeutralButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                if (cancelLabel != null && showBackButton) {
                    onMenuClick();
                } else {
                    dialogInterface.dismiss();
                }
            }
        });
        // Create and show come first; rootView, styling and the wrapper's button fields are used
        // only after this point.
        dialog.dialog = builder.create();
        dialog.show();
        rootView = contentView.findViewById(R.id.llMemberDetail);
        // Styles the dialog with the colour key held in groupId.
        StyleHelper.applyStyle(groupId, dialog);
        // Positive click does nothing while positiveLabel is null. Otherwise Edit wins over
        // accept, and accept runs only when member.hasLastPlace is true. The dialog is dismissed
        // in both cases, including right after the edit dialog opens.
        dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveLabel != null) {
                    if (editEnabled) {
                        onEditClick();
                    } else if (member.hasLastPlace) {
                        onJoinAcceptClick();
                    }
                    dialog.dismiss();
                }
            }
        });

        // Negative click: in accept/deny mode it denies (again only when hasLastPlace is true) and
        // dismisses. Otherwise it opens details, and onDetailClick itself dismisses and reopens
        // the dialog.
        dialog.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeLabel != null) {
                    if (showAcceptDeny) {
                        if (member.hasLastPlace) {
                            onJoinDenyClick();
                        }
                        dialog.dismiss();
                    } else {
                        onDetailClick();
                    }
                }
            }
        });
        // The negative button's icon follows the same mode: the denied icon for accept/deny, a
        // cross otherwise.
        app.setTextDrawable(dialog.negativeButton, showAcceptDeny ? app.colorHelper.memberDeniedDrawable : app.colorHelper.crossDrawable);

        //**********************************************************************
        // Set title contents
        //**********************************************************************
        // icon
        final AvatarDrawable avatar = app.colorHelper.avatarFor(member);
        // Avatar padding is 1 dp when the location has a photoId and 6 dp without one. At density
        // 2.0 that is 2 px or 12 px per side; at 1.5 the 1 dp case gives 1.5, which the int cast
        // truncates to 1 px.
        titleIcon = contentView.findViewById(R.id.ivTitleIcon);
        {
            int d1 = 1;
            if (member.location.photoId == null) {
                d1 = 6;
            }
            int pad = (int) (d1 * app.displayMetrics.density);
            titleIcon.setPadding(pad, pad, pad, pad);
        }
        titleIcon.setImageDrawable(avatar);

        TextView t = contentView.findViewById(R.id.tvTitleText);
        t.setText(titleText);
        //
        TextView iconTV = contentView.findViewById(R.id.tvTitleTextLeftIcon);
        // The small icon beside the title shows a settings glyph in manage mode and a user glyph
        // otherwise, marking which view is open.
        app.setLeftDrawable(iconTV, manageMode ? app.colorHelper.settingsDrawable : app.colorHelper.userDrawable24);

        //**********************************************************************
        // touch for whole title
        //**********************************************************************
        LinearLayout titleRow = contentView.findViewById(R.id.llTitleRow);
        // Tapping anywhere in the title row acts like the neutral button: back to the plain view
        // when Back is shown, otherwise close.
        titleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelLabel != null && showBackButton) {
                    onMenuClick();
                } else {
                    dialog.dismiss();
                }
            }
        });

        //**********************************************************************
        // BUTTONS - button bar
        //**********************************************************************
        final LinearLayout buttonBar = contentView.findViewById(R.id.llButtonBar);
        // The button bar is forced visible; each button in it is then shown or hidden from the
        // flags set above.
        buttonBar.setVisibility(View.VISIBLE);
        deleteButton = contentView.findViewById(R.id.tvMemberDelete);
        // Delete acts only for members with canDelete and is then hidden unconditionally.
        // tbInviteCancel also reaches onDeleteClick, by calling it directly.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (member.canDelete) {
                    onDeleteClick();
                }
            }
        });
        deleteButton.setVisibility(View.GONE);
        //
        editButton = contentView.findViewById(R.id.tvMemberEdit);
        // Edit and Detail call the same handlers as the positive and negative dialog buttons, but
        // without the label checks; their visibility is what gates them.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditClick();
            }
        });
        editButton.setVisibility(showEditButton ? View.VISIBLE : View.GONE);
        //
        detailButton = contentView.findViewById(R.id.tvMemberDetail);
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDetailClick();
            }
        });
        detailButton.setVisibility(showDetailButton ? View.VISIBLE : View.GONE);
        //
        denyButton = contentView.findViewById(R.id.tvMemberDeny);
        // Deny and Accept mirror the dialog buttons in accept/deny mode: the database task runs
        // only when hasLastPlace is set, and the dialog closes regardless.
        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (member.hasLastPlace) {
                    onJoinDenyClick();
                }
                dialog.dismiss();
            }
        });
        denyButton.setVisibility(showDenyButton ? View.VISIBLE : View.GONE);

        //
        acceptButton = contentView.findViewById(R.id.tvMemberAccept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (member.hasLastPlace) {
                    onJoinAcceptClick();
                }
                dialog.dismiss();
            }
        });
        acceptButton.setVisibility(showAcceptButton ? View.VISIBLE : View.GONE);

        // set detail
        renderMemberDetail(contentView, member);
    } // MemberDetailDialog.showDialog

    /**
     * Fills the dialog body from vLocatedMember: summary row, info lines, phone, email and web
     * contacts, licence expiry, menu buttons, sensors, device text, invite controls, privacy
     * summary, downtime and motion. Everything runs in one try block, so a failure in any step is
     * logged and the later sections keep their layout defaults. It also writes defaults back into
     * the member (androidApi and imei) and copies fields into app.currentMember.
     */
    @SuppressLint("SetTextI18n")
    public void renderMemberDetail(View vRoot, LocatedDevice vLocatedMember) {
        // Stays empty unless the member's carrier text marks denied consent. In that case the
        // location, place and wifi sharing lines get " *" and a footnote is added.
        String consentSuffix = "";
        // Tag used when logging errors from this method and from the listeners it creates.
        String x = String.format("%s.renderThisMemberDetail_FromLocal: ", TAG);

        try {
            // Decides the licence expiry wording below: relative elapsed time while the controller
            // is not cancelled, a near-or-far date otherwise.
            boolean fullRefresh = !controller.isCancelled;
            String o_memberName = vLocatedMember.displayName;
            LinearLayout llIconExtra = vRoot.findViewById(R.id.llSelectMemberIconExtra);
            llIconExtra.setVisibility(View.VISIBLE);
            LinearLayout llIcon = vRoot.findViewById(R.id.llSelectMemberIcon);

            // A member has contact info when it has a non-empty photo path or, failing that, a
            // location. hasLocation is evaluated only when there is no photo.
            boolean hasPhoto = ((String) dataHelper.firstNonNull(vLocatedMember.location.photoPath, "")).length() > 0;
            boolean hasLocation = false;
            if (!hasPhoto) {
                hasLocation = vLocatedMember.location.hasLocation();
            }
            boolean hasContactInfo = hasPhoto || hasLocation;
            // visibility
            int offLineVisible = member.location.memberId != null ? View.VISIBLE : View.GONE;
            // The icon row shows when there is contact info; without it, it shows only for members
            // that have a memberId.
            llIcon.setVisibility(hasContactInfo ? View.VISIBLE : offLineVisible);
            // if member is invite - inviteMember
            boolean inviteMember = false;
            // inviteMember marks an invite that is not yet a member: inviteId set and memberId
            // null. It later hides the sensor report and message buttons.
            if ((vLocatedMember.location.memberId == null)) {
                if ((vLocatedMember.location.inviteId != null)) {
                    inviteMember = true;
                }
            }
            // Row choice: memberId without inviteId gives row one; memberId with inviteId, or no
            // memberId, gives row two; contact info overrides both to row one only. Example:
            // memberId 7 and inviteId 3, with no photo or location, gives row two.
            boolean rowOne = false;
            boolean rowTwo = false;
            if ((vLocatedMember.location.memberId != null)) {
                if ((vLocatedMember.location.inviteId == null)) {
                    rowOne = true;
                } else {
                    rowTwo = true;
                }
            } else {
                rowTwo = true;
            }
            if (hasContactInfo) {
                rowOne = true;
                rowTwo = false;
            }
            // Delegates drawing the summary row into llIcon to the group header, using the row
            // choice and contact flag computed above.
            controller.groupHeader.createRowView(true, rowOne, rowTwo, hasContactInfo, llIcon, vLocatedMember);
            // member/md_menu
            LinearLayout llMenu = vRoot.findViewById(R.id.llMemberMenu);
            // The member menu shows in the plain view. The reply scan row shows in manage mode
            // unless pendingJoin is set, and the reply buttons show in manage mode while the
            // controller isRedrawingPlaces.
            llMenu.setVisibility(!manageMode ? View.VISIBLE : View.GONE);
            // llReplyScan
            LinearLayout llReplyScan = vRoot.findViewById(R.id.llNotPending);
            llReplyScan.setVisibility(manageMode ? (!pendingJoin ? View.VISIBLE : View.GONE) : View.GONE);
            // llReplyButtons
            LinearLayout llReplyButtons = vRoot.findViewById(R.id.llMemberDetails);
            llReplyButtons.setVisibility(manageMode ? (controller.isRedrawingPlaces ? View.VISIBLE : View.GONE) : View.GONE);
            //************************************************************************************
            // member_detail/MD_INFO
            //************************************************************************************
            LinearLayout llInfo = vRoot.findViewById(R.id.llInfo);
            TextView tv1 = vRoot.findViewById(R.id.txtMemberInfo1);
            TextView tv2 = vRoot.findViewById(R.id.txtMemberInfo2);
            TextView tv3 = vRoot.findViewById(R.id.txtMemberInfo3);
            TextView tv4 = vRoot.findViewById(R.id.txtMemberInfo4);
            //
            LinearLayout llPhone = vRoot.findViewById(R.id.llPhone);
            ToggleButton tbPhoneCall = vRoot.findViewById(R.id.tbPhoneCall);
            ToggleButton tbPhoneTxt = vRoot.findViewById(R.id.tbPhoneTxt);
            //
            LinearLayout llEmail = vRoot.findViewById(R.id.llEmail);
            ToggleButton tbSendEmail = vRoot.findViewById(R.id.tbSendEmail);
            //
            LinearLayout llAddDetails = vRoot.findViewById(R.id.llAddDetails);
            //
            LinearLayout llWeb = vRoot.findViewById(R.id.llWeb);
            ToggleButton tbBrowseWeb = vRoot.findViewById(R.id.tbBrowseWeb);
            // edit member info
            ToggleButton tbEditPhone = vRoot.findViewById(R.id.tbEditPhone);
            ToggleButton tbEditEmail = vRoot.findViewById(R.id.tbEditEmail);
            ToggleButton tbEditWeb = vRoot.findViewById(R.id.tbEditWeb);
            //
            TextView tvDescription = vRoot.findViewById(R.id.txtMemberDetailTelephone);
            TextView tvEmail = vRoot.findViewById(R.id.txtMemberDetailEmail);
            TextView tvWeb = vRoot.findViewById(R.id.txtMemberDetailWeb);
            TextView tvID = vRoot.findViewById(R.id.txtMemberID);
            // The info block starts hidden and is made visible by the first non-empty info field,
            // so it stays hidden when all four fields are empty.
            llInfo.setVisibility(View.GONE);
            // tv1 - Patient ID
            String i = (String) app.valueOrDefault(vLocatedMember.location.info1, "");
            if ((i).length() > 0) {
                // With app.isHidden the first field is labelled as a patient ID, otherwise with
                // the generic first info label; the value shown is the same.
                tv1.setText(app.isHidden ? String.format("%s: %s", resources.getString(R.string.editmember_label_patientid), i) : String.format("%s: %s", resources.getString(R.string.editmember_label_info1), i));
                tv1.setVisibility(View.VISIBLE);
                llInfo.setVisibility(View.VISIBLE);
            } else {
                tv1.setVisibility(View.GONE);
            }
            //
            i = (String) app.valueOrDefault(vLocatedMember.location.info2, "");
            if ((i).length() > 0) {
                tv2.setText(String.format("%s: %s", resources.getString(R.string.editmember_label_info2), i));
                tv2.setVisibility(View.VISIBLE);
                llInfo.setVisibility(View.VISIBLE);
            } else {
                tv2.setVisibility(View.GONE);
            }
            //
            i = (String) app.valueOrDefault(vLocatedMember.location.info3, "");
            if ((i).length() > 0) {
                tv3.setText(String.format("%s: %s", resources.getString(R.string.editmember_label_info3), i));
                tv3.setVisibility(View.VISIBLE);
                llInfo.setVisibility(View.VISIBLE);
            } else {
                tv3.setVisibility(View.GONE);
            }
            //
            i = (String) app.valueOrDefault(vLocatedMember.location.info4, "");
            if ((i).length() > 0) {
                tv4.setText(String.format("%s: %s", resources.getString(R.string.editmember_label_info4), i));
                tv4.setVisibility(View.VISIBLE);
                llInfo.setVisibility(View.VISIBLE);
            } else {
                tv4.setVisibility(View.GONE);
            }
            //************************************************************
            // add details
            i = (String) app.valueOrDefault(vLocatedMember.location.phone, "");
            // The phone number becomes the tag of both the call and the text button, so their
            // listeners read the value captured at render time.
            tbPhoneCall.setTag(i);
            tbPhoneTxt.setTag(i);
            // tel "+" for new phone?
            boolean addTel = i.equals("+");
            // A phone value of exactly "+" means no number yet: the add-phone button shows and the
            // phone row is hidden, as if the value were empty. The same "+" rule is applied to
            // email and web below, reusing addTel.
            if (addTel) {
                // add phone number button
                tbEditPhone.setVisibility(View.VISIBLE);
            } else {
                tbEditPhone.setVisibility(View.GONE);
            }
            // Without a usable number the call and text buttons are hidden and given listeners
            // that only uncheck them, replacing any listener from an earlier render.
            if (!((i).length() > 0 && !addTel)) {
                tvDescription.setVisibility(View.GONE);
                llPhone.setVisibility(View.GONE);
                tbPhoneCall.setVisibility(View.GONE);
                tbPhoneCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View tbPhone) {
                        ((ToggleButton) tbPhone).setChecked(false);
                    }
                }); // tbPhone.onClickListener
                tbPhoneTxt.setVisibility(View.GONE);
                tbPhoneTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View tbTxt) {
                        ((ToggleButton) tbTxt).setChecked(false);
                    }
                }); // tbTxt.onClickListener
            } else {
                Drawable phoneIcon = app.colorHelper.phoneDrawable22;
                // Icon choice: phoneKind 0 with phoneVariant 0 keeps the default phone icon, kind
                // 0 with a non-zero variant uses the telephone icon, and any non-zero kind uses
                // the Android phone icon.
                if (vLocatedMember.location.phoneKind.intValue() == 0) {
                    if (vLocatedMember.location.phoneVariant.intValue() != 0) {
                        phoneIcon = app.colorHelper.telephoneDrawable;
                    }
                } else {
                    phoneIcon = app.colorHelper.phoneAndroidDrawable;
                }

                tvDescription.setText(String.format("%s: %s", resources.getString(R.string.member_tel), i));
                tvDescription.setCompoundDrawablesWithIntrinsicBounds(phoneIcon, null, null, null);
                tvDescription.setVisibility(View.VISIBLE);
                llPhone.setVisibility(View.VISIBLE);
                tbPhoneCall.setVisibility(View.VISIBLE);
                // Disabled toggles in this body are dimmed to 0.4, so alpha 1.0 marks these as
                // active.
                tbPhoneCall.setAlpha(1.0f);
                // tbPhone - call member if selected
                tbPhoneCall.setOnClickListener(new View.OnClickListener() {
                    // Unchecks the toggle first so it behaves as a plain button. ACTION_DIAL opens
                    // the dialler with the number filled in rather than placing the call. The tag
                    // is checked for emptiness, but the URI is built from location.phone as read
                    // at click time.
                    @Override
                    public void onClick(View tbPhone) {
                        ToggleButton button = (ToggleButton) tbPhone;
                        button.setChecked(false);
                        try {
                            String phone = (String) tbPhone.getTag();
                            if (phone.length() > 0) {
                                Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                                dialIntent.setData(Uri.parse("tel:".concat(vLocatedMember.location.phone)));
                                app.mainActivity.startActivity(dialIntent);
                            }
                        } catch (ActivityNotFoundException e) {
                            String o_message = resources.getString(R.string.toast_no_intent);
                            // When no app handles the intent, a ConfirmDialog2 reports it, titled
                            // with the button text, showing the phone icon and using the group's
                            // colour key.
                            new ConfirmDialog2(button.getText().toString().trim(), null, null, null, o_message, null, null, app.colorHelper.phoneDrawable24, null, null, null, app.mainActivity, groupId);
                        } catch (Exception ex) {
                            app.logError(x, ex, null);
                        }
                    } // tbPhone.onClick
                }); // tbPhone.onClickListener
                // tbTxt - text member if selected
                tbPhoneTxt.setVisibility(View.VISIBLE);
                tbPhoneTxt.setAlpha(1.0f);
                tbPhoneTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View tbTxt) {
                        ToggleButton button = (ToggleButton) tbTxt;
                        button.setChecked(false);
                        try {
                            String phone = (String) tbTxt.getTag();
                            if (phone.length() > 0) {
                                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                // smsto: with the tagged number opens a messaging app addressed to
                                // the member; a missing handler is reported as in the call case.
                                smsIntent.setData(Uri.parse("smsto:".concat(phone)));
                                app.mainActivity.startActivity(smsIntent);
                            }
                        } catch (ActivityNotFoundException e) {
                            String o_message = resources.getString(R.string.toast_no_intent);
                            new ConfirmDialog2(button.getText().toString().trim(), null, null, null, o_message, null, null, app.colorHelper.smsDrawable24, null, null, null, app.mainActivity, groupId);
                        } catch (Exception ex) {
                            app.logError(x, ex, null);
                        }
                    } // tbTxt.onClick
                }); // tbTxt.onClickListener
            }
            //************************************************************
            i = (String) app.valueOrDefault(vLocatedMember.location.email, "");
            // The tag is set even when the email row is hidden. The listener below checks only for
            // an empty tag.
            tbSendEmail.setTag(i);
            // email "+" for new email?
            addTel = i.equals("+");
            if (addTel) {
                // add email button
                tbEditEmail.setVisibility(View.VISIBLE);
            } else {
                tbEditEmail.setVisibility(View.GONE);
            }
            // The email row shows for any non-empty value other than "+".
            if (!((i).length() > 0 && !addTel)) {
                tvEmail.setVisibility(View.GONE);
                llEmail.setVisibility(View.GONE);
                tbSendEmail.setVisibility(View.GONE);
            } else {
                //
                tvEmail.setText(String.format("%s: %s", resources.getString(R.string.member_email), i));
                tvEmail.setVisibility(View.VISIBLE);
                llEmail.setVisibility(View.VISIBLE);
                tbSendEmail.setVisibility(View.VISIBLE);
                tbSendEmail.setAlpha(1.0f);
            }
            //
            // tbSend - send email if selected
            tbSendEmail.setOnClickListener(new View.OnClickListener() {
                // Attached regardless of visibility. It opens a compose screen through
                // ACTION_SENDTO with a bare mailto: URI and the address in EXTRA_EMAIL, so the
                // chooser offers email apps. Any failure, including a missing handler, is only
                // logged.
                @Override
                public void onClick(View tbSend) {
                    ((ToggleButton) tbSend).setChecked(false);
                    try {
                        String tag = (String) tbSend.getTag();
                        if (tag.length() > 0) {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            emailIntent.setData(Uri.parse("mailto:"));
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{tag});
                            app.mainActivity.startActivity(emailIntent);
                        }
                    } catch (Exception ex) {
                        app.logError(x, ex, null);
                    }
                } // tbSend.onClick
            }); // tbSend.onClickListener
            //************************************************************
            i = (String) app.valueOrDefault(vLocatedMember.location.web, "");
            tbBrowseWeb.setTag(i);
            // web "+" for new web?
            addTel = i.equals("+");
            if (addTel) {
                // add web button
                tbEditWeb.setVisibility(View.VISIBLE);
            } else {
                tbEditWeb.setVisibility(View.GONE);
            }
            // Same test as for email, written the other way round: hide the row when the value is
            // empty or is "+".
            if (!((i).length() > 0) || addTel) {
                tvWeb.setVisibility(View.GONE);
                llWeb.setVisibility(View.GONE);
                tbBrowseWeb.setVisibility(View.GONE);
            } else {
                //
                tvWeb.setText(String.format("%s: %s", resources.getString(R.string.member_web), i));
                tvWeb.setVisibility(View.VISIBLE);
                llWeb.setVisibility(View.VISIBLE);
                tbBrowseWeb.setVisibility(View.VISIBLE);
                tbBrowseWeb.setAlpha(1.0f);
            }
            // tbBrowse - browse web if selected
            tbBrowseWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View tbWeb) {
                    ((ToggleButton) tbWeb).setChecked(false);
                    try {
                        String tag = (String) tbWeb.getTag();
                        if (tag.length() > 0) {
                            Uri address = Uri.parse(!tag.contains("://") ? "http://".concat(tag) : tag);
                            Intent intent = new Intent(Intent.ACTION_VIEW, address);
                            app.mainActivity.startActivity(intent);
                        }
                    } catch (Exception ex) {
                        app.logError(x, ex, null);
                    }
                } // tbWeb.onClick
            }); // tbWeb.onClickListener
            //
            //  license expiry
            //
            TextView tvExpiry = vRoot.findViewById(R.id.txtExpiry);
            // Expiry text covers three cases: already past, a near-or-far formatted time when
            // fullRefresh is false, or "expires in" followed by the elapsed-time text with every
            // '-' removed.
            if (vLocatedMember.licenseExpiry != null) {
                long expires = vLocatedMember.licenseExpiry.getTime();
                tvExpiry.setVisibility(View.GONE);
                if (expires < dataHelper.currentTimestamp().getTime()) {
                    // isExpired
                    tvExpiry.setText(resources.getString(R.string.member_license_expired));
                } else if (!fullRefresh) {
                    tvExpiry.setText(String.format("%s %s", resources.getString(R.string.member_license_expires), dataHelper.formatNearOrFarTs(vLocatedMember.licenseExpiry, "??:??", "HH:mm", "MMM dd")));
                } else {
                    tvExpiry.setText(String.format("%s %s %s", resources.getString(R.string.member_license_expires), resources.getString(R.string.member_in), dataHelper.formatShortElapsedNow(expires).replace("-", "")));
                }
            } else {
                tvExpiry.setVisibility(View.GONE);
            }
            //*************************************************************************
            // member_detail/MD_MENU
            //*************************************************************************
            LinearLayout llInvite = vRoot.findViewById(R.id.llInviteInstructions);
            // The invite instructions, the expired-invite text and the non-invite menu start from
            // a default state here; the invite section below sets them again for its own cases.
            llInvite.setVisibility(View.GONE);
            TextView tv5 = vRoot.findViewById(R.id.txtInviteInstructions0);
            TextView tv6 = vRoot.findViewById(R.id.txtInviteInstructions1);
            TextView tv7 = vRoot.findViewById(R.id.txtInviteInstructions2);
            //
            TextView txtInviteInstructions = vRoot.findViewById(R.id.txtInviteInstructions);
            txtInviteInstructions.setVisibility(View.GONE);
            //
            LinearLayout llMenuNonInvite = vRoot.findViewById(R.id.llMemberMenuNonInvite);
            llMenuNonInvite.setVisibility(View.VISIBLE);
            ToggleButton tbMemberStory = vRoot.findViewById(R.id.tbMemberStory);
            // The story label is one of four strings: app.isFailed picks diary or story wording,
            // and app.isWaiting picks user or member wording.
            String sStory = (app.isFailed ? (app.isWaiting ? resources.getString(R.string.member_menu_diary_user) : resources.getString(R.string.member_menu_diary)) : (app.isWaiting ? resources.getString(R.string.member_menu_story_user) : resources.getString(R.string.member_menu_story)));
            app.setToggleText(tbMemberStory, sStory);
            // Story, tasks, sensor report and message share one gate. With no taskId, or when the
            // group's expiryMs is earlier than now, the button is dimmed to 0.4 and a click only
            // unchecks it.
            if (vLocatedMember.location.taskId == null || controller.groupInfo.groupRow.expiryMs < dataHelper.nowMillis()) {
                tbMemberStory.setVisibility(View.VISIBLE);
                tbMemberStory.setAlpha(0.4f);
                tbMemberStory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View tbStory) {
                        ((ToggleButton) tbStory).setChecked(false);
                    }
                }); // tbStory.onClickListener
            } else {
                tbMemberStory.setVisibility(View.VISIBLE);
                tbMemberStory.setAlpha(1.0f);
                // Filters the story section to this member: all header sections are hidden, the
                // story section's member filter is set from taskId and displayName, the section
                // refreshes, and the dialog closes.
                tbMemberStory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View tbStory) {
                        app.logAction(x, "pressed tbMemberStory", AppLogger.PRESS_LOG_CODE, R.id.tbMemberStory);
                        ((ToggleButton) tbStory).setChecked(false);
                        // filter by member
                        controller.groupHeader.hideAllSections();
                        GroupSectionRenderer.StorySection labels = controller.groupHeader.storySection;
                        labels.memberFilterId = vLocatedMember.location.taskId;
                        labels.memberFilterName = vLocatedMember.displayName;
                        labels.refresh();
                        dialog.dismiss();
                    }
                }); // tbStory.onClickListener
            }
            tbMemberStory.setChecked(false);
            //****************************************************************
            // member_detail/MD_MENU - TASKS toggle_button
            //****************************************************************
            ToggleButton tbMemberTasks = vRoot.findViewById(R.id.tbMemberTasks);
            if (vLocatedMember.location.taskId == null || controller.groupInfo.groupRow.expiryMs < dataHelper.nowMillis()) {
                tbMemberTasks.setVisibility(View.VISIBLE);
                tbMemberTasks.setAlpha(0.4f);
                tbMemberTasks.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View tbTasks) {
                        ((ToggleButton) tbTasks).setChecked(false);
                    }
                }); // tbTasks.onClickListener
            } else {
                tbMemberTasks.setVisibility(View.VISIBLE);
                // When the gate is open, a member without a memberId still looks dimmed, and its
                // click opens nothing.
                tbMemberTasks.setAlpha(vLocatedMember.location.memberId != null ? 1.0f : 0.4f);
                tbMemberTasks.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View tbTasks) {
                        app.logAction(x, "pressed tbMemberTasks", AppLogger.PRESS_LOG_CODE, R.id.tbMemberTasks);
                        ((ToggleButton) tbTasks).setChecked(false);
                        if (vLocatedMember.location.memberId != null) {
                            // Opens the task detail dialog for the member's location within the
                            // controller's group.
                            new TaskDetailDialog(controller.groupInfo, app.mainActivity, null, null, vLocatedMember.location, null);
                        }
                    }
                }); // tbTasks.onClickListener
            }
            tbMemberTasks.setChecked(false);
            //****************************************************************
            // member_detail/MD_MENU - MAP toggle_button
            //****************************************************************
            ToggleButton tbMemberMap = vRoot.findViewById(R.id.tbMemberMap);
            // The map gate differs: it is closed when the member has neither a groupId nor a
            // location mapId, or when the group has expired.
            if ((vLocatedMember.groupId == null && vLocatedMember.location.mapId == null) || controller.groupInfo.groupRow.expiryMs < dataHelper.nowMillis()) {
                tbMemberMap.setVisibility(View.VISIBLE);
                tbMemberMap.setAlpha(0.4f);
                tbMemberMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View tbMap) {
                        ((ToggleButton) tbMap).setChecked(false);
                    }
                }); // tbMap.onClickListener
            } else {
                tbMemberMap.setVisibility(View.VISIBLE);
                tbMemberMap.setAlpha(1.0f);
                tbMemberMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View tbMap) {
                        app.logAction(x, "pressed tbMemberMap", AppLogger.PRESS_LOG_CODE, R.id.tbMemberMap);
                        ((ToggleButton) tbMap).setChecked(false);
                        // Hands the member to the controller to draw its route, then closes this
                        // dialog.
                        controller.mapMemberRoute(vLocatedMember);
                        dialog.dismiss();
                    }
                }); // tbMap.onClickListener
            }
            tbMemberMap.setChecked(false);

            // showSensorDetails has its own try block, so a failure there is logged without
            // stopping the rest of this method.
            showSensorDetails(vLocatedMember, hasContactInfo, vRoot);

            //****************************************************************
            // member_detail/MD_DEVICE
            //****************************************************************
            TextView tvDeviceDetailsDevice = vRoot.findViewById(R.id.txtDeviceDetailsDevice);
            StringBuilder buf = new StringBuilder();
            // Device text starts with manufacturer, then brand and model; later lines are appended
            // only when their conditions hold.
            buf.append(String.format("%s: %s", resources.getString(R.string.member_detail_manufacturer), vLocatedMember.manufacturer));
            buf.append(String.format("\n%s: %s %s", resources.getString(R.string.member_detail_brand_model), vLocatedMember.brand, vLocatedMember.model));
            // androidApi stays -1 unless the stored string parses as an integer. A null string is
            // replaced on the member itself with an empty one. Example: "28" gives 28 and, if
            // versionNames has more than 28 entries, appends the name at index 28; "abc" or an
            // out-of-range number leaves the name empty.
            int androidApi = -1;
            if (vLocatedMember.androidApi == null) {
                vLocatedMember.androidApi = "";
            } else if (vLocatedMember.androidApi.length() > 0) {
                try {
                    androidApi = Integer.parseInt(vLocatedMember.androidApi);
                } catch (NumberFormatException e) {
                    // not a number: no version name
                }
            }
            String os = androidApi > -1 && androidApi < dataHelper.versionNames.length ? dataHelper.versionNames[androidApi] : "";
            buf.append(String.format("\n%s: %s %s", resources.getString(R.string.member_detail_android_api), vLocatedMember.androidApi, os));
            //
            if (!vLocatedMember.isLocked && vLocatedMember.helper != null && vLocatedMember.helper.valid
                    && controller.groupHeader.appState.helper != null && controller.groupHeader.appState.helper.valid
                    && vLocatedMember.location.distance != null
                    && Lev_ThisApplication.hasAllFlags(vLocatedMember.location.permissions.intValue(), 4)) {
                // Distance is added only for an unlocked member whose helper and the header's
                // helper are valid, with a known distance and permissions that pass hasAllFlags
                // with mask 4.
                buf.append(String.format("\n%s: ", resources.getString(R.string.member_detail_location_distance)));
                buf.append(app.getDistance(resources, vLocatedMember.location.distance));
            }
            //
            AppLogger.ExampleMemberData.DeviceRecord d = vLocatedMember.deviceRecord;
            // The network line is built only from a valid device record. Angle brackets are
            // stripped from the network name before it is wrapped in them: operator A, network "
            // <B> " and carrier C give "A<B>, C", and ", Roaming" is appended when roaming.
            if (d != null && d.valid) {
                StringBuilder bufPhone = new StringBuilder();
                bufPhone.append(d.operatorName);
                if (d.networkName != null) {
                    String net = d.networkName.trim().replace("<", "").replace(">", "");
                    if (net.length() > 0) {
                        bufPhone.append("<");
                        bufPhone.append(net);
                        bufPhone.append(">");
                    }
                }
                bufPhone.append(", ");
                bufPhone.append(d.carrier);
                if (d.roaming) {
                    bufPhone.append(", Roaming");
                }
                // The record is formatted whenever it is valid, but the line joins the device text
                // only when permissions pass hasAllFlags with mask 16.
                if (Lev_ThisApplication.hasAllFlags(vLocatedMember.location.permissions.intValue(), 16)) {
                    buf.append(String.format("\n%s: %s", resources.getString(R.string.member_detail_network), bufPhone.toString()));
                }
            }
            tvDeviceDetailsDevice.setText(buf.toString());

            //
            LinearLayout llDeviceDetailsButtons = vRoot.findViewById(R.id.llDeviceDetailsButtons);
            LinearLayout llDeviceDetails = vRoot.findViewById(R.id.llDeviceDetails);
            //
            // joining member details
            TableLayout tlJoiningMember = vRoot.findViewById(R.id.tlJoiningMember);
            tlJoiningMember.setVisibility(View.GONE);
            //
            TextView tvDeviceDetailAppVersion = vRoot.findViewById(R.id.txtDeviceDetailAppVersion);
            TextView tvDeviceDetailAppInfo = vRoot.findViewById(R.id.txtDeviceDetailAppInfo);
            TextView tvDeviceDetailConsent = vRoot.findViewById(R.id.txtDeviceDetailConsent);
            //
            TextView tvPrivacyTheseSettings = vRoot.findViewById(R.id.txtPrivacyTheseSettings);
            TextView tvPrivacyHeartbeat = vRoot.findViewById(R.id.txtPrivacyHeartbeat);
            TextView tvPrivacyLocation = vRoot.findViewById(R.id.txtPrivacyLocation);
            TextView tvPrivacyPlace = vRoot.findViewById(R.id.txtPrivacyPlace);
            TextView tvPrivacyWifi = vRoot.findViewById(R.id.txtPrivacyWifi);
            TextView tvPrivacyApp = vRoot.findViewById(R.id.txtPrivacyApp);
            TextView tvPrivacyBattery = vRoot.findViewById(R.id.txtPrivacyBattery);
            TextView tvPrivacyMotion = vRoot.findViewById(R.id.txtPrivacyMotion);
            TextView tvPrivacyDisplay = vRoot.findViewById(R.id.txtPrivacyDisplay);
            TextView tvPrivacyPIN = vRoot.findViewById(R.id.txtPrivacyAppAccessPIN);
            TextView tvPrivacySOS = vRoot.findViewById(R.id.txtPrivacySOS);
            // downtime
            TextView tvDeviceDowntime = vRoot.findViewById(R.id.txtDeviceDetailDowntime);
            // Downtime and motion rows start visible only in manage mode without a pending join;
            // the permission checks near the end of this method set their visibility again.
            tvDeviceDowntime.setVisibility((manageMode ? (!pendingJoin ? View.VISIBLE : View.GONE) : View.GONE));
            // motion
            TextView tvDeviceDetailMotion = vRoot.findViewById(R.id.txtDeviceDetailMotion);
            tvDeviceDetailMotion.setVisibility((manageMode ? (!pendingJoin ? View.VISIBLE : View.GONE) : View.GONE));
            TextView tvMotionMore = vRoot.findViewById(R.id.txtDeviceDetailMotionMore);
            tvMotionMore.setVisibility(View.GONE);
            //
            ToggleButton motionMoreToggle = vRoot.findViewById(R.id.tbDeviceDetailMotionMore);
            motionMoreToggle.setVisibility(View.GONE);
            // The expand toggle swaps its left icon between minus and plus and shows or hides the
            // extra motion text. Each check shows "..." and starts a new MotionMoreThread with
            // this dialog and the text view; unchecking only hides the view.
            motionMoreToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View tbMotionMore) {
                    ToggleButton b = (ToggleButton) tbMotionMore;
                    if (b.isChecked()) {
                        app.setLeftDrawable(b, app.colorHelper.minusDrawable);
                        tvMotionMore.setVisibility(View.VISIBLE);
                        tvMotionMore.setText("...");
                        new MotionMoreThread(MemberDetailDialog.this, tvMotionMore).start();
                    } else {
                        app.setLeftDrawable(b, app.colorHelper.plusDrawable);
                        tvMotionMore.setVisibility(View.GONE);
                    }
                }
            });

            //
            TextView tvRow4 = vRoot.findViewById(R.id.txtSelectMemberExtraRow4);
            TextView tvDeviceDetailAppUsingPin = vRoot.findViewById(R.id.txtDeviceDetailAppUsingPin);
            TextView tvDeviceDetailAppNotUsingPin = vRoot.findViewById(R.id.txtDeviceDetailAppNotUsingPin);
            //
            tvDeviceDetailAppUsingPin.setVisibility(View.GONE);
            // Both PIN lines start hidden; only the grouped-member branch below reveals one of
            // them.
            tvDeviceDetailAppNotUsingPin.setVisibility(View.GONE);
            ToggleButton tbSensorReport = vRoot.findViewById(R.id.tbSensorReport);
            // Shown only for non-invite rows with contact info, and then subject to the same
            // taskId and expiry gate as the menu buttons.
            tbSensorReport.setVisibility((!inviteMember && hasContactInfo) ? View.VISIBLE : View.GONE);
            //
            if (vLocatedMember.location.taskId == null || controller.groupInfo.groupRow.expiryMs < dataHelper.nowMillis()) {
                tbSensorReport.setAlpha(0.4f);
                tbSensorReport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View bSensorReport) {
                        ((ToggleButton) bSensorReport).setChecked(false);
                    }
                });
            } else {
                tbSensorReport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View bSensorReport) {
                        app.logAction(x, "pressed tbSensorReport", AppLogger.PRESS_LOG_CODE, R.id.tbSensorReport);
                        ((ToggleButton) bSensorReport).setChecked(false);
                        // The report and message actions both require the group header's own
                        // member state to have a location; otherwise the click only unchecks the
                        // button.
                        TabPageGroupFragment group = controller;
                        LocatedDevice headerMember = group.groupHeader.appState;
                        if (headerMember != null && headerMember.location != null) {
                            new SensorReportDialog(group, vLocatedMember);
                        }
                    }
                });
            }
            tbSensorReport.setChecked(false);
            //
            ToggleButton tbInfoMessage = vRoot.findViewById(R.id.tbInfoMessage);
            tbInfoMessage.setVisibility(!inviteMember ? View.VISIBLE : View.GONE);
            //
            if (vLocatedMember.location.taskId == null || controller.groupInfo.groupRow.expiryMs < dataHelper.nowMillis()) {
                tbInfoMessage.setAlpha(0.4f);
                tbInfoMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View bInfoMessage) {
                        ((ToggleButton) bInfoMessage).setChecked(false);
                    }
                });
            } else {
                tbInfoMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View bInfoMessage) {
                        app.logAction(x, "pressed tbInfoMessage", AppLogger.PRESS_LOG_CODE, R.id.tbInfoMessage);
                        ((ToggleButton) bInfoMessage).setChecked(false);
                        TabPageGroupFragment group = controller;
                        LocatedDevice headerMember = group.groupHeader.appState;
                        if (headerMember != null && headerMember.location != null) {
                            // Opens a message dialog from the header's member to this one.
                            new NewMessageDialog(group, headerMember, vLocatedMember, null);
                        }
                    }
                });
            }
            tbInfoMessage.setChecked(false);
            //****************************************************************
            // member_detail/MD_INVITE
            //****************************************************************
            ToggleButton tbInviteCancel = vRoot.findViewById(R.id.tbInviteCancel);
            ToggleButton tbInvite = vRoot.findViewById(R.id.tbInvite);
            // The invite wording is set as the on, off and current text, so the toggle reads the
            // same in both states.
            String inviteText = resources.getString(app.isWaiting ? R.string.member_menu_invite_user : R.string.member_menu_invite);
            tbInvite.setTextOff(inviteText);
            tbInvite.setTextOn(inviteText);
            tbInvite.setText(inviteText);
            ToggleButton tbInviteSMS = vRoot.findViewById(R.id.tbInviteSMS);
            ToggleButton tbInviteEmail = vRoot.findViewById(R.id.tbInviteEmail);
            //
            LinearLayout llTaskPresetsPatient = vRoot.findViewById(R.id.llTaskPresetsPatient);
            // Patient preset buttons show only when app.isHidden is set and the location reports
            // patient tasks.
            boolean preset = app.isHidden ? vLocatedMember.location.hasPatientTasks() : false;
            llTaskPresetsPatient.setVisibility(preset ? View.VISIBLE : View.GONE);

            final TextView txtTaskPresetLabelPatient = vRoot.findViewById(R.id.txtTaskPresetLabelPatient);
            // taskId is captured once here and used as the link for each preset task created
            // below.
            Long patientLink = vLocatedMember.location.taskId;

            //**************************************************
            // Schedule Patient PrePackaged buttons
            //**************************************************
            // tbTasksAddTaskPatientDocument
            final ToggleButton tbTasksAddTaskPatientDocument = vRoot.findViewById(R.id.tbTasksAddTaskPatientDocument);
            // Each preset button schedules a one-off task of a fixed kind, starting now, for the
            // linked member. It saves the task through a SaveTask from the network helper, and the
            // dialog stays open.
            tbTasksAddTaskPatientDocument.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logAction(x, "pressed tbTasksAddTaskPatientDocument", AppLogger.PRESS_LOG_CODE, R.id.tbTasksAddTaskPatientDocument);
                    ((ToggleButton) v).setChecked(false);
                    //
                    // case 101 - scan document
                    //
                    DatabaseHelper.TaskTable.TaskData T;
                    // scheduleNowOnce builds the task record for kind 101 in the controller's
                    // group; the record is attached to a new SaveTask before execute starts it.
                    T = app.networkHelper.scheduleNowOnce(controller.groupInfo, 101, null, patientLink);
                    TaskHelper.SaveTask task = app.networkHelper.new SaveTask();
                    task.withTask(T);
                    task.execute("");
                }
            });
            // tbTasksAddTaskPatientPrescribe
            final ToggleButton tbTasksAddTaskPatientPrescribe = vRoot.findViewById(R.id.tbTasksAddTaskPatientPrescribe);
            tbTasksAddTaskPatientPrescribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logAction(x, "pressed tbTasksAddTaskPatientPrescribe", AppLogger.PRESS_LOG_CODE, R.id.tbTasksAddTaskPatientPrescribe);
                    ((ToggleButton) v).setChecked(false);
                    //
                    // case 102 - log medication
                    //
                    DatabaseHelper.TaskTable.TaskData T;
                    // Same flow as the document preset, with kind 102.
                    T = app.networkHelper.scheduleNowOnce(controller.groupInfo, 102, null, patientLink);
                    TaskHelper.SaveTask task = app.networkHelper.new SaveTask();
                    task.withTask(T);
                    task.execute("");
                }
            });
            // tbTasksAddTaskPatientSurvey1
            final ToggleButton tbTasksAddTaskPatientSurvey1 = vRoot.findViewById(R.id.tbTasksAddTaskPatientSurvey1);
            tbTasksAddTaskPatientSurvey1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logAction(x, "pressed tbTasksAddTaskPatientSurvey1", AppLogger.PRESS_LOG_CODE, R.id.tbTasksAddTaskPatientSurvey1);
                    ((ToggleButton) v).setChecked(false);
                    //
                    // case 111 - survey
                    //
                    DatabaseHelper.TaskTable.TaskData T;
                    // Same flow, with kind 111.
                    T = app.networkHelper.scheduleNowOnce(controller.groupInfo, 111, null, patientLink);
                    TaskHelper.SaveTask task = app.networkHelper.new SaveTask();
                    task.withTask(T);
                    task.execute("");
                }
            });
            // tbTasksAddTaskPatientSurvey2
            final ToggleButton tbTasksAddTaskPatientSurvey2 = vRoot.findViewById(R.id.tbTasksAddTaskPatientSurvey2);
            tbTasksAddTaskPatientSurvey2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logAction(x, "pressed tbTasksAddTaskPatientSurvey2", AppLogger.PRESS_LOG_CODE, R.id.tbTasksAddTaskPatientSurvey2);
                    ((ToggleButton) v).setChecked(false);
                    //
                    // case 112 - survey
                    //
                    DatabaseHelper.TaskTable.TaskData T;
                    // Same flow, with kind 112.
                    T = app.networkHelper.scheduleNowOnce(controller.groupInfo, 112, null, patientLink);
                    TaskHelper.SaveTask task = app.networkHelper.new SaveTask();
                    task.withTask(T);
                    task.execute("");
                }
            });
            // tbTasksAddTaskPatientSurvey3
            final ToggleButton tbTasksAddTaskPatientSurvey3 = vRoot.findViewById(R.id.tbTasksAddTaskPatientSurvey3);
            tbTasksAddTaskPatientSurvey3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logAction(x, "pressed tbTasksAddTaskPatientSurvey3", AppLogger.PRESS_LOG_CODE, R.id.tbTasksAddTaskPatientSurvey3);
                    ((ToggleButton) v).setChecked(false);
                    //
                    // case 113 - survey
                    //
                    DatabaseHelper.TaskTable.TaskData T;
                    // Same flow, with kind 113.
                    T = app.networkHelper.scheduleNowOnce(controller.groupInfo, 113, null, patientLink);
                    TaskHelper.SaveTask task = app.networkHelper.new SaveTask();
                    task.withTask(T);
                    task.execute("");
                }
            });

            //****************************************************************
            // private_member_menu
            //****************************************************************
            if (vLocatedMember.groupId == null) {
                // toggleButton: Invite Menu
                if (controller.groupInfo.isOwner) {
                    // For ungrouped rows, an owner viewing a row with an invite code gets
                    // cancel-invite instead of Invite, an owner without an invite code gets
                    // Invite, and a non-owner gets no invite controls.
                    if (vLocatedMember.inviteCode != null) {
                        //****************************************************************
                        // member/md_menu2/BC - cancel invites
                        //****************************************************************
                        tbInvite.setVisibility(View.GONE);
                        tbInviteCancel.setVisibility(View.VISIBLE);
                        tbInviteCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View bCancelInvite) {
                                app.logAction(x, "pressed tbInviteCancel", AppLogger.PRESS_LOG_CODE, R.id.tbInviteCancel);
                                ((ToggleButton) bCancelInvite).setChecked(false);
                                // Cancelling needs an inviteId on the location. It asks for
                                // confirmation through onDeleteClick, which takes the invite
                                // branch because inviteCode is set, and then closes this dialog.
                                if (vLocatedMember.location.inviteId != null) {
                                    onDeleteClick();
                                    dialog.dismiss();
                                }
                            }
                        }); // tbInviteCancel.onClickListener
                        // buttons - tbInviteSMS, tbInviteEmail
                        if ((vLocatedMember.location.inviteTime < dataHelper.nowMillis())) {
                            // EXPIRED - disable invite
                            tbInviteSMS.setVisibility(View.GONE);
                            // An invite whose inviteTime is earlier than now cannot be resent, so
                            // both resend buttons are hidden; the else branch offers SMS and
                            // email.
                            tbInviteEmail.setVisibility(View.GONE);
                        } else {
                            tbInviteSMS.setVisibility(View.VISIBLE);
                            tbInviteSMS.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View bSMS) {
                                    app.logAction(x, "pressed tbInviteSMS", AppLogger.PRESS_LOG_CODE, R.id.tbInviteSMS);
                                    ((ToggleButton) bSMS).setChecked(false);
                                    // Locked members are not sent an SMS invite; the click then
                                    // only unchecks the button.
                                    if (!vLocatedMember.isLocked) {
                                        controller.inviteMemberBySms(vLocatedMember.location, true);
                                    }
                                }
                            }); // tbInviteSMS.onClickListener
                            //
                            tbInviteEmail.setVisibility(View.VISIBLE);
                            tbInviteEmail.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View bEmail) {
                                    app.logAction(x, "pressed tbInviteEmail", AppLogger.PRESS_LOG_CODE, R.id.tbInviteEmail);
                                    ((ToggleButton) bEmail).setChecked(false);
                                    controller.inviteMemberByEmail(vLocatedMember.location);
                                }
                            }); // tbInviteEmail.onClickListener
                        }
                        //**********************************************************************
                        // INVITE_DETAIL - EXPIRE - change invite member
                        //**********************************************************************
                        buf = new StringBuilder();
                        // The instruction text tests member.inviteExpiry, a different field from
                        // the inviteTime check above. When expired, the invite code, zero-padded
                        // to six digits, and the expired notice replace the instructions; code
                        // 4217 shows as 004217.
                        if ((member.inviteExpiry < dataHelper.nowMillis())) {
                            // Expiry message: replace Instructions
                            txtInviteInstructions.setText(buf.append(String.format(app.locale, "%06d\n%s", vLocatedMember.inviteCode, resources.getString(R.string.member_invite_expired))).toString());
                            llInvite.setVisibility(View.GONE);
                            txtInviteInstructions.setVisibility(View.VISIBLE);
                        } else {
                            // For an active invite, three instruction lines are filled with the
                            // new member's name, the app name and the inviteId; the non-invite
                            // menu is hidden afterwards.
                            String sNewMember = resources.getString(app.isWaiting ? R.string.member_new_user : R.string.member_new_member);
                            if ((vLocatedMember.displayName.length() > 0) && !(vLocatedMember.displayName.equals("Invite"))) {
                                sNewMember = vLocatedMember.displayName;
                            }
                            //
                            tv5.setText(String.format(resources.getString(R.string.member_join_instructions), sNewMember));
                            String appName = resources.getString(R.string.app_name);
                            tv6.setText(String.format(resources.getString(R.string.member_join_instructions1), appName));
                            //
                            tv7.setText(String.format(resources.getString(R.string.member_join_instructions2a_code), vLocatedMember.location.inviteId));
                            // Instructions
                            llInvite.setVisibility(View.VISIBLE);
                            txtInviteInstructions.setVisibility(View.GONE);
                        }
                        llMenuNonInvite.setVisibility(View.GONE);
                    } else {
                        //****************************************************************
                        // member/md_menu2/ABC - no invites
                        //****************************************************************
                        llInvite.setVisibility(View.GONE);
                        txtInviteInstructions.setVisibility(View.GONE);
                        llMenuNonInvite.setVisibility(View.VISIBLE);
                        //
                        tbInviteCancel.setVisibility(View.GONE);
                        // With contact info the Invite button is hidden. Otherwise a click opens
                        // the invite dialog, but only when all header sections are inactive, after
                        // storing taskId in the controller's lastEventTime and before
                        // showInviteDialog.
                        if (hasContactInfo) {
                            tbInvite.setVisibility(View.GONE);
                        } else {
                            tbInvite.setVisibility(View.VISIBLE);
                            tbInvite.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View bInvite) {
                                    app.logAction(x, "pressed tbInvite", AppLogger.PRESS_LOG_CODE, R.id.tbInvite);
                                    ToggleButton button = (ToggleButton) bInvite;
                                    button.setChecked(false);
                                    if (controller.groupHeader.allSectionsInactive()) {
                                        TabPageGroupFragment group = controller;
                                        group.lastEventTime = vLocatedMember.location.taskId;
                                        group.showInviteDialog();
                                    }
                                    // The hint is cleared and the dialog dismissed whether or not
                                    // the invite dialog was opened.
                                    button.setHint(null);
                                    dialog.dismiss();
                                }
                            }); // tbInvite.onClickListener
                        }
                        //
                        tbInviteSMS.setVisibility(View.GONE);
                        //
                        tbInviteEmail.setVisibility(View.GONE);
                    }
                } else {
                    //****************************************************************
                    // member/md_menu2/NO Invites - non group
                    //****************************************************************
                    llInvite.setVisibility(View.GONE);
                    txtInviteInstructions.setVisibility(View.GONE);
                    llMenuNonInvite.setVisibility(View.VISIBLE);
                    //
                    tbInviteCancel.setVisibility(View.GONE);
                    tbInvite.setVisibility(View.GONE);
                    tbInviteSMS.setVisibility(View.GONE);
                    tbInviteEmail.setVisibility(View.GONE);
                }
                // ID
                Long taskId = vLocatedMember.location.taskId;
                // Ungrouped rows show "ID: null" when there is no taskId; otherwise they show the
                // task id and the controller's group id, for example "ID: 15-3".
                String sID = (taskId == null) ? "ID: null" : String.format(app.locale, "ID: %d-%d", taskId.intValue(), controller.groupInfo.groupId.intValue());
                tvID.setText(sID);
                //
                llDeviceDetailsButtons.setVisibility(View.GONE);
                // The device detail sections are hidden for ungrouped rows; the grouped branch
                // shows them.
                llDeviceDetails.setVisibility(View.GONE);

            } else {
                //********************************************************************************************************
                // member_detail/md_menu/non invite [MEMBER]
                //********************************************************************************************************
                tbInviteCancel.setVisibility(View.GONE);
                tbInvite.setVisibility(View.GONE);
                tbInviteSMS.setVisibility(View.GONE);
                tbInviteEmail.setVisibility(View.GONE);

                // groupId is split into its last three digits, zero-padded, and its thousands
                // part, followed by taskId and the controller's group id. groupId 12045, taskId 9
                // and group 3 read "ID: 045-12-9-3".
                tvID.setText(String.format(app.locale, "ID: %03d-%d-%d-%d", vLocatedMember.groupId.intValue() % 1000, vLocatedMember.groupId.intValue() / 1000, vLocatedMember.location.taskId.intValue(), controller.groupInfo.groupId.intValue()));

                //****************************************************************
                // DEVICE
                //****************************************************************
                String appVersion = (String) app.valueOrDefault(vLocatedMember.location.appVersion, "LevMobility");
                String sFwVersion = (String) app.valueOrDefault(vLocatedMember.firmwareVersion, "");
                // Stacks the member's app version (falling back to the LevMobility name), its
                // firmware version and this app's build tag on three lines.
                tvDeviceDetailAppVersion.setText(appVersion.concat("\n").concat(sFwVersion).concat("\n").concat(app.appBuildTag));
                // tvDeviceDetailAppInfo
                if (Lev_ThisApplication.hasAllFlags(vLocatedMember.location.permissions.intValue(), 32)) {
                    // App info requires permissions that pass hasAllFlags with mask 32. The string
                    // flags have defaults: a missing appActive counts as active, and a missing
                    // under13 or pinEnabled counts as off.
                    StringBuilder bufAppInfo = new StringBuilder();
                    i = (String) app.valueOrDefault(vLocatedMember.location.appActive, "1");
                    bufAppInfo.append(i.equals("1") ? resources.getString(R.string.member_detail_app_is_active) : resources.getString(R.string.member_detail_app_is_off));
                    i = (String) app.valueOrDefault(vLocatedMember.location.under13, "0");
                    if (i.equals("1")) {
                        bufAppInfo.append("\n");
                        bufAppInfo.append(resources.getString(R.string.member_detail_user_under13));
                    }
                    i = (String) app.valueOrDefault(vLocatedMember.location.pinEnabled, "0");
                    if (i.equals("1")) {
                        String o_pin;
                        i = (String) app.valueOrDefault(vLocatedMember.location.pinUsed, "0");
                        // The PIN code is appended when pinUsed is "1" or permissions pass
                        // hasAllFlags with mask 512; otherwise only the uses-PIN text appears.
                        if (!(i.equals("1")) && !Lev_ThisApplication.hasAllFlags(vLocatedMember.location.permissions.intValue(), 512)) {
                            o_pin = resources.getString(R.string.member_detail_uses_pin);
                        } else {
                            o_pin = String.format("%s %s", resources.getString(R.string.member_detail_uses_pin), vLocatedMember.location.pinCode);
                        }
                        tvDeviceDetailAppUsingPin.setText(o_pin);
                        tvDeviceDetailAppUsingPin.setVisibility(View.VISIBLE);
                        tvDeviceDetailAppNotUsingPin.setVisibility(View.GONE);
                    } else {
                        tvDeviceDetailAppUsingPin.setVisibility(View.GONE);
                        tvDeviceDetailAppNotUsingPin.setVisibility(View.VISIBLE);
                    }
                    if (vLocatedMember.location.refreshSeconds != null) {
                        // Integer division turns seconds into whole minutes: 90 gives 1 minute
                        // (singular), 300 gives 5 minutes, and 59 gives 0 with the plural word.
                        int mins = vLocatedMember.location.refreshSeconds.intValue() / 60;
                        bufAppInfo.append(String.format(app.decimalLocale, "\n%s: %d %s", resources.getString(R.string.member_detail_refresh_rate), mins, mins == 1 ? resources.getString(R.string.member_detail_minute) : resources.getString(R.string.member_detail_minutes)));
                    }
                    tvDeviceDetailAppInfo.setText(bufAppInfo.toString());
                    tvDeviceDetailAppInfo.setVisibility(View.VISIBLE);
                } else {
                    tvDeviceDetailAppInfo.setVisibility(View.GONE);
                }
                //********************************************************************************************************
                // PRIVACY
                //********************************************************************************************************
                // a masked carrier marks denied location consent
                AppLogger.ExampleMemberData.DeviceRecord record = vLocatedMember.deviceRecord;
                // The carrier is trimmed before the prefix test; a null record or a null carrier
                // means consent is not treated as denied.
                boolean consentDenied = record != null && record.carrier != null && record.carrier.trim().startsWith("*****");
                if (consentDenied) {
                    consentSuffix = " *";
                }
                // 511 is used when permissions is null. It is the sum of masks 1 through 256, so
                // masks 512 and 1024 are absent from the default.
                int p = 511;
                if (vLocatedMember.location.permissions != null) {
                    p = vLocatedMember.location.permissions.intValue();
                }
                // The consent text lists what is shared, then what is not. Each mask from 4 to
                // 1024 is tested once with hasAnyFlag and once with noFlagsSet; masks 1 and 2
                // appear only as icons below. The consent suffix is added only to the location,
                // place and wifi sharing lines.
                StringBuilder bufPrivacy = new StringBuilder();
                bufPrivacy.append(resources.getString(R.string.privacy_settings_sharing));
                bufPrivacy.append(":\n");
                //
                if (Lev_ThisApplication.hasAnyFlag(p, 4)) {
                    bufPrivacy.append("\t");
                    bufPrivacy.append(resources.getString(R.string.privacy_settings_location));
                    bufPrivacy.append(consentSuffix);
                    bufPrivacy.append("\n");
                }
                if (Lev_ThisApplication.hasAnyFlag(p, 8)) {
                    bufPrivacy.append("\t");
                    bufPrivacy.append(resources.getString(R.string.privacy_settings_place));
                    bufPrivacy.append(consentSuffix);
                    bufPrivacy.append("\n");
                }
                if (Lev_ThisApplication.hasAnyFlag(p, 16)) {
                    bufPrivacy.append("\t");
                    bufPrivacy.append(resources.getString(R.string.privacy_settings_wifi));
                    bufPrivacy.append(consentSuffix);
                    bufPrivacy.append("\n");
                }
                if (Lev_ThisApplication.hasAnyFlag(p, 32)) {
                    bufPrivacy.append("\t");
                    bufPrivacy.append(resources.getString(R.string.privacy_settings_app));
                    bufPrivacy.append("\n");
                }
                if (Lev_ThisApplication.hasAnyFlag(p, 64)) {
                    bufPrivacy.append("\t");
                    bufPrivacy.append(resources.getString(R.string.privacy_settings_battery));
                    bufPrivacy.append("\n");
                }
                if (Lev_ThisApplication.hasAnyFlag(p, 128)) {
                    bufPrivacy.append("\t");
                    bufPrivacy.append(resources.getString(R.string.privacy_settings_motion));
                    bufPrivacy.append("\n");
                }
                if (Lev_ThisApplication.hasAnyFlag(p, 256)) {
                    bufPrivacy.append("\t");
                    bufPrivacy.append(resources.getString(R.string.privacy_settings_display));
                    bufPrivacy.append("\n");
                }
                if (Lev_ThisApplication.hasAnyFlag(p, 512)) {
                    bufPrivacy.append("\t");
                    bufPrivacy.append(resources.getString(R.string.privacy_settings_pin));
                    bufPrivacy.append("\n");
                }
                if (Lev_ThisApplication.hasAnyFlag(p, 1024)) {
                    bufPrivacy.append("\t");
                    bufPrivacy.append(resources.getString(R.string.privacy_settings_panic));
                    bufPrivacy.append("\n");
                }
                //
                bufPrivacy.append(resources.getString(R.string.privacy_settings_not_sharing));
                bufPrivacy.append(":\n");
                if (Lev_ThisApplication.noFlagsSet(p, 4)) {
                    bufPrivacy.append("\t");
                    bufPrivacy.append(resources.getString(R.string.privacy_settings_location));
                    bufPrivacy.append("\n");
                }
                if (Lev_ThisApplication.noFlagsSet(p, 8)) {
                    bufPrivacy.append("\t");
                    bufPrivacy.append(resources.getString(R.string.privacy_settings_place));
                    bufPrivacy.append("\n");
                }
                if (Lev_ThisApplication.noFlagsSet(p, 16)) {
                    bufPrivacy.append("\t");
                    bufPrivacy.append(resources.getString(R.string.privacy_settings_wifi));
                    bufPrivacy.append("\n");
                }
                if (Lev_ThisApplication.noFlagsSet(p, 32)) {
                    bufPrivacy.append("\t");
                    bufPrivacy.append(resources.getString(R.string.privacy_settings_app));
                    bufPrivacy.append("\n");
                }
                if (Lev_ThisApplication.noFlagsSet(p, 64)) {
                    bufPrivacy.append("\t");
                    bufPrivacy.append(resources.getString(R.string.privacy_settings_battery));
                    bufPrivacy.append("\n");
                }
                if (Lev_ThisApplication.noFlagsSet(p, 128)) {
                    bufPrivacy.append("\t");
                    bufPrivacy.append(resources.getString(R.string.privacy_settings_motion));
                    bufPrivacy.append("\n");
                }
                if (Lev_ThisApplication.noFlagsSet(p, 256)) {
                    bufPrivacy.append("\t");
                    bufPrivacy.append(resources.getString(R.string.privacy_settings_display));
                    bufPrivacy.append("\n");
                }
                if (Lev_ThisApplication.noFlagsSet(p, 512)) {
                    bufPrivacy.append("\t");
                    bufPrivacy.append(resources.getString(R.string.privacy_settings_pin));
                    bufPrivacy.append("\n");
                }
                if (Lev_ThisApplication.noFlagsSet(p, 1024)) {
                    bufPrivacy.append("\t");
                    bufPrivacy.append(resources.getString(R.string.privacy_settings_panic));
                    bufPrivacy.append("\n");
                }
                // The footnote explaining the asterisk is added only when the suffix was used.
                if (consentDenied) {
                    bufPrivacy.append("\n* ");
                    bufPrivacy.append(resources.getString(R.string.group_menu_location_consent_denied));
                }
                tvDeviceDetailConsent.setText(bufPrivacy.toString());
                //
                tvPrivacyTheseSettings.setAlpha(Lev_ThisApplication.missingFlags(p, 1) ? 0.6f : 1.0f);
                // Each privacy icon is drawn at 0.6 alpha with a struck-out background when
                // missingFlags reports its mask, and at full alpha with the normal icon otherwise.
                // Denied consent forces the struck-out look for location, place and wifi even when
                // their masks are present.
                tvPrivacyHeartbeat.setAlpha(Lev_ThisApplication.missingFlags(p, 2) ? 0.6f : 1.0f);
                tvPrivacyLocation.setAlpha(consentDenied ? 0.6f : (Lev_ThisApplication.missingFlags(p, 4) ? 0.6f : 1.0f));
                tvPrivacyPlace.setAlpha(consentDenied ? 0.6f : (Lev_ThisApplication.missingFlags(p, 8) ? 0.6f : 1.0f));
                tvPrivacyWifi.setAlpha(consentDenied ? 0.6f : (Lev_ThisApplication.missingFlags(p, 16) ? 0.6f : 1.0f));
                tvPrivacyApp.setAlpha(Lev_ThisApplication.missingFlags(p, 32) ? 0.6f : 1.0f);
                tvPrivacyBattery.setAlpha(Lev_ThisApplication.missingFlags(p, 64) ? 0.6f : 1.0f);
                tvPrivacyMotion.setAlpha(Lev_ThisApplication.missingFlags(p, 128) ? 0.6f : 1.0f);
                tvPrivacyDisplay.setAlpha(Lev_ThisApplication.missingFlags(p, 256) ? 0.6f : 1.0f);
                tvPrivacyPIN.setAlpha(Lev_ThisApplication.missingFlags(p, 512) ? 0.6f : 1.0f);
                tvPrivacySOS.setAlpha(Lev_ThisApplication.missingFlags(p, 1024) ? 0.6f : 1.0f);
                // setBackground needs API level 16 (JELLY_BEAN); older devices get the same
                // drawables through the deprecated setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    tvPrivacyTheseSettings.setBackground(Lev_ThisApplication.missingFlags(p, 1) ? app.colorHelper.strikeoutShareDrawable16 : app.colorHelper.shareDrawable16);
                    tvPrivacyHeartbeat.setBackground(Lev_ThisApplication.missingFlags(p, 2) ? app.colorHelper.strikeoutHeartDrawable16 : app.colorHelper.heartEmptyDrawable16);
                    tvPrivacyLocation.setBackground(consentDenied ? app.colorHelper.strikeoutGpsFixDrawable16 : (Lev_ThisApplication.missingFlags(p, 4) ? app.colorHelper.strikeoutGpsFixDrawable16 : app.colorHelper.gpsFixDrawable16));
                    tvPrivacyPlace.setBackground(consentDenied ? app.colorHelper.strikeoutGeofenceDrawable16 : (Lev_ThisApplication.missingFlags(p, 8) ? app.colorHelper.strikeoutGeofenceDrawable16 : app.colorHelper.geofenceDrawable16));
                    tvPrivacyWifi.setBackground(consentDenied ? app.colorHelper.strikeoutNetworkDrawable16 : (Lev_ThisApplication.missingFlags(p, 16) ? app.colorHelper.strikeoutNetworkDrawable16 : app.colorHelper.networkDrawable16));
                    tvPrivacyApp.setBackground(Lev_ThisApplication.missingFlags(p, 32) ? app.colorHelper.strikeoutAppLogoffDrawable16 : app.colorHelper.appLogoffDrawable16);
                    tvPrivacyBattery.setBackground(Lev_ThisApplication.missingFlags(p, 64) ? app.colorHelper.strikeoutBatteryDrawable16 : app.colorHelper.batteryChargingDrawable16);
                    tvPrivacyMotion.setBackground(Lev_ThisApplication.missingFlags(p, 128) ? app.colorHelper.strikeoutSmartphoneDrawable16 : app.colorHelper.smartphoneMovDrawable16);
                    tvPrivacyDisplay.setBackground(Lev_ThisApplication.missingFlags(p, 256) ? app.colorHelper.strikeoutScreenOnDrawable16 : app.colorHelper.screenOnDrawable16);
                    tvPrivacyPIN.setBackground(Lev_ThisApplication.missingFlags(p, 512) ? app.colorHelper.strikeoutCombiLockDrawable16 : app.colorHelper.combiLockDrawable16);
                    tvPrivacySOS.setBackground(Lev_ThisApplication.missingFlags(p, 1024) ? app.colorHelper.strikeoutSosDrawable16 : app.colorHelper.sosDrawable16);
                } else {
                    tvPrivacyTheseSettings.setBackgroundDrawable(Lev_ThisApplication.missingFlags(p, 1) ? app.colorHelper.strikeoutShareDrawable16 : app.colorHelper.shareDrawable16);
                    tvPrivacyHeartbeat.setBackgroundDrawable(Lev_ThisApplication.missingFlags(p, 2) ? app.colorHelper.strikeoutHeartDrawable16 : app.colorHelper.heartEmptyDrawable16);
                    tvPrivacyLocation.setBackgroundDrawable(consentDenied ? app.colorHelper.strikeoutGpsFixDrawable16 : (Lev_ThisApplication.missingFlags(p, 4) ? app.colorHelper.strikeoutGpsFixDrawable16 : app.colorHelper.gpsFixDrawable16));
                    tvPrivacyPlace.setBackgroundDrawable(consentDenied ? app.colorHelper.strikeoutGeofenceDrawable16 : (Lev_ThisApplication.missingFlags(p, 8) ? app.colorHelper.strikeoutGeofenceDrawable16 : app.colorHelper.geofenceDrawable16));
                    tvPrivacyWifi.setBackgroundDrawable(consentDenied ? app.colorHelper.strikeoutNetworkDrawable16 : (Lev_ThisApplication.missingFlags(p, 16) ? app.colorHelper.strikeoutNetworkDrawable16 : app.colorHelper.networkDrawable16));
                    tvPrivacyApp.setBackgroundDrawable(Lev_ThisApplication.missingFlags(p, 32) ? app.colorHelper.strikeoutAppLogoffDrawable16 : app.colorHelper.appLogoffDrawable16);
                    tvPrivacyBattery.setBackgroundDrawable(Lev_ThisApplication.missingFlags(p, 64) ? app.colorHelper.strikeoutBatteryDrawable16 : app.colorHelper.batteryChargingDrawable16);
                    tvPrivacyMotion.setBackgroundDrawable(Lev_ThisApplication.missingFlags(p, 128) ? app.colorHelper.strikeoutSmartphoneDrawable16 : app.colorHelper.smartphoneMovDrawable16);
                    tvPrivacyDisplay.setBackgroundDrawable(Lev_ThisApplication.missingFlags(p, 256) ? app.colorHelper.strikeoutScreenOnDrawable16 : app.colorHelper.screenOnDrawable16);
                    tvPrivacyPIN.setBackgroundDrawable(Lev_ThisApplication.missingFlags(p, 512) ? app.colorHelper.strikeoutCombiLockDrawable16 : app.colorHelper.combiLockDrawable16);
                    tvPrivacySOS.setBackgroundDrawable(Lev_ThisApplication.missingFlags(p, 1024) ? app.colorHelper.strikeoutSosDrawable16 : app.colorHelper.sosDrawable16);
                }
                //
                tvRow4.setVisibility(View.GONE);
                ToggleButton tbSetPrivate = vRoot.findViewById(R.id.tbSetPrivate);
                // Set-private is enabled only for locked members. A click clears mask 4 from the
                // controller's privacyFlags (13 becomes 9) and sets privacyLevel to 1 before the
                // confirmation opens. The outcome is left to privacyOffAction and
                // privacyCancelAction.
                if (vLocatedMember.isLocked) {
                    tbSetPrivate.setEnabled(true);
                    tbSetPrivate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View bPrivate) {
                            app.logAction(x, "pressed tbSetPrivate", AppLogger.PRESS_LOG_CODE, R.id.tbSetPrivate);
                            ((ToggleButton) bPrivate).setChecked(false);
                            TabPageGroupFragment group = controller;
                            String y = String.format("%s.SetPrivacyLevelOn: ", "TabPageGroup");
                            try {
                                // clear location sharing, then ask to confirm turning tracking off
                                int flags = group.privacyFlags;
                                group.privacyFlags = flags & ~4;
                                group.privacyLevel = 1L;
                                String message = String.format("%s %s.", group.resources.getString(R.string.yesno_turn_tracking_off), group.groupInfo.groupName);
                                new YesNoDialog(group.resources.getString(R.string.yesno_tracking_on), null, message, null,
                                        group.resources.getString(R.string.btn_off), null,
                                        group.resources.getString(R.string.btn_cancel), group.privacyOffAction, null, group.privacyCancelAction, group.app.mainActivity,
                                        null);
                            } catch (Exception ex) {
                                group.app.logError(y, ex, null);
                            }
                        }
                    });
                } else {
                    tbSetPrivate.setEnabled(false);
                }
                ToggleButton tbSelectMemberMsg = vRoot.findViewById(R.id.tbSelectMemberMsg);
                // A missing IMEI is replaced on the member object with fixed text, so later
                // readers see that text instead of null.
                if (vLocatedMember.imei == null) {
                    vLocatedMember.imei = "No IMEI";
                }
                // For grouped members the device details show, their button row stays hidden, and
                // the invite texts give way to the non-invite menu.
                llDeviceDetails.setVisibility(View.VISIBLE);
                llDeviceDetailsButtons.setVisibility(View.GONE);
                llInvite.setVisibility(View.GONE);
                txtInviteInstructions.setVisibility(View.GONE);
                llMenuNonInvite.setVisibility(View.VISIBLE);
            }
            tvRow4.setText("..");
            // Downtime requires mask 32. A stopped member gets last-stop and off-for lines only
            // when offDurationMs is under 365 days, then a last-start line from lastStart or, when
            // that is null, lastStartFallback. A member that is not stopped gets the invalid-info
            // text. The colour comes from statusCode.
            if (Lev_ThisApplication.hasAllFlags(vLocatedMember.location.permissions.intValue(), 32)) {
                buf = new StringBuilder();
                String sDowntime;
                if (vLocatedMember.isStopped) {
                    if (vLocatedMember.offDurationMs != null) {
                        if (vLocatedMember.offDurationMs < dataHelper.daysToMillis(365L)) {
                            buf.append(String.format("%s %s",
                                    resources.getString(R.string.member_detail_last_stop),
                                    dataHelper.formatNearOrFar(vLocatedMember.lastStopTime, "?", "HH:mm", "HH:mm MMM dd")
                            ));
                            buf.append(String.format("\n%s %s",
                                    resources.getString(R.string.member_detail_off_for),
                                    dataHelper.formatDurationShort(vLocatedMember.offDurationMs)
                            ));
                        }
                    }
                    // A newline separates the stop lines from the last-start line only when stop
                    // lines were written.
                    if (buf.length() > 0) {
                        buf.append("\n");
                    }
                    sDowntime = vLocatedMember.lastStart != null
                            ? String.format("%s %s",
                            resources.getString(R.string.member_detail_last_start),
                            dataHelper.formatNearOrFar(vLocatedMember.lastStart, "?", "HH:mm", "HH:mm MMM dd")
                    )
                            : String.format("%s %s",
                            resources.getString(R.string.member_detail_last_start),
                            dataHelper.formatNearOrFarTs(vLocatedMember.lastStartFallback, "?", "HH:mm", "HH:mm MMM dd")
                    );
                } else {
                    sDowntime = resources.getString(R.string.member_detail_invalid_info);
                }
                buf.append(sDowntime);
                tvDeviceDowntime.setText(buf.toString());
                tvDeviceDowntime.setTextColor(app.getStatusForDuration(vLocatedMember.statusCode));
                tvDeviceDowntime.setVisibility(View.VISIBLE);
            } else {
                tvDeviceDowntime.setVisibility(View.GONE);
            }
            // Motion requires mask 128 and gives six lines: last motion, yesterday's motion, first
            // motion today, the count with its unit, then the summary and the state string passed
            // through toDisplayCode.
            if (Lev_ThisApplication.hasAllFlags(vLocatedMember.location.permissions.intValue(), 128)) {
                buf = new StringBuilder();
                AppLogger.MotionMonitor.MotionInfo motion = vLocatedMember.motionInfo;
                buf.append(motion.lastMotion == null
                        ? resources.getString(R.string.member_detail_last_motion_none)
                        : String.format("%s %s", resources.getString(R.string.member_detail_last_motion_at), dataHelper.formatDateTimeShort(motion.lastMotion, "HH:mm"))
                ).append("\n");
                buf.append(motion.yesterdayMotion == null
                        ? resources.getString(R.string.member_detail_last_motion_yesterday_none)
                        : String.format("%s %s", resources.getString(R.string.member_detail_last_motion_yesterday_at), dataHelper.formatTsPattern(new Timestamp(motion.yesterdayMotion.longValue()), "HH:mm"))
                ).append("\n");
                buf.append(motion.firstMotionToday == null
                        ? resources.getString(R.string.member_detail_first_motion_today_none)
                        : String.format("%s %s", resources.getString(R.string.member_detail_first_motion_today_at), dataHelper.formatTsPattern(new Timestamp(motion.firstMotionToday.longValue()), "HH:mm"))
                ).append(String.format(app.locale, "\n%d %s", motion.motionCount, motion.motionUnit)
                ).append(String.format("\n%s", toDisplayCode(motion.motionSummary))
                ).append(String.format("\n%s", toDisplayCode(motion.motionStateStr))
                );
                tvDeviceDetailMotion.setText(buf.toString());
                tvDeviceDetailMotion.setTextColor(app.getStatusForDuration(vLocatedMember.statusCode));
                tvDeviceDetailMotion.setVisibility(View.VISIBLE);
            } else {
                tvDeviceDetailMotion.setVisibility(View.GONE);
            }
            // keep the current member in step with this one
            if (app.currentMember.provider.equals(vLocatedMember.provider)) {
                // When app.currentMember has the same provider as this member, its time, speed,
                // timestamp, validity and bearing are copied from this member. sharedAppState is
                // set to this member only if it was still null.
                app.currentMember.timeMs = vLocatedMember.timeMs;
                app.currentMember.speed = vLocatedMember.speed;
                app.currentMember.timestamp = vLocatedMember.timestamp;
                app.currentMember.valid = vLocatedMember.valid;
                app.currentMember.bearing = vLocatedMember.bearing;
                if (GroupSectionRenderer.sharedAppState == null) {
                    GroupSectionRenderer.sharedAppState = vLocatedMember;
                }
            }
            // Requests a redraw of the body after the batch of updates.
            vRoot.invalidate();
        } catch (Exception ex) {
            // An exception in any step above ends the rendering at that point and is logged under
            // this method's tag.
            app.logException(x, ex);
        }
    } // MemberDetailDialog.renderMemberDetail


    // maps stored motion codes to display symbols
    public final String toDisplayCode(String s) {
        // Replaces # with ~, & with : and - with . — the symbols getMotionMoreString uses for
        // moving, moved and still. For example "#&-" becomes "~:.".
        return s.replace("#", "~").replace("&", ":").replace("-", ".");
    } // MemberDetailDialog.toDisplayCode

    /**
     * Shows the sensor block for members with contact info. The location's JSON is parsed into a
     * device object chosen by deviceType, and the low, average and high rows are filled for the
     * measurements that type provides. All rows start hidden and are revealed per type; if the
     * parsed device is invalid, the values row stays hidden but the raw JSON text is still set.
     */
    public void showSensorDetails(LocatedDevice vLocatedMember, boolean hasContactInfo, View vRoot) {
        String x = String.format("%s.renderThisSensorDetail_FromLocal: ", TAG);
        try {
            LinearLayout llSensorDetails = vRoot.findViewById(R.id.llSensorDetails);
            LinearLayout llSensorLowAvgHighValues = vRoot.findViewById(R.id.llSensorLowAvgHighValues);
            ToggleButton tbShowSensorJSON = vRoot.findViewById(R.id.tbShowSensorJSON);
            ToggleButton tbHideSensorJSON = vRoot.findViewById(R.id.tbHideSensorJSON);
            final TextView tvJson = vRoot.findViewById(R.id.tvJSON);
            //
            llSensorDetails.setVisibility(View.GONE);
            llSensorLowAvgHighValues.setVisibility(View.GONE);
            tbShowSensorJSON.setVisibility(View.GONE);
            tbHideSensorJSON.setVisibility(View.GONE);
            tvJson.setVisibility(View.GONE);
            //
            llSensorLowAvgHighValues.setOnClickListener(new View.OnClickListener() {
                // Tapping the values toggles the raw JSON text; tapping the text hides it again.
                @Override
                public void onClick(View v) {
                    tvJson.setVisibility(tvJson.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
            //
            tvJson.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvJson.setVisibility(View.GONE);
                }
            });
            //
            final TextView tvLast24Hours = vRoot.findViewById(R.id.tvLast24hours);
            final TextView tvLast24HoursLow = vRoot.findViewById(R.id.tvLast24hoursLow);
            final TextView tvLast24HoursAvg = vRoot.findViewById(R.id.tvLast24hoursAvg);
            final TextView tvLast24HoursHigh = vRoot.findViewById(R.id.tvLast24hoursHigh);
            //
            TableRow traLowAvgHighTemperature = vRoot.findViewById(R.id.trLowAvgHighTemperature);
            TableRow traLowAvgHighHumidity = vRoot.findViewById(R.id.trLowAvgHighHumidity);
            TableRow traLowAvgHighDewpoint = vRoot.findViewById(R.id.trLowAvgHighDewpoint);
            TableRow traLowAvgHighPressure = vRoot.findViewById(R.id.trLowAvgHighPressure);
            //
            traLowAvgHighTemperature.setVisibility(View.GONE);
            traLowAvgHighHumidity.setVisibility(View.GONE);
            traLowAvgHighDewpoint.setVisibility(View.GONE);
            traLowAvgHighPressure.setVisibility(View.GONE);
            //
            final TextView tvLowAvgHighTemperatureUnit = vRoot.findViewById(R.id.tvLowAvgHighTemperatureUnit);
            final TextView tvLowAvgHighHumidityUnit = vRoot.findViewById(R.id.tvLowAvgHighHumidityUnit);
            final TextView tvLowAvgHighDewpointUnit = vRoot.findViewById(R.id.tvLowAvgHighDewpointUnit);
            final TextView tvLowAvgHighPressureUnit = vRoot.findViewById(R.id.tvLowAvgHighPressureUnit);
            //
            final TextView tvLow24T = vRoot.findViewById(R.id.tvLow24T);
            final TextView tvAvg24T = vRoot.findViewById(R.id.tvAvg24T);
            final TextView tvHigh24T = vRoot.findViewById(R.id.tvHigh24T);
            //
            final TextView tvLow24H = vRoot.findViewById(R.id.tvLow24H);
            final TextView tvAvg24H = vRoot.findViewById(R.id.tvAvg24H);
            final TextView tvHigh24H = vRoot.findViewById(R.id.tvHigh24H);
            //
            final TextView tvLow24DP = vRoot.findViewById(R.id.tvLow24DP);
            final TextView tvAvg24DP = vRoot.findViewById(R.id.tvAvg24DP);
            final TextView tvHigh24DP = vRoot.findViewById(R.id.tvHigh24DP);
            //
            final TextView tvLow24P = vRoot.findViewById(R.id.tvLow24P);
            final TextView tvAvg24P = vRoot.findViewById(R.id.tvAvg24P);
            final TextView tvHigh24P = vRoot.findViewById(R.id.tvHigh24P);
            //
            if (hasContactInfo) {
                // A null deviceType counts as 0, which falls to the default branch.
                Long type = vLocatedMember.location.deviceType;
                int deviceType = type != null ? type.intValue() : 0;
                BMDevice device;
                boolean hasSensorData;
                // Types 13, 23 and 27 use dedicated parsers and can show values. Any other type is
                // parsed as a plain BMDevice only for its validity flag and never shows values.
                switch (deviceType) {
                    case 13: {
                        BMTemp13 temp = new BMTemp13();
                        device = temp;
                        temp.fromJSON(vLocatedMember.location.json);
                        hasSensorData = true;
                        break;
                    }
                    case 23: {
                        BMTempHumi23 humi = new BMTempHumi23();
                        device = humi;
                        humi.fromJSON(vLocatedMember.location.json);
                        hasSensorData = true;
                        break;
                    }
                    case 27: {
                        BMPebble27 pebble = new BMPebble27();
                        device = pebble;
                        pebble.fromJSON(vLocatedMember.location.json);
                        hasSensorData = true;
                        break;
                    }
                    default:
                        device = new BMDevice();
                        device.fromJSON(vLocatedMember.location.json);
                        hasSensorData = false;
                        break;
                }
                // The base validity flag can veto the values row for any type; the type-specific
                // flags below can veto it again.
                if (!device.IsValid_BMDevice) {
                    hasSensorData = false;
                }
                // case 27 - temperature, humidity, dew point and pressure
                if (deviceType == 27) {
                    // Type 27 shows all four rows: temperature, humidity, dew point and pressure.
                    traLowAvgHighTemperature.setVisibility(View.VISIBLE);
                    traLowAvgHighHumidity.setVisibility(View.VISIBLE);
                    traLowAvgHighDewpoint.setVisibility(View.VISIBLE);
                    traLowAvgHighPressure.setVisibility(View.VISIBLE);
                    BMPebble27 pebble = (BMPebble27) device;
                    // Values are requested in Celsius and converted to Fahrenheit when
                    // app.isHidden is set; the unit labels follow the same choice. The header is
                    // formatted with Locale.UK, the numbers with app.decimalLocale to one decimal,
                    // so 21.456 shows as 21.5.
                    if (pebble.IsValid_BMPebble27) {
                        // set Last 24 header
                        tvLast24Hours.setText(String.format(Locale.UK, resources.getString(R.string.last24hours_to), device.formatScanTimestamp(vLocatedMember.location.lastScan, false)));
                        // celsius, or fahrenheit?
                        String tempScale;
                        if (app.isHidden) {
                            tempScale = resources.getString(R.string.units_temp_fahrenheit);
                            tvLow24T.setText(String.format(app.decimalLocale, "%.1f", dataHelper.celsiusToFahrenheit(pebble.getLowest24Temperature("\u00ba C"))));
                            tvAvg24T.setText(String.format(app.decimalLocale, "%.1f", dataHelper.celsiusToFahrenheit(pebble.getAverage24Temperature("\u00ba C"))));
                            tvHigh24T.setText(String.format(app.decimalLocale, "%.1f", dataHelper.celsiusToFahrenheit(pebble.getHighest24Temperature("\u00ba C"))));
                            tvLow24DP.setText(String.format(app.decimalLocale, "%.1f", dataHelper.celsiusToFahrenheit(pebble.getLowest24DewPoint("\u00ba C"))));
                            tvAvg24DP.setText(String.format(app.decimalLocale, "%.1f", dataHelper.celsiusToFahrenheit(pebble.getAverage24DewPoint("\u00ba C"))));
                            tvHigh24DP.setText(String.format(app.decimalLocale, "%.1f", dataHelper.celsiusToFahrenheit(pebble.getHighest24DewPoint("\u00ba C"))));
                        } else {
                            tempScale = resources.getString(R.string.units_temp_celsius);
                            tvLow24T.setText(String.format(app.decimalLocale, "%.1f", pebble.getLowest24Temperature("\u00ba C")));
                            tvAvg24T.setText(String.format(app.decimalLocale, "%.1f", pebble.getAverage24Temperature("\u00ba C")));
                            tvHigh24T.setText(String.format(app.decimalLocale, "%.1f", pebble.getHighest24Temperature("\u00ba C")));
                            tvLow24DP.setText(String.format(app.decimalLocale, "%.1f", pebble.getLowest24DewPoint("\u00ba C")));
                            tvAvg24DP.setText(String.format(app.decimalLocale, "%.1f", pebble.getAverage24DewPoint("\u00ba C")));
                            tvHigh24DP.setText(String.format(app.decimalLocale, "%.1f", pebble.getHighest24DewPoint("\u00ba C")));
                        }
                        tvLowAvgHighTemperatureUnit.setText(String.format(app.decimalLocale, "%s", tempScale));
                        tvLowAvgHighHumidityUnit.setText(String.format(app.decimalLocale, "%s", "%"));
                        tvLowAvgHighDewpointUnit.setText(String.format(app.decimalLocale, "%s", tempScale));
                        // For this type humidity is labelled in percent and pressure in hPa.
                        tvLowAvgHighPressureUnit.setText(String.format(app.decimalLocale, "%s", " hPa"));

                        tvLow24H.setText(String.format(app.decimalLocale, "%.1f", pebble.getLowest24Humidity()));
                        tvAvg24H.setText(String.format(app.decimalLocale, "%.1f", pebble.getAverage24Humidity()));
                        tvHigh24H.setText(String.format(app.decimalLocale, "%.1f", pebble.getHighest24Humidity()));

                        tvLow24P.setText(String.format(app.decimalLocale, "%.1f", pebble.getLowest24Pressure()));
                        tvAvg24P.setText(String.format(app.decimalLocale, "%.1f", pebble.getAverage24Pressure()));
                        tvHigh24P.setText(String.format(app.decimalLocale, "%.1f", pebble.getHighest24Pressure()));
                    } else {
                        hasSensorData = false;
                    }
                }
                // case 23 - temperature, humidity and dew point
                if (deviceType == 23) {
                    // Type 23 shows temperature, humidity and dew point; the pressure row is
                    // hidden.
                    traLowAvgHighTemperature.setVisibility(View.VISIBLE);
                    traLowAvgHighHumidity.setVisibility(View.VISIBLE);
                    traLowAvgHighDewpoint.setVisibility(View.VISIBLE);
                    traLowAvgHighPressure.setVisibility(View.GONE);
                    BMTempHumi23 humi = (BMTempHumi23) device;
                    if (humi.IsValid_BMTempHumi23) {
                        // set Last 24 header
                        tvLast24Hours.setText(String.format(Locale.UK, resources.getString(R.string.last24hours_to), device.formatScanTimestamp(vLocatedMember.location.lastScan, false)));
                        // celsius, or fahrenheit?
                        String tempScale;
                        if (app.isHidden) {
                            tempScale = resources.getString(R.string.units_temp_fahrenheit);
                            tvLow24T.setText(String.format(app.decimalLocale, "%.1f", dataHelper.celsiusToFahrenheit(humi.getLowest24Temperature("\u00ba C"))));
                            tvAvg24T.setText(String.format(app.decimalLocale, "%.1f", dataHelper.celsiusToFahrenheit(humi.getAverage24Temperature("\u00ba C"))));
                            tvHigh24T.setText(String.format(app.decimalLocale, "%.1f", dataHelper.celsiusToFahrenheit(humi.getHighest24Temperature("\u00ba C"))));
                            tvLow24DP.setText(String.format(app.decimalLocale, "%.1f", dataHelper.celsiusToFahrenheit(humi.getLowest24DewPoint("\u00ba C"))));
                            tvAvg24DP.setText(String.format(app.decimalLocale, "%.1f", dataHelper.celsiusToFahrenheit(humi.getAverage24DewPoint("\u00ba C"))));
                            tvHigh24DP.setText(String.format(app.decimalLocale, "%.1f", dataHelper.celsiusToFahrenheit(humi.getHighest24DewPoint("\u00ba C"))));
                        } else {
                            tempScale = resources.getString(R.string.units_temp_celsius);
                            tvLow24T.setText(String.format(app.decimalLocale, "%.1f", humi.getLowest24Temperature("\u00ba C")));
                            tvAvg24T.setText(String.format(app.decimalLocale, "%.1f", humi.getAverage24Temperature("\u00ba C")));
                            tvHigh24T.setText(String.format(app.decimalLocale, "%.1f", humi.getHighest24Temperature("\u00ba C")));
                            tvLow24DP.setText(String.format(app.decimalLocale, "%.1f", humi.getLowest24DewPoint("\u00ba C")));
                            tvAvg24DP.setText(String.format(app.decimalLocale, "%.1f", humi.getAverage24DewPoint("\u00ba C")));
                            tvHigh24DP.setText(String.format(app.decimalLocale, "%.1f", humi.getHighest24DewPoint("\u00ba C")));
                        }
                        tvLowAvgHighTemperatureUnit.setText(String.format(app.decimalLocale, "%s", tempScale));
                        tvLowAvgHighHumidityUnit.setText(String.format(app.decimalLocale, "%s", "%"));
                        tvLowAvgHighDewpointUnit.setText(String.format(app.decimalLocale, "%s", tempScale));
                        tvLow24H.setText(String.format(app.decimalLocale, "%.1f", humi.getLowest24Humidity()));
                        tvAvg24H.setText(String.format(app.decimalLocale, "%.1f", humi.getAverage24Humidity()));
                        tvHigh24H.setText(String.format(app.decimalLocale, "%.1f", humi.getHighest24Humidity()));
                    } else {
                        hasSensorData = false;
                    }
                }
                // case 13 - temperature only
                if (deviceType == 13) {
                    // Type 13 shows only the temperature row, and within it only the low column
                    // and its header.
                    traLowAvgHighTemperature.setVisibility(View.VISIBLE);
                    traLowAvgHighHumidity.setVisibility(View.GONE);
                    traLowAvgHighDewpoint.setVisibility(View.GONE);
                    traLowAvgHighPressure.setVisibility(View.GONE);
                    BMTemp13 temp = (BMTemp13) device;
                    if (temp.IsValid_BMTemp13) {
                        // The header covers logCount × loggingInterval seconds, shown in the
                        // largest unit whose count stays at or under 120: up to 120 s in seconds,
                        // up to 7,200 s in minutes, up to 432,000 s in hours, and beyond that in
                        // days. For example, 100 logs at 60 s give 6,000 s, shown as 100 minutes;
                        // integer division drops remainders.
                        int totalSecs = temp.getLogCount() * temp.getLoggingInterval();
                        String sTitle = device.formatScanTimestamp(vLocatedMember.location.lastScan, false);
                        // header shows the logged period in the largest fitting unit
                        if (totalSecs <= 120) {
                            tvLast24Hours.setText(String.format(Locale.UK, resources.getString(R.string.last_x_seconds_to), totalSecs, sTitle));
                        } else if (totalSecs <= 60 * 120) {
                            int totalMins = totalSecs / 60;
                            tvLast24Hours.setText(String.format(Locale.UK, resources.getString(R.string.last_x_minutes_to), totalMins, sTitle));
                        } else if (totalSecs <= 60 * 60 * 120) {
                            int totalHours = totalSecs / (60 * 60);
                            tvLast24Hours.setText(String.format(Locale.UK, resources.getString(R.string.last_x_hours_to), totalHours, sTitle));
                        } else {
                            int totalDays = totalSecs / (60 * 60 * 24);
                            tvLast24Hours.setText(String.format(Locale.UK, resources.getString(R.string.last_x_days_to), totalDays, sTitle));
                        }
                        // single temperature
                        tvLast24HoursAvg.setVisibility(View.GONE);
                        // The average and high cells are hidden because this type reports a single
                        // lowest temperature, shown in the low cell.
                        tvLast24HoursHigh.setVisibility(View.GONE);
                        //
                        tvAvg24T.setVisibility(View.GONE);
                        tvHigh24T.setVisibility(View.GONE);
                        // celsius, or fahrenheit?
                        String tempScale;
                        if (app.isHidden) {
                            tempScale = resources.getString(R.string.units_temp_fahrenheit);
                            tvLow24T.setText(String.format(app.decimalLocale, "%.1f", dataHelper.celsiusToFahrenheit(temp.getLowestTemperature("\u00ba C"))));
                        } else {
                            tempScale = resources.getString(R.string.units_temp_celsius);
                            tvLow24T.setText(String.format(app.decimalLocale, "%.1f", temp.getLowestTemperature("\u00ba C")));
                        }
                        tvLowAvgHighTemperatureUnit.setText(String.format(app.decimalLocale, "%s", tempScale));
                    } else {
                        hasSensorData = false;
                    }
                }
                // llSensorLowAvgHighValues
                llSensorLowAvgHighValues.setVisibility(hasSensorData ? View.VISIBLE : View.GONE);
                // The sensor container shows whenever there is contact info, even if the values
                // row is hidden; the JSON text is set but starts hidden.
                llSensorDetails.setVisibility(View.VISIBLE);
                //
                tvJson.setVisibility(View.GONE);
                tvJson.setText(vLocatedMember.location.json);
                //
            } else {
                // Without contact info the whole sensor block stays hidden.
                llSensorLowAvgHighValues.setVisibility(View.GONE);
                llSensorDetails.setVisibility(View.GONE);
                //
                tvJson.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            app.logException(x, ex);
        }
    } // MemberDetailDialog.showSensorDetails

    //*****************************************************************************
    // RUNNABLE - invites
    //*****************************************************************************
    public final Runnable deleteInviteAction = new Runnable() {
        @Override
        public void run() {
            String x = String.format("%s.RunnableInviteIdDelete.run: ", TAG);
            // Positive action of the remove-invite confirmation. It reads controller and member
            // when it runs, passes the invite code through lastStoryTime and the taskId through
            // lastEventTime, then starts the controller's invite delete task.
            TabPageGroupFragment group = controller;
            LocatedDevice target = member;
            group.lastStoryTime = target.inviteCode;
            group.lastEventTime = target.location.taskId;
            group.new DB_TMM_GroupInviteDelete_Task().execute("");
        }
    };

    public final Runnable deleteMemberAction = new Runnable() {
        @Override
        public void run() {
            String x = String.format("%s.RunnableMemberIdDelete.run: ", TAG);
            TabPageGroupFragment group = controller;
            LocatedDevice target = member;
            // Positive action of the delete-member confirmation: groupId goes to lastGroupId and
            // taskId to lastEventTime before the controller's member delete task starts.
            group.lastGroupId = target.groupId;
            group.lastEventTime = target.location.taskId;
            group.new DB_TMM_GroupMemberDelete_Task().execute("");
        }
    };

    /**
     * Opens a confirmation that leads to one of the two delete runnables. An invite code selects
     * invite removal, with the code zero-padded to six digits in the message; otherwise member
     * deletion is offered, with wording chosen by app.isWaiting.
     */
    public void onDeleteClick() {
        String x = String.format("%s.DeleteClick: ", TAG);
        AppEventLogger.logEvent(app, x, x, "action DeleteClick", AppLogger.ACTION_LOG_CODE);
        String m;
        if (member.inviteCode != null) {
            m = String.format(app.locale, "%s %06d %s %s.", resources.getString(R.string.yesno_remove_invitation), member.inviteCode, resources.getString(R.string.yesno_from_group), controller.groupInfo.groupName);
            new YesNoDialog(resources.getString(R.string.yesno_confirm_remove_invite), null, m, null, resources.getString(R.string.btn_remove), null, resources.getString(R.string.btn_cancel), deleteInviteAction, null, null, app.mainActivity, null);
        } else {
            String action = app.isWaiting ? resources.getString(R.string.yesno_delete_user) : resources.getString(R.string.yesno_delete_member);
            m = String.format("%s %s %s %s.", action, member.displayName, resources.getString(R.string.yesno_from_group), controller.groupInfo.groupName);
            new YesNoDialog(resources.getString(app.isWaiting ? R.string.yesno_confirm_delete_user : R.string.yesno_confirm_delete_member), null, m, null, resources.getString(R.string.btn_delete), null, resources.getString(R.string.btn_cancel), deleteMemberAction, null, null, app.mainActivity, null);
        }
    } // MemberDetailDialog.DeleteClick

    /**
     * Switches to the manage view: showDialog(true) is posted to rootView's queue and the current
     * dialog is dismissed, so the new dialog is built after this click handler returns. Exceptions
     * during the rebuild are logged, not thrown.
     */
    public void onDetailClick() {
        final String x = String.format("%s.DetailClick: ", TAG);
        AppEventLogger.logEvent(app, x, x, "action DetailClick", AppLogger.ACTION_LOG_CODE);
        rootView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    showDialog(true);
                } catch (Exception ex) {
                    app.logError(x.concat("vroot.post.run: "), ex, null);
                }
            }
        });
        dialog.dismiss();
    } // MemberDetailDialog.DetailClick

    /**
     * Switches back to the plain view the same way, posting showDialog(false).
     */
    public void onMenuClick() {
        final String x = String.format("%s.MenuClick: ", TAG);
        AppEventLogger.logEvent(app, x, x, "action MenuClick", AppLogger.ACTION_LOG_CODE);
        rootView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    showDialog(false);
                } catch (Exception ex) {
                    app.logError(x.concat("vroot.post.run: "), ex, null);
                }
            }
        });
        dialog.dismiss();
    } // MemberDetailDialog.MenuClick

    /**
     * Opens EditMemberDialog for this member with the controller and mode argument 0; this dialog
     * is not closed here.
     */
    public void onEditClick() {
        String x = String.format("%s.EditClick: ", TAG);
        app.logAction(x, "action EditClick", AppLogger.ACTION_LOG_CODE, x.hashCode());
        new EditMemberDialog(controller, member, 0);
    } // MemberDetailDialog.EditClick

    /**
     * Accepts a join by passing the member's groupId and inviteCode through lastGroupId and
     * lastStoryTime, then starting the controller's accept task. The callers in this class check
     * hasLastPlace first.
     */
    public void onJoinAcceptClick() {
        String x = String.format("%s.JoinAcceptClick: ", TAG);
        AppEventLogger.logEvent(app, x, x, "action JoinAcceptClick", AppLogger.ACTION_LOG_CODE);
        TabPageGroupFragment group = controller;
        LocatedDevice target = member;
        group.lastGroupId = target.groupId;
        group.lastStoryTime = target.inviteCode;
        group.new DB_TMM_GroupInviteAccept_Task().execute("");
    }

    /**
     * Denies a join with the same hand-off as accept, then starts the deny task.
     */
    public void onJoinDenyClick() {
        String x = String.format("%s.JoinDenyClick: ", TAG);
        AppEventLogger.logEvent(app, x, x, "action JoinDenyClick", AppLogger.ACTION_LOG_CODE);
        TabPageGroupFragment group = controller;
        LocatedDevice target = member;
        group.lastGroupId = target.groupId;
        group.lastStoryTime = target.inviteCode;
        group.new DB_TMM_GroupInviteDeny_Task().execute("");
    }

    /**
     * Reads the motion log rows newer than the window start, in row order, and builds a strip with
     * one symbol per interval between consecutive rows, the window start and last-row timestamps,
     * and two tables of totals: time split into moving and idle, and counts split into moving,
     * moved and still. If the query fails, it returns whatever was built so far.
     */
    public static String getMotionMoreString(MemberDetailDialog detail) {
        final String x = String.format("%s.getMotionMoreString: ", TAG);
        final StringBuilder buf = new StringBuilder();
        Cursor c = null;
        try {
            // last 24 hours plus one minute
            long epoch_ms = detail.dataHelper.nowMillis() - 24 * 60 * 60 * 1000L - 60 * 1000L;
            // The window starts 24 hours plus one minute before now, that is 86,460,000 ms
            // earlier.
            String selection = String.format(detail.app.locale, "LogEpoch_ms > %d", epoch_ms);
            // Rows come back in RowID order, which the loop treats as time order when it subtracts
            // consecutive motionTimeMs values.
            String sortBy = "RowID ASC";
            // The rows come from the motion log of app.dataHelper, a different helper from the
            // dialog's own dataHelper, which supplies the clock and the formatting.
            c = detail.app.dataHelper.motionLog.query(selection, sortBy, null);

            c.moveToFirst();
            int count = c.getCount();
            // The first line is the window start in the default timestamp format, labelled UTC.
            buf.append(String.format("%s UTC\n", detail.dataHelper.formatTimestampDefault(epoch_ms)));
            TrackingDatabase.MotionLogTable.MotionLogRow row = null;
            int moved = 0, still = 0, moving = 0;
            long totalTime = 0, stillTime = 0, movedTime = 0, movingTime = 0, idleTime = 0;
            // The first row only sets the reference time. Each later row's interval since the
            // previous row goes to the later row's state: motion with state 1 is moving (~), other
            // motion is moved (:), and no motion is still (.). Moved and still time both add to
            // idle. Rows at 0, 60,000 and 180,000 ms, the last two moving and still, give
            // movingTime 60,000 and stillTime 120,000.
            for (int index = 0; index < count; index++) {
                row = detail.app.dataHelper.motionLog.rowFromCursor(c);
                if (index > 0) {
                    long time = row.motionTimeMs - epoch_ms;
                    totalTime += time;
                    if (row.motionDetected.longValue() == 1L) {
                        if (row.motionState.intValue() == 1) {
                            buf.append("~");
                            moving++;
                            movingTime += time;
                        } else {
                            buf.append(":");
                            moved++;
                            movedTime += time;
                            idleTime += time;
                        }
                    } else {
                        buf.append(".");
                        still++;
                        stillTime += time;
                        idleTime += time;
                    }
                }
                epoch_ms = row.motionTimeMs;
                // The loop ends when the cursor cannot advance, as well as when count is reached.
                if (!c.moveToNext()) {
                    break;
                }
            }
            // After the strip come the last row's time, its summary code, its state number and its
            // state text.
            if (row != null) {
                buf.append("\n");
                buf.append(detail.dataHelper.formatTimestampDefault(row.motionTimeMs.longValue()));
                buf.append(" UTC");
                buf.append(String.format(detail.app.locale, "\n%s %d (%s)", detail.toDisplayCode(row.motionSummary), row.motionState, row.motionStateStr));
            }
            // Time percentages divide by totalTime and count percentages by count; minutes are
            // whole minutes from integer division. For example, movingTime 600,000 of totalTime
            // 2,400,000 prints 10 minutes and 25.0%.
            if (count > 0) {
                buf.append("\n");
                buf.append(String.format(detail.app.locale, "\n%s moving  %4d minutes  %8.1f%%", "~", movingTime / (60 * 1000L), (movingTime * 100f) / (float) totalTime));
                buf.append(String.format(detail.app.locale, "\n%s%s  idle      %4d minutes  %8.1f%%", ":", ".", idleTime / (60 * 1000L), (idleTime * 100f) / (float) totalTime));
                buf.append(String.format(detail.app.locale, "\n    total     %4d minutes", totalTime / (60 * 1000L)));
                //*******************************************************
                buf.append("\n");
                buf.append(String.format(detail.app.locale, "\n%s moving %4d  %8.1f%%  %4d minutes", "~", moving, (moving * 100f) / (float) count, movingTime / (60 * 1000L)));
                buf.append(String.format(detail.app.locale, "\n%s moved  %4d  %8.1f%%  %4d minutes", ":", moved, (moved * 100f) / (float) count, movedTime / (60 * 1000L)));
                buf.append(String.format(detail.app.locale, "\n%s still  %4d  %8.1f%%  %4d minutes", ".", still, (still * 100f) / (float) count, stillTime / (60 * 1000L)));
                buf.append(String.format(detail.app.locale, "\n  total  %4d          %4d minutes", count, totalTime / (60 * 1000L)));
            }
        } catch (Exception ex) {
            detail.app.logError(x.concat("MotionLog.Select: "), ex, null);
        }

        // The cursor is closed after the try block, so it is released whether the loop finished or
        // threw.
        if (c != null)
            c.close();
        return buf.toString();
    } // MemberDetailDialog.getMotionMoreString

} // MemberDetailDialog
