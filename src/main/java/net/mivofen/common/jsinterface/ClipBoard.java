package net.mivofen.common.jsinterface;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.JavascriptInterface;

import net.mivofen.common.OOMainActivity;

/**
 * Lets a page copy a text to the system clipboard: ClipBoard.copy(text).
 */
public class ClipBoard {
	@JavascriptInterface
	public void copy(String text) {
		ClipboardManager manager = (ClipboardManager) OOMainActivity.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		manager.setPrimaryClip(ClipData.newPlainText("text", text));
	}
}
