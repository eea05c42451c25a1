/*
 * Holds one purchase as the purchase-data JSON text, kept exactly as received, together with its
 * signature and the purchaseToken read from that JSON at construction.
 */
package com.lornerix.signin2.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, made from Google Play's purchase data JSON and its signature.
 */
public class Purchase
{
    private final String mOriginalJson;
    private final String mSignature;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // getString throws JSONException when the text is not a JSON object or has no
        // purchaseToken, so every Purchase that is built has a token.
        mToken = new JSONObject(jsonPurchaseInfo).getString("purchaseToken");
    }

    public String getOriginalJson()
    {
        return mOriginalJson;
    }

    public String getSignature()
    {
        return mSignature;
    }

    public String getToken()
    {
        return mToken;
    }

    @Override
    public String toString()
    {
        return "Purchase: " + mOriginalJson;
    }
}
