/*
 * Shows a fullscreen splash over the lockscreen for one notifying package and then closes it
 * again. It wakes the screen with a wake lock and picks one of three layouts from preferences. It
 * gets the package's icon, or a bundled image for "sms", and chooses a glow color, either saved
 * per package or taken from the icon's Palette in the background; showIcon then draws and animates
 * the views. A delayed runnable from closeActivity finishes after splashDuration seconds, may
 * schedule a repeating reminder service and locks the device if nobody touched it. Screen-off
 * finishes early, and initApp cancels the reminder and opens the app.
 */
package com.alrelin.edgecolornotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.graphics.Palette;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

public class LockScreenFullIcon extends Activity {

	private ImageView fullicon;
	private ImageView fullicon2;
	private ImageView fulliconicon;	
	private Bitmap icon;
	// default settings
	private SharedPreferences defaultPrefs;
	/**
	 * Glow color used by showIcon; it stays 0 until the saved preference or the palette callback
	 * sets it, and each of those sets it before calling showIcon.
	 */
	private int bodyTextColor = 0;
	/**
	 * Package from the intent, the special value "sms", or this app's own package; it is the view
	 * tag, the suffix of the "color" preference key and the app that initApp launches.
	 */
	private String pkt;
	/**
	 * Value of "splashType": "big" and "little" choose their own layouts and any other value uses
	 * the bar-text layout, but only "right" takes the two-label branch in showIcon.
	 */
	private String layout;

