/*
 * Sends JSON POST requests, optionally with a session cookie, and returns the response body as
 * text, turning every failure into null after a log line. It also turns a cookie into a small JSON
 * text and back, so a session can travel as a string, as in fragment arguments, and be rebuilt for
 * the next post.
 */
package com.garmeria.common;

import android.util.Log;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtil {

    /**
     * Same request, sent with no Cookie header.
     */
    public static String post(String url, String json) {
        return post(url, json, null);
    }

    /**
     * Posts the JSON body and returns the response body, or null when the request fails or the
     * server answers with an error status.
     */
    public static String post(String url, String json, Cookie cookie) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Timeouts are in milliseconds: 15 s to connect, 30 s per read; a timeout throws and
            // ends in the catch below as null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (cookie != null) {
                // Only name=value is sent; the cookie's domain and path are not checked against
                // the URL.
                connection.setRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Integer division keeps any 2xx status: 204/100 is 2 and passes, 404/100 is 4 and
            // returns null.
            if (connection.getResponseCode() / 100 != 2) {
                Log.w("HttpUtil", url + " " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the response declares.
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            Log.w("HttpUtil", url + " " + e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on every exit, the early returns included, so the connection is always
                // released.
                connection.disconnect();
            }
        }
    }

    /**
     * Keeps name, value, domain and path only; expiry and other attributes are dropped.
     */
    public static String serializeCookie(Cookie cookie) {
        if (cookie == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject();
            o.put("name", cookie.getName());
            o.put("value", cookie.getValue());
            o.put("domain", cookie.getDomain());
            o.put("path", cookie.getPath());
            return o.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static Cookie deserializeCookie(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(value);
            // A missing name makes getString throw, so the result is null; a missing value becomes
            // an empty string.
            BasicClientCookie cookie = new BasicClientCookie(o.getString("name"), o.optString("value"));
            cookie.setDomain(o.optString("domain", null));
            cookie.setPath(o.optString("path", null));
            return cookie;
        } catch (Exception e) {
            return null;
        }
    }
}
