package net.mivofen.common;

import android.webkit.WebView;
import android.widget.LinearLayout;

import net.mivofen.common.jsinterface.Browser;
import net.mivofen.common.jsinterface.ClipBoard;
import net.mivofen.common.jsinterface.InputDialog;
import net.mivofen.common.jsinterface.WebFont;

/**
 * Runs on the UI thread: creates the WebView with its client and JavaScript bridges, places it in
 * OOWebView's container at x, y with width x height, then wakes the caller of displayWebView.
 */
final class DisplayWebViewTask implements Runnable {
	private final OOWebView owner;
	private final OOMainActivity activity;
	private final int x, y, width, height;

	DisplayWebViewTask(OOWebView owner, OOMainActivity activity, int x, int y, int width, int height) {
		this.owner = owner;
		this.activity = activity;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	@Override
	public void run() {
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new OOWebViewClient(owner));
		// destroyWebView removes the bridges by these same names.
		webView.addJavascriptInterface(new InputDialog(), InputDialog.class.getSimpleName());
		webView.addJavascriptInterface(new Browser(), Browser.class.getSimpleName());
		webView.addJavascriptInterface(new ClipBoard(), ClipBoard.class.getSimpleName());
		webView.addJavascriptInterface(new WebFont(), WebFont.class.getSimpleName());

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.setMargins(x, y, 0, 0);
		owner.container.addView(webView, params);
		owner.webView = webView;

		synchronized (this) {
			notify();
		}
	}
}
