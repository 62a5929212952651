package net.mivofen.common;

/**
 * Runs on the UI thread: destroys the overlay's WebView, which then no longer displays.
 */
final class RemoveWebViewTask implements Runnable {
	private final OOWebView owner;

	RemoveWebViewTask(OOWebView owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.destroyWebView();
		owner.displaying = false;
	}
}
