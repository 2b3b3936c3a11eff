/*
 * Receiver that, for any broadcast it gets, makes sure EdgeContactAlertStarter, ScreenListener
 * and, from API 18, NotifListener are running. It starts each one only when a scan of running
 * services does not list its class. Each start sits in its own try/catch, so one failure does not
 * stop the others.
 */
package com.alrelin.edgecolornotification;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverUserPresent extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			if(!isMyServiceRunning(EdgeContactAlertStarter.class, context)) {
				context.startService(new 
						android.content.Intent(context, EdgeContactAlertStarter.class));
			}
    	} catch(Exception e){
    		e.printStackTrace();
    	}
		try{
			if(!isMyServiceRunning(ScreenListener.class, context)) {
				context.startService(new 
						android.content.Intent(context, ScreenListener.class));
			}
    	} catch(Exception e){
    		e.printStackTrace();
    	}
    	// Below SDK 18 the third service is never started from here.
    	if (android.os.Build.VERSION.SDK_INT >= 18) {
    		try{    	
		        if (!isMyServiceRunning( NotifListener.class, context)) {
	    			context.startService(new android.content.Intent()
	    				.setClass(context, NotifListener.class));
	    		}
	        } catch(Exception e){
	    		e.printStackTrace();
	    	}
		}
	} 
	/**
	 * Compares fully qualified class names with every running service ActivityManager reports;
	 * Integer.MAX_VALUE asks for no limit on the list. Failures go to the caller's catch.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass, Context context) throws Exception {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
}
