package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Stand-in for the cocos2d-x engine's GL view: it renders nothing. The back key goes to the
 * engine, here to the log under "Cocos2dxGLSurfaceView".
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		setFocusableInTouchMode(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d("Cocos2dxGLSurfaceView", "key down to the engine: " + keyCode);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
