/*
 * Renders a Table into a PDF held in memory, then writes those bytes to a temporary file and opens
 * it on the desktop. generatePDF builds and saves the document, drawTable adds pages until every
 * row is placed, and drawRow draws one row's cells with a rule beneath it. Only the first page
 * gets the metadata generator's output and its own top margin. Every page starts with the column
 * headers in bold.
 */
package ch.cyrirex.fixanalysis.controller.FileManipulation.PDF.lib;

import ch.cyrirex.fixanalysis.controller.FileManipulation.FileHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws a {@code Table} on as many pages as its rows need, writes the PDF to a temporary
 * file and opens it with the desktop's viewer
 */
public class PDFTableGenerator {
    /**
     * Used for the header row on every page, and passed to the metadata generator as its bold
     * font.
     */
    private static final PDFont BOLD_FONT = PDType1Font.HELVETICA_BOLD;
    private static final Logger logger = LoggerFactory.getLogger(PDFTableGenerator.class);

    public void generatePDF(Table table) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            drawTable(document, table);
            document.save(pdf);
        }

        // The document is already saved and closed here, so the buffer holds the complete file; a
        // null result is treated as a failed write, and nothing is opened.
        File file = FileHandler.createTemporaryFile(new ByteArrayInputStream(pdf.toByteArray()), table.fileName, ".pdf");
        if (file == null) {
            throw new IOException("PDF file could not be written");
        }
        logger.info("PDF written to {}", file.getAbsolutePath());
        FileHandler.openWithDesktop(file);
    }

    private void drawTable(PDDocument document, Table table) throws IOException {
        // Landscape swaps the two sides of the configured size, e.g. a 595 by 842 point page
        // becomes 842 by 595.
        PDRectangle pageSize = table.isLandscape
                ? new PDRectangle(table.pageSize.getHeight(), table.pageSize.getWidth()) : table.pageSize;
        String[] header = table.columns.stream().map(column -> column.name).toArray(String[]::new);

        int row = 0;
        // A do-while makes at least one page even with zero rows, so the headers and metadata
        // still appear.
        do {
            PDPage page = new PDPage(pageSize);
            document.addPage(page);
            float top = pageSize.getHeight() - (row == 0 ? table.marginTopFirstPage : table.marginTopSubsequentPages);
            if (row == 0) {
                table.metaDataGenerator.addMetaData(document, page, table.textFont, BOLD_FONT);
            }
            // Rows that fit below the top, minus one for the header, capped by the rows left; e.g.
            // top 742, bottom margin 50, row height 20 gives (int) 34.6 = 34, so 33 data rows.
            int rowsOnPage = Math.min(table.numberOfRows - row, (int) ((top - table.marginBottom) / table.rowHeight) - 1);

            // Append mode keeps whatever the metadata generator already drew on this page.
            try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true)) {
                drawRow(contentStream, table, top, header, BOLD_FONT);
                for (int i = 0; i < rowsOnPage; i++) {
                    drawRow(contentStream, table, top - (i + 1) * table.rowHeight, table.content[row + i], table.textFont);
                }
            }
            row += rowsOnPage;
        } while (row < table.numberOfRows);
    }

    /**
     * Cells must have at least as many entries as there are columns; a null cell prints as empty
     * text.
     */
    private void drawRow(PDPageContentStream contentStream, Table table, float rowTop, String[] cells, PDFont font) throws IOException {
        float x = table.marginLeftRight;
        for (int i = 0; i < table.columns.size(); i++) {
            contentStream.beginText();
            contentStream.setFont(font, table.fontSize);
            // The baseline sits fontSize plus cellMargin below the row top, e.g. 742 - 10 - 2 =
            // 730.
            contentStream.newLineAtOffset(x + table.cellMargin, rowTop - table.fontSize - table.cellMargin);
            contentStream.showText(cells[i] == null ? "" : cells[i]);
            contentStream.endText();
            x += table.columns.get(i).width;
        }

        // line below the row
        contentStream.moveTo(table.marginLeftRight, rowTop - table.rowHeight);
        // By now x is the left margin plus the sum of all column widths, so the rule spans the
        // table's full width.
        contentStream.lineTo(x, rowTop - table.rowHeight);
        contentStream.stroke();
    }
}
