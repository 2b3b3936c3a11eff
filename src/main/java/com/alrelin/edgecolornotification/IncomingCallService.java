/*
 * Shows colored overlay strips or full-screen effects on the screen edges while the phone rings,
 * then removes them once ringing stops. onStartCommand either calls worker at once or, when
 * "faceUpHide" is set, waits for one accelerometer reading in onSensorChanged and calls worker
 * from there. worker reads the per-contact color and effect preferences, removes any earlier
 * overlays, and adds new ones through the WindowManager. It can also force full screen brightness,
 * saving the old values in static fields for onDestroy to restore. Outside demo mode, a repeating
 * CheckTimerTask polls the call state and stops the service, and onDestroy tears down every view,
 * sensor listener and timer.
 */
package com.alrelin.edgecolornotification;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.particles.android.ParticlesRenderer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements SensorEventListener so that a single accelerometer reading can decide whether the
 * overlay is shown.
 */
public class IncomingCallService extends Service implements SensorEventListener { 

	/**
	 * Static, so the saved level outlives this service instance; onDestroy writes it back only
	 * while it is not -1 and then resets it to -1.
	 */
	public static int curBrightnessValue = -1;
	/**
	 * Saved SCREEN_BRIGHTNESS_MODE, written back by onDestroy together with curBrightnessValue.
	 */
	public static int brighAuto = -1;
	/**
	 * Assigned only in worker; every removeView through it sits in a try/catch that discards
	 * exceptions, including those from a view that is not attached.
	 */
	private WindowManager mWindowManager;
	
	/**
	 * Rebuilt before each addView, so each overlay gets its own width, gravity and flags.
	 */
	private WindowManager.LayoutParams mRootLayoutParams;
	/**
	 * Root views of the edge strips; worker, onDestroy and CheckTimerTask remove them.
	 */
	private ViewGroup sideRight, sideLeft;
	/**
	 * Shared by both sides in the default mode, so after worker it points to the left strip's
	 * WaveView when that strip was built.
	 */
	private WaveView waveRigth;
	private FrameLayout rightSide, leftSide;
	/**
	 * Full-screen WebView used by the pulse and htmlBorder modes.
	 */
	private WebView web; 
	/**
	 * Created only in nightRider mode with isGlow set; they are stopped before a rebuild and in
	 * onDestroy.
	 */
	GlowEffect rightGlow, leftGlow;
	private Animation rightAnimation, leftAnimation;
	private SharedPreferences defaultPrefs;
	/**
	 * color is the hex string handed to Color.parseColor; targetColor is the per-contact
	 * preference value that can override it.
	 */
	private String color, targetColor;
	private boolean isGlow, nightRider, dune, pixels, pulse, demo, htmlBorder;
	/**
	 * Particle views for the pixels mode, one per side.
	 */
	private GLSurfaceView glSurfaceView, glSurfaceViewLeft;

	private CheckTimerTask checkTask;
	
	private Timer checkTimer;
	private Handler handler;
	
	/**
	 * Returns null, so clients cannot bind; the service only runs through start requests.
	 */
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
    	if (sideRight != null){ 
    		try { mWindowManager.removeView(sideRight); } catch(Exception e) {}
    	}
    	if (sideLeft != null){ 
    		try { mWindowManager.removeView(sideLeft); } catch(Exception e) {}
    	}
    	if (web != null){ 
    		try { mWindowManager.removeView(web); } catch(Exception e) {}
    	}
    	if (glSurfaceView!=null){
    		try{ mWindowManager.removeView(glSurfaceView);}catch(Exception e){}
    	}
    	
