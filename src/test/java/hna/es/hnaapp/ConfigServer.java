package hna.es.hnaapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

// Reaches the configuration and log stub (stubs/config-server.js) as the company's side, and waits for the app
final class ConfigServer {

    static final String ADMIN = "http://127.0.0.1:8480/admin/";

    static void reset() throws IOException {
        call("POST", ADMIN + "reset", "");
    }

    static String call(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static JSONArray list(String what) throws Exception {
        return new JSONArray(call("GET", ADMIN + what, null));
    }

    // The first log of the given TIPO the stub receives
    static JSONObject awaitLog(String tipo) throws Exception {
        return await(() -> find(list("logs"), "TIPO", tipo));
    }

    // The first request for the given path the stub receives
    static JSONObject awaitRequest(String path) throws Exception {
        return await(() -> find(list("requests"), "path", path));
    }

    private static JSONObject find(JSONArray items, String key, String value) throws Exception {
        for (int i = 0; i < items.length(); i++)
            if (value.equals(items.getJSONObject(i).optString(key))) return items.getJSONObject(i);
        return null;
    }

    // Runs the main looper until the condition gives a value
    static <T> T await(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        T value;
        while ((value = condition.call()) == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return value;
    }
}
