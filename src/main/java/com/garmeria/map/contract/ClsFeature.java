/*
 * Write-only record with setters and no getters, describing a feature for saving. GUID identifies
 * it, LayerName, LayerID and SubLayerID place it, NidUser, UserName and NidUserGroupPerimeision
 * record its owner, and GeogWKT carries its geometry as WKT text.
 */
package com.garmeria.map.contract;

import java.util.UUID;

/**
 * A feature as it is saved to the map service.
 */
public class ClsFeature {
    private UUID GUID;
    private String LayerName;
    private int LayerID;
    private int SubLayerID;
    private String NidUser;
    private String UserName;
    private String NidUserGroupPerimeision;
    private String GeogWKT;

    public void setGUID(UUID GUID) {
        this.GUID = GUID;
    }

    public void setLayerName(String layerName) {
        LayerName = layerName;
    }

    public void setLayerID(int layerID) {
        LayerID = layerID;
    }

    public void setSubLayerID(int subLayerID) {
        SubLayerID = subLayerID;
    }

    public void setNidUser(String nidUser) {
        NidUser = nidUser;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public void setNidUserGroupPerimeision(String nidUserGroupPerimeision) {
        NidUserGroupPerimeision = nidUserGroupPerimeision;
    }

    public void setGeogWKT(String geogWKT) {
        GeogWKT = geogWKT;
    }
}
