/*
 * Builds the drawer's list of sections and turns a tapped row into a fragment swap in the host
 * activity. The host must implement NavigationDrawerCallbacks, because onAttach casts to it. The
 * host should also call setUp with its DrawerLayout; before that, the drawer-related steps are
 * skipped. selectItem creates the section's fragment, then pops to or adds the back stack entry
 * named after its class. It then reports the position to the host and closes the drawer. The first
 * start selects Home.
 */
package com.alrelin.edgecolornotification;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * The drawer's section list. A chosen section's fragment is shown in R.id.container, tagged and
 * put on the back stack under its class name; a section already on the back stack is brought
 * back by popping what lies above it, so Home stays the first and only lasting entry.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerClosed();

        void onSectionAttached(int number);
    }

    /**
     * Public, and assigned only in setUp; it stays null before that, which isDrawerOpen and
     * selectItem both check.
     */
    public DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerListView;
    /**
     * The drawer's own view, found by id in setUp and used to test whether this drawer is open and
     * to close it.
     */
    private View mFragmentContainerView;
    private NavigationDrawerCallbacks mCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails here with a ClassCastException,
        // before any section is chosen.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onOptionsItemSelected below is called and can hand the home button to
        // the drawer toggle.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = new ListView(getActivity());
        mDrawerListView.setBackgroundColor(Color.WHITE);
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The row order fixes the positions that selectItem switches on: 0 to 4 are sections, 5 is
        // the separator row and 6 is the premium section.
        mDrawerListView.setAdapter(new MenuAdapter(getActivity(), R.layout.menu_item, new String[]{
                getString(R.string.home),
                getString(R.string.people_edge),
                getString(R.string.phonecall_settings),
                getString(R.string.app_notification_settings),
                getString(R.string.contacts_colors),
                "separator",
                getString(R.string.premium_features)}));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // fromCode is 0 because a tap already checks the row in CHOICE_MODE_SINGLE.
                selectItem(position, 0);
            }
        });
        return mDrawerListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On a re-creation the fragment manager restores the sections itself.
        if (savedInstanceState == null) {
            // fromCode 1 so that the Home row is shown as checked.
            selectItem(0, 1);
        }
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, since no drawer layout is known yet.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * @param fragmentId the id of this fragment in the activity's layout (its view's id)
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // isAdded guards against drawer callbacks that arrive after the fragment has been
                // detached, when getActivity would return null.
                if (isAdded()) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (isAdded()) {
                    getActivity().supportInvalidateOptionsMenu();
                    mCallbacks.onNavigationDrawerClosed();
                }
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // syncState is posted so that it runs after the current layout pass, once the drawer's
        // open or closed state is settled, keeping the toggle icon in step.
        mDrawerLayout.post(new Runnable() {
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    /**
     * Shows the section at position (5 is the separator and does nothing).
     *
     * @param fromCode 1 when chosen by the app rather than by a tap on the list, so the list's
     *                 checked row is moved to the section too
     */
    public void selectItem(int position, int fromCode) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new MainActivityNoFrag();
                break;
            case 1:
                fragment = new PeopleEdgeSettings();
                break;
            case 2:
                fragment = new Settings();
                break;
            case 3:
                fragment = new AppNotifSettings();
                break;
            case 4:
                fragment = new ContactosList();
                break;
            case 6:
                fragment = new PremiumFeatures();
                break;
            default:
                // Position 5, or any value not listed, returns here without touching the list, the
                // back stack or the drawer.
                return;
        }
        if (fromCode == 1 && mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        // Each section class has a single tag, its fully qualified class name, so the same section
        // is never stacked twice.
        String tag = fragment.getClass().getName();
        FragmentManager manager = getActivity().getSupportFragmentManager();
        boolean popped = false;
        // With flags 0, popBackStackImmediate pops down to the most recent entry with this name
        // and keeps that entry. It returns false when it pops nothing.
        if (manager.getBackStackEntryCount() > 0) {
            popped = manager.popBackStackImmediate(tag, 0);
        }
        // Not popped and still found: the section is the one on top already.
        if (!popped && manager.findFragmentByTag(tag) == null) {
            // Example: with Home and then Settings on the stack, choosing Home pops Settings,
            // while choosing Contacts stacks a third entry.
            manager.beginTransaction()
                    .replace(R.id.container, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        }
        // The host receives the raw list position: 0 to 4 or 6, never 5.
        mCallbacks.onSectionAttached(position);
        // The action bar shows the new title when the options menu is built again.
        getActivity().supportInvalidateOptionsMenu();
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            // Lets the toggle re-read its resources after a configuration change such as a
            // rotation; skipped before setUp.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button to open or close the drawer; any other item goes on to
        // the default handling.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
