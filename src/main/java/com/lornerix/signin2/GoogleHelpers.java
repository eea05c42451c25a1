/*
 * Bridges Unity to Google Sign-In and Google Play in-app billing through one retained, headless
 * fragment. Start attaches a new instance to Unity's current activity, builds a GoogleApiClient
 * with the sign-in API and email scope, and starts an IabHelper whose setup consumes any purchases
 * already owned. Sign-in, sign-out, revoke and purchase outcomes go to Unity by UnitySendMessage
 * as JSON from Shared.jsonMessage: 0 means success, and 1 to 7 and 9 mark specific failures. The
 * signed-in account is cached in mGoogleSignInAccount, which backs the Get* readers, while
 * isConnected reflects only the client's connection.
 */
package com.lornerix.signin2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.lornerix.signin2.util.IabHelper;
import com.lornerix.signin2.util.IabResult;
import com.lornerix.signin2.util.Purchase;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.UUID;

public class GoogleHelpers extends Fragment
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener 
{	
	public static final String TAG = "GoogleHelpers";
	/**
	 * Set only by Start; Unity must call Start before calling instance methods on it.
	 */
	public static GoogleHelpers        Instance = null;

	/**
	 * RC_SIGN_IN and RC_RESOLUTION are both handled by the sign-in branch of onActivityResult.
	 * RC_PURCHASE is public because MainActivity routes results carrying it back to this fragment.
	 */
	private static final int RC_SIGN_IN = 9001;
	private static final int RC_RESOLUTION = 9004;
	public static final int RC_PURCHASE = 10001;

	public static String UnityObjectName = "_GoogleHelpersGO";
	public static String OnSignInCallback = "OnGoogleSignIn";
	public static String OnSignOutCallback = "OnGoogleSignOut";
	public static String OnAccessRevokedCallback = "OnGoogleAccessRevoked";
	public static String OnMessageCallback = "OnGoogleMessage";
	public static String OnPayCallback = "OnGooglePay";

	private static Activity mainUnityPlayerActivity = null;
	private GoogleApiClient mGoogleApiClient = null;
	private GoogleSignInAccount mGoogleSignInAccount = null;
    private IabHelper mHelper = null;
    /**
     * mPurchaseData and mSignature hold the JSON and signature of the last consumed purchase. They
     * are empty strings when there is none and are reset at each Pay and on each failure.
     */
    private String mPurchaseData = "";
	private String mSignature = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
	
    public static void Start()
    {
    	Instance = new GoogleHelpers();
    	
    	// Must be assigned before the builders run, because both the API client and the IAB helper
    	// take this activity as their context.
    	mainUnityPlayerActivity = UnityPlayer.currentActivity;
		mainUnityPlayerActivity.getFragmentManager().beginTransaction().add(Instance, TAG).commit();
		
        // Instance was just created, so both null checks always pass and both clients are built on
        // every Start.
        if (Instance.mGoogleApiClient == null)
        {
        	Instance.buildGoogleApiClient();
        }

		if (Instance.mHelper == null)
		{
			Instance.buildIabHelper();
		}
		
        Instance.logUnityMessage("Start");
    }


	private void buildGoogleApiClient()
	{
		// Requesting email makes the address available to GetEmail and to the account comparison
		// in handleSignInResult.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
		    .requestEmail()
		    .build();
		
	    mGoogleApiClient = new GoogleApiClient.Builder(mainUnityPlayerActivity)
	        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
	        .build();

	    registerCallbacks();
	}
	
	/**
	 * Checks registration first, so repeated calls never register this fragment twice; it runs at
	 * build time and again before each connect.
	 */
	private void registerCallbacks()
	{
		if (mGoogleApiClient == null)
		{
			logUnityMessage("registerCallbacks nothing");
		}
		else
		{
			if (!mGoogleApiClient.isConnectionCallbacksRegistered(this))
			{
		        mGoogleApiClient.registerConnectionCallbacks(this);
			}
		    
			if (!mGoogleApiClient.isConnectionFailedListenerRegistered(this))
			{
		        mGoogleApiClient.registerConnectionFailedListener(this);
			}
			
			logUnityMessage("registerCallbacks success");
		}
	}
	
	@Override
	public void onConnected(@Nullable Bundle bundle) 
	{
		// Reported only on the message channel; handleSignInResult has already sent the sign-in
		// success.
		String message = "onConnected: ";
		if (bundle != null)
		{
			message += bundle.toString();
		}
		logUnityMessage(message);
	}

	@Override
	public void onConnectionSuspended(int cause) 
	{
		// Sent on the sign-in channel with code 1, carrying the numeric cause in the text.
		String message = String.format("onConnectionSuspended: %d", cause);
		String msg = Shared.jsonMessage(1, message);
		sendUnityMessage(OnSignInCallback, msg);
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) 
	{
		// Code 2; the text holds both the status code name and its number.
		String message = String.format("onConnectionFailed: %s (%d)", 
				CommonStatusCodes.getStatusCodeString(connectionResult.getErrorCode()), 
				connectionResult.getErrorCode());
		String msg = Shared.jsonMessage(2, message);
		sendUnityMessage(OnSignInCallback, msg);
	}
	
	public void SilentSignIn()
	{
		// With a connected client, Unity gets code 0 at once and the sign-in API is not contacted.
		if (!isConnected())
		{
			silentSignIn();
		}
		else
		{
			String msg = Shared.jsonMessage(0, "SilentSignIn already connected");
        	sendUnityMessage(OnSignInCallback, msg);
		}
	}
	
	private void silentSignIn()
	{
		logUnityMessage("Trying silentSignIn");
		
	    OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
	    // When a cached result is ready, it is handled synchronously. Otherwise it is handled when
	    // the callback fires, which can be after SilentSignIn has returned.
	    if (opr.isDone()) 
	    {
	      logUnityMessage("Got cached sign-in");
	      GoogleSignInResult result = opr.get();
	      handleSignInResult(result);
	    } 
	    else 
	    {
	      opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
	          @Override
	          public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
		      		logUnityMessage("Callback silentSignIn");
		      		handleSignInResult(googleSignInResult);
	          }
		  });
	    }
	}
	
	public void SignIn()
	{
		if (!isConnected())
		{
		    // Started from the fragment, so the result comes back to this fragment's
		    // onActivityResult with RC_SIGN_IN.
		    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		    startActivityForResult(signInIntent, RC_SIGN_IN);
		}
		else
		{
			String msg = Shared.jsonMessage(0, "SignIn already connected");
        	sendUnityMessage(OnSignInCallback, msg);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+intent);
		switch (requestCode) 
		{
		  case RC_SIGN_IN:
		  case RC_RESOLUTION:
		    // A failed status is first logged with its code name, number and resolution, and is
		    // then still passed to handleSignInResult so Unity gets a failure code. A null result
		    // is only logged.
		    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
		    if (result == null)
		    {
		    	logUnityMessage("onActivityResult nothing");
		    }
		    else if (result.getStatus() != null && 
		        !result.getStatus().isSuccess())
		    {
		    	String message = String.format("onActivityResult: %s (%d) resolable? %s", 
                        CommonStatusCodes.getStatusCodeString(result.getStatus().getStatusCode()), 
                        result.getStatus().getStatusCode(), result.getStatus().getResolution());
		    	logUnityMessage(message);
		    }
		    if (result != null)
		    {
		    	handleSignInResult(result);
		    }
		    break;
		    
		  case RC_PURCHASE:
	        	// The purchase flow is launched from the activity, so this case is reached only
	        	// through MainActivity's forwarding. The helper parses the result and calls
	        	// mPurchaseFinishedListener.
	        	if (mHelper != null) 
	        	{
	        		mHelper.handleActivityResult(requestCode, resultCode, intent);
	        	}
	        	break;
	        	
	      default:
		}
	}
	
	private void handleSignInResult(GoogleSignInResult signInResult)
	{
		if (signInResult.isSuccess())
		{
			// If an account is stored and the client is connected, a new success neither replaces
			// the account nor sends a sign-in message. An email that differs, ignoring case, is
			// only logged.
			if (isConnected() && mGoogleSignInAccount != null)
			{
				if (!this.GetEmail().equalsIgnoreCase(signInResult.getSignInAccount().getEmail()))
				{
					String message = String.format("Accounts mismatch: just connected: %s, previously connected: %s",
						signInResult.getSignInAccount().getEmail(), this.GetEmail());
					logUnityMessage(message);
				}
			}
			else
			{
				// connect() makes isConnected() true; the stored account backs the Get* accessors.
				// Callbacks are registered again, as sign-out and revoke unregister them.
				registerCallbacks();
				mGoogleApiClient.connect();
				mGoogleSignInAccount = signInResult.getSignInAccount();
	        	String msg = Shared.jsonMessage(0, "SignIn success");
	        	sendUnityMessage(OnSignInCallback, msg);
	        }
        }
        else
        {
			// SIGN_IN_REQUIRED falls back to the interactive SignIn, so a silent attempt with no
			// cached account turns into showing the sign-in UI.
			if (signInResult.getStatus().getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED)
			{
				SignIn();
			}
			else if (signInResult.getStatus().hasResolution())
			{
				try {
				  // The resolution is started from the activity with RC_RESOLUTION. If it can't be
				  // started, Unity gets code 3 with the exception message.
				  signInResult.getStatus().startResolutionForResult(mainUnityPlayerActivity, RC_RESOLUTION);
				} catch (IntentSender.SendIntentException e1) {
		        	String msg = Shared.jsonMessage(3, "SignIn resolution: " + e1.getMessage());
		        	sendUnityMessage(OnSignInCallback, msg);
				}
			}
			else if (signInResult.getStatus().getStatusCode() == 
			         CommonStatusCodes.CANCELED)
			{
	        	// Cancel sends code 4. Any other failure sends code 5 with the status name and
	        	// number, for example "SignIn: <name> (<code>)".
	        	String msg = Shared.jsonMessage(4, "SignIn canceled");
	        	sendUnityMessage(OnSignInCallback, msg);
			}
            else
			{
				String message = String.format("SignIn: %s (%d)", 
                        CommonStatusCodes.getStatusCodeString(signInResult.getStatus().getStatusCode()),
                        signInResult.getStatus().getStatusCode());
		        String msg = Shared.jsonMessage(5, message);
		        sendUnityMessage(OnSignInCallback, msg);
			}	
        }
 	}


	public void SignOut()
	{
		if (isConnected())
		{
			// Attempted only with a connected client, and the result arrives asynchronously.
			Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
					new ResultCallback<Status>()
					{
						@Override
						public void onResult(@NonNull Status status)
						{
							if (status.isSuccess())
							{
								// Disconnecting makes isConnected false, so a later SignIn or
								// SilentSignIn goes through the sign-in API again instead of
								// answering "already connected".
								mGoogleApiClient.disconnect();
								mGoogleSignInAccount = null;
								// Callbacks are registered again when a sign-in connects the
								// client.
								unregisterCallbacks();
					        	String msg = Shared.jsonMessage(0, "SignOut success");
					        	sendUnityMessage(OnSignOutCallback, msg);
							}
							else
							{
								String message = String.format("SignOut: %s (%d)", 
                                        CommonStatusCodes.getStatusCodeString(status.getStatusCode()),
                                        status.getStatusCode());
						        // Failure sends code 6; the not-signed-in branch below uses the
						        // same code on the same channel.
						        String msg = Shared.jsonMessage(6, message);
						        sendUnityMessage(OnSignOutCallback, msg);
							}
						}
					});
		}
		else
		{
			Log.d(TAG, "Cannot sign out when not signed in.");
			String msg = Shared.jsonMessage(6, "SignOut: not signed in.");
	        sendUnityMessage(OnSignOutCallback, msg);
		}
	}

	private void unregisterCallbacks()
	{
		if (mGoogleApiClient == null)
		{
			logUnityMessage("unregisterCallbacks nothing");
		}
		else
		{
			if (mGoogleApiClient.isConnectionCallbacksRegistered(this))
			{
		        mGoogleApiClient.unregisterConnectionCallbacks(this);
			}
			
			if (mGoogleApiClient.isConnectionFailedListenerRegistered(this))
			{
		        mGoogleApiClient.unregisterConnectionFailedListener(this);
			}
			
			logUnityMessage("unregisterCallbacks success");
		}
	}
	
    /**
     * Needs only a client, not a connection. On success it disconnects the client, clears the
     * account and unregisters callbacks.
     */
    public void RevokeAccess()
    {
        if (mGoogleApiClient != null)
        {
	        // Revocation is asynchronous; a failure sends code 7 on OnAccessRevokedCallback.
	        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
			        new ResultCallback<Status>()
			        {
				        @Override
				        public void onResult(@NonNull Status status)
				        {
					        if (status.isSuccess())
					        {
						        mGoogleApiClient.disconnect();
						        mGoogleSignInAccount = null;
								unregisterCallbacks();
								String msg = Shared.jsonMessage(0, "RevokeAccess success");
								sendUnityMessage(OnAccessRevokedCallback, msg);
					        }
					        else
					        {
						        String message = String.format("RevokeAccess: %s (%d)",
                                        CommonStatusCodes.getStatusCodeString(status.getStatusCode()),
                                        status.getStatusCode());
						        String msg = Shared.jsonMessage(7, message);
						        sendUnityMessage(OnAccessRevokedCallback, msg);
					        }
				        }
			        });
        }
        else
        {
	        logUnityMessage("Cannot revoke access when not api client.");
        }
    }

    private boolean isConnected()
	{
	    // connect() is asynchronous, so right after a successful sign-in this can still be false
	    // until the client finishes connecting.
	    return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

    @Nullable
	public String GetOpenId()
	{
	    // This and the other three readers return null before the first successful sign-in and
	    // after a successful sign-out or revoke.
	    return mGoogleSignInAccount != null ? mGoogleSignInAccount.getId() : null;
	}
	
    @Nullable
	public String GetAccessToken()
	{
	    return mGoogleSignInAccount != null ? mGoogleSignInAccount.getIdToken() : null;
	}

    @Nullable
    public String GetNickname() 
	{
    	return mGoogleSignInAccount != null ? mGoogleSignInAccount.getDisplayName() : null;
    }

    @Nullable
    public String GetEmail()
    {
    	return mGoogleSignInAccount != null ? mGoogleSignInAccount.getEmail() : null;
    }
    
    private void sendUnityMessage(String methodName, String parameter)
	{
		UnityPlayer.UnitySendMessage(UnityObjectName, methodName, parameter);
	}

	private void logUnityMessage(String message)
	{
		sendUnityMessage(OnMessageCallback, message);
	}

	/**
	 * Falls back to Unity's current activity when Start has not yet stored one.
	 */
	private void showToast(String message)
	{
		if (mainUnityPlayerActivity == null)
		{
			mainUnityPlayerActivity = UnityPlayer.currentActivity;
		}
		Toast.makeText(mainUnityPlayerActivity, message, Toast.LENGTH_SHORT).show();
	}

	private void buildIabHelper() 
	{
        Log.d(TAG, "Creating IAB helper.");
        // Setup is asynchronous; Pay can run before it finishes, since it only checks that mHelper
        // is non-null.
        mHelper = new IabHelper(mainUnityPlayerActivity);
        
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) 
            {
                Log.d(TAG, "Setup finished.");

                if (result.isFailure()) 
                {
                    Log.d(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                if (mHelper == null) return;

                Log.d(TAG, "Setup successful. Querying inventory.");
                // Any purchases found are consumed by mGotInventoryListener.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
    {
        // All owned purchases are consumed with no consume listener, so Unity gets no pay message
        // for them and mPurchaseData and mSignature are left as they are.
        public void onQueryInventoryFinished(IabResult result, List<Purchase> purchases) 
        {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) 
            {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }

            // proceed to consume
            Log.d(TAG, "Query inventory was successful.");

            if(purchases != null && purchases.size() > 0)
            {
                // Consumes every owned purchase that the query returned.
                mHelper.consumeAsync(purchases, null);
            }
        }
    };

    @Override
    public void onDestroy() 
    {
        // Because the fragment is retained, this runs only when it is really destroyed. Nulling
        // mHelper makes any IAB listener still pending return at its null check.
        super.onDestroy();

        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) 
        {
            mHelper.dispose();
            mHelper = null;
        }

        if (mGoogleApiClient != null)
        {
            mGoogleApiClient.disconnect();
        }
    }

    public void PayTest()
    {
        // Delegates to Pay with a fixed SKU.
        String sku = "com.lornerix.oceantradekings.1points";
        Pay(sku);
    }
    public void Pay(String sku)
    {
	    // Cleared first, so data from an earlier purchase can't be read while this one is pending.
	    clearPurchaseData();
        if (mHelper == null)
        {
            Log.d(TAG, "Error purchasing: IAB helper is not set up.");
            String msg = Shared.jsonMessage(9, "Error purchasing: IAB helper is not set up.");
            sendUnityMessage(OnPayCallback, msg);
            return;
        }
        
        // A random payload is made for each purchase; it is not stored for a later check.
        String payload = UUID.randomUUID().toString();
        // Launched from the activity with RC_PURCHASE, so the result lands in the activity's
        // onActivityResult, and MainActivity forwards it here.
        mHelper.launchPurchaseFlow(mainUnityPlayerActivity, sku, RC_PURCHASE, mPurchaseFinishedListener, payload);
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) 
            {
                Log.d(TAG, "Error purchasing: " + result);
		        clearPurchaseData();
                String msg = Shared.jsonMessage(9, "Error purchasing: " + result);
                sendUnityMessage(OnPayCallback, msg);
                return;
            }
            else 
            {
                Log.d(TAG, "Purchase successful.");
                // The item is consumed right after purchase, and Unity is told only once
                // consumption finishes.
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
            {
            	return;
            }
            
            if (result.isSuccess())
            {
                Log.d(TAG, "Consumption successful.");
		        // Stored before the message is sent, so an OnGooglePay handler that calls
		        // GetPurchaseData and GetSignature sees this purchase.
		        mPurchaseData = purchase.getOriginalJson();
		        mSignature = purchase.getSignature();
                String msg = Shared.jsonMessage(0, "Pay success");
                sendUnityMessage(OnPayCallback, msg);
            }
            else 
            {
                Log.d(TAG, "Error while consuming: " + result);
		        clearPurchaseData();
                String msg = Shared.jsonMessage(9, "Error while consuming: " + result);
                sendUnityMessage(OnPayCallback, msg);
            }
        }
    };

	private void clearPurchaseData()
	{
	    mPurchaseData = "";
	    mSignature = "";
	}

	@Nullable
	public String GetPurchaseData()
	{
	    // Returns an empty string rather than null when no purchase is recorded, since this class
	    // never sets these fields to null.
	    return mPurchaseData;
	}

	@Nullable
	public String GetSignature()
	{
	    return mSignature;
	}
}
