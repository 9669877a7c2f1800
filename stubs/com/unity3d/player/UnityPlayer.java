// Stand-in for the Unity engine's UnityPlayer: instead of handing a message to the game's scripts,
// it writes the message to android.util.Log (tag "Unity"), where it can be read.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
