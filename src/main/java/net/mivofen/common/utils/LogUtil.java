package net.mivofen.common.utils;

import android.util.Log;

/**
 * Logging to android.util.Log. d() takes a tag and the parts of its message; called with one
 * argument, it logs that as the message under this class's tag.
 */
public class LogUtil {
	static final String TAG = LogUtil.class.getSimpleName();

	public static void d(String... parts) {
		String tag = parts.length > 1 ? parts[0] : TAG;
		StringBuilder message = new StringBuilder();
		for (int idx = parts.length > 1 ? 1 : 0; idx < parts.length; idx++) {
			message.append(parts[idx]);
		}
		Log.d(tag, message.toString());
	}

	public static void e(String tag, String message, Throwable throwable) {
		Log.e(tag, message, throwable);
	}

	/**
	 * The name of the method that calls this one.
	 */
	public static String getMethodName() {
		return new Throwable().getStackTrace()[1].getMethodName();
	}
}
