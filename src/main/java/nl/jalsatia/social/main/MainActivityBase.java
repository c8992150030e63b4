/*
 * Builds a tabbed main screen in which each tab is a fragment held in a ViewPager and labelled by
 * a TabLayout. The tab list is rebuilt from flags in the default shared preferences, once when the
 * adapter is created and again on each notifyDataSetChanged, such as after a branch is selected.
 * Notification intents move the pager to a tab chosen from the same flags. onCreate has to create
 * the fragment instances and set the layout before it builds the adapter, because update() adds
 * those instances and looks up the TabLayout view.
 */
package nl.jalsatia.social.main;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.custom.viewtopay.ViewToPayFragment;
import nl.jalsatia.social.fragments.BrowserFragment;
import nl.jalsatia.social.fragments.ContactFragment;
import nl.jalsatia.social.fragments.InformationListFragment;
import nl.jalsatia.social.fragments.LocalInfoListFragment;
import nl.jalsatia.social.fragments.OptifileAppointmentFragment;
import nl.jalsatia.social.fragments.QuestionListFragment;
import nl.jalsatia.social.fragments.TimerFragment;
import nl.jalsatia.social.fragments.catalog.CatalogFragment;
import nl.jalsatia.social.fragments.catalog.CatalogMapFragment;
import nl.jalsatia.social.helper.TabLayoutHelper;
import nl.jalsatia.social.loyalty.LoyaltyFragment;
import nl.jalsatia.social.radio.SoundCloudListFragment;

import org.json.JSONObject;

/**
 * Extends the superclass's main screen with the preference-driven tab set and notification-based
 * tab switching.
 */
public class MainActivityBase extends MainActivitySuperBase {
    /**
     * Created once per activity instance in onCreate; it owns the ordered tab list that
     * getTabPosition scans.
     */
    private SectionsPagerAdapter pagerAdapter;

    /**
     * Each tab is one long-lived instance. The adapter finds tabs by reference equality, so these
     * fields must not be replaced while the adapter holds them.
     */
    private InformationListFragment newsFragment;
    private InformationListFragment infoFragment;
    private CatalogFragment catalogFragment;
    private CatalogMapFragment catalogMapFragment;
    private LocalInfoListFragment localInfoListFragment;
    private ContactFragment contactFragment;
    private TimerFragment timerFragment;
    private OptifileAppointmentFragment appointmentFragment;
    private QuestionListFragment questionListFragment;
    private SoundCloudListFragment soundCloudListFragment;
    private ViewToPayFragment viewToPayFragment;
    private LoyaltyFragment loyaltyFragment;
    private BrowserFragment browserFragment;

    private ViewPager viewPager;
    private TabLayout tabLayout;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every instance must exist before the adapter is built, since its constructor runs
        // update(), which adds them. News and information share a class and differ only by the
        // "type" argument set below.
        newsFragment = new InformationListFragment();
        infoFragment = new InformationListFragment();
        catalogFragment = new CatalogFragment();
        contactFragment = new ContactFragment();
        timerFragment = new TimerFragment();
        appointmentFragment = new OptifileAppointmentFragment();
        questionListFragment = new QuestionListFragment();
        soundCloudListFragment = new SoundCloudListFragment();
        localInfoListFragment = new LocalInfoListFragment();
        viewToPayFragment = new ViewToPayFragment();
        loyaltyFragment = new LoyaltyFragment();
        browserFragment = new BrowserFragment();
        catalogMapFragment = new CatalogMapFragment();

        // Records the runtime class name, which may be a subclass, under "mainclass". commit()
        // writes synchronously.
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        preferences.putString("mainclass", this.getClass().getName());
        preferences.commit();

        // Only the news instance gets a "type" argument; the information instance has none.
        Bundle bundle = new Bundle();
        bundle.putString("type", "news");
        newsFragment.setArguments(bundle);

        // Must come before the adapter is built, because update() calls findViewById for the tab
        // layout.
        setContentView(R.layout.activity_main_navigation_tabs);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // On a new activity instance the field is still null, so the adapter and its initial tab
        // list are built here.
        if (pagerAdapter == null) {
            pagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Repeats the mode choice from update() for the current count. Three tabs are fixed, and
        // four or more scroll.
        tabLayout.setTabMode(pagerAdapter.getCount() < 4 ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);

        // Binds the tabs to the pager's pages, titles and icons.
        TabLayoutHelper.setupWithViewPager(tabLayout, viewPager);

        // The superclass's creation runs only after the pager, adapter and tabs are in place.
        super.onCreate(savedInstanceState);
    }

    /**
     * Scans the tab list by reference and returns the index of the last match. A fragment that is
     * not in the list gives 0, the first tab. With [news, info, contact], contact gives 2 and
     * timer gives 0.
     */
    private int getTabPosition(Fragment fragment){
        int position = 0;
        for(int i = 0; i<pagerAdapter.fragments.size(); i++){
            SectionsPagerAdapter.FragmentInfo fragmentInfo = pagerAdapter.fragments.get(i);
            if(fragmentInfo.fragment==fragment){
                position = i;
            }
        }
        return position;
    }

