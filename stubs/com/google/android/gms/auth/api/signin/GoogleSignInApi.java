// Stand-in for Google Play services' sign-in API: it remembers the last account signed in, as the
// device does, in place of Google's sign-in service.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi
{
    private GoogleSignInAccount mAccount;

    public Intent getSignInIntent(GoogleApiClient client)
    {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /**
     * Reads the sign-in screen's result: an account (extras id, email, displayName, idToken) is a
     * success; otherwise the status is the statusCode extra, CANCELED where there is none.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data)
    {
        if (data == null) {
            return null;
        }
        if (data.hasExtra("id")) {
            mAccount = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("email"),
                    data.getStringExtra("displayName"), data.getStringExtra("idToken"));
            return new GoogleSignInResult(mAccount, new Status(CommonStatusCodes.SUCCESS));
        }
        String code = data.getStringExtra("statusCode");
        return new GoogleSignInResult(null,
                new Status(code == null ? CommonStatusCodes.CANCELED : Integer.parseInt(code)));
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client)
    {
        return mAccount != null
                ? new OptionalPendingResult<>(new GoogleSignInResult(mAccount, new Status(CommonStatusCodes.SUCCESS)), true)
                : new OptionalPendingResult<>(new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED)), false);
    }

    public OptionalPendingResult<Status> signOut(GoogleApiClient client)
    {
        mAccount = null;
        return new OptionalPendingResult<>(new Status(CommonStatusCodes.SUCCESS), false);
    }

    public OptionalPendingResult<Status> revokeAccess(GoogleApiClient client)
    {
        int code = mAccount != null ? CommonStatusCodes.SUCCESS : CommonStatusCodes.SIGN_IN_REQUIRED;
        mAccount = null;
        return new OptionalPendingResult<>(new Status(code), false);
    }
}
