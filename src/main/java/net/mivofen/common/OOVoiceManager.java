package net.mivofen.common;

/**
 * Voice plays in the native sound engine that OOMainActivity.initCricket starts. Pause and resume
 * are handed to it.
 */
public class OOVoiceManager {
	private static final OOVoiceManager sharedInstance = new OOVoiceManager();
	public static OOVoiceManager getInstance()
	{
		return sharedInstance;
	}

	public void pause() {
		nativePause();
	}

	public void resume() {
		nativeResume();
	}

	// ==================== Native method ====================
	private native void nativePause();
	private native void nativeResume();
}
