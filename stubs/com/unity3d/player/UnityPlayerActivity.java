// Stand-in for the Unity engine's UnityPlayerActivity, not the real library: a plain Activity with no Unity view.
package com.unity3d.player;

import android.app.Activity;

/**
 * Plain activity the game's main activity extends.
 */
public class UnityPlayerActivity extends Activity {
}
