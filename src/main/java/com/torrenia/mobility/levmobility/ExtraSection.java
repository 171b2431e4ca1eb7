/*
 * Shows a dialog of seven category toggles and keeps the user's choice in the shared preference
 * "EmojiCategories". The choice is stored as one string made by joining the chosen category
 * prefixes from colorHelper. The constructor captures the application, the group page and the
 * member record, works out the style id, then calls setupDialog. setupDialog builds and shows the
 * dialog, seeds the preference with colorHelper.emojiPrefixes when it is empty, and checks the
 * toggles from it through restoreSelection. Each toggle click runs saveSelection, which rebuilds
 * and commits the whole string at once, so there is no separate confirm step; the neutral button
 * and the title row both leave through close().
 */
package com.torrenia.mobility.levmobility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.gridlayout.widget.GridLayout;

import com.torrenia.mobility.trustedelderlycare.R;

import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleHelper;
import app.helpers.StyleHelper;

public class ExtraSection
{

    /**
     * Application object cast from the application context; it supplies colorHelper, shared
     * preferences, logging and the main activity used throughout.
     */
    public final Lev_ThisApplication app;
    public final LevActivity_Main.MobilityGroup mainPage;
    public Context context;
    public String title = null;
    public final DateUtils dateUtils;
    public ToggleButton categoryOneToggle;
    public ToggleButton categoryTwoToggle;
    public ToggleButton artToggle;
    public ToggleButton careToggle;
    public ToggleButton bullyToggle;
    public ToggleButton activityToggle;
    public ToggleButton citizenToggle;
    /**
     * Style id handed to StyleHelper.applyStyle in setupDialog; it is assigned only when the main
     * activity exists, so it can still be null there.
     */
    public Long groupId;
    /**
     * Number of toggles found checked by the last saveSelection; the fallback to defaults there
     * leaves it at 0 even though restoreSelection re-checks toggles.
     */
    public int selectedCount = 0;
    /**
     * Wrapper around the built AlertDialog, whose content and button views setupDialog reads;
     * close() sets it to null after dismissing.
     */
    public LevAlertDialog dialog;
    public TextView errorText;
    /**
     * Member record passed on unchanged to the InviteSection that close() creates.
     */
    public final DatabaseHelper.MemberTable.MemberRecord host;

    public ExtraSection(DatabaseHelper.MemberTable.MemberRecord card, LevActivity_Main.MobilityGroup item)
    {
        // Log prefix for exceptions thrown while the dialog is being built.
        String callId = "Dialog_SelectEmojiCategory".concat(".NEW: ");
        this.context = LocaleHelper.appContext;
        this.context.getResources();
        this.app = (Lev_ThisApplication) this.context.getApplicationContext();
        this.dateUtils = this.app.dateUtils;
        this.mainPage = item;
        this.host = card;
        // The status text refresh and the groupId choice both need the main activity; without it
        // only the dialog is built.
        LevActivity_Main ap = this.app.mainActivity;
        if (ap != null)
        {
            ap.updateStatusText();
            TabPageGroupFragment et = this.mainPage.tabPage;
            // With no TabPageGroupFragment on the page, colorHelper.hslDefaultHue stands in as the id passed
            // to StyleHelper. With no main activity, groupId stays null.
            this.groupId = et != null ? et.themeColour : Long.valueOf(this.app.colorHelper.hslDefaultHue);
        }
        // Errors while building the dialog are logged and swallowed, so construction always
        // returns, possibly with the dialog or toggle fields left unset.
        try
        {
            setupDialog();
        }
        catch (Exception e)
        {
            this.app.logException(callId, e, null);
        }
    }

    /**
     * Leaves the dialog: logs the close action, constructs an InviteSection for the same member
     * and group, then dismisses this dialog.
     */
    public void close()
    {
        String callId = String.format("%s.CloseClick: ", "Dialog_SelectEmojiCategory");
        try
        {
            // The event id is the hash code of callId, so every close logs the same id.
            this.app.logEvent(callId, "action CloseClick", AppLogger.actionLogTag, callId.hashCode());
            new InviteSection(this.host, this.mainPage, null);
            String closeCallId = String.format("%s.Close: ", "Dialog_SelectEmojiCategory");
            try
            {
                // On a second call, dialog is already null; the resulting NullPointerException is
                // caught by the inner catch and logged under closeCallId.
                this.dialog.dismiss();
                this.dialog = null;
                System.gc();
            }
            catch (Exception e)
            {
                this.app.logException(closeCallId, e, null);
            }
        }
        catch (Exception e)
        {
            this.app.logException(callId, e, null);
        }

    }

