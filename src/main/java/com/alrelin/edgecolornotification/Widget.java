/*
 * Home-screen widget provider whose icon, when tapped, broadcasts a custom action back to this
 * class, which then launches EdgeContactPagerActivity. Each update rebuilds the RemoteViews,
 * attaches the click PendingIntent and pushes the views to every placed instance. The last built
 * views are also kept in the shared static rview.
 */
package com.alrelin.edgecolornotification;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class Widget extends AppWidgetProvider {
    public static RemoteViews rview;
	public static final String TAG_IMAGE_CLICK = "com.alrelin.widgetclick.changeimage";
	
	@Override
	public void onReceive(Context context, Intent intent) {
        System.out.println("ON RECEIVE LLAMADO");
		// Only the custom click action is handled here; any other broadcast goes to the
		// superclass, which dispatches the standard widget callbacks such as onUpdate.
		if (intent.getAction().equals(TAG_IMAGE_CLICK)) {
			Intent homeIntent = new Intent();
			// NEW_TASK is required because a receiver context is not an activity; with CLEAR_TASK,
			// the activity starts in a fresh task, hidden from recents and without a transition.
			homeIntent
			.setClass(context, EdgeContactPagerActivity.class)
			.setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
							| Intent.FLAG_ACTIVITY_NO_ANIMATION
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(homeIntent);

		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onDisabled(Context context) {
	}

	static void updateWidgetState(Context context, String starStatus) {
        System.out.println("UPDATE WIDGET STATE LLAMADO");
		RemoteViews views = buildUpdate(context, starStatus);

		// Update the widgets
		ComponentName thisWidget = new ComponentName(context, Widget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// Updating through the provider's ComponentName replaces the views of every instance of
		// this widget at once.
		manager.updateAppWidget(thisWidget, views);
	}
    
    private static RemoteViews buildUpdate(Context context, String starStatus) {
        System.out.println("REMOTE VIEWS LLAMADO");
            rview = new RemoteViews(context.getPackageName(), R.layout.widget);
            
          //connect with activity if widget is clicked.
            final Intent active = new Intent (context, Widget.class);
            active.setAction(Widget.TAG_IMAGE_CLICK);
            // The broadcast is aimed explicitly at Widget, so a tap comes back to onReceive
            // carrying TAG_IMAGE_CLICK.
            final PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active , 0);
            rview.setOnClickPendingIntent(R.id.widgetIcon, actionPendingIntent);
              
            //update widget
            return rview;
	}

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        System.out.println("WIDGET ONUPDATE");
        
		// The given appWidgetIds are not used; all instances are refreshed together.
		updateWidgetState(context, "");
	}
}
