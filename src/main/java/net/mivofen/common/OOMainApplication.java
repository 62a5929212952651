/*
 * Application subclass that records itself in a static field on creation and installs MultiDex
 * when its base context is attached.
 */
package net.mivofen.common;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

public class OOMainApplication extends Application{
	static OOMainApplication instance=null;
	
	public void onCreate() {
        super.onCreate();
        instance = this;
    }
	protected void attachBaseContext(Context base) {
	    super.attachBaseContext(base);
	    // Installed in attachBaseContext, before onCreate, so classes in secondary dex files can
	    // be loaded from the start.
	    MultiDex.install(this);
	}
	public static OOMainApplication getInstance(){
		return instance;
	}

	public void startSmartBeatLoging(String assetKey, String errorTitle){
    }

    public void setSmartBeatPlayerID(int playerID){
    }
}
