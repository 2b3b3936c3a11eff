/*
 * Fragment whose two buttons hand billing work to the hosting MainActivity: one asks it to
 * purchase the Utils.PEOPLE_EDGE_CONTACT_SKU item, the other asks it to query inventory. The
 * fragment does no billing itself, so it only works when its host is a MainActivity.
 */
package com.alrelin.edgecolornotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

public class PremiumFeatures extends Fragment {
	private Context context;
	private SharedPreferences defaultPrefs;
	private Button premiumPeopleEdge;
	private Button restoreTransactions;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		
		// Inflate the layout for this fragment
		ScrollView fragmentLayout = (ScrollView)inflater.inflate(R.layout.activity_premium_features,
				container, false);
		
		context = getActivity();
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		premiumPeopleEdge = (Button) fragmentLayout.findViewById(R.id.premiumPeopleEdge);
		restoreTransactions = (Button) fragmentLayout.findViewById(R.id.restoreTransactions);
		
		premiumPeopleEdge.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// The cast happens at click time, so it uses whichever activity hosts the fragment
	        	// then; a host of any other type throws ClassCastException.
	        	MainActivity myAct = (MainActivity) getActivity();
	        	myAct.purchaseElement(Utils.PEOPLE_EDGE_CONTACT_SKU);
	        }
		});
		restoreTransactions.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// The restore button triggers the activity's inventory query rather than a
	        	// purchase.
	        	MainActivity myAct = (MainActivity) getActivity();
	        	myAct.queryInventory();
	        }
		});

		return fragmentLayout;
    }

}
