/*
 * Holds saved map-view values that are read through getters only: a SetLayerOn string, a scale,
 * and a center given as X and Y.
 */
package com.garmeria.map.contract;

public class MapUserProfile {
    private String SetLayerOn;
    private int MapScale;
    private double CenterX;
    private double CenterY;

    public String getSetLayerOn() {
        return SetLayerOn;
    }

    public int getMapScale() {
        return MapScale;
    }

    public double getCenterX() {
        return CenterX;
    }

    public double getCenterY() {
        return CenterY;
    }
}
