/*
 * Shows the user's wash card balance and card number, fetched again from the server each time the
 * fragment resumes. onCreateView keeps the two text views and the message view's original colours
 * in fields, and wires a login button and an optional purchase button. The purchase button's page
 * address comes from the "totalwashUrl" preference. updateData's reply handler later writes into
 * the kept views, so onCreateView must have run before it.
 */
package nl.jalsatia.social.custom.totalwash;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BasePortraitActivity;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TotalWashCardFragment extends Fragment {
	private static final int REQUEST_CONVERT = 1;

	private TextView amountTextView;
	private TextView messageTextView;
	private ColorStateList defaultTextColors;

	public TotalWashCardFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.totalwashcard_fragment_layout,
				container, false);

		amountTextView = (TextView) view.findViewById(R.id.textViewAmount);
		messageTextView = (TextView) view.findViewById(R.id.textViewMessage);
		// Captured once so every branch of the update handler can restore the layout's own text
		// colours.
		defaultTextColors = messageTextView.getTextColors();

		// Login
		Button loginButton = (Button)view.findViewById(R.id.buttonLogin);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = new Intent(getActivity(), BasePortraitActivity.class);
				intent.putExtra("activity", "login");
				startActivity(intent);
			}
		});

		// Purchase
		SharedPreferences preferences = PreferenceManager
		        .getDefaultSharedPreferences(getActivity());
		final String url = preferences.getString("totalwashUrl",
				null);
		final Button purchaseButton = (Button) view.findViewById(R.id.buttonPurchase);
		if (url != null) {
			purchaseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The suffix is appended without a slash, so the stored value must already end
					// with one to reach a page under it.
					String myUrl = url + "purchase.aspx";
					Intent myIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(myUrl));
					getActivity().startActivity(myIntent);
				}
			});
		} else {
			purchaseButton.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onResume() {
		// Running on every resume refreshes the balance, including after the activity started by
		// the login button returns.
		updateData();
		ThemeHelper.styleBackground(getActivity(), getView());
		super.onResume();
	}

	private void updateData() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		RequestJsonAsyncTask task = new RequestJsonAsyncTask(
				new RequestDataHandler() {
					@SuppressLint("NewApi")
					@Override
					public void update(Object data) {
						try {
							JSONObject jsonData = null;
							// A null reply and a reply without "amount" both reset the views to a
							// zero balance and an unknown card.
							if (data == null) {
								amountTextView.setText("U heeft € 0.00");
								messageTextView.setText("Waspas: Niet bekend");
								messageTextView.setTextColor(defaultTextColors);
								return;
							}
							jsonData = (JSONObject) data;
							L.d(jsonData);
							if (!jsonData.has("amount")) {
								amountTextView.setText("U heeft € 0.00");
								messageTextView.setText("Waspas: Niet bekend");
								messageTextView.setTextColor(defaultTextColors);
								return;
							}

							// The amount is in cents: 1250 becomes 12.5 and is shown as "U heeft €
							// 12.50"; the decimal separator follows the device's default locale,
							// so a Dutch locale gives 12,50.
							long amount = jsonData.getLong("amount");
							amountTextView.setText("U heeft € "
									+ String.format("%.02f", amount / 100.0));

							String card;
							// isNull is true both for a missing key and a JSON null, so either
							// case shows "Niet bekend".
							if (jsonData.isNull("card")) {
								card = "Niet bekend";
							} else {
								card = jsonData.getString("card");
							}

							messageTextView.setText("Waspas: " + card);
							messageTextView.setTextColor(defaultTextColors);
						} catch (JSONException e) {
							// A malformed field, such as a non-numeric amount, is only logged, and
							// the views keep what they showed before.
							L.e("Request washcard error", e);
						}
					}
				}, getActivity(), true, true);
		task.setRequest("servlet/api/totalwash?action=get");
		task.execute();
	}

}
