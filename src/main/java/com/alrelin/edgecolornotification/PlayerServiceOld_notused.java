/*
 * Draws coloured strips or a particle layer along the screen edges as system overlay windows. Each
 * onStartCommand first removes any overlays left from the previous start and takes the colour from
 * the intent's targetColor or from the colour preference. It then adds either a full-screen
 * particle layout or a right and/or left strip sized from the width preference. Each strip is
 * either an animated solid-colour block or a layout holding a WaveView, depending on nightRider.
 * onDestroy and CheckTimerTask share the window manager and view fields and remove the same views;
 * the manager itself is obtained only in onStartCommand.
 */
package com.alrelin.edgecolornotification;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerServiceOld_notused extends Service {

	private WindowManager mWindowManager;
	/**
	 * Replaced before every addView, so each overlay keeps the params object it was added with.
	 */
	private WindowManager.LayoutParams mRootLayoutParams;
	private ViewGroup sideRight;
	private WaveView waveRigth;
	private SharedPreferences defaultPrefs;
	private boolean nightRider;
	private FrameLayout rightSide;
	private Animation rightAnimation;
	private FrameLayout leftSide;
	private Animation leftAnimation;
	private ViewGroup sideLeft;
	private boolean particle;
	private ViewGroup particles;
	private LinearLayout emitLeft;
	private LinearLayout emitRight;
	private String targetColor;
	private boolean demo;
	private String color;
	private CheckTimerTask checkTask;
	private Timer checkTimer;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		  
		System.out.println("ONCREATE SERVICE 3");
		
		if (sideRight != null ) {
			try {mWindowManager.removeView(sideRight);} catch (Exception e) {}
		
		}
		
		if (sideLeft != null ) {
			try {mWindowManager.removeView(sideLeft);} catch (Exception e) {}
		
		}
		
		if (particles != null) {
			try {mWindowManager.removeView(particles);} catch (Exception e) {}
		}
		
		super.onCreate();
	}
	
	/**
	 * Scales each RGB channel by factor, truncates to int and caps at 255, leaving alpha
	 * unchanged. For 0xFF804020 with factor 1.5, red 128 becomes 192, green 64 becomes 96 and blue
	 * 32 becomes 48, giving 0xFFC06030. With factor 3, red would be 384 and is capped to 255.
	 */
	public static int lightenColor (int color, float factor) {
	    float r = Color.red(color)   * factor;
	    float g = Color.green(color) * factor;
	    float b = Color.blue(color)  * factor;
	    int ir = Math.min(255, (int)r);
	    int ig = Math.min(255, (int)g);
	    int ib = Math.min(255, (int)b);
	    int ia = Color.alpha(color);
	    return Color.argb(ia, ir, ig, ib);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);
	}

	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		System.out.println("START ID:" +startId);
		// Clears overlays from the previous start so repeated starts do not stack windows. Each
		// removal is wrapped because the view may not be attached, or the window manager may not
		// have been obtained yet.
		if (sideRight != null ) {
			try {mWindowManager.removeView(sideRight);} catch (Exception e) {}
		
		}
		
		if (sideLeft != null ) {
			try {mWindowManager.removeView(sideLeft);} catch (Exception e) {}
		
		}
		
		if (particles != null) {
			try {mWindowManager.removeView(particles);} catch (Exception e) {}
		}
		
	
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	
		
		// A null intent is treated as a start with no colour and no demo flag.
		if (intent != null) {
			targetColor = intent.getStringExtra("targetColor");
		
			demo = intent.getBooleanExtra("demo", false);
			
			} 
		else {
		 targetColor = "";
		 demo = false;
		}
		 
		 System.out.println("ON START COMMAND: " + defaultPrefs.getBoolean("active", true) + " - " + demo);
		// Overlays are drawn only while the active preference (default true) is on, or for a demo
		// request, which bypasses it.
		if (defaultPrefs.getBoolean("active", true) || demo) {
				
				System.out.println("gogogo");
				mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
				
				
				particle  = defaultPrefs.getBoolean("snow", false);									
		
				// Strip width preference, default 25, passed to Utils.dpToPixels when each strip's
				// window params are built.
				int width = defaultPrefs.getInt("width", 25);
				
				color = defaultPrefs.getString("color", "#ff0000");
				
			// A targetColor such as #00ff00 replaces the preference colour. A null or empty value,
			// or text without a leading #, keeps the preference value.
			if (targetColor != null && targetColor.startsWith("#")) {
				color = targetColor; 
			}
			
		
			if (particle) {	
				
				// Full-screen overlay that cannot take focus or touches, so input goes to the apps
				// below; gravity pins it to the top-left corner.
				mRootLayoutParams = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT,
			            WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
			            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
			            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
			            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
			            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
			           PixelFormat.TRANSLUCENT);

			    mRootLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			
			    particles = (RelativeLayout) LayoutInflater.from(this).inflate(
			    		R.layout.particle_sides, null);
			    
			   
			    
			    	emitLeft = (LinearLayout) particles.findViewById(R.id.emitleft);
			    	emitRight = (LinearLayout) particles.findViewById(R.id.emitright);
			    
			    
		        // Removing first guards against adding a view that is already attached, which
		        // WindowManager rejects.
		        try {mWindowManager.removeView(particles);} catch (Exception e) {}
			    	mWindowManager.addView(particles, mRootLayoutParams);	
			    	

			    	ViewTreeObserver viewTreeObserver = particles.getViewTreeObserver();
					if (viewTreeObserver.isAlive()) {
					    // Runs once after the first layout pass, since the listener removes
					    // itself. Only then are the window positions of the particle root and both
					    // emitters measured.
					    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

							@Override
					        public void onGlobalLayout() {
					        	particles.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					      
				    	int mParentLocation[] = new int[2];
				    	particles.getLocationInWindow(mParentLocation);
				    	
				    	int mchildLoc[] = new int[2];
				    	emitLeft.getLocationInWindow(mchildLoc);				    
				    	
				     	int mchildLocRight[] = new int[2];
				    	emitRight.getLocationInWindow(mchildLocRight);				    
				    	
					        }});
					}					
				
				
			} else {
							
				if (defaultPrefs.getBoolean("specific", false) && color == defaultPrefs.getString("color", "#ff0000") && demo != true) {
				
				System.out.println("stopself1");
					stopSelf();
					
				} else {
				
				
					nightRider = defaultPrefs.getBoolean("nightRider", false);				
					// The right strip is drawn when rightSide or bothSides is set. bothSides
					// defaults to true, so with no saved choices both strips appear.
					if (defaultPrefs.getBoolean("rightSide", false) || defaultPrefs.getBoolean("bothSides", true)) {
					// The strip width comes from the preference, the height fills the screen, and
					// gravity pins the strip to the top-right edge.
					mRootLayoutParams = new WindowManager.LayoutParams(
							Utils.dpToPixels(width, getResources()),
						LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
						WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				    PixelFormat.TRANSLUCENT);
				
				mRootLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;  
				
				// nightRider picks the side_color layout with the updown animation and the chosen
				// background colour. Otherwise the main layout holding a WaveView is used with the
				// params built above.
				if (nightRider) {
					mRootLayoutParams = new WindowManager.LayoutParams(
							Utils.dpToPixels(width, getResources()),
							LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
							WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					    PixelFormat.TRANSLUCENT);
					
					mRootLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
					
					
				
				sideRight = (RelativeLayout) LayoutInflater.from(this).inflate(
								R.layout.side_color, null);
				
				rightSide = (FrameLayout)sideRight.findViewById(R.id.side);				
			    rightAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.updown);
	           	rightSide.setAnimation(rightAnimation);
	           	rightSide.startAnimation(rightAnimation);
	           	rightSide.setBackgroundColor(Color.parseColor(color));
	           
	            try {mWindowManager.removeView(sideRight);} catch (Exception e) {}
			 	mWindowManager.addView(sideRight, mRootLayoutParams);
			 	
				} else {
				
				sideRight = (RelativeLayout) LayoutInflater.from(this).inflate(
						R.layout.main, null);

				
				// The left branch reassigns this same waveRigth field, so after both strips are
				// built it refers to the left WaveView.
				waveRigth = (WaveView) sideRight.findViewById(R.id.wave_view);				
	           
	            try {mWindowManager.removeView(sideRight);} catch (Exception e) {}
			 	mWindowManager.addView(sideRight, mRootLayoutParams);
				
				}
			  }		
			
				// Same rule for the left strip: leftSide, or bothSides, which defaults to true.
				if (defaultPrefs.getBoolean("leftSide", false) || defaultPrefs.getBoolean("bothSides", true)) {
				mRootLayoutParams = new WindowManager.LayoutParams(
						Utils.dpToPixels(width, getResources()),
						LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
						WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
						PixelFormat.TRANSLUCENT);			
				
				mRootLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				
					if (nightRider) {
						// Unlike the right night-rider strip, this one uses FLAG_LAYOUT_NO_LIMITS
						// instead of FLAG_LAYOUT_IN_SCREEN, which lets the window extend past the
						// screen bounds.
						mRootLayoutParams = new WindowManager.LayoutParams(
								Utils.dpToPixels(width, getResources()),
								LayoutParams.MATCH_PARENT,
								WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
								WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
								| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
							    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
								PixelFormat.TRANSLUCENT);			
						
						mRootLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;				
						
						
					
					sideLeft = (RelativeLayout) LayoutInflater.from(this).inflate(
									R.layout.side_color, null);
					
					leftSide = (FrameLayout)sideLeft.findViewById(R.id.side);				
				    leftAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.updown);
		           	leftSide.setAnimation(leftAnimation);
		           	leftSide.startAnimation(leftAnimation);
		           	leftSide.setBackgroundColor(Color.parseColor(color));
		           
		            try {mWindowManager.removeView(sideLeft);} catch (Exception e) {}
				 	mWindowManager.addView(sideLeft, mRootLayoutParams);
				 	
					} else {
				
					sideLeft = (RelativeLayout) LayoutInflater.from(this).inflate(
							R.layout.main_left, null);
	
					waveRigth = (WaveView) sideLeft.findViewById(R.id.wave_view);
		            
		            
					try {
						mWindowManager.removeView(sideLeft);
					} catch (Exception e) {
					}
	
					mWindowManager.addView(sideLeft, mRootLayoutParams);
					}
			 }
			}
		}
		}
		
		

				
			// START_NOT_STICKY means the system does not recreate the service after killing its
			// process unless a new start request arrives.
			return START_NOT_STICKY;
		
	}
	
	 /**
	  * Removes all three overlays, each in its own try block, so a view that was never added does
	  * not block removal of the others.
	  */
	 @Override
	 public void onDestroy() {
	     System.out.println("destroy");
		 if (sideRight != null) {
				try {mWindowManager.removeView(sideRight);} catch (Exception e) {}			
			}
			
			if (sideLeft != null) {
				try {mWindowManager.removeView(sideLeft);} catch (Exception e) {}			
			}
			
			if (particles != null) {
				try {mWindowManager.removeView(particles);} catch (Exception e) {}
			}
				   
	    super.onDestroy();
	 }
	 
	 
	 /**
	  * Each run reads the call state and does nothing while the phone is still ringing. Otherwise
	  * it cancels itself so it runs no more, removes every overlay and stops the service.
	  */
	 private class CheckTimerTask extends  TimerTask {
			public CheckTimerTask() {
			}

							
				@Override
				public void run() {

					System.out.println("TIMER RUN!!");

					TelephonyManager tm = (TelephonyManager) getBaseContext()
							.getSystemService(Context.TELEPHONY_SERVICE);
					if (tm.getCallState() != TelephonyManager.CALL_STATE_RINGING) {
						this.cancel();
						try {
							this.finalize();
						} catch (Throwable e) {					
							e.printStackTrace();
						}
						System.out.println("SHOULD STOP");
						
						if (sideRight != null) {
							try {mWindowManager.removeView(sideRight);} catch (Exception e) {}			
						}
						
						if (sideLeft != null) {
							try {mWindowManager.removeView(sideLeft);} catch (Exception e) {}			
						}
						
						if (particles != null) {
							try {mWindowManager.removeView(particles);} catch (Exception e) {}
						}
						
						System.out.println("stopself2");
						
						stopSelf();
						
					}
		
				}

			
		}


}
