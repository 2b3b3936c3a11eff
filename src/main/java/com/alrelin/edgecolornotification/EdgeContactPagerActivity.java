/*
 * Hosts a dimmed two-page pager of contact and app choosers, and also manages the premium in-app
 * purchase. While the screen is shown it asks the edge service to hide, and on pause it lets the
 * service show again when the overall edge is enabled. onCreate builds the billing helper, starts
 * setup through initPurchases, then wires the pager to its indicator. A successful setup sets
 * inappInit, which purchaseElement reads before launching the purchase flow, and purchase and
 * inventory results record premium as a boolean preference under an encrypted key. Button handlers
 * and back presses are routed to the fragment that matches the indicator's current page.
 */
package com.alrelin.edgecolornotification;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import inapp.utils.IabHelper;
import inapp.utils.IabResult;
import inapp.utils.InAppBillingConfigs;
import inapp.utils.Inventory;
import inapp.utils.Purchase;

import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class EdgeContactPagerActivity extends ActionBarActivity {
	
	private CircleIndicator defaultIndicator;
	private EdgeContactPageAdapter defaultPagerAdapter;
	protected SharedPreferences defaultPrefs;
	
	/**
	 * Created in onCreate before initPurchases runs, since initPurchases calls startSetup on it
	 * and every later billing call goes through it.
	 */
	protected IabHelper mHelper;
	
    protected IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	protected IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener;
	/**
	 * Guards against launching a second purchase flow. It is set in purchaseElement and cleared in
	 * the purchase callback and when the inventory query fails.
	 */
	protected boolean isPurchasing = false;
	/**
	 * Becomes true only inside a successful setup callback; purchaseElement uses it to decide
	 * whether setup must be started again.
	 */
	protected boolean inappInit = false;
	
	/**
	 * Refreshed from the indicator at the start of every routing method. Page 0 routes to
	 * EdgeContactsChooser and page 1 to EdgeAppsChooser.
	 */
	public int currentPage = 0;
	
	protected String androidId;
	
	public IabHelper getmHelper() {
		return mHelper;
	}
	
	@Override
	protected void onPause() {
//		let the edge service show itself again when the overall edge is enabled
		if(defaultPrefs.getBoolean("showOverAll", false)){
			startService((new Intent(getApplicationContext(),EdgeStarterService.class)).putExtra("hide", false));
		}
		// Passing 0, 0 disables both the enter and exit transition animations.
		overridePendingTransition(0, 0);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
//		ask the edge service to hide while this screen is shown
		startService((new Intent(getApplicationContext(),EdgeStarterService.class)).putExtra("hide", true));
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The dim flag and amount are set on the window before content is attached; 0.5 dims
		// whatever lies behind to half.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.getWindow().setDimAmount(0.5f);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edge_contact_app_pager);
		
		EdgeContactPagerActivity.this.getSupportActionBar().hide();
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);	
		
		mHelper = new IabHelper(this, InAppBillingConfigs.google_key);

    	initPurchases();
    	
    	// Cached for the inventory listener, which uses it as the fallback premium key when the
    	// purchase payload does not match the current email.
    	androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID); 
    	
    	ViewPager defaultViewpager = (ViewPager) findViewById(R.id.viewpager_default);
		defaultIndicator = (CircleIndicator) findViewById(R.id.indicator_default);
		defaultPagerAdapter = new EdgeContactPageAdapter(getSupportFragmentManager());
		defaultViewpager.setAdapter(defaultPagerAdapter);
		defaultIndicator.setViewPager(defaultViewpager);
		
		// The hint is shown only on the first run; the flag is written after showing, so every
		// later launch skips it.
		if(!defaultPrefs.getBoolean("edgeslideup", false)){
			showHintDialog();
			defaultPrefs.edit().putBoolean("edgeslideup", true).commit();
		}
	}
	
	/**
	 * Starts asynchronous billing setup, then assigns the inventory and purchase listeners that
	 * queryInventory and purchaseElement pass to the helper.
	 */
	public void initPurchases(){
    	
    	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) 
			{
				if (!result.isSuccess()) 
				{
					inappInit = false;
					System.out.println("In-app Billing setup failed: " + result);
				} 
				else 
				{
					inappInit = true;
     				// Limits the inventory query to once per day of year. A missing key defaults
     				// to -1, which forces the first query. For example, stored 45 and today 46
     				// runs the query and stores 46, while a second launch on day 46 skips it. The
     				// day is stored even if the query later fails.
     				if(defaultPrefs.getInt("dayofyear", -1) != Utils.dayofyear()){
     					queryInventory();
     					defaultPrefs.edit().putInt("dayofyear", Utils.dayofyear()).commit();
     				}
					System.out.println("In-app Billing is set up OK");
				}
			}
		});
    	
    	new IabHelper.OnConsumeFinishedListener() 
    	{
    		public void onConsumeFinished(Purchase purchase, IabResult result) 
    		{
    			result.isSuccess();
    			isPurchasing = false;
    		}
    	};
    	
        mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
        {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
            {
                if (result.isFailure()) 
                { 
                	isPurchasing = false;
                	Toast.makeText(getApplicationContext(), "query billing item error: " + result.getMessage(), Toast.LENGTH_SHORT).show();
                } 
                else
                {
                	// If the SKU is owned, premium is stored under the encrypted email when the
                	// payload matches it, and otherwise under the encrypted device id. If it is
                	// not owned, both keys are removed, so local premium follows the store's
                	// inventory.
                	boolean isPremium = inventory.hasPurchase(Utils.PEOPLE_EDGE_CONTACT_SKU);
                	if(isPremium){
                		Purchase item = inventory.getPurchase(Utils.PEOPLE_EDGE_CONTACT_SKU);
                		if(item.getDeveloperPayload().equals(Utils.getEmail(getApplicationContext()))){
    		    			defaultPrefs.edit().putBoolean(Utils.encrypt(item.getDeveloperPayload()), true).commit();
    		    			
    		    		}else {
    		    			defaultPrefs.edit().putBoolean(Utils.encrypt(androidId), true).commit();
                		}	    		
                	}else {
                		defaultPrefs.edit().remove(Utils.encrypt(Utils.getEmail(getApplicationContext()))).commit();
                		defaultPrefs.edit().remove(Utils.encrypt(androidId)).commit();
                	}
                }   
            }
        };
		
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
		{
	       public void onIabPurchaseFinished(IabResult result, Purchase info) 
	       { 
        		if (result != null && result.isFailure()) 
    			{	
        			isPurchasing = false;
	           Toast.makeText(getApplicationContext(), R.string.people_edge_premium_canceled_or_already_purchased, Toast.LENGTH_SHORT).show();
        		} else {
        			isPurchasing = false;
        			// Anything thrown while reading the payload or writing the preference is
        			// caught and shows the error toast. The enabled toast after the block is shown
        			// in either case.
        			try {
        				if(info.getDeveloperPayload().equals(Utils.getEmail(getApplicationContext()))){
        					defaultPrefs.edit().putBoolean(Utils.encrypt(info.getDeveloperPayload()), true).commit();
        				}else {
        					// The fallback key is built from ANDROID_ID read again here, which is
        					// the same source as the androidId field.
        					defaultPrefs.edit().putBoolean(Utils.encrypt(Settings.Secure.getString(getApplicationContext().getContentResolver(),
 		                            Settings.Secure.ANDROID_ID)), true).commit();
        				}
        				
        			    Toast.makeText(getApplicationContext(), getString(R.string.exit_and_open_again_please_) , Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
        			    Toast.makeText(getApplicationContext(), getString(R.string.error_please_contact_developer_with_this_code_1361) , 1).show();
        			    e.printStackTrace();
                    }
	        		 Toast.makeText(getApplicationContext(), getString(R.string.people_edge_premium_enabled_close_and_open_to_complete_changes_), 1).show();
        		}
              
	       }
         };
    }
	
	/**
	 * The payload sent with the purchase is the user's email, and the listeners later compare
	 * against it to choose the storage key. When setup has not succeeded, setup is run again and
	 * the flow is launched from its callback; if that setup fails, nothing is launched.
	 */
	public void purchaseElement(){
    	if(!isPurchasing){
        	isPurchasing = true;
        	final String payload = Utils.getEmail(getApplicationContext());
            if(inappInit){
            	mHelper.launchPurchaseFlow(EdgeContactPagerActivity.this, Utils.PEOPLE_EDGE_CONTACT_SKU, 1985, mPurchaseFinishedListener, payload);
            }else {	

            	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
            	{
	             public void onIabSetupFinished(IabResult result) 
	             {
	          		if (!result.isSuccess()) 
	          		{
	           	 		inappInit = false;
	          		} else 
	          		{
		           			inappInit = true;
		           			mHelper.launchPurchaseFlow(EdgeContactPagerActivity.this, Utils.PEOPLE_EDGE_CONTACT_SKU, 1985, mPurchaseFinishedListener, payload);
	          		}
	           	}
	            });
            }
        }
	}
	
	/**
	 * Exceptions from queryInventoryAsync are caught and printed here rather than propagated to
	 * the setup callback.
	 */
	public void queryInventory(){
		
		try {
			mHelper.queryInventoryAsync(mReceivedInventoryListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {

		// Does not call super, so back never finishes the activity from here. The press is
		// delegated to the fragment for the current page, and the fragment is found by a
		// class-name substring and then cast. If there is no match, or the page is neither 0 nor
		// 1, nothing happens.
		currentPage = defaultIndicator.getmCurrentPosition();
		
		List<Fragment> fragmentos = getSupportFragmentManager().getFragments();
		
		for (Fragment fragment : fragmentos) {
				String classname = fragment.getClass().getName();
				if(classname.contains("EdgeContactsChooser") && currentPage == 0){
					System.out.println("estamos donde queremos");
					((EdgeContactsChooser)fragment).backPress();
					break;
				}else if(classname.contains("EdgeAppsChooser") && currentPage == 1){
					((EdgeAppsChooser)fragment).backPress();
					break;
				}
		}
		
	}
	
	/**
	 * Routes the clicked view to delete on the current page's fragment, using the same page and
	 * class-name matching as onBackPressed.
	 */
	public void delete(View v){
		
		currentPage = defaultIndicator.getmCurrentPosition();
		
		List<Fragment> fragmentos = getSupportFragmentManager().getFragments();
		
		for (Fragment fragment : fragmentos) {
				String classname = fragment.getClass().getName();
				if(classname.contains("EdgeContactsChooser") && currentPage == 0){
					((EdgeContactsChooser)fragment).delete(v);
					break;
				}else if(classname.contains("EdgeAppsChooser") && currentPage == 1){
					((EdgeAppsChooser)fragment).delete(v);
					break;
				}
		}
		
	}
	
	/**
	 * Routes search the same way as delete, to the contacts chooser on page 0 or the apps chooser
	 * on page 1.
	 */
	public void search(View v){
		
		currentPage = defaultIndicator.getmCurrentPosition();
		
		List<Fragment> fragmentos = getSupportFragmentManager().getFragments();
		
		for (Fragment fragment : fragmentos) {
				String classname = fragment.getClass().getName();
				if(classname.contains("EdgeContactsChooser") && currentPage == 0){
					((EdgeContactsChooser)fragment).search(v);
					break;
				}else if(classname.contains("EdgeAppsChooser") && currentPage == 1){
					((EdgeAppsChooser)fragment).search(v);
					break;
				}
		}
		
	}
	
	/**
	 * Only the contacts page handles this; on page 1 the loop finds no match and the click is
	 * ignored. doSMS, doWassap and doEmail below follow the same rule.
	 */
	public void doCall(View v){
		currentPage = defaultIndicator.getmCurrentPosition();
		
		List<Fragment> fragmentos = getSupportFragmentManager().getFragments();
		
		for (Fragment fragment : fragmentos) {
				String classname = fragment.getClass().getName();
				if(classname.contains("EdgeContactsChooser") && currentPage == 0){
					((EdgeContactsChooser)fragment).doCall(v);
					break;
				}
		}
	}
	
	public void doSMS(View v){
		currentPage = defaultIndicator.getmCurrentPosition();
		
		List<Fragment> fragmentos = getSupportFragmentManager().getFragments();
		
		for (Fragment fragment : fragmentos) {
				String classname = fragment.getClass().getName();
				if(classname.contains("EdgeContactsChooser") && currentPage == 0){
					((EdgeContactsChooser)fragment).doSMS(v);
					break;
				}
		}
	}
	
	public void doWassap(View v){
		currentPage = defaultIndicator.getmCurrentPosition();
		
		List<Fragment> fragmentos = getSupportFragmentManager().getFragments();
		
		for (Fragment fragment : fragmentos) {
				String classname = fragment.getClass().getName();
				if(classname.contains("EdgeContactsChooser") && currentPage == 0){
					((EdgeContactsChooser)fragment).doWassap(v);
					break;
				}
		}
	}
	
	public void doEmail(View v){
		currentPage = defaultIndicator.getmCurrentPosition();
		
		List<Fragment> fragmentos = getSupportFragmentManager().getFragments();
		
		for (Fragment fragment : fragmentos) {
				String classname = fragment.getClass().getName();
				if(classname.contains("EdgeContactsChooser") && currentPage == 0){
					((EdgeContactsChooser)fragment).doEmail(v);
					break;
				}
		}
	}
	
	/**
	 * The dialog has no title and a transparent window background, so only the imagedialog layout
	 * is visible. Nothing in this class dismisses it.
	 */
	private void showHintDialog() {
	      //create dialog object
	     final Dialog alert_dialog = new Dialog(this);
	      //hide dialog title
	     alert_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	     //set dialog layout
	     alert_dialog.setContentView(R.layout.imagedialog);

		alert_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	     alert_dialog.show();
	  
	}
	
}