    /**
     * Builds, shows and fills the dialog, using commit() for preference writes, which is why the
     * ApplySharedPref lint check is suppressed. It must run before restoreSelection or
     * saveSelection, because it assigns every toggle field they read.
     */
    @SuppressLint("ApplySharedPref")
    public final void setupDialog()
    {
        this.context = LocaleHelper.appContext;
        // The title depends on app.isReady: the status-category title when it is set, otherwise
        // the emoji-category title.
        this.title = this.context.getResources().getString(this.app.isReady ? R.string.select_status_category_title : R.string.select_emoji_category_title);
        this.dialog = new LevAlertDialog(this.app.mainActivity, R.layout.dialog_select_emoji_category);
        View content = this.dialog.contentView;
        AlertDialog.Builder builder = this.dialog.builder;
        // Builder parameters are written directly: there is no builder title, and the inflated
        // layout, which has its own title row, becomes the dialog body.
        AlertController.AlertParams P = builder.P;
        P.mTitle = null;
        P.mView = content;
        // All three buttons get null text; the positive and negative listeners do nothing, and
        // only the neutral one acts, by calling close().
        builder.setPositiveButton(null, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        builder.setNegativeButton(null, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        builder.setNeutralButton(null, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                close();
            }
        });
        // The dialog is created and shown before any views are looked up or styled, so the content
        // and button views below are read from the shown dialog.
        this.dialog.dialog = builder.create();
        this.dialog.show();
        LinearLayout llSelectIcon = content.findViewById(R.id.llSelectIcon);
        StyleHelper.applyStyle(this.groupId, this.dialog);

        TextView neutralButton = this.dialog.neutralButton;
        // getCompoundDrawables returns left, top, right and bottom; only the left slot is swapped
        // for colorHelper.leftRoundDrawable, and the other three are put back as they were.
        Drawable negativeLeftRound = this.app.colorHelper.leftRoundDrawable;
        Drawable[] compoundDrawables = neutralButton.getCompoundDrawables();
        neutralButton.setCompoundDrawablesWithIntrinsicBounds(negativeLeftRound, compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
        this.errorText = content.findViewById(R.id.txtError);
        // The error line starts hidden.
        this.errorText.setVisibility(View.GONE);
        ((TextView) content.findViewById(R.id.tvTitleText)).setText(this.title);
        ((LinearLayout) content.findViewById(R.id.llTitleRow)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                ExtraSection.this.close();
            }
        });
        GridLayout gridIcons = content.findViewById(R.id.gridSelectEmojiCategory);

        this.categoryOneToggle = content.findViewById(R.id.tbCategoryEmojiOne);
        this.categoryTwoToggle = content.findViewById(R.id.tbCategoryEmojiTwo);
        this.artToggle = content.findViewById(R.id.tbCategoryEmojiArt);
        this.careToggle = content.findViewById(R.id.tbCategoryEmojiCare);
        this.bullyToggle = content.findViewById(R.id.tbCategoryEmojiBully);
        this.activityToggle = content.findViewById(R.id.tbCategoryEmojiActivity);
        this.citizenToggle = content.findViewById(R.id.tbCategoryEmojiCitizen);

        // Each toggle's tag holds the same prefix that restoreSelection and saveSelection use for
        // that toggle.
        this.categoryOneToggle.setTag(this.app.colorHelper.prefixOne);
        this.categoryTwoToggle.setTag(this.app.colorHelper.prefixTwo);
        this.artToggle.setTag(this.app.colorHelper.prefixArt);
        this.careToggle.setTag(this.app.colorHelper.prefixCare);
        this.bullyToggle.setTag(this.app.colorHelper.prefixBully);
        this.activityToggle.setTag(this.app.colorHelper.prefixActivity);
        this.citizenToggle.setTag(this.app.colorHelper.prefixCitizen);

