/*
 * Builds a paginated PDF table for one run, with one row per control point under five equal-width
 * columns, and hands it, together with fixed A5 layout constants, to TableBuilder. createTable
 * first stores the race, run and a new Localization in fields. The inner RunMetaDataGenerator
 * passed to the builder reads those same fields when the table later calls addMetaData. Because
 * the fields belong to the outer instance, calling createTable again on the same object changes
 * what an earlier table's generator draws.
 */
package ch.cyrirex.fixanalysis.controller.FileManipulation.PDF;

import ch.cyrirex.fixanalysis.controller.FileManipulation.PDF.lib.Column;
import ch.cyrirex.fixanalysis.controller.FileManipulation.PDF.lib.Table;
import ch.cyrirex.fixanalysis.controller.FileManipulation.PDF.lib.TableBuilder;
import ch.cyrirex.fixanalysis.controller.localization.Localization;
import ch.cyrirex.fixanalysis.model.Controlpoint;
import ch.cyrirex.fixanalysis.model.Race;
import ch.cyrirex.fixanalysis.model.RaceHandler;
import ch.cyrirex.fixanalysis.model.Run;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

class RunTableGenerator {

    /**
     * Set only by createTable and read by RunMetaDataGenerator, so they stay null until
     * createTable has run.
     */
    private Race race;
    private Run run;
    private Localization l;

    /**
     * Only the width of this size is used here: A5 is about 419.5 points wide, so after two
     * 30-point side margins the content width is about 359.5.
     */
    private static final PDRectangle PAGE_SIZE = PDRectangle.A5;
    /**
     * The page is about 595 points high, so 595 − 150 ≈ 445, which is just below the lowest
     * metadata baseline (454) that addMetaData draws on the page.
     */
    private static final float MARGIN_TOP_FIRST_PAGE = 150;
    private static final float MARGIN_TOP_SUBSEQUENT_PAGES = 80;
    private static final float MARGIN_BOTTOM = 60;
    private static final float MARGIN_LEFT_RIGHT = 30;
    private static final boolean IS_LANDSCAPE = false;
    private static final PDFont TEXT_FONT = PDType1Font.HELVETICA;
    private static final float FONT_SIZE = 9;
    private static final float ROW_HEIGHT = 15;
    private static final float CELL_MARGIN = 2;


    /**
     * The column headers and the validation text are looked up through Localization keys. The row
     * cells come straight from the run's control points, in list order.
     */
    Table createTable(Race race, Run run) {
        this.race = race;
        this.run = run;
        this.l = new Localization();
        
        float pageContentWidth = PAGE_SIZE.getWidth();
        pageContentWidth -= (2 * MARGIN_LEFT_RIGHT);
        // Five equal columns, one per header added below; with A5 this gives about 359.5 / 5 ≈
        // 71.9 points each.
        float columnWidth = pageContentWidth / 5;
        List<Column> columns = new ArrayList<>();
        columns.add(new Column(l.g("detail.col_nr"), columnWidth));
        columns.add(new Column(l.g("detail.col_controlpoint"), columnWidth));
        columns.add(new Column(l.g("detail.col_time"), columnWidth));
        columns.add(new Column(l.g("detail.col_totaltime"), columnWidth));
        columns.add(new Column(l.g("detail.col_validation_value"), columnWidth));

        // An empty control-point list gives a zero-row content array and numberOfRows 0.
        int tableSize = run.getControlpoints().size();
        String[][] content = new String[tableSize][5];
        // Holds the previous control point's cumulative time, so column 2 shows the split. For
        // example, times 60000 and 150000 give splits 60000 and 90000.
        long lastTime = 0;
        for (int i = 0; i < tableSize; i++) {
            Controlpoint cp = run.getControlpoints().get(i);
            // Column 0 (header "detail.col_nr") is filled from getId, and column 1 (header
            // "detail.col_controlpoint") from getNr.
            content[i][0] = Integer.toString(cp.getId());
            content[i][1] = Integer.toString(cp.getNr());
            // The first split equals its cumulative time because lastTime starts at 0.
            content[i][2] = Run.timeLongToString(cp.getTime() - lastTime);
            content[i][3] = Run.timeLongToString(cp.getTime());
            content[i][4] = Controlpoint.getValidationString(l, cp.getValidationValue());
            lastTime = cp.getTime();
        }

        // The file name is "run_" followed by the run id, for example "run_42".
        return new TableBuilder()
                .setCellMargin(CELL_MARGIN)
                .setColumns(columns)
                .setContent(content)
                .setNumberOfRows(content.length)
                .setRowHeight(ROW_HEIGHT)
                .setMarginTopFirstPage(MARGIN_TOP_FIRST_PAGE)
                .setMarginTopSubsequentPages(MARGIN_TOP_SUBSEQUENT_PAGES)
                .setMarginBottom(MARGIN_BOTTOM)
                .setMarginLeftRight(MARGIN_LEFT_RIGHT)
                .setPageSize(PAGE_SIZE)
                .setLandscape(IS_LANDSCAPE)
                .setTextFont(TEXT_FONT)
                .setFontSize(FONT_SIZE)
                .setMetaDataGenerator(new RunMetaDataGenerator())
                .setFileName("run_" + run.getId())
                .build();
    }

