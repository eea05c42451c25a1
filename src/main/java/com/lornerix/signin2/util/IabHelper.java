/*
 * Wraps Google Play's in-app billing service (API version 3, "inapp" items) for one context.
 * startSetup binds the service, and the other calls use the interface it stores in mService. Query
 * and consume calls make their blocking service calls on a private HandlerThread and post each
 * answer back through a main-looper Handler. launchPurchaseFlow asks for the buy intent on the
 * caller's thread, and handleActivityResult answers it later, matched by the stored request code
 * and listener. dispose unbinds the service and stops the worker.
 */
package com.lornerix.signin2.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service, API version 3, for "inapp" items. Service calls
 * of the async methods run on a worker thread, and their listeners are answered on the main
 * thread.
 */
public class IabHelper
{
    /**
     * Codes 0 and 3 are service response codes; the negative codes are made by this class when a
     * call fails around the service's answer.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_NOT_SET_UP = -1008;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, List<Purchase> purchases);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    /**
     * Answers to listeners are posted here, so they run on the main thread whichever thread did
     * the work.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs the posted service calls in posting order, so a consume posted after
     * a query runs after it.
     */
    private final HandlerThread mWorker = new HandlerThread("IabHelper");
    private final Handler mWorkHandler;
    /**
     * Set when the service connects and cleared on disconnect or dispose; launchPurchaseFlow
     * treats null as not set up.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * The request code and listener of the one purchase flow in progress; a second launch replaces
     * both, and handleActivityResult clears the listener so each flow is answered at most once.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context)
    {
        mContext = context;
        // The thread must be started before getLooper, which returns null for a thread that has
        // not started.
        mWorker.start();
        mWorkHandler = new Handler(mWorker.getLooper());
    }

    /**
     * Binds Play's billing service and checks that it supports in-app items.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        mServiceConn = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // Service callbacks arrive on the main thread, so the blocking isBillingSupported
                // call is handed to the worker instead of running there.
                mService = IInAppBillingService.Stub.asInterface(service);
                final String packageName = mContext.getPackageName();
                mWorkHandler.post(() -> {
                    IabResult result;
                    try {
                        int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                        // Response 0 gives "Setup successful."; any other service code, such as 3,
                        // is passed through unchanged as a failure.
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Setup successful." : "Error checking for billing v3 support.");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                    }
                    // result is assigned in two branches, so it is copied into a final local that
                    // the posted lambda can capture.
                    final IabResult answer = result;
                    mMainHandler.post(() -> listener.onIabSetupFinished(answer));
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Only the interface is dropped and the binding stays, so a reconnect calls
                // onServiceConnected again, which repeats the support check and answers the
                // listener again.
                mService = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When binding fails no callback will come, so the listener is answered at once on the
        // caller's thread, and the connection is dropped so dispose does not unbind it.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Answers the in-app items the user owns.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
    {
        final String packageName = mContext.getPackageName();
        mWorkHandler.post(() -> {
            IabResult result;
            List<Purchase> purchases = new ArrayList<>();
            try {
                // The null continuation token asks for the first page of owned items.
                Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
                int response = owned.getInt(RESPONSE_CODE);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    // The two lists are paired by index: the purchase at i is built from data
                    // entry i and signature entry i.
                    List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    for (int i = 0; i < data.size(); i++) {
                        // Purchase throws JSONException when an entry is not JSON or lacks
                        // purchaseToken, which turns the whole query into IABHELPER_BAD_RESPONSE.
                        purchases.add(new Purchase(data.get(i), signatures.get(i)));
                    }
                    result = new IabResult(response, "Inventory refresh successful.");
                } else {
                    result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
            }
            final IabResult answer = result;
            // The listener always gets a list, never null; it is empty unless parsing failed part
            // way through.
            mMainHandler.post(() -> listener.onQueryInventoryFinished(answer, purchases));
        });
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
    {
        // Wraps one purchase in a one-element list so both overloads share the same worker task.
        consumeAsync(Collections.singletonList(purchase), listener);
    }

    /**
     * Consumes each purchase in turn; the listener, if any, is answered for each.
     */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeFinishedListener listener)
    {
        final String packageName = mContext.getPackageName();
        // The whole list is consumed in one worker task, in list order; each result is posted
        // separately, so the listener hears of the purchases in that same order.
        mWorkHandler.post(() -> {
            for (final Purchase purchase : purchases) {
                IabResult result;
                try {
                    // Consuming goes by the token that Purchase read from the purchaseToken field.
                    int response = mService.consumePurchase(API_VERSION, packageName, purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku." : "Error consuming sku.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                final IabResult answer = result;
                // A null listener is allowed: the purchases are still consumed and nothing is
                // posted.
                if (listener != null) {
                    mMainHandler.post(() -> listener.onConsumeFinished(purchase, answer));
                }
            }
        });
    }

    /**
     * Asks Play for the buy intent and starts its purchase screen from the activity; the result
     * must be handed to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
    {
        // Unlike the async calls, this checks the connection first and answers synchronously with
        // IABHELPER_NOT_SET_UP before setup, after a disconnect or after dispose.
        if (mService == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up."), null);
            return;
        }
        try {
            // getBuyIntent runs on the caller's thread, so each failure below is answered before
            // this method returns.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The request code and listener are stored before the screen starts, so
            // handleActivityResult can match the result whenever it arrives.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The listener was stored just above, so it is cleared again; otherwise a later result
            // with the same request code would answer it a second time.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Turns the purchase screen's result into a purchase or a failure for the purchase listener.
     * Returns whether the result was the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results for other request codes, or when no flow is waiting, are left to the caller by
        // returning false.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before answering, so a repeated result is ignored and the listener can start a
        // new flow from its callback.
        mPurchaseListener = null;

        // A missing intent or a missing RESPONSE_CODE extra counts as 0, so the outcome then rests
        // on resultCode and the two extras.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Cancellation wins over any response code: RESULT_CANCELED gives "User canceled.
        // (response: -1005)" even when data carries an error code. With RESULT_OK and a
        // RESPONSE_CODE of 7, the 7 is passed through as the failure.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (purchaseData == null || signature == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                    "IAB returned null purchase data or signature."), null);
        } else {
            // Purchase parses the JSON for its token, so malformed data becomes
            // IABHELPER_BAD_RESPONSE instead of an exception.
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(purchaseData, signature));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    /**
     * Unbinds the billing service and stops the worker thread.
     */
    public void dispose()
    {
        // The connection is non-null only after a bind that succeeded, so each bind is unbound at
        // most once.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
        // quitSafely stops the worker once the tasks already due have run; later posts to
        // mWorkHandler are not run.
        mWorker.quitSafely();
    }
}
