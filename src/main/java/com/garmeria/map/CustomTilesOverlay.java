package com.garmeria.map;

import android.content.Context;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * A tiles overlay that gives its tile provider out, so that a layer's cache can be cleared.
 */
public class CustomTilesOverlay extends TilesOverlay {

    public CustomTilesOverlay(MapTileProviderBase tileProvider, Context context) {
        super(tileProvider, context);
    }

    public MapTileProviderBase getTileProvider() {
        return mTileProvider;
    }
}
