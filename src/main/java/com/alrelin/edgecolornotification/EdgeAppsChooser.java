/*
 * Shows a tray of five app shortcut slots, each a circular image whose package name is kept in the
 * default shared preferences under the keys appPkg1 to appPkg5. onCreateView loads the stored
 * names, draws each app's icon, staggers slide-in animations and wires the clicks: a filled slot
 * launches its app, and an empty one starts AllAppsActivity for a result, after which
 * onActivityResult rereads that slot's preference. A settings button toggles an edit mode that
 * shakes filled slots and shows their search and delete controls, which call search and delete.
 * Slots 3 to 5 stay locked unless one of two preference flags is set. backPress, or an upward
 * swipe on the body, either leaves edit mode or slides everything out and finishes the activity.
 */
package com.alrelin.edgecolornotification;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mikhaellopez.circularimageview.CircularImageView;

@SuppressWarnings("deprecation")
public class EdgeAppsChooser extends Fragment 
{
	/**
	 * Secure ANDROID_ID of the device; its encrypted form is one of the two preference keys
	 * checked to unlock slots 3 to 5.
	 */
	protected String androidId;
	private SharedPreferences defaultPrefs;
	/**
	 * Package name per slot; an empty string means the slot is empty, and every click and
	 * edit-mode branch tests for that rather than for null.
	 */
	private String appPkg1,appPkg2,appPkg3,appPkg4,appPkg5;
	private ImageButton settings;
	CircleImageView  app1;
	private CircleImageView  app2;
	private CircleImageView  app3;
	private CircleImageView  app4;
	private CircleImageView  app5;

	/**
	 * backpressed stops a second exit animation from starting while one is running; editMode
	 * decides whether a tap launches an app or does nothing.
	 */
	private boolean backpressed=false,editMode=false;
	private RelativeLayout fragmentLayout;
	private LinearLayout linearbody;
	/**
	 * Minimum upward travel, in pixels, that dragTray needs before it treats a move as a swipe.
	 */
	private int swipeUpTreshold;
	/**
	 * Despite the names, both hold raw Y coordinates: x1 at touch down, x2 at the latest move.
	 */
	private float x1,x2;

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		
		// Converted once here so the swipe test in dragTray compares pixels with pixels.
		swipeUpTreshold = Utils.dpToPixels(80,getResources());
		
		 fragmentLayout = (RelativeLayout) inflater.inflate(
				R.layout.layout_contacts_new, container, false);
		
