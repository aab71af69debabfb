/*
 * Fetches one page of saved places for an account from the map service. It posts the account id
 * with a row range and parses the reply into UserPlace[]. An empty reply or any exception gives
 * null, which the base class hands to the callback.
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
import com.garmeria.map.contract.UserPlace;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class GetUserPlaceTask extends BaseAsyncTask<Void, Void, UserPlace[]> {

    protected String accountId;
    protected int page;
    public GetUserPlaceTask(Cookie inCookie, User user, List<Permission> permissions, String accountId, int page, Callbacks<UserPlace[]> callbacks) {
        super(inCookie, user, permissions, callbacks);
        this.accountId = accountId;
        this.page = page;
    }

    @Override
    protected UserPlace[] doInBackground(Void... params) {
        try {
            JSONObject request = new JSONObject();
            request.put("PNidAccount", accountId);
            // Uses the inherited pageSize of 20: page 1 asks for rows 21 to 40, both ends
            // included.
            request.put("PFrom", page * pageSize + 1);
            request.put("Pto", (page + 1) * pageSize);

            String url = EsupFactory.getConfigString("setting.root.map") + "GetUserPlace";

            Log.d("GetUserPlaceTask", url);
            // Sent with the session cookie from the base class; the reply must be a JSON array for
            // the UserPlace[] parse to succeed.
            String res = HttpUtil.post(url, request.toString(), cookie);
            if (!TextUtils.isEmpty(res)) {
                Gson gson = GsonUtil.createGson();
                return gson.fromJson(res, UserPlace[].class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

}
