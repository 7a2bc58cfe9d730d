/*
 * Stand-in for the cocos2d-x engine's Cocos2dxGLSurfaceView (the engine's renderer is not
 * rebuilt here): a plain view that a layout can hold; queued events run at once, in order.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
	private Cocos2dxRenderer mRenderer;
	private Cocos2dxEditText mEditText;
	private boolean mResumed;

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
		mRenderer = renderer;
	}

	public void setCocos2dxEditText(Cocos2dxEditText editText) {
		mEditText = editText;
	}

	public synchronized void queueEvent(Runnable r) {
		r.run();
	}

	public void onResume() {
		mResumed = true;
	}

	public void onPause() {
		mResumed = false;
	}

	/** Whether the view runs: resumed and not paused since. */
	public boolean isResumed() {
		return mResumed;
	}
}
