/*
 * Shows the user's loyalty point total and last redemption, and for some companies offers a button
 * that opens a redeem dialog. On each resume it starts BeaconService, asks the server for the
 * point total through RequestJsonAsyncTask and restyles the view. The answer goes to jsonAdapter,
 * which adds LoyaltyManager's local, not-yet-sent total to the server amount. It then fills the
 * second line with either a Bluetooth or location warning or the last redemption. A result from
 * RedeemDialogFragment under REQUEST_REDEEM triggers a new request, so the total reflects the
 * redemption.
 */
package nl.jalsatia.social.loyalty;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import nl.jalsatia.social.R;
import nl.jalsatia.social.base.MessageDialogFragment;
import nl.jalsatia.social.bluetooth.BeaconService;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.main.FragmentBase;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show loyalty points
 */
public class LoyaltyFragment extends FragmentBase {
    private TextView amountTextView;
    private TextView lastRedeemTextView;
    /**
     * Text colours of the last-redeem line as inflated, kept so the line can return to them after
     * a red warning was shown in an earlier update.
     */
    private ColorStateList defaultTextColors;
    /**
     * Request code given to RedeemDialogFragment with this fragment as target; onActivityResult
     * reloads the points when a result carries it.
     */
    private static final int REQUEST_REDEEM=1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.loyalty_fragment_layout, container, false);

        amountTextView=(TextView)view.findViewById(R.id.textViewAmount);
        lastRedeemTextView=(TextView)view.findViewById(R.id.textViewLastRedeem);
        // Captured here, before any update can recolour the line red.
        defaultTextColors=lastRedeemTextView.getTextColors();

        // The exchange button is made visible and clickable only for the fixed company ids below;
        // for any other company it keeps the visibility the layout gives it and has no click
        // handler.
        int companyId=BranchManager.getInstance().getCompanyId();
        //Only companys which are allowed to use the redeem butten
        Button exchangeButton=(Button)view.findViewById(R.id.buttonExchange);
        if(companyId==15925
                || companyId==16818
                || companyId==18778
                || companyId==3845
                || companyId==6597
                || companyId==3906
                || companyId==12629
        ) {
            exchangeButton.setVisibility(View.VISIBLE);
            exchangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Registration is read on every click, so registering under the account button
                    // takes effect without rebuilding this view; unregistered users get a message
                    // instead of the redeem dialog.
                    boolean isRegistered=PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("loginRegistered",false);
                    if(!isRegistered){
                        new MessageDialogFragment("Niet geregistreerd","Het is niet mogelijk om te verzilveren.\nGraag eerst registreren onder de knop account.").show(getFragmentManager(),"NOT_REGISTERED");
                    } else {
                        RedeemDialogFragment fragment = new RedeemDialogFragment();
                        // With this fragment as target, a result delivered for REQUEST_REDEEM
                        // arrives in onActivityResult, which requests the totals again.
                        fragment.setTargetFragment(LoyaltyFragment.this, REQUEST_REDEEM);
                        fragment.show(getFragmentManager(), "REQUEST_REDEEM");
                    }
                }
            });
        }
        Button loginButton=(Button)view.findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
                // The extra named activity carries the value login for BasePortraitActivity to
                // read.
                intent.putExtra("activity","login");
                startActivity(intent);
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        // start service
        Intent intent = new Intent(getActivity(), BeaconService.class);
        // Runs on every resume; for a service that is already running, startService delivers
        // another start command instead of creating a second instance.
        getActivity().startService(intent);

        // The request only starts here; the views are filled later, when jsonAdapter receives the
        // answer.
        updateData();
        updateTheme();
        super.onResume();
    }

    @Override
    public void onBranchSelected(JSONObject addressJson){
        // A branch change only restyles the view; the point totals are not requested again.
        updateTheme();
    }

    private void updateTheme() {
        // Skipped when the view is not created yet or is already gone, because every styling step
        // below needs it.
        if (getView() != null) {
            ThemeHelper.styleBackground(getActivity(), getView());

            // Ids of child views to style with the branch theme; an id not found in this layout is
            // skipped.
            int[] ids = new int[]{
                    R.id.loyaltyLayout
            };

            for (int id : ids) {
                View item = getView().findViewById(id);
                if (item != null) {
                    ThemeHelper.styleItem(item);
                }
            }
        }
    }

    private void updateData() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The parsed response is handed to jsonAdapter.update.
        RequestJsonAsyncTask loyaltyTask = new RequestJsonAsyncTask(jsonAdapter, getActivity(), true, true);
        // The push registration id from preferences identifies the device; if none was ever
        // stored, string concatenation puts the text null into the query.
        loyaltyTask.setRequest("servlet/api/loyalty?action=get"
                        + "&gcmId=" + sharedPreferences.getString("gcmRegistrationId", null)
        );
        loyaltyTask.execute();
    }

    /**
     * Turns the loyalty response into the two text lines. The shown total is the server amount
     * plus the local total, or only the local total when there is no response or it lacks an
     * amount field.
     */
    private RequestDataHandler jsonAdapter = new RequestDataHandler() {
        @SuppressLint("NewApi")
        @Override
        public void update(Object data) {
            try {
                if (data != null) {
                    JSONObject json = (JSONObject) data;
                    if (json.has("amount")) {
                        long amount = json.getLong("amount");

                        // Points saved from beacons but still waiting in the local table are
                        // added, so they appear before the server has them; for example, a server
                        // amount of 120 and a local total of 15 show as 135 points.
                        long totalLocal = LoyaltyManager.getInstance(getActivity()).getLocalTotal();
                        amountTextView.setText("U heeft " + (amount + totalLocal) + " punten");

                        //Check bluetooth enabled
                        String warningMessage = null;
                        // Checks run in order and a later message overwrites an earlier one: a
                        // missing Bluetooth permission, a missing adapter or a switched-off
                        // adapter replaces the location warning, and the low energy check only
                        // runs when Bluetooth is usable.
                        try {
                            // BluetoothManager and Bluetooth low energy need API level 18, so
                            // older devices always get the version warning.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                                final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                                final PackageManager packageManager = getActivity().getPackageManager();

                                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                                    warningMessage = "U kunt niet automatisch sparen, \nLocatie opvragen is niet toegestaan";
                                }
                                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_DENIED
                                        || bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                                    warningMessage = "U kunt niet automatisch sparen, \nbluetooth is uitgeschakeld";
                                } else if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                                    warningMessage = "U kunt niet automatisch sparen, \nbluetooth ondersteund geen lage energiestand";
                                }
                            } else {
                                warningMessage = "U kunt niet automatisch sparen, \nandroid versie is lager dan 4.3";
                            }
                        } catch (Exception e2) {
                            // A failure in the checks is only logged; warningMessage keeps
                            // whatever was set before the failure, possibly null, in which case
                            // the redeem date is shown.
                            L.e("Loyalty bluetooth check", e2);
                        }

                        // A warning takes the place of the last-redeem line. The redeem date is
                        // shown only when every check passes, else the line stays empty.
                        if (warningMessage != null) {
                            lastRedeemTextView.setText(warningMessage);
                            lastRedeemTextView.setTextColor(Color.RED);
                        } else if (json.has("lastRedeemDate")) {
                            // Pattern gives day, short month name in the default locale, year and
                            // 24-hour time; lastRedeemDate is read as epoch milliseconds.
                            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd MMM yyyy HH:mm");
                            long redeemDate = json.getLong("lastRedeemDate");
                            Calendar redeemCalendar= Calendar.getInstance();
                            redeemCalendar.setTimeInMillis(redeemDate);
                            String redeemDateText=simpleDateFormat.format(redeemCalendar.getTime());
                            lastRedeemTextView.setText(("Verzilverd: "+json.getInt("lastRedeemAmount")+" punten op "+redeemDateText));
                            // Restores the inflated colours in case an earlier update had turned
                            // the line red.
                            lastRedeemTextView.setTextColor(defaultTextColors);
                        } else {
                            // Never redeemed: an earlier warning goes.
                            lastRedeemTextView.setText("");
                        }
                    } else {
                        // Without an amount field only the local total is shown, and the
                        // last-redeem line keeps its previous text and colour.
                        long totalLocal = LoyaltyManager.getInstance(getContext()).getLocalTotal();
                        amountTextView.setText("U heeft " + (totalLocal) + " punten");
                    }
                } else {
                    // A null response shows only the local total.
                    long totalLocal = LoyaltyManager.getInstance(getContext()).getLocalTotal();
                    amountTextView.setText("U heeft " + (totalLocal) + " punten");
                }
            } catch(JSONException e) {
                // A malformed field ends the update where it failed, so one line can be updated
                // and the other not.
                L.e("Request loyaty error", e);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Any result with this request code reloads, whatever resultCode says, so a cancelled
        // dialog also triggers a refresh.
        if(requestCode==REQUEST_REDEEM){
            updateData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
