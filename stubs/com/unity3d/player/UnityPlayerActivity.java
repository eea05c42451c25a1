// Stand-in for Unity's player activity: Unity itself can't be had here. Like Unity's, it makes
// itself UnityPlayer.currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        UnityPlayer.currentActivity = this;
    }
}
