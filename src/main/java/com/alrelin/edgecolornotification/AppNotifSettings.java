/*
 * A settings fragment for the splash style, the reminder options and SMS notifications, all kept
 * in the default shared preferences. onCreateView loads the stored values into the widgets and
 * returns the layout, and the public View-taking methods rely on the fields it sets. The SMS
 * checkbox writes its value as soon as it changes, while every other control is written only when
 * saveAppLockscreen runs. The interval, duration, charging and tap-to-open controls are enabled
 * only while the reminder box is checked. Checking that box when device admin is not active brings
 * up a dialog that asks the user to grant admin.
 */
package com.alrelin.edgecolornotification;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

public class AppNotifSettings extends Fragment{
	
	private SharedPreferences defaultPrefs;
	RadioButton big, little, right;
	CheckBox chargingon, tapopen, smsnotification;
	CheckBox showReminder;
	EditText splashDuration;
	EditText interval;
	EditText duration;
	/**
	 * Set from getActivity() in onCreateView and used later for the save toast.
	 */
	Context context;
	DevicePolicyManager deviceManger;
	ActivityManager mAM ; 
	ComponentName compName;
	
	private AdView adView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context=getActivity();
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		RelativeLayout fragmentLayout = (RelativeLayout) inflater.inflate(R.layout.activity_appnotifsettings, container , false);
		
		splashDuration=(EditText) fragmentLayout.findViewById(R.id.duration);
		interval=(EditText) fragmentLayout.findViewById(R.id.reminderInterval);
		duration=(EditText) fragmentLayout.findViewById(R.id.reminderDuration);
		
		big=(RadioButton) fragmentLayout.findViewById(R.id.big);
		little=(RadioButton) fragmentLayout.findViewById(R.id.little);
		right=(RadioButton) fragmentLayout.findViewById(R.id.right);
		
		// An empty or missing value and "big" both select the big button, and any other stored
		// string selects right.
		String defsplashtype=defaultPrefs.getString("splashType", "");
		if(defsplashtype.equals(""))
			big.setChecked(true);
		else if(defsplashtype.equals("big"))
			big.setChecked(true);
		else if(defsplashtype.equals("little"))
			little.setChecked(true);
		else
			right.setChecked(true);
		
		chargingon=(CheckBox) fragmentLayout.findViewById(R.id.chargingon);
		chargingon.setChecked(defaultPrefs.getBoolean("reminderCharging", false));
		
		tapopen=(CheckBox) fragmentLayout.findViewById(R.id.taptoopen);
		tapopen.setChecked(defaultPrefs.getBoolean("tapOpen", true));
		
