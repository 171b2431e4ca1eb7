/*
 * Shows a dialog of four category toggles and keeps the chosen thumbnail categories in the
 * ThumbnailCategories preference as one concatenated string of category keys. buildDialog reads
 * that string, writing the configured defaults back when it is empty, and checks each toggle whose
 * key the string contains. Each toggle click then runs saveSelection, which rebuilds and commits
 * the string. The constructor prepares the main activity and picks the style owner id before
 * building. close, reached from the neutral button or the title row, opens
 * SelectThumbnailGridDialog with the same member record, group and onDone before dismissing this
 * dialog.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.gridlayout.widget.GridLayout;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;
import android.content.SharedPreferences;
import app.helpers.LocaleHelper;
import app.helpers.StyleHelper;
import app.helpers.LevAlertDialog;

/**
 * This dialog's purpose is to capture the categories of thumbnails.
 * The chosen categories are stored in the shared preferences.
 */
public class ThumbnailCategoryDialog {
    // diagnostic tag (includes dialog name)
    private static final String LOG_TAG = "Dialog_SelectThumbnailCategory";
    /**
     * Prefix for logging failures of the constructor; close uses its own local prefixes.
     */
    private static final String LOG_EVENT = LOG_TAG+".NEW: ";

    public Context context;
    public final Lev_ThisApplication app;
    public final SharedPreferences preferences;
    /**
     * Wrapper holding the builder, the shown dialog and its views; close sets it to null after
     * dismissing it.
     */
    public LevAlertDialog dialog;
    /**
     * Number of toggles checked at the last saveSelection; zero until the first toggle click, and
     * left zero when the defaults replace an empty selection.
     */
    public int selectedCount;

    /**
     * The group's tabPage, set only when a main activity exists and a group was given; its
     * themeColour then becomes ownerId.
     */
    public TabPageGroupFragment member = null;
    public LevActivity_Main.MobilityGroup group = null;
    /**
     * Holds the record passed in and is handed back to SelectThumbnailGridDialog on close; it
     * stays null exactly when isNew is true.
     */
    public DatabaseHelper.MemberTable.MemberRecord groupOwner = null; // if this is Add, == null
    public final boolean isNew; // create a new member

    /**
     * Owner id passed to StyleHelper.applyStyle; it remains null when the constructor finds no
     * main activity.
     */
    public Long ownerId;

    /**
     * Filled by buildDialog; each toggle carries its category key as its tag and saves the
     * selection on click.
     */
    public ToggleButton peopleToggle;
    public ToggleButton objectToggle;
    public ToggleButton vehicleToggle;
    public ToggleButton userToggle;
    public TextView errorText;

    // once we're done here, we need to come back to this callback
    public final Runnable onDone;

    public ThumbnailCategoryDialog(
            DatabaseHelper.MemberTable.MemberRecord selectedMemberRecord,
            LevActivity_Main.MobilityGroup g,
            final Runnable onDone) {
        context = LocaleHelper.appContext;
        context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        preferences = app.appPreferences;
        selectedCount = 0;


        if (g != null) {
            group = g;
        }

        // without a MemberRecord this dialog is used for a new member
        if (selectedMemberRecord != null) {
            groupOwner = selectedMemberRecord;
            isNew = false;
        }
        else {
            isNew = true;
        }
        this.onDone = onDone;

        LevActivity_Main mainActivity = app.mainActivity;
        if (mainActivity != null) {
            // Lets the activity prepare before the dialog is built; this step and the ownerId
            // choice are both skipped when no main activity is set.
            mainActivity.prepareForDialog();
            if (group != null) member = group.tabPage;
            // Example: with no tab page, ownerId becomes the configured defaultOwnerId boxed as a
            // Long.
            ownerId = member != null ? member.themeColour : Long.valueOf(app.appConfig.defaultOwnerId);
        }

        // A failure while building, such as a view that cannot be found, is logged rather than
        // thrown to the caller.
        try {
            buildDialog();
        }
        catch (Exception ignored) {
            app.logException(LOG_EVENT, ignored, null);
        }
    }

    // === CLOSE === Reopen the thumbnail grid and close this dialog
    public void close() {
        // This local prefix shadows the static LOG_EVENT, so close tags its logs CloseClick first
        // and then Close.
        String LOG_EVENT = String.format("%s.CloseClick: ", LOG_TAG);
        try {
            app.logEvent(LOG_EVENT,
                    "action CloseClick",
                    AppLogger.INFO, LOG_EVENT.hashCode());
            // The grid dialog is created before this one is dismissed; a new-member dialog passes
            // null instead of groupOwner, and onDone is passed on unchanged.
            new SelectThumbnailGridDialog
                    (isNew
                            ? null
                            : groupOwner,
                            group,
                            onDone);
            LOG_EVENT = String.format("%s.Close: ", LOG_TAG);
            // The inner try logs a dismissal failure under the Close prefix; if creating the grid
            // dialog throws, the outer catch skips dismissal entirely.
            try {
                dialog.close();
                dialog = null; // just be done with it
                Runtime.getRuntime().gc(); // make a little memory available by cleanup
            }
            catch (Exception ignored) {
                app.logException(LOG_EVENT, ignored, null);
            }
        }
        catch (Exception ignored) {
            app.logException(LOG_EVENT, ignored, null);
        }
    }

