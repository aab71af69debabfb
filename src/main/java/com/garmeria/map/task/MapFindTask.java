/*
 * Searches the map service for features matching a set of WKT geometries and a where clause, one
 * page at a time. The geometries go as a JSON array with a buffer of 0, together with a 1-based
 * row range. The reply is parsed into MapService_SrvFindResult[]. The result stays null on an
 * empty reply or any exception and is delivered through the base callback.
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
import com.garmeria.map.contract.MapService_SrvFindResult;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class MapFindTask extends BaseAsyncTask<Void, Void, MapService_SrvFindResult[]> {

    private String[] wktList;
    private String whereClause;
    private int page;
    /**
     * Same value as the base's pageSize, which this field hides.
     */
    public static final int pageSize = 20;

    public MapFindTask(Cookie inCookie, User user, List<Permission> permissions, String[] wktList, String whereClause, int page, Callbacks<MapService_SrvFindResult[]> callbacks) {
        super(inCookie, user, permissions, callbacks);
        this.wktList = wktList;
        this.whereClause = whereClause;
        this.page = page;
    }

    @Override
    protected MapService_SrvFindResult[] doInBackground(Void... params) {
        MapService_SrvFindResult[] result = null;
        try {

            JSONArray wktAry = new JSONArray();
            for (String wkt : wktList) {
                wktAry.put(wkt);
            }

            JSONObject request = new JSONObject();
            request.put("PWKt", wktAry);
            request.put("PBuffer", 0);
            // The clause is sent as given; a null whereClause is put as a removal of the key by
            // JSONObject, so the request then has no PWhere.
            request.put("PWhere", whereClause);
            // The key here is spelled "Pfrom", unlike the "PFrom" used by the other tasks; the
            // service's expected key decides which is correct for each endpoint.
            request.put("Pfrom", page * pageSize + 1);
            request.put("Pto", (page + 1) * pageSize);

            String url = EsupFactory.getConfigString("setting.root.map") + "MapFind";
            Log.d("MapFindTask", url);
            String res = HttpUtil.post(url, request.toString(), cookie);
            if (!TextUtils.isEmpty(res)) {
                Gson gson = GsonUtil.createGson();
                result = gson.fromJson(res, MapService_SrvFindResult[].class);
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when the reply was empty or something threw, so result is still null.
        return result;
    }

}
