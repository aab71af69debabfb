/*
 * Id and title from the common service; toString gives the title for display.
 */
package com.garmeria.esupcommon.contracts;

public class CI {
    private int Id;
    private String Title;

    public int getId() {
        return Id;
    }

    @Override
    public String toString() {
        return Title;
    }
}
