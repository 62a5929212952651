package net.mivofen.common.jsinterface;

import android.webkit.JavascriptInterface;

import net.mivofen.common.OOMainActivity;
import net.mivofen.common.OOWebView;

/**
 * Lets a page set the font size of the overlay's text: WebFont.setFontSize(size).
 */
public class WebFont {
	@JavascriptInterface
	public void setFontSize(final int size) {
		OOMainActivity.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				OOWebView.getInstance().getView().getSettings().setDefaultFontSize(size);
			}
		});
	}
}
