/*
 * Runs a text search on the search service and returns the first page of hits as a ClsElastic. It
 * posts the query with the range from 1 to pageSize to the configured search root plus Search. An
 * empty reply or any exception gives null.
 */
package com.garmeria.map.task;

import android.text.TextUtils;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.ClsElastic;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class SearchTask extends BaseAsyncTask<Void, Void, ClsElastic> {

    private String query;

    public SearchTask(Cookie inCookie, String query, Callbacks<ClsElastic> callbacks) {
        super(inCookie, null, callbacks);
        this.query = query;
    }

    @Override
    protected ClsElastic doInBackground(Void... params) {
        try {
            JSONObject request = new JSONObject();
            request.put("query", query);
            // The range is fixed to the first page; for example, if pageSize were 20, the request
            // would ask for hits 1 to 20.
            request.put("from", 1);
            request.put("to", pageSize);

            String url = EsupFactory.getConfigString("setting.root.search") + "Search";
            String res = HttpUtil.post(url, request.toString(), cookie);
            if (!TextUtils.isEmpty(res)) {
                return GsonUtil.createGson().fromJson(res, ClsElastic.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
