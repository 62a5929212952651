package net.mivofen.common;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The overlay's client: each navigation goes through OOWebView.loadUrl, which loads it itself or
 * hands a native:// message to native code, and a finished page is reported to OOWebView.
 */
final class OOWebViewClient extends WebViewClient {
	private final OOWebView owner;

	OOWebViewClient(OOWebView owner) {
		this.owner = owner;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		owner.loadUrl(view, url);
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		owner.onLoadFinished();
	}
}
