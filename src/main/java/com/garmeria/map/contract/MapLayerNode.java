package com.garmeria.map.contract;

import java.util.List;

/**
 * A layer as the map shows it: the service's layer, its opacity and its field headers once loaded.
 */
public class MapLayerNode {
    private MapService_GetLayerListResult layer;
    private int alpha = 255;
    private List<LayerExtendFieldHeader> layerHeaders;

    public MapLayerNode(MapService_GetLayerListResult layer) {
        this.layer = layer;
    }

    public MapService_GetLayerListResult getLayer() {
        return layer;
    }

    public boolean isBaseMap() {
        return layer.isBaseMap();
    }

    public int getAlpha() {
        return alpha;
    }

    public List<LayerExtendFieldHeader> getLayerHeaders() {
        return layerHeaders;
    }

    public void setLayerHeaders(List<LayerExtendFieldHeader> layerHeaders) {
        this.layerHeaders = layerHeaders;
    }
}
