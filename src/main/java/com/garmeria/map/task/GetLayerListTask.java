/*
 * Asks the map service for the layers listed in idList and returns them as an array of
 * MapService_GetLayerListResult. The id list is sent unchanged as PIdList to the configured map
 * root plus GetLayerList. An empty reply or any exception gives null.
 */
package com.garmeria.map.task;

import android.text.TextUtils;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.map.contract.MapService_GetLayerListResult;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class GetLayerListTask extends BaseAsyncTask<Void, Void, MapService_GetLayerListResult[]> {

    private String idList;

    public GetLayerListTask(Cookie inCookie, String idList, Callbacks<MapService_GetLayerListResult[]> callbacks) {
        super(inCookie, null, callbacks);
        this.idList = idList;
    }

    @Override
    protected MapService_GetLayerListResult[] doInBackground(Void... params) {
        try {
            JSONObject request = new JSONObject();
            request.put("PIdList", idList);

            // The method name is appended with no separator, so the configured root has to end
            // with one.
            String url = EsupFactory.getConfigString("setting.root.map") + "GetLayerList";
            String res = HttpUtil.post(url, request.toString(), cookie);
            if (!TextUtils.isEmpty(res)) {
                return GsonUtil.createGson().fromJson(res, MapService_GetLayerListResult[].class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned both on an empty reply and after an exception, so callers see a single failure
        // value.
        return null;
    }
}
