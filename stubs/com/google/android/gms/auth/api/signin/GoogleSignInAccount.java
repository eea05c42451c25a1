// Stand-in for Google Play services' signed-in account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount
{
    /**
     * The real account also holds photo, names and scopes.
     */
    private final String mId, mEmail, mDisplayName, mIdToken;

    GoogleSignInAccount(String id, String email, String displayName, String idToken)
    {
        mId = id;
        mEmail = email;
        mDisplayName = displayName;
        mIdToken = idToken;
    }

    public String getId() { return mId; }

    public String getEmail() { return mEmail; }

    public String getDisplayName() { return mDisplayName; }

    public String getIdToken() { return mIdToken; }
}
