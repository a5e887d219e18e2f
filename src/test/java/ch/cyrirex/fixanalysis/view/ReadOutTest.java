/*
 * Checks that a run posted as read out of a FixLogger is judged against the race as edited in the
 * Races tab, not as first saved, and that saving it stores it in that race with name, correctness,
 * rank and race name.
 */
package ch.cyrirex.fixanalysis.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.cyrirex.fixanalysis.MainApp;
import ch.cyrirex.fixanalysis.TestData;
import ch.cyrirex.fixanalysis.controller.FileManipulation.FileHandler;
import ch.cyrirex.fixanalysis.events.NewRunEvent;
import ch.cyrirex.fixanalysis.helper.EventBusProvider;
import ch.cyrirex.fixanalysis.model.Race;
import ch.cyrirex.fixanalysis.model.Run;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/**
 * A run read out of a FixLogger opens checked against the chosen race, also after that race was edited,
 * and is saved into it.
 */
@ExtendWith(ApplicationExtension.class)
class ReadOutTest {

    @TempDir
    Path home;

    private Race race;

    @Start
    void start(Stage primaryStage) throws Exception {
        System.setProperty("user.home", home.toString());
        // Saved with checksum 0 before the app starts; the test edits it to 34, so only the edited
        // race accepts the run.
        race = TestData.race("Spring Cup", 0);
        new MainApp().start(new Stage());
    }

    @Test
    void readOutRunIsCheckedAgainstTheEditedRaceAndSaved(FxRobot robot) {
        robot.clickOn("#tabRaces");
        robot.clickOn("Spring Cup");
        robot.interact(() -> robot.lookup("#checksumField").queryAs(TextField.class).setText("34"));
        robot.clickOn("#buttonSave");

        // as the ANT thread hands on a complete read-out
        Run run = TestData.run(null, false, new int[]{31, 32, 35}, 300, 250, 400, 120);
        EventBusProvider.getInstance().post(new NewRunEvent(run));
        // Waits until the JavaFX thread has handled all pending events, so the run's details show
        // before they are looked up.
        WaitForAsyncUtils.waitForFxEvents();

        assertEquals("Run is correct (checksum 34)", robot.lookup("#checksumString").queryAs(Label.class).getText());
        robot.interact(() -> robot.lookup("#inputName").queryAs(TextField.class).setText("Anna"));
        robot.clickOn("#buttonSaveAndClose");

        List<Run> runs = FileHandler.loadRuns(race.getId());
        assertEquals(1, runs.size());
        assertEquals("Anna", runs.get(0).getRunnerName());
        assertTrue(runs.get(0).isMarkedAsCorrect());
        // The only run of the race ranks 1.
        assertEquals("1", runs.get(0).getRank());
        assertEquals("Spring Cup", runs.get(0).getRaceName());
    }
}
