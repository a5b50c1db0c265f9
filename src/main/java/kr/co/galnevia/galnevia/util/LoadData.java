/*
 * Fetches a URL's body as a UTF-8 string and parses text into a JSONArray. The two methods share
 * no state, so a caller fetches with getJSONData and then passes the string to convertJSON.
 */
package kr.co.galnevia.galnevia.util;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets a page's body and reads it as a JSON array.
 */
public class LoadData {

    /**
     * Connecting may take up to 3 s and each read up to 6 s. A timeout or an error status reaches
     * the caller as an IOException from getInputStream, and the connection is disconnected either
     * way.
     */
    public String getJSONData(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(6000);
        try (InputStream is = conn.getInputStream()) {
            return new String(is.readAllBytes(), "UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Returns null instead of throwing when the text is null or is not a JSON array, so callers
     * must check the result.
     */
    public JSONArray convertJSON(String s) {
        try {
            return new JSONArray(s);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
