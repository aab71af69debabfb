package com.garmeria.stubs.server;

import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the organisation's map, tracking, search, routing, common and tile servers: one
 * small HTTP server on 127.0.0.1, at the port of the app's own settings. Each service registers its
 * endpoints here; all of them answer from the seed data in stubs/data (on the class path under
 * /stubs), which this server keeps in memory and which saves add to.
 */
public class StubServer {
    private static StubServer instance;

    public final Gson gson = GsonUtil.createGson();
    private final HttpServer server;
    private final Map<String, JsonHandler> handlers = new HashMap<>();
    private final Map<String, JsonArray> data = new HashMap<>();

    /**
     * Starts the server once per class loader and gives it. Robolectric loads this class anew for
     * each sandbox: a server that another sandbox started is stopped first, to free the port.
     */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                Object running = System.getProperties().get(StubServer.class.getName());
                if (running instanceof Runnable) {
                    ((Runnable) running).run();
                }
                instance = new StubServer();
                System.getProperties().put(StubServer.class.getName(), (Runnable) () -> instance.server.stop(0));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    private StubServer() throws Exception {
        URI root = URI.create(EsupFactory.getConfigString("setting.root.map"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", root.getPort()), 0);
        // One request at a time: the services share their data without locks.
        server.setExecutor(Executors.newSingleThreadExecutor());
        server.createContext("/", this::serve);
        MapService.register(this);
        TrackingService.register(this);
        CommonService.register(this);
        FieldService.register(this);
        server.start();
    }

    /**
     * The root of this server as the app reaches it, such as http://127.0.0.1:8765/.
     */
    public String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void route(String path, JsonHandler handler) {
        handlers.put(path, handler);
    }

    /**
     * The records of one seed file (stubs/data/NAME.json, a JSON array), loaded once; saves add
     * to the same array.
     */
    public synchronized JsonArray data(String name) {
        JsonArray records = data.get(name);
        if (records == null) {
            try (InputStream in = StubServer.class.getResourceAsStream("/stubs/" + name + ".json")) {
                records = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
            } catch (Exception e) {
                throw new IllegalStateException("seed data " + name, e);
            }
            data.put(name, records);
        }
        return records;
    }

    private void serve(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            JsonHandler handler = handlers.get(path);
            RawHandler raw = null;
            for (Map.Entry<String, JsonHandler> entry : handlers.entrySet()) {
                if (handler == null && entry.getValue() instanceof RawHandler && path.startsWith(entry.getKey())) {
                    raw = (RawHandler) entry.getValue();
                }
            }
            if (raw != null) {
                byte[] body = raw.handle(path.substring(path.indexOf('/', 1) + 1));
                send(exchange, body == null ? 404 : 200, body, "image/png");
                return;
            }
            if (handler == null) {
                send(exchange, 404, null, null);
                return;
            }
            JsonElement request;
            try (InputStream in = exchange.getRequestBody()) {
                request = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            JsonElement answer = handler.handle(request instanceof JsonObject ? (JsonObject) request : new JsonObject());
            if (answer == null || answer instanceof JsonNull) {
                send(exchange, 404, null, null);
            } else {
                send(exchange, 200, gson.toJson(answer).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, null, null);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) {
        try {
            if (type != null) {
                exchange.getResponseHeaders().set("Content-Type", type);
            }
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /**
     * An endpoint that takes the posted JSON object and answers with JSON; null answers 404.
     */
    public interface JsonHandler {
        JsonElement handle(JsonObject request) throws Exception;
    }

    /**
     * An endpoint under a path prefix that answers a GET with bytes, given the rest of the path.
     */
    public abstract static class RawHandler implements JsonHandler {
        public abstract byte[] handle(String rest) throws Exception;

        @Override
        public JsonElement handle(JsonObject request) {
            return null;
        }
    }
}
