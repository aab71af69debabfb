package com.garmeria.map.contract;

/**
 * One attribute field of a layer: FieldName is the clsF / ClsFeature field that holds it.
 */
public class LayerExtendFieldHeader {
    private String FieldName;
    private String Title;
    private int Width;

    public String getFieldName() {
        return FieldName;
    }

    public String getTitle() {
        return Title;
    }

    public int getWidth() {
        return Width;
    }
}
