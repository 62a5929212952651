/*
 * Shows the overlay WebView from a background thread, as the engine does. Then it checks the
 * view's rectangle, how updateURL's pattern picks between loading, opening outside and loading
 * assets, the client's path to native code, back-key handling, removal, and each JavaScript bridge
 * as a page calls it. ShadowNativeWebView records OOWebView's native callbacks in a static list
 * that display clears. Each test starts with display, which must idle the main looper while the
 * other thread waits, and ends by destroying the activity.
 */
package net.mivofen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.mivofen.common.jsinterface.Browser;
import net.mivofen.common.jsinterface.ClipBoard;
import net.mivofen.common.jsinterface.InputDialog;
import net.mivofen.common.jsinterface.WebFont;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The overlay WebView as native code drives it, and its JavaScript bridges as a page calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	/** What reaches OOWebView's native callbacks. */
	@Implements(OOWebView.class)
	public static class ShadowNativeWebView {
		/**
		 * The list is static, so it gathers calls from every shadow instance until display clears
		 * it.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected void callbackLoadFinish() {
			calls.add("finished");
		}

		@Implementation
		protected void invokeNative(String message) {
			calls.add("native:" + message);
		}
	}

	/**
	 * The same singleton serves every test, and each display gives it a new WebView.
	 */
	private final OOWebView overlay = OOWebView.getInstance();
	private ActivityController<OOMainActivity> controller;
	private OOMainActivity activity;
	private WebView view;

	/** Launches, then displays the WebView from another thread, as the engine's GL thread does. */
	@Before
	public void display() throws InterruptedException {
		ShadowNativeWebView.calls.clear();
		controller = StartTest.launch();
		activity = controller.get();
		// displayWebView waits until DisplayWebViewTask notifies it, and that task runs on the
		// main looper. The loop therefore idles the looper while the thread waits; a plain join
		// would never return.
		Thread glThread = new Thread(() -> overlay.displayWebView(10, 20, 300, 400));
		glThread.start();
		while (glThread.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			// The timed join lets the loop idle again if the task was posted after the last idle.
			glThread.join(10);
		}
		view = overlay.getView();
	}

	@After
	public void destroy() {
		controller.destroy();
	}

	private String lastLoaded() {
		return shadowOf(view).getLastLoadedUrl();
	}

	private String lastOpened() {
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void displaysAtTheRectangleAndLoadsByPattern() {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		// The margins carry x and y, and the params carry width and height, as DisplayWebViewTask
		// sets them: 10,20,300,400.
		assertEquals("10,20,300,400", params.leftMargin + "," + params.topMargin + "," + params.width + "," + params.height);
		assertTrue(view.getParent() == overlay.container && view.getSettings().getJavaScriptEnabled());

		CookieManager.getInstance().setCookie("https://kept.example.com/", "sid=old");
		overlay.setCookie("sid", "abc", ".example.com");
		overlay.updateURL("https://www.example.com/a", 1);
		assertEquals("https://www.example.com/a", lastLoaded());
		assertEquals("sid=abc", CookieManager.getInstance().getCookie("https://www.example.com/a"));
		overlay.updateURL("https://kept.example.com/", 1);
		assertEquals("sid=old", CookieManager.getInstance().getCookie("https://kept.example.com/"));

		overlay.updateURL("https://www.example.com/b", 2);
		assertEquals("https://www.example.com/b", lastOpened());
		overlay.updateURL("https://www.example.com/c", 3);
		assertEquals("https://www.example.com/c", lastLoaded());
		overlay.updateURL("index.html", 4);
		assertEquals("file:///android_asset/index.html", lastLoaded());
		// Only pattern 2 started an activity, and lastOpened already took it, so nothing is left.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void navigationsGoThroughTheOverlayAndFinishedPagesReachNative() {
		WebViewClient client = shadowOf(view).getWebViewClient();
		// Every URL goes to OOWebView.loadUrl, so the client returns true and the WebView never
		// loads by itself.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://www.example.com/next"));
		assertEquals("https://www.example.com/next", lastLoaded());
		assertTrue(client.shouldOverrideUrlLoading(view, "native://msg"));
		assertEquals("https://www.example.com/next", lastLoaded());
		client.onPageFinished(view, "https://www.example.com/next");
		// The native message comes before the finished page, in the order of the calls.
		assertEquals("[native:msg, finished]", ShadowNativeWebView.calls.toString());
	}

	@Test
	public void urlSchemeOpensTheInstalledAppElseTheStore() {
		// A package that is installed opens the scheme URL; a package that is not installed opens
		// the store URL instead.
		overlay.updateURLScheme("mygame://open", "market://details?id=x", activity.getPackageName());
		assertEquals("mygame://open", lastOpened());
		overlay.updateURLScheme("mygame://open", "market://details?id=x", "com.not.installed");
		assertEquals("market://details?id=x", lastOpened());
	}

	@Test
	public void controlsBackKeyAndRemove() {
		shadowOf(view).pushEntryToHistory("https://www.example.com/a");
		shadowOf(view).pushEntryToHistory("https://www.example.com/b");
		overlay.back();
		overlay.forward();
		overlay.reload();
		overlay.stopLoading();
		assertEquals("1,1,1", shadowOf(view).getGoBackInvocations() + "," + shadowOf(view).getGoForwardInvocations() + "," + shadowOf(view).getReloadInvocations());

		overlay.setVisible(false);
		assertEquals(View.GONE, view.getVisibility());
		overlay.setVisible(true);
		assertEquals(View.VISIBLE, view.getVisibility());
		overlay.setBackgroundTransparent(true);
		// true sets Color.TRANSPARENT, and false restores white.
		assertEquals(Color.TRANSPARENT, shadowOf(view).getBackgroundColor());
		overlay.setBackgroundTransparent(false);
		assertEquals(Color.WHITE, shadowOf(view).getBackgroundColor());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With history, the back key goes back in the overlay and is consumed. Without history,
		// the key reaches the engine as key code 4, KEYCODE_BACK.
		shadowOf(view).setCanGoBack(true);
		assertTrue(activity.dispatchKeyEvent(back));
		assertEquals(2, shadowOf(view).getGoBackInvocations());
		shadowOf(view).setCanGoBack(false);
		assertTrue(activity.dispatchKeyEvent(back));
		assertEquals("key down to the engine: 4", ShadowLog.getLogsForTag("Cocos2dxGLSurfaceView").get(0).msg);

		overlay.removeWebView();
		// removeWebView runs RemoveWebViewTask, which destroys the view, empties the container and
		// sets displaying to false.
		assertFalse(OOWebView.isShow() || overlay.displaying);
		assertEquals(0, overlay.container.getChildCount());
		assertTrue(shadowOf(view).wasDestroyCalled());
		// With no WebView left, these calls must not throw.
		overlay.setBackgroundTransparent(true);
		overlay.back();
		overlay.forward();
		overlay.reload();
		overlay.stopLoading();
	}

	@Test
	public void bridgesWorkAsAPageCallsThem() {
		((Browser) shadowOf(view).getJavascriptInterface("Browser")).show("https://www.example.com/help");
		// Browser.show starts an ACTION_VIEW activity for the URL.
		assertEquals("https://www.example.com/help", lastOpened());

		((ClipBoard) shadowOf(view).getJavascriptInterface("ClipBoard")).copy("code123");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("code123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		((InputDialog) shadowOf(view).getJavascriptInterface("InputDialog")).show("Name", "onName");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Mio");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK quotes the typed Mio with JSONObject.quote, so the page's onName gets the string
		// "Mio".
		assertEquals("javascript:onName(\"Mio\")", lastLoaded());

		((WebFont) shadowOf(view).getJavascriptInterface("WebFont")).setFontSize(20);
		// setFontSize posts with runOnUiThread. The test already runs on the main thread, so the
		// post runs at once and the size is set.
		assertEquals(20, view.getSettings().getDefaultFontSize());
	}
}
