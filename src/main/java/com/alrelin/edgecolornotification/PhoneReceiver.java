/*
 * Reacts to phone state broadcasts while the active preference is on. When a call starts ringing
 * it starts IncomingCallService, and on the next different state it stops that service, first
 * restoring brightness if fullBright applies. Static fields carry the previous state, the caller's
 * number and two call flags from one broadcast to the next. After each handled change,
 * parseMissedCall updates those flags. A call that rang and went idle unanswered is matched by
 * contact lookup key against five stored slots, and EdgeContactAlertStarter is started for the
 * first slot that matches.
 */
package com.alrelin.edgecolornotification;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

public class PhoneReceiver extends BroadcastReceiver{
	
	private static Intent intento;
	/**
	 * Starts empty, so the first broadcast always counts as a change; repeated broadcasts of the
	 * same state are ignored.
	 */
	private static String lastState ="";
	static boolean ring = false;
	static boolean callReceived = false;

	private static String phoneNumber="";
	/**
	 * Set at the start of onReceive and read by parseMissedCall, which is only called after that.
	 */
	SharedPreferences defaultPrefs;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		intento = new Intent(context,  IncomingCallService.class);
		
		if (defaultPrefs.getBoolean("active", true)) {
		
		if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING) 
				&& !phoneState.equals(lastState)) {
			lastState = phoneState;			
			// Kept in the static field so the later IDLE broadcast can look up the same caller. An
			// absent extra gives an empty string.
			phoneNumber=intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER, "");
			try{
			intento.putExtra("number", phoneNumber);
			}catch (Exception e){
				e.printStackTrace();
			}
			context.startService(intento);
			parseMissedCall(context, intent, phoneState);
		
		} else if (!phoneState.equals(lastState)) {
			lastState = phoneState;

			
			// Puts back the brightness mode and level held in IncomingCallService's static fields.
			// This is skipped when curBrightnessValue is -1.
			if (defaultPrefs.getBoolean("fullBright", false)  && IncomingCallService.curBrightnessValue != -1) {	
				ContentResolver cResolver = context.getContentResolver();
                Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, IncomingCallService.brighAuto);
                Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, IncomingCallService.curBrightnessValue);			
				
			}
			
			context.stopService(intento);
			parseMissedCall(context, intent, phoneState);
		}
		
		}
	}
	
	
	/**
	 * Tracks one call with two flags: RINGING sets ring and clears callReceived, OFFHOOK sets
	 * callReceived, and IDLE checks both. RINGING then IDLE is a missed call. RINGING, OFFHOOK,
	 * IDLE is an answered call and is ignored. OFFHOOK then IDLE without ringing is also ignored,
	 * because callReceived is true.
	 */
	private void parseMissedCall(Context context, Intent intent, String state) {
		
		            
		        if (state != null) {
		            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
		                ring = true;
		                callReceived = false;
		            }
		             
		            if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
		                callReceived = true;
		            }
		             
		            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) && ring == true && callReceived == false) {
		            	String key = getContactDisplayNameByNumber(context, phoneNumber);
		           
		                    // Both flags are cleared before matching, so the next call starts
		                    // fresh even when a matching slot returns early.
		                    callReceived = false;
		                    ring = false;
		                    
		                try{
		                	// Each slot holds a JSON string with a lookup field. An empty or
		                	// missing slot makes the JSONObject constructor throw; the exception
		                	// is swallowed and the next slot is tried. The first match starts the
		                	// alert with its position and missedCall tag and then returns, so at
		                	// most one alert starts per missed call.
		                	if (new JSONObject(defaultPrefs.getString("jcontact1", "")).getString("lookup").equals(key)) {
		                
			                	                		
			            		context.startService(
								new Intent()
								.setClass(context, EdgeContactAlertStarter.class)
								.putExtra("pos", 1)
								.putExtra("missedCall", "missedCall1")
								);
	                		return;
		                }
		              
	                }catch (Exception e) {} 	
		                
		                
		                try{
		                	if (new JSONObject(defaultPrefs.getString("jcontact2", "")).getString("lookup").equals(key)) {
		                
			                	                		
			            		context.startService(
								new Intent()
								.setClass(context, EdgeContactAlertStarter.class)
								.putExtra("pos", 2)
								.putExtra("missedCall", "missedCall2")
								);
	                		return;
		                }
		              
	                }catch (Exception e) {} 
		                
		                
		           try{
		                	if (new JSONObject(defaultPrefs.getString("jcontact3", "")).getString("lookup").equals(key)) {
		                
			                	                		
			            		context.startService(
								new Intent()
								.setClass(context, EdgeContactAlertStarter.class)
								.putExtra("pos", 3)
								.putExtra("missedCall", "missedCall3")
								);
	                		return;
		                }
		              
	                }catch (Exception e) {} 
		                
		           try{
		                	if (new JSONObject(defaultPrefs.getString("jcontact4", "")).getString("lookup").equals(key)) {
		                
			                	                		
			            		context.startService(
								new Intent()
								.setClass(context, EdgeContactAlertStarter.class)
								.putExtra("pos", 4)
								.putExtra("missedCall", "missedCall4")
								);
	                		return;
		                }
		              
	                }catch (Exception e) {} 
		           
		           try{
		                	if (new JSONObject(defaultPrefs.getString("jcontact5", "")).getString("lookup").equals(key)) {
		                
			                	                		
			            		context.startService(
								new Intent()
								.setClass(context, EdgeContactAlertStarter.class)
								.putExtra("pos", 5)
								.putExtra("missedCall", "missedCall5")
								);
	                		return;
		                }
		              
	                }catch (Exception e) {} 
		                           
		
		                
		                               
		            }
		        }
		        
	    
	}
	
	
	/**
	 * Queries PhoneLookup, filtered by the caller's number, for the lookup column. The loop
	 * overwrites name on every row, so with several matching contacts the last row wins. No match
	 * or any exception gives an empty string, and the cursor is closed in its own guarded block.
	 */
	public String getContactDisplayNameByNumber(Context context, String number) {
		   String name  = "";
		   Cursor contactLookup = null;
		 try{
			 Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
			 contactLookup = context.getContentResolver().query(uri, new String[] {"lookup"}, null, null, null);
		     if (contactLookup != null && contactLookup.moveToFirst()) {
		       do{
			    	 name = contactLookup.getString(contactLookup.getColumnIndex("lookup"));	    	 
			     }while (contactLookup.moveToNext());
		     }
		 }catch (Exception e){
			 e.printStackTrace();
			 name = "";
		 }
		 
		 try{
		 if (contactLookup != null && !contactLookup.isClosed()) {
		        contactLookup.close();
		    }
	    }catch (Exception e){}
		    
		        return name;
	   
	}
}
