package com.lornerix.signin2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the helpers share: the JSON text that Unity is sent.
 */
public class Shared
{
    /**
     * The JSON object text {"code":code,"message":message}.
     */
    public static String jsonMessage(int code, String message)
    {
        try {
            return new JSONObject().put("code", code).put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
