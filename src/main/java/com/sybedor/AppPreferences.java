/*
 * Holds one shared SharedPreferences file and writes the firmware version and upgrade progress
 * into it. init must run once with a Context before any setter, because every setter dereferences
 * preferences.
 */
package com.sybedor;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPreferences {

	public static final AppPreferences instance = new AppPreferences();

	public SharedPreferences preferences;
	
	public final void init(Context context) {
		preferences = context.getSharedPreferences("LVMPREFS", Context.MODE_PRIVATE);
	}
	
	public final void setMostRecentServerFw(float version) {
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("MOST_RECENT_SERVER_FW", version);
		editor.apply();
	}
    
    /**
     * A null argument throws NullPointerException when it is unboxed for putBoolean.
     */
    public final void setUpgradeStarted(Boolean started) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("UPGRADE_STARTED", started);
        editor.apply();
    }
    
    public final void setMostRecentSensorVersion(float version) {
    	final SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat("MOST_RECENT_SENSOR_VERSION", version);
		editor.apply();
	}


}
