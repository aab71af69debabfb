/*
 * Fetches one page of extended feature properties for a map layer within the given WKT geometries.
 * The request is posted to the layer's own map service URL, not a configured root. A parsed clsF[]
 * is returned to the base class's callback. It gets null if the response is empty or any step
 * throws.
 */
package com.garmeria.map.task;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.clsF;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetExtendedPropTask extends BaseAsyncTask<Void, Void, clsF[]> {

    private MapLayerNode mapLayerNode;
    private String[] wktList;
    private int page;
    /**
     * Same value as the base's pageSize, which this declaration hides.
     */
    public final static int pageSize = 20;

    public GetExtendedPropTask(Cookie inCookie, User user, List<Permission> permissions, MapLayerNode layerNode, String[] wktList, int page, Callbacks<clsF[]> callbacks) {
        super(inCookie, user, permissions, callbacks);
        this.mapLayerNode = layerNode;
        this.wktList = wktList;
        this.page = page;
    }

    @Override
    protected clsF[] doInBackground(Void... params) {
        try {
            String strLayerId = "";
            // Config flag, default "false"; when true, PWhere restricts rows to the layer's ID,
            // otherwise PWhere is a single space.
            boolean UseLayerId = Boolean.parseBoolean(EsupFactory.getConfigString("setting.map.use.layer.id", "false"));
            if (UseLayerId) {
                strLayerId = " and LayerId in(" + mapLayerNode.getLayer().getID() + ") ";
            } else {
                strLayerId = " ";
            }
            JSONArray wktAry = new JSONArray();
            for (String wkt : wktList) {
                wktAry.put(wkt);
            }
            JSONObject request = new JSONObject();
            // A new random session id for every request.
            request.put("PNIdSession", UUID.randomUUID().toString());
            request.put("PLayerId", mapLayerNode.getLayer().getID());
            request.put("PStrWktList", wktAry);
            // One-based inclusive range: page 0 asks for rows 1 to 20, page 2 for 41 to 60.
            request.put("PFrom", page * pageSize + 1);
            request.put("Pto", (page + 1) * pageSize);
            request.put("PWhere", strLayerId);
            String address = mapLayerNode.getLayer().getMapServiceUrl();

            String types = "/json/";
            if (address.toLowerCase(Locale.US).startsWith("https")) {
                types = "/jsons/";
            }
            String url = address + types + "GetExtendedProp";
            Log.d("GetExtendedPropTask", url);
            String res = HttpUtil.post(url, request.toString(), cookie);
            if (!TextUtils.isEmpty(res)) {
                Gson gson = GsonUtil.createGson();
                return gson.fromJson(res, clsF[].class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