		smsnotification=(CheckBox) fragmentLayout.findViewById(R.id.smsnotification);
		smsnotification.setChecked(defaultPrefs.getBoolean("smsnotification", true));
		// This is the only control that is persisted right away instead of waiting for
		// saveAppLockscreen.
		smsnotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				defaultPrefs.edit().putBoolean("smsnotification", isChecked).commit();
				
			}
		});

		deviceManger = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mAM = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The admin component that isAdminActive checks and the admin request intent names.
		compName = new ComponentName(context, MyAdmin.class);
		
		showReminder=(CheckBox) fragmentLayout.findViewById(R.id.showReminder);
		showReminder.setChecked(defaultPrefs.getBoolean("showReminder", true));
		// The dialog appears only when the box is turned on while admin is inactive, and the
		// dependent controls follow the box in both directions.
		showReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked && !deviceManger.isAdminActive(compName))
					manageAdmin();
				interval.setEnabled(isChecked);
				duration.setEnabled(isChecked);
				chargingon.setEnabled(isChecked);
				tapopen.setEnabled(isChecked);
				
			}
		});
		
		// Runs each time the view is created, so with reminders saved as on and admin still
		// inactive, the dialog comes back on every visit.
		if(!deviceManger.isAdminActive(compName))
			if(showReminder.isChecked())
				manageAdmin();
		interval.setEnabled(showReminder.isChecked());
		duration.setEnabled(showReminder.isChecked());
		chargingon.setEnabled(showReminder.isChecked());
		tapopen.setEnabled(showReminder.isChecked());

		Utils.admobAds(defaultPrefs, getActivity(), fragmentLayout);
		
		splashDuration.setText(""+defaultPrefs.getInt("splashDuration", 6));
		// The stored interval is 60 times the number shown, so the default 480 shows as 8. Integer
		// division drops the rest: a stored 500 also shows 8 and is saved back as 480.
		interval.setText(""+defaultPrefs.getInt("reminderInterval", 480)/60);
		duration.setText(""+defaultPrefs.getInt("reminderDuration", 6));
		
		return fragmentLayout;
	}
	/**
	 * Choosing yes starts the system device-admin request with request code 101, which
	 * onActivityResult handles. Choosing no only dismisses the dialog, and any exception while
	 * building the dialog is swallowed.
	 */
	public void checkAdmin(){
    	try {
    		new AlertDialog.Builder(getActivity()).setTitle(R.string.activate_admin_options).setMessage(R.string.please_allow_device_admin_to_lock_the_screen_this_will_allow_some_features_like_lock_the_phone_flipcover_lock_and_a_better_quickglance_).setPositiveButton(R.string.yes_, new DialogInterface.OnClickListener() {
    			
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
    				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);
    				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.needed_to_lock_screen_after_showing_app_notifications));
    				startActivityForResult(intent, 101);
    				
    			}
    		}).setNegativeButton(R.string.no_, new DialogInterface.OnClickListener() {
    			
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    			}
    		}).create().show();
		} catch (Exception e) {}
    }
    
    /**
     * Delegates to checkAdmin and prints the stack trace of anything that escapes.
     */
    private void manageAdmin(){
    	
		try{
			checkAdmin();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * v must be a CheckBox, otherwise the cast throws; its checked state is copied to the enabled
	 * state of the four dependent controls.
	 */
	public void showReminder(View v){
		interval.setEnabled(((CheckBox) v).isChecked());
		duration.setEnabled(((CheckBox) v).isChecked());
		chargingon.setEnabled(((CheckBox) v).isChecked());
		tapopen.setEnabled(((CheckBox) v).isChecked());
	}
	/**
	 * Unchecks all three buttons before checking v, so exactly one stays selected; v must be a
	 * RadioButton.
	 */
	public void radioClick(View v){
		big.setChecked(false);
		little.setChecked(false);
		right.setChecked(false);
		
		((RadioButton) v).setChecked(true);
	}
	/**
	 * Each number keeps its default, 6, 480 or 6, when its text does not parse. For example "abc"
	 * in the interval field saves 480.
	 */
	public void saveAppLockscreen(View v){
		int splashDur=6, inter=480, dur=6; 
		
		if(!splashDuration.getText().equals(""))
		try {
			splashDur=Integer.parseInt(splashDuration.getText().toString());
		} catch (NumberFormatException e) {
		}
		if(!interval.getText().equals(""))
		try {
			// The shown number is multiplied by 60 to get the stored value, so "8" is saved as
			// 480, the reverse of the division in onCreateView.
			inter=Integer.parseInt(interval.getText().toString())*60;
		} catch (NumberFormatException e) {
		}
		if(!duration.getText().equals(""))
		try {
			dur=Integer.parseInt(duration.getText().toString());
		} catch (NumberFormatException e) {
		}
		
		defaultPrefs.edit().putInt("splashDuration", splashDur).
				putInt("reminderInterval", inter).
				putInt("reminderDuration", dur).commit();
		defaultPrefs.edit().putBoolean("showReminder", showReminder.isChecked()).commit();
		defaultPrefs.edit().putBoolean("reminderCharging", chargingon.isChecked()).commit();
		defaultPrefs.edit().putBoolean("tapOpen", tapopen.isChecked()).commit();
		
		// If no button is checked, the else branch stores "right".
		if(big.isChecked())
			defaultPrefs.edit().putString("splashType", "big").commit();
		else if(little.isChecked())
			defaultPrefs.edit().putString("splashType", "little").commit();
		else
			defaultPrefs.edit().putString("splashType", "right").commit();
		
		// Reminders are off: cancel any pending reminder alarm
		if(!showReminder.isChecked()){
			// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so the alarm is
			// cancelled only if one is pending. Matching requires the same action and request code
			// 1 as the intent used to schedule it.
			try {
				Intent update = new Intent("com.alrelin.edgecolornotifications.showReminder");
				PendingIntent pi = PendingIntent.getService(getActivity(), 1, update,PendingIntent.FLAG_NO_CREATE);
				if(pi != null){
					AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
					am.cancel(pi);
					pi.cancel();
				}
			} catch (Exception e) {}		
		}
		
		Toast.makeText(context, "Changes saved!!", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Picks the button from v's tag: "bigView" gives big, "littleView" gives little, and any other
	 * tag gives right. A null tag throws on equals.
	 */
	public void setNotificationSplash(View v){
		big.setChecked(false);
		little.setChecked(false);
		right.setChecked(false);
		
		String tag=(String) v.getTag();
		if(tag.equals("bigView"))
			big.setChecked(true);
		else if(tag.equals("littleView"))
			little.setChecked(true);
		else
			right.setChecked(true);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	    // A successful admin request is only logged; the checkbox state is left as it is.
	    case 101:
	    	if (resultCode == Activity.RESULT_OK) {
	            System.out.println("Admin enabled!");
	        }
	        break;
	    default:

	        // Any other request code is passed to the superclass.
	        super.onActivityResult(requestCode, resultCode, data);
	        break;
	    }
	}
	

}
