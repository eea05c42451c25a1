/*
 * Connects a Unity game to QQ sign-in through a headless Android fragment attached to Unity's
 * current activity. Start creates the single instance, adds the fragment and sets up a shared
 * Tencent client. SignIn then opens the QQ login, and its result comes back through
 * onActivityResult into loginListener. A successful login stores the openid and token on the
 * client, then fetches the profile through userInfoListener, and success is reported only after
 * that profile parses. Outcomes go to a fixed Unity object as JSON messages with numeric codes: 0
 * for success, 3 for a nonzero ret, 4 for a cancel and 5 for errors.
 */
package com.lornerix.signin2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class QQHelpers extends Fragment {

    public static final String TAG = "QQHelpers";
    /**
     * Static, so the client is shared by every instance; initTencent creates it once, and later
     * calls with another app id still return the first client.
     */
    private static Tencent mTencent;
    /**
     * Assigned by Start; Unity calls the instance methods through this reference.
     */
    public static QQHelpers Instance = null;

    // Unity callback stuff
    public static String UnityObjectName = "_QQHelpersGO";
    /**
     * Method names that sendUnityMessage invokes on the Unity object named by UnityObjectName.
     */
    public static String OnSignInCallback = "OnQQSignIn";
    public static String OnSignOutCallback = "OnQQSignOut";
    public static String OnMessageCallback = "OnQQMessage";

    // Keep track of Unity's main player activity
    private static Activity mainUnityPlayerActivity = null;

    private UserInfo mUserInfo;
    private String mNickname;

    /**
     * An empty appId is only logged and is still passed to createInstance; once a client exists,
     * the arguments are ignored.
     */
    public static Tencent initTencent(String appId, Context context) {
        if (TextUtils.isEmpty(appId)) {
            Log.d(TAG, "qq_api_id is empty");
        }

        if (mTencent == null) {
            mTencent = Tencent.createInstance(appId, context);
        }
        return mTencent;
    }

    /**
     * Retaining the instance keeps mUserInfo, mNickname and the listeners across activity
     * re-creation.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this headless fragment across activity re-creation
        setRetainInstance(true);
    }

    // This is "main" for this fragment
    public static void Start() {
        // Must run before SignIn, SignOut or the getters, because it is what sets
        // mainUnityPlayerActivity.
        Instance = new QQHelpers();
        mainUnityPlayerActivity = UnityPlayer.currentActivity;

        // Start the headless fragment
        mainUnityPlayerActivity.getFragmentManager().beginTransaction().add(Instance, TAG).commit();
        // Any exception from client creation is caught inside buildQQApiClient, so Start itself
        // does not throw from that step.
        Instance.buildQQApiClient();
    }

    private void buildQQApiClient() {
        try {
            initTencent(getString(R.string.connect_qq_app_id), mainUnityPlayerActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sent whether or not client creation threw, so this message does not confirm a working
        // client.
        logUnityMessage("Start");
    }

    /**
     * Calling initTencent again is a no-op when the client exists; if the session is already
     * valid, code 0 is reported without showing a login screen.
     */
    public void SignIn() {
        initTencent(getString(R.string.connect_qq_app_id), mainUnityPlayerActivity);

        if (mTencent != null) {
            if (!mTencent.isSessionValid()) {
                // Requests the "all" scope; the result returns through onActivityResult rather
                // than this call.
                mTencent.login(mainUnityPlayerActivity, "all", loginListener);
            } else {
                String msg = Shared.jsonMessage(0, "SignIn already connected");
                sendUnityMessage(OnSignInCallback, msg);
            }
        } else {
            String msg = Shared.jsonMessage(5, "SignIn: Session is null");
            sendUnityMessage(OnSignInCallback, msg);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 11101 is the QQ login request code
        if (requestCode == 11101) {
            // Other request codes reach only the superclass handler.
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }

    }

    /**
     * A null response, an empty response or a missing "ret" only logs, so Unity gets no
     * OnSignInCallback in those cases.
     */
    IUiListener loginListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            if (o == null) {
                logUnityMessage("SignIn resolution: null");
                return;
            } else {
                JSONObject jsonResponse = (JSONObject) o;
                if (jsonResponse != null && jsonResponse.length() == 0) {
                    logUnityMessage("SignIn resolution: length is 0");
                    return;
                } else {
                    try {
                        int ret = jsonResponse.getInt("ret");

                        if (ret == 0) {
                            // The token must be stored first, because getUserInfo checks
                            // isConnected, which depends on a valid session.
                            initOpenidAndToken(jsonResponse);
                            getUserInfo();
                        } else {
                            String msg = Shared.jsonMessage(3, "SignIn resolution: " + ret);
                            sendUnityMessage(OnSignInCallback, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onError(UiError uiError) {
            String message = String.format("SignIn: %s (%d)", uiError.errorMessage, uiError.errorCode);
            String msg = Shared.jsonMessage(5, message);
            sendUnityMessage(OnSignInCallback, msg);
        }

        @Override
        public void onCancel() {
            String msg = Shared.jsonMessage(4, "SignIn canceled");
            sendUnityMessage(OnSignInCallback, msg);
        }
    };

    /**
     * pf and pfkey are read only to require them. For example, a response without pf throws before
     * setOpenId, leaving the client without a token, and getUserInfo then reports code 5.
     */
    private void initOpenidAndToken(JSONObject jsonObject) {
        try {
            String openid = jsonObject.getString("openid");
            String access_token = jsonObject.getString("access_token");
            String expires_in = jsonObject.getString("expires_in");

            jsonObject.getString("pf");
            jsonObject.getString("pfkey");

            mTencent.setOpenId(openid);
            mTencent.setAccessToken(access_token, expires_in);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getUserInfo() {
        if (isConnected()) {
            // A new UserInfo is built on each call from the token that is current at that moment.
            mUserInfo = new UserInfo(mainUnityPlayerActivity, mTencent.getQQToken());
            mUserInfo.getUserInfo(userInfoListener);
        } else {
            // Without a valid session, such as when the login response lacked a token key, no
            // profile is fetched and the sign-in fails.
            String msg = Shared.jsonMessage(5, "SignIn: Session is not valid");
            sendUnityMessage(OnSignInCallback, msg);
        }
    }

    /**
     * Shaped like loginListener. A nonzero ret reports code 3, while null, empty or malformed
     * responses only log.
     */
    IUiListener userInfoListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            if (o == null) {
                Log.d(TAG, "UserInfo resolution: null");
                return;
            } else {
                JSONObject jsonResponse = (JSONObject) o;
                if (jsonResponse != null && jsonResponse.length() == 0) {
                    Log.d(TAG, "UserInfo resolution: length is 0");
                    return;
                } else {
                    try {
                        int ret = jsonResponse.getInt("ret");

                        if (ret == 0) {
                            Log.d(TAG, "UserInfo success");
                            initUserInfo(jsonResponse);
                        } else {
                            Log.d(TAG, "SignIn resolution: " + ret);
                            String msg = Shared.jsonMessage(3, "SignIn resolution: " + ret);
                            sendUnityMessage(OnSignInCallback, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onError(UiError uiError) {
            String message = String.format("SignIn: %s (%d)", uiError.errorMessage, uiError.errorCode);
            String msg = Shared.jsonMessage(5, message);
            sendUnityMessage(OnSignInCallback, msg);
        }

        @Override
        public void onCancel() {

        }
    };

    /**
     * The vip, city and gender keys are read only to require them. If any is missing, the method
     * throws before mNickname is set, and no success message is sent.
     */
    private void initUserInfo(JSONObject jsonObject) {
        try {
            jsonObject.getString("is_yellow_vip");
            jsonObject.getString("is_yellow_year_vip");
            jsonObject.getString("yellow_vip_level");

            String nickname = jsonObject.getString("nickname");

            jsonObject.getString("city");
            jsonObject.getString("gender");

            Log.d(TAG, jsonObject.toString());
            mNickname = nickname;

            String msg = Shared.jsonMessage(0, "SignIn success");
            sendUnityMessage(OnSignInCallback, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A successful logout leaves mNickname unchanged, so GetNickname still returns the last name.
     * When not signed in, the notice goes to OnMessageCallback, not OnSignOutCallback.
     */
    public void SignOut() {
        if (this.isConnected()) {
            mTencent.logout(mainUnityPlayerActivity);
            String msg = Shared.jsonMessage(0, "SignOut success");
            sendUnityMessage(OnSignOutCallback, msg);
        } else {
            logUnityMessage("Cannot sign out when not signed in.");
        }
    }

    private boolean isConnected() {
        return mTencent != null &&  mTencent.isSessionValid();
    }

    @Nullable
    public String GetOpenId() {
        // Returns null unless the client exists and its session is valid.
        return this.isConnected() ? mTencent.getOpenId() : null;
    }

    @Nullable
    public String GetAccessToken() {
        return this.isConnected() ? mTencent.getAccessToken() : null;
    }

    @Nullable
    public String GetNickname() {
        // Not gated by isConnected, so this returns null only until a profile has loaded.
        return mNickname;
    }

    @Nullable
    public String GetEmail() {
        // Always returns null.
        return null;
    }

    private void sendUnityMessage(String methodName, String parameter) {
        // Delivery depends on Unity finding a game object with exactly UnityObjectName.
        UnityPlayer.UnitySendMessage(UnityObjectName, methodName, parameter);
    }

    private void logUnityMessage(String message) {
        sendUnityMessage(OnMessageCallback, message);
    }

    private void showToast(String message) {
        // Falls back to Unity's current activity when Start has not yet set one.
        if (mainUnityPlayerActivity == null) {
            mainUnityPlayerActivity = UnityPlayer.currentActivity;
        }
        Toast.makeText(mainUnityPlayerActivity, message, Toast.LENGTH_SHORT).show();
    }
}
