/*
 * Shows one catalog item as a list. fetchData requests the item by the "id" extra. The adapter's
 * update keeps the response in itemJson and rebuilds the rows in this order: header, one image row
 * per media entry, the chapters, the footer, a map row when the item has coordinates, and in
 * appshop mode a cart row when the price is above zero. Taps go by the row's metadata: "cart"
 * builds an order item from itemJson, a "youtubeId" plays the video, and "map" opens the maps app.
 */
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
import nl.jalsatia.social.data.Constants;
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
 * One catalog item, by the int "id" extra: a header, its media images, its chapters, a footer with
 * the price and, for an item with coordinates, a row that shows it on the map. With the appshop
 * preference a row adds an item with a price to the cart, whose total the catalog toolbar shows.
 */
public class CatalogItemFragment extends ListFragmentBase {

    /**
     * Read each time the view is created, so a changed preference takes effect with the next view.
     */
    private boolean isAppshop;
    /**
     * Holds the last non-null response; the cart and map taps read from it, and it stays null
     * until a response arrives.
     */
    private JSONObject itemJson;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isAppshop = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("appshop", false);
        setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_catalog_item_detail_chapter));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void fetchData() {
        // A missing extra gives 0, and the request is still sent, with id=0.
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
                // A missing price gives 0; each tap adds a single unit.
                orderItem.setPrice(itemJson.optDouble("price", 0));
                orderItem.setAmount(1);
                // The toast appears only when the cart manager reports the item as added.
                if (CartManager.getInstance(getActivity()).add(orderItem)) {
                    Toast.makeText(getActivity(), "Toegevoegd aan winkelmandje", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (item.getMetaDataString("youtubeId") != null) {
            // The header leaves a video link out of its text; tapping the header plays it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/" + item.getMetaDataString("youtubeId"))));
        } else if (item.getMetaDataBoolean("map", false)) {
            // As the contact screen does: the maps app shows the position with the item's name.
            String latLng = itemJson.optDouble("latitude") + "," + itemJson.optDouble("longitude");
            // For example, latitude 52.1, longitude 5.1 and name "Shop A" give
            // geo:52.1,5.1?q=52.1,5.1(Shop%20A); encoding the name keeps spaces and brackets out
            // of the query syntax.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latLng + "?q=" + latLng + "(" + Uri.encode(itemJson.optString("name")) + ")")));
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
                ViewData header = ViewDataHelper.createForCatalogItemDetailHeader(jo);
                // Header and media images both get the header image size from Constants, 200.
                header.setMetaData("imagePixel", Constants.INFO_ARTICLE_HEADER_IMAGE_SIZE);
                items.add(header);
                try {
                    JSONArray media = jo.optJSONArray("media");
                    // The null check sits in the loop condition, so an item without "media" skips
                    // the loop.
                    for (int i = 0; media != null && i < media.length(); i++) {
                        ViewData image = new ViewData();
                        // Only the image id is set, so the row shows just the image; an entry
                        // without "mediaId" throws and ends both the media and the chapter rows.
                        image.getViewData().put(R.id.imageView, media.getJSONObject(i).getInt("mediaId"));
                        image.setMetaData("imagePixel", Constants.INFO_ARTICLE_HEADER_IMAGE_SIZE);
                        items.add(image);
                    }
                    if (jo.has("chapters")) {
                        JSONArray chapters = jo.getJSONArray("chapters");
                        for (int i = 0; i < chapters.length(); i++) {
                            items.add(ViewDataHelper.createForCatalogItemDetailChapter(chapters.getJSONObject(i)));
                        }
                    }
                } catch (JSONException e) {
                    // Parsing stops at the first bad entry, and the rows added before it are kept.
                    L.e("JSONAdapter.update", e);
                }
                // Outside the try, so the footer is added even after a parse error.
                items.add(ViewDataHelper.createForCatalogItemDetailFooter(jo));

                if (jo.has("latitude") && jo.has("longitude")) {
                    ViewData mapItem = new ViewData();
                    mapItem.setLayoutId(R.layout.listitem_button);
                    mapItem.setMetaData("map", true);
                    mapItem.getViewData().put(R.id.TextView, "Bekijk op de kaart");
                    items.add(mapItem);
                }
                // A price of 0 or no price at all gives no cart row, so such an item cannot be
                // added to the cart.
                if (isAppshop && jo.optDouble("price", 0) > 0) {
                    ViewData cartItem = new ViewData();
                    cartItem.setLayoutId(R.layout.listitem_button);
                    cartItem.setMetaData("cart", true);
                    cartItem.getViewData().put(R.id.TextView, "In winkelmandje");
                    items.add(cartItem);
                }
            }

            // Called for null results too, so the refresh ends either way.
            refreshFinished();
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view != null) {
                // The position and the row count let the theme style each row by its place in the
                // list.
                ThemeHelper.styleListItem(view, position, items.size());
            }
            return view;
        }
    }
}
