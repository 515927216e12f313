/*
 * Downloads a configuration list over HTTP with Basic authentication and posts JSON log records to
 * a second endpoint. The constructor reads the credentials and both URLs from string resources. It
 * then fetches the company's rows once into allConfigurations and replaces endpoint with the
 * production URL found in them. The version, key and token getters scan that cached array for a
 * row whose NAME matches and whose NOMCIA equals CIA. Logging keeps state: CreateLogMessage builds
 * logMessage, AddMessageToLogMessage adds to it, and PostAppLog sends it, so CreateLogMessage must
 * run first.
 */
package hna.es.hnaapp;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientConfiguration extends Activity {

    private Context context;
    /**
     * endpoint starts as the clientUrl resource and is replaced in the constructor; UserName and
     * PassWord go into every Basic auth header this class builds.
     */
    private String UserName, PassWord, endpoint, logEndpoint;
    /**
     * Rows returned by getConfigurationByCompany; that method returns an empty array on failure,
     * and the getters then return empty strings.
     */
    private JSONArray allConfigurations;
    private static final String USER_AGENT = "Mozilla/5.0";
    /**
     * Sent as the CIA request header and compared with each row's NOMCIA field.
     */
    public static final String CIA = "HNA";
    /**
     * Created by CreateLogMessage and extended by AddMessageToLogMessage; callers pass it back
     * into PostAppLog.
     */
    public JSONObject logMessage;

    public ClientConfiguration(Context context)  {
        this.context = context;
        UserName = context.getString(R.string.clientUser);
        PassWord = context.getString(R.string.clientPassword);
        endpoint = context.getString(R.string.clientUrl);
        logEndpoint = context.getString(R.string.logVideoChat);

        // The fetch uses the resource URL, after which getAppUrl swaps endpoint for the URL found
        // in the rows; if no row matches, endpoint becomes the empty string.
        if (endpoint != null) {

            try {
                allConfigurations = getConfigurationByCompany(CIA);
                endpoint = getAppUrl();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same GET as getConfigurationByCompany but without the CIA header; returns the Data array on
     * status 200, null on any other status, and an empty array on any exception, including a body
     * that has no Data.
     */
    public JSONArray getAllConfiguration() throws IOException, JSONException
    {
        JSONArray jsonArray = null;
        try
        {
            URL url = new URL(endpoint);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            // For example, user "a" and password "b" give "a:b", which becomes "Basic YTpi" with
            // NO_WRAP keeping it on one line.
            String creds = String.format("%s:%s", UserName, PassWord);
            String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

            con.setRequestProperty("Authorization", auth);
            con.setRequestMethod("GET");

            con.setRequestProperty("User-Agent", USER_AGENT);

            int responseCode = con.getResponseCode();

            if (responseCode == 200)
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String jsonString = response.toString();

                JSONObject json = new JSONObject(jsonString);
                jsonArray = json.getJSONArray("Data");
            }
            else
            {
                return null;
            }

        }
        catch (Exception e){
            Log.e(e.getMessage(), e.getMessage());
            return new JSONArray();
        }

        return jsonArray;
    }


    /**
     * Returns the response's Data array on status 200. A non-200 status or any exception yields an
     * empty array, never null, so callers can iterate the result without a null check.
     */
    public JSONArray getConfigurationByCompany(String cia) throws IOException, JSONException
    {
        JSONArray jsonArray = null;
        try
        {
            URL url = new URL(endpoint);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            String creds = String.format("%s:%s", UserName, PassWord);
            String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

            con.setRequestProperty("Authorization", auth);
            con.setRequestMethod("GET");

            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("CIA", cia);

            int responseCode = con.getResponseCode();

            if (responseCode == 200)
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String jsonString = response.toString();

                JSONObject json = new JSONObject(jsonString);
                jsonArray = json.getJSONArray("Data");
            }
            else
            {

                return new JSONArray();
            }

        }
        catch (Exception e){
            Log.e(e.getMessage(), e.getMessage());
            return new JSONArray();
        }

        return jsonArray;
    }


    public String getAppUrl()
    {
        JSONArray jsonArray = allConfigurations;
        String urlValue = "";

        try
        {
            boolean contains = jsonArray.toString().contains("NAME");

            if (contains)
            {
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    String name = jsonArray.getJSONObject(i).getString("NAME");
                    String nameCia = jsonArray.getJSONObject(i).getString("NOMCIA");
                    if (name.equals("URL_PRODUCCION") && nameCia.equals(CIA))
                    {
                        String value = jsonArray.getJSONObject(i).getString("VALUE");
                        urlValue = value;
                    }
                }
            }
            else
            {
                // Entries without names: the first value is the URL
                String value = jsonArray.getJSONObject(0).getString("VALUE");
                urlValue = value;
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return urlValue;
    }


    /**
     * Blocks on the latch until either Volley callback counts it down, then stops the queue and
     * returns the VALUE of the last row whose ID is "3", or "" when none matches or the request
     * fails.
     */
    public String getAndroidVersionAsync(Context context)
    {
        final String[] minimumVersion = {""};
        final CountDownLatch answered = new CountDownLatch(1);
        RequestQueue queue = Volley.newRequestQueue(context);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, context.getString(R.string.clientUrl), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!response.equals(null)) {
                            Log.e("Your Array Response", String.valueOf(response));
                            try {
                                // Data is read as a string and parsed again, so this works whether
                                // the server sends Data as an array or as a string holding one.
                                String data = response.getString("Data");

                                JSONArray rows = new JSONArray(data);
                                for (int i = 0; i < rows.length(); i++)
                                {
                                    JSONObject jsonObject = rows.getJSONObject(i);
                                    if (jsonObject.getString("ID").equals("3"))
                                    {
                                        minimumVersion[0] = jsonObject.getString("VALUE");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.e("Your Array Response", "Data Null");
                        }
                        // Counted down on every path, parse failures included, and the error
                        // listener does the same, so the waiting thread is always released.
                        answered.countDown();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Rest Response", error.toString());
                        answered.countDown();
                    }
                }
        ) {
            // Replaces Volley's default empty header map with the same Basic auth header that the
            // direct connections send.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String creds = String.format("%s:%s",UserName,PassWord);
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                Map<String, String>  params = new HashMap<String, String>();
                params.put("Authorization", auth);

                return params;
            }
        };
        queue.add(jsonObjectRequest);

        // The answer is delivered on the main thread, so this waits for it on another one
        try {
            answered.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        queue.stop();
        return minimumVersion[0];
    }


    /**
     * Returns the VALUE of the last VERSION_MIN_ANDROID row for CIA, or "" if there is none; a row
     * missing NAME or NOMCIA ends the scan through the caught JSONException.
     */
    public String getAndroidVersion()
    {
        JSONArray jsonArray = allConfigurations;
        String version = "";

        try
        {
            for (int i = 0; i < jsonArray.length(); i++)
            {
                String name = jsonArray.getJSONObject(i).getString("NAME");
                String nameCia = jsonArray.getJSONObject(i).getString("NOMCIA");

                if (name.equals("VERSION_MIN_ANDROID") && nameCia.equals(CIA))
                {
                    String value = jsonArray.getJSONObject(i).getString("VALUE");
                    version = value;
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return version;
    }



    public Map<String, String> getHeaders() throws AuthFailureError {
        String creds = String.format("%s:%s",UserName,PassWord);
        String auth = "Basic "+ Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
        Map<String, String>  params = new HashMap<String, String>();
        params.put("Authorization", auth);

        return params;
    }


    /**
     * Same scan as getAndroidVersion, applied to the API key row.
     */
    public String getMediquoApiKey()
    {
        JSONArray jsonArray = allConfigurations;
        String mediquoKey = "";

        try
        {
            for (int i = 0; i < jsonArray.length(); i++)
            {
                String name = jsonArray.getJSONObject(i).getString("NAME");
                String nameCia = jsonArray.getJSONObject(i).getString("NOMCIA");

                if (name.equals("MEDIQUO_APIKEY") && nameCia.equals(CIA))
                {
                    String value = jsonArray.getJSONObject(i).getString("VALUE");
                    mediquoKey = value;
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return mediquoKey;
    }


    /**
     * Same scan as getAndroidVersion, applied to the token row.
     */
    public String getMediquoToken()
    {
        JSONArray jsonArray = allConfigurations;
        String mediquoToken = "";

        try
        {
            for (int i = 0; i < jsonArray.length(); i++)
            {
                String name = jsonArray.getJSONObject(i).getString("NAME");
                String nameCia = jsonArray.getJSONObject(i).getString("NOMCIA");

                if (name.equals("MEDIQUO_TOKEN") && nameCia.equals(CIA))
                {
                    String value = jsonArray.getJSONObject(i).getString("VALUE");
                    mediquoToken = value;
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return mediquoToken;
    }


    /**
     * logVideoChat must be an https URL, since the connection is cast to HttpsURLConnection. A
     * status of 400 or more makes getInputStream throw an IOException, which is caught and
     * printed. The body uses the platform default charset, which is UTF-8 on Android.
     */
    public void PostAppLog(JSONObject logMessage)
    {
        try
        {
            HttpsURLConnection connection;

            URL url = new URL(logEndpoint);
            connection = (HttpsURLConnection)url.openConnection();

            connection.setRequestMethod("POST");

            String creds = String.format("%s:%s",UserName,PassWord);
            String auth = "Basic "+ Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
            connection.setRequestProperty ("Authorization", auth);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            connection.setDoOutput(true);

            String message = logMessage.toString();
            OutputStream os = connection.getOutputStream();
            byte[] input = message.getBytes();
            os.write(input);
            os.close();

            int responseCode = connection.getResponseCode();

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            StringBuilder response = new StringBuilder();
            while ((line = in.readLine()) != null)
            {
                response.append(line + "\n");
            }
            Log.e("Server Response: ", response.toString());

            if (responseCode == HttpsURLConnection.HTTP_OK) {

                InputStream responseStream = connection.getInputStream();
                JsonReader jsonReader = new JsonReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8));

            } else {

                Log.e("Server Response: " + responseCode, response.toString());
            }
            in.close();
            connection.disconnect();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Replaces any earlier logMessage. DATOS holds the three tokens as a nested JSON string rather
     * than an object, e.g. "{\"ApiKey\":\"k\",...}". A null argument leaves its key out, because
     * JSONObject.put with null removes the mapping.
     */
    public void CreateLogMessage(String userToken, String apiKey, String firebaseToken)
    {
        logMessage=new JSONObject();
        try {
            logMessage.put("IDAPPLICATION", "HNAAPP");
            logMessage.put("IDENTIFICADOR", userToken);
            logMessage.put("DISPOSITIVO", "ANDROID");

            JSONObject jsonData=new JSONObject();
            jsonData.put("ApiKey", apiKey);
            jsonData.put("UserToken", userToken);
            jsonData.put("FirebaseToken", firebaseToken);

            logMessage.put("DATOS", jsonData.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Overwrites an existing key, so setting TIPO twice keeps only the last value; logMessage must
     * already exist or this throws NullPointerException.
     */
    public void AddMessageToLogMessage(String key, String value)
    {
        try {
            logMessage.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
