/*
 * Shows an editor for one place of a group (label, name, coordinates, radius, icon and colour) and
 * saves or deletes it through a LevDbSync instance owned by the dialog. The constructor copies the
 * passed PlaceRow into editedPlace and calls setupViews, which builds the dialog, wires every
 * listener and fills the inputs from that copy. Each input's text is mirrored in its view tag:
 * rememberFields writes the tags, renderFields writes them back and sets row visibility, and
 * applyFieldChanges parses the inputs into editedPlace. Save validates the inputs and then runs
 * SaveTask. Delete asks for confirmation in a YesNoDialog whose Yes callback runs SaveTask with
 * the place name left null. SaveTask writes in the background, reloads the group's places when a
 * positive record id comes back, and on completion shows the outcome and closes this dialog.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.torrenia.mobility.levmobility.DatabaseHelper.MemberTable.MemberRecord;
import com.torrenia.mobility.levmobility.DatabaseHelper.PlaceTable;
import com.torrenia.mobility.levmobility.DbTmmService.CallResult;
import com.torrenia.mobility.trustedelderlycare.R;

import app.database.DateUtils;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;
import app.helpers.ResourceAppender;
import app.helpers.StyleHelper;
import app.helpers.ViewUtils;
import androidx.core.content.ContextCompat;

// EditPlaceDialog — edit one place (geofence) of a group.
//
// The dialog works on a copy of the place passed in and saves or deletes it
// through its own LevDbSync instance; every save closes the connection in a
// finally block.

public class EditPlaceDialog
        {

    // =========================================================================
    // External references

    public final DateUtils sessionState;
    /** Application singleton. */
    public final Lev_ThisApplication app;
    /**
     * Activity the dialog, its YesNoDialog and its IconGridDialog are shown over.
     */
    public final LocaleActivity dialogHost;
    /**
     * Both are reassigned from LocaleHelper.appContext in the constructor and again in setupViews,
     * so they follow the current locale context at the moment of building.
     */
    public Context context;
    /**
     * Source of every string the dialog shows, including the save and delete messages built in
     * SaveTask.
     */
    public Resources resources;
    /** Colour icons, indexed like colourNames. */
    public final Drawable[] colourIcons;

    /** Tab page of the group; only set while the main activity exists. */
    public TabPageGroupFragment ownerGroup;
    /**
     * Theme colour passed to StyleHelper.applyStyle and ConfirmDialog2. It is the tab page's
     * themeColour, or the default hue when the group has no tab page.
     */
    public Long ownerIdValue;

    // =========================================================================
    // Database — own instance for this dialog

    public LevDbSync database = null;

    // =========================================================================
    // State

    /**
     * The place as passed in.  editedPlace is a separate object that starts
     * as a copy of originalPlace and receives the user's edits.
     */
    public final PlaceTable.PlaceRow originalPlace;

    /**
     * Working copy of originalPlace.  All field updates write here.
     * Saved only when the user taps Save.
     */
    public PlaceTable.PlaceRow editedPlace;

    /**
     * Id of the place being edited. Null means a new place, which hides the place id text and
     * disables the Delete button in renderFields.
     */
    public final Long placeId;
    /**
     * Group the place belongs to. Its groupId is written into editedPlace and its description
     * appears in the delete confirmation.
     */
    public final LevActivity_Main.MobilityGroup hostData;
    /**
     * Member shown in the read-only summary line. Null selects the "any member" or "any user"
     * wording.
     */
    public final MemberRecord group;

    /**
     * Wrapper whose builder, view, dialog and button fields are filled in setupViews. Every render
     * and save step reaches the dialog's buttons through it.
     */
    public LevAlertDialog dialog;
    public LinearLayout topRowLayout;
    public TextView titleText;
    public TableLayout editTable, topRowTable, alertsTable;
    public TextView moreButton, lessButton;
    /**
     * Only radiusRow stays visible in the collapsed layout. placeTypeRow and wifiRow are hidden in
     * both layouts by renderFields.
     */
    public TableRow placeNameRow, radiusRow, latitudeRow, longitudeRow, wifiRow, placeTypeRow, placeIdRow;
    /**
     * Each EditText also keeps its last remembered text in its tag, so setText in renderFields can
     * restore it.
     */
    public EditText labelInput, nameInput, typeInput, radiusInput, latitudeInput, longitudeInput, wifiInput;
    public TextView wifiLabel, placeTypeLabel;
    public TextView memberText, placeIdText, errorText, promptText;
    public TextView deleteButton, saveButton;
    /**
     * placeIconToggle's tag holds the chosen icon name as a String. colourToggle's tag holds the
     * colour index as an Integer.
     */
    public ToggleButton placeIconToggle, colourToggle, keyboardToggle;
    public ImageView placeIconImage;
    public ProgressBar progressBar;
    /**
     * Set on the first onCloseClick so that the places selection and the map are refreshed only
     * once, even if close is reached again.
     */
    public boolean closing = false;

    // Target of the next save or delete
    public Long deletingPlaceId;
    /**
     * Save sets this to the label and delete leaves it null. Together with deletingPlaceId it is
     * what SaveTask passes to insertOrUpdateGroupPlace.
     */
    public String deletingPlaceName;

    // Save Place...
    public boolean saving = false;
    /** True while a background save is in progress. */
    public boolean saveInProgress = false;
    /**
     * Not read or written anywhere in this class.
     */
    public int selectionIndex = 0;
    /**
     * Chooses between the full and the collapsed layout in renderFields. It is toggled by the More
     * and Less buttons.
     */
    public boolean expanded = false;

    // =========================================================================
    // Constants

    public final String[] colourNames = {"green", "blue", "orange", "red"};

    // =========================================================================
    // Constructor

    /**
     * Creates and immediately shows the Edit Place dialog.
     *
     * @param hostArg      group the place belongs to
     * @param groupArg     member the alert applies to, or null for any member
     * @param placeIdArg   DB id of the place to edit; null = create new
     * @param geofenceArg  place to edit
     * @param dialogHostArg  host activity for dialog display
     */
    public EditPlaceDialog(LevActivity_Main.MobilityGroup hostArg, MemberRecord groupArg, Long placeIdArg,
                           PlaceTable.PlaceRow geofenceArg,
                           LocaleActivity dialogHostArg) {

        // Log prefix handed to reportError if view setup fails.
        String TAG = "Dialog_EditPlace".concat(".NEW: ");
        context = LocaleHelper.appContext;
        resources = context.getResources();
        app = ((Lev_ThisApplication) context.getApplicationContext());
        sessionState = app.dateUtils;

        // Registers this dialog instance in the application's locationManager field as soon as it
        // is created.
        app.locationManager = this;

        hostData = hostArg;
        group = groupArg;
        placeId = placeIdArg;
        originalPlace = geofenceArg;

        // PlaceRow is an inner class of its table, so the working copy is created through the
        // original row's table before the fields are copied across.
        PlaceTable.PlaceRow copy = geofenceArg.table.new PlaceRow();
        DatabaseHelper.copyFields(geofenceArg, copy);
        // The inputs and all later edits write to this copy. originalPlace keeps the values as
        // they were passed in, and onCloseClick uses those for re-centring the map.
        editedPlace = copy;

        // colourIcons has the same four entries, in the same order, as colourNames. Any index
        // clamped against one array is therefore valid for the other.
        dialogHost = dialogHostArg;
        colourIcons = new Drawable[]{
                app.colorHelper.tileMapGreen,
                app.colorHelper.tileMapBlue,
                app.colorHelper.tileMapOrange,
                app.colorHelper.tileMapRed
        };
        // Without the main activity, ownerGroup and ownerIdValue stay null, and null is then
        // passed to StyleHelper.applyStyle and ConfirmDialog2.
        if (app.mainActivity != null) {
            // This field is dereferenced later in SaveTask.onPostExecute when a deleted place
            // matches the section's endTime.
            ownerGroup = hostArg.tabPage;
            // Falls back to colorHelper.hslDefaultHue when the group has no tab page.
            ownerIdValue = ownerGroup != null ? ownerGroup.themeColour : Long.valueOf(app.colorHelper.hslDefaultHue);
        }
        // An exception during view setup is reported and swallowed, so the constructor itself
        // returns normally even when the dialog was not fully built.
        try {
            // Own LevDbSync instance for this dialog.
            database = new LevDbSync(app.connectionFlags, app);

            // Builds and shows the dialog. It must run after the database and the colour icons are
            // assigned, because the view listeners use both.
            setupViews();
        } catch (Exception err) {
            // The null third argument matches every other reportError call in this class.
            app.reportError(TAG, err, null);
        }
    }

    // =========================================================================
    // Apply field edits to editedPlace

    /**
     * Copies current input field values to editedPlace.
     * Called after any field change so that subsequent actions
     * (icon picker, save) read up-to-date data.
     */
    public final void applyFieldChanges () {
        // Prefix used for any parse error reported below.
        String TAG = String.format("%s.ApplyFieldChanges: ", "Dialog_EditPlace");
        try {
            // Snapshots the current text into the tags first, so the renderFields call at the end
            // restores exactly what the user typed.
            rememberFields();
            // The group id is always taken from the host group, not from the row that was passed
            // in.
            editedPlace.groupId = (long) hostData.groupId.intValue();
            editedPlace.label = labelInput.getText()
                                      .toString();
            editedPlace.name = nameInput.getText()
                                     .toString();
            editedPlace.type = typeInput.getText()
                                     .toString();
            // A comma is swapped for a dot so that locale-formatted text parses, e.g. "51,123456"
            // becomes 51.123456. A parse failure here jumps to the catch, leaving the remaining
            // fields unchanged and skipping renderFields.
            editedPlace.latitude = Double.parseDouble(latitudeInput.getText()
                                                            .toString()
                                                            .replace(",", "."));
            editedPlace.longitude = Double.parseDouble(longitudeInput.getText()
                                                             .toString()
                                                             .replace(",", "."));
            // Radius must be a whole number. "150" parses, but "150.5" throws and aborts the rest
            // of the update.
            editedPlace.radius = (double) Integer.parseInt(radiusInput.getText()
                                                                 .toString());
            // Inner and outer radii sit 75 either side of the radius. For radius 200 they are 125
            // and 275.
            editedPlace.innerRadius = editedPlace.radius - 75d;
            editedPlace.outerRadius = editedPlace.radius + 75d;
            editedPlace.wifiName = wifiInput.getText()
                                     .toString();
            // wifiName and wifiId are both taken from the same input field.
            editedPlace.wifiId = wifiInput.getText()
                                     .toString();
            // category keeps the typed place type text. The type field itself is overwritten with
            // the icon name two lines below.
            editedPlace.category = typeInput.getText()
                                     .toString();
            editedPlace.iconName = (String) placeIconToggle.getTag();
            // the server keeps the place's icon as its PlaceType
            editedPlace.type = editedPlace.iconName;
            // The colour tag is an Integer set in setupViews and in the colour-cycle listener.
            // Out-of-range values fall back to 0, so a tag of 5 or -1 both give "green".
            int colour = (Integer) colourToggle.getTag();
            colour = colour < 0 ? 0 : colour;
            colour = colour >= colourNames.length ? 0 : colour;
            editedPlace.colourName = colourNames[colour];
            editedPlace.colourIndex = (long) colour;
            // Passing false only resyncs the member line, row visibility and the inputs from their
            // tags. The title and icon stay as they are.
            renderFields(false);
        } catch (Exception err) {
            app.reportError(TAG, err, null);
        }
    }

    /**
     * Called by the neutral button, the title row and a completed save. The map is re-centred on
     * the original place and kept at its current zoom.
     */
    public void onCloseClick() {
        String TAG = String.format("%s.CloseClick: ", "Dialog_EditPlace");
        try {
            app.log(TAG, "action CloseClick", Lev_ThisApplication.actionLevel, TAG.hashCode());
            // The closing guard limits the refresh to the first call. dismiss below still runs on
            // every call.
            if (!closing) {
                closing = true;
                // Any exception here, for example when there is no main activity, is reported. The
                // dismiss after the catch still runs.
                app.mainActivity.currentGroup.tabPage.groupHeader.placesSection.refreshSelection();
                if (app.mapFragment != null) {
                    // With no original place, the map centres on the current location instead.
                    if (originalPlace == null)
                        app.mapFragment.mapCenter = app.mapFragment.currentLocation;
                    else
                        app.mapFragment.mapCenter = new LatLng(originalPlace.latitude, originalPlace.longitude);
                    // Keeps the current zoom, so the map only moves without zooming.
                    app.mapFragment.targetZoom = app.mapFragment.currentZoom;
                    app.mapFragment.setUpMap();
                }
            }
        } catch (Exception err) {
            app.reportError(TAG, err, null);
        }
        // Outside the try, so the dialog closes even when the refresh above failed.
        dialog.dismiss();
    }

    /**
     * Starts a delete by asking for confirmation. The actual delete happens only when
     * deleteRunnable runs from the YesNoDialog's Yes callback.
     */
    public void onDeleteClick() {
        String TAG = String.format("%s.DeleteClick: ", "Dialog_EditPlace");
        try {
            app.log(TAG, "action DeleteClick", Lev_ThisApplication.actionLevel, TAG.hashCode());
            // The delete target is fixed now, before the YesNoDialog appears, and SaveTask reads
            // it later.
            deletingPlaceId = placeId;
            // A null name is what distinguishes a delete from a save, which sets the name to the
            // label.
            deletingPlaceName = null; /* no place name */
            // The message pieces are joined as prompt, id, label, "from group" text and group
            // description, then closed with a full stop. With id 42, label Home and group Family
            // this reads like "<prompt> 42 Home <from group> Family.".
            String msg = String.format(
                    app.appLocale,
                    "%s %d %s %s %s.",
                    resources.getString(R.string.yesno_delete_place),
                    deletingPlaceId,
                    editedPlace.label,
                    resources.getString(R.string.yesno_from_group),
                    hostData.description);
            // deleteRunnable runs the delete task and refreshRunnable re-renders the fields. The
            // trash drawable is passed in two icon positions.
            new YesNoDialog(
                    resources.getString(R.string.yesno_confirm_delete),
                    null,
                    msg,
                    null,
                    app.colorHelper.trashDrawable,
                    null,
                    app.colorHelper.trashDrawable,
                    deleteRunnable,
                    null,
                    refreshRunnable,
                    dialogHost,
                    null);
        } catch (Exception err) {
            app.reportError(TAG, err, null);
        }
    }

    // =========================================================================
    // Input field memory — each field's text is kept in its tag

    public final void rememberFields () {
        // Prefix used if copying the inputs to their tags fails.
        String TAG = String.format("%s.RememberFields: ", "Dialog_EditPlace");
        try {
            // Each tag holds the field's current text. renderFields reads it back, so this must
            // run before any renderFields call that should keep the user's edits.
            labelInput.setTag(labelInput.getText()
                                        .toString());
            nameInput.setTag(nameInput.getText()
                                      .toString());
            typeInput.setTag(typeInput.getText()
                                      .toString());
            latitudeInput.setTag(latitudeInput.getText()
                                              .toString());
            longitudeInput.setTag(longitudeInput.getText()
                                                .toString());
            radiusInput.setTag(radiusInput.getText()
                                          .toString());
            wifiInput.setTag(wifiInput.getText()
                                      .toString());
        } catch (Exception err) {
            app.reportError(TAG, err, null);
        }
    }

    // =========================================================================
    // Render

    /**
     * Restores the input fields from their tags and sets row visibility.
     * Called after any field change to keep views in sync.
     *
     * @param firstRender if true, also sets the place icon, the dialog title and the place id.
     */
    public final void renderFields (boolean firstRender) {
        // Prefix used if loading the place icon fails.
        String TAG = String.format("%s.renderEditPlaceFields: ", "Dialog_EditPlace");

        // The first render is made from setupViews once the initial values are in the tags. Later
        // renders pass false and leave the title and icon alone.
        if (firstRender) {
            // Refresh the place-icon bitmap from the stored drawable name.
            try {
                // The tag holds the icon name set from editedPlace.iconName in setupViews, or from
                // the default chosen below.
                String iconStoredValue = (String) placeIconToggle.getTag();
                if (iconStoredValue == null) {
                    // No explicit icon saved yet — use the generic pin.
                    iconStoredValue = "map_geofence_32";
                    placeIconToggle.setTag("map_geofence_32");
                }
                setCompoundDrawable(placeIconToggle, app.colorHelper.getDrawablePlaceIcon(iconStoredValue));
            } catch (Exception err) {
                app.reportError(TAG, err, null);
            }

            // Update dialog title and show the place ID in the edit panel.
            if (placeId == null) {
                // A new place gets the "new place" title and an empty id text.
                dialog.setTitle(String.format("%s", resources.getString(R.string.map_new_place)));
                placeIdText.setText("");
            } else {
                dialog.setTitle(String.format("%s", resources.getString(R.string.editplace_title)));
                // The id is shown through intValue, formatted with the app locale.
                placeIdText.setText(String.format(app.appLocale, "%d", placeId.intValue()));
            }
            // The alerts table is hidden on the first render and hidden again by SaveTask in both
            // its stages.
            alertsTable.setVisibility(View.GONE);
        }

        // Read-only member summary line.
        memberText.setText(group == null
                           ? (resources.getString(
                app.isWaiting ? R.string.editplace_alert_when_any_user : R.string.editplace_alert_when_any_member))
                           : (String.format(
                "%s\n%s", resources.getString(
                        app.isWaiting ? R.string.editplace_alert_when_user : R.string.editplace_alert_when_member),
                group.displayName)));

        // Expanded shows the name, radius, coordinates, id and delete rows. Collapsed shows only
        // the radius row. The type and wifi rows are hidden in both layouts.
        if (expanded) {
            moreButton.setVisibility(View.GONE);
            lessButton.setVisibility(View.VISIBLE);
            placeNameRow.setVisibility(View.VISIBLE);
            radiusRow.setVisibility(View.VISIBLE);
            latitudeRow.setVisibility(View.VISIBLE);
            longitudeRow.setVisibility(View.VISIBLE);
            placeTypeRow.setVisibility(View.GONE);
            wifiRow.setVisibility(View.GONE);
            placeIdRow.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            moreButton.setVisibility(View.VISIBLE);
            lessButton.setVisibility(View.GONE);
            placeNameRow.setVisibility(View.GONE);
            radiusRow.setVisibility(View.VISIBLE);
            latitudeRow.setVisibility(View.GONE);
            longitudeRow.setVisibility(View.GONE);
            placeTypeRow.setVisibility(View.GONE);
            wifiRow.setVisibility(View.GONE);
            placeIdRow.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }

        // Restore the input fields from their remembered tags.
        labelInput.setText((String) labelInput.getTag());
        // Each input is reset to its remembered text. An input whose tag was never set gets null
        // cast to String.
        nameInput.setText((String) nameInput.getTag());
        typeInput.setText((String) typeInput.getTag());
        latitudeInput.setText((String) latitudeInput.getTag());
        longitudeInput.setText((String) longitudeInput.getTag());
        radiusInput.setText((String) radiusInput.getTag());
        wifiInput.setText((String) wifiInput.getTag());

        // All inputs are re-enabled on every render.
        editTable.setEnabled(true);
        placeIdText.setEnabled(true);
        labelInput.setEnabled(true);
        nameInput.setEnabled(true);
        typeInput.setEnabled(true);
        latitudeInput.setEnabled(true);
        longitudeInput.setEnabled(true);
        radiusInput.setEnabled(true);
        wifiInput.setEnabled(true);
        // Save is always enabled.
        dialog.positiveButton.setEnabled(true);  // Save
        // Delete is enabled only for an existing place, that is when placeId is not null.
        dialog.negativeButton.setEnabled(placeId != null); // Delete
    }

    // =========================================================================
    // Setup views

    /**
     * Builds and shows the dialog, wires all views of the edit panel and
     * fills the fields from editedPlace.
     */
    public final void setupViews () {

        // The locale context is taken again here, so the title and all later strings use the
        // current locale.
        context = LocaleHelper.appContext;
        resources = context.getResources();
        String title = resources.getString(R.string.editplace_title);

        // ---- Build the dialog container ----
        ContextCompat.getColor(context, R.color.green1);
        // The layout's views are reached later through dialog.view.
        dialog = new LevAlertDialog(dialogHost, R.layout.dialog_edit_place);

        View v = dialog.view;
        // Install the inflated layout and the delete / close buttons.
        AlertDialog.Builder builder = dialog.builder;
        // The title is cleared and the inflated view is installed through the builder's alert
        // parameters, since the layout has its own title row.
        AlertController.AlertParams params = builder.P;
        params.mTitle = null;
        params.mView = v;
        // The button texts are null, and only the negative and neutral buttons get builder
        // listeners: Delete and Close. Save's listener is set directly on the button after show().
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialogInterface, int which) {
                onDeleteClick();
            }
        });
        builder.setNeutralButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialogInterface, int which) {
                onCloseClick();
            }
        });
        // The built AlertDialog is stored in the wrapper before show(). The later calls use
        // dialog.positiveButton and dialog.negativeButton, so they come after show().
        dialog.dialog = builder.create();
        dialog.show();
        LinearLayout editPlacePanel = (LinearLayout) v.findViewById(R.id.llEditPlace);
        // ownerIdValue is null when there was no main activity at construction time.
        StyleHelper.applyStyle(ownerIdValue, dialog);
        // Buttons
        dialog.positiveButton.setOnClickListener(new View.OnClickListener() {  // - Save
            public void onClick (View v) {
                String TAG = String.format("%s.SaveClick: ", "Dialog_EditPlace");
                try {
                    // Once saving is true, later taps on Save do nothing in this dialog.
                    if (!saving) {
                        app.log(TAG, "action SaveClick", Lev_ThisApplication.actionLevel, TAG.hashCode());
                        // The tags are refreshed first, so the renderFields inside
                        // applyFieldChanges keeps the typed text.
                        rememberFields();
                        // validateFields runs before applyFieldChanges, so a label it copies into
                        // an empty name is what gets saved. Fields that are filled but do not
                        // parse fail validation.
                        if (validateFields()) {
                            // The flag is set before the buttons are hidden, so a second tap
                            // during the save is ignored.
                            saving = true;
                            dialog.positiveButton.setVisibility(View.GONE);
                            dialog.negativeButton.setVisibility(View.GONE);
                            // editedPlace is filled before the task starts, because doInBackground
                            // reads it from another thread.
                            applyFieldChanges();
                            deletingPlaceId = placeId;
                            // A non-null name together with the place id makes this a save. The id
                            // is null for a new place.
                            deletingPlaceName = editedPlace.label;
                            new SaveTask()
                                    .execute("");
                        }
                    }
                } catch (Exception err) {
                    app.reportError(TAG, err, null);
                }
            }
        });
        // SaveTask writes "<hint>: <result>" or "<hint> OK" into this view and shows it when the
        // task ends.
        errorText = (TextView) v.findViewById(R.id.txtError);  // hint holds the action name, text the result
        errorText.setVisibility(View.GONE);
        // showError writes to this view, and SaveTask uses it for the in-progress message.
        promptText = (TextView) v.findViewById(R.id.txtPrompt);
        promptText.setVisibility(View.GONE);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        titleText = (TextView) v.findViewById(R.id.tvTitleText);
        titleText.setText(title);
        // Tapping the title row closes the dialog the same way as the neutral button.
        LinearLayout titleRow = (LinearLayout) v.findViewById(R.id.llTitleRow);
        titleRow.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                onCloseClick();
            }
        });

        placeIdText = (TextView) v.findViewById(R.id.txtPlaceID);
        editTable = (TableLayout) v.findViewById(R.id.tlEdit);
        topRowTable = (TableLayout) v.findViewById(R.id.tlTopRow);
        topRowLayout = (LinearLayout) v.findViewById(R.id.llTopRow);
        moreButton = (TextView) v.findViewById(R.id.txtMore);
        // More and Less only flip expanded. applyFieldChanges then calls renderFields(false),
        // which applies the new layout.
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                expanded = true;
                applyFieldChanges();
            }
        });
        lessButton = (TextView) v.findViewById(R.id.txtLess);
        lessButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                expanded = false;
                applyFieldChanges();
            }
        });
        // renderFields sets the read-only member summary line here.
        memberText = (TextView) v.findViewById(R.id.txtMember);
        alertsTable = (TableLayout) v.findViewById(R.id.tlAlerts);
        alertsTable.setVisibility(View.GONE);
        // Input Rows...
        placeNameRow = (TableRow) v.findViewById(R.id.trPlaceName);
        radiusRow = (TableRow) v.findViewById(R.id.trMidRadius);
        wifiRow = (TableRow) v.findViewById(R.id.trWifiSID);
        latitudeRow = (TableRow) v.findViewById(R.id.trLatitude);
        longitudeRow = (TableRow) v.findViewById(R.id.trLongitude);
        placeTypeRow = (TableRow) v.findViewById(R.id.trPlaceType);
        placeIdRow = (TableRow) v.findViewById(R.id.trPlaceID);
        // Input Widgets...
        labelInput = (EditText) v.findViewById(R.id.editPlaceLabel);
        nameInput = (EditText) v.findViewById(R.id.editPlaceName);
        typeInput = (EditText) v.findViewById(R.id.editPlaceType);
        latitudeInput = (EditText) v.findViewById(R.id.editLatitude);
        longitudeInput = (EditText) v.findViewById(R.id.editLongitude);
        radiusInput = (EditText) v.findViewById(R.id.editMidRadius);
        wifiInput = (EditText) v.findViewById(R.id.editWifiSID);
        // The wifi and place-type labels and hints get their specific texts only in the driver
        // app.
        if (app.isDriverApp) {
            wifiLabel = (TextView) v.findViewById(R.id.txtWifiSID);
            placeTypeLabel = (TextView) v.findViewById(R.id.txtPlaceType);
            wifiLabel.setText(resources.getString(R.string.editplace_label_wifi));
            wifiInput.setHint(resources.getString(R.string.editplace_hint_wifi));
            placeTypeLabel.setText(resources.getString(R.string.editplace_label_placetype));
            typeInput.setHint(resources.getString(R.string.editplace_hint_placetype));
        }
        // Activate focusListener on all input Widgets...
        labelInput.setOnFocusChangeListener(focusListener);
        nameInput.setOnFocusChangeListener(focusListener);
        typeInput.setOnFocusChangeListener(focusListener);
        latitudeInput.setOnFocusChangeListener(focusListener);
        longitudeInput.setOnFocusChangeListener(focusListener);
        radiusInput.setOnFocusChangeListener(focusListener);
        wifiInput.setOnFocusChangeListener(focusListener);
        // Icon
        placeIconImage = (ImageView) v.findViewById(R.id.imgPlaceIcon);
        // The image view is hidden right after this. Icon picking is normally reached through
        // placeIconToggle.
        placeIconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // The edits are applied first, so IconGridDialog receives an up-to-date
                // editedPlace.
                applyFieldChanges();
                new IconGridDialog(editedPlace, hostData, dialogHost);
            }
        });
        placeIconImage.setVisibility(View.GONE);
        placeIconToggle = (ToggleButton) v.findViewById(R.id.tbPlaceIcon);
        placeIconToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Unchecking right away makes the toggle behave like a plain button.
                placeIconToggle.setChecked(false); // Show icon selection as simple button
                applyFieldChanges();
                new IconGridDialog(editedPlace, hostData, dialogHost);
            }
        });
        placeIconToggle.setVisibility(View.VISIBLE);

        colourToggle = (ToggleButton) v.findViewById(R.id.tbPlaceColour);
        colourToggle.setOnClickListener(new View.OnClickListener() {  // - Colour Cycle
            public void onClick (View v) {
                colourToggle.setChecked(false); // Show icon as simple button
                // Steps to the next colour and wraps after the last. A tag of 3 (red) becomes 4,
                // which is reset to 0 (green).
                int n = ((Integer) colourToggle.getTag()) + 1;
                n = n < 0 ? 0 : n;
                n = n >= colourIcons.length ? 0 : n;
                // The icon and the tag are updated together, then applyFieldChanges writes the new
                // colour index and name into editedPlace.
                setCompoundDrawable(colourToggle, colourIcons[n]);
                colourToggle.setTag(n);

                applyFieldChanges();
            }
        });
        colourToggle.setVisibility(View.VISIBLE);
        // This toggle is hidden below and unchecked right away on click.
        keyboardToggle = (ToggleButton) v.findViewById(R.id.tbKeyboard);
        keyboardToggle.setOnClickListener(new View.OnClickListener() { // Toggle the soft keyboard
            public void onClick (View v) {
                keyboardToggle.setChecked(false);
                Context context = app;
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is toggled only when the input method manager reports that it is
                // active.
                if (imm.isActive()) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                errorText.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
            }
        });
        keyboardToggle.setChecked(false);
        keyboardToggle.setVisibility(View.GONE);
        deleteButton = (TextView) v.findViewById(R.id.txtDeletePlace);
        // Asks for delete confirmation and then dismisses this dialog right away. The confirmation
        // dialog is already created by then, and it runs the delete callback later.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                errorText.setVisibility(View.GONE);
                onDeleteClick();
                dialog.dismiss();
            }
        });
        deleteButton.setVisibility(View.GONE);
        saveButton = (TextView) v.findViewById(R.id.txtSave);
        // Routes through the positive button's listener, so both save buttons share the same
        // validation and the same saving guard.
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                errorText.setVisibility(View.GONE);
                dialog.positiveButton.performClick();
            }
        });
        saveButton.setVisibility(View.VISIBLE);

        // Prefix used if filling the inputs from editedPlace fails.
        String TAG = String.format("%s.InitFields: ", "Dialog_EditPlace");
        try {
            labelInput.setText(editedPlace.label);
            nameInput.setText(editedPlace.name);
            typeInput.setText(editedPlace.type);
            // Coordinates are shown with six decimals in the app locale. A locale with a decimal
            // comma gives "51,123456", which applyFieldChanges and parses accept after swapping
            // the comma.
            latitudeInput.setText(String.format(app.appLocale, "%.6f", editedPlace.latitude));
            longitudeInput.setText(String.format(app.appLocale, "%.6f", editedPlace.longitude));
            // The radius is shown as a whole number through intValue, so 150.7 is shown as "150".
            radiusInput.setText(String.format(app.appLocale, "%d", editedPlace.radius.intValue()));
            wifiInput.setText(editedPlace.wifiName);
            Drawable placeIcons = app.colorHelper.getDrawablePlaceIcon(editedPlace.iconName);
            setCompoundDrawable(placeIconToggle, placeIcons);
            // The icon name is kept in the tag, where renderFields and applyFieldChanges read it.
            placeIconToggle.setTag(editedPlace.iconName);
            // A missing colour index defaults to 0, which is green.
            if (editedPlace.colourIndex == null)
                editedPlace.colourIndex = 0L;
            // Out-of-range indexes fall back to 0, matching the clamp in applyFieldChanges.
            int colour = editedPlace.colourIndex.intValue();
            colour = colour < 0 ? 0 : colour;
            colour = colour >= colourIcons.length ? 0 : colour;
            Drawable colourIcon = colourIcons[colour];
            setCompoundDrawable(colourToggle, colourIcon);
            colourToggle.setTag(colour);

            // Must run after every setText above, because renderFields(true) below copies the tags
            // back into the inputs.
            rememberFields();  // Store the initial values in the field tags
        } catch (Exception err) {
            app.reportError(TAG, err, null);
        }

        // Called outside the try, so it still runs if filling the inputs failed part way.
        renderFields(true);
    }

    /** Focus-change listener that applies pending field edits when a field loses focus. */
    public final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange (View v, boolean hasFocus) {
            // Only losing focus matters. Gaining focus does nothing.
            final String TAG = String.format("%s.%s.onFocusChange: ", "Dialog_EditPlace", context.getResources()
                                                                                            .getResourceEntryName(v.getId()));
            if (!hasFocus) {
                applyFieldChanges();
            }
        }
    };

    // =========================================================================
    // Validation & error display

    /**
     * Checks the required fields and shows a toast listing the missing ones.
     * An empty name is filled with the label.
     *
     * @return true when all fields are valid.
     */
    public final boolean validateFields () {
        // Empty fields and coordinates or radius that fail to parse are rejected. An empty name is
        // filled from the label even when other fields fail.
        StringBuilder errors = new StringBuilder();
        // Every check runs, so the toast lists all failing fields at once, one per line.
        boolean valid = true;
        if (ViewUtils.textLength(labelInput) == 0) {
            ResourceAppender.appendResource(resources, R.string.editplace_please_enter_label, errors, "\n");
            valid = false;
        }
        // Not an error: the name is filled from the label even when other fields fail. An empty
        // label leaves it empty.
        if (ViewUtils.textLength(nameInput) == 0) {
            nameInput.setText(labelInput.getText()
                                        .toString());
        }
        // A filled but unparsable value fails the same way as an empty one. "12,5" passes, "12a"
        // fails.
        if (ViewUtils.textLength(latitudeInput) == 0 || !parses(latitudeInput, false)) {
            ResourceAppender.appendResource(resources, R.string.editplace_please_enter_latitude, errors, "\n");
            valid = false;
        }
        if (ViewUtils.textLength(longitudeInput) == 0 || !parses(longitudeInput, false)) {
            ResourceAppender.appendResource(resources, R.string.editplace_please_enter_longitude, errors, "\n");
            valid = false;
        }
        // The radius must be a whole number, matching Integer.parseInt in applyFieldChanges.
        // "150.5" fails here.
        if (ViewUtils.textLength(radiusInput) == 0 || !parses(radiusInput, true)) {
            ResourceAppender.appendResource(resources, R.string.editplace_please_enter_radius, errors, "\n");
            valid = false;
        }
        if (!valid) {
            Toast toast = Toast.makeText(context, errors.toString(), Toast.LENGTH_SHORT);
            // The toast is placed near the top, offset 105 across and 50 down.
            toast.setGravity(Gravity.TOP, 105, 50);
            toast.show();
        }

        return valid;
    }

    /** True when the input parses the same way applyFieldChanges reads it. */
    private boolean parses (EditText input, boolean whole) {
        // parses checks the text exactly as applyFieldChanges reads it, so a value that passes
        // validation will not throw later.
        String text = input.getText()
                           .toString();
        try {
            if (whole) {
                Integer.parseInt(text);
            } else {
                // The comma is swapped for a dot just as in applyFieldChanges. Whole numbers get
                // no such swap.
                Double.parseDouble(text.replace(",", "."));
            }
            return true;
        } catch (NumberFormatException err) {
            return false;
        }
    }

    /**
     * Shows the message in promptText, which SaveTask uses for the in-progress text. Final results
     * go to errorText instead.
     */
    public void showError (String msg) {
        promptText.setVisibility(View.VISIBLE);
        promptText.setText(msg);
    }

    public void setCompoundDrawable (TextView view, Drawable drawable) {
        // Replaces only the left drawable. getCompoundDrawables returns left, top, right and
        // bottom, and the last three are kept.
        view.setCompoundDrawablesWithIntrinsicBounds(
                drawable,
                view.getCompoundDrawables()[1],  // keep top compound drawable
                view.getCompoundDrawables()[2],  // keep right compound drawable
                view.getCompoundDrawables()[3]); // keep bottom compound drawable
    }

    // =========================================================================
    // Runnables

    /** {@link YesNoDialog} delete-Yes callback — fires the delete task. */
    public final Runnable deleteRunnable = new Runnable() {
        // Uses deletingPlaceId from onDeleteClick, with the name left null. The delete-specific
        // message and button text replace the save defaults before execute.
        public void run () {
            String TAG = String.format("%s.RunnablePlaceDelete.run: ", "Dialog_EditPlace");
            SaveTask task = new SaveTask();
            task.savingMessage = resources.getString(R.string.toast_deleting);
            task.saveButtonText = resources.getString(R.string.btn_delete);
            // The argument string is ignored by doInBackground.
            task.execute("");
        }
    };

    /** {@link YesNoDialog} No callback — re-renders the fields. */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run () {
            // Re-renders with the remembered texts when the user declines the delete.
            renderFields(false);
        }
    };

    // =========================================================================
    // SaveTask — saves or deletes the place on a background thread, then
    // updates the UI on completion.

    public class SaveTask extends AsyncTask<String, Void, String> {

        /**
         * Result of insertOrUpdateGroupPlace. It is non-null whenever doInBackground returns null,
         * and onPostExecute relies on that.
         */
        public CallResult saveResult;
        /**
         * Defaults for a save. deleteRunnable overwrites both before execute.
         */
        public String savingMessage = resources.getString(R.string.toast_saving);
        public String saveButtonText = resources.getString(R.string.btn_save);

        public SaveTask () {
            super();
        }

        @Override
        public void onPreExecute () {
            // Prefix used if hiding the panels fails.
            String TAG = "Dialog_EditPlace".concat(".DB_SaveTask.onPreExecute: ");
            try {
                // Hides every panel and shows the progress bar with savingMessage. saveButtonText
                // goes into errorText's hint, which becomes the prefix of the result line.
                alertsTable.setVisibility(View.GONE);
                editTable.setVisibility(View.GONE);
                topRowTable.setVisibility(View.GONE);
                topRowLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                showError(savingMessage);
                errorText.setHint(saveButtonText);
            } catch (Exception err) {
                app.reportError(TAG, err, null);
            }
        }

        @Override
        public String doInBackground (String... parms) {
            // Prefix passed to checkConnection, closeConnection and reportError.
            String TAG = "Dialog_EditPlace".concat(".DB_SaveTask.doInBackground: ");
            // A non-null result is an error message for onPostExecute. Null means saveResult holds
            // the outcome.
            String results = null;
            try {
                // A second task that starts while another is running returns a "save in progress"
                // message without touching the database.
                if (saveInProgress) {
                    results = resources.getString(R.string.toast_save_in_progress);
                } else {
                    saveInProgress = true;
                    // Without a connection the task stops with a "no network" message, and the
                    // finally block still closes the connection.
                    if (!database.checkConnection(TAG)) {
                        results = resources.getString(R.string.toast_no_network);
                    } else {
                        // The id and name chosen by Save or Delete select the action performed on
                        // editedPlace.
                        saveResult = database.insertOrUpdateGroupPlace(deletingPlaceId, deletingPlaceName, editedPlace);
                        if ((saveResult == null ? null : saveResult.recordId) != null && (saveResult == null
                                                                                          ? null
                                                                                          : saveResult.recordId) > 0) { // Reload the group's places
                            // A positive record id triggers a reload of all places for the cached
                            // group. Their rows are then synced into the app and the place cache
                            // is rebuilt.
                            long groupId = app.database.placeCache.groupId;
                            CallResult fetchAllResult = database.refreshGroupPlaces(groupId);
                            // The places are synced only when the reload returns a positive code.
                            // Otherwise the cache keeps its current contents.
                            if (fetchAllResult != null && fetchAllResult.code > 0) {
                                app.syncGroupPlacesFromDb(database.groupPlaceRows);
                                app.database.placeCache.rebuild();
                                if (app.serviceMonitor != null) {
                                    app.database.placeCache.getMinTime(null).longValue();
                                    app.database.placeCache.getMaxTime().longValue();
                                }
                            }
                        }
                        // A null result is reported as a database problem. A non-null result with
                        // a non-positive code is handled in onPostExecute.
                        if (saveResult == null) {
                            results = resources.getString(R.string.toast_problem_database);
                        }
                    }
                }
            } catch (Exception err) {
                // Any exception, including from the reload, is reported as a network problem.
                results = resources.getString(R.string.toast_problem_network);
                app.reportError(TAG, err, null);
            } finally {
                // The connection is closed on every path, including the early "no network" exit.
                database.closeConnection(TAG);
            }
            // The guard is cleared after the connection is closed, on success and on caught
            // failures alike.
            saveInProgress = false;

            return results;
        }

        // When the task completes, update the GUI
        @Override
        public void onPostExecute (String results) {
            // Prefix used if updating the UI fails. A failure here also shows a results-problem
            // message through showError.
            String TAG = "Dialog_EditPlace".concat(".DB_SaveTask.onPostExecute: ");
            try {
                // On every outcome the progress bar, the prompt, every panel and both dialog
                // buttons are hidden, so only errorText is left visible.
                progressBar.setVisibility(View.GONE);
                // Mini Status
                promptText.setVisibility(View.GONE);
                // Definite Status
                alertsTable.setVisibility(View.GONE);
                editTable.setVisibility(View.GONE);
                topRowTable.setVisibility(View.GONE);
                topRowLayout.setVisibility(View.GONE);
                // Toolbar buttons...
                dialog.positiveButton.setVisibility(View.GONE);
                dialog.negativeButton.setVisibility(View.GONE);
                // An error message keeps the dialog open and shows "<hint>: <message>", for
                // example "Save: <no network text>".
                if (results != null) {
                    errorText.setVisibility(View.VISIBLE);
                    String hint = errorText.getHint() != null ? errorText.getHint()
                                                                         .toString() : "";
                    errorText.setText(hint.concat(": ").concat(results));
                } else {
                    // A non-positive code shows the server text after the hint, such as "Delete:
                    // <server text>".
                    if (saveResult.code <= 0) {
                        errorText.setVisibility(View.VISIBLE);
                        String hint = errorText.getHint() != null ? errorText.getHint()
                                                                             .toString() : "";
                        errorText.setText(hint.concat(": ").concat(saveResult.text));
                    } else {
                        errorText.setVisibility(View.VISIBLE);
                        String hint = errorText.getHint() != null ? errorText.getHint()
                                                                             .toString() : "";
                        // On success the line reads "<hint> <OK text>", for example "Save <OK
                        // text>".
                        errorText.setText(hint.concat(" ").concat(resources.getString(R.string.btn_ok)));
                        // After a delete or a save whose id matches the places section's endTime,
                        // the section's selection is moved with selectPlace(0L).
                        if (deletingPlaceId != null && ownerGroup.groupHeader.placesSection.endTime != null
                            && deletingPlaceId.longValue() == ownerGroup.groupHeader.placesSection.endTime.longValue()) {
                            // Uses ownerGroup, which is set only when the main activity existed at
                            // construction.
                            ownerGroup.groupHeader.placesSection.selectPlace(0L);
                        }
                    }
                    // Both the success and the non-positive-code outcomes are summed up in a
                    // ConfirmDialog2 with errorText's text before this dialog closes itself.
                    new ConfirmDialog2(
                            titleText.getText()
                                     .toString(),
                            null,
                            null,
                            errorText.getText()
                                     .toString(),
                            null,
                            null,
                            null,
                            titleText.getCompoundDrawables()[0],
                            null,
                            null,
                            null,
                            app.mainActivity,
                            ownerIdValue);
                    // self-closing...
                    onCloseClick();
                }
            } catch (Exception err) {
                // An exception while showing results is reported in promptText, and the dialog
                // stays open.
                showError(resources.getString(R.string.toast_problem_results));
                // The null third argument matches every other reportError call in this class.
                app.reportError(TAG, err, null);
            }
        }
    }
}
