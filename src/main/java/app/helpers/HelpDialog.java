/*
 * Builds and shows the help dialog on the calling LocaleActivity, using the app-wide context from
 * LocaleHelper for strings, after letting the main activity prepare for a dialog. The constructor
 * does all the work by calling showDialog, and logs any exception instead of throwing it.
 * showDialog wraps the help layout in a LevAlertDialog, then wires its rows: two Facebook links,
 * the help website, the FAQs and policy pages, the feedback link, and two consent toggles for
 * terms and privacy. Page links either open a browser Intent or start LevActivityFrag_Help with
 * URL, title and subtitle extras, and also record those values on the shared application object.
 */
package app.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;

import app.database.DateUtils;

import com.torrenia.mobility.levmobility.LevActivityFrag_Help;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedelderlycare.R;

public class HelpDialog {
    /**
     * The activity the dialog is built on; the context field instead holds the app-wide context
     * taken from LocaleHelper.
     */
    public final LocaleActivity parentContext;
    /**
     * Assigned in showDialog; every dismiss listener reaches the dialog through this field.
     */
    public LevAlertDialog dialogHolder;
    public Context context;
    public Resources resources;
    public final Lev_ThisApplication app;
    public TextView facebookThisAppLink;
    public TextView facebookTorreniaLink;
    public ToggleButton termsToggle;
    public ToggleButton privacyToggle;
    public final DateUtils prefs;

    public HelpDialog(LocaleActivity context) {
        final String tag = "Dialog_Help".concat(".NEW: ");
        this.context = LocaleHelper.appContext;
        this.resources = this.context.getResources();
        this.app = ((Lev_ThisApplication) this.context.getApplicationContext());
        this.prefs = this.app.dateUtils;
        this.resources = this.context.getResources();
        this.parentContext = context;
        this.resources = context.getResources();
        LevActivity_Main _mainActivity = app.mainActivity;
        if (_mainActivity != null) {
            _mainActivity.prepareForDialog();
        }

        // Construction never throws; after a failure, dialogHolder may be null or only partly set
        // up, and the failure is only visible in the log.
        try {
            showDialog();
        } catch (Exception e) {
            app.logError(tag, e, null);
        }
    }

