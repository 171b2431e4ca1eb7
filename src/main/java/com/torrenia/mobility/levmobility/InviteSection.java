/*
 * Builds and shows a dialog holding a grid of emoji tiles, used to choose the emoji of a member
 * record or the icon of a task. The constructor gathers the context and the owning tab page, then
 * calls showDialog. showDialog reads the current selection and the allowed category prefixes,
 * builds the dialog, and fills the grid through populateCategories and addEmojiTile. Tapping a
 * tile records selectedTag and opens a confirmation dialog. Its confirm action, confirmRunnable,
 * updates the group header images when the member belongs to the shown group, then calls
 * onSaveClick, which writes the selection back and dismisses the dialog.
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
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.gridlayout.widget.GridLayout;

import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleHelper;
import app.helpers.StyleHelper;
import com.torrenia.mobility.trustedelderlycare.R;

public class InviteSection {

    private static final String TAG = "Dialog_SelectEmojiGrid";

    /**
     * Holds the category prefixes that may be shown. populateCategories tests each prefix with
     * contains, so a category appears when its prefix occurs anywhere in this string. When it is
     * empty, showDialog opens the extended list instead of filling the grid.
     */
    public String categories = "";

    public Long ownerId;
    /**
     * onSaveClick writes this into item.iconId. A tile tap sets it to null, and showDialog
     * replaces an initial null with 0.
     */
    public Long selectedId = 0L;
    /**
     * Starts from the record's current tag. If that is null, it falls back to the first mood name,
     * or the first task name for a task.
     */
    public String selectedTag = null;

    /**
     * Text shown in the confirmation dialog. showDialog picks it according to the record type and
     * app.isReady.
     */
    public String confirmMessage = null;

// Dialog layout
    public TextView errorText;
    public String title = null;
    public View gridContainer;
    public LinearLayout innerGrid;
    /**
     * showDialog clears this after both record branches, so the positive button is built with no
     * label.
     */
    public String moreLabel = null;

// State
    public int widthDp;
    /**
     * Provides tabPage and memberName. confirmRunnable updates memberName, and onMoreClick passes
     * this object on.
     */
    public final LevActivity_Main.MobilityGroup activityInfo;
    public Drawable selectedDrawable;

    /**
     * Either of these two may be null. item drives the member path and taskItem drives the task
     * path. If both are set, the task branch in showDialog runs second, so its selectedTag,
     * categories and title win.
     */
    public final DatabaseHelper.MemberTable.MemberRecord item;
    public final DatabaseHelper.TaskTable.TaskData taskItem;

    /**
     * Set only when app.mainActivity exists. Otherwise it stays null, and confirmRunnable skips
     * the header update.
     */
    public TabPageGroupFragment session;

    /**
     * Assigned in showDialog after the dialog is shown. populateCategories and addEmojiTile depend
     * on it being set first.
     */
    public GridLayout grid;

    /**
     * close and onSaveClick set this to null. A later call to either then throws on dismiss, and
     * the error is caught and logged.
     */
    public LevAlertDialog dialog;

// Resources and context
    public Context context;
    public Resources resources;

