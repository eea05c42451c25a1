/*
 * Checks that launching MainActivity leaves the Facebook SDK initialised, and that a QQ client
 * made through initTencent takes its app id from the string resource connect_qq_app_id.
 */
package com.lornerix.signin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;

import org.junit.Test;

public class MainActivityTest extends UnitySession
{
    @Test
    public void launchMakesQQClientFromStringsAndInitialisesFacebook()
    {
        assertEquals(UnityHost.activity.getString(R.string.connect_qq_app_id),
                QQHelpers.initTencent("other", UnityHost.activity).getAppId());
        assertTrue(FacebookSdk.isInitialized());
    }
}