	private BroadcastReceiver screenoffReceiver;
	private GlowEffect glow;
	private GlowEffect glow2;
	private Handler closeHandler;	
	/**
	 * Set by initApp; together with userInteracted it stops the close runnable from locking the
	 * device.
	 */
	boolean clicked;
	/**
	 * Reset in onStart and set by any touch or leave hint, so only interaction during the current
	 * visible period counts.
	 */
	private boolean userInteracted = false;
	/**
	 * Acquired in onCreate with no timeout and released from several paths, so each release is
	 * guarded by isHeld or a try because it can be reached more than once.
	 */
	PowerManager.WakeLock wl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//request fullscreen, shown over the lockscreen and turning the screen on
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at once instead of only keeping it on once it
		// is already lit.
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|
				PowerManager.ACQUIRE_CAUSES_WAKEUP,"edgecolornotifications");
		wl.acquire();
		
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		clicked = false;
				
		layout = defaultPrefs.getString("splashType", "big");
	
		if(layout.equals("big")){
			//setting layout for big icon
			setContentView(R.layout.activity_fullicon_lockscreen);
		}else if(layout.equals("little")){
			//setting layout for little icon with border
			setContentView(R.layout.activity_fullicon_lockscreen_edged);
		}else{
			//setting layout for  little icon with border and text 
			setContentView(R.layout.activity_fullicon_lockscreen_edged_bartext);
		}


		pkt = getIntent().getStringExtra("packagename");

		if(pkt == null || pkt.equals("")){
			//no package given, fall back to this app's own package
			pkt = "com.alrelin.edgecolornotification";
		}

		// "sms" is not a real package, so the bundled image replaces the package-manager lookup.
		if(pkt.equals("sms")){
			icon = BitmapFactory.decodeResource(getResources(), R.drawable.newsms);
		}else{
			// Returns null when the lookup fails; the palette branch below checks for that.
			icon = extractImage(pkt);
		}

		// The "right" layout sets up its views in showIcon instead, because it has no
		// fulliconicon.
		if(!layout.equals("right")){
			fullicon = (ImageView) findViewById(R.id.fullicon);// notification icon
			fulliconicon =  (ImageView) findViewById(R.id.fulliconicon);// app icon
			fullicon.setTag(pkt);
		}


		//adding app to reminderNotifs list
		String currents = defaultPrefs.getString("reminderNotifs", "");
		// The appended ";" makes the search match whole entries only. With currents
		// ";com.a;com.b", "com.b" is found in ";com.a;com.b;", so nothing is added; "com" is not
		// found, so it is appended as ";com.a;com.b;com".
		if(!(currents + ";").contains(";" + pkt + ";")){
			String notifs = currents + ";" + pkt;
			defaultPrefs.edit().putString("reminderNotifs", notifs).commit();
		}

		if(defaultPrefs.getBoolean("fullBrightAppNotif", false)){
			try 
			{
				// The current brightness and mode are kept in static fields so showIcon can put
				// them back. -1 means nothing was saved. This runs before either path below
				// reaches showIcon.
				curBrightnessValue = android.provider.Settings.System.getInt(
						getContentResolver(), 
						android.provider.Settings.System.SCREEN_BRIGHTNESS);
				brighAuto = android.provider.Settings.System.getInt(
						getContentResolver(), 
						android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}

			// Manual mode is set first; otherwise automatic brightness would override the value
			// 255 that follows.
			android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			android.provider.Settings.System.putInt(getApplicationContext().getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 255);
		}

		// A color saved for this package skips the palette and shows the icon right away;
		// otherwise showIcon runs later from the palette callback.
		if(defaultPrefs.contains("color" + pkt)){
			bodyTextColor = Color.parseColor(defaultPrefs.getString("color" + pkt, "#ff0000"));
			showIcon();
		}else{
			if(icon != null)
				setGlowIconColor(icon);
		}


		screenoffReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// SCREEN_ON is also registered below, but only SCREEN_OFF ends the splash.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					try{
						if(glow != null) glow.stopGlow();
						if(glow2 != null) glow2.stopGlow();
						if(wl.isHeld())wl.release();
					}catch(Exception e){

					}
					finish();
				}
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenoffReceiver, filter);
		
		// Scheduled last, so the timeout counts from the end of setup.
		closeActivity();

	}
	/**
	 * Any touch releases the wake lock, so the screen can time out normally, and marks the splash
	 * as handled so the device is not locked.
	 */
	public void onUserInteraction(){
		try{
			wl.release();
		}catch(Exception e){

		}
		userInteracted = true;
		super.onUserInteraction();
	}
	@Override
	protected void onUserLeaveHint() {
		userInteracted = true;
		super.onUserLeaveHint();
	}
	@Override
	protected void onStart() {
		userInteracted = false;
		super.onStart();
	}
	protected void onDestroy() {
		try{
			wl.release();
		}catch(Exception e){

		}
		try{
			// The close runnable may already have unregistered it; the try absorbs the resulting
			// error.
			unregisterReceiver(screenoffReceiver);
		}catch(Exception e){

		}
		super.onDestroy();
	}


	/*methods used to set icon glow*/

	private void setGlowIconColor(final Bitmap fav){
		// Swatches are tried in the order vibrant, light vibrant, dark vibrant, muted, light
		// muted, dark muted; the first one found gives the color.
		Palette.generateAsync(fav, new Palette.PaletteAsyncListener() {

			public void onGenerated(Palette pal){
				try{
					Palette.Swatch swatch = pal.getVibrantSwatch();
					if(swatch == null){
						swatch = pal.getLightVibrantSwatch();
					}
					if(swatch == null){
						swatch = pal.getDarkVibrantSwatch();
					}
					if(swatch == null){
						swatch = pal.getMutedSwatch();
					}
					if(swatch == null){
						swatch = pal.getLightMutedSwatch();
					}
					if(swatch == null){
						swatch = pal.getDarkMutedSwatch();
					}
					if(swatch == null){
						// Shrinking the bitmap to 1x1 with filtering gives roughly its average
						// color; Color.rgb then rebuilds it fully opaque.
						Bitmap micon = Bitmap.createScaledBitmap(fav, 1, 1, true);
						int pixel = micon.getPixel(0, 0);
						int red = Color.red(pixel);
						int blue = Color.blue(pixel);
						int green = Color.green(pixel);
						bodyTextColor = Color.rgb(red,green,blue);
					}else{
						bodyTextColor = swatch.getRgb();
					}

				}catch(Exception e){
					e.printStackTrace();
					// On failure the global "color" preference is used, and red if that is unset.
					bodyTextColor = Color.parseColor(defaultPrefs.getString("color", "#ff0000"));
				}
				showIcon();
			}
		});

	}
	private void showIcon(){
		if(defaultPrefs == null)defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(defaultPrefs != null ){
			// Brightness is restored as soon as the icon is drawn; -1 means the values were never
			// read, so nothing is written.
			if(defaultPrefs.getBoolean("fullBrightAppNotif", false) && curBrightnessValue != -1){
				ContentResolver cResolver = getContentResolver();
				android.provider.Settings.System.putInt(cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, brighAuto);
				android.provider.Settings.System.putInt(cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, curBrightnessValue); //setting back to what it was 
			}
		}
		if(!layout.equals("right")){
			// The highlighted bitmap goes behind the view as its background, while the plain icon
			// sits in fulliconicon on top.
			Bitmap bitmap = Utils.highlightImage(icon, bodyTextColor, 15);


			fullicon.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
			fulliconicon.setImageBitmap(icon);

			glow = new GlowEffect();
			glow.glow(fullicon, 2500, 120);
		}else{
			TextView text = (TextView) findViewById(R.id.appName);
			TextView text2 = (TextView) findViewById(R.id.appName2);
			try {
				String appname = (String) getPackageManager().getApplicationLabel(
						getPackageManager().getApplicationInfo(pkt,
								PackageManager.GET_META_DATA));
				text.setText(appname);
				text2.setText(appname);
				
                LinearLayout bodytext = (LinearLayout) findViewById(R.id.appnameparentlayout);
                LinearLayout bodytext2 = (LinearLayout) findViewById(R.id.appnameparentlayout2);
				// The rotations turn the two label containers vertical, facing opposite ways, so
				// they can sit on the left and right edges.
				bodytext.setRotation(-90);
				bodytext2.setRotation(90);

				WindowManager wm = getWindowManager();
				Display display = wm.getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				int width = size.x;		
				float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
				// Example: a 1080 px wide screen at density 3 gives px 75, so bodytext x = 540-75
				// = 465 and bodytext2 x = -540+(int)82.5 = -458.
				int tempwidth = width/2;
				bodytext.setX(tempwidth-px);
				bodytext2.setX(-tempwidth + (int)(px*1.1));

			} catch (final PackageManager.NameNotFoundException e) {
				text.setText("New Notification!!");
				text2.setText("New Notification!!");
				e.printStackTrace();
			}

			fullicon = (ImageView) findViewById(R.id.fullicon);// notification icon			
			fullicon.setTag(pkt);
			// This layout draws this app's launcher image in both views, not the notifying
			// package's icon.
			Bitmap bitmap = Utils.highlightImage(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), bodyTextColor, 15);
			fullicon.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
			glow = new GlowEffect();
			glow.glow(fullicon, 2500, 120);

			fullicon2 = (ImageView) findViewById(R.id.fullicon2);
			fullicon2.setTag(pkt);
			Bitmap bitmap2 = Utils.highlightImage(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), bodyTextColor, 15);
			fullicon2.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap2));
			glow2 = new GlowEffect();
			glow2.glow(fullicon2, 2500, 120);
		}


	}
	/**
	 * A BitmapDrawable's own bitmap is returned directly; any other drawable is drawn into a new
	 * ARGB_8888 bitmap at its intrinsic size, or half that size after an OutOfMemoryError. Any
	 * exception, such as an unknown package, returns null.
	 */
	public Bitmap extractImage(String pckg){
		Bitmap bitmap = null;
		Drawable drw;
		try {
			drw = getPackageManager().getApplicationIcon(pckg);
			if(drw instanceof BitmapDrawable)
				bitmap = ((BitmapDrawable)drw).getBitmap();
			else{	
				try{
					bitmap = Bitmap.createBitmap(drw.getIntrinsicWidth(), drw.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				}catch(OutOfMemoryError ex){	
					try{
						bitmap = Bitmap.createBitmap(drw.getIntrinsicWidth()/2, drw.getIntrinsicHeight()/2, Bitmap.Config.ARGB_8888);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				Canvas canvas = new Canvas(bitmap);
				drw.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drw.draw(canvas);
			}
		} catch (Exception e) {
		}
		return bitmap;
	}

	private void closeActivity() {

		closeHandler = new Handler();
		closeHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try{
					if(glow != null) glow.stopGlow();
					if(glow2 != null) glow2.stopGlow();
					try{
						if(wl.isHeld())wl.release();
					}catch(Exception e){
						e.printStackTrace();
					}
					if(defaultPrefs.getBoolean("showReminder", true)){
						Calendar date = Calendar.getInstance();
						// The first alarm fires at the next whole minute, e.g. 10:15:42.300
						// becomes 10:16:00.000.
						date.set(Calendar.SECOND, 0);
						date.set(Calendar.MILLISECOND, 0);
						date.add(Calendar.MINUTE,1);
						Intent showreminderIntent = new Intent("com.alrelin.edgecolornotifications.showReminder");
						AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
						// FLAG_NO_CREATE returns null when no matching pending intent exists, so
						// the 30-second alarm is only scheduled once and later splashes do not
						// restart it. The same action and request code 1 let initApp find and
						// cancel it.
						PendingIntent pi = PendingIntent.getService(getApplicationContext(),1,showreminderIntent,PendingIntent.FLAG_NO_CREATE);
						if(pi == null){
							pi = PendingIntent.getService(getApplicationContext(),1,showreminderIntent,PendingIntent.FLAG_CANCEL_CURRENT);
							am.setRepeating(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), 30000L, pi); // every 30 seconds
						}

					}
					if(clicked || userInteracted){
						//dont lock device if clicked icons
					}else{
						//lock device
						System.out.println("RUNNING DEVICE MANAGER");
						DevicePolicyManager deviceManger;
						ComponentName compName;
						deviceManger = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);  
						compName = new ComponentName(getApplication(), MyAdmin.class);
						if (deviceManger.isAdminActive(compName)) {
							System.out.println("device manager is ok");
							KeyguardManager km = (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
							// The device is locked only if the keyguard is still up; a phone the
							// user has already unlocked is left alone.
							if(km.inKeyguardRestrictedInputMode()){
								//if it is in lockscreen mode
								deviceManger.lockNow();
							}else{
								//if it is unlocked
								System.out.println("not in input restricted mode");
							}
						} 
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				try{
					unregisterReceiver(screenoffReceiver);
				}catch(Exception e){

				}
				finish();
			}
		},defaultPrefs.getInt("splashDuration", 6)*1000); // time in ms closeing splash activity


	}
	/**
	 * These are static, so they are shared by every instance of this activity, and a later splash
	 * overwrites the saved values.
	 */
	public static int curBrightnessValue =-1;
	public static int brighAuto = -1;
	/**
	 * Takes a View, so it can serve as a click handler. It always cancels the reminder alarm; when
	 * "tapOpen" is on, it also drops the pending close runnable, so neither the lock nor the
	 * reminder scheduling runs. It then broadcasts which package was opened and launches that
	 * package.
	 */
	public void initApp(View v){
		Intent reminderIntent = new Intent("com.alrelin.edgecolornotifications.showReminder");
		PendingIntent pi = PendingIntent.getService(getApplicationContext(),1,reminderIntent,PendingIntent.FLAG_NO_CREATE);
		if(pi != null){
			AlarmManager am = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi);
			pi.cancel();
		}
		if(defaultPrefs.getBoolean("tapOpen", true)){
			if(closeHandler != null) closeHandler.removeCallbacksAndMessages(null);
			clicked = true;
			PackageManager pmi = getPackageManager();
			Intent intent = pmi.getLaunchIntentForPackage(pkt);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.alrelin.edgecolornotifications.notificationopened");
			broadcastIntent.putExtra("package", pkt);
			sendBroadcast(broadcastIntent);
			try{
				if(glow != null) glow.stopGlow();
				if(glow2 != null) glow2.stopGlow();
				if(wl.isHeld())wl.release();
			}catch(Exception e){

			}
			// getLaunchIntentForPackage gives null for a package with no launcher entry, such as
			// "sms"; in that case the splash just closes.
			if (intent != null) {
				startActivity(intent);
			}
			finish();
		}
		try{
			// When "tapOpen" is off, only the wake lock is released, and the splash stays until
			// its timeout or until the screen goes off.
			wl.release();
		}catch(Exception e){

		}
	}
	/**
	 * Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent; both
	 * charging and full count as charging.
	 */
	public boolean isCharging() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = registerReceiver(null, ifilter);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
		return isCharging;
	}


	/*methods used to set icon glow ended*/

}
