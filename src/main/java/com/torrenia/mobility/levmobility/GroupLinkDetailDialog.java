/*
 * Builds and wires the detail view for one group link: renderLinkDetail fills a caller-supplied
 * root view with the link's contact rows, expiry text, images and action buttons. It then attaches
 * click handlers that dial, text, email, browse, open the image editor, save rotated images to the
 * local L2GroupLinks table or create preset tasks. The constructor takes the application, date
 * helper and theme colour from the shared app context and keeps the owning fragment and the link.
 * Rendering reads fragment.groupInfo for ownership and for the group's validUntil, which decides
 * whether the story, task and message buttons act or are dimmed. Block, unblock and delete first
 * ask for confirmation through YesNoDialog and hand it one of the Runnable fields, which puts the
 * link into fragment.currentEvent, starts the matching fragment task and closes dialogHost.
 */
package com.torrenia.mobility.levmobility;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torrenia.mobility.levmobility.DatabaseHelper.GroupLinkTable;
import com.torrenia.mobility.levmobility.DatabaseHelper.TaskTable;
import com.torrenia.mobility.levmobility.Lev_ThisApplication.LocatedDevice;
import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.AppEventLogger;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleHelper;

public class GroupLinkDetailDialog {

    /**
     * Prefix for the log tags built in each method and handler, such as
     * "Dialog_GroupLinkDetail.BlockGroupLinkClick: ".
     */
    private static final String tagGroupLinkDetail = "Dialog_GroupLinkDetail";

    /**
     * Application object cast from the shared context; it supplies settings, helpers, the database
     * and the main activity used to start every intent.
     */
    public final Lev_ThisApplication app;

    /**
     * Owning group page; renderLinkDetail reads its groupInfo, groupHeader and isCancelled, and
     * the Runnables start its async tasks, so it must be non-null before rendering or confirming.
     */
    public TabPageGroupFragment fragment;
    /**
     * Link the confirmation texts and Runnables act on; renderLinkDetail draws from its own
     * linkInfo argument, so callers should pass this same object to keep what is shown and what is
     * blocked or deleted in step.
     */
    public GroupLinkTable.GroupLinkInfo groupLink;
    public String lastMessage;
    public boolean menuHidden;
    /**
     * Host of this dialog's view; nothing here assigns it, so it must be set before any handler
     * runs, because the Runnables, the permission prompts, the story button and delete all call
     * dismiss on it.
     */
    public LevAlertDialog dialogHost;

    public final DateUtils dateHelper;
    /**
     * Colour handed to the image editor as the "MyThemeColour" extra; it comes from the fragment
     * when there is one, otherwise from the default hue.
     */
    public final Long themeColour;

    public Context context;
    public Resources resources;

    /**
     * Gathers shared state from LocaleHelper.appContext rather than from the fragment, so frag may
     * be null here even though rendering later needs it.
     */
    public GroupLinkDetailDialog(TabPageGroupFragment frag, GroupLinkTable.GroupLinkInfo linkInfo) {
        String logTag = String.format("%s.NEW: ", tagGroupLinkDetail);
        this.lastMessage = null;
        this.context = LocaleHelper.appContext;
        this.resources = this.context.getResources();
        // The application context must be a Lev_ThisApplication; any other Application class makes
        // this cast throw ClassCastException and no dialog is built.
        this.app = (Lev_ThisApplication)this.context.getApplicationContext();
        this.dateHelper = this.app.dateUtils;
        // Called on every construction, before the fragment and link are stored.
        this.app.mainActivity.prepareForDialog();
        this.fragment = frag;
        this.groupLink = linkInfo;
        this.menuHidden = true;
        // Example: with no fragment the colour is the colorHelper's default hue boxed as a Long;
        // with a fragment it is whatever themeColour that fragment holds.
        this.themeColour = (frag != null) ? frag.themeColour : Long.valueOf(this.app.colorHelper.hslDefaultHue);
    }

    /**
     * Confirm action for blocking: stores this dialog's link in fragment.currentEvent first, then
     * starts the fragment's block task with one empty argument and closes the host dialog.
     */
    public final Runnable blockLinkRunnable = new Runnable() {
        @Override
        public void run() {
            String logTag = String.format(
                    "%s.RunnableGroupLinkBlock.run: "
                    , tagGroupLinkDetail);
            fragment.currentEvent = groupLink;
            fragment.new GroupLinkBlockTask().execute("");
            dialogHost.dismiss();
        }
    };

    /**
     * Confirm action for unblocking; same order as the block action, so currentEvent is set before
     * GroupLinkUnblockTask starts.
     */
    public final Runnable unblockLinkRunnable = new Runnable() {
        @Override
        public void run() {
            String logTag = String.format(
                    "%s.RunnableGroupLinkUnblock.run: "
                    , tagGroupLinkDetail);
            fragment.currentEvent = groupLink;
            fragment.new GroupLinkUnblockTask().execute("");
            dialogHost.dismiss();
        }
    };

    /**
     * Confirm action shared by both delete wordings, removing a subscription key or deleting a
     * link; the same delete task runs in both cases.
     */
    public final Runnable deleteLinkRunnable = new Runnable() {
        @Override
        public void run() {
            String logTag = String.format(
                    "%s.RunnableGroupLinkDelete.run: "
                    , tagGroupLinkDetail);
            fragment.currentEvent = groupLink;
            fragment.new DB_TMM_GroupLinkDelete_Task().execute("");
            dialogHost.dismiss();
        }
    };

