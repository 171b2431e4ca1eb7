/*
 * Base activity that applies the preferred locale through LocaleHelper. attachBaseContext wraps
 * the incoming context. onCreate captures the preferred locale, copies it and its language and
 * country into the application, and applies it. onResume registers this activity and its view with
 * the application. It then recreates the activity when the preferred locale differs from the one
 * captured in onCreate. onPause and onStop clear that registration only while this instance still
 * holds it, and most callbacks log the configuration and preferred locale.
 */
package app.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;

import app.base.ActivityHost;
import app.database.DateUtils;

import java.util.Calendar;
import java.util.Locale;

/**
 * Base activity that applies the preferred locale and recreates itself when the
 * preferred locale has changed.
 */
public class LocaleActivity extends ActivityHost {

    public ActivityHost self;
    public Context baseContext;
    public boolean recreating = false;
    public boolean dirty = false;
    public DateUtils settings;
    public Lev_ThisApplication app;
    public View view;
    public Locale locale;

    public LocaleActivity() {
        long ltime = Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public void attachBaseContext(Context newBase) {
        String where = "LevLocaleActivity".concat(".attachBaseContext: ");
        where = "LevLocaleActivity".concat(".onAttach: ");

        // Keeps the unwrapped context; the superclass receives the locale-wrapped one returned by
        // LocaleHelper.onAttach.
        baseContext = newBase;
        Context context = LocaleHelper.onAttach(newBase,where);
        super.attachBaseContext(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String where = "LevLocaleActivity".concat(".onCreate: ");

        // This captured locale is the reference that onResume compares against the current
        // preference.
        locale = LocaleHelper.getPrefLocale(where);
        this.self = this;
        this.recreating = false;
        // app is fetched from getApplication only when not already set.
        if (app == null) app = (Lev_ThisApplication) getApplication();
        this.settings = app.dateUtils;
        app.locale = LocaleHelper.getPrefLocale(where);
        app.language = app.locale.getLanguage();
        app.country = app.locale.getCountry();

        // The locale is applied after the application's language and country fields are updated
        // from it.
        LocaleHelper.setNewLocale(app.locale, where);

        try {
            // Logging sits in its own try so a failure there is logged and does not abort
            // onCreate.
            LocaleHelper.logConfigLocale(where);
        } catch (Exception ex) {
            app.logError(where, ex, null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        String where = "LevLocaleActivity".concat(".onConfigurationChanged: ");

        LocaleHelper.showConfigAndPrefLocale(where);
        // After a configuration change the preferred locale is set again.
        LocaleHelper.setPrefLocale(where);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String where = "LevLocaleActivity".concat(".onDestroy: ");
        LocaleHelper.showConfigAndPrefLocale(where);
    }

    @Override
    public void onPause() {
        super.onPause();
        String where = "LevLocaleActivity".concat(".onPause: ");
        LocaleHelper.showConfigAndPrefLocale(where);
        // Clears the application's references only when they point to this instance, so a newer
        // activity that already registered keeps its entry.
        if (app.activity == this) {
            app.activity = null;
            app.activityView = null;
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        String where = "LevLocaleActivity".concat(".onPostCreate: ");
        LocaleHelper.showConfigAndPrefLocale(where);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String where = "LevLocaleActivity".concat(".onRestoreInstanceState: ");
        LocaleHelper.showConfigAndPrefLocale(where);
    }

    @Override
    public void onResume() {
        super.onResume();
        String where = "LevLocaleActivity".concat(".onResume: ");
        LocaleHelper.showConfigAndPrefLocale(where);

        app.activity = this;
        app.activityView = view;

        // Example: locale captured as en, preference changed to de while paused; on resume they
        // differ, recreating is set, and recreate() rebuilds the activity, whose onCreate then
        // captures de.
        if (locale != null) {
            Locale prefLocale = LocaleHelper.getPrefLocale(where);
            if (!locale.equals(prefLocale)) {
                recreating = true;
                recreate();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String where = "LevLocaleActivity".concat(".onSaveInstanceState: ");
        LocaleHelper.showConfigAndPrefLocale(where);
    }

    @Override
    public void onStart() {
        super.onStart();
        String where = "LevLocaleActivity".concat(".onStart: ");
        LocaleHelper.showConfigAndPrefLocale(where);
    }

    @Override
    public void onStop() {
        super.onStop();
        String where = "LevLocaleActivity".concat(".onStop: ");
        LocaleHelper.showConfigAndPrefLocale(where);
        if (app.activity == this) {
            app.activity = null;
            app.activityView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String where = "LevLocaleActivity".concat(".onKeyDown: ");
        int count;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            count = event.getRepeatCount();
        }
        // Every key, Back included, is passed on to the superclass.
        return super.onKeyDown(keyCode, event);
    }
}
