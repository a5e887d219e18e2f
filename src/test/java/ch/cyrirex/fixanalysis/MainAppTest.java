/*
 * Starts the whole application in a temporary home and checks what the main window shows first:
 * the four tab buttons with their English labels, the race chooser, the ANT status and one titled
 * window with an icon.
 */
package ch.cyrirex.fixanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * The start: the main window opens through MainApp with the Results tab.
 */
@ExtendWith(ApplicationExtension.class)
class MainAppTest {

    /**
     * Static, so one temporary directory serves every test of the class; JUnit deletes it
     * afterwards.
     */
    @TempDir
    static Path home;

    @Start
    void start(Stage primaryStage) throws Exception {
        // Set before MainApp starts, so the application's start sees the temporary directory as
        // user.home.
        System.setProperty("user.home", home.toString());
        // The app gets a new Stage of its own; the primaryStage TestFX passes in stays unused.
        new MainApp().start(new Stage());
    }

    @Test
    void mainWindowShowsTheResultsTab(FxRobot robot) {
        Button results = robot.lookup("#tabResultsActive").queryButton();
        assertEquals("Results", results.getText());
        assertEquals("Races", robot.lookup("#tabRaces").queryButton().getText());
        assertEquals("Settings", robot.lookup("#tabSettings").queryButton().getText());
        assertEquals("About", robot.lookup("#tabAbout").queryButton().getText());

        assertTrue(robot.lookup("#raceSelection").queryAs(ComboBox.class).isVisible());
        assertEquals("ANT stick not connected", robot.lookup("#fixairStatusLabel").queryAs(Label.class).getText());
        // Counts the open stages titled FixAnalysis that have at least one icon; exactly one must
        // exist.
        assertEquals(1, robot.listWindows().stream().filter(window -> window instanceof Stage)
                .filter(window -> "FixAnalysis".equals(((Stage) window).getTitle()) && !((Stage) window).getIcons().isEmpty()).count());
    }
}
