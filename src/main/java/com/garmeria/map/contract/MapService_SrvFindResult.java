package com.garmeria.map.contract;

/**
 * A feature that MapFind found inside the asked areas.
 */
public class MapService_SrvFindResult {
    private int LayerId;
    private String GUID;
    private String Wkt;

    public int getLayerId() {
        return LayerId;
    }

    public String getGUID() {
        return GUID;
    }
}