    // === BUILD DIALOG === Build the dialog.
    public final void buildDialog() {
        // The context is fetched again so the title string comes from the LocaleHelper context
        // current at build time.
        context = LocaleHelper.appContext;
        final Resources resources = context.getResources();

        // dialog title
        String dialogTitle =
                resources.getString(R.string.select_icon_category_title);

        // create the alert dialog
        dialog = new LevAlertDialog
                (app.mainActivity, R.layout.dialog_select_thumbnail_category);

        // assemble everything
        final View promptsView = dialog.contentView;
        // The builder's params are set directly: no title, and the inflated layout as the content
        // view.
        dialog.builder.P.mTitle = null;
        dialog.builder.P.mView = promptsView;

        // The positive and negative buttons get no text and do nothing; only the neutral button
        // acts, by calling close.
        dialog.builder.setPositiveButton(null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                    }
                });
        dialog.builder.setNegativeButton(null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                    }
                });
        dialog.builder.setNeutralButton(null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        close();
                    }
                });
        // The AlertDialog is created and shown before the views below are looked up and styled.
        dialog.dialog = dialog.builder.create();
        dialog.show();

        // the icon picker for selecting the thumbnail
        LinearLayout llSelectIcon;
        llSelectIcon = promptsView.findViewById(R.id.llSelectIcon);

        // Styled with ownerId, which is the group's themeColour or the configured default owner.
        StyleHelper.applyStyle(this.ownerId, dialog);

        // replace the left drawable, keep the others
        TextView iconLabel = dialog.iconLabel;
        Drawable dialogIcon = app.appConfig.dialogIcon;
        // getCompoundDrawables returns left, top, right, bottom, so indexes 1 to 3 keep the
        // existing top, right and bottom drawables.
        Drawable[] compoundDrawables = iconLabel.getCompoundDrawables();
        iconLabel.setCompoundDrawablesWithIntrinsicBounds(dialogIcon,
                compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);

        // ERROR TEXT
        errorText = promptsView.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);

        //Dialog Title
        final TextView tvTitleText = promptsView.findViewById(R.id.tvTitleText);
        tvTitleText.setText(dialogTitle);

        LinearLayout llTitleRow = promptsView.findViewById(R.id.llTitleRow);
        // Tapping the title row closes the dialog the same way as the neutral button.
        llTitleRow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                close();
            }
        });

        final GridLayout gridSelectThumbnailCategory;
        gridSelectThumbnailCategory = promptsView.findViewById(R.id.gridSelectThumbnailCategory);

        // find the category selector toggles in the grid
        peopleToggle = promptsView.findViewById(R.id.tbCategoryThumbnailPeople);
        objectToggle = promptsView.findViewById(R.id.tbCategoryThumbnailObject);
        vehicleToggle = promptsView.findViewById(R.id.tbCategoryThumbnailVehicle);
        userToggle = promptsView.findViewById(R.id.tbCategoryThumbnailUser);

        // tag each toggle with its category key
        peopleToggle.setTag("members_icons1_people_");
        objectToggle.setTag("members_icons2_object_");
        vehicleToggle.setTag("members_icons3_vehicle_");
        userToggle.setTag("user_");

        // Every toggle click saves at once, so the preference is rewritten on each click with no
        // separate confirm step.
        peopleToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelection();
            }
        });
        objectToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelection();
            }
        });
        vehicleToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelection();
            }
        });
        userToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelection();
            }
        });

        // The configured default is used when no value is stored at all; an empty stored string is
        // handled below.
        String categories =
                app.getPreference("ThumbnailCategories", app.appConfig.defaultThumbnailCategories);

        // Example: a stored empty string is replaced by defaultThumbnailCategories, which is
        // committed so later reads find it.
        if (categories.length() == 0) {
            categories = app.appConfig.defaultThumbnailCategories;
            // store the default categories
            app.sharedPreferences.edit().putString("ThumbnailCategories", categories).commit();
        }

        updateToggles(categories);

        dialog.firstButton.setEnabled(true);
        dialog.secondButton.setEnabled(false);
    }

    /**
     * Matching is by substring, so key order in the string does not matter; for example,
     * "user_members_icons2_object_" checks only the object and user toggles.
     */
    public void updateToggles(String categories) {
        peopleToggle.setChecked(categories.contains("members_icons1_people_"));
        objectToggle.setChecked(categories.contains("members_icons2_object_"));
        vehicleToggle.setChecked(categories.contains("members_icons3_vehicle_"));
        userToggle.setChecked(categories.contains("user_"));
    }

    /**
     * Rebuilds the preference from the toggles in a fixed order: people, object, vehicle, user.
     * Example: with people and user checked it stores "members_icons1_people_user_" and sets
     * selectedCount to 2.
     */
    public void saveSelection() {
        selectedCount = 0;
        StringBuilder categories = new StringBuilder();
        // find all and whichever are checked, store as String
        if (peopleToggle.isChecked()) {
            categories.append("members_icons1_people_");
            selectedCount++;
        }
        if (objectToggle.isChecked()) {
            categories.append("members_icons2_object_");
            selectedCount++;
        }
        if (vehicleToggle.isChecked()) {
            categories.append("members_icons3_vehicle_");
            selectedCount++;
        }

        if (userToggle.isChecked()) {
            categories.append("user_");
            selectedCount++;
        }
        String categorySet = categories.toString();
        // Unchecking the last toggle would store nothing, so the defaults are stored instead and
        // the toggles are re-checked to match them; selectedCount stays 0 in that case.
        if (categorySet.length() == 0) {
            categorySet = app.appConfig.defaultThumbnailCategories;
            updateToggles(categorySet);
        }

        // commit writes synchronously, so the new value is stored before the click handler
        // returns.
        app.sharedPreferences.edit().putString("ThumbnailCategories", categorySet).commit();
    }
}
