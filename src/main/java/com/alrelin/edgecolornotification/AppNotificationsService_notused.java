/*
 * Shows a full-screen overlay that takes no touches or focus, built from a layout holding fourteen
 * colored strips, and lights one strip at a time each second. onStartCommand first tears down any
 * earlier overlay and timer, then picks the color from the intent's "targetColor" when it starts
 * with '#', or from preferences otherwise. It stops itself when the "specific" option is on and
 * the color equals the stored one outside demo mode. The window manager, overlay views, strip
 * index and timer are fields shared by onStartCommand, the timer tasks and onDestroy.
 */
package com.alrelin.edgecolornotification;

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
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class AppNotificationsService_notused extends Service {

	/**
	 * Runs on the Timer's own thread, so the view changes are posted to the Handler and run on the
	 * thread whose looper that Handler was created with, since views must be changed on their UI
	 * thread.
	 */
	class MyTimerTask extends TimerTask {
        Handler handler;

        public MyTimerTask(Handler h) {
            this.handler = h;
        }

        @Override
        public void run() {
        	
        	handler.post(new Runnable() {
                public void run() {
        		        	// Every strip is hidden first so that after the switch exactly one
        		        	// strip is visible.
        		        	side9.setVisibility(View.INVISIBLE);
        		        	side10.setVisibility(View.INVISIBLE);
        		        	side11.setVisibility(View.INVISIBLE);
        		        	side12.setVisibility(View.INVISIBLE);
        		        	side13.setVisibility(View.INVISIBLE);
        		        	side14.setVisibility(View.INVISIBLE);
        		        	side.setVisibility(View.INVISIBLE);
        		        	side2.setVisibility(View.INVISIBLE);
        		        	side3.setVisibility(View.INVISIBLE);
        		        	side4.setVisibility(View.INVISIBLE);
        		        	side5.setVisibility(View.INVISIBLE);
        		        	side6.setVisibility(View.INVISIBLE);
        		        	side7.setVisibility(View.INVISIBLE);
        		        	side8.setVisibility(View.INVISIBLE);
        		        	
        		        	
        		        	
        		        	// Maps pos to a fixed order of strips rather than the numeric order of
        		        	// the fields: pos 0 shows side7, pos 1 side13, pos 2 side4, and pos 13
        		        	// shows side.
        		        	switch(pos) {
        		        		case 0:
        		        			side7.setVisibility(View.VISIBLE);
        		        			break;
        		        		case 1:
        		        			side13.setVisibility(View.VISIBLE);
        		        			break;
        		        		case 2:
        		        			side4.setVisibility(View.VISIBLE);
        		        			break;
        		        		case 3:
        		        			side11.setVisibility(View.VISIBLE);
        		        			break;
        		        		case 4:
        		        			side5.setVisibility(View.VISIBLE);
        		        			break;
        		        		case 5:
        		        			side12.setVisibility(View.VISIBLE);
        		        			break;
        		        		case 6:
        		        			side6.setVisibility(View.VISIBLE);
        		        			break;
        		        		case 7:
        		        			side14.setVisibility(View.VISIBLE);
        		        			break;
        		        		case 8:
        		        			side8.setVisibility(View.VISIBLE);
        		        			break;
        		        		case 9:
        		        			side3.setVisibility(View.VISIBLE);
        		        			break;
        		        		case 10:
        		        			side10.setVisibility(View.VISIBLE);
        		        			break;
        		        		case 11:
        		        			side2.setVisibility(View.VISIBLE);
        		        			break;
        		        		case 12:
        		        			side9.setVisibility(View.VISIBLE);
        		        			break;
        		        		case 13:
        		        			side.setVisibility(View.VISIBLE);
        		        			break;
        		        	}
        		        	System.out.println(pos);
        		        	// Advances one step per tick and wraps from 13 back to 0, so at the
        		        	// 1000 ms period the whole pattern repeats every 14 seconds.
        		        	pos++;
        		        	if(pos > 13) {
        		        		pos = 0;
        		        	}
                	}});
        }
    }
	
	private ViewGroup sideRight;
	private WindowManager mWindowManager;
	private MyTimerTask mTask;
	private Timer timer;
	private LinearLayout side;
	private LinearLayout side2;
	private LinearLayout side3;
	private LinearLayout side4;
	private LinearLayout side5;
	private LinearLayout side6;
	private LinearLayout side7;
	private LinearLayout side8;
	private LinearLayout side9;
	private LinearLayout side10;
	private LinearLayout side11;
	private LinearLayout side12;
	private LinearLayout side13;
	private LinearLayout side14;
	private WindowManager.LayoutParams mRootLayoutParams;
	private ViewGroup sideLeft;
	/**
	 * Index of the strip to show on the next tick, kept in 0..13; it is not reset in
	 * onStartCommand, so a restart carries on from the last shown strip.
	 */
	int pos = 0;
	/**
	 * Color passed by the starting intent; it only replaces the stored color when it begins with
	 * '#'.
	 */
	private String targetColor;
	private SharedPreferences defaultPrefs;
	private String colorstr;
	/**
	 * When true, the overlay is shown even if "active" is off, and the "specific" stop check is
	 * skipped.
	 */
	private boolean demo;

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound: returning null refuses any bind request.
		return null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	@Override
	public void onCreate() {
		System.out.println("ONCREATE SERVICE 1");
		if(sideRight != null) {
			try {
				mWindowManager.removeView(sideRight);
			} catch (Exception e) {
			}
        }
		if(sideLeft != null) {
			try {
				mWindowManager.removeView(sideLeft);
			} catch (Exception e) {
			}
        }
		super.onCreate();
	}
	
	/**
	 * Multiplies each RGB channel by fraction, truncates toward zero and caps at 255, keeping
	 * alpha as is. Example: red 200 with fraction 1.5 gives 300, capped to 255; with fraction 0.5
	 * it gives 100, so fractions below 1 darken.
	 */
	public static int lightenColor(int incolor, float fraction) {

	    float r = Color.red(incolor) * fraction;
	    float g = Color.green(incolor) * fraction;
	    float b = Color.blue(incolor) * fraction;

	    r = Math.min(255, (int)r);
	    g = Math.min(255, (int)g);
	    b = Math.min(255, (int)b);
	    
	    int a = Color.alpha(incolor);
	    
	    return Color.argb(a, (int)r, (int)g, (int)b);    
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		System.out.println("START ID:" + startId);

	        
			
	        // Drop any overlay and animation timer left by an earlier start so repeated starts do
	        // not stack windows or timers. removeView throws when the view is not attached, so
	        // failures are ignored.
	        if(sideRight != null) {
	    		try {
	    			mWindowManager.removeView(sideRight);
	    		} catch (Exception e) {
	    		}
	   	     }
	        if(sideLeft != null) {
	    		try {
	    			mWindowManager.removeView(sideLeft);
	    		} catch (Exception e) {
	    		}
	       	 }
	        if(timer != null)
	        	timer.cancel();

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // A null intent counts as a plain start with no target color and demo off.
        if(intent != null) {
        	
        	targetColor = intent.getStringExtra("targetColor");
        	demo = intent.getBooleanExtra("demo", false);
        } else {
        	targetColor = "";
        	demo = false;
        }
        
		System.out.println("ON START COMMAND: " + defaultPrefs.getBoolean("active", true) + " - " + demo);
        // "active" defaults to true, so with nothing stored the overlay goes ahead; a demo start
        // proceeds whatever the setting.
        if(defaultPrefs.getBoolean("active", true) || demo) {
        	System.out.println("gogogo");
    		
    	
    		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    
    		int width = defaultPrefs.getInt("width", 25);
    		
    	  	// Example: stored "#00ff00" with targetColor "#0000ff" gives blue; a null, empty or
    	  	// non-'#' targetColor keeps the stored green.
    	  	colorstr = defaultPrefs.getString("color", "#ff0000");
    	  	if(targetColor != null && targetColor.startsWith("#")) {
    	  		colorstr = targetColor;
    	  		
    	  	}
    	  	int color = Color.parseColor(colorstr);
    	  	
    	  	// With "specific" on, a color equal to the stored one ends the service instead of
    	  	// drawing it. This includes a start with no usable targetColor, since colorstr then is
    	  	// the stored color.
    	  	if(defaultPrefs.getBoolean("specific", false) && colorstr.equals(defaultPrefs.getString("color", "#ff0000")) && !demo) {
    	  		System.out.println("stopself1");
    	  		stopSelf();
    	  	} else {
    	  	
    	  	// "bothSides" defaults to true, so the overlay is built unless the user cleared it and
    	  	// "leftSide" is also off.
    	  	if(defaultPrefs.getBoolean("leftSide", false) || defaultPrefs.getBoolean("bothSides", true)) {
    	  		// Full-screen window that neither takes focus nor receives touches, so input
    	  		// passes to the apps beneath. The translucent format lets the content show around
    	  		// the strips.
    	  		mRootLayoutParams = new WindowManager.LayoutParams(
    		                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
    		                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
    		                PixelFormat.TRANSLUCENT);
    	  		mRootLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
    	  	
    	  		// Inflated with no parent because the root is handed straight to the window
    	  		// manager as its own window.
    	  		sideLeft = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.border_wrap_test, null);
    	  		
    	  		side = (LinearLayout)sideLeft.findViewById(R.id.side);
    	  		side2 = (LinearLayout)sideLeft.findViewById(R.id.side2);
    	  		side3 = (LinearLayout)sideLeft.findViewById(R.id.side3);
    	  		side4 = (LinearLayout)sideLeft.findViewById(R.id.side4);
    	  		side5 = (LinearLayout)sideLeft.findViewById(R.id.side5);
    	  		side6 = (LinearLayout)sideLeft.findViewById(R.id.side6);
    	  		side7 = (LinearLayout)sideLeft.findViewById(R.id.side7);
    	  		side8 = (LinearLayout)sideLeft.findViewById(R.id.side8);
    	  		side9 = (LinearLayout)sideLeft.findViewById(R.id.side9);
    	  		side10 = (LinearLayout)sideLeft.findViewById(R.id.side10);
    	  		side11 = (LinearLayout)sideLeft.findViewById(R.id.side11);
    	  		side12 = (LinearLayout)sideLeft.findViewById(R.id.side12);
    	  		side13 = (LinearLayout)sideLeft.findViewById(R.id.side13);
    	  		side14 = (LinearLayout)sideLeft.findViewById(R.id.side14);
    	  		
    	  		// All strips share one color; the animation only changes their visibility.
    	  		side.setBackgroundColor(color);
    	  		side2.setBackgroundColor(color);
    	  		side3.setBackgroundColor(color);
    	  		side4.setBackgroundColor(color);
    	  		side5.setBackgroundColor(color);
    	  		side6.setBackgroundColor(color);
    	  		side7.setBackgroundColor(color);
    	  		side8.setBackgroundColor(color);
    	  		side9.setBackgroundColor(color);
    	  		side10.setBackgroundColor(color);
    	  		side11.setBackgroundColor(color);
    	  		side12.setBackgroundColor(color);
    	  		side13.setBackgroundColor(color);
    		    side14.setBackgroundColor(color);		
    	  		
    	  		// Removing first keeps the same view from being added twice; the exception thrown
    	  		// for a view that is not attached is ignored.
    	  		try {
	    			mWindowManager.removeView(sideLeft);
	    		} catch (Exception e) {
	    		}
    	  		mWindowManager.addView(sideLeft, mRootLayoutParams);
    	  
    	  		// The no-argument Handler binds to the current thread's looper, which for
    	  		// onStartCommand is the service's main thread, so the strip changes run there.
    	  		mTask = new MyTimerTask(new Handler());
    		     // Create timer  
    		     timer = new Timer();  
    		  
    		  // Tell the timer to call every 1000 ms (1s) with the given timer task.  
    		      timer.schedule(mTask, 0, 1000);
    		      
    		      
    	  	}
    	  	}
    	  	
        }
      
		// START_NOT_STICKY means the system won't recreate the service after killing it unless
		// start requests are pending.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		
		System.out.println("destroy");
		
	        // Overlays must be detached and the animation timer stopped before the service dies.
	        // Errors are ignored for views that were never added.
	        if(timer != null)
	        	timer.cancel();
	        if(sideRight != null) {
	    		try {
	    			mWindowManager.removeView(sideRight);
	    		} catch (Exception e) {
	    		}
	   	     }
	        if(sideLeft != null) {
	    		try {
	    			mWindowManager.removeView(sideLeft);
	    		} catch (Exception e) {
	    		}
	       	 }
	        
	    
	   super.onDestroy();
	}
	
	/**
	 * Each run reads the phone's call state on the timer thread; once the phone is not ringing it
	 * cancels itself, detaches the overlay views and stops the service.
	 */
	private class CheckTimerTask extends TimerTask {  
		  
	    // run is a abstract method that defines task performed at scheduled time.  
		
		public CheckTimerTask() {
			
		}
	    public void run() {  
	    	System.out.println("TIMER RUN!!");
	    	TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
	    	if (tm.getCallState()!=TelephonyManager.CALL_STATE_RINGING) 
            {
	    		this.cancel();
    			try {
					finalize();
				} catch (Throwable e2) {
					e2.printStackTrace();

				}
    			System.out.println("SHOULD STOP");
    			
    			if(sideRight != null) {
    	    		try {
    	    			mWindowManager.removeView(sideRight);
    	    		} catch (Exception e) {
    	    		}
    	   	     }
    	        if(sideLeft != null) {
    	    		try {
    	    			mWindowManager.removeView(sideLeft);
    	    		} catch (Exception e) {
    	    		}
    	       	 }
    			stopSelf();
            } 
	    }  
	      
	}  
	
}
