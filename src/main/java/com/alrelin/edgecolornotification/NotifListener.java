/*
 * Watches posted and removed notifications. When a notification arrives from a package in the
 * serialized whitelist file, the phone is idle and every display is off, it launches
 * LockScreenFullIcon with the package name. Repeats from the same package are held back for 10
 * seconds. On removal it drops the package from the semicolon-separated reminderNotifs preference
 * and cancels the reminder alarm once nothing is left. A receiver registered in onCreate routes
 * the opened-notification broadcast to cancelNotif, which clears all of that package's active
 * notifications. lastPackage and lastPosted carry the throttle state from one callback to the
 * next.
 */
package com.alrelin.edgecolornotification;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.Display;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class NotifListener extends NotificationListenerService {

	private String currentPackage;
	private SharedPreferences defaultPrefs;
	/**
	 * Time of the last lock-screen launch in milliseconds; together with lastPackage it throttles
	 * repeats.
	 */
	private long lastPosted;
	/**
	 * Starts empty so the first notification from any package passes the throttle check.
	 */
	private String lastPackage = "";
	private BroadcastReceiver myReceiver;

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		// Fetched here as well, so the callback never depends on onCreate having set it.
		if (defaultPrefs == null)
			defaultPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);
 
		// The appActive preference defaults to on; API 18 is the level that introduced
		// notification listener callbacks.
		if (defaultPrefs.getBoolean("appActive", true)
				&& Build.VERSION.SDK_INT >= 18) {
			this.currentPackage = sbn.getPackageName();

			// Whitelist written by NotifWhiteList as a serialized ArrayList of package names.
			File file = new File(getDir("data", MODE_PRIVATE), "whiteListNotif");
			ObjectInputStream is = null;
			 ArrayList<String> map;

			try {
				is = new ObjectInputStream(new FileInputStream(file));

				map = (ArrayList<String>) is.readObject();

			} catch (Exception ex) {

				ex.printStackTrace();

				// A missing or unreadable file yields an empty list, so no package matches.
				map = new ArrayList<String>();

			}
			try {
				// If opening failed, is is still null, and the resulting exception is caught and
				// only logged.
				is.close();
			} catch (Exception ex) {
				ex.printStackTrace();

			}

			// The same package within 10 s of the last launch is skipped. For example, after a
			// launch for A at t=1000, another A at t=8000 fails (8000 < 11000) and one at t=11000
			// passes; a different package always passes.
			if (!lastPackage.equals(currentPackage)
					|| (lastPackage.equals(currentPackage) && System
							.currentTimeMillis() >= (lastPosted + 10000))) {

				if (map.contains(currentPackage)) {

					TelephonyManager tm = (TelephonyManager) this
							.getBaseContext().getSystemService(
									Context.TELEPHONY_SERVICE);

					int state = tm.getCallState();
					// Only proceeds when no call is ringing or active.
					if (state == TelephonyManager.CALL_STATE_IDLE) {

						boolean isOn = isScreenOn(getApplicationContext());

						if (!isOn) {

							// Starting an activity from a Service requires FLAG_ACTIVITY_NEW_TASK;
							// the other flags keep the screen out of recents and replace any
							// earlier task.
							this.startActivity(new Intent()
									.putExtra("packagename", currentPackage)
									.setClass(getApplicationContext(),
											LockScreenFullIcon.class)
									.setFlags(
											Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_SINGLE_TOP
													| Intent.FLAG_ACTIVITY_NO_ANIMATION
													| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
													| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
													| Intent.FLAG_ACTIVITY_CLEAR_TASK));

							// Throttle state changes only after an actual launch, so skipped
							// notifications do not extend the 10 s window.
							lastPosted = System.currentTimeMillis();

							lastPackage = currentPackage;
						}

					}

				}
			}
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		if (defaultPrefs == null)
			defaultPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);

		String paket = sbn.getPackageName();
		String notifs = defaultPrefs.getString("reminderNotifs", "");;
		if (!notifs.equals("")) {
			// The list is rebuilt without paket, dropping entries that lack a dot; each kept entry
			// gets a leading ';', e.g. "a.b;c.d" minus "a.b" gives ";c.d".
			String[] allnotifs=notifs.split(";");
			String newNotifs ="";
			for (String string : allnotifs) {
				if (string!=null && string.contains(".") && !string.equals(paket)) {
					newNotifs = newNotifs + ";" +string;
				}
			}
			
			System.out.println(newNotifs);
			if (newNotifs.equals("")) {
				Intent rem = new Intent(
						"com.alrelin.edgecolornotifications.showReminder");
				// FLAG_NO_CREATE returns the existing reminder PendingIntent (request code 1), or
				// null if none exists, so nothing is created just to cancel it.
				PendingIntent pi = PendingIntent.getService(getApplicationContext(),
						1, rem,
						PendingIntent.FLAG_NO_CREATE);
				

				if (pi != null) {
					AlarmManager am = (AlarmManager) getApplicationContext()
							.getSystemService(Context.ALARM_SERVICE);

					// Both the scheduled alarm and the PendingIntent itself are cancelled.
					am.cancel(pi);
					pi.cancel();
				}
			}
			defaultPrefs.edit().putString("reminderNotifs", newNotifs).commit();
			
		}

		try {
			// Whatever the list says, once no notifications are active the reminder is stopped and
			// the list cleared.
			if (getActiveNotifications().length<1) {
				Intent rem = new Intent(
						"com.alrelin.edgecolornotifications.showReminder");
				PendingIntent pi = PendingIntent.getService(getApplicationContext(),
						1, rem,
						PendingIntent.FLAG_NO_CREATE);
				

				if (pi != null) {
					AlarmManager am = (AlarmManager) getApplicationContext()
							.getSystemService(Context.ALARM_SERVICE);

					am.cancel(pi);
					pi.cancel();
					defaultPrefs.edit().putString("reminderNotifs", "").commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
 
	/**
	 * Scans the call log newest first for a missed call still flagged new, then the SMS inbox for
	 * any unread message. When neither exists, it clears the five missedCall/missedSMS slots and
	 * their dates and asks EdgeContactAlertStarter to hide targets 1 to 5.
	 */
	private void handleEdgeTabsMissing() {
		Cursor c = null;
		boolean missCall = false;
		boolean missSMS = false;

		try {
			c = getContentResolver().query(Uri.parse("content://call_log/calls"),
					null, null, null, "date DESC");
			while (c.moveToNext()) {
				String callType = c.getString(c.getColumnIndex(CallLog.Calls.TYPE));
				
				String isCallNew = c.getString(c.getColumnIndex(CallLog.Calls.NEW));
				// TYPE and NEW come back as strings and are parsed; a parse failure ends the scan
				// through the catch, leaving missCall false.
				if (Integer.parseInt(callType) == CallLog.Calls.MISSED_TYPE
						&& Integer.parseInt(isCallNew) > 0) {
					// then its missed call
					missCall = true;
					break;
				}
			}
		} catch (Exception e) {
		} finally{
			c.close();
		}

		// get MISSED SMS
		Uri SMS_INBOX = Uri.parse("content://sms/inbox");

		try {
			 c = getContentResolver().query(SMS_INBOX, null,
					"read=" + "0", null, null);

			while (c.moveToNext()) {
			
				// Any row at all counts as an unread SMS.
				missSMS = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 

		
		if (!missCall && !missSMS) {
	
		for (int i = 1; i < 6; i++) {
			defaultPrefs.edit().remove("missedCall" + i).commit();
			defaultPrefs.edit().remove("missedSMS" + i).commit();
			defaultPrefs.edit().remove("missedCalldate" + i).commit();
			defaultPrefs.edit().remove("missedSMSdate" + i).commit();
			startService(new Intent().setClass(getApplicationContext(),
					EdgeContactAlertStarter.class).putExtra("hideOne", true)
					.putExtra("target", i));
		}
	}
		
	}

	/**
	 * Cancels every active notification whose package equals pack. API 21+ uses the notification
	 * key; older levels use package, tag and id.
	 */
	public void cancelNotif(String pack) {
		try {
			StatusBarNotification[] notifs = getActiveNotifications();
			for (StatusBarNotification statusBarNotification : notifs) {
				if (statusBarNotification.getPackageName().equals(pack)) {
					if (Build.VERSION.SDK_INT >= 21)
						cancelNotification(statusBarNotification.getKey());
					else
						cancelNotification(
								statusBarNotification.getPackageName(),
								statusBarNotification.getTag(),
								statusBarNotification.getId());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		try {
			// Throws if the receiver was never registered; that is logged and ignored.
			unregisterReceiver(myReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		System.out.println("NOTIFICATION LISTENER ON CREATE!");
		lastPosted = 0;

		defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Cancels a package's notifications when the notificationopened broadcast carries a
		// "package" extra; without one it does nothing.
		myReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String myParam = intent.getStringExtra("package");
				if (myParam != null)
					cancelNotif(myParam);

			}
		};
		IntentFilter myFilter = new IntentFilter();
		myFilter.addAction("com.alrelin.edgecolornotifications.notificationopened");

		try {
			// Only senders holding the app's signature permission (LockScreenFullIcon) reach it.
			registerReceiver(myReceiver, myFilter, "com.alrelin.edgecolornotification.permission.NOTIFICATION_OPENED", null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onCreate();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		System.out.println("NOTIFICATION LISTENER ONTASKREMOVED");
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("NOTIFICATION LISTENER ONSTARTCOMMAND");
		return super.onStartCommand(intent, flags, startId);

	}

	 /**
	  * Any display not in STATE_OFF counts as on. Display.getState only exists from API 20, so
	  * older levels ask PowerManager.isScreenOn instead.
	  */
	 public boolean  isScreenOn(Context context) {
	  boolean screenOn = false;
	  if (Build.VERSION.SDK_INT >= 20) { // KITKAT_WATCH
	    DisplayManager dm = (DisplayManager)
	      context.getSystemService(Context.DISPLAY_SERVICE);
	    for (Display display : dm.getDisplays()) {
	      if (display.getState() != Display.STATE_OFF) {
	        screenOn = true;
	      }
	    }
	  } else {
	    PowerManager pm = (PowerManager)
	      context.getSystemService(Context.POWER_SERVICE);
	    screenOn = pm.isScreenOn();
	  }
	  return screenOn;
	 }

}
