/*
 * Drives the Races tab of the running application and checks each change against what
 * FileHandler.LoadRacesList reads back. One test creates a race verified by checksum and one by
 * controlpoint sequence, edits the first and deletes the second; the other saves a blank name and
 * expects an alert and no race.
 */
package ch.cyrirex.fixanalysis.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.cyrirex.fixanalysis.MainApp;
import ch.cyrirex.fixanalysis.controller.FileManipulation.FileHandler;
import ch.cyrirex.fixanalysis.model.Race;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * Races tab: races created, edited and deleted through the tab are what the data directory holds.
 */
@ExtendWith(ApplicationExtension.class)
class RacesTabTest {

    @TempDir
    Path home;

    @Start
    void start(Stage primaryStage) throws Exception {
        System.setProperty("user.home", home.toString());
        new MainApp().start(new Stage());
    }

    /**
     * Sets the text inside robot.interact, which runs it on the JavaFX thread, instead of typing
     * into the field.
     */
    private void fill(FxRobot robot, String field, String text) {
        robot.interact(() -> robot.lookup("#" + field).queryAs(TextField.class).setText(text));
    }

    @Test
    @SuppressWarnings("unchecked")
    void racesAreSavedReadBackAndDeleted(FxRobot robot) {
        robot.clickOn("#tabRaces");

        fill(robot, "nameField", "Spring Cup");
        robot.interact(() -> robot.lookup("#datePicker").queryAs(DatePicker.class).setValue(LocalDate.of(2026, 5, 3)));
        // A negative checksum is accepted and read back as -12.
        fill(robot, "checksumField", "-12");
        fill(robot, "numberOfCpField", "3");
        fill(robot, "distanceField", "4200");
        fill(robot, "altitudeField", "120");
        robot.clickOn("#buttonSave");

        // New clears the form, so the second save creates another race instead of overwriting
        // Spring Cup.
        robot.clickOn("#buttonNew");
        fill(robot, "nameField", "Night Run");
        robot.interact(() -> robot.lookup("#verificationMethodChoice").queryAs(ChoiceBox.class)
                .setValue(Race.VerificationMethod.CONTROLPOINT_SEQUENCE));
        fill(robot, "controlpointSequenceField", "31, 32, 35");
        fill(robot, "serverRaceIdField", "night-1");
        fill(robot, "serverUrlField", "http://localhost:8080/runs");
        robot.clickOn("#buttonSave");

        // Reading back gives Night Run at index 0 and Spring Cup at index 1; the edit and delete
        // checks below rely on that order.
        List<Race> races = FileHandler.LoadRacesList();
        assertEquals(2, races.size());
        Race night = races.get(0);
        assertEquals("Night Run", night.getName());
        assertEquals(Race.VerificationMethod.CONTROLPOINT_SEQUENCE, night.getVerificationMethod());
        assertEquals("31, 32, 35", night.getControlpointSequence());
        assertEquals("night-1", night.getServerRaceId());
        assertEquals("http://localhost:8080/runs", night.getServerUrl());
        Race spring = races.get(1);
        assertEquals(LocalDate.of(2026, 5, 3), spring.getDate());
        // Spring Cup was saved with the verification choice left alone, which reads back as
        // checksum verification.
        assertEquals(Race.VerificationMethod.CHECKSUM, spring.getVerificationMethod());
        assertEquals(List.of(-12, 3, 4200, 120), List.of(spring.getChecksum(), spring.getNumberOfCp(), spring.getDistance(), spring.getAltitude()));
        // The server fields were left empty for this race, so its server race id reads back as
        // null.
        assertNull(spring.getServerRaceId());

        // edited, the race keeps its id
        robot.clickOn("Spring Cup");
        fill(robot, "nameField", "Spring Cup 2026");
        robot.clickOn("#buttonSave");
        // Equal ids show the edit replaced the saved race instead of adding a new one.
        assertEquals(spring.getId(), FileHandler.LoadRacesList().get(1).getId());
        assertEquals("Spring Cup 2026", FileHandler.LoadRacesList().get(1).getName());

        robot.clickOn("Night Run");
        robot.clickOn("#buttonDelete");
        // Confirms the deletion in the dialog the Delete button opens.
        robot.clickOn("OK");
        races = FileHandler.LoadRacesList();
        assertEquals(1, races.size());
        assertEquals("Spring Cup 2026", races.get(0).getName());
    }

    @Test
    void aRaceWithoutNameIsRefused(FxRobot robot) {
        robot.clickOn("#tabRaces");
        // A name of only blanks counts as no name.
        fill(robot, "nameField", "  ");
        robot.clickOn("#buttonSave");

        assertTrue(robot.lookup("Please enter a name for the race.").tryQuery().isPresent());
        robot.clickOn("OK");
        // After the alert is closed nothing has been saved.
        assertTrue(FileHandler.LoadRacesList().isEmpty());
    }
}
