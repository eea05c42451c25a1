// Stand-in for the QQ SDK's user-info call, in place of QQ's server: it answers with the profile
// that the account gave at its sign-in.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class UserInfo
{
    private static final Map<String, JSONObject> sProfiles = new HashMap<>();
    private final QQToken mToken;

    public UserInfo(Context context, QQToken token)
    {
        mToken = token;
    }

    /**
     * What QQ's server learns of the account that signed in with this token.
     */
    public static void remember(String accessToken, JSONObject profile)
    {
        sProfiles.put(accessToken, profile);
    }

    public void getUserInfo(final IUiListener listener)
    {
        final JSONObject profile = sProfiles.get(mToken.getAccessToken());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (profile != null) {
                listener.onComplete(profile);
            } else {
                listener.onError(new UiError(100016, "invalid access token", null));
            }
        });
    }
}
