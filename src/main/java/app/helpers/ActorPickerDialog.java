package app.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;

/**
 * Language picker opened from the settings dialog. It lists the languages that LocaleHelper keeps
 * (the major ones; any other stored language falls back to English), each labelled like the
 * settings toggle with its code and its name in that language, for example "de : Deutsch". The
 * choice is stored through LocaleHelper.setNewLocale and becomes the app locale.
 */
public class ActorPickerDialog {
    public static final String[] LANGUAGES = {"en", "es", "pt", "fr", "de", "it", "ru", "zh", "ja"};

    public final Lev_ThisApplication app;
    public final LocaleActivity activity;
    /** With countries, every country variant of each language is offered, not just the language. */
    public final boolean withCountries;
    /** With recreate, the activity is rebuilt at once so its views show the new language. */
    public final boolean recreate;
    public final List<Locale> locales = new ArrayList<>();
    public AlertDialog dialog;

    public ActorPickerDialog(String title, LocaleActivity activity, boolean withCountries, boolean recreate) {
        String tag = "Dialog_SelectLanguage".concat(".NEW: ");
        this.app = (Lev_ThisApplication) LocaleHelper.appContext.getApplicationContext();
        this.activity = activity;
        this.withCountries = withCountries;
        this.recreate = recreate;
        // Without an activity nothing is shown.
        if (activity == null) return;
        try {
            showDialog(title);
        } catch (Exception e) {
            app.logError(tag, e, null);
        }
    }

    public void showDialog(String title) {
        for (String language : LANGUAGES) {
            if (!withCountries) {
                locales.add(new Locale(language));
                continue;
            }
            for (Locale available : Locale.getAvailableLocales()) {
                if (available.getLanguage().equals(language) && available.getVariant().length() == 0)
                    locales.add(available);
            }
        }
        String[] labels = new String[locales.size()];
        for (int i = 0; i < labels.length; i++) {
            Locale l = locales.get(i);
            labels[i] = withCountries && l.getCountry().length() > 0
                    ? String.format(l, "%s_%s : %s", l.getLanguage(), l.getCountry(), l.getDisplayName(l))
                    : String.format(l, "%s : %s", l.getLanguage(), l.getDisplayLanguage(l));
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        select(locales.get(which));
                        d.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Stores the chosen locale as the preferred one and makes it the app locale.
     */
    public void select(Locale locale) {
        String tag = "Dialog_SelectLanguage".concat(".select: ");
        try {
            LocaleHelper.setNewLocale(locale, tag);
            app.locale = locale;
            app.language = locale.getLanguage();
            app.country = locale.getCountry();
            if (recreate) activity.recreate();
        } catch (Exception e) {
            app.logError(tag, e, null);
        }
    }
}
