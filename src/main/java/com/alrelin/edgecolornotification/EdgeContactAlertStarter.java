/*
 * Keeps up to five narrow overlay tabs on the right screen edge, one for each contact slot 1–5
 * whose missed-call or missed-SMS count in the default SharedPreferences is nonzero.
 * onStartCommand reads intent extras to raise a count, to zero counts and remove tabs
 * (hideOne/hideAll), or to restyle attached tabs when the width or row preference changes. It then
 * calls showView for each slot that still has a count. Each tab's TrayTouchListener passes touches
 * to dragTray, where a horizontal swipe removes every tab and starts PeopleEdgeDetail.
 * mWindowManager, the five tab fields, mRootLayoutParams and x1/x2 are shared by all of these
 * methods, and onTaskRemoved schedules a restart when "enablepedge" is true.
 */
package com.alrelin.edgecolornotification;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("NewApi")
public class EdgeContactAlertStarter extends Service {

	/**
	 * Stays null until the first showView call, so removals attempted before then throw inside
	 * their catch blocks and do nothing.
	 */
	private WindowManager mWindowManager;
	/**
	 * Scratch layout params, replaced on every showView call and on every tab restyle rather than
	 * kept per tab.
	 */
	private WindowManager.LayoutParams mRootLayoutParams;
	/**
	 * x1 is the raw screen X at ACTION_DOWN and x2 the latest raw X during ACTION_MOVE; their
	 * difference decides a swipe.
	 */
	private float x1, x2;
	/**
	 * Raw pixels, not dp, compared with the absolute horizontal distance in dragTray.
	 */
	static final int MIN_DISTANCE = 100;
	/**
	 * Each tab is inflated once and reused, and its tag holds its slot number (1–5), which
	 * dragTray reads back.
	 */
	FrameLayout contact1starter;
	FrameLayout contact2starter;
	FrameLayout contact3starter;
	FrameLayout contact4starter;
	FrameLayout contact5starter;
	/**
	 * Slot from the last intent's "pos" extra, appended to the "missedCall"/"missedSMS" preference
	 * keys; a missing extra gives 0, a suffix no tab reads.
	 */
	int pos = 0;
	/**
	 * Width in dp mirrored from "edgeTabWidth"; top mirrors "tabTop", where 0 puts every tab one
	 * row higher than any other value does.
	 */
	int tabWidth = 11;
	int top = 1;
	private SharedPreferences defaultPrefs;
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onDestroy() {
		// Each removal has its own try, so a tab that was never added, is already removed or is
		// null does not stop the rest from being removed.
		try{
			mWindowManager.removeView(contact1starter);
		}catch(Exception e){
		}
		try{
			mWindowManager.removeView(contact2starter);
		}catch(Exception e){
		}
		try{
			mWindowManager.removeView(contact3starter);
		}catch(Exception e){
		}
		try{
			mWindowManager.removeView(contact4starter);
		}catch(Exception e){
		}
		try{
			mWindowManager.removeView(contact5starter);
		}catch(Exception e){
		}
		super.onDestroy();
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		if(defaultPrefs == null)
			defaultPrefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
		// The restart is scheduled only while the "enablepedge" preference is on; otherwise
		// removing the task leaves the service stopped.
		if(defaultPrefs.getBoolean("enablepedge", false)){
			Intent restartServiceIntent = new Intent(getApplicationContext(),
					this.getClass());
			restartServiceIntent.setPackage(getPackageName());
			// One-shot PendingIntent with request code 1, fired by a non-waking alarm 1000 ms
			// later on the elapsed-time clock, which starts this service again.
			PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1,
					restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmService = (AlarmManager) getApplicationContext()
					.getSystemService(Context.ALARM_SERVICE);
			alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000,
					restartServicePendingIntent);
		}

		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reloaded on every start because showView and the count updates below read it.
		defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The fields start at the same defaults as the preferences, so a first start with default
		// settings skips the restyle.
		if(tabWidth != defaultPrefs.getInt("edgeTabWidth", 11) || top != defaultPrefs.getInt("tabTop", 1)){
			tabWidth = defaultPrefs.getInt("edgeTabWidth", 11);
			top = defaultPrefs.getInt("tabTop", 1);
			// Only the width and row of tabs that already exist are changed here, with the rows
			// showView gives; tabs that are null or not attached throw and are skipped.
			float positions = getResources().getDisplayMetrics().heightPixels / 7;
			// With heightPixels 1920, positions is 274 (integer division), so with top 1 this
			// tab's y is 2*274 = 548 minus 85 dp converted by Utils.dpToPixels.
			try{
				mRootLayoutParams = (WindowManager.LayoutParams) contact1starter.getLayoutParams();
				mRootLayoutParams.width = Utils.dpToPixels(tabWidth, getResources());
				mRootLayoutParams.y = (int) ((top == 0 ? 1 : 2) * positions) - Utils.dpToPixels(85, getResources());
				mWindowManager.updateViewLayout(contact1starter, mRootLayoutParams);
			}catch(Exception e){}
			try{
				mRootLayoutParams = (WindowManager.LayoutParams) contact2starter.getLayoutParams();
				mRootLayoutParams.width = Utils.dpToPixels(tabWidth, getResources());
				mRootLayoutParams.y = (int) ((top == 0 ? 2 : 3) * positions) - Utils.dpToPixels(85, getResources());
				mWindowManager.updateViewLayout(contact2starter, mRootLayoutParams);
			}catch(Exception e){}
			try{
				mRootLayoutParams = (WindowManager.LayoutParams) contact3starter.getLayoutParams();
				mRootLayoutParams.width = Utils.dpToPixels(tabWidth, getResources());
				mRootLayoutParams.y = (int) ((top == 0 ? 3 : 4) * positions) - Utils.dpToPixels(85, getResources());
				mWindowManager.updateViewLayout(contact3starter, mRootLayoutParams);
			}catch(Exception e){}
			try{
				mRootLayoutParams = (WindowManager.LayoutParams) contact4starter.getLayoutParams();
				mRootLayoutParams.width = Utils.dpToPixels(tabWidth, getResources());
				mRootLayoutParams.y = (int) ((top == 0 ? 4 : 5) * positions) - Utils.dpToPixels(85, getResources());
				mWindowManager.updateViewLayout(contact4starter, mRootLayoutParams);
			}catch(Exception e){}
			try{
				mRootLayoutParams = (WindowManager.LayoutParams) contact5starter.getLayoutParams();
				mRootLayoutParams.width = Utils.dpToPixels(tabWidth, getResources());
				mRootLayoutParams.y = (int) ((top == 0 ? 5 : 6) * positions) - Utils.dpToPixels(85, getResources());
				mWindowManager.updateViewLayout(contact5starter, mRootLayoutParams);
			}catch(Exception e){}
		}
		// A start with no intent or no extras, such as a sticky restart, only redisplays tabs
		// whose counts are nonzero.
		if(intent !=null && intent.getExtras() != null){
			pos = intent.getExtras().getInt("pos", 0);

			boolean hideOne = intent.getExtras().getBoolean("hideOne", false);
			boolean hideAll = intent.getExtras().getBoolean("hideAll", false);
			int target = 0;
			if(hideOne)
				target = intent.getExtras().getInt("target", 0);		

			// Only the key's presence matters, and missedCall wins if both keys are sent; the
			// count goes up by one and a timestamp from getFormattedDate is stored.
			if(intent.getExtras().containsKey("missedCall")){
				defaultPrefs.edit().putInt("missedCall" + pos,  defaultPrefs.getInt("missedCall" + pos,0) + 1).commit();
				defaultPrefs.edit().putString("missedCalldate" + pos, getFormattedDate()).commit();
			}else if(intent.getExtras().containsKey("missedSMS")){
				defaultPrefs.edit().putInt("missedSMS" + pos,  defaultPrefs.getInt("missedSMS" + pos,0) + 1).commit();
				defaultPrefs.edit().putString("missedSMSdate" + pos, getFormattedDate()).commit();
			}

			// Hide requests return before any showView call, so tabs are not redisplayed in the
			// same start.
			if(hideAll || hideOne){

				if(hideOne){
					// Zeroing both counts keeps the slot from being shown on later starts; a
					// target outside 1–5 only zeroes keys and removes no view.
					defaultPrefs.edit().putInt("missedCall" + target,  0).commit();
					defaultPrefs.edit().putInt("missedSMS" + target,  0).commit();
					if(target == 1){
						try{
							mWindowManager.removeView(contact1starter);
						}catch(Exception e){
							e.printStackTrace();
						}
					}else if(target == 2){
						try{
							mWindowManager.removeView(contact2starter);
						}catch(Exception e){
							e.printStackTrace();
						}
					}else if(target == 3){
						try{
							mWindowManager.removeView(contact3starter);
						}catch(Exception e){}
					}else if(target == 4){
						try{
							mWindowManager.removeView(contact4starter);
						}catch(Exception e){}
					}else if(target == 5){
						try{
							mWindowManager.removeView(contact5starter);
						}catch(Exception e){}
					}

				}
				// hideAll removes every tab but leaves the counts, so the next start without hide
				// extras shows them again; hideOne and hideAll can both apply in one intent.
				if(hideAll){
					try{
						mWindowManager.removeView(contact1starter);
					}catch(Exception e){}
					try{
						mWindowManager.removeView(contact2starter);
					}catch(Exception e){}
					try{
						mWindowManager.removeView(contact3starter);
					}catch(Exception e){}
					try{
						mWindowManager.removeView(contact4starter);
					}catch(Exception e){}
					try{
						mWindowManager.removeView(contact5starter);
					}catch(Exception e){}
				}

				return START_STICKY;
			}else{
				// A slot is shown when either count is nonzero; for a tab that is already
				// attached, the addView failure is caught inside showView and the tab stays where
				// it is.
				if(defaultPrefs.getInt("missedCall1", 0) != 0 || defaultPrefs.getInt("missedSMS1", 0) != 0)
					showView(1);
				if(defaultPrefs.getInt("missedCall2", 0) != 0 || defaultPrefs.getInt("missedSMS2", 0) != 0)
					showView(2);
				if(defaultPrefs.getInt("missedCall3", 0) != 0 || defaultPrefs.getInt("missedSMS3", 0) != 0)
					showView(3);
				if(defaultPrefs.getInt("missedCall4", 0) != 0 || defaultPrefs.getInt("missedSMS4", 0) != 0)
					showView(4);
				if(defaultPrefs.getInt("missedCall5", 0) != 0 || defaultPrefs.getInt("missedSMS5", 0) != 0)
					showView(5);
			}

		}else{
			if(defaultPrefs.getInt("missedCall1", 0) != 0 || defaultPrefs.getInt("missedSMS1", 0) != 0)
				showView(1);
			if(defaultPrefs.getInt("missedCall2", 0) != 0 || defaultPrefs.getInt("missedSMS2", 0) != 0)
				showView(2);
			if(defaultPrefs.getInt("missedCall3", 0) != 0 || defaultPrefs.getInt("missedSMS3", 0) != 0)
				showView(3);
			if(defaultPrefs.getInt("missedCall4", 0) != 0 || defaultPrefs.getInt("missedSMS4", 0) != 0)
				showView(4);
			if(defaultPrefs.getInt("missedCall5", 0) != 0 || defaultPrefs.getInt("missedSMS5", 0) != 0)
				showView(5);
		}

