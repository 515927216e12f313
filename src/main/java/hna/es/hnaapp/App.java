/*
 * Application subclass whose startup only runs the default platform initialization.
 */
package hna.es.hnaapp;

import android.app.Application;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
