/*
 * Robolectric tests that start MainActivity against the configuration stub. Each test calls the
 * JavaScriptInterface the activity registers as Android directly, as the page's script would.
 * startApp waits until the WebView has been given a URL before any test runs. Each bridge action
 * is checked through the intents the activity starts, its "hnaapp" preferences, toasts, and the
 * logs and requests the stubs record.
 */
package hna.es.hnaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.seldano.chat.SeldaNoClient;
import com.seldano.videocall.presentation.PrecallActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// The app from its start, with the test playing the web page's part through the bridge it registers
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;
    private JavaScriptInterface page;

    @Before
    public void startApp() throws Exception {
        Stubs.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        Stubs.await(() -> shadowOf(webView).getLastLoadedUrl());
        page = (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    @Test
    public void startLoadsTheConfiguredPage() throws Exception {
        assertEquals("http://127.0.0.1:8480/app/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        JSONObject request = Stubs.awaitRequest("/api/configuration");
        // The configuration request names the company in a cia header.
        assertEquals("HNA", request.getJSONObject("headers").getString("cia"));
    }

    @Test
    public void pageOpensChatHistoryAndVideoCall() throws Exception {
        page.chatAction("user-token-1");
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeldaNoChat.class.getName(), chat.getComponent().getClassName());
        assertEquals("user-token-1", chat.getStringExtra("token"));
        assertEquals("hna-api-key", chat.getStringExtra("apiKey"));
        assertEquals("", chat.getStringExtra("FirebaseToken"));
        assertEquals("CHAT", chat.getStringExtra("entrada"));

        page.historialAction("user-token-2");
        Intent historial = shadowOf(activity).getNextStartedActivity();
        assertEquals("user-token-2", historial.getStringExtra("token"));
        assertEquals("HISTORIAL", historial.getStringExtra("entrada"));

        // Login with the saved token, then the call is opened on the pre-call screen
        page.videoAction("user-token-1");
        // This intent comes only after the login's network round trip, so it is awaited. The chat
        // and history intents were already there.
        Intent precall = Stubs.await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(PrecallActivity.class.getName(), precall.getComponent().getClassName());
    }

    @Test
    public void bridgeCallsDoWhatTheirNamesSay() throws Exception {
        SharedPreferences saved = activity.getSharedPreferences("hnaapp", 0);
        page.userLogin("user-token-1");
        assertEquals("user-token-1", saved.getString("UserToken", null));
        // Each of these bridge calls also sends a log to the configuration stub, which awaitLog
        // finds by its TIPO.
        assertEquals("user-token-1", Stubs.awaitLog("USER_LOGIN").getString("IDENTIFICADOR"));
        page.deviceInfo("user-token-1");
        assertTrue(Stubs.awaitLog("DEVICE_INFO").getString("MODELO").contains("Android"));
        page.userBiometricsIn("user-token-1");
        assertEquals("user-token-1", Stubs.awaitLog("USER_BIOMETRICS_IN").getString("IDENTIFICADOR"));

        page.showToast("Hola");
        assertEquals("Hola", ShadowToast.getTextOfLatestToast());
        page.openPhone("900100200");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:900100200", dial.getDataString());
        page.openMail("info@example.com");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());

        // The chat client has a session on the chat server, which closing the session ends
        SeldaNoClient chat = SeldaNoClient.Companion.getInstance();
        Stubs.call("POST", Stubs.CHAT + "/admin/reset", "");
        chat.authenticate("user-token-1", new SeldaNoClient.AuthenticationListener() {
            @Override public void onAuthenticated() { }
            @Override public void onAuthenticationError(Throwable throwable) { }
        });
        // getSessionToken stays null until authentication succeeds, and await polls until it
        // doesn't.
        Stubs.await(chat::getSessionToken);
        page.closeSession("user-token-1");
        assertFalse(saved.contains("UserToken"));
        assertNull(chat.getSessionToken());
        // The server-side session ends asynchronously, so the stub's list is polled until it is
        // empty.
        Stubs.await(() -> Stubs.call("GET", Stubs.CHAT + "/admin/sessions", null).contains("[]"));
    }

    @Test
    public void chatLogsItsStartWhenAuthenticatedOrRefused() throws Exception {
        page.chatAction("user-token-1");
        // Starting SeldaNoChat from the intent the bridge produced is what leads to the INIT_CHAT
        // log.
        Robolectric.buildActivity(SeldaNoChat.class, shadowOf(activity).getNextStartedActivity()).setup();
        JSONObject log = Stubs.awaitLog("INIT_CHAT");
        assertEquals("HNAAPP", log.getString("IDAPPLICATION"));
        assertEquals("user-token-1", log.getString("IDENTIFICADOR"));
        assertEquals("ANDROID", log.getString("DISPOSITIVO"));
        // DATOS holds a JSON string of its own, which is parsed a second time to read the api key.
        assertEquals("hna-api-key", new JSONObject(log.getString("DATOS")).getString("ApiKey"));

        page.chatAction("unknown-token");
        Robolectric.buildActivity(SeldaNoChat.class, shadowOf(activity).getNextStartedActivity()).setup();
        // A token the chat server refuses produces INIT_CHAT_FAILED instead, still carrying the
        // token as IDENTIFICADOR.
        assertEquals("unknown-token", Stubs.awaitLog("INIT_CHAT_FAILED").getString("IDENTIFICADOR"));
    }
}
