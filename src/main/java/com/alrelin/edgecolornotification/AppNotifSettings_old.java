/*
 * An activity that edits a width and a height, in dp, for an app notification and can preview it
 * as a floating overlay. saveChanges writes both numbers to the default preferences, and the
 * turnon checkbox writes its value as soon as it changes. test removes any earlier preview and
 * calls showExample, which builds a red gradient strip and adds it through the WindowManager.
 * onPause and onDestroy remove the overlay again.
 */
package com.alrelin.edgecolornotification;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AppNotifSettings_old extends ActionBarActivity  {
	
	private EditText sizeChooser;
	private EditText height;
	private CheckBox turnon;
	
	/**
	 * Stays null until the first showExample call, so the first test call fails in removeView and
	 * relies on the catch.
	 */
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mRootLayoutParams;
	private RelativeLayout sideLeftNotif;
	
	private SharedPreferences defaultPrefs;
	
	private AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appnotifsettings_old);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		sizeChooser=(EditText) findViewById(R.id.size);
		height=(EditText) findViewById(R.id.appheight);
		turnon= (CheckBox) findViewById(R.id.turnon);
		// The fields start from the stored values, or 20 and 100 when nothing is stored.
		sizeChooser.setText(String.valueOf(defaultPrefs.getInt("appwidth", 20)));
		height.setText(String.valueOf(defaultPrefs.getInt("appheight", 100)));
		
		
		AdRequest adRequest = new AdRequest.Builder().build();
	    LinearLayout layout = (LinearLayout) findViewById(R.id.admob);
	    adView = new AdView(getApplicationContext());
	    adView.setAdUnitId("YOUR_AD_UNIT_ID");
	    adView.setAdSize(AdSize.BANNER);
	    layout.addView(adView);
	    adView.loadAd(adRequest);
	    		
	    turnon.setChecked(defaultPrefs.getBoolean("turnon", true));
		turnon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Stores the new checked state right away.
				if(isChecked)
					defaultPrefs.edit().putBoolean("turnon", true).commit();
				else
					defaultPrefs.edit().putBoolean("turnon", false).commit();
			}
		});
	}
	/**
	 * Text that is not a number falls back to 20 for the width or 100 for the height before
	 * saving.
	 */
	public void saveChanges(View v){
		int widthv, heightv; 	
		try{
			widthv=Integer.parseInt(sizeChooser.getText().toString());
		}catch(NumberFormatException e){
			widthv=20;
			e.printStackTrace();
		}
		try{
			heightv=Integer.parseInt(height.getText().toString());
		}catch(NumberFormatException e){
			heightv=100;
			e.printStackTrace();
		}
		defaultPrefs.edit().putInt("appwidth", widthv).commit();
		defaultPrefs.edit().putInt("appheight", heightv).commit();
	}
	/**
	 * Removing the previous preview first stops repeated taps from stacking several overlays.
	 */
	public void test(View v){
		try {
			mWindowManager.removeView(sideLeftNotif);
		} catch (Exception e) {
			e.printStackTrace();
		}
		showExample();
	}
	
	/**
	 * Reads the same fields with the same fallbacks as saveChanges, but only uses the values for
	 * the preview and never saves them.
	 */
	private void showExample(){
		int widthv, heightv; 	
		try{
			widthv=Integer.parseInt(sizeChooser.getText().toString());
		}catch(NumberFormatException e){
			widthv=20;
			e.printStackTrace();
		}
		try{
			heightv=Integer.parseInt(height.getText().toString());
		}catch(NumberFormatException e){
			heightv=100;
			e.printStackTrace();
		}
		
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		
		int 
		LAYOUT_FLAG,
		FLAGS = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
		WIDTH = Utils.dpToPixels(widthv,getResources()),
		HEIGHT = Utils.dpToPixels(heightv,getResources());
		
		// A toast-type window that cannot take focus, with no layout limits, so it can be placed
		// against the screen edge.
		LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_TOAST;
		mRootLayoutParams = new WindowManager.LayoutParams(WIDTH, HEIGHT, LAYOUT_FLAG, FLAGS,
				PixelFormat.TRANSLUCENT);
		mRootLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		
		sideLeftNotif = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.notification_color, null);
		RelativeLayout rightSide = (RelativeLayout) sideLeftNotif.findViewById(R.id.side);
		RelativeLayout body = (RelativeLayout) sideLeftNotif.findViewById(R.id.body);
		
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// Two opaque red stops followed by a fully transparent red, so the colour fades out from
		// left to right.
		int color = Color.parseColor("#ff0000");
		GradientDrawable gd = new GradientDrawable(
            		GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] {color,color, Color.parseColor("#00ff0000")});
		// Radii go in pairs for top-left, top-right, bottom-right and bottom-left, so only the two
		// right corners are rounded, with a radius of 50.
		gd.setCornerRadii(new float[]{0,0,50,50,50,50,0,0});
		rightSide.setBackground(gd);
		body.setBackground(gd);
		
		rightSide.setLayoutParams(lay);
		new GlowEffect(false).glow(rightSide, 4000);
		
		mWindowManager.addView(sideLeftNotif, mRootLayoutParams);
	}
	
	@Override
	protected void onDestroy() {
		// Once onPause has removed the view, this second removal fails and the exception is
		// ignored.
		try {
			mWindowManager.removeView(sideLeftNotif);
		} catch (Exception e) {}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Removes the preview whenever the activity leaves the foreground, so it does not stay on
		// screen over other apps.
		try {
			mWindowManager.removeView(sideLeftNotif);
		} catch (Exception e) {}
		super.onPause();
	}
}
