/*
 * Lists every installed package so the user can pick which apps trigger the lock-screen alert and
 * in which color. LoadDrawables loads the packages and sorts them by label off the main thread,
 * then attaches the adapter in onPostExecute; until then lista is null. Ticking a row adds the
 * package to map, which is serialized to the private whiteListNotif file that NotifListener reads,
 * and derives a color from the app icon. Colors are stored as hex strings under "color" plus the
 * package name. A row's color button opens an HSLFragment picker whose confirmed value arrives
 * through onColorConfirmed, and checkedView records which row shows the result.
 */
package com.alrelin.edgecolornotification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v7.graphics.Palette;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.moondroid.colormixer.HSLFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotifWhiteList extends ListFragment implements
		HSLFragment.OnColorChangeListener {

	/**
	 * Installed packages in display order; list positions index straight into it.
	 */
	private List<PackageInfo> lista;
	File file;
	/**
	 * Whitelisted package names, rewritten to file after each toggle.
	 */
	ArrayList<String> map;
	private SharedPreferences defaultPrefs;
	/**
	 * Row last tapped, or the row whose color button was pressed; onColorConfirmed paints this
	 * row's button.
	 */
	private View checkedView;
	AsyncTask<String, Float, Integer> loader;

    private View.OnClickListener mBuyButtonClickListener =              new View.OnClickListener() {   
                  @SuppressWarnings("deprecation")
                   public void onClick(View v) {                  
                                          
                     // Maps the clicked button back to its row; INVALID_POSITION means the view is
                     // no longer in the list.
                     final int position = getListView().getPositionForView(v);
                     if(position != ListView.INVALID_POSITION) {
                         //Show colorpicker and select
                    	 checkedView = (View) v.getParent();
                    	 
                    	 try {
                    		
                    		 // Opens the picker with the stored color, or red if none is stored.
                    		 // If the stored string fails to parse, the catch opens it with red
                    		 // instead; the row position is passed along with the color.
                    		 HSLFragment dialog = HSLFragment.newInstance(Color.parseColor(defaultPrefs.getString("color"+lista.get(position).packageName, "#ff0000")), position); // Create a new DialogFragment with the initial color
                    		 dialog.show(getFragmentManager(), "dialog");
 						} catch (Exception e) {
 							 HSLFragment dialog = HSLFragment.newInstance(Color.parseColor("#ff0000"), position); // Create a new DialogFragment with the initial color
                    		    dialog.show(getFragmentManager(), "dialog");
 						}
                     }
                 }
             };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		RelativeLayout root = (RelativeLayout) inflater.inflate(
				R.layout.activity_carousel_list, container, false);

		defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Same path that NotifListener reads.
		file = new File(getActivity().getDir("data", Context.MODE_PRIVATE),
				"whiteListNotif");
		ObjectInputStream is = null;

		try {
			is = new ObjectInputStream(new FileInputStream(file));

			map = (ArrayList<String>) is.readObject();

		} catch (Exception ex) {

			// A missing or unreadable file gives an empty whitelist.
			map = new ArrayList<String>();

		}
		try {
			is.close();
		} catch (Exception ex) {

		}
		// Loading starts here; rows appear only once the task has finished.
		loader = new LoadDrawables().execute();
		return root;
	}


	@Override
		public void onPause() {
	// cancel(true) may interrupt the background load mid-way.
	loader.cancel(true);
			super.onPause();
		}

	@Override
	public void onResume() {
		super.onResume();
		// onPause cancels a load that is still running, so it starts again here.
		if (loader.isCancelled()) loader = new LoadDrawables().execute();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {


		CheckBox check = (CheckBox) v.findViewById(R.id.checkUsed);
		// The checkbox is flipped by hand here, and map and the file are updated to match on every
		// tap.
		check.setChecked(!check.isChecked());
		checkedView = v;
		if (check.isChecked()) {
		
			try {
				map.add(lista.get(position).packageName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// -10 is the marker that makes onColorConfirmed derive the color from the app icon
			// instead of taking a picked value.
			onColorConfirmed(-10, position); // get color
			
		}

		else {
			// Unchecking hides the color button and forgets the stored color.
			ViewHolder holder = (ViewHolder) v.getTag();
			holder.colorButton.setVisibility(View.INVISIBLE);
			defaultPrefs.edit().remove("color" + lista.get(position).packageName).commit();;
			try {
				map.remove(lista.get(position).packageName);
			} catch (Exception e) {
			
				e.printStackTrace();
			}
		}
		try {
			// The whole list is rewritten each time; a write failure is only logged, and the
			// in-memory list keeps the change.
			ObjectOutputStream os = new ObjectOutputStream(
					new FileOutputStream(file));

			os.writeObject(map);
			os.flush();
			os.close();
		} catch (Exception ex) {

			ex.printStackTrace();

		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Cached subviews of one row, kept in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		RelativeLayout background;
		ImageView image;
		CheckBox chk;
		TextView simpleText;
		Button colorButton;
		
	}

	private boolean isSystemPackage(PackageInfo pkg) {
		// True when the FLAG_SYSTEM bit is set in the package's application flags.
		return ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	@Override
	public void onColorChange(int color) {
		
	}


	@Override
	public void onColorConfirmed(int color, final int position) {

		// With the -10 marker, the icon is loaded and a swatch is picked asynchronously; any other
		// value is the picker's color and is stored directly.
		if (color == -10) {
			PackageManager pm = getActivity().getPackageManager();
			try {
				Drawable ico = pm.getApplicationIcon(
						lista.get(position).packageName);

				final Bitmap b = Utils.drawableToBitmap(ico);
				// The tapped row, kept for the palette's answer: checkedView may be another row by then.
				final View row = checkedView;
				// Palette generation runs in the background; the listener stores the result and
				// paints the saved row.
				Palette.generateAsync(b, new Palette.PaletteAsyncListener() {

					@Override
					public void onGenerated(Palette palette) {
						int color;
						try {
							// Swatches are tried in order: vibrant, light vibrant, dark vibrant,
							// muted, light muted, dark muted.
							Palette.Swatch swatch = palette
									.getVibrantSwatch();
							if (swatch == null) {
								swatch = palette
										.getLightVibrantSwatch();
							}
							if (swatch == null) {
								swatch = palette
										.getDarkVibrantSwatch();
							}
							if (swatch == null) {
								swatch = palette
										.getMutedSwatch();
							}
							if (swatch == null) {
								swatch = palette
										.getLightMutedSwatch();
							}
							if (swatch == null) {
								swatch = palette
										.getDarkMutedSwatch();
							}

							if (swatch == null) {
								// With no swatch, scaling the icon to 1x1 with filtering gives
								// roughly its average color, read from the single pixel.
								Bitmap bitMap2 = Bitmap
										.createScaledBitmap(b,
												1, 1, true);

								int pixel = bitMap2.getPixel(0,
										0);
								int R = Color.red(pixel);
								int B = Color.blue(pixel);
								int G = Color.green(pixel);
								color = Color.rgb(R, G, B);
							} else {
								color = swatch.getRgb();
							}
						} catch (Exception e) {
							e.printStackTrace();
						// On failure, falls back to the general "color" preference, which defaults
						// to red.
						color = Color
						.parseColor(defaultPrefs.getString("color", "#ff0000"));
						}
				
						
						if (defaultPrefs == null) {
							defaultPrefs = PreferenceManager
									.getDefaultSharedPreferences(getActivity());
						}
						// %X writes the ARGB int in hex; e.g. opaque red 0xFFFF0000 becomes
						// "#FFFF0000", which Color.parseColor reads back as #AARRGGBB.
						defaultPrefs
								.edit()
								.putString(
										"color"+lista.get(position).packageName,
										String.format("#%X", color))
								.commit();
						ViewHolder holder = (ViewHolder) row
								.getTag();
						holder.colorButton
								.setVisibility(View.VISIBLE);
						
						try {
							holder.colorButton.setBackgroundColor(color);
						} catch (Exception e) {
							holder.colorButton
							.setBackgroundColor(Color.parseColor("#ff0000"));
							e.printStackTrace();
						}
						


					}
				});

				
			} catch (Exception e) {
				// The icon could not be loaded or converted, so red is stored and shown; if this
				// also fails, the inner retry repeats it without the toast.
				try {
					Toast.makeText(getActivity(),
							"Error getting icon color, using default.", Toast.LENGTH_SHORT).show();

					if (defaultPrefs == null) {
						defaultPrefs = PreferenceManager
								.getDefaultSharedPreferences(getActivity());
					}
					defaultPrefs
							.edit()
							.putString(
									"color"+lista.get(position).packageName,
									"#ff0000")
							.commit();
					ViewHolder holder = (ViewHolder) checkedView
							.getTag();
					holder.colorButton.setVisibility(View.VISIBLE);
					holder.colorButton.setBackgroundColor(Color
							.parseColor(defaultPrefs.getString("color"+lista.get(position).packageName, "#ff0000")));
					
					
				} catch (Exception e1) {
					try {
						defaultPrefs
						.edit()
						.putString(
								"color"+lista.get(position).packageName,
								"#ff0000").commit();
						
						ViewHolder holder = (ViewHolder) checkedView
								.getTag();
						holder.colorButton.setVisibility(View.VISIBLE);
						holder.colorButton.setBackgroundColor(Color
								.parseColor(defaultPrefs.getString("color"+lista.get(position).packageName, "#ff0000")));
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				
			}

		} else {
			if (defaultPrefs == null) {
				defaultPrefs = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
			}

			// The picker result is stored in the same hex form and read back to paint
			// checkedView's button.
			defaultPrefs
					.edit()
					.putString(
							"color"+lista.get(position).packageName,
							String.format("#%X",
									color)).commit();
			ViewHolder holder = (ViewHolder) checkedView
					.getTag();
			holder.colorButton.setVisibility(View.VISIBLE);
			holder.colorButton.setBackgroundColor(Color
					.parseColor(defaultPrefs.getString("color"+lista.get(position).packageName, "#ff0000")));

		}
	}

		@Override
		public void onColorCancel(int mode) {
			
			
		}
		
		
		
		/**
		 * Fills lista and builds the adapter in doInBackground; only onPostExecute touches the
		 * list view.
		 */
		private class LoadDrawables extends AsyncTask <String, Float, Integer>{

			PackageManager pkgManager = getActivity().getPackageManager();
			ArrayAdapter<PackageInfo> adapter;
			@Override
			protected Integer doInBackground(String... params) {

				final Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);

				// All installed packages are included, not only launchable ones.
				lista = getActivity()
						.getPackageManager().getInstalledPackages(0);

				

				Collections.sort(lista, new Comparator<PackageInfo>() {

					@Override
					public int compare(PackageInfo lhs, PackageInfo rhs) {
						// Orders packages by label, ignoring case; if a label fails to load, the
						// pair compares equal.
						int comp = 0;

						try {
							comp = (lhs.applicationInfo
									.loadLabel(getActivity()
											.getPackageManager())
									.toString())
									.compareToIgnoreCase(rhs.applicationInfo
											.loadLabel(pkgManager)
											.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						return comp;

					}
				});

				 adapter = new ArrayAdapter<PackageInfo>(
						getActivity(),
						R.layout.listitemcheckboxcolor, lista) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {

						View view = convertView;
						ViewHolder holder;
						PackageInfo data = lista.get(position);
						// A recycled row is reused only if its tag is a ViewHolder; otherwise a
						// fresh row is inflated and its button wired up.
						if (view != null
								&& view.getTag() instanceof ViewHolder) {
							holder = (ViewHolder) view.getTag();
						} else {

							view = LayoutInflater.from(getActivity())
									.inflate(R.layout.listitemcheckboxcolor,
											null);

							holder = new ViewHolder();
							holder.image = (ImageView) view
									.findViewById(R.id.image);
							holder.chk = (CheckBox) view
									.findViewById(R.id.checkUsed);
							holder.simpleText = (TextView) view
									.findViewById(R.id.text);
							holder.background = (RelativeLayout) view
									.findViewById(R.id.rowbackground);
							holder.colorButton = (Button) view
									.findViewById(R.id.rowColor);

							holder.colorButton.setTag(position);
							holder.colorButton
									.setOnClickListener(mBuyButtonClickListener);

							view.setTag(holder);
						}

						String pack = data.packageName;

						// The checkbox mirrors whitelist membership, overriding whatever state a
						// recycled row carried.
						if (map.contains(pack)) {
							holder.chk.setChecked(true);
						} else {
							holder.chk.setChecked(false);
						}
						
						holder.simpleText.setText(data.applicationInfo
								.loadLabel(pkgManager).toString());
						holder.image.setBackgroundDrawable(data.applicationInfo
								.loadIcon(pkgManager));
						// set background
						if (defaultPrefs.contains("color"+pack)) {
							int color ;
							try {
								color =Color.parseColor(defaultPrefs.getString("color"+pack, "#ff0000"));
							} catch (Exception e) {
								 color =Color.parseColor("#ff0000");
								e.printStackTrace();
							}
							// The button is shown only for packages with a stored color. Its tag
							// and listener are set again because the row may be recycled; an
							// unparsable stored string shows red.
							holder.colorButton.setVisibility(View.VISIBLE);
							holder.colorButton.setTag(position);
							holder.colorButton.setBackgroundColor(color);
							holder.colorButton
									.setOnClickListener(mBuyButtonClickListener);
						} else {
							holder.colorButton.setVisibility(View.INVISIBLE);
						}

						return view;
					}

				};


				return null;
			}
			
			
			@Override
			protected void onPostExecute(Integer result) {
				// Runs on the main thread; attaching the adapter is what first makes the rows
				// appear.
				setListAdapter(adapter);

				super.onPostExecute(result);
			}
	}
}
