/*
 * Serves the tiles of one numbered layer from a single tile server for osmdroid, as 256-pixel PNG
 * images. The URL places the layer id before zoom, x and y; for example, base S, layer 7 and tile
 * zoom 13, x 5, y 9 give S/7/13/5/9.png.
 */
package com.garmeria.map.providers;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * The tiles of one layer from its tile server: serverUrl/layerId/zoom/x/y.png.
 */
public class GenericTileSource extends OnlineTileSourceBase {
    private final int layerId;

    public GenericTileSource(String name, int minZoom, int maxZoom, String serverUrl, int layerId) {
        // The one server URL becomes the base URL list, so getBaseUrl returns it; 256 is the tile
        // size in pixels and ".png" the filename ending used below.
        super(name, minZoom, maxZoom, 256, ".png", new String[]{serverUrl});
        this.layerId = layerId;
    }

    @Override
    public String getTileURLString(MapTile tile) {
        return getBaseUrl() + "/" + layerId + "/" + tile.getZoomLevel() + "/" + tile.getX() + "/" + tile.getY() + mImageFilenameEnding;
    }
}
