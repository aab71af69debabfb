package com.garmeria.map.task;

import android.text.TextUtils;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.contracts.User;

import java.util.Arrays;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class GetLastLocationsTask extends BaseAsyncTask<Void, Void, List<TrackingLocation>> {

    public GetLastLocationsTask(Cookie inc, User user, List<Permission> permissions, Callbacks<List<TrackingLocation>> callbacks) {
        super(inc, user, permissions, callbacks);
    }

    @Override
    protected List<TrackingLocation> doInBackground(Void... params) {
        try {
            String url = EsupFactory.getConfigString("setting.root.tracking") + "GetLastLocations";
            String res = HttpUtil.post(url, "{}", cookie);
            if (!TextUtils.isEmpty(res)) {
                String results = new JSONObject(res).getJSONArray("results").toString();
                return Arrays.asList(GsonUtil.createGson().fromJson(results, TrackingLocation[].class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
