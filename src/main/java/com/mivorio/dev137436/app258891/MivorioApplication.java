package com.mivorio.dev137436.app258891;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {

	private RefWatcher refWatcher;
	private static Resources resources;
	private static Context appContext;

	/**
	 * The application context, for calls that have no context of their own; null before onCreate.
	 */
	static Context getAppContext() {
		return appContext;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs in attachBaseContext, after super, so secondary dex files are loaded before
		// onCreate or any class they contain is used.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		refWatcher = RefWatcher.DISABLED;
		// These static fields stay null until onCreate runs. They hold application-level objects,
		// never an activity.
		resources = getResources();
		appContext = getApplicationContext();
		// Reading the singleton instances makes sure they are created at startup
		SettingsHolder settings = SettingsHolder.SingletonHolder.INSTANCE;

		AdBanner.init(this);
		StateHolder state = StateHolder.SingletonHolder.INSTANCE;
	}
}
