// Stand-in for the Facebook SDK's callback manager: it hands the login screen's result, under
// its request code, to the login callback registered with it.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public class CallbackManager
{
    public static final int LOGIN_REQUEST_CODE = 64206;

    public static class Factory
    {
        public static CallbackManager create()
        {
            return new CallbackManager();
        }
    }

    public FacebookCallback<com.facebook.login.LoginResult> loginCallback;

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) {
            return false;
        }
        LoginManager.getInstance().onLoginResult(resultCode, data, loginCallback);
        return true;
    }
}
