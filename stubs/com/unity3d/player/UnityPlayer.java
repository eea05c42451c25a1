// Stand-in for Unity's player: Unity itself can't be had here. UnitySendMessage prints what Unity
// would deliver to the game object.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        System.out.println(gameObject + "." + method + ": " + message);
    }
}