    public final void showDialog() {
        String tag = "Dialog_Help".concat(".showDialog: ");
        // Context and resources are read again from LocaleHelper on each call, so strings come
        // from whatever context it holds at that moment.
        resources = (this.context = LocaleHelper.appContext).getResources();
        String strMessage = resources.getString(R.string.help_title);

        LevAlertDialog _dialogHolder = dialogHolder = new LevAlertDialog(parentContext, R.layout.dialog_help);
        View dialogView = _dialogHolder.contentView;
        AlertDialog.Builder _builder = _dialogHolder.builder;
        AlertController.AlertParams _builderParams = _builder.P;

        // The built-in title is cleared because the title text is put into the layout's
        // tvTitleText view further down.
        _builderParams.mTitle = null;
        _builderParams.mView = dialogView;

        // All three buttons get null labels and a listener that only dismisses the dialog.
        _builder.setPositiveButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                dialogHolder.dismiss();
            }
        });
        _builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                dialogHolder.dismiss();
            }
        });
        _builder.setNeutralButton(null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                dialogHolder.dismiss();
            }
        });

        // create reads the params and buttons set above, so they must all be set before this call.
        _dialogHolder.dialog = _builder.create();

        // Shown before the widgets are wired; it is shown again at the end, once the consent
        // toggles reflect the stored state.
        dialogHolder.show();

        LinearLayout llHelp = dialogView.findViewById(R.id.llHelp);
        // Styled with null here, where ViewModeDialog passes a theme colour id.
        dialogHolder.applyStyle(null);

        ((TextView) dialogView.findViewById(R.id.tvTitleText)).setText(strMessage);

        // Tapping anywhere on the title row closes the dialog.
        LinearLayout llTitleRow = dialogView.findViewById(R.id.llTitleRow);
        llTitleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogHolder.dismiss();
            }
        });

        LinearLayout llHelpScroll = dialogView.findViewById(R.id.llHelpScroll);

        LogoVersionView logoVersionView = new LogoVersionView(app.mainActivity, llHelpScroll, false, false, true);

        // A short tap calls launchFacebook with false and a long press calls it with true; the
        // long-press listener returns true, so the press is consumed and no click follows it.
        facebookThisAppLink = dialogView.findViewById(R.id.tvFacebookThisApp);
        facebookThisAppLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.launchFacebook(app.mainActivity, resources.getString(R.string.facebook_this_app_url), resources.getString(R.string.help_facebook_this_app), false);
            }
        }); //launchFacebook
        facebookThisAppLink.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                app.launchFacebook(app.mainActivity, resources.getString(R.string.facebook_this_app_url), resources.getString(R.string.help_facebook_this_app), true);
                return true;
            }
        });

        // The second Facebook link follows the same tap and long-press pattern, with its own URL
        // and label strings.
        facebookTorreniaLink = dialogView.findViewById(R.id.tvFacebookTorrenia);
        facebookTorreniaLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.launchFacebook(app.mainActivity, resources.getString(R.string.facebook_torrenia_url), resources.getString(R.string.help_facebook_torrenia), false);
            }
        }); //launchFacebook
        facebookTorreniaLink.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                app.launchFacebook(app.mainActivity, resources.getString(R.string.facebook_torrenia_url), resources.getString(R.string.help_facebook_torrenia), true);
                return true;
            }
        });

        ((TextView) dialogView.findViewById(R.id.txtHelpWebsite)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Base URL and language code are joined with a slash and formatted with
                // app.locale: a base B with code fr gives B/fr.
                app.launchUrl = String.format(app.locale, "%s/%s", resources.getString(R.string.help_url), resources.getString(R.string.language_code));
                app.lastError = resources.getString(R.string.help_all_members_title);
                app.lastDetailText = "";

                // The app-level fields above are updated as for the in-app pages, but only the URL
                // goes into the Intent, which opens in whichever app handles ACTION_VIEW.
                final String url = app.launchUrl;
                final Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                app.mainActivity.startActivity(myIntent);
            }
        }); //txtHelpWebsite
        ((TextView) dialogView.findViewById(R.id.txtHelpFAQs)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment names the page language; language "fr" gives
                // "faqs.html#googtrans(en|fr)".
                app.launchUrl = String.format("%s#googtrans(en|%s)", "file:///android_asset/public/faqs.html", app.language);
                // The page title is kept in app.lastError and the subtitle is left empty; both are
                // passed along as extras.
                app.lastError = resources.getString(R.string.help_btn_faqs);
                app.lastDetailText = "";

                // The Intent is built on the app-wide context but started from the main activity;
                // LevActivityFrag_Help reads the page from the HelpURL, HelpTitle and HelpSubTitle
                // keys.
                Intent i = new Intent(context, LevActivityFrag_Help.class);
                i.putExtra("HelpURL", app.launchUrl);
                i.putExtra("HelpTitle", app.lastError);
                i.putExtra("HelpSubTitle", app.lastDetailText);
                app.mainActivity.startActivity(i);
            }
        }); //txtHelpFAQs
        ((TextView) dialogView.findViewById(R.id.txtFeedbackWebsite)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The feedback link opens its URL directly and leaves the shared app fields
                // untouched.
                final String url = resources.getString(R.string.weblink_feedback);
                final Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                app.mainActivity.startActivity(myIntent);
            }
        }); //txtFeedbackWebsite

        LinearLayout llPolicies = dialogView.findViewById(R.id.llPolicies);

        ((ToggleButton) dialogView.findViewById(R.id.tbTermsOfServiceBrowse)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToggleButton browseToggle = (ToggleButton) view;
                // The browse toggle is cleared on every tap so it acts as a plain button and never
                // stays checked; the terms page then gets the same translation fragment as the
                // FAQs.
                browseToggle.setChecked(false);
                app.launchUrl = String.format("%s#googtrans(en|%s)", resources.getString(R.string.url_terms_of_service), app.language);
                app.lastError = resources.getString(R.string.start_terms_of_service);
                app.lastDetailText = "";

                Intent i = new Intent(context, LevActivityFrag_Help.class);
                i.putExtra("HelpURL", app.launchUrl);
                i.putExtra("HelpTitle", app.lastError);
                i.putExtra("HelpSubTitle", app.lastDetailText);
                app.mainActivity.startActivity(i);
            }
        });

        termsToggle = dialogView.findViewById(R.id.tbTermsOfService);
        termsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton btnToggle = (ToggleButton) v;
                app.setToggleIcon(btnToggle);
                // The icon is updated first, then the toggle's new checked state is passed on as
                // consent, tagged with this method's log tag.
                app.setTermsOfServiceConsent(tag, btnToggle.isChecked());
            }
        }); //termsToggle
        // Starts checked only when the accepted terms version equals the latest one; setChecked
        // does not fire the click listener, so this records no consent.
        termsToggle.setChecked(app.acceptedTermsVersion == app.lastTermsOfServiceVersion);
        app.setToggleIcon(termsToggle);

        ((ToggleButton) dialogView.findViewById(R.id.tbPrivacyPolicyBrowse)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToggleButton btnToggle = (ToggleButton) view;
                // Same browse pattern as the terms button, opening the privacy policy page.
                btnToggle.setChecked(false);
                app.launchUrl = String.format("%s#googtrans(en|%s)", resources.getString(R.string.url_privacy_policy), app.language);
                app.lastError = resources.getString(R.string.start_privacy_policy);
                app.lastDetailText = "";

                Intent i = new Intent(context, LevActivityFrag_Help.class);
                i.putExtra("HelpURL", app.launchUrl);
                i.putExtra("HelpTitle", app.lastError);
                i.putExtra("HelpSubTitle", app.lastDetailText);
                app.mainActivity.startActivity(i);
            }
        });

        privacyToggle = dialogView.findViewById(R.id.tbPrivacyPolicy);
        privacyToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton btnToggle = (ToggleButton) v;
                app.setToggleIcon(btnToggle);
                // Mirrors the terms toggle, passing the new state as privacy consent.
                app.setPrivacyPolicyConsent(tag, btnToggle.isChecked());
            }
        });
        // Checked only when the accepted privacy version equals the latest one; as with terms, no
        // consent call is made here.
        privacyToggle.setChecked(app.acceptedPrivacyVersion == app.lastPrivacyPolicyVersion);
        app.setToggleIcon(privacyToggle);

        dialogHolder.show();
    }
}
