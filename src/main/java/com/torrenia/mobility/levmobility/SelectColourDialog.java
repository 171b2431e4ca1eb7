/*
 * Lets the user pick a colour for one group page, or for the app theme when no group fragment is
 * given, from a dialog of named and hue-offset toggle swatches plus a hue slider. The constructor
 * seeds the title, key and value from the group or the colour helper and then builds the dialog.
 * buildDialog binds the views, tags each toggle with its colour key and wires the listeners.
 * Swatch clicks and slider moves update the shared hue, colourKey and colourValue fields and
 * recolour the dialog background as a live preview. Saving a group runs SaveTask: its background
 * step sends the key, and its UI-thread result step applies the colour locally, re-renders every
 * group tab page and closes the dialog.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import com.torrenia.mobility.trustedelderlycare.R;
import app.database.AppLogger;
import colors.ColorMath;
import app.helpers.GroupHeaderClickListener;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleHelper;
import app.helpers.StyleHelper;

/**
 * Wraps a LevAlertDialog rather than extending a dialog class. It offers 8 named swatches and 24
 * hue swatches spaced 15 degrees apart (24 x 15 = 360). Colour is chosen by key; a group's save
 * sends only the key to the database.
 */
public class SelectColourDialog
        {
    /**
     * Application object, cast from the locale helper's application context. It supplies the
     * colour helper, database, logger and main activity used throughout.
     */
    public final Lev_ThisApplication app;
    public final AppLogger.RegistrationState settings;
    public Context context;
    public Resources resources;
    
    /**
     * Text for the layout's own title view. The constructor sets it only when the main activity
     * exists.
     */
    public String title;
    /**
     * Colour held as a Long. It is narrowed with (int)(long) when painted, so only its low 32 bits
     * reach the view.
     */
    public Long colourValue;
    /**
     * Key of the selected swatch. It can equal the tag of one toggle. syncToggles compares against
     * it, and SaveTask sends it.
     */
    public String colourKey;
    /**
     * Base hue, added to each hue swatch's offset and driven by the slider. Saturation and
     * lightness are read once from the colour helper in buildDialog, and no control in this class
     * changes them.
     */
    public float hue;
    public float saturation;
    public float lightness;
    
    /**
     * Wrapper that holds the builder, the content and root views and its own button views.
     * buildDialog replaces its inner dialog with the one built here.
     */
    public LevAlertDialog dialog;
    public TextView errorText;
    public TextView promptText;
    public ProgressBar progressBar;
    public TextView titleText;
    public LinearLayout buttonBar;
    public TextView positiveButton;
    public LinearLayout groupColoursLayout;
    /**
     * Hidden in buildDialog but still given a click listener there.
     */
    public TextView groupColoursHeader = null;
    public LinearLayout groupColoursDetail;
    
    /**
     * Named swatches. Each toggle's tag, set in buildDialog, is its colour key.
     */
    public ToggleButton tb_caramel;
    public ToggleButton tb_cocoa;
    public ToggleButton tb_blackcurrant;
    public ToggleButton tb_blueberry;
    public ToggleButton tb_greygrass;
    public ToggleButton tb_olive;
    public ToggleButton tb_peagreen;
    public ToggleButton tb_raspberry;
    
    /**
     * Hue swatches. Each tag is "hsl_" plus the offset in degrees, so tb_hsl45 carries "hsl_45".
     */
    public ToggleButton tb_hsl0;
    public ToggleButton tb_hsl15;
    public ToggleButton tb_hsl30;
    public ToggleButton tb_hsl45;
    public ToggleButton tb_hsl60;
    public ToggleButton tb_hsl75;
    public ToggleButton tb_hsl90;
    public ToggleButton tb_hsl105;
    public ToggleButton tb_hsl120;
    public ToggleButton tb_hsl135;
    public ToggleButton tb_hsl150;
    public ToggleButton tb_hsl165;
    public ToggleButton tb_hsl180;
    public ToggleButton tb_hsl195;
    public ToggleButton tb_hsl210;
    public ToggleButton tb_hsl225;
    public ToggleButton tb_hsl240;
    public ToggleButton tb_hsl255;
    public ToggleButton tb_hsl270;
    public ToggleButton tb_hsl285;
    public ToggleButton tb_hsl300;
    public ToggleButton tb_hsl315;
    public ToggleButton tb_hsl330;
    public ToggleButton tb_hsl345;
    
    /**
     * Backgrounds behind the hue toggles. refreshPreview repaints each one at the current hue plus
     * its offset.
     */
    public LinearLayout ll_hsl0;
    public LinearLayout ll_hsl15;
    public LinearLayout ll_hsl30;
    public LinearLayout ll_hsl45;
    public LinearLayout ll_hsl60;
    public LinearLayout ll_hsl75;
    public LinearLayout ll_hsl90;
    public LinearLayout ll_hsl105;
    public LinearLayout ll_hsl120;
    public LinearLayout ll_hsl135;
    public LinearLayout ll_hsl150;
    public LinearLayout ll_hsl165;
    public LinearLayout ll_hsl180;
    public LinearLayout ll_hsl195;
    public LinearLayout ll_hsl210;
    public LinearLayout ll_hsl225;
    public LinearLayout ll_hsl240;
    public LinearLayout ll_hsl255;
    public LinearLayout ll_hsl270;
    public LinearLayout ll_hsl285;
    public LinearLayout ll_hsl300;
    public LinearLayout ll_hsl315;
    public LinearLayout ll_hsl330;
    public LinearLayout ll_hsl345;
    
    public LinearLayout advancedControls;
    /**
     * Its progress becomes hue unchanged; a progress of 120 gives a hue of 120f.
     */
    public SeekBar seekHue;
    
    // sync to database
    public TabPageGroupFragment tpGroup;
    /**
     * Created in the constructor from the app's connection flags. SaveTask opens and closes it
     * once for each save.
     */
    public LevDbSync dbService = null;
    /**
     * True while SaveTask's background step runs. A save started meanwhile returns the
     * save-in-progress message instead of sending anything.
     */
    public boolean dbSaving = false;

    /**
     * buildDialog shows the title and styles the dialog from colourValue, so the order here
     * matters: title, colourKey and colourValue must be filled before it runs. When mainActivity
     * is null these three stay null.
     */
    public SelectColourDialog(TabPageGroupFragment group, String t, String c)
        {
        // Label for logException, giving "Dialog_SelectColour.NEW: ".
        String fn = "Dialog_SelectColour";
        String fs = ".NEW: ";
        fn = fn.concat(fs);
        
        context = LocaleHelper.appContext;
        resources = context.getResources();
        
        Context appContext = context.getApplicationContext();
        app = (Lev_ThisApplication) appContext;
        settings = app.settings;
        
        tpGroup = group;

        // The dialog is built on app.mainActivity, so setup begins only when it exists.
        // prepareForDialog runs before anything is built.
        if (app.mainActivity != null)
            {
            app.mainActivity.prepareForDialog();
            
            if (tpGroup != null)
                {
                title = resources.getString(R.string.dialog_colour_select_group_colour);
                }
            else
                {
                title = resources.getString(R.string.dialog_colour_select_colour_theme);
                }
            
            if (tpGroup != null)
                {
                // Group mode starts from the group's stored key and colour. Theme mode starts from
                // the helper's default HSL name, with the default hue number itself, cast to long,
                // as the value.
                colourKey = tpGroup.groupColorName;
                colourValue = tpGroup.themeColour;
                }
            else
                {
                colourKey = app.colorHelper.defaultHslName;
                colourValue = (long) app.colorHelper.hslDefaultHue;
                }
            }
        
        // Any exception from creating the sync service or building the dialog is caught and logged
        // here. The dialog may then be only partly set up.
        try
            {
            // Initialize dbService
            dbService = new LevDbSync(app.connectionFlags, app);
    
            buildDialog();
            }
        catch (Exception ex)
            {
            app.logException(fn, ex, null);
            }
        }
    
    /**
     * Every close path goes through here: title row, negative and neutral buttons, theme save and
     * successful group save. It redraws the group page first so the current key shows, then
     * dismisses. In theme mode it only dismisses.
     */
    public void closeDialog()
        {
        String fs = "CloseClick: ";
        // Log label "Dialog_SelectColour.CloseClick: ". The other methods build their labels the
        // same way.
        String fn = String.format("%s.%s", "Dialog_SelectColour", fs);
        try
            {
            if (tpGroup != null)
                {
                tpGroup.redrawThisGroupPage(true);
                }
            
            dialog.dismiss();
            }
        catch (Exception ex)
            {
            app.logException(fn, ex, null);
            }
        }

    public void saveColour()
        {
        String fs = "SaveClick: ";
        String fn = String.format("%s.%s", "Dialog_SelectColour", fs);
        try
            {
            // Logs the action, using the label's hash code as its id.
            app.logAction(fn, "action SaveClick", Lev_ThisApplication.logTypeAction, fn.hashCode());
            // Theme mode has no group to send: its hue, saturation and lightness are stored on
            // this device, as a group save stores them, and the dialog closes.
            if (tpGroup == null)
                {
                applyGroupColour(true);
                closeDialog();
                return;
                }
            
            // Initialize and execute the DB query
            new SaveTask().execute("");
            }
        catch (Exception ex)
            {
            app.logException(fn, ex, null);
            }
        }
    
    public void refreshPreview()
        {
        // Each hue swatch is painted at hue plus its offset. With the slider at 100, ll_hsl30 gets
        // 130 and ll_hsl300 gets 400; the sum goes to hslToColor unreduced.
        ll_hsl0.setBackgroundColor(hslColour(0));
        ll_hsl15.setBackgroundColor(hslColour(15));
        ll_hsl30.setBackgroundColor(hslColour(30));
        ll_hsl45.setBackgroundColor(hslColour(45));
        ll_hsl60.setBackgroundColor(hslColour(60));
        ll_hsl75.setBackgroundColor(hslColour(75));
        ll_hsl90.setBackgroundColor(hslColour(90));
        ll_hsl105.setBackgroundColor(hslColour(105));
        ll_hsl120.setBackgroundColor(hslColour(120));
        ll_hsl135.setBackgroundColor(hslColour(135));
        ll_hsl150.setBackgroundColor(hslColour(150));
        ll_hsl165.setBackgroundColor(hslColour(165));
        ll_hsl180.setBackgroundColor(hslColour(180));
        ll_hsl195.setBackgroundColor(hslColour(195));
        ll_hsl210.setBackgroundColor(hslColour(210));
        ll_hsl225.setBackgroundColor(hslColour(225));
        ll_hsl240.setBackgroundColor(hslColour(240));
        ll_hsl255.setBackgroundColor(hslColour(255));
        ll_hsl270.setBackgroundColor(hslColour(270));
        ll_hsl285.setBackgroundColor(hslColour(285));
        ll_hsl300.setBackgroundColor(hslColour(300));
        ll_hsl315.setBackgroundColor(hslColour(315));
        ll_hsl330.setBackgroundColor(hslColour(330));
        ll_hsl345.setBackgroundColor(hslColour(345));
    
        // The live background comes from the helper's colour for the key at the current HSL
        // values. A null result falls back to greygrass, and intValue keeps the low 32 bits.
        Long liveColour = app.colorHelper.getColorId(colourKey, hue, saturation, lightness);
        dialog.rootView.setBackgroundColor(liveColour != null ? liveColour.intValue() : app.colorHelper.greygrassColor);
        // Asks the swatch area to redraw after its backgrounds change.
        groupColoursDetail.invalidate();
        }
    
    /**
     * Commits the current selection in several steps. It pushes the HSL values to the helper and
     * resolves the key by name alone, unlike swatch clicks, which also pass HSL. It then repaints.
     * With updateDb and a group present, it also writes the key to the fragment and to both local
     * tables.
     */
    public void applyGroupColour(boolean updateDb)
        {
        String fs = "setGroupColour: ";
        String fn = String.format("%s.%s", "Dialog_SelectColour", fs);
        try
            {
            // Copies the dialog's hue, saturation and lightness into the shared colour helper.
            // buildDialog reads its starting values from these on the next open.
            app.colorHelper.setHslValues(
                    hue,
                    saturation,
                    lightness
            );
    
            // A null key falls back to the helper's default HSL name before the lookup.
            if (colourKey == null)
                {
                colourKey = app.colorHelper.defaultHslName;
                }
    
            // An unknown name gives null. The fallback then switches key, value and toggles
            // together to greygrass, so the UI matches what is applied.
            colourValue = app.colorHelper.getColorIdFromName(colourKey);
            if (colourValue == null)
                {
                colourKey = "greygrass";
                colourValue = (long) app.colorHelper.greygrassColor;
                tb_greygrass.setChecked(true);
                syncToggles();
                }
            
            // (long) unboxes the Long, and (int) keeps its low 32 bits as the colour int.
            dialog.rootView.setBackgroundColor((int) (long) colourValue);
            
            // Theme mode, where tpGroup is null, stops here even when updateDb is true.
            if (updateDb && (tpGroup != null))
                {
                // These are updated in order: fragment fields, render, the two tables keyed by the
                // group id, then the cached row's colourName. Afterwards all of them hold the same
                // key.
                tpGroup.groupColorName = colourKey;
                tpGroup.themeColour = colourValue;
                tpGroup.renderGroupColour(tpGroup);
    
                app.database.groupTable.setColour(tpGroup.groupInfo.groupId, tpGroup.groupColorName);
                app.database.gotoTable.setColour(tpGroup.groupInfo.groupId, tpGroup.groupColorName);
                tpGroup.groupInfo.groupRow.colourName = tpGroup.groupColorName;
                }
            }
        catch (Exception ex)
            {
            app.logException(fn, ex, null);
            }
        }

    /**
     * Builds, shows and then wires the dialog, so it needs the constructor to have set title and
     * colourValue. Views are looked up after show. The ll_ views and groupColoursDetail are found
     * before refreshPreview, tags are set before syncToggles, and the slider's progress is set
     * before its listener is attached.
     */
    public void buildDialog()
        {
        context = LocaleHelper.appContext;
        resources = context.getResources();
        String t = title;

        // The starting HSL values come from the colour helper, not from the group.
        hue = app.colorHelper.hslHue;
        saturation = app.colorHelper.hslSat;
        lightness = app.colorHelper.hslLight;
        
        // Create the dialog
        dialog = new LevAlertDialog(app.mainActivity, R.layout.dialog_select_colour);

        // Get the root view of the dialog and set its properties
        View rootView = dialog.contentView;
        AlertDialog.Builder builder = dialog.builder;
        // Clearing the builder's title and setting the content view lets the layout's title row
        // take the place of the standard title.
        AlertController.AlertParams params = builder.P;
        params.mTitle = null;
        params.mView = rootView;
        // No positive action is attached here. Negative and neutral both go through closeDialog,
        // so in group mode either one ends in a page redraw.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, new DialogInterface.OnClickListener()
            {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
                {
                closeDialog();
                }
            });
        builder.setNeutralButton(null, new DialogInterface.OnClickListener()
            {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
                {
                closeDialog();
                }
            });
        // The dialog is created from the configured builder and shown before any view lookups.
        dialog.dialog = builder.create();
        dialog.show();

        // Apply colour scheme
        LinearLayout llSelectColour = rootView.findViewById(R.id.llSelectColour);
        // Styled from the starting colourValue. In theme mode that value is the default hue number
        // cast to long.
        StyleHelper.applyStyle(colourValue, dialog);
        
        // The wrapper's positive button saves without hiding the button bar, unlike the layout's
        // button below.
        dialog.positiveButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                saveColour();
                }
            });
        
        // Initialize the dialog components
        errorText = rootView.findViewById(R.id.txtError);
        // Error text, prompt and progress bar stay hidden until SaveTask shows them.
        errorText.setVisibility(View.GONE);
        
        promptText = rootView.findViewById(R.id.txtPrompt);
        promptText.setVisibility(View.GONE);
        
        progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
    
    
        // Initialize the title components
        titleText = rootView.findViewById(R.id.tvTitleText);
        // A null title shows as empty text.
        titleText.setText(t);
        
        LinearLayout titleRow = rootView.findViewById(R.id.llTitleRow);
        // Tapping the title row closes the dialog without saving.
        titleRow.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                closeDialog();
                }
            });
        
        
        // Initialize the button bar components
        buttonBar = rootView.findViewById(R.id.llButtonBar);
        buttonBar.setVisibility(View.VISIBLE);
        
        positiveButton = rootView.findViewById(R.id.tvDialogPositive);
        positiveButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                // The bar is hidden before saving. In group mode SaveTask keeps it hidden on every
                // outcome. In theme mode the dialog closes.
                buttonBar.setVisibility(View.GONE);
                saveColour();
                }
            });

        positiveButton.setVisibility(View.VISIBLE);
        
        String fs = "renderColourButtons: ";
        String fn = String.format("%s.%s", "Dialog_SelectColour", fs);
        try
            {
            // If a lookup below throws, it is logged under the "renderColourButtons" label, and
            // the rest of the setup in this block is skipped.
            groupColoursLayout = rootView.findViewById(R.id.llGroupColours);
            groupColoursDetail = rootView.findViewById(R.id.llGroupColoursDetail);
            groupColoursDetail.setVisibility(View.VISIBLE);
            
            groupColoursHeader = rootView.findViewById(R.id.txtGroupColoursHeader);
            groupColoursHeader.setVisibility(View.GONE);
    
            // The listener receives this dialog and the log label, although the header itself is
            // hidden.
            groupColoursHeader.setOnClickListener(new GroupHeaderClickListener(this, fn));
            
            tb_caramel = rootView.findViewById(R.id.tb_caramel);
            tb_cocoa = rootView.findViewById(R.id.tb_cocoa);
            tb_blackcurrant = rootView.findViewById(R.id.tb_blackcurrant);
            tb_blueberry = rootView.findViewById(R.id.tb_blueberry);
            tb_greygrass = rootView.findViewById(R.id.tb_greygrass);
            tb_olive = rootView.findViewById(R.id.tb_olive);
            tb_peagreen = rootView.findViewById(R.id.tb_peagreen);
            tb_raspberry = rootView.findViewById(R.id.tb_raspberry);
            
            // These must be assigned before refreshPreview, which paints them.
            ll_hsl0 = rootView.findViewById(R.id.ll_hsl_0);
            ll_hsl15 = rootView.findViewById(R.id.ll_hsl_15);
            ll_hsl30 = rootView.findViewById(R.id.ll_hsl_30);
            ll_hsl45 = rootView.findViewById(R.id.ll_hsl_45);
            ll_hsl60 = rootView.findViewById(R.id.ll_hsl_60);
            ll_hsl75 = rootView.findViewById(R.id.ll_hsl_75);
            ll_hsl90 = rootView.findViewById(R.id.ll_hsl_90);
            ll_hsl105 = rootView.findViewById(R.id.ll_hsl_105);
            ll_hsl120 = rootView.findViewById(R.id.ll_hsl_120);
            ll_hsl135 = rootView.findViewById(R.id.ll_hsl_135);
            ll_hsl150 = rootView.findViewById(R.id.ll_hsl_150);
            ll_hsl165 = rootView.findViewById(R.id.ll_hsl_165);
            ll_hsl180 = rootView.findViewById(R.id.ll_hsl_180);
            ll_hsl195 = rootView.findViewById(R.id.ll_hsl_195);
            ll_hsl210 = rootView.findViewById(R.id.ll_hsl_210);
            ll_hsl225 = rootView.findViewById(R.id.ll_hsl_225);
            ll_hsl240 = rootView.findViewById(R.id.ll_hsl_240);
            ll_hsl255 = rootView.findViewById(R.id.ll_hsl_255);
            ll_hsl270 = rootView.findViewById(R.id.ll_hsl_270);
            ll_hsl285 = rootView.findViewById(R.id.ll_hsl_285);
            ll_hsl300 = rootView.findViewById(R.id.ll_hsl_300);
            ll_hsl315 = rootView.findViewById(R.id.ll_hsl_315);
            ll_hsl330 = rootView.findViewById(R.id.ll_hsl_330);
            ll_hsl345 = rootView.findViewById(R.id.ll_hsl_345);
            
            // refreshPreview also uses dialog.rootView and groupColoursDetail, both set by now. It
            // only touches backgrounds, so it runs before the hue toggles are looked up.
            refreshPreview();
            
            
            tb_hsl0 = rootView.findViewById(R.id.tb_hsl_0);
            tb_hsl15 = rootView.findViewById(R.id.tb_hsl_15);
            tb_hsl30 = rootView.findViewById(R.id.tb_hsl_30);
            tb_hsl45 = rootView.findViewById(R.id.tb_hsl_45);
            tb_hsl60 = rootView.findViewById(R.id.tb_hsl_60);
            tb_hsl75 = rootView.findViewById(R.id.tb_hsl_75);
            tb_hsl90 = rootView.findViewById(R.id.tb_hsl_90);
            tb_hsl105 = rootView.findViewById(R.id.tb_hsl_105);
            tb_hsl120 = rootView.findViewById(R.id.tb_hsl_120);
            tb_hsl135 = rootView.findViewById(R.id.tb_hsl_135);
            tb_hsl150 = rootView.findViewById(R.id.tb_hsl_150);
            tb_hsl165 = rootView.findViewById(R.id.tb_hsl_165);
            tb_hsl180 = rootView.findViewById(R.id.tb_hsl_180);
            tb_hsl195 = rootView.findViewById(R.id.tb_hsl_195);
            tb_hsl210 = rootView.findViewById(R.id.tb_hsl_210);
            tb_hsl225 = rootView.findViewById(R.id.tb_hsl_225);
            tb_hsl240 = rootView.findViewById(R.id.tb_hsl_240);
            tb_hsl255 = rootView.findViewById(R.id.tb_hsl_255);
            tb_hsl270 = rootView.findViewById(R.id.tb_hsl_270);
            tb_hsl285 = rootView.findViewById(R.id.tb_hsl_285);
            tb_hsl300 = rootView.findViewById(R.id.tb_hsl_300);
            tb_hsl315 = rootView.findViewById(R.id.tb_hsl_315);
            tb_hsl330 = rootView.findViewById(R.id.tb_hsl_330);
            tb_hsl345 = rootView.findViewById(R.id.tb_hsl_345);

            
            // Tags are the colour keys. swatchClickListener copies a tag into colourKey and
            // SaveTask sends it, so renaming a tag changes the stored value.
            tb_caramel.setTag("caramel");
            tb_cocoa.setTag("cocoa");
            tb_blackcurrant.setTag("blackcurrant");
            tb_blueberry.setTag("blueberry");
            tb_greygrass.setTag("greygrass");
            tb_olive.setTag("olive");
            tb_peagreen.setTag("peagreen");
            tb_raspberry.setTag("raspberry");
            
            // Each hue tag is "hsl_" plus the same offset that the matching ll_ background uses.
            tb_hsl0.setTag("hsl_0");
            tb_hsl15.setTag("hsl_15");
            tb_hsl30.setTag("hsl_30");
            tb_hsl45.setTag("hsl_45");
            tb_hsl60.setTag("hsl_60");
            tb_hsl75.setTag("hsl_75");
            tb_hsl90.setTag("hsl_90");
            tb_hsl105.setTag("hsl_105");
            tb_hsl120.setTag("hsl_120");
            tb_hsl135.setTag("hsl_135");
            tb_hsl150.setTag("hsl_150");
            tb_hsl165.setTag("hsl_165");
            tb_hsl180.setTag("hsl_180");
            tb_hsl195.setTag("hsl_195");
            tb_hsl210.setTag("hsl_210");
            tb_hsl225.setTag("hsl_225");
            tb_hsl240.setTag("hsl_240");
            tb_hsl255.setTag("hsl_255");
            tb_hsl270.setTag("hsl_270");
            tb_hsl285.setTag("hsl_285");
            tb_hsl300.setTag("hsl_300");
            tb_hsl315.setTag("hsl_315");
            tb_hsl330.setTag("hsl_330");
            tb_hsl345.setTag("hsl_345");

            // Runs once tags exist. It checks the toggle whose tag equals colourKey and leaves
            // every toggle unchecked if no tag matches.
            syncToggles();
            

            
            // One shared listener serves all 32 toggles.
            tb_caramel.setOnClickListener(swatchClickListener);
            tb_cocoa.setOnClickListener(swatchClickListener);
            tb_blackcurrant.setOnClickListener(swatchClickListener);
            tb_blueberry.setOnClickListener(swatchClickListener);
            tb_greygrass.setOnClickListener(swatchClickListener);
            tb_olive.setOnClickListener(swatchClickListener);
            tb_peagreen.setOnClickListener(swatchClickListener);
            tb_raspberry.setOnClickListener(swatchClickListener);
            
            tb_hsl0.setOnClickListener(swatchClickListener);
            tb_hsl15.setOnClickListener(swatchClickListener);
            tb_hsl30.setOnClickListener(swatchClickListener);
            tb_hsl45.setOnClickListener(swatchClickListener);
            tb_hsl60.setOnClickListener(swatchClickListener);
            tb_hsl75.setOnClickListener(swatchClickListener);
            tb_hsl90.setOnClickListener(swatchClickListener);
            tb_hsl105.setOnClickListener(swatchClickListener);
            tb_hsl120.setOnClickListener(swatchClickListener);
            tb_hsl135.setOnClickListener(swatchClickListener);
            tb_hsl150.setOnClickListener(swatchClickListener);
            tb_hsl165.setOnClickListener(swatchClickListener);
            tb_hsl180.setOnClickListener(swatchClickListener);
            tb_hsl195.setOnClickListener(swatchClickListener);
            tb_hsl210.setOnClickListener(swatchClickListener);
            tb_hsl225.setOnClickListener(swatchClickListener);
            tb_hsl240.setOnClickListener(swatchClickListener);
            tb_hsl255.setOnClickListener(swatchClickListener);
            tb_hsl270.setOnClickListener(swatchClickListener);
            tb_hsl285.setOnClickListener(swatchClickListener);
            tb_hsl300.setOnClickListener(swatchClickListener);
            tb_hsl315.setOnClickListener(swatchClickListener);
            tb_hsl330.setOnClickListener(swatchClickListener);
            tb_hsl345.setOnClickListener(swatchClickListener);
    
    
            advancedControls = rootView.findViewById(R.id.llAdvancedColourControls);
            // Shown while choosing. SaveTask hides it once a save starts.
            advancedControls.setVisibility(View.VISIBLE);
            
            seekHue = rootView.findViewById(R.id.sbColourHueAdjust);
            // The float hue is truncated, so 212.7 becomes 212. The progress is set before the
            // listener is attached, so this initial value does not trigger refreshPreview.
            seekHue.setProgress((int) hue);
            seekHue.setOnSeekBarChangeListener(hueChangeListener);
            }
        catch (Exception ex)
            {
            app.logException(fn, ex, null);
            }
        }
    
    
    /**
     * Changes only hue and the preview. colourKey and colourValue stay as they are, so a group
     * save sends the key, and the new hue reaches the helper through applyGroupColour.
     */
    public final SeekBar.OnSeekBarChangeListener hueChangeListener = new SeekBar.OnSeekBarChangeListener()
        {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            String fn = "Dialog_SelectColour";
            String fs = "sbColourHueAdjust_OnSeekBarChangeListener.onProgressChanged: ";
            fn = fn.concat(fs);
            // The int progress widens to float; 90 becomes 90.0f. fromUser is not checked, so
            // programmatic progress changes repaint too.
            hue = (float) progress;
            refreshPreview();
            }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
            {
            }
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
            {
            // Repaints once more when the thumb is released.
            refreshPreview();
            }
        };
    
    // Colour at the given hue offset from the current hue, saturation and lightness
    public final int hslColour(int huePoint)
        {
        // hslToColor receives the array {hue + offset, saturation, lightness}.
        return ColorMath.hslToColor(new float[]{huePoint + hue, saturation, lightness});
        }
    
    
    /**
     * colourKey must be non-null because equals is called on it, and the tags must already be set.
     * Each toggle is checked only when its tag equals the key, and unchecked otherwise.
     */
    public void syncToggles()
        {
        // getTag returns Object, hence the String cast before the comparison.
        tb_caramel.setChecked(colourKey.equals((String) tb_caramel.getTag()));
        tb_cocoa.setChecked(colourKey.equals((String) tb_cocoa.getTag()));
        tb_blackcurrant.setChecked(colourKey.equals((String) tb_blackcurrant.getTag()));
        tb_blueberry.setChecked(colourKey.equals((String) tb_blueberry.getTag()));
        tb_raspberry.setChecked(colourKey.equals((String) tb_raspberry.getTag()));
        tb_peagreen.setChecked(colourKey.equals((String) tb_peagreen.getTag()));
        tb_olive.setChecked(colourKey.equals((String) tb_olive.getTag()));
        tb_greygrass.setChecked(colourKey.equals((String) tb_greygrass.getTag()));
        
        tb_hsl0.setChecked(colourKey.equals((String) tb_hsl0.getTag()));
        tb_hsl15.setChecked(colourKey.equals((String) tb_hsl15.getTag()));
        tb_hsl30.setChecked(colourKey.equals((String) tb_hsl30.getTag()));
        tb_hsl45.setChecked(colourKey.equals((String) tb_hsl45.getTag()));
        tb_hsl60.setChecked(colourKey.equals((String) tb_hsl60.getTag()));
        tb_hsl75.setChecked(colourKey.equals((String) tb_hsl75.getTag()));
        tb_hsl90.setChecked(colourKey.equals((String) tb_hsl90.getTag()));
        tb_hsl105.setChecked(colourKey.equals((String) tb_hsl105.getTag()));
        tb_hsl120.setChecked(colourKey.equals((String) tb_hsl120.getTag()));
        tb_hsl135.setChecked(colourKey.equals((String) tb_hsl135.getTag()));
        tb_hsl150.setChecked(colourKey.equals((String) tb_hsl150.getTag()));
        tb_hsl165.setChecked(colourKey.equals((String) tb_hsl165.getTag()));
        tb_hsl180.setChecked(colourKey.equals((String) tb_hsl180.getTag()));
        tb_hsl195.setChecked(colourKey.equals((String) tb_hsl195.getTag()));
        tb_hsl210.setChecked(colourKey.equals((String) tb_hsl210.getTag()));
        tb_hsl225.setChecked(colourKey.equals((String) tb_hsl225.getTag()));
        tb_hsl240.setChecked(colourKey.equals((String) tb_hsl240.getTag()));
        tb_hsl255.setChecked(colourKey.equals((String) tb_hsl255.getTag()));
        tb_hsl270.setChecked(colourKey.equals((String) tb_hsl270.getTag()));
        tb_hsl285.setChecked(colourKey.equals((String) tb_hsl285.getTag()));
        tb_hsl300.setChecked(colourKey.equals((String) tb_hsl300.getTag()));
        tb_hsl315.setChecked(colourKey.equals((String) tb_hsl315.getTag()));
        tb_hsl330.setChecked(colourKey.equals((String) tb_hsl330.getTag()));
        tb_hsl345.setChecked(colourKey.equals((String) tb_hsl345.getTag()));
        }
    
    /**
     * A ToggleButton flips its own state before onClick runs, so clicking the already-checked
     * swatch would uncheck it. Clearing all 32 and then checking the clicked one keeps the clicked
     * swatch checked.
     */
    public final View.OnClickListener swatchClickListener = new View.OnClickListener()
        {
        public void onClick(View v)
            {
            tb_caramel.setChecked(false);
            tb_cocoa.setChecked(false);
            tb_blackcurrant.setChecked(false);
            tb_blueberry.setChecked(false);
            tb_greygrass.setChecked(false);
            tb_olive.setChecked(false);
            tb_peagreen.setChecked(false);
            tb_raspberry.setChecked(false);
            
            tb_hsl0.setChecked(false);
            tb_hsl15.setChecked(false);
            tb_hsl30.setChecked(false);
            tb_hsl45.setChecked(false);
            tb_hsl60.setChecked(false);
            tb_hsl75.setChecked(false);
            tb_hsl90.setChecked(false);
            tb_hsl105.setChecked(false);
            tb_hsl120.setChecked(false);
            tb_hsl135.setChecked(false);
            tb_hsl150.setChecked(false);
            tb_hsl165.setChecked(false);
            tb_hsl180.setChecked(false);
            tb_hsl195.setChecked(false);
            tb_hsl210.setChecked(false);
            tb_hsl225.setChecked(false);
            tb_hsl240.setChecked(false);
            tb_hsl255.setChecked(false);
            tb_hsl270.setChecked(false);
            tb_hsl285.setChecked(false);
            tb_hsl300.setChecked(false);
            tb_hsl315.setChecked(false);
            tb_hsl330.setChecked(false);
            tb_hsl345.setChecked(false);
            
            ((ToggleButton) v).setChecked(true);

            // The clicked toggle's tag becomes the selected key.
            colourKey = ((String) ((ToggleButton) v).getTag());
            
            if (colourKey == null)
                {
                colourKey = app.colorHelper.defaultHslName;
                }
            
            // Resolves the colour from the key together with the current HSL, unlike
            // applyGroupColour's lookup by name alone. A null result falls back to greygrass.
            colourValue = app.colorHelper.getColorId(colourKey, hue, saturation, lightness);
            if (colourValue == null)
                {
                colourKey = "greygrass";
                colourValue = (long) app.colorHelper.greygrassColor;
                tb_greygrass.setChecked(true);
                syncToggles();
                }
            
            // Preview only. Nothing is stored until a save button is pressed.
            dialog.rootView.setBackgroundColor((int) (long) colourValue);
            }
        };
    
    /********************************************************************
     * Saves the selected group colour to the database in the background.
     * The task result is an error message, or null on success.
     *******************************************************************/
    public class SaveTask extends AsyncTask<String, String, String>
        {
        /**
         * Set in the background step and read by onPostExecute. A null result or an exception
         * already turns into an error message, so onPostExecute reads it only when error is null.
         */
        public DbTmmService.CallResult callResult;

        @Override
        public String doInBackground(String... params)
            {
            String error = null;
            String fs = "DB_SaveTask.doInBackground: ";
            String fn = String.format("%s.%s", "Dialog_SelectColour", fs);
            try
                {
                // This path returns the message without opening the service.
                if (dbSaving == true)
                    {
                    error = resources.getString(R.string.toast_save_in_progress);
                    }
                else
                    {
                    dbSaving = true;

                    // A failed open returns the no-network message, and nothing is sent.
                    if (dbService.open(fn) == false)
                        {
                        error = resources.getString(R.string.toast_no_network);
                        }
                    else
                        {
                        // Needs a group: the group id comes from tpGroup, and the key, not
                        // colourValue, is what gets sent.
                        Long groupId = tpGroup.groupInfo.groupId;

                        // A null result becomes the database-problem message. A non-null result
                        // has its code judged in onPostExecute.
                        callResult = dbService.updateGroupColour(groupId, colourKey);
                        if (callResult == null)
                            {
                            error = resources.getString(R.string.toast_problem_database);
                            }
                        }
                    }
                }
            catch (Exception ex)
                {
                error = resources.getString(R.string.toast_problem_network);
                app.logException(fn, ex, null);
                }
            finally
                {
                // Runs on every path, including after an exception.
                dbService.close(fn);
                }

            // The flag is cleared after the service is closed, just before the error goes to
            // onPostExecute.
            dbSaving = false;
            return error;
            }

        @Override
        public void onPreExecute()
            {
            String fs = "DB_SaveTask.onPreExecute: ";
            String fn = String.format("%s.%s", "Dialog_SelectColour", fs);
            try
                {
                groupColoursLayout.setVisibility(View.GONE);
                advancedControls.setVisibility(View.GONE);

                dialog.positiveButton.setVisibility(View.GONE);
                buttonBar.setVisibility(View.GONE);

                String statusText = resources.getString(R.string.toast_saving);

                progressBar.setVisibility(View.VISIBLE);
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(statusText);

                // The hint is set to the save button's text. onPostExecute uses it as a prefix:
                // with hint H and error E, the error line reads "H: E".
                errorText.setHint(resources.getString(R.string.btn_save));
                }
            catch (Exception ex)
                {
                app.logException(fn, ex, null);
                }
            }

        @Override
        public void onPostExecute(String error)
            {
            String fs = "DB_SaveTask.onPostExecute: ";
            String fn = String.format("%s.%s", "Dialog_SelectColour", fs);
            try
                {
                progressBar.setVisibility(View.GONE);
                promptText.setVisibility(View.GONE);
                // Controls stay hidden on every outcome. On failure the dialog stays open showing
                // only the message, and the title row still closes it.
                groupColoursLayout.setVisibility(View.GONE);
                advancedControls.setVisibility(View.GONE);
                
                dialog.positiveButton.setVisibility(View.GONE);
                dialog.negativeButton.setVisibility(View.GONE);
                
                buttonBar.setVisibility(View.GONE);

                if (error != null)
                    {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setTextColor(app.colorHelper.errorRedColor);
                    CharSequence hint = errorText.getHint();
                    String errorHint = hint != null ? hint.toString() : "";
                    errorText.setText(errorHint.concat(": ").concat(error));
                    }
                else if (callResult.code <= 0)
                    {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setTextColor(app.colorHelper.errorRedColor);
                    CharSequence hint = errorText.getHint();
                    String errorHint = hint != null ? hint.toString() : "";
                    errorText.setText(errorHint.concat(": ").concat(callResult.text));
                    }
                else
                    {
                    // On success the line is green and reads the hint, a space, then the OK text.
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setTextColor(app.colorHelper.green1Color);
                    CharSequence hint = errorText.getHint();
                    String errorHint = hint != null ? hint.toString() : "";
                    errorText.setText(errorHint.concat(" ").concat(resources.getString(R.string.btn_ok)));

                    dialog.neutralButton.setText(resources.getString(R.string.btn_close));
                    
                    // The fragment and local tables are changed only after the remote save reports
                    // success.
                    applyGroupColour(true);

                    // Update renderGroupColour for all tab pages
                    LevActivity_Main main = app.mainActivity;
                    int groupSize = main.groups.size();
                    for (int ix = 0; ix < groupSize; ix++)
                        {
                        TabPageGroupFragment tpGroup = main.groups.get(ix).tabPage;
                        tpGroup.renderGroupColour(tpGroup);
                        }

                    // Update the stored group colour and refresh the group views
                    tpGroup.groupInfo.groupRow.colourName = tpGroup.groupColorName;
                    // Redraws the saved group's page and refreshes its cache entry and map overlay
                    // with the new colour.
                    tpGroup.groupInfo.tabPage.redrawThisGroupPage(true);
                    tpGroup.groupInfo.cacheEntry.refresh(tpGroup.groupInfo, false);
                    tpGroup.groupInfo.mapOverlay.refresh(tpGroup.groupInfo, false);
                    
                    // The dialog's title text goes in as the first argument and the success line
                    // as the message. getCompoundDrawables()[0] is the title view's left drawable.
                    String groupName = titleText.getText().toString();
                    String message = errorText.getText().toString();
                    
                    new ConfirmDialog2(
                            groupName, null, null, message, null, null, null, titleText.getCompoundDrawables()[0],
                            null, null, null, app.mainActivity, colourValue
                    );
                    
                    // closeDialog redraws the group page again and dismisses the dialog.
                    closeDialog();
                    }
                }
            catch (Exception ex)
                {
                // If anything above throws, the prompt shows the results-problem text and the
                // exception is logged.
                String statusText = resources.getString(R.string.toast_problem_results);

                promptText.setVisibility(View.VISIBLE);
                promptText.setText(statusText);

                app.logException(fn, ex, null);
                }
            }
        }
    
    
    }
