/*
 * Turns a race's loaded runs into a three-column results table of rank, runner name and total
 * time, laid out on portrait A5 pages with fixed margins, font and row height. It also supplies an
 * inner metadata generator that writes the race name and a metadata line near the top of the page.
 * createTable must run before the table calls addMetaData, because createTable sets the race and
 * localization fields that the inner generator reads.
 */
package ch.cyrirex.fixanalysis.controller.FileManipulation.PDF;

import ch.cyrirex.fixanalysis.controller.FileManipulation.FileHandler;
import ch.cyrirex.fixanalysis.controller.FileManipulation.PDF.lib.Column;
import ch.cyrirex.fixanalysis.controller.FileManipulation.PDF.lib.Table;
import ch.cyrirex.fixanalysis.controller.FileManipulation.PDF.lib.TableBuilder;
import ch.cyrirex.fixanalysis.controller.localization.Localization;
import ch.cyrirex.fixanalysis.model.Race;
import ch.cyrirex.fixanalysis.model.RaceHandler;
import ch.cyrirex.fixanalysis.model.Run;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

class ResultsTableGenerator {

    /**
     * Both fields are null until createTable assigns them, and they stay set for the inner
     * generator to use later.
     */
    private Race race;
    private Localization l;

    private static final PDRectangle PAGE_SIZE = PDRectangle.A5;
    private static final float MARGIN_TOP_FIRST_PAGE = 100;
    private static final float MARGIN_TOP_SUBSEQUENT_PAGES = 80;
    private static final float MARGIN_BOTTOM = 60;
    private static final float MARGIN_LEFT_RIGHT = 30;
    private static final boolean IS_LANDSCAPE = false;
    private static final PDFont TEXT_FONT = PDType1Font.HELVETICA;
    private static final float FONT_SIZE = 9;
    private static final float ROW_HEIGHT = 15;
    private static final float CELL_MARGIN = 2;


    Table createTable(Race race) {
        this.race = race;
        this.l = new Localization();

        // Rows keep the order of this list; the code here does no sorting.
        ObservableList<Run> runs = FileHandler.loadRuns(race.getId());

        float pageContentWidth = PAGE_SIZE.getWidth();
        pageContentWidth -= (2 * MARGIN_LEFT_RIGHT);
        // A5 is about 419.5 points wide; subtracting 60 for the two side margins leaves about
        // 359.5, so each of the three columns gets about 119.8 points.
        float columnWidth = pageContentWidth / 3;
        List<Column> columns = new ArrayList<>();
        columns.add(new Column(l.g("results.rank"), columnWidth));
        columns.add(new Column(l.g("results.name"), columnWidth));
        columns.add(new Column(l.g("results.totaltime"), columnWidth));

        int tableSize = runs.size();
        // An empty run list yields a zero-row array, so the table has no body rows.
        String[][] content = new String[tableSize][3];
        for (int i = 0; i < tableSize; i++) {
            content[i][0] = runs.get(i).getRank();
            content[i][1] = runs.get(i).getRunnerName();
            content[i][2] = runs.get(i).getTotalTimeAsString();
        }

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
                .setMetaDataGenerator(new ResultsMetaDataGenerator())
                .setFileName("race_" + race.getId())
                .build();
    }

    /**
     * Declared as an inner class rather than a static one so that it can read the outer race and l
     * fields.
     */
    public class ResultsMetaDataGenerator implements Table.MetaDataGenerator {
        @Override
        public float getMetaDataHeight() {
            // A fixed 50-point block is reserved for the title and metadata lines.
            return 50;
        }

        @Override
        public void addMetaData(PDDocument document, PDPage page, PDFont standardFont, PDFont standardFontBold) throws IOException {
            // Race title
            PDPageContentStream csRaceTitle = new PDPageContentStream(document, page, true, true);
            // The stream opened above is in append mode, so these text operations are added to the
            // page and do not replace the table content.
            csRaceTitle.beginText();
            csRaceTitle.setNonStrokingColor(0, 0, 0);
            csRaceTitle.setFont(standardFontBold, 10);
            // PDF y coordinates count up from the bottom; A5 is about 595 points tall, so y 520
            // puts the title about 75 points below the top edge, inside the 100-point first-page
            // top margin.
            csRaceTitle.newLineAtOffset(MARGIN_LEFT_RIGHT, 520);
            csRaceTitle.showText(race.getName());
            csRaceTitle.endText();
            // Each stream is closed before the next one is opened on the same page.
            csRaceTitle.close();

            // Race metadata
            PDPageContentStream csRaceMetaData = new PDPageContentStream(document, page, true, true);
            csRaceMetaData.beginText();
            csRaceMetaData.setFont(standardFont, 10);
            // This line sits 10 points under the title, the same as the font size, which gives a
            // single line step.
            csRaceMetaData.newLineAtOffset(MARGIN_LEFT_RIGHT, 510);
            csRaceMetaData.showText(RaceHandler.getMetaDataString(l, race));
            csRaceMetaData.endText();
            csRaceMetaData.close();
        }
    }
}
