/*
 * Hosts the Cocos2d-x game screen and bridges native game code to Android services: Google Play
 * Billing through OOAppBilling, AppsFlyer event tracking, Google Play Games sign-in and
 * achievements, the in-app web view and a progress spinner. onCreate stores the activity in a
 * static field that the static helpers and OOWebView read, so it must run before any of them.
 * Sign-in state lives in three flags shared by onStart, onStop, onPause, onActivityResult and the
 * GoogleApiClient callbacks. Purchase JSON and signature are kept in static strings so native code
 * can read them without an instance.
 */
package net.mivofen.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.mivofen.common.billing.OOAppBilling;
import net.mivofen.common.utils.LogUtil;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;

public class OOMainActivity 
extends Cocos2dxActivity
implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {
	private static final String TAG = OOMainActivity.class.getSimpleName();
	private static OOMainActivity instance;
	
	/**
	 * Static so they can be read and written through the static accessors below without an
	 * activity reference; clearPurchaseInfo resets both to empty strings.
	 */
	private static String purchaseJson      = "";
	private static String purchaseSignature = "";
	/**
	 * Non-null only while a spinner created by showProgressDialog has not been dismissed through
	 * dismissProgressDialog.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Set only in onCreateView, so requestFocus and the back-key fallback in dispatchKeyEvent
	 * depend on the engine having created the view first.
	 */
	private Cocos2dxGLSurfaceView glSurfaceView;
	
	// Cricket
	private static native void initCricket(Context ctx);
	
	// iap methods
	public native void nativeRequestProductsResult(String successJson);
	public native void nativePurchasingResult(String successJson);
	public native void nativePurchasingRetryResult(int successNum);
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Cricket
		initCricket(getApplicationContext());
		// Must be assigned before OOWebView.initOOWebView runs, because that method fetches the
		// activity through getActivity() to attach its container.
		instance = this;

		// AppManager
		OOAppManager.initOOAppManager();
		
		// WebView
		OOWebView.getInstance().initOOWebView();
	   
		// AppBilling
		OOAppBilling.getInstance().bindService();
		
