/*
 * Collects content and layout into a single Table through chained setters that each return the
 * builder. Nothing is checked or defaulted: an unset number stays 0 and an unset reference stays
 * null, and the generator reads the fields as they are. build returns the very instance the
 * setters filled, so any later setter call also changes a table already handed out.
 */
package ch.cyrirex.fixanalysis.controller.FileManipulation.PDF.lib;

import java.util.List;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Builds a {@code Table} for the {@code PDFTableGenerator}
 */
public class TableBuilder {
    /**
     * Created once per builder; build gives out this object itself.
     */
    private final Table table = new Table();

    public TableBuilder setColumns(List<Column> columns) {
        table.columns = columns;
        return this;
    }

    /**
     * Indexed by row, then column; each row needs at least as many entries as there are columns.
     */
    public TableBuilder setContent(String[][] content) {
        table.content = content;
        return this;
    }

    /**
     * The generator pages over this count rather than content.length, reading content[0] up to
     * content[numberOfRows - 1], so it must not exceed the number of rows given.
     */
    public TableBuilder setNumberOfRows(int numberOfRows) {
        table.numberOfRows = numberOfRows;
        return this;
    }

    /**
     * Distance in points between row tops, and the height that the rows per page are counted in.
     */
    public TableBuilder setRowHeight(float rowHeight) {
        table.rowHeight = rowHeight;
        return this;
    }

    public TableBuilder setCellMargin(float cellMargin) {
        table.cellMargin = cellMargin;
        return this;
    }

    public TableBuilder setMarginTopFirstPage(float margin) {
        table.marginTopFirstPage = margin;
        return this;
    }

    public TableBuilder setMarginTopSubsequentPages(float margin) {
        table.marginTopSubsequentPages = margin;
        return this;
    }

    public TableBuilder setMarginBottom(float margin) {
        table.marginBottom = margin;
        return this;
    }

    public TableBuilder setMarginLeftRight(float margin) {
        table.marginLeftRight = margin;
        return this;
    }

    public TableBuilder setPageSize(PDRectangle pageSize) {
        table.pageSize = pageSize;
        return this;
    }

    /**
     * The page size is kept as given; the generator swaps its sides when this is true.
     */
    public TableBuilder setLandscape(boolean isLandscape) {
        table.isLandscape = isLandscape;
        return this;
    }

    public TableBuilder setTextFont(PDFont textFont) {
        table.textFont = textFont;
        return this;
    }

    public TableBuilder setFontSize(float fontSize) {
        table.fontSize = fontSize;
        return this;
    }

    public TableBuilder setMetaDataGenerator(Table.MetaDataGenerator metaDataGenerator) {
        table.metaDataGenerator = metaDataGenerator;
        return this;
    }

    public TableBuilder setFileName(String fileName) {
        table.fileName = fileName;
        return this;
    }

    public Table build() {
        return table;
    }
}
