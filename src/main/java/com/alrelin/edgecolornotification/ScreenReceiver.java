/*
 * Ties two services to screen state. On screen off it stops EdgeStarterService and
 * EdgeContactAlertStarter. On screen on it starts each one that a running-service scan does not
 * list, and passes startTask=true to EdgeStarterService. Other actions do nothing.
 */
package com.alrelin.edgecolornotification;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {  
	@Override 
	public void onReceive(Context context, Intent intent) {  
		// getAction() is dereferenced directly, so every broadcast delivered here must carry an
		// action.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {  
			System.out.println("stoping edgestarter");
			context.stopService(new android.content.Intent()
        	.setClass(context, EdgeStarterService.class));
			System.out.println("stoping alertstarter");
			context.stopService(new android.content.Intent()
        	.setClass(context, EdgeContactAlertStarter.class));
			System.out.println("SCREEN OFF");
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {  
			// Checking first means a service that is already running gets no further start
			// request.
			if(!isMyServiceRunning(EdgeStarterService.class, context)) {
				context.startService(new android.content.Intent()
	        	.setClass(context, EdgeStarterService.class)
	        	.putExtra("startTask", true));
	            System.out.println("starting edgestarter");
			}
			if(!isMyServiceRunning(EdgeContactAlertStarter.class, context)) {
				context.startService(new android.content.Intent()
	        	.setClass(context, EdgeContactAlertStarter.class));
	            System.out.println("starting alertstarter");
			}
			System.out.println("SCREEN ON"); 
		}  
	}  
	/**
	 * Same class-name scan as in ReceiverUserPresent, but nothing here catches its exceptions, so
	 * a failure propagates out of onReceive.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
}
