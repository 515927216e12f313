/*
 * Reads the token, API key, messaging token and entry mode from the launch extras, builds a log
 * message from them and signs the user into the chat client. When the entry mode is HISTORIAL, the
 * medical history screen opens before authentication starts. Each authentication callback tags the
 * shared log message with a TIPO value and posts it through ClientConfiguration.
 */
package hna.es.hnaapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.seldano.chat.SeldaNoClient;
import com.seldano.chat.views.ProfessionalList;
import com.seldano.mdsecure.sharedpref.OnResetDataListener;

//Activity showing the SeldaNo chat or medical history
public class SeldaNoChat extends AppCompatActivity {

    private String userToken = "";
    private String apiKey = "";
    private String firebaseToken = "";
    private String entrada = "";
    private ClientConfiguration clientConfiguration;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mediquo_chat);

        // getExtras returns null when the intent carries no extras, and entrada must be non-null
        // for the equals check below, so the launcher must supply these values.
        Bundle extras = getIntent().getExtras();
        userToken = extras.getString("token");
        apiKey = extras.getString("apiKey");
        firebaseToken = extras.getString("FirebaseToken");
        entrada = extras.getString("entrada");

        // Constructing this runs its configuration download on the current thread before
        // returning.
        clientConfiguration = new ClientConfiguration(this);

        clientConfiguration.CreateLogMessage(userToken, apiKey, firebaseToken);

        ProfessionalList professionalList = findViewById(R.id.professional_list);
        professionalList.setProfessionalListListener(new ProfessionalListListener());

        if (this.entrada.equals("HISTORIAL"))
            SeldaNoClient.Companion.getInstance().openMedicalHistory(this);


        SeldaNoClient.Companion.getInstance().authenticate(userToken, new SeldaNoClient.AuthenticationListener() {
            @Override
            public void onAuthenticated() {
                clientConfiguration.AddMessageToLogMessage("TIPO", "INIT_CHAT");
                clientConfiguration.PostAppLog(clientConfiguration.logMessage);
            }

            @Override
            public void onAuthenticationError(Throwable throwable) {
                clientConfiguration.AddMessageToLogMessage("TIPO", "INIT_CHAT_FAILED");
                clientConfiguration.PostAppLog(clientConfiguration.logMessage);
            }
        });
    }

    private void InitializeMediquoSession() {
        SeldaNoClient.Companion.getInstance().deauthenticate(new OnResetDataListener() {
            @Override
            public void dataResetSuccessFul() {

            }

            @Override
            public void dataResetError(Exception e) {

            }
        });
    }


    /**
     * The list callbacks do nothing, and onProfessionalClick returns true for every click.
     */
    private class ProfessionalListListener implements ProfessionalList.ProfessionalListListener {

        @Override
        public void onUnreadMessageCountChange(long unreadMessages) {

        }

        @Override
        public boolean onProfessionalClick(long id, String name, boolean enabledVideo, boolean enabledPhone) {
            return true;
        }

        @Override
        public void onListLoaded() {

        }

    }

}