		androidId = android.provider.Settings.Secure.getString(
				getActivity().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		
		defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// getString throws ClassCastException if the key holds a non-String value, so each read
		// falls back to the empty slot instead of failing view creation.
		try{appPkg1= defaultPrefs.getString("appPkg1", ""); }catch(Exception e){appPkg1="";}
		try{appPkg2 = defaultPrefs.getString("appPkg2", "");  }catch(Exception e){appPkg2="";}
		try{appPkg3 = defaultPrefs.getString("appPkg3", "");  }catch(Exception e){appPkg3="";}
		try{appPkg4 = defaultPrefs.getString("appPkg4", "");  }catch(Exception e){appPkg4="";}
		try{appPkg5= defaultPrefs.getString("appPkg5", ""); }catch(Exception e){appPkg5="";}


		settings = (ImageButton) fragmentLayout
				.findViewById(R.id.edgeContactsSettings);
		app1 = (CircleImageView ) fragmentLayout.findViewById(R.id.circularContactView1);
		app2 = (CircleImageView ) fragmentLayout.findViewById(R.id.circularContactView2);
		app3 = (CircleImageView ) fragmentLayout.findViewById(R.id.circularContactView3);
		app4 = (CircleImageView ) fragmentLayout.findViewById(R.id.circularContactView4);
		app5 = (CircleImageView ) fragmentLayout.findViewById(R.id.circularContactView5);
		
		Animation flipin = AnimationUtils.loadAnimation(getActivity(),
				R.anim.pull_in_from_left);
		settings.startAnimation(flipin);

		settings.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Entering edit mode only decorates filled slots; empty ones get no shake and no
				// search or delete controls, since there is nothing to replace or remove.
				if(!editMode){
					editMode = true;
					((ImageButton) v).setImageResource(R.drawable.checkmark);

					// One Animation instance is shared by every filled slot, so all of them shake
					// in step.
					Animation shake = AnimationUtils.loadAnimation(getActivity(),
							R.anim.shake);
					if(!appPkg1.equals("")){
						app1.startAnimation(shake);
						fragmentLayout.findViewById(R.id.search1).setVisibility(View.VISIBLE);
						fragmentLayout.findViewById(R.id.delete1).setVisibility(View.VISIBLE);
					}
					if(!appPkg2.equals("")){
						app2.startAnimation(shake);
						fragmentLayout.findViewById(R.id.search2).setVisibility(View.VISIBLE);
						fragmentLayout.findViewById(R.id.delete2).setVisibility(View.VISIBLE);
					}
					if(!appPkg3.equals("")){
						app3.startAnimation(shake);
						fragmentLayout.findViewById(R.id.search3).setVisibility(View.VISIBLE);
						fragmentLayout.findViewById(R.id.delete3).setVisibility(View.VISIBLE);
					}
					if(!appPkg4.equals("")){
						app4.startAnimation(shake);
						fragmentLayout.findViewById(R.id.search4).setVisibility(View.VISIBLE);
						fragmentLayout.findViewById(R.id.delete4).setVisibility(View.VISIBLE);
					}
					if(!appPkg5.equals("")){
						app5.startAnimation(shake);
						fragmentLayout.findViewById(R.id.search5).setVisibility(View.VISIBLE);
						fragmentLayout.findViewById(R.id.delete5).setVisibility(View.VISIBLE);
					}
				}else{
					((ImageButton) v).setImageResource(R.drawable.ic_settings);

					app1.clearAnimation();
					app2.clearAnimation();
					app3.clearAnimation();
					app4.clearAnimation();
					app5.clearAnimation();
					editMode = false;

					fragmentLayout.findViewById(R.id.search1).setVisibility(View.GONE);
					fragmentLayout.findViewById(R.id.delete1).setVisibility(View.GONE);
					fragmentLayout.findViewById(R.id.search2).setVisibility(View.GONE);
					fragmentLayout.findViewById(R.id.delete2).setVisibility(View.GONE);
					fragmentLayout.findViewById(R.id.search3).setVisibility(View.GONE);
					fragmentLayout.findViewById(R.id.delete3).setVisibility(View.GONE);
					fragmentLayout.findViewById(R.id.search4).setVisibility(View.GONE);
					fragmentLayout.findViewById(R.id.delete4).setVisibility(View.GONE);
					fragmentLayout.findViewById(R.id.search5).setVisibility(View.GONE);
					fragmentLayout.findViewById(R.id.delete5).setVisibility(View.GONE);
				}
			}
		});
		
		// Each slot gets its own Animation so it can have its own start offset: 75, 125, 175, 225
		// and 275 ms, 50 ms apart, so the icons slide in one after another behind the settings
		// button.
		Animation flipin1 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.pull_in_from_left);
		flipin1.setStartOffset(75);
		app1.startAnimation(flipin1);
		Animation flipin2 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.pull_in_from_left);
		flipin2.setStartOffset(125);
		app2.startAnimation(flipin2);
		Animation flipin3 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.pull_in_from_left);
		flipin3.setStartOffset(175);
		app3.startAnimation(flipin3);
		Animation flipin4 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.pull_in_from_left);
		flipin4.setStartOffset(225);
		app4.startAnimation(flipin4);
		Animation flipin5 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.pull_in_from_left);
		flipin5.setStartOffset(275);
		app5.startAnimation(flipin5);
		
		//Mark remaining as locked..
		if(!defaultPrefs.getBoolean(Utils.encrypt(Utils.getEmail(getActivity())),false)&&!defaultPrefs.getBoolean(Utils.encrypt(androidId),false)){
			// Only the in-memory names are blanked; the stored preferences stay, so unlocking
			// later restores the saved apps on the next onCreateView. It also means the parseImage
			// calls below skip these slots and leave the lock image in place.
			appPkg3="";appPkg4="";appPkg5="";
			app3.setIsLock(true);
			app4.setIsLock(true);
			app5.setIsLock(true);
			app3.setImageResource(R.drawable.ic_lock_open);
			app4.setImageBitmap( BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_lock_open) );
			app5.setImageBitmap( BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_lock_open) );
		}
		
		// Must run after the lock block so a locked slot is not given an app icon.
		if(!appPkg1.equals(""))
			parseImage(appPkg1,app1);
		app1.setOnLongClickListener(new View.OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				newApp(1);
				// Returning true consumes the long press, so no click follows on release.
				return true;
			}
		});
		app1.setOnClickListener(new View.OnClickListener() {

			// A filled slot launches its app only outside edit mode; in edit mode the tap is
			// ignored, and the search control is the way to replace the app. An empty slot opens
			// the picker.
			public void onClick(View v) {
				if(!appPkg1.equals(""))
					try {	
						if(!editMode)
							try{
								Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(appPkg1);
								// getLaunchIntentForPackage returns null when the package has no
								// launchable activity or is no longer installed, and then the tap
								// does nothing.
								if (intent != null) 
									startActivity(intent);

							}catch(Exception e){Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();}
					} catch (Exception e) {e.printStackTrace();
					}
				else
					newApp(1);
			}
		});

		if(!appPkg2.equals(""))
			parseImage(appPkg2,app2);
		app2.setOnLongClickListener(new View.OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				newApp(2);
				return true;
			}
		});
		app2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Same flow as slot 1: launch when filled and not editing, pick an app when empty.
				if(!appPkg2.equals(""))
					try {
						
						
						if(!editMode){PackageManager manager = getActivity().getPackageManager();
						Intent LaunchIntent = manager.getLaunchIntentForPackage(appPkg2);			
						startActivity(LaunchIntent);}
					} catch (Exception e) {e.printStackTrace();
					}
				else
					newApp(2);
			}
		});
		
		if(!appPkg3.equals(""))
			parseImage(appPkg3,app3);
		app3.setOnLongClickListener(new View.OnLongClickListener() {
			
			public boolean onLongClick(View v) {
			// The lock check is repeated at click time, not cached from onCreateView, so a flag
			// set after the view was built takes effect at once. Either the email-based key or the
			// device-id key being true unlocks the slot.
			if(!defaultPrefs.getBoolean(Utils.encrypt(Utils.getEmail(getActivity())),false)&&!defaultPrefs.getBoolean(Utils.encrypt(androidId),false)){
				((EdgeContactPagerActivity)getActivity()).purchaseElement();
			}else newApp(3);
				return true;
			}
		});
		app3.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// When locked, appPkg3 is always empty, so a tap reaches the else branch and asks
				// EdgeContactPagerActivity to start a purchase instead of opening the picker.
				if(!appPkg3.equals(""))
					try {
						
						if(!editMode){PackageManager manager = getActivity().getPackageManager();
						Intent LaunchIntent = manager.getLaunchIntentForPackage(appPkg3);			
						startActivity(LaunchIntent);}
						} catch (Exception e) {e.printStackTrace();
					}
				else
					if(!defaultPrefs.getBoolean(Utils.encrypt(Utils.getEmail(getActivity())),false)&&!defaultPrefs.getBoolean(Utils.encrypt(androidId),false)){
						((EdgeContactPagerActivity)getActivity()).purchaseElement();
					}else newApp(3);
			}
		});
		
		// Slots 4 and 5 repeat slot 3's lock-aware logic with their own position numbers.
		if(!appPkg4.equals(""))
			parseImage(appPkg4,app4);
		app4.setOnLongClickListener(new View.OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				if(!defaultPrefs.getBoolean(Utils.encrypt(Utils.getEmail(getActivity())),false)&&!defaultPrefs.getBoolean(Utils.encrypt(androidId),false)){
					((EdgeContactPagerActivity)getActivity()).purchaseElement();
				}else newApp(4);
				return true;
			}
		});
		app4.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(!appPkg4.equals(""))
					try {
						
						if(!editMode){PackageManager manager = getActivity().getPackageManager();
						Intent LaunchIntent = manager.getLaunchIntentForPackage(appPkg4);			
						startActivity(LaunchIntent);}
						} catch (Exception e) {e.printStackTrace();
					}
				else
					if(!defaultPrefs.getBoolean(Utils.encrypt(Utils.getEmail(getActivity())),false)&&!defaultPrefs.getBoolean(Utils.encrypt(androidId),false)){
						((EdgeContactPagerActivity)getActivity()).purchaseElement();
					}else newApp(4);
			}
		});
		
		if(!appPkg5.equals(""))
			parseImage(appPkg5,app5);
		app5.setOnLongClickListener(new View.OnLongClickListener() {
			
			public boolean onLongClick(View v) {
				if(!defaultPrefs.getBoolean(Utils.encrypt(Utils.getEmail(getActivity())),false)&&!defaultPrefs.getBoolean(Utils.encrypt(androidId),false)){
					((EdgeContactPagerActivity)getActivity()).purchaseElement();
				}else newApp(5);
				return true;
			}
		});
		app5.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(!appPkg5.equals(""))
					try {
						
						if(!editMode){PackageManager manager = getActivity().getPackageManager();
						Intent LaunchIntent = manager.getLaunchIntentForPackage(appPkg5);			
						startActivity(LaunchIntent);}
						} catch (Exception e) {e.printStackTrace();
					}
				else
					if(!defaultPrefs.getBoolean(Utils.encrypt(Utils.getEmail(getActivity())),false)&&!defaultPrefs.getBoolean(Utils.encrypt(androidId),false)){
						((EdgeContactPagerActivity)getActivity()).purchaseElement();
					}else newApp(5);
			}
		});

		// Swipe-up on the body closes the tray
		linearbody = (LinearLayout) fragmentLayout
				.findViewById(R.id.linearholder);
		linearbody.setOnTouchListener(new TrayTouchListener());

		return fragmentLayout;
	}
	
	
	
	/**
	 * Replaces the slot image with the app's launcher icon. If the package is missing,
	 * getApplicationInfo throws NameNotFoundException, which is only printed, and the view keeps
	 * whatever image it had.
	 */
	private void parseImage(String packagename,CircleImageView vista){
		PackageManager packageManager = getActivity().getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			
			applicationInfo = packageManager.getApplicationInfo(packagename,
					PackageManager.GET_META_DATA);
			Drawable appIcon = applicationInfo.loadIcon(packageManager);
			vista.setImageDrawable(appIcon);	

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Overload for the library CircularImageView. It sets the icon the same way, then calls
	 * setTextNotImage with an empty string.
	 */
	private void parseImage(String packagename,CircularImageView vista){
		PackageManager packageManager = getActivity().getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			
			applicationInfo = packageManager.getApplicationInfo(packagename,
					PackageManager.GET_META_DATA);
			Drawable appIcon = applicationInfo.loadIcon(packageManager);
			vista.setImageDrawable(appIcon);
			vista.setTextNotImage("");

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The view's tag must hold the slot number as text, for example "3". A non-numeric tag makes
	 * parseInt throw before any try block is reached, and numbers outside 1 to 5 match no case and
	 * do nothing.
	 */
	public void delete(View v){
		int pos = Integer.parseInt(v.getTag().toString());
		switch(pos){
		case 1: try{
			fragmentLayout.findViewById(R.id.search1).setVisibility(View.GONE);
			fragmentLayout.findViewById(R.id.delete1).setVisibility(View.GONE);
			
			app1.clearAnimation();
			
			// The preference is removed, not set to "", so the next onCreateView reads the default
			// "" and treats the slot as empty. commit writes synchronously before the icon
			// changes.
			defaultPrefs.edit().remove("appPkg1").commit();
			app1.setImageResource(R.drawable.ic_add);
			// Clearing the field last makes edit mode and the click listener treat the slot as
			// empty from now on, so a tap opens the picker.
			appPkg1 = "";}catch(Exception e){e.printStackTrace();}
			break;
		case 2: try{
			fragmentLayout.findViewById(R.id.search2).setVisibility(View.GONE);
			fragmentLayout.findViewById(R.id.delete2).setVisibility(View.GONE);
			
			app2.clearAnimation();
			
			defaultPrefs.edit().remove("appPkg2").commit();
			app2.setImageResource(R.drawable.ic_add);
			appPkg2 = "";}catch(Exception e){e.printStackTrace();}
			break;
		case 3: try{
			fragmentLayout.findViewById(R.id.search3).setVisibility(View.GONE);
			fragmentLayout.findViewById(R.id.delete3).setVisibility(View.GONE);
			
			app3.clearAnimation();
			
			defaultPrefs.edit().remove("appPkg3").commit();
			app3.setImageResource(R.drawable.ic_add);
			appPkg3 = "";}catch(Exception e){e.printStackTrace();}
			break;
		case 4: try{
			
			fragmentLayout.findViewById(R.id.search4).setVisibility(View.GONE);
			fragmentLayout.findViewById(R.id.delete4).setVisibility(View.GONE);
			
			app4.clearAnimation();
			
			defaultPrefs.edit().remove("appPkg4").commit();
			app4.setImageResource(R.drawable.ic_add);
			appPkg4 = "";}catch(Exception e){e.printStackTrace();}
			break;
		case 5: try{
		fragmentLayout.findViewById(R.id.search5).setVisibility(View.GONE);
		fragmentLayout.findViewById(R.id.delete5).setVisibility(View.GONE);
		
		app5.clearAnimation();
		
		defaultPrefs.edit().remove("appPkg5").commit();
		app5.setImageResource(R.drawable.ic_add);
		appPkg5 = "";}catch(Exception e){e.printStackTrace();}
			break;
		}
	}
	
	/**
	 * Uses the same numeric-tag rule as delete and simply opens the picker for that slot, so a
	 * filled slot's app can be replaced.
	 */
	public void search(View v){
		int pos = Integer.parseInt(v.getTag().toString());
		switch(pos){
		case 1: try{newApp(1);}catch(Exception e){e.printStackTrace();}
			break;
		case 2: try{newApp(2);}catch(Exception e){e.printStackTrace();}
			break;
		case 3: try{newApp(3);}catch(Exception e){e.printStackTrace();}
			break;
		case 4: try{newApp(4);}catch(Exception e){e.printStackTrace();}
			break;
		case 5: try{newApp(5);}catch(Exception e){e.printStackTrace();}
			break;
		}
	}

	/**
	 * This is a two-stage exit. In edit mode the first call only restores normal mode; a later
	 * call plays the exit animation and finishes the activity.
	 */
	public void backPress() {
		if(editMode){
			settings.setImageResource(R.drawable.ic_settings);

			app1.clearAnimation();
			app2.clearAnimation();
			app3.clearAnimation();
			app4.clearAnimation();
			app5.clearAnimation();
			editMode = false;

			fragmentLayout.findViewById(R.id.search1).setVisibility(View.GONE);
			fragmentLayout.findViewById(R.id.delete1).setVisibility(View.GONE);
			fragmentLayout.findViewById(R.id.search2).setVisibility(View.GONE);
			fragmentLayout.findViewById(R.id.delete2).setVisibility(View.GONE);
			fragmentLayout.findViewById(R.id.search3).setVisibility(View.GONE);
			fragmentLayout.findViewById(R.id.delete3).setVisibility(View.GONE);
			fragmentLayout.findViewById(R.id.search4).setVisibility(View.GONE);
			fragmentLayout.findViewById(R.id.delete4).setVisibility(View.GONE);
			fragmentLayout.findViewById(R.id.search5).setVisibility(View.GONE);
			fragmentLayout.findViewById(R.id.delete5).setVisibility(View.GONE);
		}else
		if (!backpressed) {
			System.out.println("SHOULD FINISH!");
			backpressed = true;
			// A single Animation instance is started on all six views. fillAfter keeps them at the
			// end position, off screen, until the activity closes.
			Animation flipout = AnimationUtils.loadAnimation(getActivity(),
					R.anim.pull_out_to_left);
			flipout.setFillAfter(true);
			settings.startAnimation(flipout);
			app1.startAnimation(flipout);
			app2.startAnimation(flipout);
			app3.startAnimation(flipout);
			app4.startAnimation(flipout);
			app5.startAnimation(flipout);
			// app5.getAnimation() returns that same shared instance, so this one listener fires
			// once, when the shared animation ends, and finishes the activity then.
			app5.getAnimation().setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					backpressed = false;
					getActivity().finish();
				}
			});
		}
	}
	
	private void newApp(int pos){
		
		// Request code 666 is what onActivityResult matches on. The slot position travels in the
		// intent and must come back in the result data.
		startActivityForResult(new Intent().setClass(getActivity(), AllAppsActivity.class).putExtra("position", pos), 666);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		boolean ismhelper = false;
		
		// The result is first offered to the activity's helper. If getActivity is not an
		// EdgeContactPagerActivity, or the call throws, the exception is swallowed and ismhelper
		// stays false, so the slot handling below still runs.
		try{ismhelper = ((EdgeContactPagerActivity)getActivity()).getmHelper().handleActivityResult(requestCode, resultCode, data);}catch(Exception e){}
		
		if(!ismhelper)
		if (getActivity().RESULT_OK == resultCode) {
			if (requestCode == 666) {
				
				// The package name is reread from preferences rather than taken from the result
				// intent, so the chosen app must already be stored under appPkgN when the result
				// arrives. A missing position defaults to 0, which matches no case.
				int pos = data.getIntExtra("position",0);
				System.out.println("RESULT POS:"+pos);
				switch(pos){
				
				case 1: try{appPkg1= defaultPrefs.getString("appPkg1", "");
							parseImage(appPkg1, app1);
					}catch(Exception e){e.printStackTrace();}
					break;
					
				case 2: try{appPkg2 = defaultPrefs.getString("appPkg2", "");
							parseImage(appPkg2, app2);
					}catch(Exception e){e.printStackTrace();}
					break;
				case 3:try{appPkg3 = defaultPrefs.getString("appPkg3", "");
							parseImage(appPkg3, app3);
					}catch(Exception e){e.printStackTrace();}
					break;
				case 4:try{appPkg4 = defaultPrefs.getString("appPkg4", "");
							parseImage(appPkg4, app4);
					}catch(Exception e){e.printStackTrace();}
					break;
				case 5:try{appPkg5= defaultPrefs.getString("appPkg5", "");
							parseImage(appPkg5, app5);
					}catch(Exception e){e.printStackTrace();}
					break;
				
				}
				
				// super is called only for results this fragment handled itself with request code
				// 666.
				super.onActivityResult(requestCode, resultCode, data);

			}
		}
	}
	
	/**
	 * Consumes every down, up, move and cancel event on the body and passes raw screen coordinates
	 * to dragTray. Raw coordinates are used so the reading does not depend on where the body view
	 * sits on screen.
	 */
	private class TrayTouchListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			boolean consumed = false;
			int action = event.getActionMasked();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL:
				EdgeAppsChooser.this.dragTray(action, (int) event.getRawX(), (int) event.getRawY(),
						v);
				consumed = true;
				// performClick is called so accessibility services see the touch as a click, since
				// this listener consumes the events.
				v.performClick();
				break;
			}
			return consumed;
		}
	}
	
	private void dragTray(int action, int x, int y, View v) {
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Records the starting Y; only vertical movement is measured.
			x1 = y;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Installing a fresh listener at the end of each gesture restores the one removed
			// after a swipe, so the next gesture can swipe again.
			linearbody.setOnTouchListener(new TrayTouchListener());
			break;
		case MotionEvent.ACTION_MOVE:
			x2 = y;
			// Negative means the finger moved up. For example, a touch down at y 900 and a move to
			// y 700 gives -200, which triggers the swipe if swipeUpTreshold is below 200.
			float deltaX = x2 - x1;
			System.out.println(deltaX);
			if(deltaX<-swipeUpTreshold){
				System.out.println("SWIPE UP?");
				// In edit mode backPress only leaves edit mode, so the listener stays and the swipe
				// starts again from here. Otherwise it is dropped so later MOVE events in the same
				// gesture don't call backPress again.
				if(editMode) x1 = y; else linearbody.setOnTouchListener(null);
				backPress();
			}

			break;
		}
	}
	
}
