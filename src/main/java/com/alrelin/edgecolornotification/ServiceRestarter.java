/*
 * On each broadcast it gets, it starts EdgeStarterService with startTask=true and then
 * EdgeContactAlertStarter, without checking whether either is already running.
 */
package com.alrelin.edgecolornotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceRestarter extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new android.content.Intent()
        	.setClass(context, EdgeStarterService.class)
        	.putExtra("startTask", true));
		context.startService(new Intent().setClass(context, EdgeContactAlertStarter.class));
	}
}
