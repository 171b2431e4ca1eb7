/*
 * Holds the app-wide language state: the static appContext, the preferences "pref_language" and
 * "pref_country", and methods that compare the configured locale with the preferred one and apply
 * a locale to the resources. onAttach has to run first, because every static method reads
 * appContext, and applying a locale replaces appContext with the localized context. getPrefLocale
 * seeds and narrows the stored choice, and setNewLocale writes it back, so the two stay in step
 * through the same keys. An instance only supplies two parallel lists of language names and codes.
 */
package app.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import com.torrenia.mobility.trustedelderlycare.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class LocaleHelper {
    /**
     * English display names in lowercase, in the same order as languageCodes. "hebrew" appears
     * twice, once for "iw" and once for "he", so a name is not a unique key for a code.
     */
    public ArrayList<String> languages;
    /**
     * Codes paired with languages by index: entry i here is the code for entry i there. Most are
     * two letters; a few have three, and the two Chinese ones carry a suffix after a hyphen, such
     * as "zh-cn".
     */
    public ArrayList<String> languageCodes;

    /**
     * Fills both lists in lockstep with 107 pairs sorted by English name. Any insertion has to go
     * into both lists at the same position, or every later lookup by index pairs a code with the
     * wrong name.
     */
    public LocaleHelper() {
        String protId = LOG_TAG.concat(".LocaleHelper NEW: ");
        protId = String.format("%s.initLanguageArrays: ",LOG_TAG);
        languages = new ArrayList<>();
        languageCodes = new ArrayList<>();
        languages.clear();
        languageCodes.clear();
        
            languageCodes.add("af");
            languages.add("afrikaans");
        
            languageCodes.add("sq");
            languages.add("albanian");
        
            languageCodes.add("am");
            languages.add("amharic");
        
            languageCodes.add("ar");
            languages.add("arabic");
        
            languageCodes.add("hy");
            languages.add("armenian");
        
            languageCodes.add("az");
            languages.add("azerbaijani");
        
            languageCodes.add("eu");
            languages.add("basque");
        
            languageCodes.add("be");
            languages.add("belarusian");
        
            languageCodes.add("bn");
            languages.add("bengali");
        
            languageCodes.add("bs");
            languages.add("bosnian");
        
            languageCodes.add("bg");
            languages.add("bulgarian");
        
            languageCodes.add("ca");
            languages.add("catalan");
        
            languageCodes.add("ceb");
            languages.add("cebuano");
        
            languageCodes.add("ny");
            languages.add("chichewa");
        
            // The Chinese entries use a lowercase hyphenated form rather than a bare code;
            // isMajorLanguage still accepts them because it only tests the "zh" prefix.
            languageCodes.add("zh-cn");
            languages.add("chinese (simplified)");
        
            languageCodes.add("zh-tw");
            languages.add("chinese (traditional)");
        
            languageCodes.add("co");
            languages.add("corsican");
        
            languageCodes.add("hr");
            languages.add("croatian");
        
            languageCodes.add("cs");
            languages.add("czech");
        
            languageCodes.add("da");
            languages.add("danish");
        
            languageCodes.add("nl");
            languages.add("dutch");
        
            languageCodes.add("en");
            languages.add("english");
        
            languageCodes.add("eo");
            languages.add("esperanto");
        
            languageCodes.add("et");
            languages.add("estonian");
        
            languageCodes.add("tl");
            languages.add("filipino");
        
            languageCodes.add("fi");
            languages.add("finnish");
        
            languageCodes.add("fr");
            languages.add("french");
        
            languageCodes.add("fy");
            languages.add("frisian");
        
            languageCodes.add("gl");
            languages.add("galician");
        
            languageCodes.add("ka");
            languages.add("georgian");
        
            languageCodes.add("de");
            languages.add("german");
        
            languageCodes.add("el");
            languages.add("greek");
        
            languageCodes.add("gu");
            languages.add("gujarati");
        
            languageCodes.add("ht");
            languages.add("haitian creole");
        
            languageCodes.add("ha");
            languages.add("hausa");
        
            languageCodes.add("haw");
            languages.add("hawaiian");
        
            languageCodes.add("iw");
            languages.add("hebrew");
        
            languageCodes.add("he");
            languages.add("hebrew");
        
            languageCodes.add("hi");
            languages.add("hindi");
        
            languageCodes.add("hmn");
            languages.add("hmong");
        
            languageCodes.add("hu");
            languages.add("hungarian");
        
            languageCodes.add("is");
            languages.add("icelandic");
        
            languageCodes.add("ig");
            languages.add("igbo");
        
            languageCodes.add("id");
            languages.add("indonesian");
        
            languageCodes.add("ga");
            languages.add("irish");
        
            languageCodes.add("it");
            languages.add("italian");
        
            languageCodes.add("ja");
            languages.add("japanese");
        
            languageCodes.add("jw");
            languages.add("javanese");
        
            languageCodes.add("kn");
            languages.add("kannada");
        
            languageCodes.add("kk");
            languages.add("kazakh");
        
            languageCodes.add("km");
            languages.add("khmer");
        
            languageCodes.add("ko");
            languages.add("korean");
        
            languageCodes.add("ku");
            languages.add("kurdish (kurmanji)");
        
            languageCodes.add("ky");
            languages.add("kyrgyz");
        
            languageCodes.add("lo");
            languages.add("lao");
        
            languageCodes.add("la");
            languages.add("latin");
        
            languageCodes.add("lv");
            languages.add("latvian");
        
            languageCodes.add("lt");
            languages.add("lithuanian");
        
            languageCodes.add("lb");
            languages.add("luxembourgish");
        
            languageCodes.add("mk");
            languages.add("macedonian");
        
            languageCodes.add("mg");
            languages.add("malagasy");
        
            languageCodes.add("ms");
            languages.add("malay");
        
            languageCodes.add("ml");
            languages.add("malayalam");
        
            languageCodes.add("mt");
            languages.add("maltese");
        
            languageCodes.add("mi");
            languages.add("maori");
        
            languageCodes.add("mr");
            languages.add("marathi");
        
            languageCodes.add("mn");
            languages.add("mongolian");
        
            languageCodes.add("my");
            languages.add("myanmar (burmese)");
        
            languageCodes.add("ne");
            languages.add("nepali");
        
            languageCodes.add("no");
            languages.add("norwegian");
        
            languageCodes.add("or");
            languages.add("odia");
        
            languageCodes.add("ps");
            languages.add("pashto");
        
            languageCodes.add("fa");
            languages.add("persian");
        
            languageCodes.add("pl");
            languages.add("polish");
        
            languageCodes.add("pt");
            languages.add("portuguese");
        
            languageCodes.add("pa");
            languages.add("punjabi");
        
            languageCodes.add("ro");
            languages.add("romanian");
        
            languageCodes.add("ru");
            languages.add("russian");
        
            languageCodes.add("sm");
            languages.add("samoan");
        
            languageCodes.add("gd");
            languages.add("scots gaelic");
        
            languageCodes.add("sr");
            languages.add("serbian");
        
            languageCodes.add("st");
            languages.add("sesotho");
        
            languageCodes.add("sn");
            languages.add("shona");
        
            languageCodes.add("sd");
            languages.add("sindhi");
        
            languageCodes.add("si");
            languages.add("sinhala");
        
            languageCodes.add("sk");
            languages.add("slovak");
        
            languageCodes.add("sl");
            languages.add("slovenian");
        
            languageCodes.add("so");
            languages.add("somali");
        
            languageCodes.add("es");
            languages.add("spanish");
        
            languageCodes.add("su");
            languages.add("sundanese");
        
            languageCodes.add("sw");
            languages.add("swahili");
        
            languageCodes.add("sv");
            languages.add("swedish");
        
            languageCodes.add("tg");
            languages.add("tajik");
        
            languageCodes.add("ta");
            languages.add("tamil");
        
            languageCodes.add("te");
            languages.add("telugu");
        
            languageCodes.add("th");
            languages.add("thai");
        
            languageCodes.add("tr");
            languages.add("turkish");
        
            languageCodes.add("uk");
            languages.add("ukrainian");
        
            languageCodes.add("ur");
            languages.add("urdu");
        
            languageCodes.add("ug");
            languages.add("uyghur");
        
            languageCodes.add("uz");
            languages.add("uzbek");
        
            languageCodes.add("vi");
            languages.add("vietnamese");
        
            languageCodes.add("cy");
            languages.add("welsh");
        
            languageCodes.add("xh");
            languages.add("xhosa");
        
            languageCodes.add("yi");
            languages.add("yiddish");
        
            languageCodes.add("yo");
            languages.add("yoruba");
        
            languageCodes.add("zu");
            languages.add("zulu");
        
    }

    private static final String LOG_TAG = "LocaleHelper";
    /**
     * Context read by every static method. onAttach sets it, and setNewLocale and setTempLocale
     * replace it with the context built for the new locale, so each later call starts from the
     * last applied locale. While it is null, the lookups fail inside their try blocks and give
     * null or false.
     */
    public static Context appContext;
    /**
     * Millisecond offset that onAttach loads from the string preference "dbDateDiffms"; it is 0
     * when that preference is missing or cannot be parsed.
     */
    public static long dateDiffMs;     // date diff to patch up
    
    static {
        Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Accepts a code that starts with one of nine prefixes: en, es, pt, fr, de, it, ru, zh or ja.
     * Because it matches prefixes, "zh-tw" passes while "eu" or "iw" return false. There is no
     * null check, so a null argument throws NullPointerException.
     */
    public static boolean isMajorLanguage(String lg)
    {
        boolean isMajor = false;
        if ( lg.startsWith("en") ) return true;
        if ( lg.startsWith("es") ) return true;
        if ( lg.startsWith("pt") ) return true;
        if ( lg.startsWith("fr") ) return true;
        if ( lg.startsWith("de") ) return true;
        if ( lg.startsWith("it") ) return true;
        if ( lg.startsWith("ru") ) return true;
        if ( lg.startsWith("zh") ) return true;
        if ( lg.startsWith("ja") ) return true;
        return isMajor;
    }

    /**
     * On Android N and later, where the configuration holds a ranked list, returns the first
     * locale of the resource configuration; before N, returns its single locale. Any exception,
     * for example from a null appContext, is printed and gives null, so callers have to allow for
     * null.
     */
    public static Locale getConfigLocale(String callerId){
        String protId = String.format("%s.getConfigLocale(%s): ",LOG_TAG,callerId);
        
        Locale loc = null;
        Context context = appContext;
        try {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                LocaleList ll = context.getResources().getConfiguration().getLocales();
                for ( int li=0; li < ll.size(); li++ ) {
                    Locale l = ll.get(li);
                }
                loc = ll.get(0);
            } else {
                loc = context.getResources().getConfiguration().locale;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return loc;
    }

    /**
     * Works out the locale to apply from "pref_language" and "pref_country". Each missing key is
     * seeded from the configuration locale and written with commit, so it is stored before the
     * method returns. Only the language is narrowed: a code that isMajorLanguage rejects becomes
     * "en" and is stored, while the country is kept. For example, with nothing stored and a
     * configuration of eu_ES, the stored pair ends as "en" and "ES" and the result is Locale("en",
     * "ES"). The configuration locale is read before the stored keys, so a null from
     * getConfigLocale makes this return null.
     */
    @SuppressLint("ApplySharedPref")
    public static Locale getPrefLocale(String origin) {
        String protId = String.format("%s.getPrefLocale(%s): ",LOG_TAG,origin);
        
        Context context = appContext;
        Locale locale = null;
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            Locale initLocale = getConfigLocale(protId);
            String initLanguage = initLocale.getLanguage();
            String initCountry = initLocale.getCountry();

            String language = sp.getString("pref_language", null);
            String country = sp.getString("pref_country", null);

            if ( language == null ) { // not stored yet: use config locale
                language = initLanguage;
                sp.edit().putString("pref_language", language).commit();
            }
            if ( country == null ) { // not stored yet: use config locale
                country = initCountry;
                sp.edit().putString("pref_country", country).commit();
            }
            // This runs after seeding, so a freshly seeded minor language is also overwritten in
            // the preferences, not just replaced for this call.
            if ( !isMajorLanguage(language)) { language = "en"; sp.edit().putString("pref_language", language).commit(); }

            locale = new Locale(language, country);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locale;
    }


    /**
     * Reads both locales and discards them. The only lasting effect is that getPrefLocale seeds or
     * corrects the stored language and country.
     */
    public static void showConfigAndPrefLocale(String origin){
        String protId = String.format("%s.showConfigAndPrefLocale(%s): ",LOG_TAG,origin);

        try {
            Locale configLocale = getConfigLocale(protId) ;
            Locale prefLocale = getPrefLocale(protId) ;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only reads the configuration locale; nothing is stored or returned.
     */
    public static void logConfigLocale(String callerId) {
        String protId = String.format("%s.logConfigLocale(%s): ",LOG_TAG,callerId);
        
        Locale loc = getConfigLocale(protId);
        
    }

    /**
     * Applies the preferred locale when the configuration has another one, e.g. after the
     * system language was changed while the app was not running.
     */
    public static void checkConfigLocale(String callerId) {
        String protId = String.format("%s.checkConfigLocale(%s): ",LOG_TAG,callerId);

        try {
            Locale configLocale = getConfigLocale(protId);
            Locale prefLocale = getPrefLocale(protId);
            // A null preferred locale is skipped rather than applied. Locale.equals compares
            // language, country, variant and extensions, so en_US against en_GB counts as a
            // difference and calls setNewLocale, which writes the same preferences again.
            if ( prefLocale != null && !prefLocale.equals(configLocale) ) {
                setNewLocale(prefLocale, protId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has to run before the other static methods. It stores the given context as appContext, loads
     * dateDiffMs, then applies the preferred locale and returns the localized context from
     * setNewLocale. If no locale can be resolved, setNewLocale gets null, Locale.setDefault throws
     * inside its try block, and the caller gets back the context it passed in.
     */
    @SuppressLint("ApplySharedPref")
    public static Context onAttach(Context context, String callerId) {
        String protId = String.format("%s.onAttach(%s): ",LOG_TAG,callerId);
        
        String appName = context.getString(R.string.app_name);
        appContext = context;
        Locale locale = null;

        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String sddMs = sp.getString("dbDateDiffms", null);
            // A missing value is seeded as the text "0", formatted with Locale.UK so the digits
            // stay ASCII whatever the default locale is. A value that Long.parseLong rejects falls
            // into the catch and resets the offset to 0, without rewriting the preference.
            if ( sddMs == null ) {
                dateDiffMs = 0L;
                sp.edit().putString("dbDateDiffms", String.format(Locale.UK,"%d",dateDiffMs)).commit();
            } else {
                dateDiffMs = Long.parseLong(sddMs);
            }
        } catch (Exception e) {
            dateDiffMs = 0L;     // default
        }

        // Read only after appContext is set, because getPrefLocale opens the preferences and the
        // configuration through it.
        locale = getPrefLocale(protId);

        // create set new context/locale
        return setNewLocale(locale,protId);
    }

    /**
     * Applies a locale to the default locale and to the resources the same way setNewLocale does,
     * but stores nothing. getPrefLocale and checkConfigLocale therefore still see the stored
     * choice and can switch back later. appContext is replaced with the result even when an
     * exception was printed.
     */
    public static Context setTempLocale(Locale locale){
        String protId = LOG_TAG.concat(".setTempLocale: ");

        Context context = appContext;
        try {
            Locale.setDefault(locale);

            // From N on, the configuration is applied through createConfigurationContext, which
            // returns a new context that becomes appContext. Older releases update the existing
            // resources in place and keep the same context.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Configuration configuration = context.getResources().getConfiguration();
                configuration.setLocale(locale);
                configuration.setLayoutDirection(locale);

                context = context.createConfigurationContext(configuration);
            }
            else {
                Resources resources = context.getResources();
                Configuration configuration = resources.getConfiguration();
                configuration.locale = locale;
                // setLayoutDirection exists only from API 17, so on older releases the locale
                // changes but the layout direction does not.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                    configuration.setLayoutDirection(locale);
                }
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }

            // Don't update any info here!!!
        } catch (Exception e) {
            e.printStackTrace();
        }
        appContext = context;
        return context;
    }


    /**
     * Applies the locale like setTempLocale, then commits its language and country as
     * pref_language and pref_country, so the next getPrefLocale returns it unless isMajorLanguage
     * rejects its language. Locale.setDefault runs first, so a null locale throws before anything
     * changes and the current appContext is returned.
     */
    @SuppressLint("ApplySharedPref")
    public static Context setNewLocale(Locale locale,String callerId){
        String protId = String.format("%s.setNewLocale(%s): ",LOG_TAG,callerId);

        Context context = appContext;
        try {
            Locale.setDefault(locale);

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Configuration configuration = context.getResources().getConfiguration();
                configuration.setLocale(locale);
                configuration.setLayoutDirection(locale);

                context = context.createConfigurationContext(configuration);
            }
            else {
                Resources resources = context.getResources();
                Configuration configuration = resources.getConfiguration();
                configuration.locale = locale;
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                    configuration.setLayoutDirection(locale);
                }
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
            String language = locale.getLanguage();
            String country = locale.getCountry();
            // The preferences are opened from the new context. getDefaultSharedPreferences names
            // its file after the package, so this is the same store the getters read.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("pref_language",language);
            editor.putString("pref_country",country);
            // commit writes synchronously, so the stored pair is current before the context is
            // returned.
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
        appContext = context;
        
        return context;
    }

    /**
     * Returns true when the configuration locale differed from the preferred one and setNewLocale
     * was called. setNewLocale catches its own errors, so true does not prove the locale was
     * applied. A null configuration locale throws at equals, is printed, and gives false.
     */
    public static boolean setPrefLocale(String callerId){
        String protId = String.format("%s.setPrefLocale(%s): ",LOG_TAG,callerId);

        boolean didChange = false;
        try {
            Locale configLocale = getConfigLocale(protId) ;
            Locale prefLocale = getPrefLocale(protId) ;
            if ( !configLocale.equals(prefLocale) ) {
                setNewLocale(prefLocale,protId);
                didChange = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return didChange;
    }
}
