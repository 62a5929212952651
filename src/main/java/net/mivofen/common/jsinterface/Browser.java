package net.mivofen.common.jsinterface;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import net.mivofen.common.OOMainActivity;

/**
 * Opens a URL in an outside browser. Pages call it as Browser.show(url).
 */
public class Browser {
	@JavascriptInterface
	public void show(String url) {
		OOMainActivity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
