// Stand-in for the Unity engine's UnityPlayerActivity: the engine is not rebuilt, so this is a
// plain Activity that lets MainActivity run.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
