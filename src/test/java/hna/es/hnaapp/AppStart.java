/*
 * Starts MainActivity under Robolectric and waits up to twenty seconds for its WebView to be given
 * a URL. It then fetches that page over HTTP and prints its visible text.
 */
package hna.es.hnaapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The program's start (README): launches MainActivity against the servers of stubs/ and prints what
 * its WebView shows. Run with -Dtest=AppStart; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        long end = System.currentTimeMillis() + 20000;
        // Each pass idles the main looper so the start's posted work can load the URL. The sleep
        // gives background threads time to answer. After the deadline, url may still be null, and
        // then no page is fetched.
        while (shadowOf(webView).getLastLoadedUrl() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("MainActivity started; its WebView loads " + url);
        if (url != null) {
            try (InputStream in = new URL(url).openStream()) {
                String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Script blocks are removed first, across lines, then any remaining tags, then
                // runs of whitespace collapse to one space.
                System.out.println("The page shows: " + page.replaceAll("(?s)<script.*?</script>", " ")
                        .replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
            }
        }
    }
}
