/*
 * Settings screen that reads every option from the default SharedPreferences into its views on
 * creation and writes each change back at once with commit. The test button toggles
 * IncomingCallService with a demo extra. The started flag tracks whether that demo is running so
 * the button label matches, and pause, stop, resume and detach all stop the demo again. The
 * animation spinner is stored as six boolean keys, one of which is set per pick. The three side
 * radio buttons are stored as three boolean keys kept exclusive by unchecking each other. Color is
 * picked in an HSLFragment dialog whose confirm callback lands back in this class.
 */
package com.alrelin.edgecolornotification;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import it.moondroid.colormixer.HSLFragment;

import java.util.ArrayList;
import java.util.List;

public class Settings extends Fragment implements HSLFragment.OnColorChangeListener {
	/**
	 * Default shared preferences, set in onCreateView; every listener and lifecycle hook reads and
	 * writes through it.
	 */
	private SharedPreferences defaultPrefs;
	/**
	 * Start/stop intent for IncomingCallService; each lifecycle hook builds a fresh one with the
	 * same demo extra before stopping the service.
	 */
	Intent intent;
	Context context;
	private EditText sizeChooser;
	private CheckBox glow, fullBright, specific, hideFaceUp;
	Button testChanges;
	private RadioButton rightSide, bothSides, leftSide;
	private LinearLayout colorChooser;
	/**
	 * True only between a start and a stop from the test button; every lifecycle hook sets it back
	 * to false.
	 */
	private boolean started = false;
	private AdView adView;
	/**
	 * Starts true and stays true if the OpenGL version check throws, so the pixel emitter then
	 * counts as supported.
	 */
	boolean openglenabled=true;

