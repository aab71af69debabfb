package com.garmeria.map.task;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Posts an item to a save method of the map service. The result is null when it was saved, else
 * the message to show.
 */
public class SaveTask extends BaseAsyncTask<Void, Void, String> {

    private String method;
    private Object item;

    public SaveTask(Cookie inCookie, String method, Object item, Callbacks<String> callbacks) {
        super(inCookie, null, callbacks);
        this.method = method;
        this.item = item;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            String url = EsupFactory.getConfigString("setting.root.map") + method;
            JSONObject res = new JSONObject(HttpUtil.post(url, GsonUtil.createGson().toJson(item), cookie));
            return res.getBoolean("success") ? null : res.optString("message", "خطا در ذخیره");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "خطا در ذخیره";
    }
}