    	if (glSurfaceViewLeft!=null){
    		try{ mWindowManager.removeView(glSurfaceViewLeft);}catch(Exception e){}
    	}
        super.onCreate();
    }
    
    /**
     * Scales each RGB channel by factor, truncates it to int and caps it at 255, keeping alpha.
     * For example, r=128, g=64, b=32 with factor 1.5 gives 192, 96, 48, while factor 3 gives 255
     * (capped from 384), 192, 96. A factor below 1 darkens the color.
     */
    public static int lightenColor(int color, float factor) {
    float r = Color.red(color) * factor;
    float g = Color.green(color) * factor;
    float b = Color.blue(color) * factor;
    int ir = Math.min(255, (int) r);
    int ig = Math.min(255, (int) g);
    int ib = Math.min(255, (int) b);
    int ia = Color.alpha(color);
    return Color.argb(ia, ir, ig, ib);
}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    } 

	/**
	 * Despite the name, returns the LOOKUP_KEY of the first contact matching the number, or ""
	 * when nothing matches or the query throws. worker uses that key as a SharedPreferences key to
	 * find the contact's color.
	 */
	public String getContactDisplayNameByNumber(Context context,String number) {
    	String name = "";
    	Cursor cursorID = null;
    	try{
    		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(number));
        		cursorID = getContentResolver().query(uri,new String[] { ContactsContract.PhoneLookup.LOOKUP_KEY }, null, null, null);

        		// Only the first matching contact is used when several share the number.
        		if (cursorID.moveToFirst()) {
        			name = cursorID.getString(cursorID.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
        				
        		}
    	}
    	catch(Exception e){
    	}
    	// If the query never produced a cursor, close throws on the null reference and the
    	// exception is only printed.
    	try {
			cursorID.close();
		} 
    	catch (Exception e) {
			e.printStackTrace();
		}
    	return name; 
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    
		if (mgr == null) {
			mgr = (SensorManager)this.getSystemService(SENSOR_SERVICE);
		}
		if (prox == null) {
			// The accelerometer's z reading decides face-up in onSensorChanged.
			prox = mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		
		if (defaultPrefs.getBoolean("faceUpHide", false)) {
			// Kept because the sensor callback receives no intent, yet worker needs the caller's
			// extras.
			intento = intent;
			try {
				if (mgr != null) {
					mgr.registerListener(this, prox, SensorManager.SENSOR_DELAY_NORMAL);
				}
			} catch (Exception e) {}
		}
		else {
			worker(intent);
		}

        return START_NOT_STICKY;
    }

	/**
	 * Starts false and is set from the z reading. When faceUpHide is on and this is true, worker
	 * does nothing.
	 */
	private boolean isFaceUp = false;

	/**
	 * The guard reduces to "skip only when faceUpHide is on and the phone lies face up". With
	 * faceUpHide off, the overlay always proceeds; with it on and z=-9.8, isFaceUp is false and
	 * the overlay proceeds.
	 */
	private void worker(Intent intent) {
		if ((!isFaceUp && defaultPrefs.getBoolean("faceUpHide", false)) || !defaultPrefs.getBoolean("faceUpHide", false)) {

			if (intent != null) {
				// A contact with no stored color yields "null", which fails the "#" test below, so
				// the default color stays.
				targetColor = defaultPrefs.getString(getContactDisplayNameByNumber(getApplicationContext(), intent.getStringExtra("number")), "null");
				demo = intent.getBooleanExtra("demo", false);
			}
			else {
				targetColor = "";
				demo = false;
			}

			// Brightness is forced only for real calls, never in demo mode.
			if (defaultPrefs.getBoolean("fullBright", false) && !demo) {
				try {
					// The current level and mode go into the static fields before they are
					// overwritten, so onDestroy can put them back. -1 means nothing was saved; a
					// later start keeps the saved values rather than the forced ones.
					if (curBrightnessValue == -1) {
						curBrightnessValue = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
						brighAuto = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Manual mode is set first so that auto-brightness does not override the fixed
				// level; 255 is the top of the 0 to 255 SCREEN_BRIGHTNESS range.
				android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				android.provider.Settings.System.putInt(getApplicationContext().getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 255);

			}

			// No more accelerometer readings are needed once the overlay is being built.
			try {
				mgr.unregisterListener(this, prox);
			} catch (Exception e) {
			}

			// Everything from an earlier start is torn down first; otherwise a repeated start
			// would stack a second set of views on the first.
			if (rightGlow != null) {
				rightGlow.stopGlow();
			}
			if (leftGlow != null) {
				leftGlow.stopGlow();
			}
			if (sideRight != null) {
				try {
					mWindowManager.removeView(sideRight);
				} catch (Exception e) {
				}
			}
			if (sideLeft != null) {
				try {
					mWindowManager.removeView(sideLeft);
				} catch (Exception e) {
				}
			}
			if (web != null) {
				try {
					mWindowManager.removeView(web);
				} catch (Exception e) {
				}
			}
			if (glSurfaceView != null) {
				try {
					mWindowManager.removeView(glSurfaceView);
				} catch (Exception e) {
				}
			}

			if (glSurfaceViewLeft != null) {
				try {
					mWindowManager.removeView(glSurfaceViewLeft);
				} catch (Exception e) {
				}
			}

			// "active" defaults to true, and demo bypasses it so previews always show.
			if (defaultPrefs.getBoolean("active", true) || demo) {

				mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);


				isGlow = defaultPrefs.getBoolean("isglow", false);
				// Strip width in dp, 25 by default, converted to pixels for each side strip.
				int width = defaultPrefs.getInt("width", 25);
				color = defaultPrefs.getString("color", "#ff0000");


				// A stored per-contact color such as "#00ff00" replaces the global color.
				if (targetColor != null && (targetColor.startsWith("#"))) {
					color = targetColor;
				}


				if (defaultPrefs.getBoolean("specific", false) && color == defaultPrefs.getString("color", "#ff0000") && demo == false) {
					System.out.println("stopself1");
					stopSelf();
				}
				else {
					// The effect flags are tested in a fixed order: nightRider, dune, pixels,
					// pulse, htmlBorder, then the default wave. The first flag that is set wins.
					nightRider = defaultPrefs.getBoolean("nightRider", false);
					dune = defaultPrefs.getBoolean("dune", false);
					pulse = defaultPrefs.getBoolean("pulse", false);
					htmlBorder = defaultPrefs.getBoolean("htmlBorder", false);
					pixels = defaultPrefs.getBoolean("pixels", false);


					// pulse and htmlBorder are full-screen, so they are built here whatever the
					// side preferences say; "bothSides" defaults to true.
					if (defaultPrefs.getBoolean("rightSide", false) || defaultPrefs.getBoolean("bothSides", true) || pulse || htmlBorder) {
						// TYPE_SYSTEM_ERROR places the strip in a system overlay layer. The
						// NOT_FOCUSABLE and NOT_TOUCHABLE flags let touches and keys pass through
						// to the windows below.
						mRootLayoutParams = new WindowManager.LayoutParams(Utils.dpToPixels(width, getResources()),
								WindowManager.LayoutParams.MATCH_PARENT,
								WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);

						// END anchors the strip to the right edge.
						mRootLayoutParams.gravity = Gravity.END | Gravity.TOP;
					
						// Animates a solid strip with the updown animation and optionally adds a
						// glow around it.
						if (nightRider) {
							sideRight = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.side_color, null);
							rightSide = (FrameLayout) sideRight.findViewById(R.id.side);
					
							rightAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.updown);
						
							rightSide.setAnimation(rightAnimation);
							rightSide.startAnimation(rightAnimation);
							rightSide.setBackgroundColor(Color.parseColor(color));
					
							if (isGlow) {
								rightGlow = new GlowEffect();
								rightGlow.glow(rightSide, 700);
							}
							
							try {
								mWindowManager.removeView(sideRight);
							} catch (Exception e) {
							}
							mWindowManager.addView(sideRight, mRootLayoutParams);

						}
						else if (dune) {
							mRootLayoutParams = new WindowManager.LayoutParams(Utils.dpToPixels(width, getResources()),
									WindowManager.LayoutParams.MATCH_PARENT,
									WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
									WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);

							mRootLayoutParams.gravity = Gravity.END | Gravity.TOP;
							// The dune wave view draws the strip in the chosen color.
							sideRight = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.newwaveright, null);

							NewWaveView side2 = (NewWaveView) sideRight.findViewById(R.id.newWaveView2);

							side2.setColor(Color.parseColor(color));

							try {
								mWindowManager.removeView(sideRight);
							} catch (Exception e) {
							}
							mWindowManager.addView(sideRight, mRootLayoutParams);
						}
						else if (pixels) {
							mRootLayoutParams = new WindowManager.LayoutParams(Utils.dpToPixels(width, getResources()),
									WindowManager.LayoutParams.MATCH_PARENT,
									WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
									WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);

							mRootLayoutParams.gravity = Gravity.END | Gravity.TOP;
							
							
							// Sets up an OpenGL ES 2.0 surface with 8 bits per RGBA channel, a
							// 16-bit depth buffer and no stencil. The translucent holder format
							// lets particles draw over what lies behind.
							glSurfaceView = new GLSurfaceView(this);
							glSurfaceView.setEGLContextClientVersion(2);
							glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
							glSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
							ParticlesRenderer particlesRenderer = new ParticlesRenderer(this, Color.parseColor(color));
							glSurfaceView.setRenderer(particlesRenderer);
							
							
							try { mWindowManager.removeView(glSurfaceView); } catch(Exception e) {}
							mWindowManager.addView(glSurfaceView, mRootLayoutParams);
						}
						else if (pulse) {
							// The pulse overlay covers the whole screen in both dimensions, unlike
							// the side strips.
							mRootLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
									WindowManager.LayoutParams.MATCH_PARENT,
									WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
									WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
									PixelFormat.TRANSLUCENT);

							mRootLayoutParams.gravity = Gravity.END | Gravity.TOP;
							
							web = new WebView(getApplicationContext());
							// A transparent background means only the page's own drawing shows
							// over the screen.
							web.setBackgroundColor(Color.TRANSPARENT);
							try {
								InputStream stream = getApplicationContext().getAssets().open("pulse.htm");
								BufferedReader r = new BufferedReader(new InputStreamReader(stream));
								StringBuilder total = new StringBuilder();

								String line;
								// Lines are joined without separators, so the page arrives as a
								// single line.
								while ((line = r.readLine()) != null) {
									total.append(line);
								}
								r.close();

								String str = total.toString();

								// Swaps the page's placeholder color for the chosen one; replacing
								// "#FF" with "#" turns "#FF00FF00" into "#00FF00". The replace is
								// case-sensitive, so the default "#ff0000" passes through
								// unchanged.
								str = str.replace("#ff1a1a", color.replace("#FF","#"));

								web.loadDataWithBaseURL("", str, "text/html", "UTF-8", "");

							} catch (Exception e) {
								// On any read failure the asset loads directly, keeping its
								// placeholder color.
								web.loadUrl("file:///android_asset/pulse.htm");
								e.printStackTrace();
							}

							try { mWindowManager.removeView(web); } catch(Exception e) {}
							mWindowManager.addView(web, mRootLayoutParams);
						}
						else if (htmlBorder) {
							// Same flow as pulse, but with the border.htm page.
							mRootLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
									WindowManager.LayoutParams.MATCH_PARENT,
									WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
									WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
									PixelFormat.TRANSLUCENT);

							mRootLayoutParams.gravity = Gravity.END | Gravity.TOP;

							web = new WebView(getApplicationContext());
							web.setBackgroundColor(Color.TRANSPARENT);
							try {
								InputStream stream = getApplicationContext().getAssets().open("border.htm");
								BufferedReader r = new BufferedReader(new InputStreamReader(stream));
								StringBuilder total = new StringBuilder();

								String line;
								while ((line = r.readLine()) != null) {
									total.append(line);
								}
								r.close();

								String str = total.toString();

								str = str.replace("#ff1a1a", color.replace("#FF","#"));

								web.loadDataWithBaseURL("", str, "text/html", "UTF-8", "");

							} catch (Exception e) {
								web.loadUrl("file:///android_asset/border.htm");
								e.printStackTrace();
							}

							try { mWindowManager.removeView(web); } catch(Exception e) {}
							mWindowManager.addView(web, mRootLayoutParams);
						}
						else {
							// Default mode: a WaveView given the chosen color for both of its
							// colors, plus the glow flag.
							sideRight = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.main, null);

							waveRigth = (WaveView) sideRight.findViewById(R.id.wave_view);

							waveRigth.setWaveColors(getApplicationContext(), Color.parseColor(color), Color.parseColor(color), isGlow);

							try {
								mWindowManager.removeView(sideRight);
							} catch (Exception e) {
							}
							mWindowManager.addView(sideRight, mRootLayoutParams);
						}
					}


					// pulse and htmlBorder already cover the whole screen, so no left strip is
					// added with them.
					if ((defaultPrefs.getBoolean("leftSide", false) || defaultPrefs.getBoolean("bothSides", true)) && pulse == false && htmlBorder == false) {
						mRootLayoutParams = new WindowManager.LayoutParams(Utils.dpToPixels(width, getResources()),
								WindowManager.LayoutParams.MATCH_PARENT,
								WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);

						// START anchors the strip to the left edge.
						mRootLayoutParams.gravity = Gravity.START | Gravity.TOP;
					
						if (nightRider) {
							sideLeft = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.side_color, null);
					
							leftSide = (FrameLayout) sideLeft.findViewById(R.id.side);
						
							leftAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.updown);
						
							leftSide.setAnimation(leftAnimation);
							leftSide.startAnimation(leftAnimation);
							leftSide.setBackgroundColor(Color.parseColor(color));
						
							if (isGlow) {
								leftGlow = new GlowEffect();
								leftGlow.glow(leftSide, 700);
							}
						
							try {
								mWindowManager.removeView(sideLeft);
							} catch (Exception e) {
							}
							mWindowManager.addView(sideLeft, mRootLayoutParams);
						}
						else if (dune) {
							mRootLayoutParams = new WindowManager.LayoutParams(Utils.dpToPixels(width, getResources()),
									WindowManager.LayoutParams.MATCH_PARENT,
									WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
									WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
									
							mRootLayoutParams.gravity = Gravity.START | Gravity.TOP;
							sideLeft = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.newwaveleft, null);

							NewWaveView side = (NewWaveView) sideLeft.findViewById(R.id.newWaveView1);
							
							side.setColor(Color.parseColor(color));
							
							try {
								mWindowManager.removeView(sideLeft);
							} catch (Exception e) {
							}
							mWindowManager.addView(sideLeft, mRootLayoutParams);
						}
						else if (pixels) {
							mRootLayoutParams = new WindowManager.LayoutParams(Utils.dpToPixels(width, getResources()),
									WindowManager.LayoutParams.MATCH_PARENT,
									WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
									WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
						
							mRootLayoutParams.gravity = Gravity.START | Gravity.TOP;
						
							glSurfaceViewLeft = new GLSurfaceView(this); 
							glSurfaceViewLeft.setEGLContextClientVersion(2);
							glSurfaceViewLeft.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
							glSurfaceViewLeft.getHolder().setFormat(PixelFormat.TRANSLUCENT);
							ParticlesRenderer particlesRenderer = new ParticlesRenderer(this, Color.parseColor(color));
							glSurfaceViewLeft.setRenderer(particlesRenderer);
						
							try { mWindowManager.removeView(glSurfaceViewLeft); } catch(Exception e) {}
							mWindowManager.addView(glSurfaceViewLeft, mRootLayoutParams);
							
						
						}
						else {
							// The left layout reuses the waveRigth field, replacing the right
							// view's reference.
							sideLeft = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.main_left, null);
					
							waveRigth = (WaveView) sideLeft.findViewById(R.id.wave_view);
					
							waveRigth.setWaveColors(getApplicationContext(), Color.parseColor(color), Color.parseColor(color), isGlow);
					
							try {
								mWindowManager.removeView(sideLeft);
							} catch (Exception e) {
							}
							mWindowManager.addView(sideLeft, mRootLayoutParams);
						}
					}

					// A demo overlay is not tied to the call state, so no polling timer starts for
					// it.
					if (demo == false) {
						if (handler == null) handler = new Handler();
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								// Cancelling any earlier timer leaves a single poller after
								// repeated starts.
								if (checkTimer != null) checkTimer.cancel();
								checkTimer = new Timer();
								checkTask = new CheckTimerTask();
								// Delay 0 and period 2000 ms, posted 2 s late: the first poll
								// comes about 2 s after worker, then every 2 s after that.
								checkTimer.schedule(checkTask, 0, 2000);
							}
						};
						handler.postDelayed(runnable, 2000);
					}

				}
			}
		}
	}
	/**
	 * The intent saved by onStartCommand for the deferred worker call.
	 */
	private Intent intento;

	@Override
	public void onDestroy() {
		
		// The service can be destroyed before onStartCommand has loaded the preferences.
		if(defaultPrefs == null){
			defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			
		}
		
		// Restores only what worker saved (-1 means nothing was saved) and skips demo runs, using
		// demo as set by the last worker call.
		if (defaultPrefs != null && defaultPrefs.getBoolean("fullBright", false) && curBrightnessValue != -1 && demo == false) {
			ContentResolver cResolver = getContentResolver();

            android.provider.Settings.System.putInt(cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, brighAuto);
            android.provider.Settings.System.putInt(cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, curBrightnessValue);
            curBrightnessValue = -1;
		}
		
		try{
			if (rightGlow != null) {
				rightGlow.stopGlow();
			}		
			if (leftGlow != null) {
				leftGlow.stopGlow();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		
		// Throws, and is ignored, when no sensor manager was obtained.
		try { mgr.unregisterListener(this, prox); } catch(Exception e) {}
		// The check timer, or its pending start, must not outlive the service.
		if (handler != null) handler.removeCallbacksAndMessages(null);
		if (checkTimer != null) checkTimer.cancel();
		 
		// Every overlay kind is removed, including the WebView and GL views that CheckTimerTask
		// leaves in place.
		if (sideRight != null){ 
			try { mWindowManager.removeView(sideRight); } catch(Exception e) {}
		}
		if (sideLeft != null){ 
			try { mWindowManager.removeView(sideLeft); } catch(Exception e) {}
		}
		if (web != null){ 
			try { mWindowManager.removeView(web); } catch(Exception e) {}
		}
		if (glSurfaceViewLeft!=null){
			try { mWindowManager.removeView(glSurfaceViewLeft); } catch(Exception e) {}
		}
		if (glSurfaceView!=null){
			try { mWindowManager.removeView(glSurfaceView); } catch(Exception e) {}
		}
		
		super.onDestroy();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// z axis of the accelerometer: positive when the screen faces up
		float z = event.values[2];

		System.out.println(z);

		// A reading of exactly 0 leaves the earlier face-up state unchanged.
		if (z > 0) {
			isFaceUp = true;
		}
		else if (z < 0) {
			isFaceUp = false;
		}

		try {
			mgr.unregisterListener(this, prox);
		}
		catch (Exception e) {}

		worker(intento);
	}

	/**
	 * Fetched lazily in onStartCommand and kept for later starts.
	 */
	private SensorManager mgr;
	private Sensor prox;

	/**
	 * Runs on the Timer's own thread every 2 s.
	 */
	private class CheckTimerTask extends TimerTask{
		// Removes the overlay and stops the service once the phone is no longer ringing
		
		public CheckTimerTask(){
		}
		
		@Override
			public void run() {
				System.out.println("TIMER RUN!!");
			
				TelephonyManager tm = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			
				// Any state other than ringing, whether idle or off-hook, ends the overlay, so
				// answering the call removes it too.
				if (tm.getCallState() != TelephonyManager.CALL_STATE_RINGING){
					
					try{
						// Cancels both the task and its timer so that no further polls run.
						this.cancel();
						checkTimer.cancel();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					
					System.out.println("SHOULD STOP");
					
					// Only the side strips are removed here; the rest is left to onDestroy, which
					// stopSelf brings on.
					if (sideRight != null){ 
						try { mWindowManager.removeView(sideRight); } catch(Exception e) {}
					}
					if (sideLeft != null){ 
						try { mWindowManager.removeView(sideLeft); } catch(Exception e) {}
					}
					
					stopSelf();
					
				}
			
			}
	
	}
	
}
