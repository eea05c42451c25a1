// Stand-in for the QQ SDK's session token.
package com.tencent.connect.auth;

public class QQToken
{
    private final String mAppId;
    private String mOpenId, mAccessToken;
    private long mExpiresAt;

    public QQToken(String appId)
    {
        mAppId = appId;
    }

    public String getAppId() { return mAppId; }

    public String getOpenId() { return mOpenId; }

    public void setOpenId(String openId) { mOpenId = openId; }

    public String getAccessToken() { return mAccessToken; }

    /**
     * expiresIn is in seconds from now.
     */
    public void setAccessToken(String token, String expiresIn)
    {
        mAccessToken = token;
        mExpiresAt = token == null ? 0 : System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public boolean isSessionValid()
    {
        return mAccessToken != null && System.currentTimeMillis() < mExpiresAt;
    }
}
