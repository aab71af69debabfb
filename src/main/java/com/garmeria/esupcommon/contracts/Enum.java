/*
 * Byte id and title of an entry; toString returns the title for display.
 */
package com.garmeria.esupcommon.contracts;

public class Enum {
    private byte Id;
    private String Title;

    public byte getId() {
        return Id;
    }

    @Override
    public String toString() {
        return Title;
    }
}
