// Stand-in for Google Play services' pending result: one that is done is there at once; the
// callback is answered later, on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class OptionalPendingResult<R>
{
    private final R mResult;
    private final boolean mDone;

    public OptionalPendingResult(R result, boolean done)
    {
        mResult = result;
        mDone = done;
    }

    public boolean isDone() { return mDone; }

    public R get() { return mResult; }

    public void setResultCallback(final ResultCallback<R> callback)
    {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(mResult));
    }
}
