/*
 * Shows the edge-tab settings. onCreateView inflates the layout, fills each widget from the
 * default SharedPreferences, and then attaches listeners that write each change back with commit.
 * The top and bottom radio buttons share one int setting, and their preview images just forward
 * clicks to them. Changes to visibility, show-over-all, margin and width also start
 * EdgeStarterService, sometimes with hide, stopTask or startTask extras. The width field is saved
 * as the user types and again in onPause.
 */
package com.alrelin.edgecolornotification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;

public class PeopleEdgeSettings extends Fragment {
	private Context context;
	private CheckBox hideSlider;
	private CheckBox showOverAll;
	private EditText width;
	private SharedPreferences defaultPrefs;
	private CheckBox invisibleTap;
	private RadioButton top;
	private RadioButton bottom;
	private ImageView topI;
	private ImageView botI;   

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        //Inflate the layout for this fragment
		ScrollView fragmentLayout = (ScrollView) inflater.inflate(
				R.layout.activity_people_edge_settings, container, false);
		 context= getActivity();
		 
		 // One preferences object serves every listener below. Each write uses commit, so the
		 // value is already on disk before any service start that follows it.
		 defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		 
		 // views
		hideSlider = (CheckBox) fragmentLayout.findViewById(R.id.hideSlider);
		showOverAll = (CheckBox) fragmentLayout.findViewById(R.id.showOverAll);
		invisibleTap = (CheckBox) fragmentLayout.findViewById(R.id.invisibleTab);
		width = (EditText) fragmentLayout.findViewById(R.id.tabWidth);	
		top = (RadioButton) fragmentLayout.findViewById(R.id.topTab);	
		bottom = (RadioButton) fragmentLayout.findViewById(R.id.bottomTab);	
		topI = (ImageView) fragmentLayout.findViewById(R.id.topImage);	
		botI = (ImageView) fragmentLayout.findViewById(R.id.bottomImage);	
		
	
		// top bottom		
		if (defaultPrefs.getInt("tabTop", 1) == 1) {
			top.setChecked(true);
		} else {
			bottom.setChecked(true);
		}
		
		// A tap on a preview image goes through performClick on the matching radio button, so the
		// saving happens only in the radio listeners.
		topI.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				top.performClick();
			}
		});
		
		botI.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bottom.performClick();
			}
		});
		
		// The two buttons are kept exclusive by hand: checking top unchecks bottom and stores 1,
		// and checking bottom unchecks top and stores 0. The unchecked partner's listener sees
		// isChecked false and does nothing, so the calls do not bounce back and forth.
		top.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					bottom.setChecked(false);
					defaultPrefs.edit().putInt("tabTop", 1).commit();
				} 		
			}
		});
		
		bottom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					top.setChecked(false);
					defaultPrefs.edit().putInt("tabTop", 0).commit();
				} 			
			}
		});
		
		
		
		// set values
		width.setText(defaultPrefs.getInt("edgeTabWidth", 11) + "");
		hideSlider.setChecked(defaultPrefs.getBoolean("hideSlider", false));
		

		// Only stores the flag; unlike the other checkboxes, it starts no service.
		hideSlider.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					defaultPrefs.edit().putBoolean("hideSlider", true).commit();				
				} else {
					defaultPrefs.edit().putBoolean("hideSlider", false).commit();
				}	
			}
		});
		
		invisibleTap.setChecked(defaultPrefs.getBoolean("invisibleTab", false));
		invisibleTap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					defaultPrefs.edit().putBoolean("invisibleTab", true).commit();	
					context.startService(new Intent(context, EdgeStarterService.class));	
				} else {
					defaultPrefs.edit().putBoolean("invisibleTab", false).commit();
					context.startService(new Intent(context, EdgeStarterService.class));	
				}
																		
			}
		});
		
		showOverAll.setChecked(defaultPrefs.getBoolean("showOverAll", false));
		showOverAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					defaultPrefs.edit().putBoolean("showOverAll", true).commit();		
					// Checking sends a stopTask extra and unchecking sends a startTask extra, each
					// set to true, after the flag is committed.
					context.startService(new Intent(context, EdgeStarterService.class).putExtra("stopTask", true));	
				} else {
					defaultPrefs.edit().putBoolean("showOverAll", false).commit();
					context.startService(new Intent(context, EdgeStarterService.class).putExtra("startTask", true));
					
				}
																	
				
			}
		});
		
		Utils.admobAds(defaultPrefs, getActivity(), fragmentLayout);		
		
		// starter margin
		SeekBar seek = (SeekBar) fragmentLayout.findViewById(R.id.starterMargin);
		seek.setProgress(defaultPrefs.getInt("starterMargin", 0));
		// Only onStopTrackingTouch acts, so a drag writes the margin once, on release, rather than
		// on every progress step.
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				defaultPrefs.edit().putInt("starterMargin", seekBar.getProgress()).commit();
				// Two starts follow back to back, hide true first and hide false second. Reversing
				// them would leave the hide request as the last one sent.
				context.startService(new Intent(context, EdgeStarterService.class).putExtra("hide", true));
				context.startService(new Intent(context, EdgeStarterService.class).putExtra("hide", false));
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {			
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {			
			}
		});
		
		
		
		TextWatcher textWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {		
				// Parses the whole field after every edit. Typing 1 then 5 saves 1 and then 15,
				// each followed by the pair of hide starts. Clearing the field makes parseInt
				// throw, which is caught and printed, so 15 stays stored. A value of 0 is skipped.
				try{
					int tabwidth = Integer.parseInt(width.getText()+"");
					if (tabwidth != 0) {
					defaultPrefs.edit().putInt("edgeTabWidth", tabwidth).commit();
					context.startService(new Intent(context, EdgeStarterService.class).putExtra("hide", true));
					context.startService(new Intent(context, EdgeStarterService.class).putExtra("hide", false));
					}					
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		};
		width.addTextChangedListener(textWatcher);
		
		
		
		return fragmentLayout;
	}
	
	/**
	 * Saves the field once more when the fragment pauses. Text that does not parse, such as an
	 * empty field, resets the width to 11. Unlike the watcher, this path also stores 0 and starts
	 * no service.
	 */
	@Override
	public void onPause() {
		try{
			int tabwidth = Integer.parseInt(width.getText()+"");
			defaultPrefs.edit().putInt("edgeTabWidth", tabwidth).commit();
		}catch (NumberFormatException e){			
				defaultPrefs.edit().putInt("edgeTabWidth", 11).commit();
				e.printStackTrace();			
		}
	
	
		super.onPause();
	}
}
