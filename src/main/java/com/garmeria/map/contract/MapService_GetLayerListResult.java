/*
 * Holds one entry of the layer list as values read through getters only: ids, names, two service
 * addresses, tile zoom bounds, two flags and a geometry kind. Nothing in the class assigns a
 * field, so an unset one keeps Java's default of 0, null or false.
 */
package com.garmeria.map.contract;

/**
 * A layer of the map service's layer list. GeomType: 0 any, 1 line, 2 polygon, 3 point.
 */
public class MapService_GetLayerListResult {
    /**
     * The layers screen keys its on/off selection by this value.
     */
    private int ID;
    private int MainLayerId;
    private String FarsiName;
    private String MapServiceUrl;
    private String ServerUrl;
    private byte MinTileZoom;
    private byte MaxTileZoom;
    private boolean BaseMap;
    /**
     * When false, the layers screen hides this layer's edit button.
     */
    private boolean AllowEdit;
    private int GeomType;

    public int getID() {
        return ID;
    }

    public int getMainLayerId() {
        return MainLayerId;
    }

    public String getFarsiName() {
        return FarsiName;
    }

    public String getMapServiceUrl() {
        return MapServiceUrl;
    }

    public String getServerUrl() {
        return ServerUrl;
    }

    public byte getMinTileZoom() {
        return MinTileZoom;
    }

    public byte getMaxTileZoom() {
        return MaxTileZoom;
    }

    public boolean isBaseMap() {
        return BaseMap;
    }

    public boolean isAllowEdit() {
        return AllowEdit;
    }

    public int getGeomType() {
        return GeomType;
    }
}