// Application
    public final DateUtils logger;
    public final Lev_ThisApplication app;

    /**
     * Assumes LocaleHelper.appContext is already set, because resources and the application object
     * are both taken from it.
     */
    public InviteSection(DatabaseHelper.MemberTable.MemberRecord memberItem, LevActivity_Main.MobilityGroup activity, DatabaseHelper.TaskTable.TaskData taskItem) {

        String tag = String.format("%s.NEW: ", TAG);

        context = LocaleHelper.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication)(context.getApplicationContext());
        logger = app.dateUtils;

        activityInfo = activity;
        item = memberItem;

        this.taskItem = taskItem;

        LevActivity_Main mainActivity = app.mainActivity;
        if (mainActivity != null) {
            mainActivity.refreshStatus();
            session = activityInfo.tabPage;
            // This is the tab page's theme colour, or the default hue when there is no tab page.
            // showDialog passes it to StyleHelper.applyStyle. It stays null when no main activity
            // exists.
            ownerId = session != null ? session.themeColour : Long.valueOf(app.colorHelper.hslDefaultHue);
        }

        // Any failure while building the dialog is logged, not thrown, so the constructor
        // completes even when no dialog could be shown.
        try {
            showDialog();

        } catch (Exception ex) {
            app.logError(tag, ex, null);
        }
    }

    /**
     * Run by the confirmation dialog's confirm action. The header images change only when the tab
     * page's located device and item share a group id. For example, 7 against 7 updates the tiles,
     * while 7 against 9 skips straight to saving. onSaveClick runs in both cases.
     */
    public final Runnable confirmRunnable = new Runnable() {
        @Override
        public void run() {
            String tag = String.format("%s.RunnableConfirmEmoji.run: ", TAG);
            try {

                if (item != null) {
                    if (session != null && session.groupHeader != null) {
                        Lev_ThisApplication.LocatedDevice appState = session.groupHeader.appState;
                        if (appState != null) {
                            DatabaseHelper.MemberTable.MemberRecord member = appState.location;
                            if (member != null) {
                                Long groupId = member.groupId;
                                // Compares longValue on both sides, because == on two Long objects
                                // would compare references rather than values.
                                if (groupId != null && item != null && item.groupId != null && groupId.longValue() == item.groupId.longValue()) {

                                    // Update the emoji
                                    ImageView imageTile = session.groupHeader.emojiSection.closedTile;
                                    ImageView imageView = session.groupHeader.emojiSection.closedIcon;

                                    // The closed emoji section and the carousel each get the same
                                    // tile and icon drawables, so both views show the chosen
                                    // emoji.
                                    imageTile.setImageDrawable(app.colorHelper.getDrawableEmojiTileIcon(selectedTag));
                                    imageView.setImageDrawable(app.colorHelper.getDrawableEmojiUnknown(selectedTag));

                                    session.groupHeader.carouselSection.arrowIcon.setImageDrawable(app.colorHelper.getDrawableEmojiTileIcon(selectedTag));
                                    session.groupHeader.carouselSection.emojiIcon.setImageDrawable(app.colorHelper.getDrawableEmojiUnknown(selectedTag));

                                    activityInfo.memberName = item.memberLabel;

                                    // Record the item's emoji
                                    session.recordEmoji(selectedTag);

                                    // Redraws the group page after the emoji is recorded, so the
                                    // page reflects the new tag.
                                    session.syncAndRedrawThisGroupPage(true, true, true);
                                }
                            }
                        }
                    }
                }

                // Save all changes
                onSaveClick();

            } catch (Exception ex) {
                app.logError(tag, ex, null);
            }
        }
    };

    /**
     * Inflates one tile, appends it to grid, and wires its tap. The layout holds both an image
     * pair and a toggle button. The image pair is made visible and the toggle is hidden, so the
     * image branch handles the tile.
     */
    public void addEmojiTile(String categoryTag, LayoutInflater layoutInflater) {
        // For each category eligible, it will call the layout class and add emoji images and buttons to the gridview

        View container = (LinearLayout) layoutInflater.inflate(R.layout.list_item_emoji_overlay, null);

        // Tiles land in the grid in call order, so the order of the category loops sets the order
        // on screen.
        grid.addView(container);

        LinearLayout linearLayout = (LinearLayout) container.findViewById(R.id.llEmoji);

        ImageView imageTile = (ImageView) container.findViewById(R.id.imgEmojiTile);
        ImageView imageView = (ImageView) container.findViewById(R.id.imgEmoji);
        ToggleButton toggleButton = (ToggleButton) container.findViewById(R.id.tbEmoji);

        //noinspection ALL
        imageTile.setVisibility(View.VISIBLE);
        //noinspection ALL
        imageView.setVisibility(View.VISIBLE);
        //noinspection ALL
        toggleButton.setVisibility(View.GONE);

        // True here because the image was just made visible, so this branch runs for every tile.
        if (imageView.getVisibility() == View.VISIBLE) {
            imageTile.setImageDrawable(app.colorHelper.getDrawableEmojiTileIcon(categoryTag));
            imageView.setImageDrawable(app.colorHelper.getDrawableEmojiIcon(categoryTag, R.drawable.emoji_unknown_blue_pad_48));

            // The tap handler reads the tag back from this view to fill selectedTag.
            imageView.setTag(categoryTag);
            imageTile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tile selection is by tag only. Clearing the id here makes onSaveClick
                    // write null into item.iconId.
                    selectedId = null;

                    selectedTag = (String)(imageView.getTag());
                    selectedDrawable = imageView.getDrawable();

                    // Confirm selection and finish
                    @SuppressWarnings("unused")
                    ConfirmEmojiDialog confirmEmojiDialog = new ConfirmEmojiDialog(
                            confirmMessage, selectedTag, null,
                            null,
                            resources.getString(R.string.btn_confirm), null, resources.getString(R.string.btn_cancel), confirmRunnable, null,
                            null, app.mainActivity);
                }
            });
        }

        // Runs only while the toggle is visible. It puts the emoji on the toggle's left side and
        // opens a YesNoDialog with that drawable instead.
        if (toggleButton.getVisibility() == View.VISIBLE) {
            // Set the image on the left side of the tbEmoji button
            Drawable newIcon = app.colorHelper.getDrawableEmojiIcon(categoryTag, R.drawable.emoji_unknown_blue_pad_48);
            Drawable[] iconDrawable = toggleButton.getCompoundDrawables();
            // Replaces only the left compound drawable and keeps the top, right and bottom ones.
            toggleButton.setCompoundDrawablesWithIntrinsicBounds(newIcon, iconDrawable[1], iconDrawable[2], iconDrawable[3]);

            toggleButton.setTag(categoryTag);
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToggleButton toggleButton = (ToggleButton)view;
                    // The toggle is unchecked at once, so the tap leaves it unchecked.
                    toggleButton.setChecked(false);

                    selectedId = null;

                    selectedTag = (String)(toggleButton.getTag());

                    Drawable[] drawableSet = toggleButton.getCompoundDrawables();
                    selectedDrawable = drawableSet[0];

                    // Confirm selection and finish
                    @SuppressWarnings("unused")
                    YesNoDialog yesNoDialog = new YesNoDialog(
                            confirmMessage, selectedDrawable,
                            null, null,
                            resources.getString(R.string.btn_confirm), null, resources.getString(R.string.btn_cancel),
                            confirmRunnable, null,
                            null, app.mainActivity, null);
                }
            });
        }
    }

    /**
     * Dismisses the dialog and drops the reference. If the dialog is already null, the exception
     * is caught and logged.
     */
    public void close() {
        String tag = String.format("%s.Close: ", TAG);
        try {
            dialog.dismiss();
            dialog = null;

            Runtime.getRuntime().gc();

        } catch (Exception ex) {
            app.logError(tag, ex, null);
        }
    }

    public void onCloseClick() {
        String tag = String.format("%s.CloseClick: ", TAG);
        try {
            app.logAction(tag, "action CloseClick", AppLogger.actionCode, tag.hashCode());
            close();

        } catch (Exception ex) {
            app.logError(tag, ex, null);
        }
    }

    /**
     * Opens ExtraSection for the same member and group, then closes this dialog. The callers
     * invoke it only when item is set.
     */
    public void onMoreClick() {
        String tag = String.format("%s.MoreClick: ", TAG);
        try {
            app.logAction(tag, "action MoreClick", AppLogger.actionCode, tag.hashCode());
            @SuppressWarnings("unused")
            ExtraSection emojiSelectDialog = new ExtraSection(item, activityInfo);
            close();

        } catch (Exception ex) {
            app.logError(tag, ex, null);
        }
    }

    /**
     * The work is posted to gridContainer so it runs on the UI thread after layout, when
     * getMeasuredWidth gives the laid-out width used for the column count.
     */
    public void populateCategories() {
        // This populates all the categories available for emojis

        String tag = String.format("%s.Populate_SelectorGrid_Emoji_Categories: ", TAG);
        try {
            // With no container nothing is posted, and the grid keeps whatever it held.
            if (gridContainer != null) {

                gridContainer.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Clearing first lets repeated calls, for example from tvVertical,
                            // rebuild the grid without duplicate tiles.
                            grid.removeAllViews();
                            grid.invalidate();

                            LayoutInflater layoutInflater = LayoutInflater.from(dialog.dialog.getContext());

                            boolean hasArt = false;
                            boolean hasCare = false;
                            boolean hasBully = false;
                            boolean hasActivity = false;
                            boolean hasCitizen = false;
                            boolean hasTaskIcons = false;

                            // Member categories are read only when item is set, and the task
                            // category only when taskItem is set.
                            if (item != null) {
                                hasArt = categories.contains(app.colorHelper.prefixOne);
                                hasCare = categories.contains(app.colorHelper.prefixCare);
                                hasBully = categories.contains(app.colorHelper.prefixBully);
                                hasActivity = categories.contains(app.colorHelper.prefixActivity);
                                hasCitizen = categories.contains(app.colorHelper.prefixCitizen);
                            }

                            if (taskItem != null) {
                                // This call is for a task

                                hasTaskIcons = categories.contains(app.colorHelper.prefixTask);
                            }

                            // Set capacity for grid layout
                            int capacity = 0;

                            if (item != null) {
                                if (hasArt) capacity += app.colorHelper.emojiMoodNames.size();
                                if (hasCare) capacity += app.colorHelper.emojiCareNames.size();
                                if (hasBully) capacity += app.colorHelper.bullyEmojis.size();
                                if (hasActivity) capacity += app.colorHelper.emojiActivityNames.size();
                                if (hasCitizen) capacity += app.colorHelper.citizenEmojis.size();
                            }

                            if (taskItem != null) {
                                if (hasTaskIcons) capacity += app.colorHelper.emojiTaskNames.size();
                            }

                            // Calculate rows and columns based on current view width
                            widthDp = (int) (gridContainer.getMeasuredWidth() / app.displayMetrics.density);

                            int rows = (int) (capacity / 6);
                            // Integer division by 75 dp per tile. For example, 300 dp gives 4
                            // columns. A width under 75 dp gives 0.
                            int columns = (int) (widthDp / 75);

                            grid.setColumnCount(columns);

                            // Add emojis to the grid
                            if (item != null) {
                                // Categories are added in a fixed order: mood, care, bully,
                                // activity and citizen, then task icons.
                                if (hasArt) {
                                    for (String tag : app.colorHelper.emojiMoodNames) {
                                        addEmojiTile(tag, layoutInflater);
                                    }
                                }

                                if (hasCare) {
                                    for (String tag : app.colorHelper.emojiCareNames) {
                                        addEmojiTile(tag, layoutInflater);
                                    }
                                }

                                if (hasBully) {
                                    for (String tag : app.colorHelper.bullyEmojis) {
                                        addEmojiTile(tag, layoutInflater);
                                    }
                                }

                                if (hasActivity) {
                                    for (String tag : app.colorHelper.emojiActivityNames) {
                                        addEmojiTile(tag, layoutInflater);
                                    }
                                }

                                if (hasCitizen) {
                                    for (String tag : app.colorHelper.citizenEmojis) {
                                        addEmojiTile(tag, layoutInflater);
                                    }
                                }
                            }

                            if (taskItem != null) {
                                // This call is for a task

                                if (hasTaskIcons) {
                                    for (String tag : app.colorHelper.emojiTaskNames) {
                                        addEmojiTile(tag, layoutInflater);
                                    }
                                }
                            }

                            grid.invalidate();

                        } catch (Exception ex) {
                            app.logError(tag, ex, null);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            app.logError(tag, ex, null);
        }
    }

    /**
     * Errors from applyFieldChanges are caught separately, so they do not stop the selection from
     * being written and the dialog from closing.
     */
    public void onSaveClick() {
        String tag = String.format("%s.SaveClick: ", TAG);
        try {

            app.logAction(tag, "action SaveClick", AppLogger.actionCode, tag.hashCode());

            // Apply any edited changes
            String tagApplyFieldChanges = String.format("%s.ApplyFieldChanges: ", TAG);
            try {
                applyFieldChanges();
            } catch (Exception ex) {
                app.logError(tagApplyFieldChanges, ex, null);
            }

            if (item != null) {
                // After a tile tap, selectedId is null, so the record's iconId becomes null while
                // emojiTag takes the chosen tag.
                item.iconId = selectedId;
                item.emojiTag = selectedTag;
            }

            if (taskItem != null) {
                taskItem.iconTag = selectedTag;

                // If the task editor held in app.fileManager exists, it re-renders so the new icon
                // tag shows.
                EditTaskDialog dialogStyler = app.fileManager;
                if (dialogStyler != null) {
                    dialogStyler.renderTask();
                }
            }

            dialog.dismiss();
            dialog = null;

            Runtime.getRuntime().gc();

        } catch (Exception ex) {
            app.logError(tag, ex, null);
        }
    }

    /**
     * The steps run in order. First the selection, categories and labels are read. Then the dialog
     * is built and shown, and only then are its views looked up, styled and wired. Last, the grid
     * is filled.
     */
    public final void showDialog() {
        String tag = String.format("%s.showDialog: ", TAG);

        context = LocaleHelper.appContext;
        resources = context.getResources();
        widthDp = app.getSmallestScreenWidthDp();

        if (item != null) {
            selectedTag = item.emojiTag;
            selectedId = item.iconId;

            // The saved preference wins, and the default list emojiPrefixes is used when none is
            // stored.
            categories = app.getPreference("EmojiCategories", app.colorHelper.emojiPrefixes);

            // app.isReady chooses between the status wording and the emoji wording for both the
            // title and the confirmation text.
            if (app.isReady) {
                title = resources.getString(R.string.selectstatus_title);
                confirmMessage = resources.getString(R.string.yesno_confirm_status);
            } else {
                title = resources.getString(R.string.selectemoji_title);
                confirmMessage = resources.getString(R.string.yesno_confirm_emoji);
            }

            moreLabel = resources.getString(R.string.btn_more);
        }

        // For a task, categories is forced to the task prefix alone, so only task icons can
        // appear.
        if (taskItem != null) {
            selectedTag = taskItem.iconTag;
            selectedId = 0L;

            categories = app.colorHelper.prefixTask;

            title = resources.getString(R.string.selecttaskicon_title);
            moreLabel = null;

            confirmMessage = resources.getString(R.string.yesno_confirm_taskicon);
        }

        moreLabel = null;

        if (selectedId == null) selectedId = 0L;
        // For example, a task whose iconTag is null starts with emojiTaskNames.get(0), and a
        // member with no emoji starts with emojiMoodNames.get(0).
        if (selectedTag == null) selectedTag = taskItem != null ? app.colorHelper.emojiTaskNames.get(0) : app.colorHelper.emojiMoodNames.get(0);

        // Build and show dialog
        dialog = new LevAlertDialog(app.mainActivity, R.layout.dialog_selectgrid_icon);

        View rootView = dialog.contentView;

        AlertDialog.Builder builder = dialog.builder;

        // Sets the builder's parameters directly. The title is cleared because the layout's own
        // title row shows it, and the inflated layout becomes the dialog body.
        AlertController.AlertParams p = builder.P;
        p.mTitle = null;
        p.mView = rootView;

        // With a null label the positive button shows no text. If tapped, it opens the extended
        // list for members only.
        builder.setPositiveButton(moreLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (item != null) {
                    onMoreClick();                              // Show emoji list
                }
            }
        });

        // The negative action is empty, and applyFieldChanges disables this button.
        builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // The neutral button closes the dialog, and is given the plus drawable on its left below.
        builder.setNeutralButton(null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onCloseClick();
            }
        });

        dialog.dialog = builder.create();
        dialog.show();

        gridContainer = (LinearLayout)rootView.findViewById(R.id.llSelectIcon);

        // Style dialog
        StyleHelper.applyStyle(ownerId, dialog);
        Drawable drawable = app.colorHelper.plusDrawable;
        Drawable [] d = dialog.neutralButton.getCompoundDrawables();
        dialog.neutralButton.setCompoundDrawablesWithIntrinsicBounds(drawable, d[1], d[2], d[3]);

        // Get the error text control
        errorText = (TextView)rootView.findViewById(R.id.txtError);
        // The error line starts hidden, and nothing in this class shows it again.
        errorText.setVisibility(View.GONE);

        TextView tvTitleText = (TextView)rootView.findViewById(R.id.tvTitleText);
        tvTitleText.setText(title);

        LinearLayout llTitleRow = (LinearLayout)rootView.findViewById(R.id.llTitleRow);
        // Tapping the title row closes the dialog without saving.
        llTitleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClick();
            }
        });

        TextView tvVertical = (TextView)rootView.findViewById(R.id.tvVertical);
        // Re-centres the inner grid, then rebuilds it through populateCategories, which recomputes
        // the columns from the measured width.
        tvVertical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int columns = (int)(widthDp / 75);

                FrameLayout.LayoutParams layoutParama = new FrameLayout.LayoutParams(innerGrid.getLayoutParams());
                layoutParama.gravity = Gravity.CENTER_HORIZONTAL;
                innerGrid.setLayoutParams(layoutParama);

                grid.removeAllViews();
                grid.invalidate();

                populateCategories();
            }
        });


        TextView tvHorizontal = (TextView)rootView.findViewById(R.id.tvHorizontal);
        // Sets the column count to the tile count divided by 6, rounded up, and drops the
        // centring. For example, 20 tiles gives 3, and since 18 is less than 20 it becomes 4
        // columns.
        tvHorizontal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = grid.getChildCount();
                int capacity = (int)(count / 6);
                if (capacity * 6 < count) capacity++;

                FrameLayout.LayoutParams layoutParama = new FrameLayout.LayoutParams(innerGrid.getLayoutParams());
                layoutParama.gravity = Gravity.NO_GRAVITY;
                innerGrid.setLayoutParams(layoutParama);

                grid.setColumnCount((int)(capacity));
            }
        });

        TextView tvMore = (TextView)rootView.findViewById(R.id.tvMore);
        // The extended list applies only to member records, so task dialogs ignore this tap.
        tvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item != null) {
                    onMoreClick();
                }
            }
        });

        // Center the inner grid container horizontally
        innerGrid = (LinearLayout)rootView.findViewById(R.id.llSelectIconInnerGrid);
        // Centring is set when the dialog opens, and tvVertical sets it again after tvHorizontal
        // has cleared it.
        FrameLayout.LayoutParams layoutParama = new FrameLayout.LayoutParams(innerGrid.getLayoutParams());
        layoutParama.gravity = Gravity.CENTER_HORIZONTAL;
        innerGrid.setLayoutParams(layoutParama);

        // grid must be assigned before populateCategories, since the posted work clears and fills
        // it.
        grid = (GridLayout)rootView.findViewById(R.id.gridSelectIcon);

        // With no categories allowed, showing the extended list is posted, which also closes this
        // dialog. applyFieldChanges below still runs first.
        if (categories.length() == 0) {
            gridContainer.post(new Runnable() {
                @Override
                public void run() {
                    onMoreClick();                              // Show emoji list
                }
            });
        }
        else {
            populateCategories();
        }

        applyFieldChanges();
    }

    /**
     * Enables the positive button and disables the negative one. onSaveClick calls it again before
     * writing the selection.
     */
    public final void applyFieldChanges() {
                                                                // Enable the positive button and disable the negative button
        dialog.positiveButton.setEnabled(true);
        dialog.negativeButton.setEnabled(false);
    }
}
