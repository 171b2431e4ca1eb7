/*
 * Shows a dialog that searches the device contacts by name and lets the user pick one phone
 * number, email address or website, depending on the search mode. showDialog builds the views and,
 * when READ_CONTACTS is missing, offers only a grant request. startSearch reads the typed query
 * and runs readContactsTask on a new thread. That task queries the contacts provider and hands the
 * list to populateSearchResults, which posts back to the UI thread and builds one row per hit. A
 * row's button copies its entry into the selected fields and runs the onSelected callback, which
 * can then read them.
 */
package com.torrenia.mobility.levmobility;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;

import com.torrenia.mobility.trustedelderlycare.R;

import java.util.ArrayList;
import java.util.List;

import app.database.AppLogger;
import app.database.DateUtils;
import app.helpers.LevAlertDialog;
import app.helpers.LocaleHelper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * SEARCH CONTACTS
 **/
public class SearchContactsDialog {
    public final DateUtils settingsStore;
    public final Lev_ThisApplication app;

    public Resources resources;
    public Context context;

    /**
     * Colour id passed to LevAlertDialog.applyStyle. It is the colour helper's default hue, unless
     * the group's tab page supplies its own theme colour.
     */
    public Long selectedId;
    public LevAlertDialog dialogHelper;
    public View searchRoot;
    public LinearLayout resultsLayout;
    public EditText searchInput;
    /**
     * These views are assigned in showDialog and stay null until it runs, so the listeners and
     * helpers that touch them depend on showDialog having been called first.
     */
    public TextView errorText, searchButton, positiveButton, grantButton, searchLabel, noResultsText;
    public ContactEntry selectedContact;
    /**
     * Run from a result row's click after the selected fields have been filled, so the callback
     * can read them.
     */
    public Runnable onSelected;
    /**
     * Replaced by a new list on each background search. populateSearchResults keeps its own
     * reference, so a later search does not change a list whose rows are still being built.
     */
    public List<ContactEntry> contacts;
    public ProgressBar progressBar;

    /**
     * 0 searches phone numbers, 1 email addresses and 2 websites; showDialog turns any other value
     * into 0.
     */
    public int searchMode = 0;
    /**
     * Text matched against contact display names. It is kept from one showDialog call to the next
     * when a null query is passed.
     */
    public String query;
    /**
     * Filled from the chosen ContactEntry just before onSelected runs. For entries built here,
     * only one of phone, email or url is non-null.
     */
    public String selectedName = null, selectedPhone = null, selectedEmail = null, selectedUrl = null;

    public ToggleButton searchToggle;

    /**
     * Takes the app and resources from LocaleHelper's application context. When the main activity
     * exists, it refreshes that activity's status and chooses the theme colour id, preferring the
     * group's tab page colour. Without a main activity, selectedId stays null until showDialog
     * sets it.
     */
    public SearchContactsDialog(LevActivity_Main.MobilityGroup groupInfo) {
        String s = "Dialog_SearchContacts".concat( ".NEW: ");
        context = LocaleHelper.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        settingsStore = app.dateUtils;
        if (app.mainActivity!=null) {
            app.mainActivity.refreshStatus();
            selectedId = (long)app.colorHelper.hslDefaultHue;
            if (groupInfo!=null && groupInfo.tabPage!=null) {
                selectedId = groupInfo.tabPage.themeColour;
            }
        }
        // Registers this instance on the application, so each new dialog object replaces the one
        // stored there before.
        app.groupManager = this;
        query = "";
        selectedContact = null;
    } //endof method SearchContactsDialog constructor

