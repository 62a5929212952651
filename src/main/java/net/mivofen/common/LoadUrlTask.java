package net.mivofen.common;

/**
 * Runs on the UI thread: loads url in the overlay's WebView through OOWebView.loadUrl.
 */
final class LoadUrlTask implements Runnable {
	private final OOWebView owner;
	private final String url;

	LoadUrlTask(OOWebView owner, String url) {
		this.owner = owner;
		this.url = url;
	}

	@Override
	public void run() {
		owner.loadUrl(owner.webView, url);
	}
}
