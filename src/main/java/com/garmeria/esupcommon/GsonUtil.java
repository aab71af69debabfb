/*
 * Supplies a Gson whose Date handling matches the servers' UTC text.
 */
package com.garmeria.esupcommon;

import com.garmeria.common.DateUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Date;

public class GsonUtil {

    /**
     * A Gson that writes and reads dates as the servers do (DateUtil's UTC text).
     */
    public static Gson createGson() {
        // A new instance is built on each call; unreadable date text becomes a null field rather
        // than a parse error, since fromUtc returns null.
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (src, type, context) -> new JsonPrimitive(DateUtil.toUtc(src)))
                .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> DateUtil.fromUtc(json.getAsString()))
                .create();
    }
}