    @Override
    protected void handleIntent(Intent intent){
        if(intent.getBooleanExtra("lensTimerNotificationOrder",false)){
            intent.removeExtra("lensTimerNotificationOrder");

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

            // getTabPosition returns 0 for a tab that is not shown, so the appointment tab is taken
            // only when the tab list shows it: "appointmentModule" on and a customer number stored.
            // Contact, like the tab list, defaults to shown.
            int position = getTabPosition(newsFragment);
            if(preferences.getBoolean("appointmentModule",false) && preferences.getInt("optifileCustomerNumber", -1) > 0){
                position = getTabPosition(appointmentFragment);
            }else if(preferences.getBoolean("contactVisible",true)){
                position = getTabPosition(contactFragment);
            }
            viewPager.setCurrentItem(position);
        }
        // Falls back to the news position when the timer module is off. If news is also hidden,
        // that position is still 0.
        if(intent.getBooleanExtra("lensTimerNotification",false)){
            intent.removeExtra("lensTimerNotification");

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

            int position = getTabPosition(newsFragment);
            if(preferences.getBoolean("timerModule",false)){
                position = getTabPosition(timerFragment);
            }

            viewPager.setCurrentItem(position);
        }

        if(intent.getBooleanExtra("loyaltyNotification",false)){
            intent.removeExtra("loyaltyNotification");

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

            // Unlike the other two cases, the fallback here starts at the first tab rather than
            // the news tab. The loyalty tab exists exactly when "loyalty" is true, the same flag
            // that update() checks.
            int position = 0;
            if(preferences.getBoolean("loyalty",false)){
                position = getTabPosition(loyaltyFragment);
            }else if(preferences.getBoolean("contactVisible",true)){
                position = getTabPosition(contactFragment);
            }

            viewPager.setCurrentItem(position);
        }

        super.handleIntent(intent);
    }

    @Override
    public void onBranchSelected(JSONObject branch) {
        super.onBranchSelected(branch);

        pagerAdapter.notifyDataSetChanged();
        TabLayoutHelper.setupWithViewPager(tabLayout, viewPager);
    }

    /**
     * Supplies pages, titles and icon resources from one ordered list. Its entries change only
     * through update(), addFragment and removeFragment.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter implements TabLayoutHelper.IconPagerAdapter {

        /**
         * The list order is the tab order. Each fragment instance appears at most once, and the
         * contact tab, when present, stays last.
         */
        private List<SectionsPagerAdapter.FragmentInfo> fragments = new ArrayList<FragmentInfo>();

