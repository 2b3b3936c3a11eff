/*
 * IntentService that, for the showReminder action, first checks the showReminder preference
 * (default true), then the call state and screen state. It opens LockScreenFullIcon only when no
 * call is active and the screen is off.
 */
package com.alrelin.edgecolornotification;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Display;

/**
 * Shows LockScreenFullIcon as a reminder when the showReminder action arrives.
 */
public class ShowReminderService extends IntentService {
	private static final String TAG = "TimeUpdater";

	public ShowReminderService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		if (intent.getAction().equals(
				"com.alrelin.edgecolornotifications.showReminder")) {
			if(!prefs.getBoolean("showReminder", true))
				return;
			TelephonyManager tm = (TelephonyManager) getBaseContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			int state = tm.getCallState();
			// CALL_STATE_IDLE means no ringing or active call, so the reminder never covers a
			// call; it also stays hidden while the screen is on.
			if(state==TelephonyManager.CALL_STATE_IDLE && (!isScreenOn(getApplicationContext()))){
				startActivity(new Intent().setClass(getApplicationContext(),
						LockScreenFullIcon.class)
						.setFlags(
								Intent.FLAG_ACTIVITY_SINGLE_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
										| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
										| Intent.FLAG_ACTIVITY_NO_ANIMATION));
				this.stopSelf();

			}

		}
	}
	/**
	 * From API 20 on, any display whose state is not STATE_OFF counts as on, so one lit display
	 * among several is enough; older devices ask PowerManager directly.
	 */
	@SuppressLint("NewApi")
	public boolean isScreenOn(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			DisplayManager dm = (DisplayManager) context
					.getSystemService(Context.DISPLAY_SERVICE);
			boolean screenOn = false;
			for (Display display : dm.getDisplays()) {
				if (display.getState() != Display.STATE_OFF) {
					screenOn = true;
				}
			}
			return screenOn;
		} else {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			boolean screenOn = pm.isScreenOn();

			return screenOn;
		}
	}
}
