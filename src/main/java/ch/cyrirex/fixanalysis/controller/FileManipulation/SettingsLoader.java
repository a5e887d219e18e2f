/*
 * Loads and saves application Settings in an INI file through ini4j's Wini, using a "user" section
 * for the name and an "application" section for language, logging and the ANT channel. Loading
 * creates an empty file when none exists and starts from a fresh Settings, so anything it cannot
 * read keeps its default. Both methods log IOExceptions rather than throwing them.
 */
package ch.cyrirex.fixanalysis.controller.FileManipulation;

import ch.cyrirex.fixanalysis.model.Settings;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsLoader {
    private final static Logger logger = LoggerFactory.getLogger(SettingsLoader.class);

    static Settings loadSettings(String path){
        Settings settings = new Settings();
        File f = new File(path);
        if(!f.exists()){
            // create directory and ini file.
            f.getParentFile().mkdirs();
            try {
                f.createNewFile();
            } catch (IOException ioe) {
                logger.error("Error accessing the configuration INI file", ioe);
                // return the default settings unchanged
                return settings;
            }
        }
        try
        {
            Wini ini = new Wini(new File(path));
            // A missing key yields null, which is passed to the setter as is.
            String user = ini.get("user", "name", String.class);
            settings.setUser(user);
            String language = ini.get("application", "language", String.class);
            settings.setLanguage(language);
            String logging = ini.get("application", "logging", String.class);
            // Only the exact lowercase text "true" enables logging; "True", "yes" or a missing key
            // all disable it.
            if (logging != null && logging.equals("true")){
                settings.setLoggingEnabled(true);
            } else {
                settings.setLoggingEnabled(false);
            }
            Integer channel = ini.get("application", "antChannel", Integer.class);
            // A missing antChannel key defaults the channel to 0.
            if(channel == null){
                settings.setAntChannel(0);
            }
            else {
                settings.setAntChannel(channel);
            }
        } catch(IOException ioe)
        {
            logger.error("Error loading INI File contents", ioe);
        }
        return settings;
    }

    static void writeSettings(String path, Settings settings){

        try {
            // Wini reads the existing file first, so unrelated keys survive and only these four
            // are replaced. A missing file ends in a logged IOException instead of a new file.
            Wini ini = new Wini(new File(path));
            ini.put("user", "name", settings.getUser());
            ini.put("application", "language", settings.getLanguage());
            // Stored as "true" or "false", which matches the exact-text check in loadSettings.
            ini.put("application", "logging", String.valueOf(settings.isLoggingEnabled()));
            ini.put("application", "antChannel", settings.getAntChannel());
            ini.store();
        }catch (IOException ioe)
        {
            logger.error("Error during writing settings INI file", ioe);
        }
    }


}
