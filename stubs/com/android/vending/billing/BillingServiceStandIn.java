// Stand-in for Google Play's in-app billing service, which can't be had here. It answers unpaid:
// getBuyIntent refuses (user canceled) until a test's own call sets it to sell. Then a purchase
// stays owned until it is consumed, and a Base64 SHA-256 digest of its data stands for Play's
// signature.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingServiceStandIn extends IInAppBillingService.Stub
{
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_NOT_OWNED = 8;
    private final Context mContext;
    private final Map<String, String> mOwned = new LinkedHashMap<>();
    private boolean mSelling;

    public BillingServiceStandIn(Context context)
    {
        mContext = context;
    }

    public synchronized void setSelling(boolean selling)
    {
        mSelling = selling;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        // Only API version 3 with type inapp is supported here; Play also reports subscriptions as
        // supported where it offers them.
        return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", OK);
        // Type and continuation token are ignored and no INAPP_PURCHASE_ITEM_LIST is given, unlike
        // Play.
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mOwned.values()));
        ArrayList<String> signatures = new ArrayList<>();
        for (String data : mOwned.values()) {
            signatures.add(sign(data));
        }
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle bundle = new Bundle();
        if (!mSelling) {
            bundle.putInt("RESPONSE_CODE", USER_CANCELED);
            return bundle;
        }
        String token = UUID.randomUUID().toString();
        String data;
        try {
            data = new JSONObject().put("orderId", "GPA." + token).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("developerPayload", developerPayload)
                    .put("purchaseToken", token).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // The purchase is owned before any screen runs, and a product still owned is sold again,
        // where Play answers ITEM_ALREADY_OWNED.
        mOwned.put(token, data);
        // The purchase screen's result carries these extras back.
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data));
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static String sign(String data)
    {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