    /* Takes over the typed query when the search field loses focus */
    public final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            String s = String.format("%s.%s.onFocusChange: ", "Dialog_SearchContacts", context.getResources().getResourceEntryName(v.getId()));
            // The text is applied only when focus is lost. refreshSearchFields then writes the
            // query back into the field and makes the search buttons visible and enabled.
            if (!hasFocus) {
                String s2 = String.format("%s.ApplyFieldChanges: ", "Dialog_SearchContacts");
                try {
                    query = searchInput.getText().toString();
                    refreshSearchFields();
                } catch (Exception e) {
                    app.logError(s2, e, null);
                }
            }
        } //onFocusChange
    }; //endof focusListener

    /**
     * Builds and shows the dialog for the given mode. A null query keeps the previous one. The
     * method needs app.mainActivity and its currentGroup; if either is null, the exception is
     * caught and logged and the rest of the setup is skipped. The permission check is made once
     * here, and every listener below uses that one result, so granting access only changes the
     * dialog the next time it is shown.
     */
    public void showDialog(Runnable onSelected, int searchMode, String query) {
        String s = "Dialog_SearchContacts".concat( ".showDialog: ");
        try {
            context = LocaleHelper.appContext;
            resources = context.getResources();

            // Below API 23 contacts access is granted at install time, so a runtime check is only
            // needed on newer systems.
            boolean needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && (ContextCompat.checkSelfPermission(context,Manifest.permission.READ_CONTACTS))!=PackageManager.PERMISSION_GRANTED;
            String grantLaterText = needsPermission ? resources.getString(R.string.btn_grant) : resources.getString(R.string.btn_search);
            String closeText = resources.getString(R.string.btn_close);

            this.onSelected = onSelected;
            this.searchMode = searchMode;
            // Passing null leaves the query from the last search or pick in place, and
            // refreshSearchFields later puts it back into the field.
            if (query!=null) this.query = query;

            // Example: searchMode 1 picks the email title, while searchMode 5 gives null, which
            // the block below resets to mode 0 with the phone title.
            String title = searchMode==0
                    ? resources.getString(R.string.searchcontacts_title_for_phone)
                    : searchMode==1
                    ? resources.getString(R.string.searchcontacts_title_for_email)
                    : searchMode==2
                    ? resources.getString(R.string.searchcontacts_title_for_web)
                    : null;
            if (title==null) {
                this.searchMode = 0;
                title = resources.getString(R.string.searchcontacts_title_for_phone);
            }

            // initialize dialog
            String styleName = app.colorHelper.defaultHslName;
            // Recomputed on each show, so the colour follows the group that is current now rather
            // than the one given to the constructor.
            selectedId = (long)app.colorHelper.hslDefaultHue;
            if (app.mainActivity.currentGroup.tabPage!=null) {
                selectedId = app.mainActivity.currentGroup.tabPage.themeColour;
            }
            dialogHelper = new LevAlertDialog(app.mainActivity, R.layout.dialog_search_contacts);
            View dialogView = dialogHelper.contentView;
            androidx.appcompat.app.AlertDialog.Builder b = dialogHelper.builder;

            // The title and the stock positive and negative buttons are cleared on the builder's
            // params, because the layout brings its own title row and buttons. Only the neutral
            // button, which dismisses, is kept.
            AlertController.AlertParams params = b.P;
            params.mTitle = null;
            params.mView = dialogView;
            b.setPositiveButton(null, null);
            b.setNegativeButton(null, null);

            b.setNeutralButton(null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialogHelper.dialog = b.create();
            dialogHelper.show();

            searchRoot = (LinearLayout) dialogView.findViewById(R.id.llEnterSearchContacts);
            dialogHelper.applyStyle(selectedId.intValue());

            // Without permission, this button asks the system for READ_CONTACTS with request code
            // 150 and closes the dialog, so the dialog has to be shown again after access is
            // granted. With permission, it starts a search.
            dialogHelper.positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (needsPermission) {
                        // When app.activity is null, no request is made, but the dialog is still
                        // dismissed.
                        if (app.activity!=null) ActivityCompat.requestPermissions(app.activity, new String[] {Manifest.permission.READ_CONTACTS}, 150);
                        dialogHelper.dismiss();
                    }
                    else {
                        startSearch();
                    }
                } //onClick
            }); //postiveButton

            errorText = dialogView.findViewById(R.id.txtError);
            TextView promptText = dialogView.findViewById(R.id.txtPrompt);
            promptText.setVisibility(View.GONE);
            progressBar = dialogView.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);
            TextView titleText = dialogView.findViewById(R.id.tvTitleText);
            titleText.setText(title);
            LinearLayout titleRow = dialogView.findViewById(R.id.llTitleRow);
            titleRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogHelper.dismiss();
                }
            });
            searchButton = dialogView.findViewById(R.id.tvSearch);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startSearch();
                }
            });
            // Without permission, the inline search link is hidden and the button bar holding the
            // grant button is shown. With permission, it is the other way round.
            searchButton.setVisibility(needsPermission ? View.GONE : View.VISIBLE);
            LinearLayout dialogButtonLayout = dialogView.findViewById(R.id.llButtonBar);
            dialogButtonLayout.setVisibility(needsPermission ? View.VISIBLE : View.GONE);
            positiveButton = dialogView.findViewById(R.id.tvDialogPositive);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startSearch();
                }
            });
            // Stays hidden until refreshSearchFields shows it, which only happens on the path
            // where permission is held.
            positiveButton.setVisibility(View.GONE);
            grantButton = dialogView.findViewById(R.id.tvDialogPositiveText);
            grantButton.setText(resources.getString(R.string.btn_grant));
            grantButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (app.activity!=null) ActivityCompat.requestPermissions(app.activity, new String[] {Manifest.permission.READ_CONTACTS}, 150);
                    dialogHelper.dismiss();
                } //onClick
            }); //grantButton
            grantButton.setVisibility(needsPermission ? View.VISIBLE : View.GONE);
            TextView statusText = dialogView.findViewById(R.id.txtStatus);
            statusText.setVisibility(View.GONE);

            TableLayout tl_enter_contacts = (TableLayout) dialogView.findViewById(R.id.tlEnterSearchContacts);
            TableRow tr_enter_contacts = (TableRow) dialogView.findViewById(R.id.trSearchContacts);
            resultsLayout = (LinearLayout) dialogView.findViewById(R.id.llSearchresults);
            resultsLayout.removeAllViewsInLayout();
            resultsLayout.setVisibility(needsPermission ? View.GONE : View.VISIBLE);
            CheckBox searchVisibleOnlyCheckBox = dialogView.findViewById(R.id.cbSearchVisibleOnly);
            noResultsText = dialogView.findViewById(R.id.txtNoResults);

            searchLabel = dialogView.findViewById(R.id.txtSearchLabel);
            searchToggle = dialogView.findViewById(R.id.tbSearch);
            // The toggle acts as a one-shot button: it is unchecked at once so it never stays
            // pressed, then it asks for permission or searches, just like the positive button.
            searchToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchToggle.setChecked(false);
                    errorText.setVisibility(View.GONE);

                    if (needsPermission) {
                        if (app.activity!=null) ActivityCompat.requestPermissions(app.activity, new String[] {Manifest.permission.READ_CONTACTS}, 150);
                        dialogHelper.dismiss();
                    }
                    else {
                        startSearch();
                    }
                }
            });
            searchInput = dialogView.findViewById(R.id.editSearchByName);
            searchInput.setOnFocusChangeListener(focusListener);
            // Tapping the field hides old results and the no-results note, so the user can type
            // again. The keyboard is toggled only while the input method manager reports itself
            // active.
            searchInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resultsLayout.setVisibility(View.GONE);
                    noResultsText.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    errorText.setVisibility(View.GONE);
                } //onClick
            }); //endof searchInput.setOnClickListener
            selectedContact = null;
            // Without permission, only the explanatory error stays visible: results, input and
            // label are hidden, so no query can be typed.
            if (needsPermission) {
                errorText.setText(resources.getString(R.string.yesno_permission_required_for_contacts));
                errorText.setVisibility(View.VISIBLE);
                resultsLayout.setVisibility(View.GONE);
                noResultsText.setVisibility(View.GONE);
                searchInput.setVisibility(View.GONE);
                searchLabel.setVisibility(View.GONE);
            } else {
                errorText.setVisibility(View.GONE);
                noResultsText.setVisibility(View.GONE);
                // Puts the query into the field and reveals the search buttons. The soft input
                // mode then keeps the keyboard up for typing.
                refreshSearchFields();
                dialogHelper.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        } catch(Exception e) {
            app.logError(s, e, null);
        }
    } //endof showDialog
    /**
     * Needs searchInput, positiveButton and dialogHelper from showDialog; called before them, its
     * first line throws a NullPointerException.
     */
    public final void refreshSearchFields() {
        searchInput.setText(query);
        searchInput.setEnabled(true);
        dialogHelper.positiveButton.setEnabled(true);
        dialogHelper.positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setVisibility(View.VISIBLE);
    } //refreshSearchFields

    /**
     * Runs on the UI thread. It hides the keyboard, takes the field text as the query, clears the
     * earlier pick and shows the progress bar, then leaves the provider queries to a new
     * background thread so the UI is not blocked. Each call starts a fresh thread, and a run that
     * overlaps another returns at once because of the reading flag.
     */
    public void startSearch() {
        final String s;
        s = String.format("%s.EnterSearchContactsClick: ", "Dialog_SearchContacts");
        try {
            app.logAction(s, "action EnterSearchContactsClick", AppLogger.actionLevel, s.hashCode());
            String.format("%s.ToggleKeyboardOff: ", "Dialog_SearchContacts");

            InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

            query = searchInput.getText().toString();

            // Only selectedContact, selectedPhone and selectedName are cleared here. selectedEmail
            // and selectedUrl keep their values until the next pick writes them.
            selectedContact = null;
            selectedPhone = null;
            selectedName = null;
            progressBar.setVisibility(View.VISIBLE);

            Thread thread = new Thread(readContactsTask);
            thread.start();
        } catch (Exception e) {
            app.logError(s, e, null);
        }
    } //startSearch

    /**
     * Set by the run that starts reading and cleared by that same run at its end, so any run
     * started in the meantime skips all work.
     */
    public boolean reading = false;

    public final Runnable readContactsTask = new Runnable() {
        @Override
        public void run() {
            final String s = String.format("%s.Runnable_ReadContacts.run: ", "Dialog_SearchContacts");
            // Records that this run set the flag, so a skipped run does not clear a flag that the
            // active run still holds.
            boolean started = false;
            Cursor cur = null, phones = null, emails = null, sites = null;
            try {
                if (!reading) {
                    reading = true;
                    started = true;

                    contacts = new ArrayList<>();
                    contacts.clear();

                    ContentResolver cr = app.mainActivity.getContentResolver();
                    // The query is bound as an argument and wrapped in % on both sides. Example:
                    // "an" becomes "%an%" and matches names containing "an" anywhere. An empty
                    // query becomes "%%" and matches every name. A typed % or _ also acts as a
                    // wildcard.
                    String where = "DISPLAY_NAME LIKE ?";
                    String[] whereArgs = new String[] {"%".concat(query).concat("%")};
                    cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, where, whereArgs, null);

                    // Each matching contact gets its own sub-query by id for the current mode, so
                    // the work grows with the number of contacts found.
                    while (cur.moveToNext()) {
                        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        if (searchMode==0) {
                            phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);

                            // One ContactEntry is added per non-blank number, so a contact with
                            // two numbers gives two rows and a contact with none gives no row.
                            while (phones.moveToNext()) {
                                String phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).trim();
                                if (phone.length() > 0) {
                                    contacts.add(new ContactEntry(name, phone, null,null, null));
                                }
                            } //endof query phone numbers for contact
                            // A new cursor is opened for every contact, so each one is closed
                            // inside the loop.
                            phones.close();
                        } //endof if phone mode
                        if (searchMode==1) {
                            emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);

                            while (emails.moveToNext()) {
                                String email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)).trim();
                                if (email.length() > 0) {
                                    contacts.add(new ContactEntry(name, null, email,null, null));
                                }
                            } //endof query emails for contact
                            emails.close();
                        } //endof if email mode
                        if (searchMode==2) {
                            // For rows whose MIMETYPE is the website item type, DATA1 holds the
                            // address and DATA2 the website type. The type may be null and is
                            // trimmed only when present.
                            String[] projection = new String[] {
                                    ContactsContract.Data.DATA1,
                                    ContactsContract.Data.DATA2
                            };
                            String selection = ContactsContract.Data.CONTACT_ID + " = " + id + " AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'";
                            sites = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, null, null);
                            String url, type;
                            while (sites.moveToNext()) {
                                url = sites.getString(sites.getColumnIndex(projection[0])).trim();
                                type = sites.getString(sites.getColumnIndex(projection[1]));
                                if (type != null) type = type.trim();
                                // Blank addresses are dropped. The type becomes the entry's label,
                                // which the result row shows in web mode in place of a phone
                                // number.
                                if (url.length() > 0) {
                                    contacts.add(new ContactEntry(name, null, null, url, type));
                                }
                            } //endof query websites for contact
                            sites.close();
                        } //endof if web mode
                    } //enfof while has more ...

                    cur.close();


                    // Only reached when every query has succeeded. The rows themselves are built
                    // later, on the UI thread.
                    populateSearchResults();
                } //endof if !reading
            }
            catch (Exception e) {
                app.logError(s, e, null);
                // Closes any cursor left open by the failure. Cursors that were already closed on
                // the normal path are skipped.
                for (Cursor c : new Cursor[] {cur, phones, emails, sites}) {
                    if (c != null && !c.isClosed()) c.close();
                }
                // The view work is posted because this code runs on the background thread. The
                // user sees the no-results note instead of a progress bar that never stops.
                if (searchRoot != null) searchRoot.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        resultsLayout.setVisibility(View.GONE);
                        noResultsText.setVisibility(View.VISIBLE);
                    }
                });
            }
            // Reached after both success and a caught exception, so a failed search does not leave
            // later searches blocked.
            if (started) reading = false;
        } //endof run
    }; //endof readContactsTask

    /**
     * Called from the background thread. It captures the list and its size there and posts all
     * view work to searchRoot, because views may only be changed on the UI thread. When searchRoot
     * is null nothing is posted, and the progress bar stays visible.
     */
    public void populateSearchResults() {
        final String s = String.format("%s.PopulateSearchResults: ", "Dialog_SearchContacts");
        try {
            if (searchRoot != null) {
                final List<ContactEntry> results = contacts;
                final int count = results.size();
                searchRoot.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressBar.setVisibility(View.GONE);
                            LayoutInflater inflater = LayoutInflater.from(dialogHelper.dialog.getContext());
                            LinearLayout newRow;
                            Button btnEntry;
                            ContactEntry contactEntry;

                            // Old rows are removed first, so each search replaces the shown list
                            // instead of adding to it.
                            resultsLayout.removeAllViewsInLayout();
                            String name1 = null, name2 = null, phone1 = null;
                            for (int i = 0; i < count; i++) {
                                contactEntry = results.get(i);

                                newRow = (LinearLayout) inflater.inflate(R.layout.item_contact, null);
                                LinearLayout nameLayout = newRow.findViewById(R.id.llContactItem);
                                // The entry is stored as the row's tag and read back on click,
                                // which ties each button to its own result.
                                nameLayout.setTag(contactEntry);
                                TextView txtName1 = newRow.findViewById(R.id.txtContact1);
                                TextView txtName2 = newRow.findViewById(R.id.txtContact2);
                                TextView txtInfo = newRow.findViewById(R.id.txtContact3);
                                TextView txtPhone1 = newRow.findViewById(R.id.txtContact4);
                                TextView txtPhone2 = newRow.findViewById(R.id.txtContact5);
                                TextView txtAdditionalPhones = newRow.findViewById(R.id.txtContact6);
                                TextView txtPhoneLabel1 = newRow.findViewById(R.id.txtContact1Right);
                                TextView txtPhoneLabel2 = newRow.findViewById(R.id.txtContact4Right);
                                TableLayout tlPhoneNumbers = newRow.findViewById(R.id.tlContact4);
                                TableLayout tlAdditionalPhones = newRow.findViewById(R.id.tlContact6);
                                btnEntry = newRow.findViewById(R.id.btnContact);
                                btnEntry.setOnClickListener(new View.OnClickListener() {
                                    //Called when the user selects a contact
                                    @Override
                                    public void onClick(View v) {
                                        selectedContact = (ContactEntry) nameLayout.getTag();
                                        // A blank query is replaced by the picked entry's phone;
                                        // for email and web results that phone is null.
                                        if (query.trim().length()<=0) query = selectedContact.phone;
                                        selectedPhone = selectedContact.phone;
                                        selectedName = selectedContact.name;
                                        selectedEmail = selectedContact.email;
                                        selectedUrl = selectedContact.url;
                                        String label = selectedContact.label;

                                        String s2 = String.format("%s.ShowSelectedPhoneClick: ", "Dialog_SearchContacts");
                                        try {
                                            // onSelected runs before dismiss. If the callback
                                            // throws, the error is logged and the dialog stays
                                            // open.
                                            onSelected.run();
                                            dialogHelper.dismiss();
                                        } catch (Exception e) {
                                            app.logError(s2, e, null);
                                        }
                                    }
                                });

                                name1 = contactEntry.name;
                                txtPhone2.setText(name1);

                                StringBuilder txt = new StringBuilder();
                                name2 = contactEntry.email;
                                if (name2==null) name2 = "";
                                name2 = name2.trim();
                                if (name2.length()>0) txt.append(name2);
                                name2 = contactEntry.url;
                                if (name2==null) name2 = "";
                                name2 = name2.trim();
                                if (txt.length()>0) txt.append("\n");
                                if (name2.length()>0) txt.append(name2);
                                txtInfo.setText(txt.toString().trim());

                                // Phone mode shows the number; email and web modes show the label,
                                // which is the website type, or empty for emails.
                                phone1 = searchMode==0 ? contactEntry.phone : contactEntry.label;
                                if (phone1==null) phone1 = "";
                                txtAdditionalPhones.setText(phone1.trim());

                                nameLayout.setVisibility(View.VISIBLE);
                                txtName1.setVisibility(View.GONE);
                                txtName2.setVisibility(View.GONE);
                                txtInfo.setVisibility(txt.length()>0 ? View.VISIBLE : View.GONE);
                                txtPhone1.setVisibility(View.GONE);
                                txtPhone2.setVisibility(View.VISIBLE);
                                txtAdditionalPhones.setVisibility(View.VISIBLE);
                                txtPhoneLabel1.setVisibility(View.GONE);
                                txtPhoneLabel2.setVisibility(View.GONE);
                                tlPhoneNumbers.setVisibility(View.GONE);
                                tlAdditionalPhones.setVisibility(View.VISIBLE);
                                btnEntry.setVisibility(View.VISIBLE);
                                resultsLayout.addView(newRow);
                            } //endof for each contact entry

                            // A search with no hits hides the result list and shows the no-results
                            // note instead.
                            if (count>0) {
                                resultsLayout.setVisibility(View.VISIBLE);
                                noResultsText.setVisibility(View.GONE);
                            }
                            else {
                                resultsLayout.removeAllViewsInLayout();
                                resultsLayout.setVisibility(View.GONE);
                                noResultsText.setVisibility(View.VISIBLE);
                            }
                            resultsLayout.invalidate();
                            searchRoot.invalidate();

                        } catch(Exception e) {
                            app.logError(s, e, null);
                        }
                    }
                });
            }
        } catch(Exception e) {
            app.logError(s, e, null);
        }
    } //endof method populateSearchResults

    /**
     * Holds one search hit. readContactsTask always sets the name and exactly one of phone, email
     * or url, and sets label only for websites.
     */
    public static class ContactEntry {
        public String name, phone, email, url, label;

        public ContactEntry(String name, String phone, String email, String url, String label) {
            this.name = name;
            this.phone = phone;
            this.email = email;
            this.url = url;
            this.label = label;
        } //endof ContactEntry constructor
    } //endof class ContactEntry
}
