/*
 * Keeps a small tab overlay pinned to the end edge of the screen and opens
 * EdgeContactPagerActivity when the user swipes horizontally across it. onCreate checks the
 * overlay permission on API 23 and up, attaches the tab through showView, collects the home-screen
 * packages and, unless showOverAll is set, starts a one-second timer. That timer watches the
 * foreground app and sends hide or show requests back to this service and to
 * EdgeContactAlertStarter; onStartCommand applies those requests together with the current
 * preferences. appChecked and isHidden carry the timer's state between ticks, and added tracks
 * whether the tab is attached.
 */
package com.alrelin.edgecolornotification;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class EdgeStarterService extends Service{
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mRootLayoutParams;
	FrameLayout  sideLeftNotif;
	SharedPreferences defaultPrefs;
	/**
	 * Raw screen x at touch down and at the latest move; their difference decides whether the
	 * gesture is a swipe.
	 */
	private float x1,x2;
	/**
	 * Minimum horizontal travel in raw pixels before a move counts as a swipe.
	 */
	static final int MIN_DISTANCE = 100;
	/**
	 * Package names of every home activity, joined with no separator, so every membership check
	 * against this string is a substring match.
	 */
	private String launchers;
	private String defaultLauncher;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Static and public, so their values outlive a single timer; startTimer resets both to false
	 * before it schedules a new task.
	 */
	public static boolean appChecked=false;
	public static boolean isHidden=false;
	private boolean added=false;
	/**
	 * Tab width in dp; onStartCommand compares it with the edgeTabWidth preference to decide
	 * whether to resize the window.
	 */
	private int tabwidth=11;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {


		super.onCreate();
		// On API 23 and up without the overlay permission, the service shows a toast and stops
		// itself before it adds any window.
		if (Build.VERSION.SDK_INT >= 23) {
			if (!Settings.canDrawOverlays(this)) {
				Toast.makeText(getApplicationContext(), "Please allow System Alert window permission,  just open Edge Color Notifications", Toast.LENGTH_SHORT).show();

				stopSelf();
			}else{
				showView();


				defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// With showOverAll false the tab follows the foreground app, so the polling timer
				// is needed.
				if(!defaultPrefs.getBoolean("showOverAll", false))
					startTimer();

				getAllLaunchers(getApplicationContext());
			
				// Computed after getAllLaunchers because getDefaultLauncher only accepts packages
				// already present in launchers.
				defaultLauncher=getDefaultLauncher();
			}
		}else{
			showView();


			defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			if(!defaultPrefs.getBoolean("showOverAll", false))
				startTimer();

			getAllLaunchers(getApplicationContext());

			defaultLauncher=getDefaultLauncher();
		}

	}

	private void showView(){
		// The window manager, view and layout params are built once and reused; later calls only
		// restyle and reposition the tab.
		if(mWindowManager==null || sideLeftNotif==null){
			mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			sideLeftNotif = (FrameLayout) LayoutInflater.from(this).inflate(
					R.layout.people_edge_starter, null);

			// Width comes from tabwidth dp and height from 80 dp. NOT_TOUCH_MODAL passes touches
			// outside the tab to the windows behind it, NOT_FOCUSABLE keeps key input away from
			// it, and LAYOUT_NO_LIMITS lets it extend past the screen bounds.
			mRootLayoutParams = new WindowManager.LayoutParams(
					Utils.dpToPixels(tabwidth, getResources()),
					Utils.dpToPixels(80, getResources()),
					WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					PixelFormat.TRANSLUCENT);
		}

		if(defaultPrefs==null)
			defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(defaultPrefs.getBoolean("invisibleTab", false))
			sideLeftNotif.findViewById(R.id.starter).setBackgroundColor(Color.TRANSPARENT);
		else
			sideLeftNotif.findViewById(R.id.starter).setBackgroundResource(R.drawable.edge_starter);
		// The stored margin is a percentage turned into a fraction of the screen width; for
		// example, 25 gives 0.25.
		mRootLayoutParams.horizontalMargin = (float) (defaultPrefs.getInt("starterMargin", 0)*0.01);
		// tabTop 1 pins the tab to the top corner; any other value puts it at the bottom with a
		// margin of 2% of the height.
		if(defaultPrefs.getInt("tabTop", 1)==1){
			mRootLayoutParams.verticalMargin = 0F;
			mRootLayoutParams.gravity = Gravity.TOP | Gravity.END;
		} else{
			mRootLayoutParams.verticalMargin = 0.02F;
			mRootLayoutParams.gravity = Gravity.BOTTOM | Gravity.END; 
		}



		// Listen for user touching the root screen
		sideLeftNotif.setOnTouchListener(new TrayTouchListener());
		// added records whether the view is attached, so a second call updates the layout instead
		// of adding the same view twice; a refused addView leaves it false for the next call.
		if(!added){

			try{
				mWindowManager.addView(sideLeftNotif, mRootLayoutParams);
				added=true;
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		else
			try{
				mWindowManager.updateViewLayout(sideLeftNotif, mRootLayoutParams);
			} catch(Exception e){
				e.printStackTrace();
			}
	}

	@Override
	public void onDestroy() {
		// Exceptions here, including the case where startTimer never ran, are printed and teardown
		// goes on to remove the view.
		try{
			timerTask.cancel();
			timer.cancel();
			timer.purge();
		} catch(Exception e){
			e.printStackTrace();
		}
		try{
			mWindowManager.removeView(sideLeftNotif);
			added=false;
		} catch (Exception e){
		}

		stoptimertask();
		super.onDestroy();

	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// The preferences are still unloaded if onCreate stopped early for lack of permission, so
		// they are fetched here.
		if(defaultPrefs ==null)
			defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(defaultPrefs.getBoolean("enablepedge", false)){
			// Schedule a restart of this service one second after the task is removed
			Intent restartServiceIntent = new Intent(getApplicationContext(),
					this.getClass());
			restartServiceIntent.setPackage(getPackageName());

			// FLAG_ONE_SHOT with request code 1 makes the pending intent usable only once.
			// ELAPSED_REALTIME does not wake the device, so the restart waits until the device is
			// awake.
			PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000,
					restartServicePendingIntent);
		}
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The preferences are reread on every start so that changes made in the settings take
		// effect.
		defaultPrefs =PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// A disabled edge or a hidden slider stops the service; otherwise the tab is restyled
		// before the extras are handled.
		if(defaultPrefs.getBoolean("enablepedge", false)){
			if(!defaultPrefs.getBoolean("hideSlider", false)){
				if(mRootLayoutParams!=null){
					try{

						if(defaultPrefs.getInt("tabTop", 1)==1){
							mRootLayoutParams.verticalMargin = 0F;
							mRootLayoutParams.gravity = Gravity.TOP | Gravity.END;
						} else {
							mRootLayoutParams.verticalMargin = 0.02F;
							mRootLayoutParams.gravity =   Gravity.BOTTOM | Gravity.END; 
						}
					} catch(Exception e){
						e.printStackTrace();
					}

				}
				if(sideLeftNotif != null){
					if(defaultPrefs.getBoolean("invisibleTab", false))
						sideLeftNotif.findViewById(R.id.starter).setBackgroundColor(Color.TRANSPARENT);
					else
						sideLeftNotif.findViewById(R.id.starter).setBackgroundResource(R.drawable.edge_starter);
					try{
						mWindowManager.updateViewLayout(sideLeftNotif, mRootLayoutParams);
					} catch(Exception e){}
				}
				// stopTask shows everything again and stops polling, startTask restarts polling, a
				// changed edgeTabWidth resizes the tab, and the hide extra removes the tab or
				// restores it.
				if(intent!=null && intent.getExtras()!=null){
					if(intent.getExtras().getBoolean("stopTask")){
						startService(new Intent(this, EdgeStarterService.class).putExtra("hide", false));
						startService(new Intent(this, EdgeContactAlertStarter.class).putExtra("hideAll", false));
						stoptimertask();
					}else if (intent.getExtras().getBoolean("startTask")){
						startTimer();

					}
					// Example: a stored width of 14 against the current 11 sets tabwidth to 14 and
					// resizes the window from 14 dp.
					if(tabwidth!=defaultPrefs.getInt("edgeTabWidth", 11))
					{	
						tabwidth=defaultPrefs.getInt("edgeTabWidth", 11);

						try{
							mRootLayoutParams.width=Utils.dpToPixels(tabwidth, getResources());
							mWindowManager.updateViewLayout(sideLeftNotif, mRootLayoutParams);
						}catch(Exception e){}
					}
					if (intent.getExtras().getBoolean("hide")){
						try{
							mWindowManager.removeView(sideLeftNotif);
							added=false;
						}
						catch (Exception e){}
					} 
					// A bundle without the hide key reads false here, so such a bundle re-shows
					// the tab.
					if (!intent.getExtras().getBoolean("hide")) {
						showView();
					}
				}else if(intent==null || flags == (START_FLAG_REDELIVERY | START_FLAG_RETRY)){
					showView();
				}	
			}else
				stopSelf();			
		} else
			stopSelf();
		// START_STICKY asks the system to recreate the service after it is killed, and that
		// restart lands in the null-intent branch above.
		return START_STICKY;
	}


	private class TrayTouchListener implements View.OnTouchListener {
		private String paket;
		/**
		 * Each of the four handled actions is passed to dragTray with raw screen coordinates and
		 * consumed; any other action is left unconsumed.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			boolean consumed = false;

			int action = event.getActionMasked();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				final int x = (int) event.getRawX();
				final int y = (int) event.getRawY();
				dragTray(action, x, y, paket);
				v.performClick();
				consumed = true;
				break;
			}
			return consumed;

		}

	}

	private void dragTray(int action, int x, int y, String paket){
		switch (action) {
		// ACTION_DOWN only records the starting x.
		case (MotionEvent.ACTION_DOWN):
			x1 = x;
			break;

		case (MotionEvent.ACTION_MOVE):
			x2 = x;

			// Direction is ignored: from x1 at 1000, a move to 880 gives deltaX -120 and a move to
			// 1120 gives 120, both past 100, so both open the activity.
			float deltaX = x2 - x1; 
			if (Math.abs(deltaX) > MIN_DISTANCE) {
				try{
					mWindowManager.removeView(sideLeftNotif);
					added=false;
				} catch (Exception e){}
				// The listener is cleared so that later moves in the same gesture do not reopen
				// the activity; showView installs a fresh listener when the tab comes back.
				sideLeftNotif.setOnTouchListener(null);

				// NEW_TASK is required to start an activity from a service context, and CLEAR_TASK
				// replaces any task the activity already has.
				startActivity(new Intent().setClass(getApplicationContext(),EdgeContactPagerActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
								| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
								| Intent.FLAG_ACTIVITY_NO_ANIMATION
								| Intent.FLAG_ACTIVITY_CLEAR_TASK));
			}
			break;

		case (MotionEvent.ACTION_UP):
			break;

		case (MotionEvent.ACTION_CANCEL):
			break;

		default:
			break;
		}
	}

	private void getAllLaunchers(Context context){
		// Matches every activity that answers the home intent, that is, each installed launcher.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_HOME);
		mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
		ArrayList<ResolveInfo> pkgAppsList = (ArrayList<ResolveInfo>) context
				.getPackageManager().queryIntentActivities(mainIntent, 0);

		for (ResolveInfo info : pkgAppsList) {

			if (info.activityInfo.packageName != null) {
				launchers = launchers + info.activityInfo.packageName;
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public boolean isScreenOn(Context context) {
		boolean isScreenOn=false;
		// On API 20 and up the screen counts as on if any display is in a state other than
		// STATE_OFF; earlier versions ask PowerManager instead.
		if (Build.VERSION.SDK_INT >= 20) {
			DisplayManager dm = (DisplayManager) context
					.getSystemService(Context.DISPLAY_SERVICE);
		

			for (Display display : dm.getDisplays()) {
				if (display.getState() != Display.STATE_OFF) {
					isScreenOn = true;
				}
			}
		}
		else {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			isScreenOn = pm.isScreenOn();
			
		}
		return isScreenOn;
	}


	public void startTimer() {
		// A cancelled Timer cannot schedule again, so the old timer and task are cancelled, the
		// shared flags are reset and a fresh Timer is built.
		if (timer != null || timerTask != null) {
			appChecked = false;
			isHidden = false;
			try {
		        timer.cancel();
		        timer.purge();
		        timerTask.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		timer = new Timer();
		initializeTimerTask();
		// The first tick comes after one second, then one follows every second.
		timer.schedule(timerTask, 1000, 1000);
	}

	private void stoptimertask() {
		// Only the timer is cancelled and cleared; the old timerTask stays referenced until
		// startTimer replaces it.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private String getDefaultLauncher(){
		String paquet=null;
		ArrayList<ComponentName> listDefault = new ArrayList<ComponentName>();
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		ArrayList<IntentFilter> listFilters = new ArrayList<IntentFilter>();
		listFilters.add(filter);

		// Fills listDefault with the components set as preferred home activities. The first one
		// whose package is in launchers is returned, or null if none qualifies, for example when
		// no default launcher was chosen.
		getPackageManager().getPreferredActivities(listFilters,listDefault, null);       

		if(listDefault.size() > 0 ){
			for(ComponentName name : listDefault){

				if(launchers !=null && launchers.contains(name.getPackageName())){
					paquet=name.getPackageName();
					break;
				}
			}
		}
		return paquet;
	}



	public void initializeTimerTask() {

		// Runs on the Timer thread. Moving from a launcher to another app hides the tab and the
		// alerts once and sets appChecked and isHidden. Returning to a launcher while appChecked
		// is true shows both again and clears the flags. Staying in the same app changes nothing,
		// because each branch needs a different value of appChecked.
		timerTask = new TimerTask() {
			public void run() {
				if(!defaultPrefs.getBoolean("showOverAll", false)){
					// task keeps this initial value when no foreground process is found or the
					// lookup throws.
					String task="golgorito";
					//Get the task manager service
					ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);


					// Below API 19 the top task's activity gives the package; from 19 the first
					// running process in the foreground is used. From API 22 that list holds only
					// this app's own processes, so there the launcher is never found and the tab
					// stays hidden.
					if(Build.VERSION.SDK_INT <19){
						try{		
							ActivityManager.RunningTaskInfo foregroundTaskInfo = manager.getRunningTasks(1).get(0);
							task = foregroundTaskInfo.topActivity.getPackageName();

						}
						catch (Exception e) {
							task="golgorito";
							e.printStackTrace();
						}
					}
					else {
						List < ActivityManager.RunningAppProcessInfo > tasks = manager.getRunningAppProcesses();
						if(tasks !=null){
							try{		
								for(ActivityManager.RunningAppProcessInfo info : tasks)
									if(info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
										task=info.processName;
										break;
									}
							}
							catch (Exception e) {
								task="golgorito";
								e.printStackTrace();
							}
						}
					}
					if(launchers !=null && launchers.contains(task) && !appChecked && isHidden){
						appChecked =true;


					}
					if(defaultLauncher !=null && defaultLauncher.contains(task) && appChecked){

						startService(new Intent(EdgeStarterService.this, EdgeStarterService.class).putExtra("hide", false));
						startService(new Intent(EdgeStarterService.this, EdgeContactAlertStarter.class).putExtra("hideAll",false));
						appChecked =false;
						isHidden = false;

					} else if (launchers !=null && launchers.contains(task) && appChecked){
						startService(new Intent(EdgeStarterService.this, EdgeStarterService.class).putExtra("hide", false));
						startService(new Intent(EdgeStarterService.this, EdgeContactAlertStarter.class).putExtra("hideAll",false));
						appChecked =false;
						isHidden = false;
					}
					else if(((defaultLauncher !=null && !defaultLauncher.contains(task)) || (launchers !=null && !launchers.contains(task))) && !appChecked ){
						appChecked =true;
						isHidden = true;
						startService(new Intent(EdgeStarterService.this, EdgeStarterService.class).putExtra("hide", true));
						startService(new Intent(EdgeStarterService.this, EdgeContactAlertStarter.class).putExtra("hideAll",true));
					}
				}

				else{
					// With showOverAll turned on, the timer stops itself from inside its own task.
					try{
						timer.cancel();
						timer.purge();
						timerTask.cancel();
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		};
	}


}
