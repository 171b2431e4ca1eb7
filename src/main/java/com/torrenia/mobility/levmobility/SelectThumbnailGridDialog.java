/*
 * Shows a grid of thumbnail icons for choosing a member's icon or, when no member is given, a
 * group's icon. The constructor sets the mode and theme colour and calls showDialog. showDialog
 * builds the dialog, wires its title, layout and "more" controls, and calls populateThumbnails,
 * which posts a job that adds one addThumbnail cell per icon in each set enabled by the
 * ThumbnailCategories preference. Tapping a cell previews the icon, writes it into the member or
 * the group row, runs onDone and dismisses the dialog. The "more" path opens
 * ThumbnailCategoryDialog with the same arguments instead.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.gridlayout.widget.GridLayout;

import com.torrenia.mobility.trustedelderlycare.R;

import graphics.AvatarDrawable;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleHelper;
import app.database.AppLogger;
import app.database.DateUtils;

public class SelectThumbnailGridDialog {
    private static final String LOG_TAG = "Dialog_SelectThumbnailGrid";
    /**
     * Loaded in showDialog from the ThumbnailCategories preference. populateThumbnails enables an
     * icon set when this string contains that set's prefix anywhere.
     */
    public String thumbnailCategories = "";
    public final DateUtils appSettings;
    public final Lev_ThisApplication app;

    /**
     * Null in new mode. Otherwise it is the record whose iconId and iconName are read on open and
     * written when an icon is picked.
     */
    public DatabaseHelper.MemberTable.MemberRecord member = null;

    /**
     * True when the constructor got no member, meaning the dialog picks a group icon held in
     * parentData.groupRow.
     */
    public final boolean isNew;
    public final LevActivity_Main.MobilityGroup parentData;
    /**
     * Wrapper whose dialog, closeButton and saveButton are used here. It is set to null once
     * dismissed.
     */
    public LevAlertDialog dialog;
    public final Runnable onDone;

    public View selectIconLayout;
    public LinearLayout innerGridLayout;
    public GridLayout iconGrid;

    public TextView errorText;

    // THIS IS THE SELECTION...
    public Long selectedId = 0L; // this will be NULL when there is a selection
    /**
     * Icon name treated as current. showDialog falls back to the first user icon when none is
     * known.
     */
    public String selectedIcon = null;
    /**
     * Colour value passed to setThemeColour. It starts as the default hue and is replaced by the
     * group tab's theme colour when there is one. It stays null if there was no main activity at
     * construction.
     */
    public Long defaultCategoryId;
    /**
     * Starts as the smallest screen width in dp and is replaced by the measured layout width when
     * the grid is filled. Columns are sized at 75 dp each from it.
     */
    public int widthDp;

    public Context context;
    public Resources resources;

    /**
     * Resolves the app and resources from LocaleHelper.appContext, sets the mode from crewMember,
     * and shows the dialog at once, so creating the object is enough to open it.
     */
    public SelectThumbnailGridDialog(DatabaseHelper.MemberTable.MemberRecord crewMember,
                                     LevActivity_Main.MobilityGroup parentData,
                                     Runnable onDone) {
        final String TAG = String.format("%s.NEW: ", LOG_TAG);
        context = LocaleHelper.appContext;
        resources = context.getResources();
        this.app = (Lev_ThisApplication) context.getApplicationContext();
        this.appSettings = app.dateUtils;

        this.parentData = parentData;
        if (crewMember != null) {
            this.member = crewMember;
            // prepare runs on the member before showDialog reads its icon fields.
            this.member.prepare();
            isNew = false;
        } else {
            isNew = true;
        }
        this.onDone = onDone;
        // Dialog preparation and the theme colour both need the main activity, and the colour
        // lookup prefers the group tab's own colour.
        if (app.mainActivity != null) {
            app.mainActivity.prepareForDialog();
            defaultCategoryId = (long)app.colorHelper.hslDefaultHue;
            if (parentData != null) {
                final TabPageGroupFragment groupTab = parentData.tabPage;
                if (groupTab != null) {
                    defaultCategoryId = groupTab.themeColour;
                }
            }
        }
        // Failures while building the dialog are logged so the constructor does not throw to its
        // caller.
        try {
            showDialog();
        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
    }

    /**
     * Dismisses and drops the dialog, then requests garbage collection. A second call finds dialog
     * null, and the resulting exception is only logged.
     */
    public void closeDialog() {
        final String TAG = String.format("%s.Close: ", LOG_TAG);
        try {
            dialog.dismiss();
            dialog = null;
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            app.logError(TAG, e, null);
        }
    }

    public void onCloseClick() {
        final String TAG = String.format("%s.CloseClick: ", LOG_TAG);
        try {
            // The tag's hash code serves as the numeric action id.
            app.logAction(TAG, "action CloseClick", AppLogger.UI_ACTION, TAG.hashCode());
            closeDialog();
        } catch (Exception e) {app.logError(TAG, e, null);}
    }

    public void onMoreClick() {
        final String TAG = String.format("%s.MoreClick: ", LOG_TAG);
        try {
            app.logAction(TAG, "action MoreClick", AppLogger.UI_ACTION, TAG.hashCode());
            // The category dialog is created before this one closes and is handed the same member,
            // parentData and onDone.
            new ThumbnailCategoryDialog(member, parentData, onDone);
            closeDialog();
        } catch (Exception e) {app.logError(TAG, e, null);}
    }


    /**
     * Queues the grid fill on the layout's UI thread, so the measured width is read after the
     * dialog has been shown. It does nothing if showDialog has not yet set selectIconLayout.
     */
    public void populateThumbnails() {
        final String TAG = String.format("%s.Populate_SelectorGrid_Thumbnail_Categories: ", LOG_TAG);
        try {
            if (selectIconLayout != null) {
                selectIconLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Cleared first so that repeated calls, such as from the vertical
                            // control, don't add duplicate cells.
                            iconGrid.removeAllViews();
                            iconGrid.invalidate();
                            LayoutInflater inflater = LayoutInflater.from(dialog.dialog.getContext());
                            int l = 0;
                            // icon sets enabled by the ThumbnailCategories preference:
                            // 0 = people, 1 = objects, 2 = vehicles, 3 = user
                            boolean[] usedIconSets = new boolean[]{false, false, false, true};
                            // Matching is by substring, so a preference string holding several
                            // prefixes enables several sets at once.
                            usedIconSets[0] = thumbnailCategories.contains("members_icons1_people_");
                            usedIconSets[1] = thumbnailCategories.contains("members_icons2_object_");
                            usedIconSets[2] = thumbnailCategories.contains("members_icons3_vehicle_");
                            usedIconSets[3] = thumbnailCategories.contains("user_");

                            if (usedIconSets[0]) {
                                l = l + app.colorHelper.peopleIconNames.size();
                            }
                            if (usedIconSets[1]) {
                                l = l + app.colorHelper.objectIconNames.size();
                            }
                            if (usedIconSets[2]) {
                                l = l + app.colorHelper.vehicleIconNames.size();
                            }
                            if (usedIconSets[3]) {
                                l = l + app.colorHelper.userIconNames.size();
                            }
                            // Pixels are converted to dp to size the columns. For example, 720 px
                            // at density 2.0 gives 360 dp, and 360 / 75 gives 4 columns.
                            float w = (float)selectIconLayout.getMeasuredWidth();
                            widthDp = (int)(w / app.displayMetrics.density);
                            int r = l / 6;
                            int cols = widthDp / 75;
                            iconGrid.setColumnCount(cols);

                            // Sets are added in a fixed order (people, objects, vehicles, user),
                            // and the cells appear in the grid in that order.
                            if (usedIconSets[0]) {
                                for (String d : app.colorHelper.peopleIconNames) {
                                    addThumbnail(d, inflater);
                                }
                            }
                            if (usedIconSets[1]) {
                                for (String d : app.colorHelper.objectIconNames) {
                                    addThumbnail(d, inflater);
                                }
                            }
                            if (usedIconSets[2]) {
                                for (String d : app.colorHelper.vehicleIconNames) {
                                    addThumbnail(d, inflater);
                                }
                            }
                            if (usedIconSets[3]) {
                                for (String d : app.colorHelper.userIconNames) {
                                    addThumbnail(d, inflater);
                                }
                            }
                            iconGrid.invalidate();
                        } catch (Exception e) {app.logError(TAG, e, null);}

                    } // end run
                });
            }

        } catch (Exception e) {app.logError(TAG, e, null);}
    } // end populateThumbnails


    public final void showDialog() {
        final String TAG = String.format("%s.showDialog: ", LOG_TAG);
        context = LocaleHelper.appContext;
        resources = context.getResources();

        // Reset here to the smallest screen width. populateThumbnails later overwrites it with the
        // measured width.
        widthDp = app.getSmallestScreenWidthDp();
        String defaultThumbnailCategories = app.colorHelper.memberIconPrefix;
        this.thumbnailCategories = app.getStringPref("ThumbnailCategories", defaultThumbnailCategories);

        String title = null;
        // New mode titles the dialog for a group icon and starts from the group's thumbnail.
        // Member mode starts from the member's icon and uses the user-icon title while
        // app.isWaiting is set.
        if (isNew) {
            title = resources.getString(R.string.selectgroupicon_title);
            this.selectedIcon = (parentData == null)?null:parentData.groupRow.thumbnailName;
            this.selectedId = 0L;
        } else {
            title = resources.getString(app.isWaiting?R.string.selectusericon_title:R.string.selectmembericon_title);
            this.selectedId = member.iconId;
            this.selectedIcon = member.iconName;
        }
        // A member without an icon id is treated as id 0.
        if (this.selectedId == null) {
            this.selectedId = 0L;
        }
        if (selectedIcon == null) {
            selectedIcon = app.colorHelper.userIconNames.get(0);
        }
        LevAlertDialog levDialog = new LevAlertDialog(app.mainActivity, R.layout.dialog_selectgrid_icon);
        dialog = levDialog; // so it can be destroyed
        View contentView = levDialog.contentView;
        AlertDialog.Builder builder = levDialog.builder;
        // The builder's title is cleared and its view replaced by the inflated layout, whose own
        // title row shows the title instead.
        builder.P.mTitle = null;
        builder.P.mView = contentView;

        // Buttons are given null text. The positive one leads to the category dialog and the
        // neutral one closes this dialog.
        builder.setPositiveButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onMoreClick();
            }
        });
        builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNeutralButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCloseClick();
            }
        });
        // The created AlertDialog is stored in the wrapper first, because dialog.show() and the
        // later calls go through the wrapper.
        levDialog.dialog = builder.create();
        dialog.show();

        View dialogBox = contentView;

        selectIconLayout = (LinearLayout) dialogBox.findViewById(R.id.llSelectIcon);
        // Applies the theme colour chosen in the constructor.
        dialog.setThemeColour(defaultCategoryId.intValue());

        errorText = (TextView) dialogBox.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);
        ((TextView) dialogBox.findViewById(R.id.tvTitleText)).setText(title);

        ((LinearLayout) dialogBox.findViewById(R.id.llTitleRow)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the title row closes the dialog, the same as the neutral button.
                onCloseClick();
            }
        });

        ((TextView) dialogBox.findViewById(R.id.tvVertical)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int cols = widthDp / 75;
                // Re-centres the inner grid and refills it, so the column count is recomputed from
                // the current width.
                FrameLayout.LayoutParams f = new FrameLayout.LayoutParams(innerGridLayout.getLayoutParams());
                f.gravity = Gravity.CENTER_HORIZONTAL;
                innerGridLayout.setLayoutParams(f);
                iconGrid.removeAllViews();
                iconGrid.invalidate();
                populateThumbnails();
            }
        });
        ((TextView) dialogBox.findViewById(R.id.tvHorizontal)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses as many columns as needed to keep six rows. For example, 20 cells give 20 /
                // 6 = 3, and since 3 * 6 = 18 is below 20 the count becomes 4. Gravity is cleared
                // instead of centred.
                int c = iconGrid.getChildCount();
                int cols = c / 6;
                if ((cols * 6) < c) {
                    cols++;
                }
                FrameLayout.LayoutParams f = new FrameLayout.LayoutParams(innerGridLayout.getLayoutParams());
                f.gravity = Gravity.NO_GRAVITY;
                innerGridLayout.setLayoutParams(f);
                iconGrid.setColumnCount(cols);
            }
        });
        ((TextView) dialogBox.findViewById(R.id.tvMore)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMoreClick();
            }
        });

        // The inner grid starts centred, matching the vertical arrangement.
        innerGridLayout = (LinearLayout) dialogBox.findViewById(R.id.llSelectIconInnerGrid);
        FrameLayout.LayoutParams f = new FrameLayout.LayoutParams(innerGridLayout.getLayoutParams());
        f.gravity = Gravity.CENTER_HORIZONTAL;
        innerGridLayout.setLayoutParams(f);
        iconGrid = (GridLayout) dialogBox.findViewById(R.id.gridSelectIcon);
        populateThumbnails();

        // Enables the save and close buttons once the grid fill has been queued.
        updateNavButtons();
    }

    /**
     * Inflates one thumbnail cell, adds it to iconGrid at once, and shows the rounded image for
     * icon name d. The name is stored as the image's tag so the click handler can read it back.
     */
    public void addThumbnail(String d, LayoutInflater inflater) {
        LinearLayout newThumbnailLayout = (LinearLayout) inflater.inflate(R.layout.list_item_thumbnail, null);
        iconGrid.addView(newThumbnailLayout);
        ImageView downloadedThumbnail = (ImageView) newThumbnailLayout.findViewById(R.id.imgThumbnail);
        Drawable downloadedDrawable = app.colorHelper.getRoundedThumbnail(d, null);
        downloadedThumbnail.setImageDrawable(downloadedDrawable);
        downloadedThumbnail.setTag(d);
        downloadedThumbnail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
                ImageView clickedImageView = (ImageView) clickedView;
                // A null id marks a picked icon name, as opposed to a stored icon id.
                selectedId = null;
                selectedIcon = (String) clickedImageView.getTag();
                // alphanum_ icons are replaced by one built from the group or member name. In new
                // mode without parentData the icon is kept as it is.
                if (selectedIcon.startsWith("alphanum_") && (!isNew || parentData != null)) {
                    String initials = isNew ? parentData.groupRow.name : member.name;
                    selectedIcon = app.colorHelper.getAlphanumIconName(initials);
                }
                // The cell's drawable is cast to AvatarDrawable. In new mode its bitmap is rounded
                // again for the group icon view, and in member mode it is reused as it is.
                AvatarDrawable originalAvatar = (AvatarDrawable) clickedImageView.getDrawable();
                if (isNew) {
                    app.cacheManager.groupIconView.setTag(selectedIcon);
                    app.cacheManager.groupIconView.setImageDrawable(app.colorHelper.roundBitmapDefault(originalAvatar.getBitmap()));
                } else {
                    app.dialogManager.memberIconView.setTag(selectedIcon);
                    app.dialogManager.memberIconView.setImageDrawable(originalAvatar);
                }
                final String TAG = String.format("%s.SaveClick: ", LOG_TAG);
                try {
                    app.logAction(TAG, "action SaveClick", AppLogger.UI_ACTION, TAG.hashCode());
                    final String applyTag = String.format("%s.ApplyFieldChanges: ", LOG_TAG);
                    try {
                        updateNavButtons();
                    } catch (Exception e) {app.logError(applyTag, e, null);}
                    // The chosen icon is written back before onDone runs, so the callback sees it.
                    // The dialog is dismissed only after onDone returns.
                    if (isNew) {
                        if (parentData != null) {
                            parentData.groupRow.thumbnailName = selectedIcon;
                        }
                    } else {
                        member.iconId = selectedId;
                        member.iconName = selectedIcon;
                    }
                    onDone.run();
                    dialog.dismiss();
                    dialog = null;
                    Runtime.getRuntime().gc();
                } catch (Exception e) {app.logError(TAG, e, null);}
            }
        });
    }

    /**
     * Enables the wrapper's close and save buttons. It reads dialog, so it must run while a dialog
     * is set.
     */
    public final void updateNavButtons() {
            dialog.closeButton.setEnabled(true);
            boolean disableFlag = false;
            dialog.saveButton.setEnabled(!disableFlag);
    }
}
