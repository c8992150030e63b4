/*
 * Shows the shopping cart as a list whose rows are rebuilt from the shared CartManager each time
 * that manager reports a change. fetchData registers a listener that passes the manager to the
 * inner adapter's update method. That method lays out a header row, one row per item that is not
 * flagged deleted, a shipping row, a total footer, and one or two button rows. The row buttons and
 * the shipping spinner call back into CartManager, which then notifies the listener, so the list
 * is always redrawn from manager state rather than patched locally. onItemClick tells the button
 * rows apart by their metadata flags, and the login screen reports back through onActivityResult.
 */
package nl.jalsatia.social.fragments.shop;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.fragments.login.LoginFragment;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.ThemeHelper;

public class CartFragment extends ListFragmentBase {

    /**
     * Request code that onActivityResult matches to know the login screen has returned.
     */
    private static final int REQUEST_ACCOUNT = 1;

    /**
     * The listener currently registered with the manager. It is kept so it can be removed on the
     * next fetch and in onDestroyView; otherwise the shared manager would keep calling it after
     * this view is gone.
     */
    private CartManager.CartListener cartListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_cart_item));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void fetchData() {
        try {
            // One listener per screen: the one of an earlier fetch goes first.
            CartManager.getInstance(getActivity()).removeCartListener(cartListener);
            // addCartListener calls onCartChanged at once, so the list is filled right here from
            // the current cart without waiting for a change.
            CartManager.getInstance(getActivity()).addCartListener(cartListener = new CartManager.CartListener() {
                @Override
                public void onCartChanged(CartManager manager) {
                    // Every change notice rebuilds all rows from the manager.
                    jsonAdapter.update(manager);
                }
            });
        } catch (Exception ex) {
            L.e("CartFragment.fetchData", ex);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view goes, so later cart changes no longer reach this adapter.
        CartManager.getInstance(getActivity()).removeCartListener(cartListener);
        super.onDestroyView();
    }

    /**
     * Turns a CartManager into a flat list of ViewData rows, each carrying its own layout id, and
     * wires the row controls each time a row is bound.
     */
    public class JSONAdapter extends DataViewAdapter {

        public JSONAdapter(Activity activity, int resource) {
            super(activity, resource);
        }

        @Override
        public void update(Object data) {
            final CartManager manager = (CartManager) data;
            // Rows are cleared and rebuilt from scratch. With a null manager the list ends up
            // empty, but the refresh is still finished and the list redrawn.
            items.clear();
            // If an exception is thrown partway, only the rows added before it remain, because the
            // catch only logs.
            if (manager != null) try {
                {
                    ViewData item = new ViewData();
                    item.setLayoutId(R.layout.listitem_cart_header);
                    item.getViewData().put(R.id.TextView, "Winkelmandje");
                    items.add(item);
                }
                {
                    OrderItem[] products = manager.getItems();
                    for (OrderItem product : products) {
                        ViewData item = new ViewData();
                        // The increase and decrease buttons in getView pass this item id to the
                        // manager.
                        item.setId(product.getItemId());
                        item.getViewData().put(R.id.TextViewAmount, product.getAmount() + "x");
                        item.getViewData().put(R.id.TextViewName, product.getName());
                        // String.format without a locale uses the device's default locale, so the
                        // decimal separator follows the device settings.
                        item.getViewData().put(R.id.TextViewTotal, String.format("€ %.2f", product.getPrice()));
                        items.add(item);
                    }
                }
                {
                    ViewData item = new ViewData();
                    item.setLayoutId(R.layout.listitem_cart_shipping);
                    items.add(item);
                }
                {
                    ViewData item = new ViewData();
                    item.setLayoutId(R.layout.listitem_cart_footer);
                    // The footer total comes from CartManager.getTotal, which also adds the price
                    // of the selected shipping.
                    item.getViewData().put(R.id.TextViewTotal, String.format("€ %.2f", manager.getTotal()));
                    items.add(item);
                }
                {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    // CartManager checks this same flag before syncing with the server, and here
                    // it decides which buttons appear.
                    boolean registered = preferences.getBoolean("loginRegistered", false);

                    {
                        ViewData item = new ViewData();
                        item.setLayoutId(R.layout.listitem_button);
                        // onItemClick identifies this row by a metadata flag rather than by
                        // position, because positions shift with the number of items.
                        item.setMetaData("account", true);
                        item.getViewData().put(R.id.TextView, registered ? "Account" : "Inloggen");
                        items.add(item);
                    }

                    // The ordering button is offered only to registered users, the same condition
                    // under which CartManager pushes the cart to the server.
                    if (registered) {
                        ViewData item = new ViewData();
                        item.setLayoutId(R.layout.listitem_button);
                        item.setMetaData("pay", true);
                        Drawable icon = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.ic_button_upload));
                        item.getViewData().put(R.id.ImageView, icon);
                        item.getViewData().put(R.id.TextView, "Bestellen");
                        items.add(item);
                    }
                }
            } catch (Exception ex) {
                L.e("JSONAdapter.update", ex);
            }
            // This runs outside the try, so the refresh state ends even when building the rows
            // failed.
            CartFragment.this.refreshFinished();
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view != null) {
                ThemeHelper.styleListItem(view, position, items.size());
                // Captured as final so the click handlers act on this row's item id; the handlers
                // are set again each time a recycled view is bound.
                final ViewData viewData = items.get(position);

                final ImageButton increase = (ImageButton) view.findViewById(R.id.ButtonIncrease);
                if (increase != null) {
                    increase.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The manager notifies its listeners after the change, which rebuilds
                            // the whole list, so no local row update is needed.
                            CartManager.getInstance(activity).increase(viewData.getId());
                        }
                    });
                }

                final ImageButton decrease = (ImageButton) view.findViewById(R.id.ButtonDecrease);
                if (decrease != null) {
                    decrease.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // In the manager, lowering an amount to zero or below removes the
                            // item.
                            CartManager.getInstance(activity).decrease(viewData.getId());
                        }
                    });
                }

                final Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
                if (spinner != null) {
                    // Each bind gets a fresh adapter built from a snapshot of the shipping options
                    // at that moment.
                    final Shipping[] shippings = CartManager.getInstance(activity).getShippings();
                    ArrayAdapter<Shipping> adapter = new ArrayAdapter<Shipping>(CartFragment.this.getActivity(), android.R.layout.simple_spinner_item, shippings);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    // setSelectedShipping ignores an option whose id is already selected, so
                    // restoring the stored choice below does not cause another change notice or
                    // server update.
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                            Shipping item = (Shipping) parent.getSelectedItem();
                            CartManager.getInstance(CartFragment.this.getActivity()).setSelectedShipping(item);
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    Shipping selected = CartManager.getInstance(CartFragment.this.getActivity()).getSelectedShipping();
                    // Matches by id rather than by object, because refresh refills the manager's
                    // list with new Shipping objects. With no stored selection, the spinner stays
                    // on its first entry.
                    if (selected != null) for (int i = 0; i < shippings.length; i++) {
                        if (shippings[i].getId() == selected.getId()) {
                            spinner.setSelection(i);
                            break;
                        }
                    }
                }
            }
            return view;
        }
    }

    @Override
    public void onItemClick(int position, ViewData item) {
        // Pay is checked first. update never sets both flags on the same row.
        if (Boolean.TRUE.equals(item.getMetaData("pay"))) {
            CartManager.getInstance(getActivity()).pay();
        } else if (Boolean.TRUE.equals(item.getMetaData("account"))) {
            // The result comes back in onActivityResult with REQUEST_ACCOUNT.
            FragmentHelper.startActivityForResult(LoginFragment.class, getActivity(), REQUEST_ACCOUNT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result is handled; a cancelled login changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ACCOUNT) {
                try {
                    // loginChanged re-reads the registered flag, pushes the cart to the server if
                    // the user is now registered, and notifies listeners. The resulting rebuild
                    // shows the buttons for the new login state.
                    CartManager.getInstance(getActivity()).loginChanged();
                } catch (Exception ex) {
                    L.e("AccountFragment.onActivityResult", ex);
                }
            }
        }
    }
}
