package net.mivofen.common;

import net.mivofen.common.utils.LogUtil;

/**
 * App-wide management, set up once from the activity's onCreate.
 */
public class OOAppManager {
	static final String TAG = OOAppManager.class.getSimpleName();

	public static void initOOAppManager() {
		LogUtil.d(TAG, LogUtil.getMethodName());
	}
}
