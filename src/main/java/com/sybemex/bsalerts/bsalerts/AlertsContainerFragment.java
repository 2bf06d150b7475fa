/*
 * Hosts the alerts screen as a tab host with an optional inbox tab followed by locations and
 * preferences tabs, each backed by a child fragment. Tabs are built in setupTabs when the view is
 * created, and built again when the inbox is removed afterwards. The show methods either switch
 * tab at once or, before the view exists, park the wanted index in pendingTabIndex for setupTabs
 * to apply. Tab positions shift by one when the inbox is gone, so each index here is chosen from
 * inboxRemoved, and updateTabStyles recolors the tab titles to match the selection.
 */
package com.sybemex.bsalerts.bsalerts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertsContainerFragment extends Fragment
{
    /**
     * Null until onCreateView, so the show methods test it to decide between switching now and
     * deferring.
     */
    private FragmentTabHost tabHost = null;
    /**
     * Becomes true after the first setupTabs; removeInbox rebuilds the tabs only once this is set.
     */
    private boolean tabsSetUp = false;
    /**
     * Index for setupTabs to select instead of the default; -1 means none, and setupTabs resets it
     * after use.
     */
    private int pendingTabIndex = -1;
    /**
     * Static, so the request is shared by every instance and consumed by whichever one resumes
     * next.
     */
    private static boolean showInboxOnResume = false;
    /**
     * Only raises the flag; the next onResume clears it and calls showInbox.
     */
    public static void showInboxOnLoad() { showInboxOnResume = true; }
    /**
     * When true there are two tabs instead of three, and locations and preferences sit at 0 and 1
     * rather than 1 and 2.
     */
    boolean inboxRemoved = false;
    /**
     * Set in onAttach; setupTabs reads it to fetch the tab titles from StringManager.
     */
    private FragmentActivity activity;
    /**
     * Updated by the tab-change listener as tabs change; starts at 0.
     */
    int currentTabIndex = 0;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_alerts_container, container, false);

        tabHost = (FragmentTabHost)v.findViewById(android.R.id.tabhost);
        // Needs the tab host found above; setupTabs also applies any index stored by a show method
        // called before the view existed.
        setupTabs();

        return v;
    }

    private void setupTabs()
    {
        // The child fragment manager owns each tab's fragment and places it in the realtabcontent
        // container.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

        // The inbox tab is added first when present, so it always occupies index 0.
        if (!inboxRemoved)
            tabHost.addTab(tabHost.newTabSpec("inbox").setIndicator(createTabView(getActivity(), StringManager.getInstance(activity).containerTabInboxText)), AlertsListFragment.class, null);

        // The locations tab is tagged "locations", which getLocationFragment uses to find its
        // fragment.
        if (UniversalSettings.defaultLocationsLayout)
            tabHost.addTab(tabHost.newTabSpec("locations").setIndicator(createTabView(getActivity(), StringManager.getInstance(activity).containerTabLocationsText)), AlertDefaultLocationsFragment.class, null);
        else
            tabHost.addTab(tabHost.newTabSpec("locations").setIndicator(createTabView(getActivity(), StringManager.getInstance(activity).containerTabLocationsText)), AlertDefaultLocationsFragment.class, null);

        // Preferences is added last, at index 2, or at index 1 without the inbox.
        tabHost.addTab(tabHost.newTabSpec("preferences").setIndicator(createTabView(getActivity(), StringManager.getInstance(activity).containerTabPreferencesText)), AlertPreferencesFragment.class, null);

        // Tags map to the tab's position, one less for each tab without the inbox. An unknown tag
        // gives -1, and updateTabStyles then highlights no tab.
        tabHost.setOnTabChangedListener(new FragmentTabHost.OnTabChangeListener()
        {
            public void onTabChanged(String tabId)
            {
                int tabIndex = -1;

                if (tabId.equals("inbox"))
                    tabIndex = 0;
                else if (tabId.equals("locations"))
                    tabIndex = inboxRemoved ? 0 : 1;
                else if (tabId.equals("preferences"))
                    tabIndex = inboxRemoved ? 1 : 2;

                // For example, with the inbox removed, a change to preferences gives index 1,
                // which updateTabStyles highlights and getCurrentTabIndex then returns.
                updateTabStyles(tabIndex);
                currentTabIndex = tabIndex;
            }
        });

        // A pending index takes priority over the default and is cleared, so a later rebuild such
        // as the one in removeInbox falls back to the default.
        if (pendingTabIndex >= 0)
        {
            // Styles are applied directly because selecting the tab that is already current does
            // not reach the tab-change listener.
            updateTabStyles(pendingTabIndex);
            tabHost.setCurrentTab(pendingTabIndex);
            pendingTabIndex = -1;
        }
        else
        {
            // The default selection is the locations tab: index 0 without the inbox, 1 with it.
            updateTabStyles(inboxRemoved ? 0 : 1);
            tabHost.setCurrentTab(inboxRemoved ? 0 : 1);
        }

        // Removes the separators drawn between the tab indicators.
        tabHost.getTabWidget().setDividerDrawable(null);
        tabsSetUp = true;
    }

    public AlertDefaultLocationsFragment getLocationFragment()
    {
        // Looks the fragment up by its tab tag; the result is null while the locations fragment
        // has not been added to the child fragment manager.
        return (AlertDefaultLocationsFragment)getChildFragmentManager().findFragmentByTag("locations");
    }

    /**
     * Before the tabs exist, this only records the flag, and the next setupTabs reads it. Once they
     * exist, they are cleared, with their listener, and set up again without the inbox.
     */
    public void removeInbox()
    {
        inboxRemoved = true;
        if (tabsSetUp)
        {
            tabHost.setOnTabChangedListener(null);
            tabHost.clearAllTabs();
            setupTabs();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        // Stored for setupTabs, which runs later from onCreateView; the cast throws
        // ClassCastException if the host is not a FragmentActivity.
        this.activity = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that reach this fragment are passed on to the locations child fragment when it
        // exists; otherwise only super sees them.
        if (getLocationFragment() != null)
            getLocationFragment().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Tab switching is enabled only while NotificationsManager reports a logged-in user.
        tabHost.setEnabled(NotificationsManager.getInstance(getActivity()).isLoggedIn());
        // Rebuilds the options menu, which onCreateOptionsMenu fills from alerts_container_menu.
        activity.invalidateOptionsMenu();

        if (showInboxOnResume)
        {
            // The flag is cleared before showInbox so the request runs once; showInbox ignores it
            // when the inbox was removed.
            showInboxOnResume = false;
            showInbox();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.alerts_container_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean applied = true;

        int id = item.getItemId();
        // The settings item opens SettingsActivity with fromAlertsContainerActivity set, which
        // SettingsFragment.navigateIfLoggedIn checks so that it does not start the container
        // again; other items go to super.
        if (id == R.id.settings)
        {
            Intent i = new Intent(getActivity(), SettingsActivity.class);
            i.putExtra("fromAlertsContainerActivity", true);
            startActivity(i);
        }
        else
            applied = super.onOptionsItemSelected(item);

        return applied;
    }

    public int getCurrentTabIndex()
    {
        return currentTabIndex;
    }

    public void showInbox()
    {
        // Without an inbox tab there is nothing to show, and no pending index is recorded.
        if (inboxRemoved)
            return;

        // Before onCreateView the index is parked for setupTabs; after it, the tab changes at
        // once.
        if (tabHost != null)
        {
            updateTabStyles(0);
            tabHost.setCurrentTab(0);
        }
        else
            pendingTabIndex = 0;
    }

    public void showLocations()
    {
        // Deferred the same way as showInbox; the locations index is 0 or 1 depending on
        // inboxRemoved.
        if (tabHost != null)
        {
            updateTabStyles(inboxRemoved ? 0 : 1);
            tabHost.setCurrentTab(inboxRemoved ? 0 : 1);
        }
        else
            pendingTabIndex = inboxRemoved ? 0 : 1;
    }

    public void showPreferences()
    {
        // Preferences is index 2 with the inbox and 1 without it, deferred the same way as the
        // other show methods.
        if (tabHost != null)
        {
            updateTabStyles(inboxRemoved ? 1 : 2);
            tabHost.setCurrentTab(inboxRemoved ? 1 : 2);
        }
        else
            pendingTabIndex = inboxRemoved ? 1 : 2;
    }

    final void updateTabStyles(int selectedTabIndex)
    {
        // Loops over the current tab count, 2 or 3. Every title gets the container font size, and
        // only the one at selectedTabIndex gets the selected color, so -1 leaves all of them
        // unselected. For example, with the inbox present and index 1, locations is highlighted
        // while inbox and preferences keep the normal color.
        for (int i = 0; i < (inboxRemoved ? 2 : 3); ++i)
        {
            View tabContainer = tabHost.getTabWidget().getChildTabViewAt(i);
            TextView tabTitle = (TextView)tabContainer.findViewById(R.id.textView);

            tabTitle.setTextSize(FontColorManager.getInstance(getActivity()).containerTabFontSize);

            int color = i == selectedTabIndex ? FontColorManager.getInstance(getActivity()).containerTabSelectedFontColor : FontColorManager.getInstance(getActivity()).containerTabFontColor;
            tabTitle.setTextColor(color);
        }
    }

    private static View createTabView(Context context, String text)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated with no parent; the tab widget attaches the view when it is set as an
        // indicator.
        View view = layoutInflater.inflate(R.layout.container_tab_layout, null);

        // With darkBlueTabSelector on, the tab root uses the dark indicator background instead of
        // the layout's own.
        if (UniversalSettings.darkBlueTabSelector)
        {
            ((LinearLayout)view.findViewById(R.id.container_layout_root_layout)).setBackgroundResource(R.drawable.container_tab_indicator_dark);
        }

        TextView tv = (TextView)view.findViewById(R.id.textView);
        tv.setText(text);
        return view;
    }
}
