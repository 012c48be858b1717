/*
 * Wraps the private SharedPreferences file "MyPreference" with typed getters and setters for three
 * boolean flags and a first-use marker. Each setter writes synchronously with commit, so a read
 * that follows, through any instance, sees the new value. The flags default to false and the
 * first-use marker to true when nothing has been stored.
 */
package com.calralor.wallpaper.background;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreference {

	SharedPreferences mPreferences;

	public MyPreference(Context context) {
		mPreferences = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
	}

	public boolean isShowAD4Check() {
		return mPreferences.getBoolean("isShowAD4Check", false);
	}

	public void setShowAD4Check(boolean show) {
		mPreferences.edit().putBoolean("isShowAD4Check", show).commit();
	}

	public boolean isShowWPSs4Check() {
		return mPreferences.getBoolean("isShowWPSs4Check", false);
	}

	public void setShowWPSs4Check(boolean show) {
		mPreferences.edit().putBoolean("isShowWPSs4Check", show).commit();
	}

	public boolean isShowWPSs4Check4USCountry() {
		return mPreferences.getBoolean("isShowWPSs4Check4USCountry", false);
	}

	public void setShowWPSs4Check4USCountry(boolean show) {
		mPreferences.edit().putBoolean("isShowWPSs4Check4USCountry", show).commit();
	}

	public boolean isFirstTimeUseApp() {
		return mPreferences.getBoolean("isFistTimeUseApp", true);
	}

	public void setFirstTimeUseApp(boolean first) {
		mPreferences.edit().putBoolean("isFistTimeUseApp", first).commit();
	}
}
