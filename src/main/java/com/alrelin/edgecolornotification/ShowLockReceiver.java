/*
 * IntentService whose worker handles each intent in turn and, for the matching action, launches
 * the full-icon lock screen in a new task kept out of recents with no animation.
 */
package com.alrelin.edgecolornotification;

import android.app.IntentService;
import android.content.Intent;

/**
 * Opens LockScreenFullIcon only for MainActivityNoFrag.ACTION_UPDATE_CODE and ignores other
 * actions.
 */
public class ShowLockReceiver extends IntentService {
	private static final String TAG = "TimeUpdater";
	
	 public ShowLockReceiver() {
		    // The name passed to super labels the worker thread.
		    super(TAG);             
		  }

		  @Override
		  protected void onHandleIntent(Intent intent) {
		    if(intent.getAction().equals(MainActivityNoFrag.ACTION_UPDATE_CODE)){
		    	startActivity(new Intent().setClass(getApplicationContext(), LockScreenFullIcon.class)
	    				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
						| Intent.FLAG_ACTIVITY_NO_ANIMATION)
	    );
		   }
		  }

}
