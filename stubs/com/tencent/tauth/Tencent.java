// Stand-in for the QQ SDK's client, in place of QQ's sign-in service: the login screen's result
// is the login response.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent
{
    public static final int REQUEST_LOGIN = 11101;
    private static final String[] PROFILE = {"ret", "nickname", "city", "gender", "is_yellow_vip",
            "is_yellow_year_vip", "yellow_vip_level"};
    private final QQToken mToken;

    private Tencent(String appId)
    {
        mToken = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context)
    {
        // Each call makes a new client without a session, where the QQ SDK keeps one shared
        // instance.
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, IUiListener listener)
    {
        // The scope is ignored; the screen's extras alone make the answer.
        activity.startActivityForResult(new Intent("com.tencent.qq.LOGIN"), REQUEST_LOGIN);
    }

    /**
     * Reads the login screen's result: canceled, an error (extras error and code), or the login
     * response made of its extras.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener)
    {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            listener.onCancel();
        } else if (data.hasExtra("error")) {
            String code = data.getStringExtra("code");
            listener.onError(new UiError(code == null ? -1 : Integer.parseInt(code), data.getStringExtra("error"), null));
        } else {
            JSONObject response = new JSONObject();
            JSONObject profile = new JSONObject();
            try {
                for (String key : data.getExtras().keySet()) {
                    // Each extra goes in as a string, so ret and expires_in are strings, unlike
                    // QQ's numbers.
                    response.put(key, data.getStringExtra(key));
                }
                for (String key : PROFILE) {
                    profile.putOpt(key, response.opt(key));
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            UserInfo.remember(data.getStringExtra("access_token"), profile);
            listener.onComplete(response);
        }
        return true;
    }

    public void setOpenId(String openId) { mToken.setOpenId(openId); }

    public void setAccessToken(String token, String expiresIn) { mToken.setAccessToken(token, expiresIn); }

    public boolean isSessionValid() { return mToken.isSessionValid(); }

    public String getOpenId() { return mToken.getOpenId(); }

    public String getAccessToken() { return mToken.getAccessToken(); }

    public QQToken getQQToken() { return mToken; }

    public String getAppId() { return mToken.getAppId(); }

    public void logout(Context context)
    {
        mToken.setOpenId(null);
        mToken.setAccessToken(null, null);
    }
}