		// 音量コントロール
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		//Google Play achievement
		googleApiClient = new GoogleApiClient.Builder(this)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(Games.API).addScope(Games.SCOPE_GAMES)
			.build();
		if (googleApiClient != null) { LogUtil.d(TAG, "api client created"); }
	}
	
	public Cocos2dxGLSurfaceView onCreateView(){
		glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Arguments are red, green, blue, alpha, depth and stencil bit sizes: an RGB565 surface
		// with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		glSurfaceView.requestFocus();
		return glSurfaceView;
	}
	
	public void requestFocus(){
		glSurfaceView.requestFocus();
	}
	
    @Override
    public void onConfigurationChanged (Configuration config){
	  super.onConfigurationChanged(config);	
    }
	
	protected void onDestroy(){
		super.onDestroy();		
		LogUtil.d(TAG, LogUtil.getMethodName());
		
		// AppBilling
		OOAppBilling.getInstance().unbindService();
		// Ending the whole process after billing is unbound means the static fields here
		// (instance, purchase strings, the Google API client) never survive into a new activity.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	static public OOMainActivity getActivity(){
		return instance;
	}

	protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, LogUtil.getMethodName());
        // While the sign-in resolution screen is on top, signInResolving is true, so audio keeps
        // playing instead of being paused for that screen.
        if (!signInResolving) {
            OOVoiceManager.getInstance().pause();
        }
    }
	
	protected void onResume(){
		super.onResume();
		LogUtil.d(TAG, LogUtil.getMethodName());
	}
	
	protected void onRestart() {
		super.onRestart();
		LogUtil.d(TAG, LogUtil.getMethodName());
		// Audio resumes in onRestart rather than onResume, so it restarts only after the activity
		// came back from being stopped.
		OOVoiceManager.getInstance().resume();
	}
	
	// IAP
	public int iap_canPayment(){
		return OOAppBilling.getInstance().getCanPayment();
	}
	
	public void iap_requestProducts(String[] productIds){
		LogUtil.d(TAG, LogUtil.getMethodName());
		try {
			OOAppBilling.getInstance().querySkuDetails(Arrays.asList(productIds));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void iap_finishPurchase(){
		LogUtil.d(TAG, LogUtil.getMethodName());
		OOAppBilling.getInstance().finishPurchase();
	}
	
	public boolean iap_recoverPurchase(){
		LogUtil.d(TAG, LogUtil.getMethodName());
		return OOAppBilling.getInstance().recoverPurchase();
	}
	
	public boolean iap_isUntreatedTransaction(){
		return OOAppBilling.getInstance().isUntreatedTransaction();
	}
	
	/**
	 * The integer price is turned into its decimal string before billing sees it, e.g. 120 becomes
	 * "120".
	 */
	public void iap_requestPurchasing(String productId, int discount, int price, boolean consume){
		OOAppBilling.getInstance().requestPurchase(productId, discount, String.valueOf(price), consume);
	}
	
	public void iap_retryPurchase(){
	}

	//AppsFlyer CommonEvent
	public void Appsflayer_sendTutorialClear(){
		// Each of these fixed-name events is sent with an empty value map, so only the event name
		// is recorded.
		HashMap<String, Object> eventValue = new HashMap<String, Object>();
		AppsFlyerLib.getInstance().trackEvent(getActivity(), "af_tutorial_completion", eventValue);
	}
	public void Appsflayer_sendDownloadStart(){
		HashMap<String, Object> eventValue = new HashMap<String, Object>();
		AppsFlyerLib.getInstance().trackEvent(getActivity(), "download_start", eventValue);
	}
	public void Appsflayer_sendDownloadEnd(){
		HashMap<String, Object> eventValue = new HashMap<String, Object>();
		AppsFlyerLib.getInstance().trackEvent(getActivity(), "download_end", eventValue);
	}
	public void Appsflayer_sendGacha(String medalType, int rarity, int count){
		// medalType "gold", rarity 5, count 10 gives "gacha_gold_5_10".
		String eventName = "gacha_"+medalType+"_"+rarity+"_"+count;
		HashMap<String, Object> eventValue = new HashMap<String, Object>();
		AppsFlyerLib.getInstance().trackEvent(getActivity(), eventName, eventValue);
	}
	public void Appsflayer_sendLevel(int level){
		// Level 12 gives the event name "level_12".
		String eventName = "level_"+level;
		HashMap<String, Object> eventValue = new HashMap<String, Object>();
		AppsFlyerLib.getInstance().trackEvent(getActivity(), eventName, eventValue);
	}
	public void Appsflayer_sendDuel(){
		HashMap<String, Object> eventValue = new HashMap<String, Object>();
		AppsFlyerLib.getInstance().trackEvent(getActivity(), "duel", eventValue);
	}
	public void Appsflayer_sendRaid(){
		HashMap<String, Object> eventValue = new HashMap<String, Object>();
		AppsFlyerLib.getInstance().trackEvent(getActivity(), "raid", eventValue);
	}
	public void Appsflayer_sendSiege(){
		HashMap<String, Object> eventValue = new HashMap<String, Object>();
		AppsFlyerLib.getInstance().trackEvent(getActivity(), "siege", eventValue);
	}
	public void Appsflayer_sendPurchase(String productID, float revenue){
		// Revenue is sent as a float with a fixed currency code of USD, and the full product ID
		// goes in af_content_id.
		Map eventValue = new HashMap();
		eventValue.put("af_revenue", revenue);
		eventValue.put("af_currency","USD");
		eventValue.put("af_content_id", productID);
		// 製品IDの最後の要素をイベント名に使う
		String[] list = productID.split("\\.");
		AppsFlyerLib.getInstance().trackEvent(getActivity(), "af_"+list[list.length-1], eventValue);
		
		// A second, value-less event is sent on every purchase, in addition to the per-product
		// event.
		HashMap<String,Object> eventValue2 = new HashMap<String, Object>();
		AppsFlyerLib.getInstance().trackEvent(getActivity(), "purchase_user", eventValue2);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A purchase's result is handed to billing along with its resultCode and data.
		if (requestCode == OOAppBilling.REQUEST_PURCHASE) {
			OOAppBilling.getInstance().handleActivityResult(resultCode, data);
		} else if (requestCode == RC_SIGN_IN) {
			// The signin attempt is finished;
            if (resultCode == RESULT_OK) {
                handleSignInResult(requestCode);
                // The user has signed in on the screen: connect silently to use the account.
                connect(true);
            }

            // Cleared whatever the result code, so a cancelled sign-in also lets onPause pause
            // audio again and lets a later failure start a new resolution.
            signInResolving = false;

		} else if (requestCode == REQUEST_ACHIEVEMENT_SHOW &&
                        resultCode == 10001) {
            // When the achievements screen returns result code 10001, the local sign-in flag is
            // cleared and the client disconnected, so onStart will not reconnect on its own.
            signedIn = false;
            if (googleApiClient != null && googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
        }
	}
	
	@Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        LogUtil.d(TAG, "onNewIntent");
        setIntent(newIntent);
    }
	
    public boolean dispatchKeyEvent(KeyEvent ev)
    {
    	boolean result = false;
    	
    	int keyCode = ev.getKeyCode();
    	
    	// Only key-down events are intercepted, and only while OOWebView holds a WebView; isShow
    	// stays true even when that view is hidden with setVisible(false).
    	if (ev.getAction() == KeyEvent.ACTION_DOWN && OOWebView.isShow()) {
    		WebView webView = OOWebView.getInstance().getView();
    		
    		if (keyCode == KeyEvent.KEYCODE_BACK) {
    			if (webView.canGoBack()) {
    				webView.goBack();
    				result = true;
    			} else {
    				// With no web history left, Back goes straight to the GL view's onKeyDown
    				// instead of through the activity, so the game handles it rather than the
    				// default back action.
    				result = glSurfaceView.onKeyDown(keyCode, ev);
    			}
    		} else {
    			result = super.dispatchKeyEvent(ev);
    		}
    	} else {
    		result = super.dispatchKeyEvent(ev);
    	}
    	return result;
    }
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {    	
    	return super.dispatchTouchEvent(ev);
    }

    public void startTrack(int track_id,String user_id ){
    }

    public void setPlayerID(int playerID){
    }

    public void sendPartyTrackEvent(int count){
    }

    //プログレスダイアログ
    
    public void showProgressDialog(){
		LogUtil.d(TAG, "showProgressDialog");
    	// A dialog still showing is dismissed first, so that no spinner is left without a reference.
    	dismissProgressDialog();
    	progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }
    public void dismissProgressDialog(){
   		if( progressDialog != null && progressDialog.isShowing() ){
    		progressDialog.dismiss();
        	progressDialog = null;
       	}
    }
    
	/**
	 * Returns an empty string when the activity has not been created yet or the package lookup
	 * fails.
	 */
	public static String getAppVersion(){
		String version = "";
		if(instance != null){
			try {
				version = instance.getPackageManager().getPackageInfo(instance.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return version;
	}
	
	public static float getDiscFreeSize(){
		File path = instance.getFilesDir();
		// getFreeSpace returns a long, so both divisions are integer: 5,000,000 bytes becomes 4
		// before the conversion to float, giving whole megabytes only.
		return path.getFreeSpace()/1024/1024;
	}
	
	//#####iap関連######
	public static String getPurchaseJson(){
		return purchaseJson;
	}
	
	public static void setPurchaseJson(String json){
		purchaseJson = json;
	}
	
	public static String getPurchaseSignature(){
		return purchaseSignature;
	}
	
	public static void setPurchaseSignature(String signature){
		purchaseSignature = signature;
	}
	
	public static void clearPurchaseInfo(){
		setPurchaseJson("");
		setPurchaseSignature("");
	}
	
	//Google API////////////////////////////////////////////////////////////////
 
    // 処理用のリクエストID
    // これを使うことで更にリクエスト結果を識別して処理できる
    private static final int RC_SIGN_IN = 100;

    /**
     * Static so the static achievement helpers can reach it; created once in onCreate.
     */
    private static GoogleApiClient googleApiClient = null;
    /**
     * True from the moment a sign-in resolution screen is started until its result arrives in
     * onActivityResult; it blocks a second resolution and keeps onPause from pausing audio.
     */
    private boolean signInResolving = false;
    // 接続が完了しているかどうか
    private boolean signedIn = false;
    /**
     * Recorded by connect so that onConnectionFailed, which runs later, knows whether it may show
     * a sign-in screen.
     */
    private boolean connectSilently = false;

    public static boolean isSigneIn() {
    	LogUtil.d(TAG, LogUtil.getMethodName());
    	// Reads instance directly, so this requires onCreate to have run; trySignIn checks for the
    	// activity before calling it.
    	return instance.signedIn;
    }
    
    public static void trySignIn() {
        OOMainActivity activity = OOMainActivity.getActivity();
    	if (null != activity && !isSigneIn()) {
    		// A non-silent connect, so a SIGN_IN_REQUIRED failure will open the account picker.
    		activity.connect(false);
    	}
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.d(TAG, LogUtil.getMethodName());
        try {
            LogUtil.d(TAG, "connected onStart");
            if (googleApiClient != null && !googleApiClient.isConnected()
                    && !googleApiClient.isConnecting() && isSigneIn()) {
                connect(true);
            }
        } catch (Exception e) {
            LogUtil.d(e.getMessage());
        }
    }
 
    @Override
    protected void onStop() {
    	LogUtil.d(TAG, LogUtil.getMethodName());
        if (googleApiClient != null) {
            // Disconnects on every stop, so achievement calls made while stopped take the
            // reconnect branch instead.
            googleApiClient.disconnect();
        }
        super.onStop();
    }
 
    // GoogleApiClient.ConnectionCallbacks Interfaces
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    	LogUtil.d(TAG, LogUtil.getMethodName());
        // Could not connect to Google Play Services.  The user needs to select an account,
        // grant permissions or resolve an error in order to sign in. Refer to the javadoc for
        // ConnectionResult to see possible error codes.  
        try {
            LogUtil.d(TAG, "接続失敗");
            // Only a sign-in-required failure that has a resolution and no resolution already
            // running is handled; any other failure is only logged.
            if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED
                            && !signInResolving && result.hasResolution()) {
                // A silent attempt never shows UI; the player stays signed out until a non-silent
                // connect, such as trySignIn.
                if (connectSilently) {
                    signInResolving = false;
                } else {
                    signInResolving = true;
                    LogUtil.d(TAG, "try signin");
                    // The outcome comes back to onActivityResult with request code RC_SIGN_IN.
                    result.startResolutionForResult(this, RC_SIGN_IN);
                }
                signedIn = false;

            }
        } catch (Exception e) {
            LogUtil.d(TAG, e.getMessage());
            // If starting the resolution throws, the flag is reset and a non-silent connect is
            // retried, which can reach this handler again.
            signInResolving = false;
            connect(false);
        }
    }
 
    @Override
    public void onConnected(Bundle connectionHint) {
    	LogUtil.d(TAG, LogUtil.getMethodName());
        
        if ( googleApiClient != null ) {
            Player p = Games.Players.getCurrentPlayer(googleApiClient);
            // signedIn becomes true only when a current player is available; a connection without
            // one leaves the flag unchanged.
            if ( p != null ) {
                LogUtil.d(TAG, p.getDisplayName() + "ログイン中");
                signedIn = true;
            }
        }
    }
 
    @Override
    public void onConnectionSuspended(int cause) {
    	LogUtil.d(TAG, LogUtil.getMethodName());
    	// Suspension is only logged; signedIn is left as it was.
    	switch (cause) {
    	case CAUSE_NETWORK_LOST:
    		LogUtil.d(TAG, "CAUSE_NETWORK_LOST");
    		break;
    	case CAUSE_SERVICE_DISCONNECTED:
    		LogUtil.d(TAG, "CAUSE_SERVICE_DISCONNECTED");
    		break;
    	default:
    		break;
    	}
    }
 
    // Connecting to Google Play Game Service
    protected void connect(boolean silently) {
    	LogUtil.d(TAG, LogUtil.getMethodName());
        // Stored before the connect attempt, so even calls that do nothing because a connection
        // exists or is in progress change how the next failure is handled.
        connectSilently = silently;
        try {
	        if (googleApiClient == null) {
	        	LogUtil.d(TAG, "client is null");
	        } else if (googleApiClient.isConnecting()) {
	        	LogUtil.d(TAG, "now connecting");
	        } else if (googleApiClient.isConnected()) {
	        	LogUtil.d(TAG, "already connected");
	        } else {
	        	// Success or failure is reported asynchronously to onConnected or
	        	// onConnectionFailed; exceptions from these checks are swallowed.
	        	googleApiClient.connect();
	        	LogUtil.d(TAG, "try connect");
	        }
        } catch (Exception e) {
        	// ignore
        }
    }
    
    private void handleSignInResult(int resultCode) {
    	// RESULT_OK leaves state alone here; result code 10002 is logged as a sign-in failure, and
    	// any other non-OK code sets signedIn to true.
    	if(RESULT_OK != resultCode) {
    		LogUtil.d(TAG,"!RESULT_OK resultCode:"+resultCode);
    		if(10002 == resultCode){
    			Log.d(TAG,"サインイン失敗");   
    		}else{
                this.signedIn = true;
            }
    	}
    }
 
    public static void achievementsUnlock(String achievementId) {
    	LogUtil.d(TAG, LogUtil.getMethodName());
    	LogUtil.d(TAG, achievementId);
    	if (instance != null && googleApiClient != null) {
	    	if (googleApiClient.isConnected()) {
	    		// When not connected, only a silent connect is started and this achievement ID is
	    		// not unlocked by the call; the caller must call again after connecting.
	    		Games.Achievements.unlock(googleApiClient, achievementId);
		    } else {
		    	instance.connect(true);
		    }
    	}
    }
    
    public static void requestIsSignInAsync() {
    	LogUtil.d(TAG, LogUtil.getMethodName());
    	// Only starts a silent connect; the signed-in answer arrives later through onConnected
    	// setting signedIn.
    	if (instance != null && !isSigneIn() && googleApiClient != null) {
		    instance.connect(true);
    	}
    }
    
    public static void sendNowPlayerLevel(String achievements) {
    	LogUtil.d(TAG, LogUtil.getMethodName());
    	
    	// IDs come comma-separated; limit 0 drops trailing empty strings, so "a,b," gives ["a",
    	// "b"], though an empty middle entry such as "a,,b" is kept.
    	String[] achievementIds = achievements.split(",", 0);
    	
    	// Unlike the other static helpers, this dereferences googleApiClient and instance without
    	// checking, so onCreate must have run first.
    	if (googleApiClient.isConnected()) {
    		for (int idx = 0; idx < achievementIds.length; idx++) {
    			Games.Achievements.unlock(googleApiClient, achievementIds[idx]);
    		}
    	} else {
    		instance.connect(true);
    	}
    }
 
    public static void achievementShow() {
    	LogUtil.d(TAG, LogUtil.getMethodName());
    	if( instance != null && googleApiClient != null ){
            if (googleApiClient.isConnected()) {
	    		// The screen's result returns to onActivityResult under REQUEST_ACHIEVEMENT_SHOW.
	    		instance.startActivityForResult(
	    				Games.Achievements.getAchievementsIntent(googleApiClient), REQUEST_ACHIEVEMENT_SHOW);
		    } else {
		    	instance.connect(true);
		    }
    	}
    }
    
    /**
     * Request code for the achievements screen; must differ from RC_SIGN_IN and the billing
     * request code for onActivityResult to route results correctly.
     */
    private static final int REQUEST_ACHIEVEMENT_SHOW = 10004;

	public static void callFinishActivity(){
		LogUtil.d(TAG, LogUtil.getMethodName());
		if(instance != null){
			// finish leads to onDestroy, which unbinds billing and ends the process.
			instance.finish();
		}
	}
}
