/*
 * Links a TabLayout to a ViewPager. It builds icon tabs when the adapter implements
 * IconPagerAdapter, and otherwise uses the TabLayout's own setupWithViewPager. setupWithViewPager
 * here wires both directions, so swiping a page moves the tab indicator and tapping a tab switches
 * the page.
 */
package nl.jalsatia.social.helper;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

public class TabLayoutHelper {

    public static void setupWithViewPager(final TabLayout tabLayout, final ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        setTabsFromPagerAdapter(tabLayout, viewPager);
        // Only this method adds the two-way listeners. Calling setTabsFromPagerAdapter alone for
        // an icon adapter builds the tabs but leaves them unlinked.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }

    /**
     * Populate TabLayout from ViewPager
     * @param tabLayout TabLayout
     * @param viewPager ViewPager
     */
    public static void setTabsFromPagerAdapter(TabLayout tabLayout, ViewPager viewPager) {
        // Existing tabs are cleared first, so calling this again after the adapter changes
        // rebuilds the tabs instead of adding duplicates.
        tabLayout.removeAllTabs();

        PagerAdapter adapter = viewPager.getAdapter();
        if(adapter instanceof IconPagerAdapter) {
            ColorStateList tabColors = tabLayout.getTabTextColors();
            for (int i = 0, count = adapter.getCount(); i < count; i++) {
                IconPagerAdapter pagerAdapter = (IconPagerAdapter)adapter;
                // The adapter's drawable is used when present, and otherwise the icon resource id
                // is loaded. Each icon is wrapped and tinted with the tab text colours, so icons
                // follow the same selected and unselected colours as the titles.
                Drawable d = pagerAdapter.getPageTitleIconDrawable(i);
                if (d == null) {
                    int iconRes = pagerAdapter.getPageTitleIconRes(i);
                    d = ResourcesCompat.getDrawable(tabLayout.getResources(), iconRes, null);
                }
                d = DrawableCompat.wrap(d);
                DrawableCompat.setTintList(d, tabColors);

                tabLayout.addTab(
                    tabLayout.newTab()
                        .setIcon(d)
                        .setText(adapter.getPageTitle(i))
                );
            }

        } else {
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    /**
     * Interface for making even pager adapters support icons on tabs
     */
    public interface IconPagerAdapter {

        /**
         * Returning null here makes setTabsFromPagerAdapter fall back to getPageTitleIconRes for
         * that position, which must then give a valid drawable resource.
         */
        @Nullable
        Drawable getPageTitleIconDrawable(int position);

        @DrawableRes
        int getPageTitleIconRes(int position);

    }
}
