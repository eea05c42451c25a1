/*
 * Tests the purchase path of GoogleHelpers against the billing service that UnityHost binds:
 * consuming owned items at Start, a refused buy intent, a completed purchase and a canceled one.
 * Purchase screens are finished by hand through Robolectric's shadow activity, and the billing
 * object is queried directly to see what is still owned.
 */
package com.lornerix.signin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

public class GooglePayTest extends UnitySession
{
    private static String pay(int code, String text)
    {
        return message("_GoogleHelpersGO.OnGooglePay", code, text);
    }

    /**
     * Reads owned items straight from the bound billing object, bypassing the helper, so a test
     * can see whether consumption happened.
     */
    private static List<String> owned() throws Exception
    {
        return UnityHost.billing.getPurchases(3, "com.lornerix.signin2", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    /**
     * The purchase screen that Pay opened, finished with the stand-in's result.
     */
    private static void finishPurchase(int resultCode)
    {
        ShadowActivity activity = shadowOf(UnityHost.activity);
        // The started screen's intent carries the purchase data and signature as extras, and
        // copying them into the result data hands them to handleActivityResult.
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The request code is taken from the last startIntentSenderForResult, so it matches the
        // code that launchPurchaseFlow stored.
        activity.callOnActivityResult(activity.getLastIntentSenderRequest().requestCode, resultCode,
                new Intent().putExtras(screen));
        // settle lets the work the result starts finish before the test reads messages or
        // ownership.
        UnityHost.settle();
    }

    @Test
    public void startConsumesOwnedPurchases() throws Exception
    {
        UnityHost.billing.setSelling(true);
        UnityHost.billing.getBuyIntent(3, "com.lornerix.signin2", "gems", "inapp", "payload");
        // The test expects the buy intent alone to make the item owned, and Start to consume it.
        assertEquals(1, owned().size());
        run("GoogleHelpers.Start");
        assertTrue(owned().isEmpty());
    }

    @Test
    public void payOnUnpaidServiceFails() throws Exception
    {
        String sent = run("GoogleHelpers.Start", "GoogleHelpers.PayTest", "GoogleHelpers.GetPurchaseData",
                "GoogleHelpers.GetSignature");
        // Without setSelling, the service answers the buy intent with 1, which reaches Unity
        // inside a code 9 message; both getters then print nothing after "=".
        assertTrue(sent.contains(pay(9, "Error purchasing: IabResult: Unable to buy item (response: 1)")));
        assertTrue(sent.endsWith("GoogleHelpers.GetPurchaseData = \nGoogleHelpers.GetSignature = \n"));
    }

    @Test
    public void paySellsThroughMainActivity() throws Exception
    {
        UnityHost.billing.setSelling(true);
        run("GoogleHelpers.Start", "GoogleHelpers.Pay gems");
        // peek leaves the intent queued for finishPurchase, which takes it with
        // getNextStartedActivity.
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        finishPurchase(Activity.RESULT_OK);
        assertEquals(pay(0, "Pay success") + "\n", run());
        assertEquals(screen.getStringExtra("INAPP_PURCHASE_DATA"), GoogleHelpers.Instance.GetPurchaseData());
        assertTrue(GoogleHelpers.Instance.GetPurchaseData().contains("\"productId\":\"gems\""));
        assertEquals(screen.getStringExtra("INAPP_DATA_SIGNATURE"), GoogleHelpers.Instance.GetSignature());
        // A successful Pay also leaves the bought item consumed.
        assertTrue(owned().isEmpty());
    }

    @Test
    public void canceledScreenAndDestroyedHelperFail() throws Exception
    {
        UnityHost.billing.setSelling(true);
        run("GoogleHelpers.Start", "GoogleHelpers.Pay gems");
        finishPurchase(Activity.RESULT_CANCELED);
        // A canceled screen becomes -1005 inside the same code 9 message.
        assertEquals(pay(9, "Error purchasing: IabResult: User canceled. (response: -1005)") + "\n", run());

        // Once the fragment is removed, Pay is expected to find the billing helper not set up.
        UnityHost.activity.getFragmentManager().beginTransaction().remove(GoogleHelpers.Instance).commitNow();
        assertEquals(pay(9, "Error purchasing: IAB helper is not set up.") + "\n", run("GoogleHelpers.Pay gems"));
    }
}
