package ch.cyrirex.fixanalysis.controller.FileManipulation.PDF.lib;

/**
 * A column of a PDF table: its header and its width in points
 */
public class Column {
    final String name;
    final float width;

    public Column(String name, float width) {
        this.name = name;
        this.width = width;
    }
}
