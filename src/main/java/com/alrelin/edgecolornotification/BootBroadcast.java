/*
 * Starts EdgeStarterService for any broadcast this receiver gets, but only when the "enablepedge"
 * preference is true; with nothing stored it defaults to false and nothing starts.
 */
package com.alrelin.edgecolornotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootBroadcast extends BroadcastReceiver{

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	if(defaultPrefs.getBoolean("enablepedge", false)) {
	    		context.startService(
	    				new Intent(context, EdgeStarterService.class));
	    	}
	    }
	
}
