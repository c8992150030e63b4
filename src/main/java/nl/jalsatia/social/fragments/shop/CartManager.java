/*
 * Keeps one process-wide cart made of three parts: items loaded from the local database when the
 * cart is created, shipping options and an order id from the server, and a list of listeners told
 * about every change. Each add, amount change, removal or shipping choice updates the in-memory
 * items, saves the affected item to the database, notifies the listeners, and, for registered
 * users, PUTs the whole cart to the server. An "ok" reply from the server purges deleted rows,
 * clears the dirty flags and reloads the items from the database. Removal is a soft delete: the
 * entry stays in the list, flagged deleted, until that purge, and getItems and getTotal skip it.
 * refresh replaces the items and shipping options with server data, initToolbar adds a cart icon
 * with a running total, and pay fetches a payment URL for the current order id.
 */
package nl.jalsatia.social.fragments.shop;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.data.base.DatabaseManager;
import nl.jalsatia.social.fragments.BrowserFragment;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.network.PostAsyncWithResponseTask;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartManager {

    /**
     * The single shared instance. It is created only when getInstance receives a non-null
     * activity, and destroy clears it.
     */
    private static CartManager instance;

    /**
     * Replaced by the latest non-null activity passed to getInstance. It is used for the database,
     * preferences, the UI thread and starting screens.
     */
    private Activity activity;
    /**
     * Set only by initToolbar. While it is null, updateToolbarText does nothing.
     */
    private TextView toolbarTextView;

    /**
     * Also holds soft-deleted entries. getItems and getTotal filter them out, but updateServer
     * sends all of them.
     */
    private List<OrderItem> items = new ArrayList<OrderItem>();
    private List<Shipping> shippings = new ArrayList<Shipping>();

    /**
     * Zero until a refresh reply, or an update reply containing "id", sets it. It is sent with
     * every update and used in the pay request path.
     */
    private int orderId;
    /**
     * Looked up by id in shippings. If no option has this id, getSelectedShipping returns null and
     * no shipping cost is added.
     */
    private int selectedShippingId;

    /**
     * Listeners are called on whichever thread made the change.
     */
    private ArrayList<CartListener> cartListeners = new ArrayList<CartListener>();

    private CartManager(Activity activity) {
        this.activity = activity;
        DatabaseManager db = DatabaseManager.getInstanceAndOpen(activity);
        try {
            items = db.getOrderItem().getOrderItems();
        } finally {
            db.close();
        }
    }

    /**
     * Returns null if no instance exists yet and the activity is null, for example when a
     * fragment's getActivity() returns null.
     */
    public static CartManager getInstance(Activity activity) {
        if (instance == null) {
            if (activity != null) {
                instance = new CartManager(activity);
            }
        } else {
            if (activity != null) {
                instance.activity = activity;
            }
        }
        return instance;
    }

    public void destroy() {
        // Only drops the static reference. The next getInstance call with an activity builds a new
        // cart from the database.
        instance = null;
    }

    public void addCartListener(CartListener cartListener) {
        if (cartListener != null) {
            this.cartListeners.add(cartListener);
            // Notified immediately, so a new listener gets the current state. Adding the same
            // listener twice would make it run twice per change.
            cartListener.onCartChanged(this);
        }
    }

    public void removeCartListener(CartListener cartListener) {
        // A null or unknown listener leaves the list unchanged.
        this.cartListeners.remove(cartListener);
    }

    /**
     * Merges by item id. If the id is already present, the amounts add up: an existing 2 plus a
     * new 3 gives 5, or just 3 if the existing entry was soft-deleted. Otherwise the passed object
     * itself joins the list.
     */
    public boolean add(OrderItem item) {
        boolean retVal = true;
        boolean found = false;
        try {
            OrderItem existing = null;
            int index = 0;
            // The loop does not break, so it also finds the highest index across all entries,
            // including deleted ones.
            for (OrderItem currentItem : items) {
                if (currentItem.getItemId() == item.getItemId()) {
                    // A removed entry that is not purged yet starts again from the new amount.
                    currentItem.setAmount((currentItem.isDeleted() ? 0 : currentItem.getAmount()) + item.getAmount());
                    currentItem.setDeleted(false);
                    currentItem.setDirty(true);
                    existing = currentItem;
                    found = true;
                }
                index = Math.max(index, currentItem.getIndex());
            }
            if (!found) {
                this.items.add(item);
            } else {
                // From here on the stored entry is what gets indexed and saved; a merged argument
                // is not kept.
                item = existing;
            }
            // Only an item without an index gets the next one: with a highest index of 4, it gets
            // 5.
            if (item.getIndex() == 0) {
                item.setIndex(index + 1);
            }
            DatabaseManager db = DatabaseManager.getInstanceAndOpen(activity);
            try {
                db.getOrderItem().updateOrInsert(item);
            } finally {
                db.close();
            }
            notifyCartChanged();
            updateServer();

        } catch (JSONException e) {
            L.e(e);
            // On a JSONException, the result reports whether the item was merged into an existing
            // entry.
            retVal = found;
        }
        return retVal;
    }

    public boolean increase(int itemId) {
        return addAmountToItem(1, itemId);
    }

    public boolean decrease(int itemId) {
        return addAmountToItem(-1, itemId);
    }

    /**
     * Adds a signed amount to the item with this id.
     */
    public boolean addAmountToItem(int amount, int itemId) {
        boolean retVal = true;
        try {
            boolean found = false;
            OrderItem currentItem = null;
            for (OrderItem item : items) {
                if (item.getItemId() == itemId) {
                    currentItem = item;
                    found = true;
                    break;
                }
            }
            if (found) {
                // Dropping to zero or below removes the item from the cart
                if (amount < 0 && currentItem.getAmount() <= -amount) {
                    retVal = remove(currentItem.getItemId());
                } else {
                    currentItem.setDirty(true);
                    currentItem.setAmount(currentItem.getAmount() + amount);
                    DatabaseManager db = DatabaseManager.getInstanceAndOpen(activity);
                    try {
                        db.getOrderItem().updateOrInsert(currentItem);
                    } finally {
                        db.close();
                    }
                }
            } else {
                // An unknown id still leads to a change notice and a server update below.
                retVal = false;
            }
            notifyCartChanged();
            updateServer();

        } catch (JSONException e) {
            L.e(e);
            retVal = false;
        }
        return retVal;
    }

    /**
     * Soft delete: the entry stays in items, flagged dirty and deleted, until an "ok" server reply
     * purges it from the database.
     */
    public boolean remove(int itemId) {
        boolean retVal = true;
        try {
            boolean found = false;
            OrderItem currentItem = null;
            for (OrderItem item : items) {
                if (item.getItemId() == itemId) {
                    currentItem = item;
                    found = true;
                    break;
                }
            }
            if (found) {
                currentItem.setDirty(true);
                currentItem.setDeleted(true);
                DatabaseManager db = DatabaseManager.getInstanceAndOpen(activity);
                try {
                    db.getOrderItem().updateOrInsert(currentItem);
                } finally {
                    db.close();
                }
            } else {
                retVal = false;
            }
            notifyCartChanged();
            updateServer();
        } catch (JSONException e) {
            L.e(e);
            retVal = false;
        }
        return retVal;
    }

    /**
     * Returns a new array of the entries not flagged deleted; an empty cart gives an empty array.
     */
    public OrderItem[] getItems() {
        List<OrderItem> itemList = new ArrayList<OrderItem>();
        for (OrderItem item : items) {
            if (!item.isDeleted()) {
                itemList.add(item);
            }
        }
        return itemList.toArray(new OrderItem[0]);
    }

    /**
     * Two items at 3.50 plus shipping at 4.95 gives 11.95. Deleted entries are skipped.
     */
    public double getTotal() {
        double total = 0;
        for (OrderItem item : items) {
            if (!item.isDeleted()) {
                total += item.getAmount() * item.getPrice();
            }
        }
        Shipping selected = this.getSelectedShipping();
        if (selected != null) {
            total += selected.getPrice();
        }
        return total;
    }

    public Shipping[] getShippings() {
        return shippings.toArray(new Shipping[0]);
    }

    /**
     * A null option, or one whose id is already selected, is ignored, so there is no change notice
     * and no server update.
     */
    public void setSelectedShipping(Shipping shipping) {
        if (shipping != null && shipping.getId() != selectedShippingId) {
            this.selectedShippingId = shipping.getId();
            notifyCartChanged();
            updateServer();
        }
    }

    public Shipping getSelectedShipping() {
        if (shippings != null) {
            for (Shipping shipping : shippings) {
                if (shipping.getId() == selectedShippingId) {
                    return shipping;
                }
            }
        }
        return null;
    }

    public void loginChanged() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        if (preferences.getBoolean("loginRegistered", false)) {
            updateServer();
        }
        notifyCartChanged();
    }

    /**
     * The work runs on the current activity's UI thread.
     */
    public void refresh() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshOnMainThread();
                }
            });
        }
    }

    /**
     * Sends two independent requests. Each reply notifies listeners on its own, and the order of
     * the replies is not fixed.
     */
    private void refreshOnMainThread() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // An unset branch gives the request path "api/shop/shipping/0".
        final int branchId = preferences.getInt("branchId", 0);

        RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {
            @Override
            public void update(Object data) {
                if (data != null) try {
                    JSONObject jsonObject = (JSONObject) data;

                    L.i("CartManager: " + jsonObject.toString(3));

                    // Server values replace the local order id and the selected shipping.
                    CartManager.this.orderId = jsonObject.optInt("orderId", 0);
                    CartManager.this.selectedShippingId = jsonObject.optInt("shippingId", 0);
                    JSONArray jsonArray = jsonObject.optJSONArray("items");

                    // The server list replaces the in-memory items, including local entries not
                    // yet synced. The database is not written here.
                    CartManager.this.items.clear();
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            OrderItem item = new OrderItem(jsonArray.getJSONObject(i));
                            CartManager.this.items.add(item);
                        }
                    }
                    notifyCartChanged();
                } catch (Exception ex) {
                    L.e("CartManager.refresh", ex);
                }
            }
        }, activity, true, true);
        task.setRequest("api/shop/cart");
        task.execute();

        RequestJsonAsyncTask taskShipping = new RequestJsonAsyncTask(new RequestDataHandler() {
            @Override
            public void update(Object data) {
                if (data != null) try {
                    JSONObject jsonObject = (JSONObject) data;

                    L.i("CartManager: " + jsonObject.toString(3));

                    JSONArray jsonArray = jsonObject.optJSONArray("items");

                    // After this, the stored shipping id may match no option, in which case
                    // getSelectedShipping returns null.
                    CartManager.this.shippings.clear();
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Shipping shipping = new Shipping(jsonArray.getJSONObject(i));
                            CartManager.this.shippings.add(shipping);
                        }
                    }
                    notifyCartChanged();
                } catch (Exception ex) {
                    L.e("CartManager.refresh", ex);
                }
            }
        }, activity, true, true);
        L.i("Shipping refresh: api/shop/shipping/" + branchId);
        taskShipping.setRequest("api/shop/shipping/" + branchId);
        taskShipping.execute();
    }

    /**
     * Only registered users are synced; for everyone else, changes stay in the local database.
     */
    private void updateServer() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        if (preferences.getBoolean("loginRegistered", false)) {
            try {
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                jsonObject.put("orderId", orderId);
                jsonObject.put("shippingId", selectedShippingId);
                jsonObject.put("items", jsonArray);
                // Every entry is sent, including soft-deleted ones.
                for (OrderItem item : items) {
                    jsonArray.put(item.toJson());
                }
                L.i("CartManager.updateServer post: " + jsonObject.toString(3));
                PostAsyncWithResponseTask task = new PostAsyncWithResponseTask("api/shop/cart", new RequestDataHandler() {
                    @Override
                    public void update(Object data) {
                        if (data instanceof JSONObject) {
                            JSONObject result = (JSONObject) data;
                            try {
                                L.i("CartManager.updateServer: " + result.toString(3));
                                // A non-null "id" in the reply becomes the order id that pay uses.
                                if (!result.isNull("id")) {
                                    orderId = result.getInt("id");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Only on "ok" are deleted rows purged and dirty flags reset. items is
                            // then reloaded from the database, with no change notice.
                            if ("ok".equals(result.optString("status"))) {
                                DatabaseManager db = DatabaseManager.getInstanceAndOpen(activity);
                                try {
                                    db.getOrderItem().removeDeleted();
                                    db.getOrderItem().resetDirty();
                                    items = db.getOrderItem().getOrderItems();
                                } finally {
                                    db.close();
                                }
                            }
                        }
                    }
                }, activity, true, true);
                // Sent as a PUT.
                task.setPut(true);
                task.execute(jsonObject);

            } catch (JSONException e) {
                L.e(e);
            }
        }
    }

    private void notifyCartChanged() {
        // The toolbar total is refreshed before the listeners run.
        updateToolbarText();
        // Iterates over a copy, so a listener that adds or removes listeners during its callback
        // cannot cause a ConcurrentModificationException.
        for (CartListener cartListener : (ArrayList<CartListener>) cartListeners.clone()) {
            cartListener.onCartChanged(this);
        }
    }

    /**
     * Adds a cart icon on the left and the total on the right of the given layout; tapping either
     * opens the cart screen. A second call adds another pair, and only the newest text view is
     * updated.
     */
    public void initToolbar(RelativeLayout relativeLayout) {
        int d3 = ViewHelper.scaleDPtoPixel(activity, 3);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentHelper.startActivity(CartFragment.class, activity);
            }
        };
        ImageView imageView = new ImageView(activity);
        // View.generateViewId exists from API 17; older devices use a fixed resource id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            imageView.setId(View.generateViewId());
        } else {
            imageView.setId(R.id.card_manager_imageview);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewHelper.scaleDPtoPixel(activity, 50),
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.setMargins(d3 * 2, d3, d3, d3);

        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        BitmapDrawable cartIcon = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.cart);
        imageView.setImageDrawable(cartIcon);
        imageView.setLayoutParams(layoutParams);
        imageView.setOnClickListener(onClickListener);
        relativeLayout.addView(imageView);

        toolbarTextView = new TextView(activity);
        RelativeLayout.LayoutParams layoutParamsTextView = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParamsTextView.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParamsTextView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParamsTextView.setMargins(d3, d3, d3 * 2, d3);
        toolbarTextView.setLayoutParams(layoutParamsTextView);

        toolbarTextView.setTypeface(null, Typeface.BOLD);
        toolbarTextView.setOnClickListener(onClickListener);
        relativeLayout.addView(toolbarTextView);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Color.parseColor throws IllegalArgumentException if the stored string is not a valid
        // color.
        if (preferences.getString("headerColor", null) != null) {
            relativeLayout.setBackgroundColor(Color.parseColor(preferences.getString("headerColor", null)));
        }
        if (preferences.getString("headerTextColor", null) != null) {
            int color = Color.parseColor(preferences.getString("headerTextColor", null));
            cartIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            toolbarTextView.setTextColor(color);
        }
        updateToolbarText();
    }

    private void updateToolbarText() {
        if (toolbarTextView != null) {
            double total = this.getTotal();
            // A total of 11.95 shows as "€ 11.95", with the separator taken from the default
            // locale.
            toolbarTextView.setText("€ " + String.format("%.2f", total));
        }
    }

    /**
     * Opens the returned payment URL in the browser screen. A reply without a URL does nothing.
     */
    public void pay() {
        RequestJsonAsyncTask task = new RequestJsonAsyncTask(new RequestDataHandler() {
            @Override
            public void update(Object data) {
                if (data != null) try {
                    JSONObject jsonObject = (JSONObject) data;

                    L.i("CartManager pay: " + jsonObject.toString(3));

                    String url = jsonObject.optString("url", null);
                    if (url != null) {
                        L.i("CartManager payment url: " + url);
                        FragmentHelper.startActivity(BrowserFragment.class, activity, url);
                    }
                } catch (Exception ex) {
                    L.e("CartManager.refresh", ex);
                }
            }
        }, activity, true, true, false);
        // Uses the order id at call time, which is 0 if none was ever set.
        task.setRequest("api/shop/pay/" + orderId);
        task.execute();
    }

    public interface CartListener {
        void onCartChanged(CartManager cartManager);
    }
}
