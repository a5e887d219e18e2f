/*
 * Starts the app with user.home pointed at a temporary folder. The test then edits the Settings
 * tab and checks the values FileHandler loads back, and that a new Localization follows the saved
 * language even when the machine's default locale differs. It also checks the About tab's version
 * and vendor labels, and that every third-party library has a visible name, a hyperlink and a
 * licence resource on the classpath.
 */
package ch.cyrirex.fixanalysis.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.cyrirex.fixanalysis.MainApp;
import ch.cyrirex.fixanalysis.controller.FileManipulation.FileHandler;
import ch.cyrirex.fixanalysis.controller.localization.Localization;
import ch.cyrirex.fixanalysis.helper.ThirdPartyLicensesHelper;
import ch.cyrirex.fixanalysis.model.Settings;

import java.nio.file.Path;
import java.util.Locale;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * Settings tab: saved to config.ini and used at the next start. About tab: version and libraries.
 */
@ExtendWith(ApplicationExtension.class)
class SettingsAndAboutTest {

    @TempDir
    Path home;

    @Start
    void start(Stage primaryStage) throws Exception {
        // The settings file is written under user.home, so each test saves into its own temporary
        // folder.
        System.setProperty("user.home", home.toString());
        new MainApp().start(new Stage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void settingsAreSavedAndTheLanguageIsUsedAtTheNextStart(FxRobot robot) {
        robot.clickOn("#tabSettings");
        // The controls are changed inside interact, which runs the changes on the JavaFX thread.
        robot.interact(() -> {
            robot.lookup("#userField").queryAs(TextField.class).setText("Olga");
            robot.lookup("#languageChoice").queryAs(ChoiceBox.class).setValue("Deutsch");
            robot.lookup("#loggingCheckBox").queryAs(CheckBox.class).setSelected(true);
            robot.lookup("#antChannelSpinner").queryAs(Spinner.class).getValueFactory().setValue(3);
        });
        robot.clickOn("Save");

        Settings settings = FileHandler.loadSettings();
        assertEquals("Olga", settings.getUser());
        // The language choice shows "Deutsch" but is stored as the code "de".
        assertEquals("de", settings.getLanguage());
        assertTrue(settings.isLoggingEnabled());
        assertEquals(3, settings.getAntChannel());
        // A new Localization reads the saved language, so the German label appears without
        // restarting the app.
        assertEquals("Resultate", new Localization().g("main.results"));

        // English stays English on a machine whose own language is German
        settings.setLanguage("en");
        FileHandler.saveSettings(settings);
        // The default locale is changed only for this check and put back in finally, so later
        // tests still see the machine's own locale.
        Locale machineLocale = Locale.getDefault();
        Locale.setDefault(Locale.GERMAN);
        try {
            assertEquals("Results", new Localization().g("main.results"));
        } finally {
            Locale.setDefault(machineLocale);
        }
    }

    @Test
    void aboutShowsTheBuildAndEveryLibraryWithItsLicense(FxRobot robot) {
        robot.clickOn("#tabAbout");

        assertEquals(System.getProperty("project.version"), robot.lookup("#versionLabel").queryAs(Label.class).getText());
        assertEquals("Cyrirex", robot.lookup("#vendorLabel").queryAs(Label.class).getText());
        String[][] libraries = ThirdPartyLicensesHelper.getThirdPartyLibraries();
        // The number of hyperlinks in the scene must equal the number of libraries, one link for
        // each.
        assertEquals(libraries.length, robot.lookup(".hyperlink").queryAllAs(Hyperlink.class).size());
        for (String[] library : libraries) {
            // Entry 0 is the library name shown on the tab, and entry 2 is a classpath path to its
            // licence file.
            assertTrue(robot.lookup(library[0]).tryQuery().isPresent(), library[0]);
            assertNotNull(getClass().getResource("/" + library[2]), library[2]);
        }
    }
}
