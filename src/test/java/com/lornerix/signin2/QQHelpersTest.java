/*
 * Exercises QQHelpers through UnityHost lines: sign-in, sign-out, the session getters and the
 * failure codes, including answers fed straight to its user-info listener. A "result -1" line
 * carries the login and user fields as extras; ANN is the case where ret is 0 and every field is
 * present.
 */
package com.lornerix.signin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.tauth.UiError;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class QQHelpersTest extends UnitySession
{
    private static final String ANN = "result -1 ret=0 openid=o1 access_token=q1 expires_in=7776000 pf=desktop"
            + " pfkey=k1 nickname=Ann city=Shenzhen gender=F is_yellow_vip=0 is_yellow_year_vip=0 yellow_vip_level=0";

    /**
     * Logging out the client from initTencent before each test keeps an earlier session from
     * answering "already connected".
     */
    @Before
    public void logOut()
    {
        QQHelpers.initTencent(null, null).logout(null);
    }

    private static String signIn(int code, String text)
    {
        return message("_QQHelpersGO.OnQQSignIn", code, text);
    }

    @Test
    public void start() throws Exception
    {
        assertTrue(run("QQHelpers.Start").endsWith("_QQHelpersGO.OnQQMessage: Start\n"));
    }

    @Test
    public void signInThroughMainActivity() throws Exception
    {
        String sent = run("QQHelpers.Start", "QQHelpers.SignIn", ANN, "QQHelpers.SignIn");
        assertTrue(sent.endsWith(signIn(0, "SignIn success") + "\n" + signIn(0, "SignIn already connected") + "\n"));
    }

    @Test
    public void signOut() throws Exception
    {
        String sent = run("QQHelpers.Start", "QQHelpers.SignIn", ANN, "QQHelpers.SignOut");
        assertTrue(sent.endsWith(message("_QQHelpersGO.OnQQSignOut", 0, "SignOut success") + "\n"));
    }

    @Test
    public void accountGettersFollowTheSession() throws Exception
    {
        run("QQHelpers.Start", "QQHelpers.SignIn", ANN);
        assertEquals("o1", QQHelpers.Instance.GetOpenId());
        assertEquals("q1", QQHelpers.Instance.GetAccessToken());
        assertEquals("Ann", QQHelpers.Instance.GetNickname());
        assertNull(QQHelpers.Instance.GetEmail());
        // After SignOut the open id is expected to be cleared, while the nickname stays until the
        // next sign-in replaces it.
        run("QQHelpers.SignOut");
        assertNull(QQHelpers.Instance.GetOpenId());
        assertEquals("Ann", QQHelpers.Instance.GetNickname());
        // Swapping the id and name in ANN signs in as a second user, and both getters are expected
        // to follow.
        run("QQHelpers.SignIn", ANN.replace("o1", "o2").replace("Ann", "Bob"));
        assertEquals("o2", QQHelpers.Instance.GetOpenId());
        assertEquals("Bob", QQHelpers.Instance.GetNickname());
    }

    @Test
    public void refusedCanceledFailedAndSignOutWhenNotSignedIn() throws Exception
    {
        // Expected order and codes: ret=100 gives 3 with the ret value, a canceled screen gives 4,
        // an error extra with a code gives 5 as "error (code)", and a login result lacking ANN's
        // other fields gives 5 with "Session is not valid". SignOut then sends a plain message,
        // because no session remains.
        String sent = run("QQHelpers.Start", "QQHelpers.SignIn", "result -1 ret=100", "QQHelpers.SignIn", "result 0",
                "QQHelpers.SignIn", "result -1 error=denied code=110", "QQHelpers.SignIn",
                "result -1 ret=0 openid=o1 access_token=q1 expires_in=7776000", "QQHelpers.SignOut");
        assertTrue(sent.endsWith(signIn(3, "SignIn resolution: 100") + "\n" + signIn(4, "SignIn canceled") + "\n"
                + signIn(5, "SignIn: denied (110)") + "\n" + signIn(5, "SignIn: Session is not valid")
                + "\n_QQHelpersGO.OnQQMessage: Cannot sign out when not signed in.\n"));

        // userInfoListener is called directly: a ret of 1002 is reported as code 3, and a UiError
        // as code 5 with its message and code.
        QQHelpers.Instance.userInfoListener.onComplete(new JSONObject("{\"ret\":1002}"));
        QQHelpers.Instance.userInfoListener.onError(new UiError(100016, "invalid access token", null));
        assertEquals(signIn(3, "SignIn resolution: 1002") + "\n" + signIn(5, "SignIn: invalid access token (100016)") + "\n", run());
    }
}
