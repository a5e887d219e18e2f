package ch.cyrirex.fixanalysis;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.cyrirex.fixanalysis.controller.FileManipulation.FileHandler;
import ch.cyrirex.fixanalysis.model.Controlpoint;
import ch.cyrirex.fixanalysis.model.Race;
import ch.cyrirex.fixanalysis.model.Run;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Races, runs and PDFs for the tests
 */
public class TestData {

    /**
     * A saved race verified by checksum
     */
    public static Race race(String name, int checksum) {
        Race race = new Race();
        race.setName(name);
        race.setChecksum(checksum);
        race.setNumberOfCp(3);
        race.setDistance(4200);
        // Saving goes under user.home, so callers set that property first, as every test here does
        // in its start method.
        FileHandler.saveRace(race);
        return race;
    }

    /**
     * A run through the controlpoints with the given numbers, each reached after its split
     * seconds, then the finish after the last split
     */
    public static Run run(String runner, boolean correct, int[] numbers, int... seconds) {
        ObservableList<Controlpoint> controlpoints = FXCollections.observableArrayList();
        controlpoints.add(new Controlpoint(Controlpoint.Type.STA.value, 0, 0, 0));
        long total = 0;
        // seconds needs numbers.length + 1 entries, one split per controlpoint and one to the
        // finish. A shorter array throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < numbers.length; i++) {
            // Times are cumulative milliseconds: splits of 300, 250 and 400 seconds give 300000,
            // 550000 and 950000.
            total += seconds[i] * 1000L;
            controlpoints.add(new Controlpoint(Controlpoint.Type.CP.value, numbers[i], total, i + 1));
        }
        total += seconds[numbers.length] * 1000L;
        controlpoints.add(new Controlpoint(Controlpoint.Type.END.value, 0, total, numbers.length + 1));

        Run run = new Run(controlpoints);
        run.setRunnerName(runner);
        run.setMarkedAsCorrect(correct);
        return run;
    }

    /**
     * A run saved into the race the way a read-out run is saved
     */
    public static Run savedRun(Race race, String runner, boolean correct, int... seconds) {
        // 31 - 32 + 35 = 34, the checksum that races expecting correct runs use in these tests.
        Run run = run(runner, correct, new int[]{31, 32, 35}, seconds);
        run.copyDataFromRace(race);
        run.setReadoutName("tester");
        run.setHwVersion("V03");
        run.setFwVersion("1.0");
        run.setSwVersion("test");
        run.setHwID("0A0B");
        run.setLoggerID("7");
        FileHandler.saveRun(race, run);
        return run;
    }

    /**
     * The text of the newest PDF written under the given file name
     */
    public static PDDocument newestPdf(String fileName) throws IOException {
        File[] pdfs = new File(System.getProperty("java.io.tmpdir"))
                .listFiles((dir, name) -> name.startsWith(fileName) && name.endsWith(".pdf"));
        assertTrue(pdfs != null && pdfs.length > 0, "no PDF " + fileName);
        // Earlier runs can leave PDFs with the same prefix in the temp directory, so the most
        // recently modified one is taken. The caller closes the document.
        return PDDocument.load(Arrays.stream(pdfs).max(Comparator.comparingLong(File::lastModified)).get());
    }

    public static String text(PDDocument document) throws IOException {
        return new PDFTextStripper().getText(document);
    }
}
