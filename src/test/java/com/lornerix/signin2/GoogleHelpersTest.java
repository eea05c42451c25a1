/*
 * Checks GoogleHelpers as Unity would use it: Start attaching the helper as a fragment,
 * interactive and silent sign-in, sign-out, access revocation, the account getters, and the code
 * that each failure reaches Unity with. Sign-in results are fed as UnityHost "result" lines whose
 * extras name the account's fields.
 */
package com.lornerix.signin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;

import org.junit.Before;
import org.junit.Test;

public class GoogleHelpersTest extends UnitySession
{
    private static final String ANN = "result -1 id=g1 email=ann@example.org displayName=Ann idToken=t1";

    /**
     * Signing out before each test clears any account a previous test left, which SilentSignIn
     * would otherwise pick up.
     */
    @Before
    public void forgetAccount()
    {
        Auth.GoogleSignInApi.signOut(null);
    }

    private static String signIn(int code, String text)
    {
        return message("_GoogleHelpersGO.OnGoogleSignIn", code, text);
    }

    @Test
    public void startAddsFragmentAndBuildsClient() throws Exception
    {
        String sent = run("GoogleHelpers.Start");
        assertEquals("_GoogleHelpersGO.OnGoogleMessage: registerCallbacks success\n"
                + "_GoogleHelpersGO.OnGoogleMessage: Start\n", sent);
        // Start is expected to register the very object held in Instance under GoogleHelpers.TAG.
        assertSame(GoogleHelpers.Instance, UnityHost.activity.getFragmentManager().findFragmentByTag(GoogleHelpers.TAG));
    }

    @Test
    public void signIn() throws Exception
    {
        String sent = run("GoogleHelpers.Start", "GoogleHelpers.SignIn", ANN, "GoogleHelpers.SignIn");
        assertTrue(sent.contains(signIn(0, "SignIn success")));
        assertTrue(sent.endsWith(signIn(0, "SignIn already connected") + "\n"));
    }

    @Test
    public void silentSignInUsesRememberedAccountElseOpensSignIn() throws Exception
    {
        // With no remembered account, SilentSignIn falls back to the sign-in screen, which stays
        // pending.
        run("GoogleHelpers.Start", "GoogleHelpers.SilentSignIn");
        assertNotNull(shadowOf(UnityHost.activity).peekNextStartedActivityForResult());

        // ANN first finishes that pending screen, so the account is remembered; the second Start
        // and SilentSignIn then sign in from it without opening another screen.
        String sent = run(ANN, "GoogleHelpers.Start", "GoogleHelpers.SilentSignIn");
        assertTrue(sent.endsWith("Got cached sign-in\n_GoogleHelpersGO.OnGoogleMessage: registerCallbacks success\n"
                + "_GoogleHelpersGO.OnGoogleMessage: onConnected: \n"
                + signIn(0, "SignIn success") + "\n"));
        assertNull(shadowOf(UnityHost.activity).peekNextStartedActivityForResult());
    }

    @Test
    public void signOut() throws Exception
    {
        String sent = run("GoogleHelpers.Start", "GoogleHelpers.SignIn", ANN, "GoogleHelpers.SignOut");
        assertTrue(sent.endsWith(message("_GoogleHelpersGO.OnGoogleSignOut", 0, "SignOut success") + "\n"));
    }

    @Test
    public void revokeAccess() throws Exception
    {
        String sent = run("GoogleHelpers.Start", "GoogleHelpers.SignIn", ANN, "GoogleHelpers.RevokeAccess");
        assertTrue(sent.endsWith(message("_GoogleHelpersGO.OnGoogleAccessRevoked", 0, "RevokeAccess success") + "\n"));
        // After revoking, a new SignIn goes through the screen and succeeds again instead of
        // answering "already connected".
        assertTrue(run("GoogleHelpers.SignIn", ANN).endsWith(signIn(0, "SignIn success") + "\n"));
    }

    @Test
    public void accountGettersFollowTheSignedInAccount() throws Exception
    {
        run("GoogleHelpers.Start");
        // Before any sign-in there is no account, so GetOpenId is null.
        assertNull(GoogleHelpers.Instance.GetOpenId());
        run("GoogleHelpers.SignIn", ANN);
        assertEquals("g1", GoogleHelpers.Instance.GetOpenId());
        assertEquals("t1", GoogleHelpers.Instance.GetAccessToken());
        assertEquals("Ann", GoogleHelpers.Instance.GetNickname());
        assertEquals("ann@example.org", GoogleHelpers.Instance.GetEmail());
        // Signing out and in again as a second account must switch every getter to the new values.
        run("GoogleHelpers.SignOut", "GoogleHelpers.SignIn", "result -1 id=g2 email=bob@example.org displayName=Bob idToken=t2");
        assertEquals("g2", GoogleHelpers.Instance.GetOpenId());
        assertEquals("Bob", GoogleHelpers.Instance.GetNickname());
    }

    @Test
    public void failuresReachUnityWithTheirCodes() throws Exception
    {
        // Expected codes per failure: 4 for a canceled screen, 5 for a failed result with the
        // status name and number, 6 for SignOut when not signed in, and 7 for RevokeAccess with
        // the status it got.
        String sent = run("GoogleHelpers.Start", "GoogleHelpers.SignIn", "result 0",
                "GoogleHelpers.SignIn", "result 0 statusCode=8", "GoogleHelpers.SignOut", "GoogleHelpers.RevokeAccess");
        assertTrue(sent.contains(signIn(4, "SignIn canceled")));
        assertTrue(sent.contains(signIn(5, "SignIn: INTERNAL_ERROR (8)")));
        assertTrue(sent.contains(message("_GoogleHelpersGO.OnGoogleSignOut", 6, "SignOut: not signed in.")));
        assertTrue(sent.contains(message("_GoogleHelpersGO.OnGoogleAccessRevoked", 7, "RevokeAccess: SIGN_IN_REQUIRED (4)")));

        // onConnectionFailed is called directly; its message goes to OnGoogleSignIn with code 2,
        // and run with no lines is expected to return that message alone.
        GoogleHelpers.Instance.onConnectionFailed(new ConnectionResult(8));
        assertEquals(signIn(2, "onConnectionFailed: INTERNAL_ERROR (8)") + "\n", run());
    }
}
