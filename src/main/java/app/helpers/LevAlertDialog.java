/*
 * Wraps an appcompat AlertDialog for the app's dialogs. The constructor inflates the given layout
 * and prepares a builder with the LevDialog style. The caller sets builder options and assigns
 * dialog from builder.create(), then show displays it and records its three buttons. applyStyle
 * walks the view tree up from those buttons to pad, colour and size the buttons, icon, title and
 * panels around them. Exceptions inside the methods are caught and logged through the application,
 * not thrown.
 */
package app.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AlertDialog;

import app.database.DateUtils;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedelderlycare.R;

public class LevAlertDialog
    {
    public Lev_ThisApplication application;
    public DateUtils timeFormatter;

    public Context context;
    public Resources resources;

    public View rootView;
    public View titlePanel;
    public TextView titleView;
    public View customPanel;
    public View contentView;
    public ImageView iconView;
    public TextView positiveButton;
    public TextView negativeButton;
    public TextView neutralButton;
    public AlertDialog dialog;
    public AlertDialog.Builder builder;
    public View buttonPanel;
    public View rootPanel;
    public View framePanel;
    /**
     * Pixel sizes that the constructor derives from the display density.
     */
    public int iconSize;
    public int buttonPadding;
    public int mediumPadding;
    public int smallPadding;
    public int framePadding;
    public float textSize;

    /**
     * Set by show only after dialog.show succeeds. applyStyle checks it so the button references
     * exist before styling.
     */
    public boolean shown = false;

    // The same views under the names the dialogs use for them. contentView, builder and
    // application are set by the constructor; the buttons are known once the dialog is shown
    // (positive = save/ok/yes, negative = delete/cancel/no, neutral = close) and the title
    // panel once applyStyle has run.
    public View mainView;
    public View view;
    public AlertDialog.Builder mainDialogBuilder;
    public Lev_ThisApplication owner;
    public TextView saveButton, okButton, yesButton, firstButton, mainPositiveButton;
    public TextView deleteButton, cancelButton, noButton, secondButton, mainNegativeButton, negativeTextButton;
    public TextView closeButton;
    public TextView saveText, deleteText, closeText, titleText;
    public TextView iconLabel;
    public View titleLayout;

    /**
     * The activity supplies the application and is the builder's parent. The content view is
     * inflated from LocaleHelper.appContext.
     */
    public LevAlertDialog(final LocaleActivity localeActivity, @LayoutRes int dialogLayoutResId)
        {
        super();
        String TAG = "Lev_AlertDialog" + "NEW .Lev_AlertDialog: ";

        try
            {
            this.application = (Lev_ThisApplication) localeActivity.getApplicationContext();
            this.timeFormatter = application.dateUtils;
            this.context = LocaleHelper.appContext;
            // Applies AppTheme to the shared app context before inflating, so the layout resolves
            // theme attributes against it.
            this.context.setTheme(R.style.AppTheme);
            this.resources = context.getResources();

            // At density 2.0 this gives smallPadding 8, mediumPadding 16, framePadding 4 and
            // iconSize 96 pixels; buttonPadding equals smallPadding.
            final float density = application.displayMetrics.density;
            smallPadding = (int) (density * 4);
            mediumPadding = (int) (density * 8);
            // setTextSize reads this value as sp.
            textSize = 14.0f;
            buttonPadding = smallPadding;
            framePadding = (int) (density * 2);

            iconSize = (int) (48 * application.displayMetrics.density);

            this.builder = new AlertDialog.Builder(localeActivity, R.style.LevDialog);

            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent, so the layout is not attached until the caller puts it in
            // the builder's view.
            contentView = inflater.inflate(dialogLayoutResId, null);
            mainView = contentView;
            view = contentView;
            mainDialogBuilder = builder;
            owner = application;
            }
        catch (Exception e)
            {
            application.logException(TAG, e, null);
            }
        }

    public void dismiss()
        {
        String TAG = "Lev_AlertDialog" + ".dismiss: ";
        try
            {
            // dialog must already be assigned from builder.create(); otherwise the resulting
            // exception is logged.
            dialog.dismiss();
            }
        catch (Exception e)
            {
            application.logException(TAG, e, null);
            }
        }

    /**
     * A null color leaves the window background as it is; otherwise color is used as an ARGB int.
     */
    public void applyStyle(@ColorInt final Integer color)
        {
        String TAG = "Lev_AlertDialog" + ".setLevAlertDialogStyle: ";

        // Shows the dialog first if needed, because the button references are only set by show.
        if (!shown) this.show();
        try
            {
            positiveButton.setCompoundDrawablePadding(buttonPadding);
            negativeButton.setCompoundDrawablePadding(buttonPadding);
            neutralButton.setCompoundDrawablePadding(buttonPadding);

            // The parent counts follow the appcompat alert layout: the button panel is the
            // buttons' parent, rootPanel is two levels above it, and framePanel five levels above
            // rootPanel. A different nesting throws here, and styling stops at that point.
            buttonPanel = (View) positiveButton.getParent();
            rootPanel = (View) buttonPanel.getParent().getParent();
            framePanel = (View) rootPanel.getParent().getParent().getParent().getParent().getParent();
            buttonPanel.setPadding(mediumPadding, mediumPadding, mediumPadding, mediumPadding);

            // setBackground exists from API 16 (Jelly Bean); older releases use
            // setBackgroundDrawable.
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.JELLY_BEAN)
                {
                positiveButton.setBackground(application.colorHelper.panelPositive);
                negativeButton.setBackground(application.colorHelper.panelNegative);
                neutralButton.setBackground(application.colorHelper.panelNeutral);
                }
            else
                {
                positiveButton.setBackgroundDrawable(application.colorHelper.panelPositive);
                negativeButton.setBackgroundDrawable(application.colorHelper.panelNegative);
                neutralButton.setBackgroundDrawable(application.colorHelper.panelNeutral);
                }

            positiveButton.setAllCaps(false);
            negativeButton.setAllCaps(false);
            neutralButton.setAllCaps(false);

            positiveButton.setTextSize(textSize);
            negativeButton.setTextSize(textSize);
            neutralButton.setTextSize(textSize);

            positiveButton.setTypeface(Typeface.DEFAULT_BOLD);
            negativeButton.setTypeface(Typeface.DEFAULT_BOLD);
            neutralButton.setTypeface(Typeface.DEFAULT_BOLD);

            // Only the negative button gets horizontal margins, of mediumPadding on each side.
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
            p.leftMargin = mediumPadding;
            p.rightMargin = mediumPadding;
            negativeButton.setLayoutParams(p);

            // The window's root view; a non-null color paints the whole dialog background.
            rootView = positiveButton.getRootView();
            if (null != color) rootView.setBackgroundColor(color);

            customPanel = rootView.findViewById(R.id.customPanel);

            iconView = (ImageView) rootView.findViewById(android.R.id.icon);

            // Falls back to android.R.id.title when the appcompat alertTitle id is not found.
            titleView = (TextView) rootView.findViewById(R.id.alertTitle);
            if (titleView == null) titleView = (TextView) rootView.findViewById(android.R.id.title);
            if (sdk >= Build.VERSION_CODES.JELLY_BEAN) iconView.setBackground(application.colorHelper.panelRoundWhite);
            else  iconView.setBackgroundDrawable(application.colorHelper.panelRoundWhite);
            // Replaces the icon's layout params with a square LinearLayout.LayoutParams of
            // iconSize.
            iconView.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
            titleView.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);

            // The title's parent is padded, and the alias fields point at the same title views.
            titlePanel = (View) titleView.getParent();
            titleLayout = titlePanel;
            iconLabel = titleView;
            titleText = titleView;
            View v = (View) titlePanel.getParent();
            titlePanel.setPadding(mediumPadding, mediumPadding, mediumPadding, mediumPadding);
            titleView.setGravity(Gravity.CENTER);

            // customPanel and rootPanel get the same overlay colour.
            customPanel.setBackgroundColor(resources.getColor(R.color.black_overlay11));
            rootPanel.setBackgroundColor(resources.getColor(R.color.black_overlay11));
            framePanel.setPadding(framePadding, framePadding, framePadding, framePadding);
            }
        catch (Exception e)
            {
            application.logException(TAG, e, null);
            }
        }

    public void setTitle(String dialogTitle)
        {
        String TAG = "Lev_AlertDialog" + ".setTitle: ";
        try
            {
            dialog.setTitle(dialogTitle);
            }
        catch (Exception e)
            {
            application.logException(TAG, e, null);
            }
        }

    public void show()
        {
        String TAG = "Lev_AlertDialog" + ".show: ";
        try
            {
            // getButton only returns the buttons once the dialog has been shown, so they are read
            // after show.
            dialog.show();
            shown = true;
            positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            // Fills the alias fields so code using any of these names reaches the same three
            // buttons.
            saveButton = okButton = yesButton = firstButton = mainPositiveButton = positiveButton;
            deleteButton = cancelButton = noButton = secondButton = mainNegativeButton = negativeTextButton = negativeButton;
            closeButton = neutralButton;
            saveText = positiveButton;
            deleteText = negativeButton;
            closeText = neutralButton;
            }
        catch (Exception e)
            {
            application.logException(TAG, e, null);
            }
        }

    /** Closes the dialog. */
    public void close()
        {
        dismiss();
        }

    /** Styles the dialog with the ARGB colour given. */
    public void setColor(int color)
        {
        applyStyle(color);
        }

    /**
     * Same as setColor.
     */
    public void setThemeColour(int color)
        {
        applyStyle(color);
        }
    }
