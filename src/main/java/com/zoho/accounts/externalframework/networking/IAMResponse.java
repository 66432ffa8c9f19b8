/*
 * Holds the raw body bytes and headers of one reply and decodes them on demand as text or JSON.
 */
package com.zoho.accounts.externalframework.networking;

import com.zoho.accounts.externalframework.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class IAMResponse {

    private byte[] data;
    private Map<String, String> header;

    IAMResponse(byte[] data, Map<String, String> header) {
        this.data = data;
        this.header = header;
    }

    public byte[] getData() {
        return data;
    }

    public String getStringResponse() {
        // Decodes with the platform default charset on each call.
        return new String(data);
    }

    public JSONObject getJsonResponse() {
        try {
            return new JSONObject(getStringResponse());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.networkLog("Invalid json " + e.getMessage());
            // Invalid JSON yields an empty object, so callers cannot tell it apart from a reply of
            // {}.
            return new JSONObject();
        }
    }

    public Map<String, String> getHeader() {
        return header;
    }
}
