/*
 * Handles incoming SMS broadcasts: it joins the PDUs' bodies, keeps the sender and finds the
 * default SMS app's package. If no call is active, the screen is off and appActive is true, then
 * from API 18 with smsnotification on it opens LockScreenFullIcon with package, text and sender.
 * After that, through a posted Runnable, it turns the sender into a contact lookup key and signals
 * every stored contact slot that matches. The fields from, msg and defaultPrefs carry state from
 * onReceive to that Runnable.
 */
package com.alrelin.edgecolornotification;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.Display;

import org.json.JSONObject;

public class SMSBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Any other action only logs.
	 */
	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private SharedPreferences defaultPrefs;
    /**
     * from and msg are fields so the posted Runnable can read them after onReceive returns.
     */
    private String from;
    String msg = null;
	
	@Override
    public void onReceive(Context context, Intent intent) {
		// parseNewSMS reads this field, so it must be set before that runs.
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String pkgname = "";
        if (SMS_RECEIVED.equals(intent.getAction())) {
        	System.out.println("got sms");
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Sender and package are overwritten for each PDU, so the last part's values are
                // used after the loop; the bodies of a long message's parts are joined in order.
                Object[] pdus = (Object[]) bundle.get("pdus");
                SmsMessage[] messages = new SmsMessage[pdus.length];
                msg = "";
                for (int i = 0; i < pdus.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                    from = messages[i].getOriginatingAddress();
                    msg = msg + messages[i].getMessageBody();
                    System.out.println("got sms from " + from);
                    try{
                        // Reads the default SMS app from secure settings and resolves its launch
                        // intent to a package name; any exception along the way leaves the
                        // fallback "sms". This runs once for each PDU.
                        String defApp = Settings.Secure.getString(context.getContentResolver(),
                            "sms_default_application");
                        PackageManager pm = context.getApplicationContext().getPackageManager();
                        Intent iIntent = pm.getLaunchIntentForPackage(defApp);
                        ResolveInfo mInfo = pm.resolveActivity(iIntent, 0);
                        pkgname = mInfo.activityInfo.packageName;
                    }catch(Exception e){
                        pkgname = "sms";
                        e.printStackTrace();
                    }
                }
                // The full-screen view only appears when there is no ringing or active call, the
                // screen is off and appActive is set; both preferences default to true.
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            	int state = tm.getCallState();
            	// This local shadows the field; both come from the same default preferences.
            	SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            	if((state == TelephonyManager.CALL_STATE_IDLE) && !isScreenOn(context) && defaultPrefs.getBoolean("appActive", true)){
        			if (android.os.Build.VERSION.SDK_INT >= 18) {
        				if(defaultPrefs.getBoolean("smsnotification", true)){
        					// NEW_TASK is needed to start an activity from a receiver's context;
        					// the other flags keep it out of recents and skip the animation.
        					context.startActivity(new Intent()
            				.putExtra("packagename", pkgname)
            				.putExtra("sms", true)
            				.putExtra("msg", msg)
            				.putExtra("from", from)
            				.setClass(context, LockScreenFullIcon.class)
            				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                            Intent.FLAG_ACTIVITY_NO_ANIMATION));
        				}
            		}
            	}
            	// Posting defers parseNewSMS to a later pass of the current thread's message loop,
            	// after onReceive has returned.
            	Handler handler = new Handler();
            	handler.post(new Runnable() {
                    @Override
                    public void run() {
                    	System.out.println("pase sms runnable");
                    	parseNewSMS(context, from, msg);
                    }
                });
            }
        }else{
        	System.out.println("no sms received in action?");
        }
	}
	
	/**
	 * Checks the five slots jcontact1 to jcontact5 one by one, each holding JSON whose "lookup"
	 * field is compared with the sender's key. A match starts EdgeContactAlertStarter with pos set
	 * to the slot number and stores the text as missedsmstextN. Because the checks are separate, a
	 * key stored in several slots triggers each of them. A slot that is absent, fails to parse or
	 * lacks "lookup" throws and is skipped; slots 3 to 5 skip without printing.
	 */
	private void parseNewSMS(Context context, String number, String msg){
		System.out.println("PARSE NEW SMS");
		String key = getContactDisplayNameByNumber(context, number);
		try{
			if(new JSONObject(defaultPrefs.getString("jcontact1", "")).getString("lookup").equals(key)) {
				context.startService(new Intent()
				.setClass(context, EdgeContactAlertStarter.class)
				.putExtra("pos", 1)
				.putExtra("missedSMS", "missedSMS"));
				// commit() writes synchronously, so the text is stored when this returns.
				defaultPrefs.edit().putString("missedsmstext1", msg).commit();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			if(new JSONObject(defaultPrefs.getString("jcontact2", "")).getString("lookup").equals(key)) {
				context.startService(new Intent()
				.setClass(context, EdgeContactAlertStarter.class)
				.putExtra("pos", 2)
				.putExtra("missedSMS", "missedSMS"));
				defaultPrefs.edit().putString("missedsmstext2", msg).commit();
			}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	try{
			if(new JSONObject(defaultPrefs.getString("jcontact3", "")).getString("lookup").equals(key)) {
				context.startService(new Intent()
				.setClass(context, EdgeContactAlertStarter.class)
				.putExtra("pos", 3)
				.putExtra("missedSMS", "missedSMS"));
				defaultPrefs.edit().putString("missedsmstext3", msg).commit();
			}
    	}catch(Exception e){
    	}
    	try{
			if(new JSONObject(defaultPrefs.getString("jcontact4", "")).getString("lookup").equals(key)) {
				context.startService(new Intent()
				.setClass(context, EdgeContactAlertStarter.class)
				.putExtra("pos", 4)
				.putExtra("missedSMS", "missedSMS"));
				defaultPrefs.edit().putString("missedsmstext4", msg).commit();
			}
    	}catch(Exception e){
    	}
    	try{
			if(new JSONObject(defaultPrefs.getString("jcontact5", "")).getString("lookup").equals(key)) {
				context.startService(new Intent()
				.setClass(context, EdgeContactAlertStarter.class)
				.putExtra("pos", 5)
				.putExtra("missedSMS", "missedSMS"));
				defaultPrefs.edit().putString("missedsmstext5", msg).commit();
			}
    	}catch(Exception e){
    	}
    	System.out.println("finish parsenewsms, startservice sent?");
	}
	
	/**
	 * Returns the contact LOOKUP_KEY for the number, not a display name, keeping the key of the
	 * last matching row. No match or any exception gives an empty string.
	 */
	public String getContactDisplayNameByNumber(Context context, String number) {
	    String name = "";
	    Cursor contactLookup = null;
	    try{
	    	Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	    	contactLookup = context.getContentResolver().query(uri, new String[] {ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null);
		    if (contactLookup.moveToFirst()) {
		    	do{
		    		name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
		    	}while(contactLookup.moveToNext());
		    }
	    }catch(Exception e){
	    	e.printStackTrace();
	    	name = "";
	    }
	    // Closing has its own try so that a cursor left null by a failed query cannot throw out of
	    // the method.
	    try{
	    	contactLookup.close();
	    }catch(Exception e){
	    }

	    return name;
	}

	/**
	 * From API 20 the screen counts as on if any display is in a state other than STATE_OFF, so a
	 * dozing display counts as on; older levels ask PowerManager.isScreenOn().
	 */
	@SuppressLint("NewApi")
	public boolean isScreenOn(Context context){
		boolean display = false;
		if (android.os.Build.VERSION.SDK_INT >= 20) {
			DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
			 for (Display display1 : dm.getDisplays()) {
			     if (display1.getState() != Display.STATE_OFF) {
			         display = true;
			     }
			 }
		}else{
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			display = powerManager.isScreenOn();
		}
		return display;
	}
}
