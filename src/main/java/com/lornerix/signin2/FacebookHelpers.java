/*
 * Bridges Unity to Facebook Login as a retained, headless fragment. The static Start attaches a
 * fresh instance to Unity's current activity and registers the login callbacks; after that, Unity
 * calls SignIn, SignOut and the Get* readers on Instance. Login results return through the
 * fragment's onActivityResult to the callback manager. Its callback reports to Unity with
 * UnitySendMessage on the game object named by UnityObjectName, passing a JSON status from
 * Shared.jsonMessage. Codes used here are 0 for success or already connected, 4 for canceled and 5
 * for an error; sign-in state is read from the SDK's current AccessToken and Profile, not kept in
 * fields.
 */
package com.lornerix.signin2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

public class FacebookHelpers extends Fragment 
{	
	private static final int DEFAULT_CALLBACK_REQUEST_CODE_OFFSET = 64206;
	public static final String TAG = "FacebookHelpers";
	/**
	 * Set only by Start and null until then, so Unity must call Start before calling any instance
	 * method.
	 */
	public static FacebookHelpers        Instance = null;

	/**
	 * Receiver names are read at each send, so changing them redirects every later message.
	 */
	public static String UnityObjectName = "_FacebookHelpersGO";
	public static String OnSignInCallback = "OnFacebookSignIn";
	public static String OnSignOutCallback = "OnFacebookSignOut";
	public static String OnMessageCallback = "OnFacebookMessage";

	private static Activity mainUnityPlayerActivity = null;
	private CallbackManager mCallbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps this instance, and with it mCallbackManager, across activity
        // recreation.
        setRetainInstance(true);
    }
	
    public static void Start()
    {
    	// Each call replaces Instance with a new fragment, so the null check below always passes
    	// and a new callback manager is built and registered.
    	Instance = new FacebookHelpers();
    	
    	mainUnityPlayerActivity = UnityPlayer.currentActivity;
		// The fragment is attached so that a login started with it as the host delivers its result
		// to this fragment's onActivityResult.
		mainUnityPlayerActivity.getFragmentManager().beginTransaction().add(Instance, TAG).commit();
		
        if (Instance.mCallbackManager == null)
        {
        	Instance.buildFacebookApiClient();
        }
        
        Instance.logUnityMessage("Start");
    }


	private void buildFacebookApiClient()
	{
	    mCallbackManager = CallbackManager.Factory.create();

	    // The callback is registered on the shared LoginManager and tied to this instance's
	    // callback manager, which only onActivityResult feeds.
	    LoginManager.getInstance().registerCallback(mCallbackManager,
	        new FacebookCallback<LoginResult>() {
	            @Override
	            public void onSuccess(LoginResult loginResult) {
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    if(accessToken != null){
                        Log.d(TAG, "AccessToken is ready.");
                    }
                    Profile profile = Profile.getCurrentProfile();
                    if(profile != null){
                        Log.d(TAG, "Profile is ready.");
                    }
                    // Success is sent even when the token or profile is still null; the two checks
                    // above only log.
                    String msg = Shared.jsonMessage(0, "SignIn success");
                    sendUnityMessage(OnSignInCallback, msg);
	            }
	
	            @Override
	            public void onCancel() {
                    String msg = Shared.jsonMessage(4, "SignIn canceled");
                    sendUnityMessage(OnSignInCallback, msg);
	            }
	
	            @Override
	            public void onError(FacebookException exception) {
	                // The exception's toString text becomes the message, sent with code 5 on the
	                // sign-in channel.
	                String msg = Shared.jsonMessage(5, exception.toString());
                    sendUnityMessage(OnSignInCallback, msg);
	            }
	        });
	}

	public void SignIn()
	{
		// When already connected, no login UI is shown and Unity gets code 0, the same code as a
		// fresh success.
		if (!isConnected())
		{
            // Started with this fragment as host, so the result reaches onActivityResult below,
            // which passes it to mCallbackManager and so to the registered callback.
            LoginManager.getInstance().logInWithReadPermissions(
                    this,
                    Arrays.asList("public_profile", "email", "user_friends"));
        }
        else
        {
            String msg = Shared.jsonMessage(0, "SignIn already connected");
            sendUnityMessage(OnSignInCallback, msg);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results carrying this request code reach the callback manager; any other code is
        // ignored here.
        switch (requestCode) {
            case DEFAULT_CALLBACK_REQUEST_CODE_OFFSET:
                mCallbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

	public void SignOut()
	{
		if (isConnected())
		{
            // Success is reported at once, with no asynchronous result. When not connected, only
            // the message channel is used and OnSignOutCallback is not called.
            LoginManager.getInstance().logOut();
            String msg = Shared.jsonMessage(0, "SignOut success");
            sendUnityMessage(OnSignOutCallback, msg);
		}
		else
		{
			logUnityMessage("Cannot sign out when not signed in.");
		}
	}

	private boolean isConnected()
	{
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A token whose permission set is empty counts as not connected.
        return accessToken != null && !accessToken.getPermissions().isEmpty();
	}

    @Nullable
	public String GetOpenId()
	{
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Prefers the token's user id, falls back to the current profile's id, and returns null
        // when neither exists.
        return  accessToken != null ? accessToken.getUserId()
                : Profile.getCurrentProfile() != null ? Profile.getCurrentProfile().getId() : null;
	}

    @Nullable
    public String GetAccessToken()
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return  accessToken != null ? accessToken.getToken() : null;
    }

    @Nullable
    public String GetNickname()
    {
        Profile profile = Profile.getCurrentProfile();
        return profile != null ? profile.getName() : null;
    }

    @Nullable
    public String GetEmail()
    {
        // Returns null in every state, even though login requests the email permission.
        return null;
    }

	private void sendUnityMessage(String methodName, String parameter)
	{
		UnityPlayer.UnitySendMessage(UnityObjectName, methodName, parameter);
	}

	private void logUnityMessage(String message)
	{
		sendUnityMessage(OnMessageCallback, message);
	}

	private void showToast(String message)
	{
		if (mainUnityPlayerActivity == null)
		{
			mainUnityPlayerActivity = UnityPlayer.currentActivity;
		}
		Toast.makeText(mainUnityPlayerActivity, message, Toast.LENGTH_SHORT).show();
	}

}
