/*
 * Exposes methods to page script in a WebView. Most of them cast the stored context to
 * MainActivity and forward to it, so that context must be a MainActivity or the cast fails. The
 * chat, history and video actions first store the passed token under UserToken through the
 * activity's preferences editor and only then open their screen.
 */
package hna.es.hnaapp;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.json.JSONException;

public class JavaScriptInterface {
    Context mContext;

    JavaScriptInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void chatAction(String token) {
        SaveData(token);
        ((MainActivity)mContext).openChat("CHAT");
        Log.v("Openning Chat", "Openning Chat.");
    }
    @JavascriptInterface
    public void historialAction(String token) {
        SaveData(token);
        ((MainActivity)mContext).openChat("HISTORIAL");
        Log.v("Openning Historial", "Openning Historial.");
    }

    @JavascriptInterface
    public void videoAction(String token) {
        SaveData(token);
        ((MainActivity)mContext).openVideoChat();
        Log.v("Openning VideoChat", "Openning VideoChat.");
    }

    @JavascriptInterface
    public void userLogin(String token) throws JSONException {
        ((MainActivity)mContext).userLogin(token);
    }

    @JavascriptInterface
    public void deviceInfo(String token) {
        ((MainActivity)mContext).deviceInfo();
    }

    @JavascriptInterface
    public void closeSession(String token) {
        ((MainActivity)mContext).closeSession();
    }

    @JavascriptInterface
    public void sendTouch(String touchID) {
    }

    @JavascriptInterface
    public void userBiometricsIn(String token) {
        ((MainActivity)mContext).sendBiometrics();
    }

    @JavascriptInterface
    public void userFaceIn(String faceID) {
    }

    /**
     * Adds the tel: scheme so the activity receives a dial URI, e.g. "900123" becomes
     * "tel:900123".
     */
    @JavascriptInterface
    public void openPhone(String phone) {
        ((MainActivity)mContext).openPhone("tel:" + phone);
    }

    @JavascriptInterface
    public void openMail(String mail) {
        ((MainActivity)mContext).openMail("mailto:" + mail);
    }


    /**
     * Relies on the activity's editor field being initialized before any script call arrives;
     * apply writes to disk asynchronously.
     */
    private void SaveData(String data)
    {
        ((MainActivity)mContext).editor.putString("UserToken", data);
        ((MainActivity)mContext).editor.apply();
    }

}
