/*
 * Fetches one user's map profile: it posts the user id as PNidUser to the configured map root plus
 * GetMapUserProfile and parses the reply as a MapUserProfile. An empty reply or any exception
 * gives null.
 */
package com.garmeria.map.task;

import android.text.TextUtils;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.map.contract.MapUserProfile;

import java.util.List;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class GetMapProfileTask extends BaseAsyncTask<Void, Void, MapUserProfile> {

    private UUID userId;

    public GetMapProfileTask(Cookie inCookie, User user, List<Permission> permissions, UUID userId, Callbacks<MapUserProfile> callbacks) {
        super(inCookie, user, permissions, callbacks);
        this.userId = userId;
    }

    @Override
    protected MapUserProfile doInBackground(Void... params) {
        try {
            JSONObject request = new JSONObject();
            // The UUID is stored as an object, and org.json writes such a value as the quoted
            // string of its toString; a null id removes the key.
            request.put("PNidUser", userId);

            String url = EsupFactory.getConfigString("setting.root.map") + "GetMapUserProfile";
            String res = HttpUtil.post(url, request.toString(), cookie);
            if (!TextUtils.isEmpty(res)) {
                return GsonUtil.createGson().fromJson(res, MapUserProfile.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