        // Every toggle saves on click, so the preference matches the toggles right after each tap.
        this.categoryOneToggle.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                ExtraSection.this.saveSelection();

            }
        });
        this.categoryTwoToggle.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                ExtraSection.this.saveSelection();

            }
        });
        this.artToggle.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                ExtraSection.this.saveSelection();

            }
        });
        this.careToggle.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                ExtraSection.this.saveSelection();

            }
        });
        this.bullyToggle.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                ExtraSection.this.saveSelection();

            }
        });
        this.activityToggle.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                ExtraSection.this.saveSelection();

            }
        });
        this.citizenToggle.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                ExtraSection.this.saveSelection();

            }
        });
        // The stored value falls back to emojiPrefixes when the key is missing; a stored empty
        // string is also replaced by the defaults and written back at once.
        String emojiCategories = this.app.getPref("EmojiCategories", this.app.colorHelper.emojiPrefixes);
        if (emojiCategories.length() == 0)
        {
            emojiCategories = this.app.colorHelper.emojiPrefixes;
            this.app.sharedPrefs.edit().putString("EmojiCategories", emojiCategories).commit();
        }
        restoreSelection(emojiCategories);
        // Positive stays enabled and negative disabled; both have no-op listeners.
        this.dialog.positiveButton.setEnabled(true);
        this.dialog.negativeButton.setEnabled(false);
    }

    /**
     * Checks each toggle whose prefix occurs anywhere in selections and unchecks the rest, so the
     * order of prefixes in the string does not matter. Example: a string of prefixArt followed by
     * prefixOne checks the category-one and art toggles and clears the other five.
     */
    public void restoreSelection(String selections)
    {
        this.categoryOneToggle.setChecked(selections.contains(this.app.colorHelper.prefixOne));
        this.categoryTwoToggle.setChecked(selections.contains(this.app.colorHelper.prefixTwo));
        this.artToggle.setChecked(selections.contains(this.app.colorHelper.prefixArt));
        this.careToggle.setChecked(selections.contains(this.app.colorHelper.prefixCare));
        this.bullyToggle.setChecked(selections.contains(this.app.colorHelper.prefixBully));
        this.activityToggle.setChecked(selections.contains(this.app.colorHelper.prefixActivity));
        this.citizenToggle.setChecked(selections.contains(this.app.colorHelper.prefixCitizen));
    }

    /**
     * Rebuilds the stored string from the toggles in a fixed order (one, two, art, care, bully,
     * activity, citizen), whatever order they were tapped in, and counts the checked ones in
     * selectedCount. Example: with art and citizen checked, the string is prefixArt followed by
     * prefixCitizen and selectedCount is 2.
     */
    public void saveSelection()
    {
        this.selectedCount = 0;
        StringBuilder selections = new StringBuilder();
        if(this.categoryOneToggle.isChecked())
        {
            selections.append(this.app.colorHelper.prefixOne);
            this.selectedCount++;
        }
        if(this.categoryTwoToggle.isChecked())
        {
            selections.append(this.app.colorHelper.prefixTwo);
            this.selectedCount++;
        }
        if(this.artToggle.isChecked())
        {
            selections.append(this.app.colorHelper.prefixArt);
            this.selectedCount++;
        }
        if(this.careToggle.isChecked())
        {
            selections.append(this.app.colorHelper.prefixCare);
            this.selectedCount++;
        }
        if(this.bullyToggle.isChecked())
        {
            selections.append(this.app.colorHelper.prefixBully);
            this.selectedCount++;
        }
        if(this.activityToggle.isChecked())
        {
            selections.append(this.app.colorHelper.prefixActivity);
            this.selectedCount++;
        }
        if(this.citizenToggle.isChecked())
        {
            selections.append(this.app.colorHelper.prefixCitizen);
            this.selectedCount++;
        }
        String categories = selections.toString();
        // At least one category must stay selected; fall back to the defaults
        if(categories.length() == 0)
        {
            categories = this.app.colorHelper.emojiPrefixes;
            // Re-checks the toggles so the screen matches the defaults about to be stored.
            restoreSelection(categories);
        }
        // commit() writes synchronously, before the click handler returns.
        this.app.sharedPrefs.edit().putString("EmojiCategories", categories).commit();
    }
}
