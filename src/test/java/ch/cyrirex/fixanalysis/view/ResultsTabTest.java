/*
 * Starts the application with one race of five saved runs and checks the Results tab's ranking,
 * that a double-click opens a run, and that the results PDF lists the runs in rank order over more
 * than one page.
 */
package ch.cyrirex.fixanalysis.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.cyrirex.fixanalysis.MainApp;
import ch.cyrirex.fixanalysis.TestData;
import ch.cyrirex.fixanalysis.controller.FileManipulation.PDF.PDFGenerator;
import ch.cyrirex.fixanalysis.model.Race;
import ch.cyrirex.fixanalysis.model.Run;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * Results tab: the chosen race's runs ranked, a run opened, the results sheet printed.
 */
@ExtendWith(ApplicationExtension.class)
class ResultsTabTest {

    @TempDir
    Path home;

    private Race race;

    @Start
    void start(Stage primaryStage) throws Exception {
        System.setProperty("user.home", home.toString());
        race = TestData.race("Autumn Race", 34);
        // Totals: Anna 1200 s, Bob 900 s, Carla 1200 s, Dora 400 s but not marked correct, Emil
        // 1600 s.
        TestData.savedRun(race, "Anna", true, 300, 300, 300, 300);
        TestData.savedRun(race, "Bob", true, 200, 200, 200, 300);
        TestData.savedRun(race, "Carla", true, 400, 200, 300, 300);
        TestData.savedRun(race, "Dora", false, 100, 100, 100, 100);
        TestData.savedRun(race, "Emil", true, 400, 400, 400, 400);
        new MainApp().start(new Stage());
    }

    @Test
    void runsAreRankedAndOpen(FxRobot robot) {
        @SuppressWarnings("unchecked")
        TableView<Run> table = robot.lookup("#resultsTable").queryAs(TableView.class);

        List<String> ranking = table.getItems().stream().map(run -> run.getRank() + " " + run.getRunnerName()).collect(Collectors.toList());
        assertEquals("1 Bob", ranking.get(0));
        // Anna and Carla tie at 1200 s and share rank 2 in either order, so rank 3 is skipped and
        // Emil is 4.
        assertTrue(ranking.subList(1, 3).containsAll(List.of("2 Anna", "2 Carla")), ranking.toString());
        // Dora has the shortest time but, not marked correct, comes last with the rank text "cp.
        // err. " in place of a number.
        assertEquals(List.of("4 Emil", "cp. err.  Dora"), ranking.subList(3, 5));

        robot.doubleClickOn("Bob");
        // The double-click opened Bob's run details, whose name field holds his name.
        assertEquals("Bob", robot.lookup("#inputName").queryAs(TextField.class).getText());
    }

    @Test
    void resultsSheetListsTheRunsInRankOrderOverPages() throws Exception {
        for (int i = 10; i < 70; i++) {
            // Sixty more runs of 1500 + i seconds, 1510 to 1569 s, rank between Carla and Emil and
            // make the sheet too long for one page.
            TestData.savedRun(race, "Runner" + i, true, 500, 500, 500, i);
        }

        new PDFGenerator().createResultsPdf(race);

        // The newest PDF in the temporary directory whose name starts with race_ and the race id.
        try (PDDocument pdf = TestData.newestPdf("race_" + race.getId())) {
            String text = TestData.text(pdf);
            assertTrue(pdf.getNumberOfPages() > 1);
            assertTrue(text.startsWith("Autumn Race"), text);
            assertTrue(text.indexOf("Bob") < text.indexOf("Anna") && text.indexOf("Carla") < text.indexOf("Runner10")
                    && text.indexOf("Runner10") < text.indexOf("Runner69") && text.indexOf("Runner69") < text.indexOf("Emil")
                    && text.indexOf("Emil") < text.indexOf("Dora"), text);
        }
    }
}
