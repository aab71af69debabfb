/*
 * Reads the app's bundled settings once and fetches named lists from the common service. getEnum
 * and getCI share one background request: a JSON body with the name and domain is posted with the
 * session cookie. The answer text is parsed into an array on the main thread, using GsonUtil's
 * Gson, before it reaches the caller's callback.
 */
package com.garmeria.esupcommon;

import android.content.Context;
import android.os.AsyncTask;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.contracts.CI;
import com.garmeria.esupcommon.contracts.Enum;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class EsupFactory {

    /**
     * Loaded on first use and kept for the life of the process.
     */
    private static Properties config;

    /**
     * The app's settings, shipped with it as settings.properties beside this class.
     */
    private static synchronized Properties getConfig() {
        if (config == null) {
            // Assigned before loading, so a failed load leaves an empty Properties that is never
            // reloaded, and every key then reads as null.
            config = new Properties();
            try (InputStream in = EsupFactory.class.getResourceAsStream("settings.properties")) {
                config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return config;
    }

    public static String getConfigString(String key) {
        return getConfig().getProperty(key);
    }

    public static String getConfigString(String key, String defaultValue) {
        return getConfig().getProperty(key, defaultValue);
    }

    public static void getEnum(Context context, Cookie cookie, String name, String ciDomain, final GetEnumCallback callback) {
        // A failed request gives null text, which Gson turns into a null array, so callbacks must
        // accept null.
        getList("GetEnum", cookie, name, ciDomain, result -> callback.onResult(GsonUtil.createGson().fromJson(result, Enum[].class)));
    }

    public static void getCI(Context context, Cookie cookie, String name, String ciDomain, final GetCICallback callback) {
        getList("GetCI", cookie, name, ciDomain, result -> callback.onResult(GsonUtil.createGson().fromJson(result, CI[].class)));
    }

    /**
     * Asks the common service for the list of that name and hands the answer (null on failure) to
     * the callback on the main thread.
     */
    private static void getList(final String method, final Cookie cookie, final String name, final String ciDomain, final ListCallback callback) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    JSONObject request = new JSONObject();
                    request.put("name", name);
                    request.put("domain", ciDomain);
                    // The method name is appended directly to the configured root, e.g. root +
                    // "GetCI".
                    return HttpUtil.post(getConfigString("setting.root.common") + method, request.toString(), cookie);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private interface ListCallback {
        void onResult(String result);
    }

    public interface GetEnumCallback {
        void onResult(Enum[] result);
    }

    public interface GetCICallback {
        void onResult(CI[] result);
    }
}
