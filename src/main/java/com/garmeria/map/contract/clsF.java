/*
 * Mutable row of a layer's feature list: an id, a geometry as text and four generic attribute
 * slots, each any string or null. The features grid hands whole rows to its listener on click and
 * long click.
 */
package com.garmeria.map.contract;

/**
 * A feature as GetExtendedProp lists it: its id, geometry and attribute fields.
 */
public class clsF {
    private String GUID;
    private String Wkt;
    /**
     * The four slots are independent; this class ties none of them to a layer header.
     */
    private String Field1;
    private String Field2;
    private String Field3;
    private String Field4;

    public String getGUID() {
        return GUID;
    }

    public void setGUID(String GUID) {
        this.GUID = GUID;
    }

    public String getWkt() {
        return Wkt;
    }

    public void setWkt(String wkt) {
        Wkt = wkt;
    }

    public String getField1() {
        return Field1;
    }

    public void setField1(String field1) {
        Field1 = field1;
    }

    public String getField2() {
        return Field2;
    }

    public void setField2(String field2) {
        Field2 = field2;
    }

    public String getField3() {
        return Field3;
    }

    public void setField3(String field3) {
        Field3 = field3;
    }

    public String getField4() {
        return Field4;
    }

    public void setField4(String field4) {
        Field4 = field4;
    }
}
