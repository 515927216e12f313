package hna.es.hnaapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

// Reaches the stub servers (stubs/) as the other party, and waits for the app meanwhile
public final class Stubs {

    public static final String CHAT = "http://127.0.0.1:8481";
    public static final String VIDEOCALL = "http://127.0.0.1:8482";
    static final String ADMIN = "http://127.0.0.1:8480/admin/";

    // Resets the configuration and log stub (stubs/config-server.js)
    static void reset() throws IOException {
        call("POST", ADMIN + "reset", "");
    }

    // A request with a JSON body, or none when null; an answer of 400 or more throws
    public static String call(String method, String url, String body) throws IOException {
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

    // The first log of the given TIPO the configuration stub receives
    static JSONObject awaitLog(String tipo) throws Exception {
        return await(() -> find(list("logs"), "TIPO", tipo));
    }

    // The first request for the given path the configuration stub receives
    static JSONObject awaitRequest(String path) throws Exception {
        return await(() -> find(list("requests"), "path", path));
    }

    private static JSONObject find(JSONArray items, String key, String value) throws Exception {
        for (int i = 0; i < items.length(); i++)
            if (value.equals(items.getJSONObject(i).optString(key))) return items.getJSONObject(i);
        return null;
    }

    // Runs the main looper, its time moving on too, until the condition gives a value other than null or false
    public static <T> T await(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        T value;
        while ((value = condition.call()) == null || Boolean.FALSE.equals(value)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return value;
    }
}
