package ch.cyrirex.fixanalysis.controller.FileManipulation.PDF.lib;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Content and layout of a PDF table, built with the {@code TableBuilder}
 */
public class Table {

    /**
     * Writes the data above the table on the first page
     */
    public interface MetaDataGenerator {
        float getMetaDataHeight();

        void addMetaData(PDDocument document, PDPage page, PDFont standardFont, PDFont standardFontBold) throws IOException;
    }

    List<Column> columns;
    String[][] content;
    int numberOfRows;
    float rowHeight;
    float cellMargin;
    float marginTopFirstPage;
    float marginTopSubsequentPages;
    float marginBottom;
    float marginLeftRight;
    PDRectangle pageSize;
    boolean isLandscape;
    PDFont textFont;
    float fontSize;
    MetaDataGenerator metaDataGenerator;
    String fileName;

    Table() {
    }
}
