/*
 * Each getter returns a fixed string literal; nothing is computed or stored.
 */
package hna.es.hnaapp;

public class GenerationIds {
    public String getApiKey() {
        return "YOUR_API_KEY";
    }

    public String getUserToken() {
        return "YOUR_USER_TOKEN";
    }
}