		// START_STICKY has the system recreate the service after it is killed, calling this with a
		// null intent and so reaching the else branch above.
		return START_STICKY;
	}

	/**
	 * Returns "<locale date>T<HH:mm>", with the time on the 24-hour clock, so 09:05 and 21:05
	 * differ.
	 */
	public String getFormattedDate() {
		// The date part follows the user's locale date format and the time part is formatted
		// separately, joined by "T".
		Date currentDate = Calendar.getInstance().getTime();
		java.text.DateFormat dateFormat = android.text.format.DateFormat
				.getDateFormat(this);
		String formattedCurrentDate = dateFormat.format(currentDate);
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm",
				Locale.getDefault());
		String timeText = timeFormat.format(date);
		return formattedCurrentDate + "T" + timeText;
	}
	/**
	 * Slot n sits at row n (tabTop 0) or n+1 (otherwise) of height/7, minus 85 dp, measured from
	 * the top with END gravity; e.g. height 2000 gives 285, so slot 3 with tabTop 1 is at 4*285
	 * minus 85 dp. Each tab is tabWidth dp by 80 dp, a non-focusable TYPE_PHONE overlay that lets
	 * touches outside it pass to the windows below and may extend past the screen edges.
	 */
	private void showView(int position) {

		int height = getResources().getDisplayMetrics().heightPixels;
		float positions = height /7;
		if (mWindowManager == null) {
			mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		}
		if(position == 1){
			// Background and tag are set only when the tab is inflated, because the view object is
			// kept for later calls.
			if (contact1starter == null){
				contact1starter = (FrameLayout) LayoutInflater.from(this).inflate(
						R.layout.people_edge_alert_starter, null);
				contact1starter.setBackgroundResource(R.drawable.alert_starter_1);
				contact1starter.setTag(1);
			}
			mRootLayoutParams = new WindowManager.LayoutParams(Utils.dpToPixels(tabWidth, getResources()),
					Utils.dpToPixels(80, getResources()), WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					PixelFormat.TRANSLUCENT);
			if(defaultPrefs.getInt("tabTop", 1) == 0){
				mRootLayoutParams.y = (int) (1 * positions) - Utils.dpToPixels(85, getResources());
				mRootLayoutParams.gravity = Gravity.TOP | Gravity.END;
			}else{
				mRootLayoutParams.y = (int) (2 * positions) - Utils.dpToPixels(85, getResources());
				mRootLayoutParams.gravity = Gravity.TOP | Gravity.END;
			}
			// Set again on every call because dragTray clears all listeners after a swipe.
			contact1starter.setOnTouchListener(new TrayTouchListener());
			// A failed add, for example when the tab is already attached, is swallowed and the tab
			// keeps its previous layout.
			try{
				mWindowManager.addView(contact1starter, mRootLayoutParams);
			}catch(Exception e){

			}
		}else if(position == 2){
			if (contact2starter == null){
				contact2starter = (FrameLayout) LayoutInflater.from(this).inflate(
						R.layout.people_edge_alert_starter, null);
				contact2starter.setBackgroundResource(R.drawable.alert_starter_2);
				contact2starter.setTag(2);
			}
			mRootLayoutParams = new WindowManager.LayoutParams(Utils.dpToPixels(tabWidth, getResources()),
					Utils.dpToPixels(80, getResources()), WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					PixelFormat.TRANSLUCENT);
			if(defaultPrefs.getInt("tabTop", 1) == 0){
				mRootLayoutParams.y = (int) (2 * positions) - Utils.dpToPixels(85, getResources());
				mRootLayoutParams.gravity = Gravity.TOP | Gravity.END;
			}else{
				mRootLayoutParams.y = (int) (3 * positions) - Utils.dpToPixels(85, getResources());
				mRootLayoutParams.gravity = Gravity.TOP | Gravity.END;
			}
			contact2starter.setOnTouchListener(new TrayTouchListener());
			try{
				mWindowManager.addView(contact2starter, mRootLayoutParams);
			}catch(Exception e){

			}
		}else if(position == 3){
			if (contact3starter == null){
				contact3starter = (FrameLayout) LayoutInflater.from(this).inflate(
						R.layout.people_edge_alert_starter, null);
				contact3starter.setBackgroundResource(R.drawable.alert_starter_3);
				contact3starter.setTag(3);
			}
			mRootLayoutParams = new WindowManager.LayoutParams(Utils.dpToPixels(tabWidth, getResources()),
					Utils.dpToPixels(80, getResources()), WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					PixelFormat.TRANSLUCENT);
			if(defaultPrefs.getInt("tabTop", 1) == 0){
				mRootLayoutParams.y = (int) (3 * positions) - Utils.dpToPixels(85, getResources());
				mRootLayoutParams.gravity = Gravity.TOP | Gravity.END;
			}else{
				mRootLayoutParams.y = (int) (4 * positions) - Utils.dpToPixels(85, getResources());
				mRootLayoutParams.gravity = Gravity.TOP | Gravity.END;
			}
			contact3starter.setOnTouchListener(new TrayTouchListener());
			try{
				mWindowManager.addView(contact3starter, mRootLayoutParams);
			}catch(Exception e){

			}
		}else if(position == 4){
			if (contact4starter == null){
				contact4starter = (FrameLayout) LayoutInflater.from(this).inflate(
						R.layout.people_edge_alert_starter, null);
				contact4starter.setBackgroundResource(R.drawable.alert_starter_4);
				contact4starter.setTag(4);
			}
			mRootLayoutParams = new WindowManager.LayoutParams(Utils.dpToPixels(tabWidth, getResources()),
					Utils.dpToPixels(80, getResources()), WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					PixelFormat.TRANSLUCENT);
			if(defaultPrefs.getInt("tabTop", 1) == 0){
				mRootLayoutParams.y = (int) (4 * positions) - Utils.dpToPixels(85, getResources());
				mRootLayoutParams.gravity = Gravity.TOP | Gravity.END;
			}else{
				mRootLayoutParams.y = (int) (5 * positions) - Utils.dpToPixels(85, getResources());
				mRootLayoutParams.gravity = Gravity.TOP | Gravity.END;
			}
			contact4starter.setOnTouchListener(new TrayTouchListener());
			try{
				mWindowManager.addView(contact4starter, mRootLayoutParams);
			}catch(Exception e){

			}
		}else if(position == 5){
			if (contact5starter == null){
				contact5starter = (FrameLayout) LayoutInflater.from(this).inflate(
						R.layout.people_edge_alert_starter, null);
				contact5starter.setBackgroundResource(R.drawable.alert_starter_5);
				contact5starter.setTag(5);
			}
			mRootLayoutParams = new WindowManager.LayoutParams(Utils.dpToPixels(tabWidth, getResources()),
					Utils.dpToPixels(80, getResources()), WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					PixelFormat.TRANSLUCENT);
			if(defaultPrefs.getInt("tabTop", 1) == 0){
				mRootLayoutParams.y = (int) (5 * positions) - Utils.dpToPixels(85, getResources());
				mRootLayoutParams.gravity = Gravity.TOP | Gravity.END;
			}else{
				mRootLayoutParams.y = (int) (6 * positions) - Utils.dpToPixels(85, getResources());
				mRootLayoutParams.gravity = Gravity.TOP | Gravity.END;
			}
			contact5starter.setOnTouchListener(new TrayTouchListener());
			try{
				mWindowManager.addView(contact5starter, mRootLayoutParams);
			}catch(Exception e){

			}
		}
	}

	/**
	 * DOWN, MOVE, UP and CANCEL are passed to dragTray with raw screen coordinates and consumed;
	 * ACTION_OUTSIDE and any other action return false.
	 */
	private class TrayTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int action = event.getActionMasked();
			boolean handled = false;

			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
				dragTray(action, (int) event.getRawX(), (int) event.getRawY(), v);
				// Called for every one of these events, not only on release.
				v.performClick();
				handled = true;

				break;
			case MotionEvent.ACTION_OUTSIDE:
				break;

			default:

				break;
			}

			return handled;
		}
	}
	// A horizontal swipe past MIN_DISTANCE hides all tabs and opens the detail screen for the swiped contact
	private void dragTray(int action, int x, int y, View v) {
		// Only DOWN and MOVE are acted on, so the swipe fires mid-gesture as soon as the distance
		// is exceeded, in either direction; UP and CANCEL do nothing.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			x1 = x;
			break;

		case MotionEvent.ACTION_MOVE:
			x2 = x;
			float deltaX = x2 - x1;
			if (Math.abs(deltaX) > MIN_DISTANCE) {
				// The tag was set in showView as an Integer 1–5 and is unboxed here.
				int position = (int) v.getTag();
				try{
					mWindowManager.removeView(contact1starter);
				}catch(Exception e){
				}
				try{
					mWindowManager.removeView(contact2starter);
				}catch(Exception e){
				}
				try{
					mWindowManager.removeView(contact3starter);
				}catch(Exception e){
				}
				try{
					mWindowManager.removeView(contact4starter);
				}catch(Exception e){
				}
				try{
					mWindowManager.removeView(contact5starter);
				}catch(Exception e){
				}
				// Clearing the listeners keeps later events of this gesture from reaching dragTray
				// again; showView sets them again when the tabs are re-added.
				if(contact1starter != null)
					contact1starter.setOnTouchListener(null);
				if(contact2starter != null)
					contact2starter.setOnTouchListener(null);
				if(contact3starter != null)
					contact3starter.setOnTouchListener(null);
				if(contact4starter != null)
					contact4starter.setOnTouchListener(null);
				if(contact5starter != null)
					contact5starter.setOnTouchListener(null);
				// The row this slot uses when tabTop is not 0, without the 85 dp offset: slot 2 on
				// a 1920-pixel screen gives 3*274 = 822.
				int posY = (position + 1) * (getResources().getDisplayMetrics().heightPixels  / 7);

				// NEW_TASK is required to start an activity from a Service context; the task is
				// cleared, left out of recents and opened without animation.
				startActivity(new Intent().putExtra("pos", position).putExtra("posY", posY)
						.setClass(getApplicationContext(),PeopleEdgeDetail.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
								| Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			}
			break;
		}
	}

}
