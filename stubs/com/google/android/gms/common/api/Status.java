// Stand-in for Google Play services' status. The stand-in service offers no resolutions.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class Status
{
    private final int mStatusCode;

    public Status(int statusCode)
    {
        mStatusCode = statusCode;
    }

    /**
     * Only 0 succeeds here; Play services also counts negative codes as success.
     */
    public boolean isSuccess() { return mStatusCode == CommonStatusCodes.SUCCESS; }

    public int getStatusCode() { return mStatusCode; }

    public PendingIntent getResolution() { return null; }

    public boolean hasResolution() { return false; }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
        throw new IntentSender.SendIntentException("no resolution");
    }
}
