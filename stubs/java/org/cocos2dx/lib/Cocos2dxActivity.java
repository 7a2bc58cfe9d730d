/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not rebuilt here):
 * a plain Activity with the hook that the game overrides to run code on its GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

	public void runOnGLThread(final Runnable pRunnable) {
		runOnUiThread(pRunnable);
	}
}