    /**
     * Logs the action and asks Android for READ_PHONE_STATE through the main activity; the result
     * comes back to that activity's onRequestPermissionsResult with request code 160, not to this
     * class.
     */
    public final Runnable grantPhonePermissionRunnable = new Runnable() {
        @Override
        public void run() {
            String logTag = String.format(
                    "%s.RunnableGrantPermissionTelephone: "
                    , tagGroupLinkDetail
            );
            AppEventLogger.log(app, logTag, logTag, "action RunnableGrantPermissionTelephone", AppLogger.defaultTag);
            ActivityCompat.requestPermissions(app.mainActivity, new String[] {
                    android.Manifest.permission.READ_PHONE_STATE
            }, 160);
        }
    };


    /**
     * Fills rootView from linkInfo in fixed stages: contact rows, expiry, menus and toggles,
     * images, then the block, delete and publish buttons by link state. Every click handler
     * captures these final views and linkInfo, so later changes to the link object show up in taps
     * but not in the drawn text. Any exception stops the remaining stages and is only logged,
     * which leaves the view partly set up.
     */
    public void renderLinkDetail(final View rootView, final GroupLinkTable.GroupLinkInfo linkInfo) {
        String logTag = String.format("%s.renderThisGroupLinkDetail_FromLocal: ", tagGroupLinkDetail);
        try {
            final LinearLayout llGroupLinkMenu = rootView.findViewById(R.id.llGroupLinkMenu);
            final LinearLayout llGroupLinkDetails = rootView.findViewById(R.id.llGroupLinkDetails);
            // Decides the expiry wording below: an open fragment gets a relative span, a cancelled
            // one gets an absolute time or date.
            final boolean fragmentOpen = !fragment.isCancelled;
            llGroupLinkMenu.setVisibility(this.menuHidden
                    ? View.GONE : View.VISIBLE);
            llGroupLinkMenu.setVisibility(View.VISIBLE);
            llGroupLinkDetails.setVisibility(View.VISIBLE);

            final LinearLayout trGroupPhone = rootView.findViewById(R.id.trGroupPhone);
            final LinearLayout trGroupEmail = rootView.findViewById(R.id.trGroupEmail);
            final LinearLayout trGroupWeb = rootView.findViewById(R.id.trGroupWeb);

            final TextView txtGroupPhone = rootView.findViewById(R.id.editGroupPhone);
            final TextView txtGroupEmail = rootView.findViewById(R.id.editGroupEmail);
            final TextView txtGroupWeb = rootView.findViewById(R.id.editGroupWeb);

            final TextView txtPhoneCall = rootView.findViewById(R.id.tvPhoneCall);
            final TextView txtPhoneTxt = rootView.findViewById(R.id.tvPhoneTxt);
            final TextView txtSendEmail = rootView.findViewById(R.id.tvSendEmail);
            final TextView txtBrowseWeb = rootView.findViewById(R.id.tvBrowseWeb);

            final TextView txtGroupLinkID = rootView.findViewById(R.id.txtGroupLinkID);
            final LinearLayout llGroupLinkInclude = rootView.findViewById(R.id.llGroupLinkInclude);

            // Clearing first keeps repeated renders into the same root from stacking copies of the
            // link row.
            llGroupLinkInclude.removeAllViews();
            fragment.renderGroupLink(llGroupLinkInclude, linkInfo, false);

            // stringOrDefault returns an Object, so the cast assumes a String comes back; a null
            // phone becomes "" and the phone row is hidden.
            final String phone = (String) this.app.stringOrDefault(linkInfo.phone, "");
            trGroupPhone.setVisibility((phone.length() > 0) ? View.VISIBLE : View.GONE);
            txtGroupPhone.setText(phone);
            txtPhoneCall.setTag(phone);
            txtPhoneTxt.setTag(phone);
            // A phone of just "+" is handled like an empty one: the row still shows the "+", but
            // both call and text actions are dimmed and do nothing.
            boolean phoneIsPlus = phone.equals("+");
            if (phone.length() > 0 && !phoneIsPlus) {
                // Without premium, call taps never dial; on API 23 and above they check
                // READ_PHONE_STATE and, if it is missing, open a Grant or Cancel prompt with
                // grantPhonePermissionRunnable and close this dialog. Below API 23 a tap does
                // nothing.
                if (!this.app.settings.premiumEnabled) {
                    txtPhoneCall.setVisibility(View.VISIBLE);
                    txtPhoneCall.setAlpha(1.0F);
                    txtPhoneCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                    String msg = resources.getString(R.string.yesno_permission_required_for_telephone);
                                    new YesNoDialog(
                                            resources.getString(R.string.yesno_permissions), null, msg, null
                                            , resources.getString(R.string.btn_grant), null
                                            , resources.getString(R.string.btn_cancel), grantPhonePermissionRunnable, null, null
                                            , app.mainActivity, null
                                    );
                                    // The permission prompt stays open while this dialog closes,
                                    // so the user returns to the group page after answering.
                                    dialogHost.dismiss();
                                }
                            }
                        }
                    });
                } else {
                    txtPhoneCall.setVisibility(View.VISIBLE);
                    txtPhoneCall.setAlpha(1.0F);
                    txtPhoneCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                String tag = (String) view.getTag();
                                // The tag only gates the call; the number in the tel: URI comes
                                // from linkInfo.phone, which for a non-empty tag renders as the
                                // same text. ACTION_DIAL opens the dialer with the number filled
                                // in but does not place the call.
                                if (tag.length() > 0) {
                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                    intent.setData(Uri.parse("tel:" + linkInfo.phone));
                                    app.mainActivity.startActivity(intent);
                                }
                            } catch (Exception e) {
                                app.logException(logTag, e, null);
                            }
                        }
                    });
                }
                // Texting needs both a non-zero smsFlag on the link and premium; otherwise the
                // button still looks active but only runs the same permission prompt as the call
                // button.
                if (linkInfo.smsFlag != 0 && this.app.settings.premiumEnabled) {
                    txtPhoneTxt.setVisibility(View.VISIBLE);
                    txtPhoneTxt.setAlpha(1.0F);
                    txtPhoneTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                String tag = (String) view.getTag();
                                if (tag.length() > 0) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // The smsto: URI takes the tag, the phone as shown, so the
                                    // messaging app opens addressed to it.
                                    intent.setData(Uri.parse("smsto:" + tag));
                                    app.mainActivity.startActivity(intent);
                                }
                            } catch (Exception e) {
                                app.logException(logTag, e, null);
                            }
                        }
                    });
                } else {
                    txtPhoneTxt.setVisibility(View.VISIBLE);
                    txtPhoneTxt.setAlpha(1.0F);
                    txtPhoneTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                    String msg = resources.getString(R.string.yesno_permission_required_for_telephone);
                                    new YesNoDialog(
                                            resources.getString(R.string.yesno_permissions), null, msg, null
                                            , resources.getString(R.string.btn_grant), null
                                            , resources.getString(R.string.btn_cancel), grantPhonePermissionRunnable, null, null
                                            , app.mainActivity, null
                                    );
                                    dialogHost.dismiss();
                                }
                            }
                        }
                    });
                }
            } else {
                // Empty or "+" phone: both buttons stay on screen at 40% opacity with listeners
                // that do nothing, replacing any listener left from an earlier render.
                txtPhoneCall.setVisibility(View.VISIBLE);
                txtPhoneCall.setAlpha(0.4F);
                txtPhoneCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                txtPhoneTxt.setVisibility(View.VISIBLE);
                txtPhoneTxt.setAlpha(0.4F);
                txtPhoneTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }

            final String email = (String) this.app.stringOrDefault(linkInfo.email, "");
            trGroupEmail.setVisibility((email.length() > 0) ? View.VISIBLE : View.GONE);
            txtGroupEmail.setText(email);
            txtSendEmail.setTag(email);
            boolean emailIsPlus = email.equals("+");
            // As with the phone, an empty or "+" address dims the send button, but the listener
            // below is attached either way and only an empty tag skips sending.
            if (email.length() > 0 && (!emailIsPlus)) {
                txtSendEmail.setVisibility(View.VISIBLE);
                txtSendEmail.setAlpha(1.0F);
            } else {
                txtSendEmail.setVisibility(View.VISIBLE);
                txtSendEmail.setAlpha(0.4F);
            }
            txtSendEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String tag = (String) view.getTag();
                        if (tag.length() > 0) {
                            // The address goes in EXTRA_EMAIL as a one-element array, while the
                            // data is a bare mailto: so the intent resolves only to mail apps.
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:"));
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { tag });
                            app.mainActivity.startActivity(intent);
                        }
                    } catch (Exception e) {
                        app.logException(logTag, e, null);
                    }
                }
            });

            final String web = (String) this.app.stringOrDefault(linkInfo.web, "");
            trGroupWeb.setVisibility((web.length() > 0) ? View.VISIBLE : View.GONE);
            txtGroupWeb.setText(web);
            txtBrowseWeb.setTag(web);
            boolean webIsPlus = web.equals("+");
            if (web.length() > 0 && (!webIsPlus)) {
                txtBrowseWeb.setVisibility(View.VISIBLE);
                txtBrowseWeb.setAlpha(1.0F);
            } else {
                txtBrowseWeb.setVisibility(View.VISIBLE);
                txtBrowseWeb.setAlpha(0.4F);
            }
            txtBrowseWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String tag = (String) view.getTag();
                        if (tag.length() > 0) {
                            if (!tag.contains("://")) tag = "http://" + tag;
                            Uri uri = Uri.parse(tag);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            app.mainActivity.startActivity(intent);
                        }
                    } catch (Exception e) {
                        app.logException(logTag, e, null);
                    }
                }
            });

            final TextView txtExpiry = rootView.findViewById(R.id.txtExpiry);
            final Long expiry = linkInfo.expiry;
            // A null expiry hides the line; otherwise the text is chosen from three cases,
            // expired, open fragment and cancelled fragment.
            if (expiry == null) {
                txtExpiry.setVisibility(View.GONE);
            } else {
                long expiryStamp = expiry;
                // Expired means the stored expiry in epoch milliseconds is earlier than the date
                // helper's current timestamp.
                boolean isExpired = (expiryStamp < this.dateHelper.currentTimestamp().getTime());
                txtExpiry.setVisibility(View.GONE);
                if (isExpired) {
                    String expires1 = resources.getString(R.string.linkgroup_subscription_key);
                    String expires2 = resources.getString(R.string.yesno_expired);
                    txtExpiry.setText(String.format("%s %s", expires1, expires2));
                } else if (fragmentOpen) {
                    String expires1 = resources.getString(R.string.linkgroup_subscription_key);
                    String expires2 = resources.getString(R.string.yesno_expires);
                    String expires3 = resources.getString(R.string.member_in);

                    String elapsed = this.dateHelper.formatShortElapsedNow(Long.valueOf(expiryStamp));
                    // Every minus sign is removed, so the span the formatter gives for a future
                    // time reads as a plain amount.
                    elapsed = elapsed.replace("-", "");
                    txtExpiry.setText(String.format("%s %s %s %s", expires1, expires2, expires3, elapsed));
                } else {
                    String expires1 = resources.getString(R.string.linkgroup_subscription_key);
                    String expires2 = resources.getString(R.string.yesno_expires);

                    // formatNearOrFar picks between an "HH:mm" and an "MMM dd" pattern for the
                    // timestamp, with "??:??" as its fallback text.
                    String expiryText = this.dateHelper.formatNearOrFar(Long.valueOf(expiryStamp), "??:??", "HH:mm", "MMM dd");
                    txtExpiry.setText(String.format("%s %s %s", expires1, expires2, expiryText));
                }
            }

            final LinearLayout llPublishInstructions = rootView.findViewById(R.id.llPublishInstructions);
            llPublishInstructions.setVisibility(View.GONE);
            final TextView txtPublishInstructions0 = rootView.findViewById(R.id.txtPublishInstructions0);
            final LinearLayout llGroupLinkMenuNonAdmin = rootView.findViewById(R.id.llGroupLinkMenuNonAdmin);
            llGroupLinkMenuNonAdmin.setVisibility(View.VISIBLE);
            final LinearLayout llGroupLinkMenuAdmin = rootView.findViewById(R.id.llGroupLinkMenuAdmin);
            // Admin menu appears only when the current user owns the group; the non-admin menu is
            // shown here and may be hidden again later for links without a link number.
            llGroupLinkMenuAdmin.setVisibility((fragment.groupInfo.isOwner) ? View.VISIBLE : View.GONE);

            final ToggleButton tbGroupLinkStory = rootView.findViewById(R.id.tbGroupLinkStory);
            final String linkgroup_diary = this.resources.getString(R.string.linkgroup_diary);
            final String linkgroup_story = this.resources.getString(R.string.linkgroup_story);
            // The story toggle shows the diary label when app.isFailed is set and the story label
            // otherwise.
            String tbText = (app.isFailed) ? linkgroup_diary : linkgroup_story;
            app.setToggleText(tbGroupLinkStory, tbText);
            // The story, tasks and message actions work only while the group's validUntil is at or
            // after now; after that they are dimmed to 40% and a tap only unchecks them.
            if (fragment.groupInfo.groupRow.validUntil >= this.dateHelper.nowMillis()) {
                tbGroupLinkStory.setVisibility(View.VISIBLE);
                tbGroupLinkStory.setAlpha(1.0F);
                tbGroupLinkStory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        app.logAction(logTag, "pressed tbGroupLinkStory", AppLogger.eventTag, R.id.tbGroupLinkStory);
                        ((ToggleButton)view).setChecked( false );
                        // open story section
                        fragment.groupHeader.hideAllSections();
                        // Hides every header section and then clicks the story section's
                        // filter-off toggle, so the story list opens through that toggle's own
                        // handler before this dialog closes.
                        fragment.groupHeader.storySection.filterOffToggle.performClick();
                        dialogHost.dismiss();
                    }
                });
            } else {
                tbGroupLinkStory.setVisibility(View.VISIBLE);
                tbGroupLinkStory.setAlpha(0.4F);
                tbGroupLinkStory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ToggleButton)view).setChecked( false );
                    }
                });
            }
            // Toggles are used as push buttons: every handler and this final reset keep them
            // unchecked.
            tbGroupLinkStory.setChecked( false );

            final ToggleButton tbGroupLinkTasks = rootView.findViewById(R.id.tbGroupLinkTasks);
            if (fragment.groupInfo.groupRow.validUntil >= this.dateHelper.nowMillis()) {
                tbGroupLinkTasks.setVisibility(View.VISIBLE);
                tbGroupLinkTasks.setAlpha(1.0F);
                tbGroupLinkTasks.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        app.logAction(logTag, "pressed tbGroupLinkTasks", AppLogger.eventTag, R.id.tbGroupLinkTasks);
                        ((ToggleButton) view).setChecked(false);
                        // Opens task details for the group with this link passed last; this dialog
                        // stays open behind it.
                        new TaskDetailDialog(fragment.groupInfo, app.mainActivity, null, null, null, linkInfo);
                    }
                });
            } else {
                tbGroupLinkTasks.setVisibility(View.VISIBLE);
                tbGroupLinkTasks.setAlpha(0.4F);
                tbGroupLinkTasks.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ToggleButton)view).setChecked( false );
                    }
                });
            }
            tbGroupLinkTasks.setChecked( false );

            final TextView txtViewImage = rootView.findViewById(R.id.txtViewImage);
            txtViewImage.setVisibility(View.GONE);
            txtViewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The editor gets the image data through the shared colorHelper fields, set
                    // before the activity starts; the two image extras carry fixed text.
                    Intent intent = new Intent(context, LevActivityFrag_EditImage.class);
                    // the editor reads the images from the shared image helper
                    app.colorHelper.imageString64 = linkInfo.imageString64;
                    app.colorHelper.paintString64 = linkInfo.paintString64;
                    intent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                    intent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                    intent.putExtra("MyThemeColour", themeColour);
                    app.mainActivity.startActivity(intent);
                }
            });

            final ImageView imgPhoto = rootView.findViewById(R.id.imgGroupProfilePhoto);
            imgPhoto.setVisibility(View.GONE);
            imgPhoto.setTag(null);
            imgPhoto.setImageBitmap(null);
            imgPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the photo does the same as the view-image link, including when that
                    // link is hidden.
                    txtViewImage.performClick();
                }
            });
            final ImageView imgPaint = rootView.findViewById(R.id.imgGroupProfilePaint);
            imgPaint.setVisibility(View.GONE);
            imgPaint.setTag(null);
            imgPaint.setImageBitmap(null);
            final TextView txtRotate = rootView.findViewById(R.id.txtRotate);
            txtRotate.setVisibility(View.GONE);
            txtRotate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rotates both views, then copies each view's tag back into linkInfo, so
                    // whatever rotateImageView leaves in the tags becomes the link's image
                    // strings.
                    app.colorHelper.rotateImageView(imgPhoto, true);
                    app.colorHelper.rotateImageView(imgPaint, true);
                    linkInfo.imageString64 = (String) imgPhoto.getTag();
                    linkInfo.paintString64 = (String) imgPaint.getTag();
                    // Only a link with a positive linkId is written back; otherwise the rotation
                    // changes the view and linkInfo but not the database.
                    if (linkInfo.linkId != null && linkInfo.linkId > 0) {
                        // store the rotated images in the local group link row
                        DatabaseHelper database = app.database;
                        GroupLinkTable groupLinks = database.groupLinks;
                        String updateTag = String.format(database.app.formatLocale, "%s.%s.Update: ",
                                "Lev_Sqlite", "GroupLinksTableClass");
                        try {
                            // Writes the whole link through toValues into the row matched by both
                            // group ID and link ID; only when at least one row changed and the
                            // link has a linkedId are that linkedId's name entries updated and
                            // refreshed.
                            ContentValues values = groupLinks.toValues(linkInfo);
                            if (database.db.update("L2GroupLinks", values,
                                    String.format(database.app.formatLocale, "MyGroupID=%d AND LinkID=%d",
                                            linkInfo.groupId, linkInfo.linkId), null) > 0) {
                                Long linkedId = linkInfo.linkedId;
                                if (linkedId != null) {
                                    database.groupLinks.updateName(linkedId, linkInfo.name);
                                    database.groupLinks.refreshName(linkInfo.linkedId, linkInfo.name);
                                }
                            }
                        } catch (Exception e) {
                            // A failed write is logged under the table class tag and not shown to
                            // the user; the rotated images stay on screen.
                            database.app.logException(updateTag, e, null);
                        }
                    }
                }
            });

            final TextView txtProfileText = rootView.findViewById(R.id.tvGroupProfileText);
            txtProfileText.setText(linkInfo.profileText);

            final LinearLayout llGroupDetails = rootView.findViewById(R.id.llGroupDetails);

            final ToggleButton tbInfoMessage = rootView.findViewById(R.id.tbInfoMessage);
            // The message toggle is visible only for links with no ownerId.
            tbInfoMessage.setVisibility(( linkInfo.ownerId == null ) ? View.VISIBLE : View.GONE);
            if ( fragment.groupInfo.groupRow.validUntil >= this.dateHelper.nowMillis() ) {
                tbInfoMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        app.logAction(logTag, "pressed tbInfoMessage", AppLogger.eventTag, R.id.tbInfoMessage);
                        ((ToggleButton)view).setChecked( false );
                        final LocatedDevice locatedDevice = fragment.groupHeader.appState;
                        // A message is composed only when the group header has a located device
                        // with a known location; otherwise the tap just unchecks the toggle.
                        if ( locatedDevice != null && locatedDevice.location != null ) {
                            NewMessageDialog newMessageDialog = new NewMessageDialog(
                                    fragment, locatedDevice, null, linkInfo);
                        }
                    }
                });
            } else {
                tbInfoMessage.setAlpha(0.4F);
                tbInfoMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ToggleButton)view).setChecked( false );
                    }
                });
            }
            tbInfoMessage.setChecked( false );

            final ToggleButton tbLinkBlock = rootView.findViewById(R.id.tbLinkBlock);
            tbLinkBlock.setVisibility(View.GONE);
            tbLinkBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.logAction(logTag, "pressed tbLinkBlock", AppLogger.eventTag, R.id.tbLinkBlock);
                    ((ToggleButton)view).setChecked( false );
                    String logTag = String.format(
                            "%s.BlockGroupLinkClick: "
                            , tagGroupLinkDetail);
                    app.logAction(logTag, "action BlockGroupLinkClick", AppLogger.defaultTag, logTag.hashCode());
                    String line0 = resources.getString(R.string.yesno_block_group_link);
                    // Confirmation text has three lines: the prompt with a trailing comma, the
                    // link name, then "<-->" and the group name on the last line.
                    String line1 = String.format("%s,\n%s\n<-->\n%s"
                            , line0, groupLink.name, fragment.groupInfo.groupName);
                    new YesNoDialog(
                            resources.getString(R.string.btn_confirm), null, line1, null,
                            resources.getString(R.string.btn_block), null,
                            resources.getString(R.string.btn_cancel), blockLinkRunnable, null, null,
                            app.mainActivity, null
                    );
                }
            });

            final ToggleButton tbLinkUnblock = rootView.findViewById(R.id.tbLinkUnblock);
            tbLinkUnblock.setVisibility(View.GONE);
            tbLinkUnblock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.logAction(logTag, "pressed tbLinkUnblock", AppLogger.eventTag, R.id.tbLinkUnblock);
                    ((ToggleButton)view).setChecked( false );
                    String logTag = String.format(
                            "%s.UnblockGroupLinkClick: "
                            , tagGroupLinkDetail);
                    app.logAction(logTag, "action UnblockGroupLinkClick", AppLogger.defaultTag, logTag.hashCode());
                    String line0 = resources.getString(R.string.yesno_unblock_group_link);
                    String line1 = String.format("%s,\n%s\n<-->\n%s"
                            , line0, groupLink.name, fragment.groupInfo.groupName);
                    new YesNoDialog(
                            resources.getString(R.string.btn_confirm), null, line1, null,
                            resources.getString(R.string.btn_unblock), null,
                            resources.getString(R.string.btn_cancel), unblockLinkRunnable, null, null,
                            app.mainActivity, null
                    );
                }
            });

            final ToggleButton tbLinkDelete = rootView.findViewById(R.id.tbLinkDelete);
            tbLinkDelete.setVisibility(View.GONE);
            tbLinkDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.logAction(logTag, "pressed tbLinkDelete", AppLogger.eventTag, R.id.tbLinkDelete);
                    ((ToggleButton)view).setChecked( false );
                    String logTag = String.format(
                            "%s.DeleteGroupLinkClick: "
                            , tagGroupLinkDetail);
                    app.logAction(logTag, "action DeleteGroupLinkClick", AppLogger.defaultTag, logTag.hashCode());
                    // A link holding a subscription key gets the remove-key wording with the key
                    // zero-padded to six digits, so a key of 4521 reads "004521"; other links get
                    // the delete-link wording with their name.
                    if ( groupLink.subscriptionKey != null ) {
                        String line0 = resources.getString(R.string.yesno_confirm_remove_subscription_key);
                        String line1 = resources.getString(R.string.yesno_from_group);
                        String line2 = String.format(app.formatLocale
                                , "%s %06d %s %s."
                                , line0
                                , groupLink.subscriptionKey
                                , line1, fragment.groupInfo.groupName
                        );
                        new YesNoDialog(
                                resources.getString(R.string.yesno_confirm_remove_subscription_key), null, line2, null,
                                resources.getString(R.string.btn_remove), null,
                                resources.getString(R.string.btn_cancel), deleteLinkRunnable, null, null,
                                app.mainActivity, null
                        );
                    }
                    else {
                        String line0 = resources.getString(R.string.yesno_delete_group_link);
                        String line1 = resources.getString(R.string.yesno_from_group);
                        String line2 = String.format("%s %s %s %s."
                                , line0
                                , groupLink.name, line1, fragment.groupInfo.groupName
                        );
                        new YesNoDialog(
                                resources.getString(R.string.yesno_confirm_remove_group_link), null, line2, null,
                                resources.getString(R.string.btn_delete), null,
                                resources.getString(R.string.btn_cancel), deleteLinkRunnable, null, null,
                                app.mainActivity, null
                        );
                    }
                    // This dialog closes right after the confirmation opens, whichever wording was
                    // used.
                    dialogHost.dismiss();
                }
            });

            final ToggleButton tbLinkPublishSMS = rootView.findViewById(R.id.tbLinkPublishSMS);
            tbLinkPublishSMS.setVisibility(View.GONE);
            tbLinkPublishSMS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.logAction(logTag, "pressed tbLinkPublishSMS", AppLogger.eventTag, R.id.tbLinkPublishSMS);
                    ((ToggleButton)view).setChecked( false );
                    // Hands publishing by SMS to the fragment, passing the link and true.
                    fragment.publishGroupLinkBySms( linkInfo, true );
                }
            });

            final ToggleButton tbLinkPublishEmail = rootView.findViewById(R.id.tbLinkPublishEmail);
            tbLinkPublishEmail.setVisibility(View.GONE);
            tbLinkPublishEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.logAction(logTag, "pressed tbLinkPublishEmail", AppLogger.eventTag, R.id.tbLinkPublishEmail);
                    ((ToggleButton)view).setChecked( false );
                    TabPageGroupFragment frag = fragment;
                    String publishTag = "TabPageGroup" + ".PublishGroupLinkByEmail: ";
                    // Publishing by email needs a subscription key; the body fills the
                    // instructions template with the group name, the key and the expiry as "HH:mm
                    // z". A null expiry makes longValue throw, and the catch only logs it.
                    if ( linkInfo.subscriptionKey != null ) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:"));
                            String subject = String.format("%s: %s"
                                    , frag.resources.getString(R.string.app_name)
                                    , frag.resources.getString(R.string.linkgroup_subscribe));
                            String body = String.format(
                                    frag.resources.getString(R.string.linkgroup_susbscribe_instructions)
                                    , frag.groupInfo.groupName, linkInfo.subscriptionKey
                                    , frag.dateFormatter.formatTimestampPattern(linkInfo.expiry.longValue(), "HH:mm z"));
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            intent.putExtra(Intent.EXTRA_TEXT, body);
                            frag.app.mainActivity.startActivity(intent);
                        } catch (Exception e) {
                            frag.app.logException(publishTag, e, null);
                        }
                    }
                }
            });

            final LinearLayout llTaskPresetsPatient = rootView.findViewById(R.id.llTaskPresetsPatient);
            llTaskPresetsPatient.setVisibility(View.GONE);
            final TextView txtTaskPresetLabelPatient = rootView.findViewById(R.id.txtTaskPresetLabelPatient);
            // Read once at render time; each preset handler captures this value, so a later change
            // to the group row's linkedId is not seen by these buttons.
            final Long presetId = fragment.groupInfo.groupRow.linkedId;

            final ToggleButton tbTasksAddTaskPatientDocument = rootView.findViewById(R.id.tbTasksAddTaskPatientDocument);
            tbTasksAddTaskPatientDocument.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.logAction(logTag, "pressed tbTasksAddTaskPatientDocument", AppLogger.eventTag, R.id.tbTasksAddTaskPatientDocument);
                    ((ToggleButton)view).setChecked( false );
                    // Each preset button differs only in the task code given to scheduleNowOnce;
                    // the task is built for this group with presetId, and a new SaveTask is used
                    // for each tap because an AsyncTask instance can run only once.
                    TaskTable.TaskData task = app.networkHelper.scheduleNowOnce(
                            fragment.groupInfo, 101, null, presetId);
                    TaskHelper.SaveTask addTaskAsyncTask = app.networkHelper.new SaveTask();
                    addTaskAsyncTask.withTask(task);
                    addTaskAsyncTask.execute("");
                }
            });
            final ToggleButton tbTasksAddTaskPatientPrescribe = rootView.findViewById(R.id.tbTasksAddTaskPatientPrescribe);
            tbTasksAddTaskPatientPrescribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.logAction(logTag, "pressed tbTasksAddTaskPatientPrescribe", AppLogger.eventTag, R.id.tbTasksAddTaskPatientPrescribe);
                    ((ToggleButton)view).setChecked( false );
                    TaskTable.TaskData task = app.networkHelper.scheduleNowOnce(
                            fragment.groupInfo, 102, null, presetId);
                    TaskHelper.SaveTask addTaskAsyncTask = app.networkHelper.new SaveTask();
                    addTaskAsyncTask.withTask(task);
                    addTaskAsyncTask.execute("");
                }
            });
            final ToggleButton tbTasksAddTaskPatientSurvey1 = rootView.findViewById(R.id.tbTasksAddTaskPatientSurvey1);
            tbTasksAddTaskPatientSurvey1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.logAction(logTag, "pressed tbTasksAddTaskPatientSurvey1", AppLogger.eventTag, R.id.tbTasksAddTaskPatientSurvey1);
                    ((ToggleButton)view).setChecked( false );
                    TaskTable.TaskData task = app.networkHelper.scheduleNowOnce(
                            fragment.groupInfo, 111, null, presetId);
                    TaskHelper.SaveTask addTaskAsyncTask = app.networkHelper.new SaveTask();
                    addTaskAsyncTask.withTask(task);
                    addTaskAsyncTask.execute("");
                }
            });
            final ToggleButton tbTasksAddTaskPatientSurvey2 = rootView.findViewById(R.id.tbTasksAddTaskPatientSurvey2);
            tbTasksAddTaskPatientSurvey2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.logAction(logTag, "pressed tbTasksAddTaskPatientSurvey2", AppLogger.eventTag, R.id.tbTasksAddTaskPatientSurvey2);
                    ((ToggleButton)view).setChecked( false );
                    TaskTable.TaskData task = app.networkHelper.scheduleNowOnce(
                            fragment.groupInfo, 112, null, presetId);
                    TaskHelper.SaveTask addTaskAsyncTask = app.networkHelper.new SaveTask();
                    addTaskAsyncTask.withTask(task);
                    addTaskAsyncTask.execute("");
                }
            });
            final ToggleButton tbTasksAddTaskPatientSurvey3 = rootView.findViewById(R.id.tbTasksAddTaskPatientSurvey3);
            tbTasksAddTaskPatientSurvey3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.logAction(logTag, "pressed tbTasksAddTaskPatientSurvey3", AppLogger.eventTag, R.id.tbTasksAddTaskPatientSurvey3);
                    ((ToggleButton)view).setChecked( false );
                    TaskTable.TaskData task = app.networkHelper.scheduleNowOnce(
                            fragment.groupInfo, 113, null, presetId);
                    TaskHelper.SaveTask addTaskAsyncTask = app.networkHelper.new SaveTask();
                    addTaskAsyncTask.withTask(task);
                    addTaskAsyncTask.execute("");
                }
            });

            final String image = linkInfo.imageString64;
            imgPhoto.setTag(image);
            // The tags hold the raw base64 strings that the rotate handler reads back; a photo
            // that fails to decode falls back to the blank bitmap, paint falls back to null.
            imgPhoto.setImageBitmap(app.colorHelper.
                    decodeBitmapFromBase64( image, app.colorHelper.blankBitmap ));

            final String paint = linkInfo.paintString64;
            imgPaint.setTag(paint);
            imgPaint.setImageBitmap(app.colorHelper.
                    decodeBitmapFromBase64( paint, null));

            // Photo, paint, rotate and view-image share one visibility: shown only when the image
            // string is non-null and not the literal "DELETE", hidden otherwise.
            int visible = View.GONE;
            if ( image != null ) {
                if ( !image.equals("DELETE") ) {
                    visible = View.VISIBLE;
                    imgPhoto.setVisibility(visible);
                    imgPaint.setVisibility(visible);
                    txtRotate.setVisibility(visible);
                }
                else {
                    visible = View.GONE;
                    imgPhoto.setVisibility(visible);
                    imgPaint.setVisibility(visible);
                    txtRotate.setVisibility(visible);
                }
            }
            else {
                visible = View.GONE;
                imgPhoto.setVisibility(visible);
                imgPaint.setVisibility(visible);
                txtRotate.setVisibility(visible);
            }
            txtViewImage.setVisibility(visible);


            // A link with a link number is treated as established: with no ownerId it offers
            // delete and block; with an owner who is the current member it offers delete and
            // unblock; with any other owner neither.
            if (linkInfo.linkNumber != null) {
                if (linkInfo.ownerId == null) {
                    tbLinkDelete.setVisibility(View.VISIBLE);
                    tbLinkBlock.setVisibility(View.VISIBLE);
                    tbLinkUnblock.setVisibility(View.GONE);
                } else {
                    tbLinkBlock.setVisibility(View.GONE);
                    if (fragment.isCurrentMember(linkInfo.ownerId)) {
                        // it is me
                        tbLinkDelete.setVisibility(View.VISIBLE);
                        tbLinkUnblock.setVisibility(View.VISIBLE);
                    } else {
                        // not me
                        tbLinkDelete.setVisibility(View.GONE);
                        tbLinkUnblock.setVisibility(View.GONE);
                    }
                }
                tbLinkPublishSMS.setVisibility(View.GONE);
                tbLinkPublishEmail.setVisibility(View.GONE);
                // Example: linkId 12, slot 3 and link number 7 give "LinkID: 12-3-7"; intValue on
                // a null slot number throws and ends rendering.
                final String theId = String.format(app.formatLocale
                        , "LinkID: %d-%d-%d"
                        , linkInfo.linkId.intValue()
                        , linkInfo.slotNumber.intValue()
                        , linkInfo.linkNumber.intValue()
                );
                txtGroupLinkID.setText(theId);
                llGroupDetails.setVisibility(View.VISIBLE);
                llPublishInstructions.setVisibility(View.GONE);
                int vis = View.VISIBLE;
                llGroupLinkMenuNonAdmin.setVisibility(vis);
            }
            else {
                // Without a link number only delete is offered, the non-admin menu is hidden, and
                // the publish buttons show only for an offered link with both a subscription key
                // and an expiry.
                tbLinkBlock.setVisibility(View.GONE);
                tbLinkUnblock.setVisibility(View.GONE);
                tbLinkDelete.setVisibility(View.VISIBLE);

                if (linkInfo.subscriptionKey != null && linkInfo.expiry != null) {
                    // link is being offered
                    int vis;
                    // Compares against nowMillis; an expired offer hides the instructions and both
                    // publish buttons.
                    if (linkInfo.expiry < this.dateHelper.nowMillis()) {
                        // link expired
                        String msg = this.resources.getString(R.string.linkgrouperror_expired_key);
                        llPublishInstructions.setVisibility(View.GONE);
                        tbLinkPublishSMS.setVisibility(View.GONE);
                        vis = View.GONE;
                    }
                    else {
                        // link is active
                        txtPublishInstructions0.setText(String.format(
                                this.resources.getString(R.string.linkgroup_susbscribe_instructions)
                                , fragment.groupInfo.groupName, linkInfo.subscriptionKey
                                , this.dateHelper.formatTimestampPattern(linkInfo.expiry.longValue(), "HH:mm z")
                        ));
                        llPublishInstructions.setVisibility(View.VISIBLE);
                        // only show publish sms if premium is enabled
                        vis = (this.app.settings.premiumEnabled) ? View.VISIBLE : View.GONE;
                        tbLinkPublishSMS.setVisibility(vis);
                        vis = View.VISIBLE;
                    }
                    tbLinkPublishEmail.setVisibility(vis);
                }
                // Same ID without the link number; linkId 12 and slot 3 give "LinkID: 12-3".
                final String theId = String.format(app.formatLocale
                        , "LinkID: %d-%d"
                        , linkInfo.linkId.intValue()
                        , linkInfo.slotNumber.intValue()
                );
                txtGroupLinkID.setText(theId);
                llGroupDetails.setVisibility(View.VISIBLE);
                llGroupLinkMenuNonAdmin.setVisibility(View.GONE);
            }

            // Asks for a redraw once all visibility and text changes are in place.
            rootView.invalidate();
        } catch (Exception e) {
            // Any failure while rendering, such as a missing view or a null field, is logged with
            // the render tag and stops the remaining stages.
            this.app.logError(logTag, e);
        }
    }
}
