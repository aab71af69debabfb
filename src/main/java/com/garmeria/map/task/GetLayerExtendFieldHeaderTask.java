/*
 * Fetches the extended-field headers of one map layer from that layer's own map service URL rather
 * than from the configured map root. It posts the layer id as PLayerId and parses the reply as an
 * array of LayerExtendFieldHeader. An empty reply or any exception gives null to the callbacks.
 */
package com.garmeria.map.task;

import android.text.TextUtils;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.map.contract.LayerExtendFieldHeader;
import com.garmeria.map.contract.MapLayerNode;

import java.util.List;
import java.util.Locale;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class GetLayerExtendFieldHeaderTask extends BaseAsyncTask<Void, Void, LayerExtendFieldHeader[]> {

    /**
     * Supplies both the layer id sent in the request and the service address it is sent to.
     */
    private MapLayerNode mapLayerNode;

    public GetLayerExtendFieldHeaderTask(Cookie inCookie, User user, List<Permission> permissions, MapLayerNode layerNode, Callbacks<LayerExtendFieldHeader[]> callbacks) {
        super(inCookie, user, permissions, callbacks);
        this.mapLayerNode = layerNode;
    }

    @Override
    protected LayerExtendFieldHeader[] doInBackground(Void... params) {
        try {
            JSONObject request = new JSONObject();
            request.put("PLayerId", mapLayerNode.getLayer().getID());

            String address = mapLayerNode.getLayer().getMapServiceUrl();
            // Lower-cased with Locale.US so the check does not depend on the device locale.
            // Example: an address starting with "HTTPS" posts to address +
            // "/jsons/GetLayerExtendFieldHeader", while "http" uses "/json/".
            String types = address.toLowerCase(Locale.US).startsWith("https") ? "/jsons/" : "/json/";
            String res = HttpUtil.post(address + types + "GetLayerExtendFieldHeader", request.toString(), cookie);
            if (!TextUtils.isEmpty(res)) {
                return GsonUtil.createGson().fromJson(res, LayerExtendFieldHeader[].class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached both on an empty reply and after a caught exception, so the callbacks cannot
        // tell the two apart.
        return null;
    }
}
