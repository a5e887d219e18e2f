/*
 * Builds a table for either one run or a whole race's results through a dedicated table generator,
 * then passes it to PDFTableGenerator to write the PDF. Both methods store the table they build in
 * the shared field, replacing whatever the previous call left there. An IOException from writing
 * is logged, and the method then returns normally.
 */
package ch.cyrirex.fixanalysis.controller.FileManipulation.PDF;

import ch.cyrirex.fixanalysis.controller.FileManipulation.PDF.lib.PDFTableGenerator;
import ch.cyrirex.fixanalysis.controller.FileManipulation.PDF.lib.Table;
import ch.cyrirex.fixanalysis.model.Race;
import ch.cyrirex.fixanalysis.model.Run;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFGenerator {
    /**
     * Holds only the table from the latest call; each create method overwrites it.
     */
    private Table table;
    private static final Logger logger = LoggerFactory.getLogger(PDFGenerator.class);

    public void createRunPdf(Race race, Run run) {
        RunTableGenerator runTableGenerator = new RunTableGenerator();
        table = runTableGenerator.createTable(race, run);

        try {
            new PDFTableGenerator().generatePDF(table);
        } catch (IOException e) {
            // The exception ends here, so callers cannot tell from the return whether a PDF was
            // written.
            logger.error("Error during creation of run PDF", e);
        }
    }

    public void createResultsPdf(Race race) {
        ResultsTableGenerator resultsTableGenerator = new ResultsTableGenerator();
        table = resultsTableGenerator.createTable(race);

        try {
            new PDFTableGenerator().generatePDF(table);
        } catch (IOException e) {
            logger.error("Error during creation of results PDF", e);
        }
    }
}
