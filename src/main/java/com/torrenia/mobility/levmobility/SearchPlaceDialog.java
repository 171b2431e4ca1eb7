/*
 * Drives a place-search dialog. The user's text is geocoded on a background thread, the matches
 * are inflated as rows in a results layout on the UI thread, and tapping a row stores the chosen
 * address and runs a caller-supplied callback before closing the dialog host. State shared between
 * the threads lives in plain fields: the search text, the latest address list, the selected
 * address and the search bounds. The view fields, dialogHost, bounds and onPlaceSelected are not
 * set by the constructor, so the owner must assign them before a search starts or a row is tapped.
 */
package com.torrenia.mobility.levmobility;

import android.content.Context;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.model.LatLngBounds;
import com.torrenia.mobility.trustedelderlycare.R;

import java.util.List;
import java.util.Locale;

import app.helpers.LevAlertDialog;
import app.helpers.LocaleHelper;
import app.database.AppLogger;
import app.database.DateUtils;

public class SearchPlaceDialog {
    // Dialog Objects
    public LinearLayout resultsLayout;
    public TextView resultsHeader;
    public ToggleButton modeToggle;
    public ToggleButton boundsToggle;
    public EditText searchInput;
    public TextView hintText;
    public TextView noResultsText;
    public TextView errorText;

    // Instance Variables
    public final DateUtils settings;
    public final Lev_ThisApplication app;
    public Context context;
    public Resources resources;
    /**
     * Run when a result row's button is tapped, after selectedAddress and searchText are updated
     * and before the dialog host closes.
     */
    public Runnable onPlaceSelected;

    public View rootView;
    public Long userId;
    /**
     * Starts as an empty string. When it is blank at selection time, it is replaced by the chosen
     * address's first line.
     */
    public String searchText;
    /**
     * Set only by a row tap, and cleared to null each time a new search starts.
     */
    public Address selectedAddress;
    public LevAlertDialog dialogHost;
    /**
     * Overwritten by each background search; a search that throws leaves the previous list in
     * place.
     */
    public List<Address> addresses;
    /**
     * Read only while boundsToggle is checked.
     */
    public LatLngBounds bounds; // constrain search to the presented bounds.

    /**
     * Geocodes one query off the UI thread and hands the list to populateSearchResults. On failure
     * it logs the error and posts an error message to the root view.
     */
    public class PlaceSearchTask implements Runnable {
        public String query;

        public PlaceSearchTask(String searchQuery) {
            query = searchQuery;
        }

