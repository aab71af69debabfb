package com.garmeria.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Objects;

/**
 * Stand-in for the common service: the named enums and CIs (code lists) that the app's spinners
 * show (stubs/data: enums, cis). A list with a domain answers only requests without a domain or of that domain.
 */
class CommonService {
    static void register(StubServer s) {
        s.route("/common/GetEnum", r -> items(s.data("enums"), r));
        s.route("/common/GetCI", r -> items(s.data("cis"), r));
    }

    private static JsonArray items(JsonArray lists, JsonObject r) {
        for (JsonElement e : lists) {
            JsonObject list = e.getAsJsonObject();
            if (list.get("name").equals(r.get("name")) && (!list.has("domain") || !r.has("domain") || Objects.equals(list.get("domain"), r.get("domain")))) {
                return list.getAsJsonArray("items");
            }
        }
        return new JsonArray();
    }
}
