/*
 * Unity's launch activity. On creation it initializes the QQ and Facebook SDKs, and it hands
 * activity results for two request codes to the matching headless fragments, found by tag.
 */
package com.lornerix.signin2;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity
{

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        QQHelpers.initTencent(getString(R.string.connect_qq_app_id), this);
        FacebookSdk.sdkInitialize(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this code and RC_PURCHASE are forwarded; all other results get only the default
        // handling above.
        if (requestCode == 11101) {
            // QQ's onActivityResult needs to be called manually
            Fragment fragment = getFragmentManager().findFragmentByTag("QQHelpers");
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == GoogleHelpers.RC_PURCHASE) {
            // need this extra onActivityResult for in-app payment
            Fragment fragment = getFragmentManager().findFragmentByTag(GoogleHelpers.TAG);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
