// Stand-in for the Facebook SDK's access token.
package com.facebook;

import java.util.Set;

public class AccessToken
{
    private static AccessToken sCurrent;
    private final String mToken, mUserId;
    private final Set<String> mPermissions;

    /**
     * Unlike the SDK's token, this one has no application ID or expiry.
     */
    public AccessToken(String token, String userId, Set<String> permissions)
    {
        mToken = token;
        mUserId = userId;
        mPermissions = permissions;
    }

    public static AccessToken getCurrentAccessToken() { return sCurrent; }

    public static void setCurrentAccessToken(AccessToken token) { sCurrent = token; }

    public String getToken() { return mToken; }

    public String getUserId() { return mUserId; }

    public Set<String> getPermissions() { return mPermissions; }
}
