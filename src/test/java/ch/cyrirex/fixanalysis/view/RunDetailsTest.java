/*
 * Runs the app against a temporary home folder and an embedded HTTP server on a loopback port,
 * with one race holding one saved run for the runner Anna. Each test opens that run by
 * double-clicking it in the Results list. It then drives the details dialog and checks the outcome
 * through FileHandler, the newest generated PDF, or what the server received. The server handler
 * and the tests share the fields that record the last request, and the status code the handler
 * answers with.
 */
package ch.cyrirex.fixanalysis.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.cyrirex.fixanalysis.MainApp;
import ch.cyrirex.fixanalysis.TestData;
import ch.cyrirex.fixanalysis.controller.FileManipulation.FileHandler;
import ch.cyrirex.fixanalysis.model.Race;
import ch.cyrirex.fixanalysis.model.Run;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * Run details: a run opened from the Results tab is renamed, moved, deleted, printed and sent to its race's server.
 */
@ExtendWith(ApplicationExtension.class)
class RunDetailsTest {

    /**
     * Points user.home here; a fresh folder per test keeps saved races and runs from leaking
     * between tests.
     */
    @TempDir
    Path home;

    private Race race;
    private Race otherRace;
    private Run run;

    /**
     * Filled in by the server handler and read by the tests after a click that sends a run.
     */
    private HttpServer server;
    private String receivedQuery;
    private String receivedBody;
    /**
     * The answer status for every request; the last test switches it to 400 to force a failed
     * transfer.
     */
    private int serverStatus = 200;

    @Start
    void start(Stage primaryStage) throws Exception {
        // Set before anything is saved or the app starts, so that paths built from user.home land
        // in the temporary folder.
        System.setProperty("user.home", home.toString());

        // Port 0 lets the system pick a free port, and backlog 0 uses the system default; the real
        // port is read back for the race URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/runs", exchange -> {
            receivedQuery = exchange.getRequestURI().getQuery();
            receivedBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = "LOGIN42".getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the fixed answer, which the app should treat as the
            // login code.
            exchange.sendResponseHeaders(serverStatus, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();

        race = new Race();
        race.setName("A race");
        race.setServerRaceId("srv-7");
        race.setServerUrl("http://localhost:" + server.getAddress().getPort() + "/runs");
        FileHandler.saveRace(race);
        otherRace = TestData.race("B race", 0);
        run = TestData.savedRun(race, "Anna", false, 300, 250, 400, 120);

        // Started only after the race and run are saved, so the Results list already shows Anna.
        new MainApp().start(new Stage());
    }

    @AfterEach
    void stopServer() {
        // Stops at once so the port is released before the next test starts its own server.
        server.stop(0);
    }

    /**
     * Returns the root of the window that holds #detailsTable, so later lookups can be limited to
     * the details dialog.
     */
    private Node openRun(FxRobot robot) {
        robot.doubleClickOn("Anna");
        return robot.lookup("#detailsTable").query().getScene().getRoot();
    }

    @Test
    @SuppressWarnings("unchecked")
    void runIsRenamedFlaggedAndMoved(FxRobot robot) {
        Node dialog = openRun(robot);
        TextField name = robot.lookup("#inputName").queryAs(TextField.class);

        // An empty name must block saving and show a validation alert, which OK closes.
        robot.interact(() -> name.setText(""));
        robot.clickOn("#buttonSaveAndClose");
        assertTrue(robot.lookup("Please enter the runner's name.").tryQuery().isPresent());
        robot.clickOn("OK");

        robot.interact(() -> {
            name.setText("Anna Meier");
            // Picks the second race in the list, which the assertions below expect to be
            // otherRace.
            robot.from(dialog).lookup("#raceSelection").queryAs(ComboBox.class).setValue(
                    robot.from(dialog).lookup("#raceSelection").queryAs(ComboBox.class).getItems().get(1));
        });
        robot.clickOn("#buttonFlagAsCorrect");
        robot.clickOn("#buttonSaveAndClose");

        // A move empties the old race's runs but keeps the run's id, total time and the new name
        // and flag.
        assertTrue(FileHandler.loadRuns(race.getId()).isEmpty());
        List<Run> moved = FileHandler.loadRuns(otherRace.getId());
        assertEquals(1, moved.size());
        assertEquals(run.getId(), moved.get(0).getId());
        assertEquals("Anna Meier", moved.get(0).getRunnerName());
        assertTrue(moved.get(0).isMarkedAsCorrect());
        assertEquals(run.getTotaltime(), moved.get(0).getTotaltime());
    }

    @Test
    void runIsDeletedAfterConfirmation(FxRobot robot) {
        openRun(robot);
        // Cancel must leave the run on disk; only OK deletes it.
        robot.clickOn("#buttonDelete");
        robot.clickOn("Cancel");
        assertEquals(1, FileHandler.loadRuns(race.getId()).size());

        robot.clickOn("#buttonDelete");
        robot.clickOn("OK");
        assertTrue(FileHandler.loadRuns(race.getId()).isEmpty());
    }

    @Test
    void runSheetShowsRunnerTimesAndControlpoints(FxRobot robot) throws Exception {
        openRun(robot);
        robot.clickOn("#buttonPrint");

        try (PDDocument pdf = TestData.newestPdf("run_" + run.getId())) {
            String text = TestData.text(pdf);
            assertTrue(text.contains("Participant: Anna"), text);
            assertTrue(text.contains("Total time: 00:17:50"), text);
            assertTrue(text.contains("Valid: no"), text);
            // Rows read as number, code, split and running total: 300 s gives 00:05:00,
            // 300+250=550 s gives 00:09:10, 950 s gives 00:15:50, and 1070 s gives the 00:17:50
            // total.
            for (String row : List.of("1 31 00:05:00 00:05:00", "2 32 00:04:10 00:09:10", "3 35 00:06:40 00:15:50", "4 0 00:02:00 00:17:50")) {
                assertTrue(text.contains(row), text);
            }
        }
    }

    @Test
    void runIsSentToTheRaceServer(FxRobot robot) {
        openRun(robot);
        robot.clickOn("#buttonSendToServer");
        robot.clickOn("OK");

        // The server race id travels as the race_id query parameter, and the run as XML in the
        // body.
        assertEquals("race_id=srv-7", receivedQuery);
        assertTrue(receivedBody.contains("<runner_name>Anna</runner_name>"), receivedBody);
        assertTrue(robot.lookup("#descriptionString").queryAs(Label.class).getText().contains("LOGIN42"));
        assertTrue(robot.lookup("#buttonSendToServer").queryAs(Button.class).isDisabled());
        Run reloaded = FileHandler.loadRun(race, run.getId());
        assertNotNull(reloaded);
        assertEquals("LOGIN42", reloaded.getLoginCode());

        // With a 400 answer, transferRunWeb reports failure by returning false.
        serverStatus = 400;
        assertFalse(FileHandler.transferRunWeb(race, reloaded));
    }
}