	/**
	 * Each control's stored value is restored before its listener is attached, so restoring writes
	 * nothing back to the preferences.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ScrollView fragmentLayout = (ScrollView) inflater.inflate(
				R.layout.activity_settings, container, false);
		context = getActivity();
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);


		colorChooser = (LinearLayout) fragmentLayout.findViewById(R.id.color);
		// Stored color, defaulting to opaque red when nothing has been saved.
		colorChooser.setBackgroundColor(Color.parseColor(defaultPrefs.getString("color",
				"#ff0000")));
		intent = new Intent(context, IncomingCallService.class);
		intent.putExtra("demo", true);

		sizeChooser = (EditText) fragmentLayout.findViewById(R.id.size);
		specific = (CheckBox) fragmentLayout.findViewById(R.id.specific);
		glow = (CheckBox) fragmentLayout.findViewById(R.id.glow);
		hideFaceUp = (CheckBox) fragmentLayout.findViewById(R.id.hideFaceUp);
		fullBright = (CheckBox) fragmentLayout.findViewById(R.id.fullBright);
		rightSide = (RadioButton) fragmentLayout.findViewById(R.id.right);
		bothSides = (RadioButton) fragmentLayout.findViewById(R.id.both);
		leftSide = (RadioButton) fragmentLayout.findViewById(R.id.left);
		testChanges = (Button) fragmentLayout.findViewById(R.id.testChanges);
		// Toggles the demo: the first click starts the service and shows "Stop test", the next
		// stops it and restores the normal label.
		testChanges.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Commits the typed width first so a demo started next uses it; saveSize ignores
				// the null view.
				saveSize(null);
				if (!started) {
					started = true;
					context.startService(intent);
					testChanges.setText("Stop test");
				} else {
					context.stopService(intent);
					started = false;
					testChanges.setText(R.string.test_changes);
				}
			}
		});


		// Stored width, default 25, shown as text for editing.
		sizeChooser.setText("" + defaultPrefs.getInt("width", 25));


		Utils.admobAds(defaultPrefs, getActivity(), fragmentLayout);

		// The order entries are added in fixes the spinner indices 0 to 5 that both the restore
		// chain and the selection listener rely on.
		final Spinner sItems = (Spinner) fragmentLayout.findViewById(R.id.animSpinner);
		List<String> spinnerArray = new ArrayList<String>();
		spinnerArray.add(getActivity().getString(R.string.wave_animation));
		spinnerArray.add(getActivity().getString(
				R.string.knight_rider_scanner_animation));
		spinnerArray.add(getActivity().getString(R.string.dune_animation));
		spinnerArray.add(getActivity().getString(R.string.pulse_animation));
		
		try{
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
			// The pixel emitter needs OpenGL ES 2.0
			openglenabled = configurationInfo.reqGlEsVersion >= 0x20000;
			// Below OpenGL ES 2.0 the entry is still added, only labeled incompatible, so later
			// entries keep their indices; picking it is refused in the listener.
			if(!openglenabled)
				spinnerArray.add(getActivity().getString(R.string.pixel_emitter) + "-Incompatible");
			else
				spinnerArray.add(getActivity().getString(R.string.pixel_emitter) );
		} catch (Exception e) {
		e.printStackTrace();
		}
		spinnerArray.add(getActivity().getString(R.string.html_border));


		ArrayAdapter<String> adapter;

		adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, spinnerArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sItems.setAdapter(adapter);
		// The first true flag in this order wins, and pixels counts only with OpenGL. For example,
		// pixels true without OpenGL falls through to htmlBorder, then to index 0; with no flag
		// set, or only commonAnim, index 0 is shown.
		if (defaultPrefs.getBoolean("nightRider", false)) {
			sItems.setSelection(1);
		}else if (defaultPrefs.getBoolean("dune", false)) {
			sItems.setSelection(2);
		}else if (defaultPrefs.getBoolean("pulse", false)) {
			sItems.setSelection(3);
		}else if (defaultPrefs.getBoolean("pixels", false) && openglenabled) {
			sItems.setSelection(4);
		}else if (defaultPrefs.getBoolean("htmlBorder", false) ) {
			sItems.setSelection(5);
		}else if (defaultPrefs.getBoolean("commonAnim", false)) {
			sItems.setSelection(0);
		}else
			sItems.setSelection(0);

		sItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(
					AdapterView<?> arg0, 
					View arg1,
					int arg2, long arg3) {
				// Clears all six animation flags, each in its own commit, so after the switch at
				// most one is true.
				defaultPrefs.edit().putBoolean("nightRider", false).commit();
				defaultPrefs.edit().putBoolean("dune", false).commit();
				defaultPrefs.edit().putBoolean("pulse", false).commit();
				defaultPrefs.edit().putBoolean("pixels", false).commit();
				defaultPrefs.edit().putBoolean("htmlBorder", false).commit();
				defaultPrefs.edit().putBoolean("commonAnim", false).commit();
				switch (arg2) {
				case 0:
					defaultPrefs.edit().putBoolean("commonAnim", true).commit();
					break;
				case 1:
					defaultPrefs.edit().putBoolean("nightRider", true).commit();
					break;
				case 2:
					defaultPrefs.edit().putBoolean("dune", true).commit();
					break;
				case 3:
					defaultPrefs.edit().putBoolean("pulse", true).commit();
					break;
				case 4:
					// Without OpenGL the spinner jumps back to the first entry and pixels stays
					// false, so a later restore also lands on index 0.
					if(openglenabled)
						defaultPrefs.edit().putBoolean("pixels", true).commit();
					else
						sItems.setSelection(0);
					break;
				case 5:
					defaultPrefs.edit().putBoolean("htmlBorder", true).commit();
					break;
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		// The four check boxes share one pattern: restore the key with default false, then commit
		// the new checked state on every change; the keys are isglow, faceUpHide, fullBright and
		// specific.
		glow.setChecked(defaultPrefs.getBoolean("isglow", false));
		glow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					defaultPrefs.edit().putBoolean("isglow", true).commit();
				} else {
					defaultPrefs.edit().putBoolean("isglow", false).commit();
				}

			}
		});

		hideFaceUp.setChecked(defaultPrefs.getBoolean("faceUpHide", false));
		hideFaceUp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					defaultPrefs.edit().putBoolean("faceUpHide", true).commit();
				} else {
					defaultPrefs.edit().putBoolean("faceUpHide", false).commit();
				}

			}
		});

		fullBright.setChecked(defaultPrefs.getBoolean("fullBright", false));
		fullBright.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					defaultPrefs.edit().putBoolean("fullBright", true).commit();
				} else {
					defaultPrefs.edit().putBoolean("fullBright", false).commit();
				}
			}
		});


		specific.setChecked(defaultPrefs.getBoolean("specific", false));
		specific.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(
					CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					defaultPrefs.edit().putBoolean("specific", true).commit();
				} else {
					defaultPrefs.edit().putBoolean("specific", false).commit();
				}

			}
		});

		// Checking right unchecks both and left in the views and stores false for them; unchecking
		// left here also fires its own listener, which writes the same false.
		rightSide.setChecked(defaultPrefs.getBoolean("rightSide", false));
		rightSide
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					defaultPrefs.edit().putBoolean("rightSide", true)
					.commit();
					bothSides.setChecked(false);
					leftSide.setChecked(false);
					defaultPrefs.edit().putBoolean("bothSides", false)
					.commit();
					defaultPrefs.edit().putBoolean("leftSide", false)
					.commit();

				} else {
					defaultPrefs.edit().putBoolean("rightSide", false)
					.commit();
				}
			}
		});

		// Defaults to true, so with nothing stored the both option starts checked.
		bothSides.setChecked(defaultPrefs.getBoolean("bothSides", true));
		bothSides
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Acts only while bothSides is checked and left or right is still checked, the
				// moment just after bothSides is picked; it then stores bothSides and clears the
				// other two in views and preferences.
				if (bothSides.isChecked()
						&& (leftSide.isChecked() || rightSide.isChecked())) {


					if (isChecked) {
						defaultPrefs.edit().putBoolean("bothSides", true)
						.commit();
						rightSide.setChecked(false);
						leftSide.setChecked(false);
						defaultPrefs.edit()
						.putBoolean("rightSide", false).commit();
						defaultPrefs.edit()
						.putBoolean("leftSide", false).commit();
					} else {
						defaultPrefs.edit().putBoolean("bothSides", false)
						.commit();
					}
				}
			}
		});
		// Mirror of the right side listener: checking left clears right and both in the views and
		// preferences.
		leftSide.setChecked(defaultPrefs.getBoolean("leftSide", false));
		leftSide
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					defaultPrefs.edit().putBoolean("leftSide", true)
					.commit();
					rightSide.setChecked(false);
					bothSides.setChecked(false);
					defaultPrefs.edit().putBoolean("rightSide", false)
					.commit();
					defaultPrefs.edit().putBoolean("bothSides", false)
					.commit();
				} else {
					defaultPrefs.edit().putBoolean("leftSide", false)
					.commit();
				}
			}
		});

		return fragmentLayout;
	}

	/**
	 * Maps the clicked view's tag to a side: "bothSides", "rightSide", and any other tag means
	 * left; performClick runs that button's listener, which updates the other buttons and the
	 * stored keys.
	 */
	public void setSide(View v) {
		String sideClicked = v.getTag().toString();
		if (sideClicked.equals("bothSides"))
			bothSides.performClick();
		else if (sideClicked.equals("rightSide"))
			rightSide.performClick();
		else
			leftSide.performClick();
	}

