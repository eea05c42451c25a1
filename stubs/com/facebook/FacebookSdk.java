// Stand-in for the Facebook SDK, which is not served here: it keeps the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk
{
    private static Context sContext;

    public static void sdkInitialize(Context context)
    {
        sContext = context.getApplicationContext();
    }

    public static boolean isInitialized()
    {
        return sContext != null;
    }
}
