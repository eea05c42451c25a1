// Stand-in for the Facebook SDK's login manager, in place of Facebook's sign-in service: the login
// screen's result becomes the current token and profile.
package com.facebook.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager
{
    private static final LoginManager sInstance = new LoginManager();
    private Set<String> mRequested = new HashSet<>();

    public static LoginManager getInstance()
    {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("The SDK has not been initialized, call FacebookSdk.sdkInitialize() first.");
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback)
    {
        manager.loginCallback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions)
    {
        mRequested = new HashSet<>(permissions);
        fragment.startActivityForResult(new Intent("com.facebook.LOGIN"), CallbackManager.LOGIN_REQUEST_CODE);
    }

    public void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback)
    {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (data.hasExtra("error")) {
            callback.onError(new FacebookException(data.getStringExtra("error")));
        } else {
            AccessToken.setCurrentAccessToken(new AccessToken(data.getStringExtra("access_token"),
                    data.getStringExtra("user_id"), mRequested));
            Profile.setCurrentProfile(new Profile(data.getStringExtra("user_id"), data.getStringExtra("name")));
            // The SDK's result carries the token and permissions; this one is empty.
            callback.onSuccess(new LoginResult());
        }
    }

    public void logOut()
    {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