        @Override
        public void run() {
            String logTag = "Dialog_SearchPlace" + ".RunnablePlaceSearch.run(): ";
            Geocoder coder = new Geocoder(context, Locale.getDefault());
            try {
                // At most five matches are requested. With the bounds toggle checked, the search
                // is limited to the rectangle from the southwest to the northeast corner of
                // bounds; otherwise it is unrestricted.
                if (boundsToggle.isChecked())
                    addresses = coder.getFromLocationName(query, 5,
                            bounds.southwest.latitude, bounds.southwest.longitude,
                            bounds.northeast.latitude, bounds.northeast.longitude);
                else
                    addresses = coder.getFromLocationName(query, 5);
                // This call runs on the background thread; populateSearchResults posts its own
                // view work to the UI thread.
                populateSearchResults();
            } catch (Exception e) {
                app.logError(logTag, e, null);
                // The error text is changed inside a post because views may only be touched on the
                // UI thread; if posting itself throws, that is logged as well.
                try {
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText(resources.getString(R.string.searchplace_problem_with_google));
                        }
                    });
                } catch (Exception ne) {
                    app.logError(logTag, ne, null);
                }
            }
        }
    }

    // Events
    public final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        // Acts only when focus is lost. The typed text is copied into searchText, and
        // ApplyFieldChanges writes it back and reveals the OK button and the results header.
        @Override
        public void onFocusChange(final View view, boolean hasFocus) {
            String me = String.format("%s.%s.onFocusChange: ", "Dialog_SearchPlace", context.getResources().getResourceEntryName(view.getId()));
            if (!hasFocus) {
                // Save the text the user typed in
                String me2 = String.format("%s.ApplyFieldChanges: ", "Dialog_SearchPlace");
                try {
                    searchText = searchInput.getText().toString();
                    ApplyFieldChanges();
                } catch (Exception e) {
                    app.logError(me2, e, null);
                }
            }
        }
    };

    // generate and display the search results
    public void populateSearchResults() {
        String logTag = String.format("%s.PopulateSearchResults: ", "Dialog_SearchPlace");
        try {
            if (rootView != null) {
                // The list and n are read before posting, and the posted loop indexes that list
                // with n. If addresses is null, the exception is logged and nothing is shown.
                final List<Address> found = addresses;
                int n = found.size();
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LayoutInflater vi2 = LayoutInflater.from(dialogHost.dialog.getContext());
                            // Old rows are removed before new ones are added, so repeated searches
                            // replace the list rather than extending it.
                            resultsLayout.removeAllViewsInLayout();
                            errorText.setVisibility(View.GONE);
                            // Rows are added in the order the geocoder returned them, so the first
                            // match appears at the top.
                            for (int x = 0; x < n; x++) {
                                // the address is stored as the tag of the item view.
                                final Address addressItem = found.get(x);
                                // result: the view showing the current result
                                LinearLayout result = (LinearLayout) vi2.inflate(R.layout.item_address, null);

                                LinearLayout llAddressItem = result.findViewById(R.id.llAddressItem);
                                llAddressItem.setTag(addressItem);

                                TextView txtAddress1 = result.findViewById(R.id.txtAddress1);
                                TextView txtAddress2 = result.findViewById(R.id.txtAddress2);
                                TextView txtAddress3 = result.findViewById(R.id.txtAddress3);
                                TextView txtAddress4 = result.findViewById(R.id.txtAddress4);
                                TextView txtAddress5 = result.findViewById(R.id.txtAddress5);
                                TextView txtAddress6 = result.findViewById(R.id.txtAddress6);
                                TextView txtAddress1Right = result.findViewById(R.id.txtAddress1Right);
                                TextView txtAddress4Right = result.findViewById(R.id.txtAddress4Right);
                                TableLayout tlAddress4 = result.findViewById(R.id.tlAddress4);
                                TableLayout tlAddress6 = result.findViewById(R.id.tlAddress6);
                                Button btnAddress = result.findViewById(R.id.btnAddress);
                                btnAddress.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The address is read back from the row's tag; it is the
                                        // same Address as addressItem.
                                        selectedAddress = (Address) llAddressItem.getTag();
                                        // without search text use the first address line
                                        if (searchText.trim().length() <= 0)
                                            searchText = selectedAddress.getAddressLine(0);
                                        String me = String.format("%s.ShowSelectedPlaceClick: ", "Dialog_SearchPlace");
                                        try {
                                            // The callback runs before close, so it can still read
                                            // selectedAddress and searchText. If it throws, the
                                            // dialog stays open and the error is logged.
                                            onPlaceSelected.run();
                                            dialogHost.close();
                                        } catch (Exception e) {
                                            app.logError(me, e, null);
                                        }
                                    }
                                });

                                // a. always show the address line
                                txtAddress5.setText(addressItem.getAddressLine(0));
                                // Concatenate the remaining address lines
                                StringBuilder ad = new StringBuilder();
                                // Address lines at index 1 to 4 are each null-checked, trimmed and
                                // kept only if non-empty. Indexes 1 to 3 add a trailing newline,
                                // which the final trim removes. For example "A", blank, "B" and
                                // null give "A\nB".
                                String nextline = addressItem.getAddressLine(1);
                                nextline = (nextline == null)?(""):nextline; // null check
                                nextline = nextline.trim();
                                if (nextline.length() > 0)
                                    ad.append(nextline).append("\n");
                                nextline = addressItem.getAddressLine(2);
                                nextline = (nextline == null)?(""):nextline; // null check
                                nextline = nextline.trim();
                                if (nextline.length() > 0)
                                    ad.append(nextline).append("\n");
                                nextline = addressItem.getAddressLine(3);
                                nextline = (nextline == null)?(""):nextline; // null check
                                nextline = nextline.trim();
                                if (nextline.length() > 0)
                                    ad.append(nextline).append("\n");
                                nextline = addressItem.getAddressLine(4);
                                nextline = (nextline == null)?(""):nextline; // null check
                                nextline = nextline.trim();
                                if (nextline.length() > 0)
                                    ad.append(nextline);
                                // b. If available show the supplementary lines
                                txtAddress6.setText(ad.toString().trim());
                                // c. show the used lines and hide the others
                                llAddressItem.setVisibility(View.VISIBLE);
                                // Only the fifth and sixth text views, the sixth table and the
                                // button are shown; every other slot of the shared item layout is
                                // hidden.
                                txtAddress1.setVisibility(View.GONE);
                                txtAddress2.setVisibility(View.GONE);
                                txtAddress3.setVisibility(View.GONE);
                                txtAddress4.setVisibility(View.GONE);
                                txtAddress5.setVisibility(View.VISIBLE);
                                txtAddress6.setVisibility(View.VISIBLE);
                                txtAddress1Right.setVisibility(View.GONE);
                                txtAddress4Right.setVisibility(View.GONE);
                                tlAddress4.setVisibility(View.GONE);
                                tlAddress6.setVisibility(View.VISIBLE);
                                btnAddress.setVisibility(View.VISIBLE);

                                // Add the result to the GUI
                                resultsLayout.addView(result);
                            }
                            // A count of zero, including an empty geocoder result, shows the
                            // no-results text in place of the list; any positive count shows the
                            // list.
                            if (n > 0) { // found one or more matches:
                                // show the results and hide the no-results text
                                resultsLayout.setVisibility(View.VISIBLE);
                                noResultsText.setVisibility(View.GONE);
                            } else {
                                // remove previous results on the screen if any remain
                                resultsLayout.removeAllViewsInLayout();
                                resultsLayout.setVisibility(View.GONE);
                                noResultsText.setVisibility(View.VISIBLE);
                            }
                            resultsLayout.invalidate(); // refreshes the results
                            rootView.invalidate();
                        } catch (Exception e) {
                            app.logError(logTag, e, null);
                        }
                    }
                });
            }
        } catch (Exception e) {
            app.logError(logTag, e, null);
        }
    }

    /**
     * Writes searchText back into the input and enables it, then enables and shows the dialog
     * host's positive button and the results header.
     */
    public final void ApplyFieldChanges() {
        searchInput.setText(searchText);

        searchInput.setEnabled(true);

        // reveal the OK button and the results header
        dialogHost.positiveButton.setEnabled(true);
        dialogHost.positiveButton.setVisibility(View.VISIBLE);
        resultsHeader.setVisibility(View.VISIBLE);
   }

    /**
     * Starts a search from the current input. It logs the action, hides the soft keyboard when the
     * input method is active, saves the text, clears the previous selection and runs
     * PlaceSearchTask on a new thread.
     */
    public void onEnterSearchPlaceClick() {
        String me = String.format("%s.EnterSearchPlaceClick: ", "Dialog_SearchPlace");
        try {
            // The hash of the tag string serves as the numeric id of the log entry.
            app.logEvent(me, "action EnterSearchPlaceClick", AppLogger.LOG_ACTION, me.hashCode());

            // Hide the keyboard
            String me2 = String.format("%s.ToggleKeyboardOff: ", "Dialog_SearchPlace");
            InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm.isActive()) {
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }

            // From here selectedAddress stays null until a row of the new results is tapped.
            searchText = searchInput.getText().toString();
            selectedAddress = null;
            // Geocoding cannot be run on the UI thread
            new Thread(new PlaceSearchTask(searchText)).start();
        } catch (Exception e) {
            app.logError(me, e, null);
        }
    }

    /**
     * Constructor
     */
    public SearchPlaceDialog() {
        // get the fixed context (available immediately):
        String me = String.format("%s.NEW: ", "Dialog_SearchPlace");
        // The context comes from LocaleHelper.appContext, and the application object is taken from
        // that context, so building the dialog needs no activity; app.dateUtils is read once into
        // settings.
        context = LocaleHelper.appContext;

        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        settings = app.dateUtils;

        // Save the parent group ID
        if (app.mainActivity != null) { // mainActivity may be null
            // refreshState runs before currentGroup is read. With no main activity, userId keeps
            // its default of null.
            app.mainActivity.refreshState();
            TabPageGroupFragment myGroupsTab =
                    app.mainActivity.currentGroup.tabPage;
            userId = ((myGroupsTab != null) ? (myGroupsTab.themeColour) : (Long.valueOf(app.colorHelper.hslDefaultHue)));
        }

        // Switch the logManager to the dialog
        app.logManager = this;

        // Because searchText starts as an empty string rather than null, the blank-text check in a
        // row tap can call trim even before any search has run.
        searchText = "";
        selectedAddress = null;
    }
}
