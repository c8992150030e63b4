package nl.jalsatia.social.fragments.catalog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.data.ViewDataHelper;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.fragments.shop.CartManager;
import nl.jalsatia.social.fragments.shop.OrderItem;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One catalog item, by the int "id" extra: a header, its chapters and a footer with the price.
 * With the appshop preference the cart toolbar shows, as on the catalog screen, and a row adds the
 * item to the cart.
 */
public class CatalogItemFragment extends ListFragmentBase {

    private boolean isAppshop;
    private JSONObject itemJson;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isAppshop = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("appshop", false);
        if (isAppshop) {
            setShowToolBar(true);
        }
        setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_catalog_item_detail_chapter));

        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (isAppshop) {
            CartManager.getInstance(getActivity()).initToolbar(getToolbar());
        }
        return view;
    }

    @Override
    public void fetchData() {
        int id = getActivity().getIntent().getIntExtra("id", 0);
        RequestJsonAsyncTask asyncTask = new RequestJsonAsyncTask(jsonAdapter, getActivity());
        asyncTask.setRequest("servlet/catalog/item?action=get&id=" + id);
        asyncTask.execute();
    }

    @Override
    public void onItemClick(int position, ViewData item) {
        if (item.getMetaDataBoolean("cart", false)) {
            if (itemJson != null) {
                OrderItem orderItem = new OrderItem();
                orderItem.setItemId(itemJson.optInt("id"));
                orderItem.setName(itemJson.optString("name"));
                orderItem.setDescription(itemJson.optString("description"));
                orderItem.setPrice(itemJson.optDouble("price", 0));
                orderItem.setAmount(1);
                if (CartManager.getInstance(getActivity()).add(orderItem)) {
                    Toast.makeText(getActivity(), "Toegevoegd aan winkelmandje", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (item.getMetaDataString("youtubeId") != null) {
            // The header leaves a video link out of its text; tapping the header plays it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/" + item.getMetaDataString("youtubeId"))));
        }
    }

    public class JSONAdapter extends DataViewAdapter {

        public JSONAdapter(Activity activity, int viewResourceId) {
            super(activity, viewResourceId);
        }

        /**
         * Rebuilds the list from scratch. A null result leaves it empty.
         */
        @Override
        public void update(Object result) {
            JSONObject jo = (JSONObject) result;
            items.clear();
            if (jo != null && getActivity() != null) {
                itemJson = jo;
                items.add(ViewDataHelper.createForCatalogItemDetailHeader(jo));
                try {
                    if (jo.has("chapters")) {
                        JSONArray chapters = jo.getJSONArray("chapters");
                        for (int i = 0; i < chapters.length(); i++) {
                            items.add(ViewDataHelper.createForCatalogItemDetailChapter(chapters.getJSONObject(i)));
                        }
                    }
                } catch (JSONException e) {
                    L.e("JSONAdapter.update", e);
                }
                items.add(ViewDataHelper.createForCatalogItemDetailFooter(jo));

                if (isAppshop) {
                    ViewData cartItem = new ViewData();
                    cartItem.setLayoutId(R.layout.listitem_button);
                    cartItem.setMetaData("cart", true);
                    cartItem.getViewData().put(R.id.TextView, "In winkelmandje");
                    items.add(cartItem);
                }
            }

            refreshFinished();
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view != null) {
                ThemeHelper.styleListItem(view, position, items.size());
            }
            return view;
        }
    }
}
