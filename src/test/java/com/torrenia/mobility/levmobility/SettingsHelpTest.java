package com.torrenia.mobility.levmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torrenia.mobility.trustedelderlycare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import com.torrenia.mobility.blue_maestro.devices.BMTempHumi23;

import app.helpers.ActorPickerDialog;
import app.helpers.LocaleHelper;

/**
 * The settings dialog, switching the language, the help dialog (links, terms and
 * privacy consent) and the help viewer (LevActivityFrag_Help), opened from the main screen's
 * drawer as the user does. Landscape: the app's default orientation setting (see ShopTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SettingsHelpTest {

    Lev_ThisApplication app;
    ActivityController<LevActivity_Main> mainController;
    LevActivity_Main main;
    ActivityController<LevActivityFrag_Help> helpController;

    @Before
    public void setUp() {
        app = (Lev_ThisApplication) RuntimeEnvironment.getApplication();
        // the groups were looked for at an earlier start: no search of the server now
        app.isSearching = false;
        mainController = Robolectric.buildActivity(LevActivity_Main.class).setup();
        main = mainController.get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        if (helpController != null) helpController.pause().stop().destroy();
        mainController.pause().stop().destroy();
        if (app.database != null && app.database.db != null) app.database.db.close();
    }

    /** The dialog on top, after pressing a drawer entry of the main screen. */
    Dialog pressDrawer(ToggleButton entry) {
        entry.performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static void press(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    // ---- settings dialog

    @Test
    public void settingsStoreTheRefreshIntervalAndTheUnits() {
        Dialog settings = pressDrawer(main.menuToggle);
        assertTrue(((ToggleButton) settings.findViewById(R.id.tb5min)).isChecked());

        press(settings, R.id.tb15min);
        press(settings, R.id.tbUnitsFahrenheit);
        press(settings, R.id.tbUnitsMilesYards);

        assertEquals(900L, app.prefs.getLong("IntervalSeconds", 0L));
        assertEquals(900000L, app.registration.alarmIntervalMs);
        assertTrue(((ToggleButton) settings.findViewById(R.id.tb15min)).isChecked());
        assertFalse(((ToggleButton) settings.findViewById(R.id.tb5min)).isChecked());
        assertTrue(app.prefs.getBoolean("isUnitsFahrenheit", false));
        assertFalse(app.prefs.getBoolean("isUnitsCelsius", true));
        assertTrue(app.prefs.getBoolean("isUnitsMilesYards", false));
        assertFalse(app.prefs.getBoolean("isUnitsMetric", true));
        // sensor readings follow the choice
        assertEquals(BMTempHumi23.UNITSF, new BMTempHumi23().getTempUnits());

        // the dialog shown again shows the stored choices
        settings.dismiss();
        Dialog again = pressDrawer(main.menuToggle);
        assertTrue(((ToggleButton) again.findViewById(R.id.tbUnitsFahrenheit)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.tbUnitsCelsius)).isChecked());
        assertTrue(((ToggleButton) again.findViewById(R.id.tbUnitsMilesYards)).isChecked());
    }

    @Test
    public void muteNotificationsOpensTheSystemNotificationSettings() {
        Dialog settings = pressDrawer(main.menuToggle);

        press(settings, R.id.tbMuteNotifications);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertFalse(((ToggleButton) settings.findViewById(R.id.tbMuteNotifications)).isChecked());
        assertFalse(app.registration.muteNotifications);
    }

    @Test
    public void orientationChangeIsStoredAndOffersARestart() {
        Dialog settings = pressDrawer(main.menuToggle);
        assertTrue(((ToggleButton) settings.findViewById(R.id.tbLandscape)).isChecked());

        press(settings, R.id.tbPortrait);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(R.id.txtContent1)).getText().toString()
                .contains(app.getString(R.string.settings_orientation_portrait)));
        press(confirm, R.id.tvDialogPositiveText);
        // the dialog runs its action half a second after the press
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);

        // a landscape screen set to portrait: stored, and the main screen has to be built again
        assertEquals("Portrait", app.prefs.getString("lp_screenorientation", null));
        assertEquals("Portrait", app.currentTag);
        assertFalse(settings.isShowing());
        Dialog restart = ShadowDialog.getLatestDialog();
        assertTrue(restart.isShowing());
        assertEquals(app.getString(R.string.settings_screen_orientation_restart),
                ((TextView) restart.findViewById(R.id.txtContent1)).getText().toString());
    }

    // ---- language

    @Test
    public void languagePickerSwitchesTheAppLanguage() {
        Dialog settings = pressDrawer(main.menuToggle);
        assertEquals("en : English", ((TextView) settings.findViewById(R.id.tb_locale)).getText().toString());

        press(settings, R.id.tb_locale);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(settings.isShowing());
        assertEquals(ActorPickerDialog.LANGUAGES.length, picker.getListView().getAdapter().getCount());
        assertEquals("de : Deutsch", picker.getListView().getAdapter().getItem(4).toString());
        shadowOf(picker).clickOnItem(4);
        ShadowLooper.idleMainLooper();

        assertEquals("de", app.prefs.getString("pref_language", null));
        assertEquals("de", app.locale.getLanguage());
        assertEquals(Locale.GERMAN.getLanguage(), Locale.getDefault().getLanguage());
        assertEquals("de", LocaleHelper.appContext.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // the screen is built again in the new language
        LevActivity_Main rebuilt = app.mainActivity;
        Dialog again = pressDrawer(rebuilt.menuToggle);
        assertEquals("de : Deutsch", ((TextView) again.findViewById(R.id.tb_locale)).getText().toString());
        // the help links carry it at once
        again.dismiss();
        press(pressDrawer(rebuilt.firstToggle), R.id.txtHelpFAQs);
        assertEquals("file:///android_asset/public/faqs.html#googtrans(en|de)",
                shadowOf(rebuilt).getNextStartedActivity().getStringExtra("HelpURL"));
    }

    @Test
    public void aLanguageThatIsNotKeptFallsBackToEnglish() {
        app.prefs.edit().putString("pref_language", "nl").putString("pref_country", "NL").commit();

        ActivityController<LevActivityFrag_Help> help = Robolectric.buildActivity(LevActivityFrag_Help.class).setup();

        assertEquals("en", help.get().locale.getLanguage());
        assertEquals("en", app.prefs.getString("pref_language", null));
        help.pause().stop().destroy();
    }

    // ---- help dialog

    @Test
    public void helpLinksOpenTheWebsiteTheFaqsAndTheFeedbackPage() throws Exception {
        Dialog help = pressDrawer(main.firstToggle);

        press(help, R.id.txtHelpWebsite);
        Intent website = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(Uri.parse(app.getString(R.string.help_url) + "/" + app.getString(R.string.language_code)), website.getData());

        press(help, R.id.txtHelpFAQs);
        Intent faqs = shadowOf(main).getNextStartedActivity();
        assertEquals(LevActivityFrag_Help.class.getName(), faqs.getComponent().getClassName());
        assertEquals("file:///android_asset/public/faqs.html#googtrans(en|en)", faqs.getStringExtra("HelpURL"));
        assertEquals(app.getString(R.string.help_btn_faqs), faqs.getStringExtra("HelpTitle"));

        press(help, R.id.txtFeedbackWebsite);
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse(app.getString(R.string.weblink_feedback)), feedback.getData());
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals("http", feedback.getData().getScheme());
        // the FAQ page ships with the app
        try (java.io.InputStream page = app.getAssets().open("public/faqs.html")) {
            assertTrue(new String(page.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("<h2>"));
        }
    }

    @Test
    public void privacyConsentIsStoredAndADenyOffersToExit() {
        // the server's latest privacy policy (activation answer) is newer than the one accepted
        app.lastPrivacyPolicyVersion = 3;
        Dialog help = pressDrawer(main.firstToggle);
        ToggleButton privacy = help.findViewById(R.id.tbPrivacyPolicy);
        assertFalse(privacy.isChecked());

        privacy.performClick();
        assertTrue(privacy.isChecked());
        assertEquals(3, app.prefs.getInt("tbLastPrivacyPolicy", 0));
        assertTrue(app.prefs.getLong("LastPrivacyPolicyConsent_ms", 0L) > 0L);

        privacy.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, app.prefs.getInt("tbLastPrivacyPolicy", -1));
        assertTrue(app.prefs.getLong("LastPrivacyPolicyDeny_ms", 0L) > 0L);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertNotNull(exit.findViewById(R.id.llExitAsk));
    }

    // ---- help viewer

    LevActivityFrag_Help openHelp(String url, String title) {
        Intent intent = new Intent(app, LevActivityFrag_Help.class)
                .putExtra("HelpURL", url).putExtra("HelpTitle", title).putExtra("HelpSubTitle", "");
        helpController = Robolectric.buildActivity(LevActivityFrag_Help.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return helpController.get();
    }

    @Test
    public void helpViewerShowsThePageAndHandsMailLinksToOtherApps() {
        LevActivityFrag_Help help = openHelp("file:///android_asset/public/faqs.html#googtrans(en|en)", "FAQs");

        assertEquals("FAQs\n", help.headerText.getText().toString());
        assertEquals(View.VISIBLE, help.helpWebView.getVisibility());
        assertEquals("file:///android_asset/public/faqs.html#googtrans(en|en)", shadowOf(help.helpWebView).getLastLoadedUrl());

        WebView web = help.helpWebView;
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, request("mailto:support@example.org"));
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:support@example.org"), mail.getData());
        client.shouldOverrideUrlLoading(web, request("file:///android_asset/public/terms.html"));
        assertEquals("file:///android_asset/public/terms.html", shadowOf(web).getLastLoadedUrl());

        // back with no page to go back to closes the viewer
        shadowOf(web).setCanGoBack(false);
        help.findViewById(R.id.txtBack).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(help.isFinishing());
    }

    static android.webkit.WebResourceRequest request(final String url) {
        return new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void helpViewerListsTheStoryEventTypesForAStoryImage() {
        LevActivityFrag_Help help = openHelp("help_story_01.png", "Story");

        assertEquals(View.VISIBLE, help.eventTypesLayout.getVisibility());
        assertEquals(View.GONE, help.membersLayout.getVisibility());
        assertEquals(14, help.eventTypesLayout.getChildCount());
        TextView panic = (TextView) help.eventTypesLayout.getChildAt(0);
        assertEquals(app.getString(R.string.help_wife) + "\n" + app.getString(R.string.story_event_panic) + " "
                + app.getString(R.string.story_event_on), panic.getText().toString());
        assertNotNull(panic.getCompoundDrawables()[0]);
        TextView battery = (TextView) help.eventTypesLayout.getChildAt(1);
        assertTrue(battery.getText().toString(), battery.getText().toString().endsWith(app.getString(R.string.story_event_lowbattery) + " 15%"));
        assertNotNull(((TextView) help.eventTypesLayout.getChildAt(2)).getCompoundDrawables()[0]);
    }

    @Test
    public void helpViewerShowsTheExampleMembersForAMembersImage() {
        LevActivityFrag_Help help = openHelp("help_members.png", "Members");

        assertEquals(View.GONE, help.helpWebView.getVisibility());
        assertEquals(View.VISIBLE, help.membersLayout.getVisibility());
        assertEquals(View.GONE, help.eventTypesLayout.getVisibility());
        assertTrue(help.memberIconsLayout.getChildCount() > 0);
    }

    @Test
    public void helpViewerOpenedInTheOtherOrientationClosesOnBack() {
        // set to portrait on a landscape screen: the viewer waits for the turn and sets up nothing
        app.prefs.edit().putString("lp_screenorientation", "Portrait").commit();
        LevActivityFrag_Help help = openHelp("help_members.png", "Members");
        assertTrue(help.dirty);

        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(help.isFinishing());
    }
}
