/*
 * Reads a JSON definition once, from a raw resource, when the shared instance is first created.
 * Its "drawer" object fills the navigation drawer menu and its "home" object fills the home screen
 * list. updateNavigationView stores the activity that later item selections act on. It also gives
 * every menu item its index in the drawer array as its id, which onNavigationItemSelected uses to
 * find the same entry again. Colours come from PublishInfoManager's JSON and from shared
 * preferences. destroy drops the shared instance, so the next getInstance reads the resource
 * again.
 */
package nl.jalsatia.social.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.ActionHelper;
import nl.jalsatia.social.helper.IOUtils;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.views.homeview.ButtonGridHomeView;
import nl.jalsatia.social.views.homeview.FooterHomeView;
import nl.jalsatia.social.views.homeview.HomeView;
import nl.jalsatia.social.views.homeview.InfoHomeView;
import nl.jalsatia.social.views.homeview.LoyaltyHomeView;
import nl.jalsatia.social.views.homeview.SlideShowHomeView;
import nl.jalsatia.social.views.homeview.custom.TotalWashCardHomeView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class loads the home and drawer definitions from the home_info raw resource and
 * builds the navigation drawer and home views from them.
 */
public class HomeInfoManager implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The context passed to getInstance is used only when this is null; later calls ignore their
     * argument.
     */
    private static HomeInfoManager instance;

    private AppCompatActivity activity;
    /**
     * The two section getters treat null here as having no drawer and no home definition.
     */
    private JSONObject json = null;


    public static HomeInfoManager getInstance(Context context) {
        if (instance == null) {
            instance = new HomeInfoManager(context);
        }
        return instance;
    }

    /**
     * Only the static reference is cleared. Callers that still hold the old object can keep using
     * it.
     */
    public void destroy() {
        instance = null;
    }

    private HomeInfoManager(Context context) {
        json = IOUtils.readJsonFile(context, R.raw.home_info);
    }

    public JSONObject getJson() {
        return json;
    }

    private JSONObject getDrawerJson() {
        return json != null ? json.optJSONObject("drawer") : null;
    }

    private JSONObject getHomeJson() {
        return json != null ? json.optJSONObject("home") : null;
    }

    /**
     * Update the navigation drawer.
     *
     * @param view The corresponding {@link NavigationView} for the content view.
     */
    public void updateNavigationView(AppCompatActivity activity, NavigationView view) {

        // onNavigationItemSelected reads this field, so item selections run against the activity
        // from the most recent update.
        this.activity = activity;

        // Clearing first keeps repeated calls from adding the drawer items twice.
        view.getMenu().clear();
        view.setNavigationItemSelectedListener(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Set colors of navigation view
        JSONObject publishJson = PublishInfoManager.getInstance(activity).getJson();
        String branchName = BranchManager.getInstance().getBranchName();
        // An empty value means a default: 0, which is fully transparent, for the icon colour (the
        // icon then stays unchanged), black for the text and white for the background.
        // Color.parseColor throws IllegalArgumentException on a malformed string.
        String btnColor = publishJson.optString("btnColor", "").trim();
        String btnTextColor = publishJson.optString("btnTextColor", "").trim();
        String btnBackgroundColor = publishJson.optString("btnBackgroundColor", "").trim();
        final int btnColorInt = btnColor.length() == 0 ? 0 : Color.parseColor(btnColor);
        final int btnTextColorInt = btnTextColor.length() == 0 ? Color.BLACK : Color.parseColor(btnTextColor);
        final int btnBackgroundColorInt = btnBackgroundColor.length() == 0 ? Color.WHITE : Color.parseColor(btnBackgroundColor);
        // The header colours come from preferences, defaulting to "#555555" and "#000000". A
        // malformed stored value makes parseColor throw.
        final int headerColor = Color.parseColor(prefs.getString("headerColor", "#555555"));
        final int headerTextColor = Color.parseColor(prefs.getString("headerTextColor", "#000000"));
        View v = view.getHeaderView(0);
        if (v != null) {
            v.setBackgroundColor(headerColor);
            TextView tv = (TextView) v.findViewById(R.id.headerTextView);
            if (tv != null) {
                tv.setTextColor(headerTextColor);
                tv.setText(branchName);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActionHelper.performAction(activity, "branch");
                    }
                });
            }
        }

        view.setBackgroundColor(btnBackgroundColorInt);
        // The list has a single state entry, so btnTextColorInt applies to enabled items.
        view.setItemTextColor(new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_enabled}
                        },
                        new int[]{
                                btnTextColorInt
                        }
                ));

        // Loads the items from JSON
        Menu menu = view.getMenu();
        JSONObject drawer = getDrawerJson();
        if (drawer != null) {
            JSONArray items = drawer.optJSONArray("items");
            if (items != null) {
                // Every "separator" entry raises the group id, so the actions after it land in a
                // new menu group. Separators add no menu item of their own.
                int groupId = 0;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null) {
                        String name = item.optString("name", "");
                        String type = item.optString("type", "action");
                        L.d("Adding menu: " + name + " with type " + type);
                        // Each action's item id and order are both i, its array index. For
                        // example, [action, separator, action] gives item 0 in group 0 and item 2
                        // in group 1; index 1 has no item.
                        if ("action".equals(type)) {
                            item.optString("action", null);

                            // Using i for unique item id, will be needed later to get the action
                            MenuItem menuItem = menu.add(groupId, i, i, name);
                            String image = item.optString("image", null);
                            if (image != null) {
                                // getIdentifier looks the drawable up by name in the app package
                                // and returns 0 when none exists. An unknown name therefore leaves
                                // the item without an icon.
                                int id = activity.getResources().getIdentifier(image, "drawable", activity.getApplicationContext().getPackageName());
                                if (id > 0) {
                                    Drawable iconDrawable = activity.getResources().getDrawable(id);
                                    // SRC_ATOP paints btnColorInt over the icon's own pixels and
                                    // keeps the icon's alpha.
                                    iconDrawable.setColorFilter(btnColorInt, PorterDuff.Mode.SRC_ATOP);
                                    menuItem.setIcon(iconDrawable);
                                }
                            }
                        } else if ("separator".equals(type)) {
                            groupId++;
                        }
                    }
                }
            }
        }
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        // The item id is the index of the item in the drawer JSON
        JSONObject drawer = getDrawerJson();
        if (drawer != null) {
            JSONArray items = drawer.optJSONArray("items");
            // Because the item id is the array index, this reads back the same entry that created
            // the menu item.
            JSONObject item = items.optJSONObject(menuItem.getItemId());
            if (item != null) {
                // optString without a fallback returns an empty string when the key is missing,
                // and that value is passed on.
                String action = item.optString("action");
                if (action != null) {
                    ActionHelper.performAction(activity, action);
                }
            }
        }
        // Returning false means NavigationView does not mark the tapped item as selected.
        return false;
    }


    /**
     * Rebuilds the home list from "home.items" in array order, adding one view per entry whose
     * type is recognised. Entries with any other type are skipped without a view.
     */
    public void updateHomeViews(AppCompatActivity activity, LinearLayout linearLayout) {

        // Clean the layout from old home views
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            // Each old HomeView gets stop() before removeAllViews; children that are not HomeViews
            // are simply removed.
            View v = linearLayout.getChildAt(i);
            if (v instanceof HomeView) {
                ((HomeView)v).stop();
            }
        }
        linearLayout.removeAllViews();

        // Adds the home views built from JSON
        Context context = linearLayout.getContext();
        // The branch id goes only to the slideshow; the other views receive the publish JSON.
        int branchId = BranchManager.getInstance().getBranchId();
        JSONObject publishJson = PublishInfoManager.getInstance(linearLayout.getContext()).getJson();
        JSONObject home = getHomeJson();
        if (home != null) {
            JSONArray items = home.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null) {
                        String type = item.optString("type", "");
                        HomeView homeView = null;
                        if ("slideshow".equals(type)) {
                            homeView = new SlideShowHomeView(context, branchId);
                        } else if ("buttons".equals(type)) {
                            homeView = new ButtonGridHomeView(context, publishJson);
                        } else if ("loyalty".equals(type)) {
                            homeView = new LoyaltyHomeView(context, publishJson);
                        } else if ("washcard".equals(type)) {
                            homeView = new TotalWashCardHomeView(context, publishJson);
                        } else if ("info".equals(type)) {
                            // A positive infoId picks one specific information item. When infoId
                            // is 0, negative or missing, infoType is used instead, defaulting to
                            // "news".
                            String infoType = item.optString("infoType", "news");
                            int infoId = item.optInt("infoId", 0);
                            if (infoId > 0) {
                                homeView = new InfoHomeView(context, publishJson, infoId);
                            } else {
                                homeView = new InfoHomeView(context, publishJson, infoType);
                            }
                        } else if ("footer".equals(type)) {
                            homeView = new FooterHomeView(context, publishJson);
                        }
                        if (homeView != null) {
                            // The colour is applied first and the drawable image second, and both
                            // go through setBackground. A malformed colour string makes parseColor
                            // throw.
                            String color = item.optString("color", "").trim();
                            if (color.length() > 0) {
                                homeView.setBackground(Color.parseColor(color));
                            }
                            String image = item.optString("image", null);
                            if (image != null) {
                                int id = activity.getResources().getIdentifier(image, "drawable", activity.getApplicationContext().getPackageName());
                                if (id > 0) {
                                    homeView.setBackground(activity.getResources().getDrawable(id));
                                }
                            }
                            // -1.0 marks the value as absent, so any larger value is passed on, 0
                            // included. For example, "aspectRatio": 1.5 leads to
                            // setAspectRatio(1.5).
                            double aspectRatio = item.optDouble("aspectRatio", -1.0);
                            if (aspectRatio > -1.0) {
                                homeView.setAspectRatio(aspectRatio);
                            }
                            // The cast requires every HomeView created above to also be a View;
                            // otherwise this throws ClassCastException.
                            linearLayout.addView((View)homeView);
                        }
                    }
                }
             }
        }
    }
}
