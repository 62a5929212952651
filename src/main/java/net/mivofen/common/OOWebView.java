package net.mivofen.common;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import net.mivofen.common.jsinterface.Browser;
import net.mivofen.common.jsinterface.ClipBoard;
import net.mivofen.common.jsinterface.InputDialog;
import net.mivofen.common.jsinterface.WebFont;
import net.mivofen.common.utils.LogUtil;

public class OOWebView {
	
	static final String TAG = OOWebView.class.getSimpleName();
	
	private static final OOWebView sharedInstance = new OOWebView();
    public static OOWebView getInstance()
    {
        return sharedInstance;
    }
    
	/**
	 * Set to true by displayWebView; nothing shown here resets it, and isShow checks webView
	 * instead.
	 */
	boolean displaying = false;
	
	LinearLayout container = null;
	WebView webView = null;
	
	private boolean cookieSet = false;
	private String cookieValue = null;
	
	private OOWebView() {
		LogUtil.d("", "construct OOWebView");
	}
	
	public void setCookie(String name, String value, String domain) {
		LogUtil.d(TAG, LogUtil.getMethodName(), " name=", name, " value=", value, " domain=", domain);
		
		// Name "a", value "1" and domain "host" produce "a=1; domain=host;", applied later in
		// loadUrl.
		cookieValue = name + "=" + value + "; domain=" + domain + ";";
		cookieSet = true;
	}
	
	public void displayWebView(final int x, final int y, final int width, final int height)
	{
		LogUtil.d(TAG, LogUtil.getMethodName());
		displaying = true;
		
		OOMainActivity activity = OOMainActivity.getActivity();
		
		DisplayWebViewTask task = new DisplayWebViewTask(this, activity,
				x, y, width, height);
		
		// The caller holds the task's lock while posting it and waits on that same lock, so this
		// must not be called on the UI thread: waiting there would block the task from ever
		// running.
		synchronized (task) {
			activity.runOnUiThread(task);
			
			try {
				task.wait();
			} catch (InterruptedException e) {
				LogUtil.e(TAG, LogUtil.getMethodName(), e);
			}
		}
	}
	
	final void onLoadFinished() {
		// Cookie syncing stops once a page finishes loading, and loadUrl triggers a sync again
		// before each later load.
		CookieSyncManager.getInstance().stopSync();
		callbackLoadFinish();
	}
	
    public void updateURLScheme(final String urlScheme, final String store, final String packageName) {
    	OOMainActivity activity = OOMainActivity.getActivity();
    	
    	PackageManager manager = activity.getApplicationContext().getPackageManager();
        Intent intent = manager.getLaunchIntentForPackage(packageName);

        String url;
        // A launch intent exists only when the target package is installed, so installed apps open
        // through the URL scheme and others go to the store URL; both open in the external
        // Browser.
        if (intent != null)
        {
        	url = urlScheme;
        }
        else
        {
        	url = store;
        }
        
        new Browser().show(url);
    }

    public void updateURL(String url, final int pattern) {
    	OOMainActivity activity = OOMainActivity.getActivity();
    	
    	// Pattern 2 always, and pattern 3 on API 16 or 17, open the external browser; every other
    	// pattern loads in the embedded view.
    	if (pattern == 2 || (pattern == 3 && isJellyBean())) {
    		new Browser().show(url);
    	} else {
        	String refinedUrl = url;
        	
        	if (pattern == 4) { // File
        		refinedUrl = "file:///android_asset/" + url;
        	}
        	
        	activity.runOnUiThread(new LoadUrlTask(this, refinedUrl));
    	}
    }

    public boolean loadUrl(WebView view, String url) {
        boolean bRet = false;
        
        if (url.startsWith("native://")) {
            invokeNative(url.substring(9));
        } else {
        	if (cookieSet) {    		
	    		CookieManager cookieManager = CookieManager.getInstance();
	    		// An existing cookie for the URL is left untouched; the stored value is only set
	    		// when the URL has none.
	    		if (TextUtils.isEmpty(cookieManager.getCookie(url))) {
	    			cookieManager.setCookie(url, cookieValue);
	    		}
	    		CookieSyncManager.getInstance().sync();
	    		LogUtil.d(TAG, "setting cookie:", cookieManager.getCookie(url));
        	}

            view.loadUrl(url);
            bRet = true;
        }

        return bRet;
    }
	
	public void initOOWebView()
	{
		OOMainActivity activity = OOMainActivity.getActivity();
		
		container = new LinearLayout(activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// The container fills the screen over the game view and stays attached; WebViews are added
		// and removed inside it.
		activity.addContentView(container, params);
		
		CookieSyncManager.createInstance(activity);
		CookieSyncManager.getInstance().startSync();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// All cookies are cleared on each initialisation, so pages start without cookies from
		// earlier runs.
		cookieManager.removeAllCookie();
	}
	
	public void removeWebView()
	{
		if (webView != null) {
			OOMainActivity activity = OOMainActivity.getActivity();
			activity.runOnUiThread(new RemoveWebViewTask(this));
		}
	}
	
	final void destroyWebView() {
		if (webView != null) {
			webView.removeAllViews();
			webView.stopLoading();
			webView.clearAnimation();
			webView.clearFocus();
			webView.setWebViewClient(null);
			webView.clearHistory();
			webView.destroyDrawingCache();
			// Interfaces are removed under their simple class names before destroy.
			webView.removeJavascriptInterface(InputDialog.class.getSimpleName());
			webView.removeJavascriptInterface(Browser.class.getSimpleName());
			webView.removeJavascriptInterface(ClipBoard.class.getSimpleName());
			webView.removeJavascriptInterface(WebFont.class.getSimpleName());
			webView.destroy();
			// Clearing the reference makes isShow false, so the activity stops routing Back keys
			// to the web view.
			webView = null;

			container.removeAllViews();
		}
	}
	
	public WebView getView()
	{
		return this.webView;
	}
	
	public void back()
	{
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		}
	}
	
	public void forward() {
		if (webView != null && webView.canGoForward()) {
			webView.goForward();
		}
	}
	
	public void reload() {
		if (webView != null) {
			webView.reload();
		}
	}
	
	public void stopLoading() {
		if (webView != null) {
			webView.stopLoading();
		}
	}
	
	// ==================== Native callback method ==================== 
	public native void callbackLoadFinish();
	public native void callbackStatus(final int pattern);
	public native void invokeNative(final String message);
	
    public static boolean isShow() {
    	// True whenever a WebView exists, even one hidden with setVisible(false).
    	return getInstance().webView != null;
    }

    public static boolean isJellyBean() {
        // Matches API 16 and 17 exactly, not later versions.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
	
	public void setVisible(final boolean visible) {
		// The null check runs on the caller's thread; the posted task reads webView again when it
		// runs on the UI thread.
		if (null != this.webView) {
			OOMainActivity mainActivity = OOMainActivity.getActivity();
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (visible) {
						webView.setVisibility(View.VISIBLE);
					} else {
						webView.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	
	public void setBackgroundTransparent(final boolean transparent) {
		OOMainActivity mainActivity = OOMainActivity.getActivity();
		
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// No WebView before display or after removal.
				if (webView == null) {
					return;
				}
				if (transparent) {
					webView.setBackgroundColor(Color.TRANSPARENT);
				} else {
					webView.setBackgroundColor(Color.WHITE);
				}
			}
			
		});
	}
}
