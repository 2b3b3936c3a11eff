/*
 * Draws two full-height coloured strips as overlay windows on the right and left screen edges.
 * Each strip has two panels, and the second starts its animation half a second after the first.
 * onCreate reads a width and a colour string from the default shared preferences, inflates the
 * same layout twice, and adds both overlays through the window manager. onStartCommand shows a
 * foreground notification whose tap sends this service an intent carrying stop_service; that
 * intent stores a stop flag and stops the service. onDestroy removes whichever overlays exist.
 */
package com.alrelin.edgecolornotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class PlayerServiceMostOld_notused extends Service {

	/**
	 * Rebuilt before the left overlay is added, so after onCreate it holds the left window's
	 * parameters.
	 */
	private WindowManager.LayoutParams mRootLayoutParams;
	private WindowManager mWindowManager;
	private SharedPreferences defaultPrefs;
	private ViewGroup sideRight,sideLeft;
	private FrameLayout rightSide,rightSide2,leftSide,leftSide2;
	private Animation rightAnimation,leftAnimation;
	private Animation rightanim1,leftanim1;

	// Only the alpha is scaled by fraction; the RGB channels stay as they are.
	public static int lightenColor(int color, float fraction) {
		float r = Color.red(color);
		float g = Color.green(color);
		float b = Color.blue(color);
		r = Math.min(255, (int) (r));
		g = Math.min(255, (int) (g));
		b = Math.min(255, (int) (b));
		int a = Color.alpha(color);
		// For example, an opaque colour with alpha 255 and fraction 0.8 gives 204.0, which is
		// truncated to 204.
		int a2 = (int) (a*fraction);
		
		System.out.println(color+"<==color="+Color.argb(a2, (int)r, (int)g, (int)b));
		System.out.println("true:"+String.format ("#%X", Color.argb(a2, (int)r, (int)g, (int)b)));
		return Color.argb(a2, (int) r, (int) g, (int) b);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		System.out.println("service craeted");
		mWindowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to 25 when no width is stored; it sets the width of both overlay windows.
		int width =defaultPrefs.getInt("width", 25) ; 
		// Color.parseColor throws IllegalArgumentException on a malformed stored string, which
		// would end onCreate before either overlay is added.
		String color = defaultPrefs.getString("color", "#ff0000"); 
		
		sideRight =  (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.oldside, null);
		rightSide = (FrameLayout) sideRight.findViewById(R.id.side);
		rightSide2 = (FrameLayout) sideRight.findViewById(R.id.sidee);
		// The not-touchable and not-focusable flags let input reach the apps below, MATCH_PARENT
		// makes the strip span the screen height, and the transparent format lets uncoloured areas
		// show through.
		mRootLayoutParams = new WindowManager.LayoutParams(Utils.dpToPixels(width, getResources()),
			WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSPARENT);
		
		
		rightAnimation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.right_side);
		rightSide.setAnimation(rightAnimation);
	    rightSide.startAnimation(rightAnimation);
	    
	    rightSide.setBackgroundColor(Color.parseColor(color));
	    System.out.println("--->"+Color.parseColor(color));
	  
	    // The second panel gets the same RGB at 80% of the stored alpha.
	    rightSide2.setBackgroundColor(lightenColor(Color.parseColor(color),0.8F));
	   
	    // Created on the main thread inside onCreate, so the delayed runnable runs where these
	    // views may be changed.
	    Handler handler = new Handler();
	   
		// The 500 ms delay staggers the second panel's animation behind the first.
		handler.postDelayed(new Runnable() {
	       public void run() {
	    	   rightanim1 = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.right_side);
	    	   
	    	   rightSide2.setAnimation(rightanim1);
	    	   rightSide2.startAnimation(rightanim1);
	       }
	    },500);
		
	    // Gravity is set before addView, which pins the window to the top-right corner.
	    mRootLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
	 	mWindowManager.addView(sideRight, mRootLayoutParams);
	 	
	 	
	 	///left apply-----------------------------------****************-----------------------------------------------------------------
	 	sideLeft =  (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.oldside, null);
	 	leftSide = (FrameLayout) sideLeft.findViewById(R.id.side);
	 	leftSide2 = (FrameLayout) sideLeft.findViewById(R.id.sidee);
		// A new params object is made so the right window's gravity is not changed for the left
		// one.
		mRootLayoutParams = new WindowManager.LayoutParams(Utils.dpToPixels(width, getResources()),
			WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSPARENT);
		leftAnimation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.left_side);
		leftSide.setAnimation(leftAnimation);
		leftSide.startAnimation(leftAnimation);
	    
	    Handler handler2 = new Handler();
	   
		handler2.postDelayed(new Runnable() {
	       public void run() {
	    	   rightanim1= AnimationUtils.loadAnimation(getApplicationContext(),R.anim.left_side);
	    	   
	    	   leftSide2.setAnimation(rightanim1);
	    	   leftSide2.startAnimation(rightanim1);
	       }
	    },500);
		
	    mRootLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
	 	mWindowManager.addView(sideLeft, mRootLayoutParams);
	    
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent
		if (intent != null && intent.getBooleanExtra("stop_service", false)) {
			defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			// commit writes synchronously, so the flag is stored before the service stops.
			defaultPrefs.edit().putBoolean("stop", true).commit();
			stopSelf();
		} else {
			// Tapping the notification sends this intent back to onStartCommand, where it takes
			// the stop branch.
			Intent notificationIntent = new Intent(this, PlayerServiceMostOld_notused.class);
			notificationIntent.putExtra("stop_service", true);
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
			Notification notification = new Notification(R.drawable.ic_launcher, "InTranslate active",
					System.currentTimeMillis());
			notification.setLatestEventInfo(this, "InTranslate", "Tap to close InTranslate.", pendingIntent);
			startForeground(86, notification);
		}
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The null checks cover an onCreate that ended before the layouts were inflated.
		if (sideRight != null) {
	 	    mWindowManager.removeView(sideRight);
		}
		if (sideLeft != null) {
	 	    mWindowManager.removeView(sideLeft);
		}
	}

}
