/*
 * Robolectric tests of ClientConfiguration against the configuration stub. Each test resets the
 * stub and may replace its rows through the admin PUT. It then builds a fresh ClientConfiguration
 * and checks what the getters answer. Missing settings, no rows and a failing server all come back
 * as empty strings rather than nulls or exceptions.
 */
package hna.es.hnaapp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// ClientConfiguration's reads of the company's configuration, as the stub serves it
@RunWith(RobolectricTestRunner.class)
public class ClientConfigurationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetStub() throws Exception {
        Stubs.reset();
    }

    @Test
    public void namedRowsOfTheCompanyGiveEachSetting() {
        ClientConfiguration configuration = new ClientConfiguration(context);
        assertEquals("http://127.0.0.1:8480/app/index.html", configuration.getAppUrl());
        assertEquals("2.0.40", configuration.getAndroidVersion());
        assertEquals("hna-api-key", configuration.getMediquoApiKey());
        assertEquals("hna-mediquo-token", configuration.getMediquoToken());
    }

    @Test
    public void unnamedRowsGiveTheFirstValueAsAppUrl() throws Exception {
        // These rows have only ID, NOMCIA and VALUE. The first VALUE becomes the app URL, and the
        // api key row's VALUE is not picked up, so the key reads as empty.
        Stubs.call("PUT", Stubs.ADMIN + "configuration", "[{\"ID\":\"1\",\"NOMCIA\":\"HNA\",\"VALUE\":\"http://127.0.0.1:8480/app/first.html\"},"
                + "{\"ID\":\"4\",\"NOMCIA\":\"HNA\",\"VALUE\":\"hna-api-key\"}]");
        ClientConfiguration configuration = new ClientConfiguration(context);
        assertEquals("http://127.0.0.1:8480/app/first.html", configuration.getAppUrl());
        assertEquals("", configuration.getMediquoApiKey());
    }

    @Test
    public void noRowsOrAFailingServerGiveNoAppUrl() throws Exception {
        Stubs.call("PUT", Stubs.ADMIN + "configuration", "[]");
        ClientConfiguration configuration = new ClientConfiguration(context);
        assertEquals("", configuration.getAppUrl());
        assertEquals("", configuration.getAndroidVersion());
        // Rows the stub can't filter: it answers 500
        Stubs.call("PUT", Stubs.ADMIN + "configuration", "{}");
        configuration = new ClientConfiguration(context);
        assertEquals("", configuration.getAppUrl());
        assertEquals("", configuration.getMediquoApiKey());
    }

    @Test
    public void headersCarryTheBasicCredentials() throws Exception {
        String auth = new ClientConfiguration(context).getHeaders().get("Authorization");
        // The header is "Basic " followed by the Base64 of user:password, so decoding the rest
        // gives back the app's credentials.
        assertEquals("Basic ", auth.substring(0, 6));
        assertEquals("hnaapp:hnaapp-secret", new String(Base64.decode(auth.substring(6), Base64.DEFAULT)));
    }

    @Test
    public void androidVersionAsyncAnswersTheMinimumVersionOnceTheConfigurationArrives() throws Exception {
        ClientConfiguration configuration = new ClientConfiguration(context);
        // The stub answers the configuration's rows to the app's credentials alone
        FutureTask<String> version = new FutureTask<>(() -> configuration.getAndroidVersionAsync(context));
        new Thread(version).start();
        assertEquals("2.0.40", Stubs.await(() -> version.isDone() ? version.get() : null));
    }
}