    /**
     * Draws a header block of up to six text lines: race title, race metadata, runner, total time,
     * validity and an optional login code. Each block opens its own content stream in append mode,
     * so earlier page content is kept, and closes it before the next block starts.
     */
    public class RunMetaDataGenerator implements Table.MetaDataGenerator {
        @Override
        public float getMetaDataHeight() {
            // A fixed value, reported even when the login-code line is left out.
            return 100;
        }

        @Override
        public void addMetaData(PDDocument document, PDPage page, PDFont standardFont, PDFont standardFontBold) throws IOException {
            // Race title
            PDPageContentStream csRaceTitle = new PDPageContentStream(document, page, true, true);
            csRaceTitle.beginText();
            // Black fill for text. Later blocks do not reset it but open new streams.
            csRaceTitle.setNonStrokingColor(0, 0, 0);
            csRaceTitle.setFont(standardFontBold, 10);
            // The y values are measured from the bottom of the page: 520 for the title, then 510,
            // 490, 478, 466 and 454 going down.
            csRaceTitle.newLineAtOffset(MARGIN_LEFT_RIGHT, 520);
            csRaceTitle.showText(race.getName());
            csRaceTitle.endText();
            csRaceTitle.close();

            // Race metadata
            PDPageContentStream csRaceMetaData = new PDPageContentStream(document, page, true, true);
            csRaceMetaData.beginText();
            csRaceMetaData.setFont(standardFont, 10);
            csRaceMetaData.newLineAtOffset(MARGIN_LEFT_RIGHT, 510);
            csRaceMetaData.showText(RaceHandler.getMetaDataString(l, race));
            csRaceMetaData.endText();
            csRaceMetaData.close();

            // Runner name
            PDPageContentStream csRunnerName = new PDPageContentStream(document, page, true, true);
            csRunnerName.beginText();
            csRunnerName.setFont(standardFont, 10);
            csRunnerName.newLineAtOffset(MARGIN_LEFT_RIGHT, 490);
            // The label is drawn alone; its value is drawn in a second text object, shown below.
            csRunnerName.showText(l.g("pdf.participant")); //only standard font
            csRunnerName.endText();
            csRunnerName.beginText();
            // The value is shifted 70 points right of the label, so all values on the following
            // lines line up in one column.
            csRunnerName.newLineAtOffset(MARGIN_LEFT_RIGHT + 70, 490);
            csRunnerName.setFont(standardFontBold, 10);
            csRunnerName.showText(run.getRunnerName());
            csRunnerName.endText();
            csRunnerName.close();

            // Total time
            PDPageContentStream csTotalTime = new PDPageContentStream(document, page, true, true);
            csTotalTime.beginText();
            csTotalTime.setFont(standardFont, 10);
            csTotalTime.newLineAtOffset(MARGIN_LEFT_RIGHT, 478);
            csTotalTime.showText(l.g("pdf.totaltime")); //only standard font
            csTotalTime.endText();
            csTotalTime.beginText();
            csTotalTime.newLineAtOffset(MARGIN_LEFT_RIGHT + 70, 478);
            csTotalTime.setFont(standardFontBold, 10);
            csTotalTime.showText(run.getTotalTimeAsString());
            csTotalTime.endText();
            csTotalTime.close();

            // Validation
            PDPageContentStream csValid = new PDPageContentStream(document, page, true, true);
            csValid.beginText();
            csValid.setFont(standardFont, 10);
            csValid.newLineAtOffset(MARGIN_LEFT_RIGHT, 466);
            csValid.showText(l.g("pdf.valid")); //only standard font
            csValid.endText();
            csValid.beginText();
            csValid.newLineAtOffset(MARGIN_LEFT_RIGHT + 70, 466);
            // Unlike the runner name and total time, the yes/no value is drawn in the regular
            // font, not bold.
            csValid.setFont(standardFont, 10);
            // Reads the current value of the run's "marked as correct" property when the page is
            // drawn.
            if (run.getMarkedAsCorrectProperty().get()) {
                csValid.showText(l.g("pdf.YES"));
            } else {
                csValid.showText(l.g("pdf.NO"));
            }
            csValid.endText();
            csValid.close();

            // Logincode, only shown if synced to server
            if (run.isSyncedToServer()) {
                // Drawn only when the run is synced to the server, 12 points below the validity
                // line. When it is skipped, the block ends at y 466.
                PDPageContentStream csLoginCode = new PDPageContentStream(document, page, true, true);
                csLoginCode.beginText();
                csLoginCode.setFont(standardFont, 10);
                csLoginCode.newLineAtOffset(MARGIN_LEFT_RIGHT, 454);
                csLoginCode.showText(l.g("pdf.logincode")); //only standard font
                csLoginCode.endText();
                csLoginCode.beginText();
                csLoginCode.newLineAtOffset(MARGIN_LEFT_RIGHT + 70, 454);
                csLoginCode.setFont(standardFont, 10);
                csLoginCode.showText(run.getLoginCode());
                csLoginCode.endText();
                csLoginCode.close();
            }
        }
    }
}
