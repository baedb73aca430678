// Stand-in for the game engine's player activity, which the launcher starts: a plain Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
