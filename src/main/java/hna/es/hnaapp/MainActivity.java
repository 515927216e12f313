/*
 * Hosts the web app in a WebView and carries out what its JavaScript asks for through the public
 * methods: storing the user token, opening the chat or the video call, dialing, mailing and
 * sending app logs. onCreate enables JavaScript and exposes a JavaScriptInterface as "Android". On
 * the single background thread it then builds the ClientConfiguration and reads the app URL and
 * API key, and back on the UI thread it sets up the chat and video clients before loading the
 * page. The token lives in the private "hnaapp" preferences under "UserToken": userLogin writes
 * it, closeSession removes it, and openChat, openVideoChat and PostLog read it.
 */
package hna.es.hnaapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.seldano.chat.SeldaNoClient;
import com.seldano.mdsecure.sharedpref.OnResetDataListener;
import com.seldano.videocall.VideoCallClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//Start of the app: the web app in a WebView, which calls back through JavaScriptInterface
public class MainActivity extends AppCompatActivity {

    /**
     * Shared editor of the preferences below; every write through it here is followed by apply.
     */
    public SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    private WebView webView;
    private ClientConfiguration clientConfiguration;
    /**
     * Empty until the configuration task reads it. It is volatile because that task writes it on
     * the background thread while other threads read it.
     */
    private volatile String apiKey = "";
    // Network work runs here, in order: first the configuration, then the app logs
    private final ExecutorService background = Executors.newSingleThreadExecutor();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences = getSharedPreferences("hnaapp", MODE_PRIVATE);
        editor = preferences.edit();

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");

        // Queued first on the single-thread executor, so every PostLog task queued later runs
        // after clientConfiguration has been set.
        background.execute(() -> {
            // ClientConfiguration is an Activity, whose constructor needs a Looper on its thread
            Looper.prepare();
            clientConfiguration = new ClientConfiguration(this);
            String appUrl = clientConfiguration.getAppUrl();
            apiKey = clientConfiguration.getMediquoApiKey();
            // The chat and video clients are set up before the page that calls into them is
            // loaded.
            runOnUiThread(() -> {
                new SeldaNoClient(getApplicationContext(), apiKey);
                VideoCallClient.INSTANCE.setUp(getApplicationContext(), apiKey);
                webView.loadUrl(appUrl);
            });
        });
    }


    @Override
    protected void onDestroy() {
        // Logs already asked for are still sent
        background.shutdown();
        super.onDestroy();
    }


    /**
     * entrada is passed through unchanged; the tests pass "CHAT" for the professional list and
     * "HISTORIAL" for the medical history.
     */
    public void openChat(String entrada) {
        Intent intent = new Intent(this, SeldaNoChat.class);
        // With no saved token, an empty string is passed rather than null.
        intent.putExtra("token", preferences.getString("UserToken", ""));
        intent.putExtra("apiKey", apiKey);
        // The app has no Firebase token of its own
        intent.putExtra("FirebaseToken", "");
        intent.putExtra("entrada", entrada);
        startActivity(intent);
    }


    public void openVideoChat() {
        String token = preferences.getString("UserToken", "");
        // A call is requested only after a successful login with the saved token. Both outcomes
        // are only logged, and the room id and hash are not kept.
        VideoCallClient.INSTANCE.login(token, new VideoCallClient.LoginResponseListener() {
            @Override
            public void onLoginSuccess() {
                VideoCallClient.INSTANCE.performOpenCall(new VideoCallClient.RequestCallResponseListener() {
                    @Override
                    public void onRequestCallSuccess(String roomId, String hash) {
                        Log.v("Openning VideoChat", "Call requested: " + roomId);
                    }

                    @Override
                    public void onRequestCallFailure(String message) {
                        Log.e("VideoChat call failed", String.valueOf(message));
                    }
                });
            }

            @Override
            public void onLoginFailure(String message) {
                Log.e("VideoChat login failed", String.valueOf(message));
            }
        });
    }


    public void userLogin(String token) {
        editor.putString("UserToken", token);
        editor.apply();
        // Logged after the token is stored, so the log task reads the new token; apply updates the
        // in-memory preferences at once.
        PostLog("USER_LOGIN", null, null);
    }


    public void deviceInfo() {
        // Adds one MODELO entry: the manufacturer, the model and the release joined by spaces
        // after "Android".
        PostLog("DEVICE_INFO", "MODELO", Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
    }


    public void sendBiometrics() {
        PostLog("USER_BIOMETRICS_IN", null, null);
    }


    public void closeSession() {
        editor.remove("UserToken");
        editor.apply();
        // Runs on the UI thread. The token is already removed, so a later openChat passes an empty
        // token even if the reset fails.
        runOnUiThread(() -> SeldaNoClient.Companion.getInstance().deauthenticate(new OnResetDataListener() {
            @Override
            public void dataResetSuccessFul() {
                Log.v("Closing session", "Chat session closed.");
            }

            @Override
            public void dataResetError(Exception e) {
                Log.e("Closing session", String.valueOf(e.getMessage()));
            }
        }));
    }


    public void openPhone(String uri) {
        // ACTION_DIAL only fills in the dialer with the uri, e.g. a tel: uri; ACTION_SENDTO below
        // expects a mailto: uri.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
    }


    public void openMail(String uri) {
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(uri)));
    }


    // Sends an app log of the given TIPO for the saved user, with one more entry when key is given
    private void PostLog(String tipo, String key, String value) {
        // Read on the calling thread when the log is asked for, so the log carries the user of
        // that moment even if the token changes before the task runs.
        String token = preferences.getString("UserToken", "");
        background.execute(() -> {
            // Each task rebuilds clientConfiguration's shared logMessage. The executor runs one
            // task at a time, so the entries of two logs never mix.
            clientConfiguration.CreateLogMessage(token, apiKey, "");
            clientConfiguration.AddMessageToLogMessage("TIPO", tipo);
            if (key != null)
                clientConfiguration.AddMessageToLogMessage(key, value);
            clientConfiguration.PostAppLog(clientConfiguration.logMessage);
        });
    }

}
