/*
 * Drives FacebookHelpers through the lines that UnityHost understands, and checks the messages
 * sent back to Unity and the account getters. A "result -1 ..." line finishes the pending login
 * screen with code -1 (Activity.RESULT_OK) and the given extras, while "result 0" finishes it as
 * RESULT_CANCELED.
 */
package com.lornerix.signin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.login.LoginManager;

import org.junit.Before;
import org.junit.Test;

public class FacebookHelpersTest extends UnitySession
{
    private static final String ANN = "result -1 access_token=f1 user_id=u1 name=Ann";

    /**
     * Logging out before each test keeps a session left by an earlier test from making SignIn
     * answer "already connected".
     */
    @Before
    public void logOut()
    {
        LoginManager.getInstance().logOut();
    }

    private static String signIn(int code, String text)
    {
        return message("_FacebookHelpersGO.OnFacebookSignIn", code, text);
    }

    @Test
    public void start() throws Exception
    {
        assertEquals("_FacebookHelpersGO.OnFacebookMessage: Start\n", run("FacebookHelpers.Start"));
    }

    @Test
    public void signIn() throws Exception
    {
        // The second SignIn has no result line after it, yet it is expected to answer at once with
        // code 0 and "already connected".
        String sent = run("FacebookHelpers.Start", "FacebookHelpers.SignIn", ANN, "FacebookHelpers.SignIn");
        assertTrue(sent.endsWith(signIn(0, "SignIn success") + "\n" + signIn(0, "SignIn already connected") + "\n"));
    }

    @Test
    public void signOut() throws Exception
    {
        String sent = run("FacebookHelpers.Start", "FacebookHelpers.SignIn", ANN, "FacebookHelpers.SignOut");
        assertTrue(sent.endsWith(message("_FacebookHelpersGO.OnFacebookSignOut", 0, "SignOut success") + "\n"));
    }

    @Test
    public void accountGettersFollowTheSignedInUser() throws Exception
    {
        run("FacebookHelpers.Start");
        assertNull(FacebookHelpers.Instance.GetOpenId());
        run("FacebookHelpers.SignIn", ANN);
        assertEquals("u1", FacebookHelpers.Instance.GetOpenId());
        assertEquals("f1", FacebookHelpers.Instance.GetAccessToken());
        assertEquals("Ann", FacebookHelpers.Instance.GetNickname());
        // The ANN result carries no email extra, and GetEmail is expected to stay null.
        assertNull(FacebookHelpers.Instance.GetEmail());
        run("FacebookHelpers.SignOut", "FacebookHelpers.SignIn", "result -1 access_token=f2 user_id=u2 name=Bob");
        assertEquals("u2", FacebookHelpers.Instance.GetOpenId());
        assertEquals("Bob", FacebookHelpers.Instance.GetNickname());
    }

    @Test
    public void cancelErrorAndSignOutWhenNotSignedIn() throws Exception
    {
        // Expected codes: a canceled screen gives 4, an error extra gives 5 with the error text as
        // the message, and SignOut with no session sends a plain message instead of an
        // OnFacebookSignOut result.
        String sent = run("FacebookHelpers.Start", "FacebookHelpers.SignIn", "result 0",
                "FacebookHelpers.SignIn", "result -1 error=offline", "FacebookHelpers.SignOut");
        assertTrue(sent.endsWith(signIn(4, "SignIn canceled") + "\n" + signIn(5, "offline") + "\n"
                + "_FacebookHelpersGO.OnFacebookMessage: Cannot sign out when not signed in.\n"));
    }
}
