package com.garmeria.esupcommon.contracts;

import java.util.List;

/**
 * A path a device took on one day: [lng, lat] pairs and the day as UTC text.
 */
public class TrackingPath {
    private List<List<Double>> coordinates;
    private String date;

    public List<List<Double>> getCoordinates() {
        return coordinates;
    }

    public String getDate() {
        return date;
    }
}
