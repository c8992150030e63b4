/*
 * Lists a product catalog loaded from a server as JSON: the subcategories of the current category,
 * the items of a category, or search results. fetchData picks one request, and the
 * RequestJsonAsyncTask result goes to JSONAdapter.update, which rebuilds the list rows with
 * headers. The full category tree is kept in static fields shared by all instances until the
 * configured catalog id changes, so later screens request only items and take their subcategories
 * from that cache. Tapping a category or submitting a search opens a new catalog screen through an
 * Intent that carries its own category id or search text.
 */
package nl.jalsatia.social.fragments.catalog;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.SearchView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.fragments.shop.CartManager;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.PublishInfoManager;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogFragment extends ListFragmentBase {

	/**
	 * The catalog id the static category cache belongs to; fetchData clears the cache when the id
	 * taken from preferences differs.
	 */
	private static int catalogId;
	/**
	 * All categories of the catalog, as returned by the category request and filtered by parentId
	 * in JSONAdapter.update; null until that response arrives.
	 */
	private static JSONArray categoryJsonArray;
	
	private String catalogTitle;
    /**
     * When non-null, the screen shows search results and no subcategory rows.
     */
    private String search;
    /**
     * The category whose subcategories and items are listed; it is 0 when the intent has no id
     * extra, and the search menu is added only when it is 0.
     */
    private int categoryId;
    /**
     * Read from the appshop preference; turns on the toolbar and the cart handling.
     */
    private boolean isAppshop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isAppshop = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("appshop", false);

        if(isAppshop) {
            setShowToolBar(true);
        }
		// These extras come from the Intents built in onItemClick and in the search listener.
		categoryId = getActivity().getIntent().getIntExtra("id", 0);
		catalogTitle = getActivity().getIntent().getStringExtra("catalogTitle");
        search = getActivity().getIntent().getStringExtra("search");
		setHasOptionsMenu(true);
        setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem));

        final Intent intent = getActivity().getIntent();
        // A system search Intent replaces any search extra with its query text.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            search = intent.getStringExtra(SearchManager.QUERY);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
	}

    @Override
    public void onResume() {
        super.onResume();
        // The cart shows its total on the toolbar it was given last, so a catalog screen that
        // shows again takes the toolbar back.
        if(isAppshop) {
            getToolbar().removeAllViews();
            CartManager.getInstance(getActivity()).initToolbar(getToolbar());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

    @Override
    public void fetchData() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        boolean catalogFromCompany = prefs.getBoolean("catalogFromCompany", false);

        // Depending on catalogFromCompany, the catalog is the company's or the branch's; the id is
        // 0 when the key is missing.
        int checkCatalogId = prefs.getInt(catalogFromCompany ? "companyId" : "branchId", 0);

        // Example: switching from branch 5 to branch 7 drops the cached categories, so the branch
        // below requests the whole tree again.
        if(checkCatalogId != catalogId) {
            catalogId = checkCatalogId;
            categoryJsonArray = null;
        }

        if(catalogTitle == null) {
            catalogTitle = prefs.getString("catalogTitle", "Producten");
        }

        // Three cases: search text gives a search request, a cached category tree gives a request
        // for the items of categoryId, and otherwise the whole tree is requested first.
        if(search != null || categoryJsonArray != null) {
            RequestJsonAsyncTask asyncTask = new RequestJsonAsyncTask(jsonAdapter, getActivity());
            if(search != null) {

                int companyId = BranchManager.getInstance().getCompanyId();
                // these companies sort search results by distance to the user
                boolean sortByLocation = companyId == 22889 || companyId == 2;

                if(sortByLocation) {

                    Location location = null;

                    // Without fine-location permission, location stays null and the plain search
                    // request is sent.
                    if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        String provider = null;
                        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        if (locationManager != null) {
                            Criteria criteria = new Criteria();
                            criteria.setAccuracy(Criteria.ACCURACY_FINE);
                            criteria.setCostAllowed(false);
                            criteria.setAltitudeRequired(false);
                            criteria.setBearingRequired(false);
                            criteria.setPowerRequirement(Criteria.POWER_LOW);

                            // Only enabled providers are considered; a null result leaves location
                            // null.
                            provider = locationManager.getBestProvider(criteria, true);
                        }
                        if (provider != null) {
                            // getLastKnownLocation returns null when the provider has no fix, and
                            // the plain search request below is then used.
                            location = locationManager.getLastKnownLocation(provider);
                        }
                    }


                    if(location != null) {
                        // This request sends the coordinates along with the search text and caps
                        // the results at 100.
                        asyncTask.setRequest("servlet/catalog/item?action=list-by-closest-location&id="+catalogId+"&search=" + encode(search) + "&latitude=" + location.getLatitude() + "&longitude=" + location.getLongitude() + "&max=100");
                    } else {

                        asyncTask.setRequest("servlet/catalog/item?action=list&id=" + catalogId + "&search=" + encode(search));
                    }
                } else {
                    asyncTask.setRequest("servlet/catalog/item?action=list&id=" + catalogId + "&search=" + encode(search));
                }
            } else {
                // Without a search, the items of categoryId are requested as nativeId; the
                // subcategories for the same screen come from the cache in update.
                asyncTask.setRequest("servlet/catalog/item?action=list&id=" + catalogId + "&nativeId=" + categoryId);
            }

            asyncTask.execute();
        } else if (categoryJsonArray == null) {
            RequestJsonAsyncTask asyncTask = new RequestJsonAsyncTask(jsonAdapter, getActivity());
            // Only the category tree is requested here; once update has cached it, later fetches
            // take the item branch above.
            asyncTask.setRequest("servlet/catalog/category?action=all&id=" + catalogId);
            asyncTask.execute();
        }

        if(isAppshop) {
            CartManager.getInstance(getActivity()).refresh();
        }
    }

    // keeps the search text from altering the other query parameters
    private static String encode(String value) {
        // Example: "red & blue" becomes "red+%26+blue", so the ampersand cannot start a new
        // parameter. Every Java platform must support UTF-8, so the catch is not expected to run.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    @Override
    public void onItemClick(int position, ViewData item) {
        // Category rows carry a "category" flag; with showMap they open a map screen, otherwise a
        // new catalog screen for that category and its title.
        if(item.getMetaDataBoolean("category", false)) {
            if(item.getMetaDataBoolean("showMap", false)) {
                FragmentHelper.startActivity(CatalogMapFragment.class, getActivity(), item.getId());
            } else {
                Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
                intent.putExtra("activity", "catalog");
                intent.putExtra("id", item.getId());
                intent.putExtra("catalogTitle", item.getMetaDataString("catalogTitle"));
                startActivity(intent);
            }
        } else {
            // Item rows open the item detail screen by their id.
            Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
            intent.putExtra("activity", "catalogitem");
            intent.putExtra("id", item.getId());
            startActivity(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Color.parseColor throws IllegalArgumentException on a malformed string; the default is
        // black.
        int textColor = Color.parseColor(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("headerTextColor", "#000000"));

        // The search box is offered only on the top screen, not in search results and not inside a
        // category.
        if(search == null && categoryId == 0) {
            BitmapDrawable icon = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_search);
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
            MenuItem searchItem = menu.add(Menu.NONE, 2, Menu.NONE, "Zoeken").setIcon(icon);
            searchItem.setActionView(new SearchView(getActivity()));
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) searchItem.getActionView();
            // These lookups find platform views by name; getIdentifier returns 0 for an unknown
            // name, and the null checks then skip the tinting.
            AutoCompleteTextView searchTextView = ((AutoCompleteTextView)searchView.findViewById(getResources().getIdentifier("android:id/search_src_text", null, null)));
            if(searchTextView != null) {
                searchTextView.setTextColor(textColor);
            }

            ImageView magImage = ((ImageView) searchView.findViewById(getResources().getIdentifier("android:id/search_mag_icon", null, null)));
            if(magImage != null) {
                magImage.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
            }
            ImageView closeImage = ((ImageView) searchView.findViewById(getResources().getIdentifier("android:id/search_close_btn", null, null)));
            if(closeImage != null) {
                closeImage.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
            }


            if(searchView != null) {
                searchView.setIconifiedByDefault(false);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        // Submitting opens a new catalog screen with the search extra instead of
                        // filtering this list; fetchData on that screen sends the search request.
                        Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
                        intent.putExtra("activity", "catalog");
                        intent.putExtra("search", s);
                        startActivity(intent);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        // Returning true on each keystroke consumes the change without filtering
                        // anything.
                        return true;
                    }
                });
            }


        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves the handling of every menu item to the activity and other
        // fragments.
        return false;
    }

    /**
     * Turns one JSON response into list rows; the same instance handles both category and item
     * responses.
     */
    public class JSONAdapter extends DataViewAdapter {

        public JSONAdapter(Activity activity, int viewResourceId) {
            super(activity, viewResourceId);
        }

        @Override
        public void update(Object result) {
            JSONObject jo = (JSONObject) result;
            // Each response replaces the whole list. After a JSON error the rows added so far
            // stay, and refreshFinished and notifyDataSetChanged still run.
            items.clear();
            try {

                if(jo != null) {

                    if(jo.has("items")) {
                        // Only a response whose type is "category" refreshes the static cache.
                        if(jo.has("type") && "category".equals(jo.getString("type"))) {
                            categoryJsonArray = jo.getJSONArray("items");
                        }

                        // Outside a search, subcategories come from the cache, not from this
                        // response: only entries whose parentId equals categoryId, e.g. with
                        // categoryId 0 the entries whose parentId is 0.
                        if(search == null) {

                            for(int i = 0; i < categoryJsonArray.length(); i++) {
                                JSONObject catObject = categoryJsonArray.getJSONObject(i);
                                if(catObject.getInt("parentId") == categoryId) {
                                    ViewData viewData = ViewDataHelper.createForCategory(catObject);
                                    // The header is added just before the first matching category,
                                    // so there is no header when nothing matches.
                                    if(items.size() == 0) {
                                        ViewData headerView = ViewDataHelper.createHeader();
                                        // The header text comes from PublishInfoManager under
                                        // "categories", with the app's category string as
                                        // fallback.
                                        String headerText = PublishInfoManager.getInstance(activity).getStringForLocale("categories", activity.getResources().getString(R.string.category));
                                        headerView.getViewData().put(R.id.GroupHeader, headerText);
                                        items.add(headerView);
                                    }
                                    viewData.setMetaData("catalogTitle", catObject.getString("name"));
                                    items.add(viewData);
                                }
                            }
                        }

                        // Item rows come only from responses that are not category responses, so a
                        // category response shows subcategories alone.
                        boolean categoryPage = jo.has("type") && "category".equals(jo.getString("type"));

                        // Items are skipped when the fragment has no activity or the activity has
                        // no intent.
                        if(!categoryPage && getActivity() != null && getActivity().getIntent() != null) {

                            JSONArray json = jo.getJSONArray("items");

                            for(int i = 0; i < json.length(); i++) {
                                ViewData viewData = ViewDataHelper.createForCatalogItem(json.getJSONObject(i));
                                // The catalogTitle header goes before the first item, so an empty
                                // items array adds no header.
                                if(i == 0) {
                                    ViewData headerView = ViewDataHelper.createHeader();
                                    headerView.getViewData().put(R.id.GroupHeader, catalogTitle);
                                    items.add(headerView);
                                }
                                items.add(viewData);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                L.e("JSONAdapter.update", e);
            }

            refreshFinished();
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            if(view != null) {
                // Passing the position and the row count lets the style depend on where the row
                // sits in the list.
                ThemeHelper.styleListItem(view, position, items.size());
            }

            return view;
        }
    }
}
