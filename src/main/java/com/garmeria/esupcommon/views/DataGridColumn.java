/*
 * Immutable description of one grid column: the data key it shows, its header text and its width,
 * all fixed at construction.
 */
package com.garmeria.esupcommon.views;

public class DataGridColumn {
    private final String name;
    private final String title;
    private final int width;

    public DataGridColumn(String name, String title, int width) {
        this.name = name;
        this.title = title;
        this.width = width;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public int getWidth() {
        return width;
    }
}