        public SectionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            update();
        }

        @Override
        public void notifyDataSetChanged() {
            update();
            super.notifyDataSetChanged();
        }

        /**
         * Adds or removes each tab by its flag. Tabs already present keep their place, and newly
         * enabled ones go at the end, before contact. Starting from [news, contact], enabling
         * timer gives [news, timer, contact]. Enabling catalog later gives [news, timer, catalog,
         * contact], even though catalog is handled first here.
         */
        private void update() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            boolean appointmentActive = preferences.getBoolean("appointmentModule", false);
            // BranchManager stores 0 when the branch has no customer number; without one the
            // appointment tab is hidden even if the module is enabled.
            if (preferences.getInt("optifileCustomerNumber", -1) <= 0) {
                appointmentActive = false;
            }
            // News, information and contact default to shown when their keys are absent. The other
            // modules default to hidden.
            boolean newsModule = preferences.getBoolean("newsVisible", true);
            boolean informationModule = preferences.getBoolean("informationModule", true);
            boolean timerModule = preferences.getBoolean("timerModule", false);
            boolean catalogModule = preferences.getBoolean("catalogModule", false);
            boolean questionModule = preferences.getBoolean("questionModule", false);
            boolean contactModule = preferences.getBoolean("contactVisible", true);
            // SoundCloud and the web tab are driven by whether a string is stored at all, whatever
            // its value.
            boolean soundCloudModule = preferences.getString("SoundCloudClientId", null) != null;
            boolean localInfoModule = preferences.getBoolean("localInfo", false);
            preferences.getBoolean("newsVisible", false);
            boolean loyaltyModule = preferences.getBoolean("loyalty", false);
            boolean webtabModule = preferences.getString("webtabUrl", null) != null;

            boolean mapModule = preferences.getBoolean("maps", false);

            if (newsModule) {
                addFragment(newsFragment, getResources().getString(R.string.news), R.drawable.ic_tab_news);
            } else {
                removeFragment(newsFragment);
            }

            if (informationModule) {
                addFragment(infoFragment, getResources().getString(R.string.information), R.drawable.ic_tab_info);
            } else {
                removeFragment(infoFragment);
            }

            if (catalogModule) {
                String catalogTitle = preferences.getString("catalogTitle", "Producten");
                addFragment(catalogFragment, catalogTitle, R.drawable.ic_tab_catalogus);
            } else {
                removeFragment(catalogFragment);
            }
            if (mapModule) {
                String mapTitle = preferences.getString("mapsTitle", "Kaart");
                addFragment(catalogMapFragment, mapTitle, R.drawable.ic_tab_catalogus);
            } else {
                removeFragment(catalogMapFragment);
            }
            if (localInfoModule) {
                addFragment(localInfoListFragment, getResources().getString(R.string.localinfo), R.drawable.ic_tab_beacon);
            } else {
                removeFragment(localInfoListFragment);
            }

            if (webtabModule) {
                // The URL is set on every update, even when the web tab is already in the list, so
                // a changed "webtabUrl" reaches the existing fragment.
                browserFragment.setUrl(preferences.getString("webtabUrl", ""));
                String tabName = preferences.getString("webtabName", "Web");
                addFragment(browserFragment, tabName, R.drawable.ic_tab_web);
            } else {
                removeFragment(browserFragment);
            }
            if (loyaltyModule) {
                addFragment(loyaltyFragment, getResources().getString(R.string.loyalty), R.drawable.ic_tab_loyalty);
            } else {
                removeFragment(loyaltyFragment);
            }
            if (soundCloudModule) {
                addFragment(soundCloudListFragment, getResources().getString(R.string.soundcloud), R.drawable.ic_tab_soundcloud);
            } else {
                removeFragment(soundCloudListFragment);
            }
            if (timerModule) {
                addFragment(timerFragment, "Timer", R.drawable.ic_tab_timer);
            } else {
                removeFragment(timerFragment);
            }
            if (appointmentActive) {
                addFragment(appointmentFragment, getResources().getString(R.string.appointment), R.drawable.ic_tab_appointment);
            } else {
                removeFragment(appointmentFragment);
            }
            if (questionModule) {
                String questionTitle = preferences.getString("questionTitle", getResources().getString(R.string.questions));
                addFragment(questionListFragment, questionTitle, R.drawable.ic_tab_question);
            } else {
                removeFragment(questionListFragment);
            }


            // Contact is handled last, so on the first build it lands at the end. addFragment then
            // keeps later additions in front of it.
            if (contactModule) {
                addFragment(contactFragment, getResources().getString(R.string.contact), R.drawable.ic_tab_contact);

            } else {
                removeFragment(contactFragment);
            }

            // Looks the view up instead of using the field because on the first call, from the
            // adapter constructor, the field is not yet assigned. With fewer than 4 tabs fixed
            // mode spreads them across the width; with more they scroll.
            tabLayout = (TabLayout) findViewById(R.id.tabLayout);
            tabLayout.setTabMode(getCount() < 4 ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
        }

        /**
         * Does nothing if the instance is already listed, so an existing tab keeps its first title
         * and icon. New tabs are appended, or inserted just before a trailing contact tab.
         */
        private void addFragment(Fragment fragment, String title, int icon) {
            boolean exists = false;
            for (FragmentInfo info : fragments) {
                if (info.fragment == fragment) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // Keep the contact tab last
                int position = fragments.size();
                // With [news, contact], size is 2, so position becomes 1 and the new tab sits
                // between them.
                if (!fragments.isEmpty() && fragments.get(fragments.size() - 1).fragment == contactFragment) {
                    position = fragments.size() - 1;
                }
                fragments.add(position, new FragmentInfo(fragment, title, icon));
            }
        }

        /**
         * Removes the first entry with the same reference and stops at once. Continuing a for-each
         * over an ArrayList after removing from it would throw ConcurrentModificationException. If
         * the fragment is absent, nothing changes.
         */
        private void removeFragment(Fragment fragment) {
            for (FragmentInfo info : fragments) {
                if (info.fragment == fragment) {
                    fragments.remove(info);
                    break;
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance rather than creating a new one, so each tab keeps using
            // its activity field.
            return fragments.get(position).fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragments.get(position).title;
        }

        @Override
        public int getPageTitleIconRes(int position) {
            return fragments.get(position).icon;
        }

        /**
         * Reports every page as gone, so on each notifyDataSetChanged the pager drops all pages
         * and asks again. Removed or reordered tabs then leave no stale page behind.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Nullable
        @Override
        public Drawable getPageTitleIconDrawable(int position) {
            // No drawable is supplied; tab icons are only given as resource ids through
            // getPageTitleIconRes.
            return null;
        }

        /**
         * One tab entry, pairing a fragment with its label and icon resource.
         */
        private class FragmentInfo {
            public Fragment fragment;
            public String title;
            public int icon;

            public FragmentInfo(Fragment fragment, String title, int icon) {
                this.fragment = fragment;
                this.title = title;
                this.icon = icon;
            }
        }
    }
}
