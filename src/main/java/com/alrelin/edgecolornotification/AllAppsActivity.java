/*
 * Builds the app list once in onCreate: it asks the PackageManager for every activity that answers
 * a launcher intent, sorts the results by display label and shows them in a plain ListView. The
 * adapter and the click handler both index the same sorted list, so a row position maps straight
 * to an app. The slot number read from the caller's intent is kept for the click handler, which
 * writes the preference, sets the result and closes the screen.
 */
package com.alrelin.edgecolornotification;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the launchable apps by label. The chosen app's package is stored under "appPkg" plus the
 * "position" extra, and the result carries that position back.
 */
public class AllAppsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra falls back to slot 0, so the choice is then stored under "appPkg0".
        final int position = getIntent().getIntExtra("position", 0);
        final PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The query result is copied into a new list so it can be sorted here and indexed by both
        // the adapter and the click handler.
        final List<ResolveInfo> apps = new ArrayList<ResolveInfo>(pm.queryIntentActivities(launcher, 0));
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        // 40 dp becomes, for example, 120 px at density 3.0; the icon padding below is a quarter
        // of that, 30 px.
        final int iconSize = Utils.dpToPixels(40, getResources());

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<ResolveInfo>(this, android.R.layout.simple_list_item_1, apps) {
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                // The base adapter inflates or reuses the simple_list_item_1 TextView; the text it
                // sets from the ResolveInfo is replaced just below.
                TextView row = (TextView) super.getView(pos, convertView, parent);
                ResolveInfo app = getItem(pos);
                row.setText(app.loadLabel(pm));
                Drawable icon = app.loadIcon(pm);
                // setCompoundDrawables draws with the drawable's own bounds, so they must be set
                // first or the icon would not show at the intended size.
                icon.setBounds(0, 0, iconSize, iconSize);
                row.setCompoundDrawables(icon, null, null, null);
                row.setCompoundDrawablePadding(iconSize / 4);
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // commit writes synchronously, so the value is stored before the caller receives
                // the result.
                PreferenceManager.getDefaultSharedPreferences(AllAppsActivity.this).edit()
                        .putString("appPkg" + position, apps.get(pos).activityInfo.packageName).commit();
                setResult(RESULT_OK, new Intent().putExtra("position", position));
                finish();
            }
        });
        setContentView(list);
    }
}