	/**
	 * Opens the HSL picker seeded with the stored color in mode 0, the mode onColorConfirmed
	 * accepts; any failure, such as an unparsable stored color, is only printed.
	 */
	public void selectColor(View v) {
		try {
			HSLFragment picker = HSLFragment.newInstance(
					Color.parseColor(defaultPrefs.getString("color",
							"#ff0000")), 0);
			picker.show(getFragmentManager(), "dialog");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the typed width under "width"; the view argument is not read, so callers pass null.
	 */
	public void saveSize(View v) {
		String sizeInput = sizeChooser.getText().toString();
		// Falls back to 25 when the text is empty, non-numeric, padded with spaces or outside int
		// range: "abc" or "99999999999" store 25, while "40" stores 40. Zero and negative numbers
		// are kept as typed.
		Integer size = 25;
		try {
			size = Integer.valueOf(sizeInput);
		} catch (NumberFormatException e) {
			// keep the default width
		}
		// Commits even after a parse failure, so invalid input replaces the previous width with
		// 25.
		defaultPrefs.edit().putInt("width", size).commit();
	}

	/**
	 * Live color changes while the picker is open are ignored; only confirmation updates the
	 * swatch and the preference.
	 */
	@Override
	public void onColorChange(int color) {
	}

	/**
	 * Only mode 0, the mode selectColor opens the picker with, updates the swatch and the stored
	 * color.
	 */
	@Override
	public void onColorConfirmed(int color, int mode) {
		if (mode == 0) {
			colorChooser.setBackgroundColor(color);
			// Stored as uppercase ARGB hex, e.g. opaque red 0xFFFF0000 becomes "#FFFF0000", which
			// Color.parseColor reads back when the screen reopens.
			defaultPrefs.edit()
			.putString("color", String.format("#%X", color))
			.commit();
		}
	}

	@Override
	public void onColorCancel(int mode) {


	}
	/**
	 * Stops any running demo, resets started and the button label, and saves the width so leaving
	 * the screen keeps the typed value.
	 */
	@Override
	public void onPause() {
		intent = new Intent(context, IncomingCallService.class);
		intent.putExtra("demo", true);
		if(context==null)
			context=getActivity();
		context.stopService(intent);
		started = false;
		testChanges.setText(R.string.test_changes);
		saveSize(null);
		super.onPause();
	}
	/**
	 * Stops the demo once more; any exception is only printed, so detaching still completes and
	 * started is still reset.
	 */
	@Override
	public void onDetach() { 
		try {
			if(context==null)
				context=getActivity();
			intent = new Intent(context, IncomingCallService.class);
			intent.putExtra("demo", true);
			context.stopService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		started = false;
		super.onDetach();
	}

	/**
	 * Stops the demo and clears started without touching the label.
	 */
	@Override
	public void onStop() {
		intent = new Intent(context, IncomingCallService.class);
		intent.putExtra("demo", true);
		if(context==null)
			context=getActivity();
		context.stopService(intent);
		started = false;
		super.onStop();
	}

	/**
	 * Stops any demo left running and resets started and the label, so the screen always resumes
	 * in the not-testing state.
	 */
	@Override
	public void onResume() {
		intent = new Intent(context, IncomingCallService.class);
		intent.putExtra("demo", true);
		if(context==null)
			context=getActivity();
		context.stopService(intent);
		started = false;
		testChanges.setText(R.string.test_changes);
		super.onResume();
	}
}
