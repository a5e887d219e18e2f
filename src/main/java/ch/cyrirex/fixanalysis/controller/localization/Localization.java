package ch.cyrirex.fixanalysis.controller.localization;

import ch.cyrirex.fixanalysis.controller.FileManipulation.FileHandler;
import ch.cyrirex.fixanalysis.model.Settings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

/**
 * This class manages the translation of single words. The key is loaded from the language file and
 * the value is delivered.
 */
public class Localization
{
    private ResourceBundle res;

    /**
     * The Constructor initializes and loads the {@code ResourceBundle} with the user defined
     * language saved in the {@code Setting} file
     */
    public Localization()
    {
        // Load language
        Settings settings = FileHandler.loadSettings();
        String loc = settings.getLanguage();

        if (loc == null)
        {
            loc = getDefaultLanguage();
            settings.setLanguage(loc);
            FileHandler.saveSettings(settings);
        }
        Locale locale = new Locale(loc);

        res = ResourceBundle.getBundle("locales.lang", locale);
    }

    /**
     * Delivers the translation for the given key
     * 
     * @param id
     *            ID word that should be translated
     * @return Translated String
     * @throws java.util.MissingResourceException
     *             if the key is not found
     */
    public String g(String id)
    {
        return res.getString(id);
    }

    /**
     * Returns the activ {@code ResourceBundle}
     * 
     * @return activ {@code ResourceBundle}
     */
    public ResourceBundle getBundle()
    {
        return res;
    }

    /**
     * Return all languages for which translation exist
     * 
     * @return Map with the locale key and locale name
     */
    public static Map<String, String> getLanguages()
    {
        Map<String, String> languages = new HashMap<String, String>();
        languages.put("en", "English");
        languages.put("de", "Deutsch");

        return languages;
    }

    /**
     * Return the default language detected from locale
     * 
     * @return Default locale
     */
    private static String getDefaultLanguage()
    {
        String lang = System.getProperty("user.language");

        if (isValidLanguage(lang))
        {
            return lang;
        }

        return "en";
    }

    private static boolean isValidLanguage(String lang)
    {
        Map<String, String> languages = Localization.getLanguages();

        String exists = languages.get(lang);
        if (exists != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Return single key for a given locale name.
     * 
     * @param locale
     *            The locale name.
     * @return Locale key
     */
    public static String getKeyFromValue(String locale)
    {
        Map<String, String> availableLocales = Localization.getLanguages();
        for (Map.Entry<String, String> e : availableLocales.entrySet())
        {
            if (Objects.equals(e.getValue(), locale))
            {
                return e.getKey();
            }
        }

        return "en"; // default if locale is not defined
    }
}
