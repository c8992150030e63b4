/*
 * Builds a tappable home tile that shows the user's loyalty point count and opens the loyalty
 * action when tapped. The constructor tints a fixed icon and text from the item's JSON colours,
 * then starts one background request. The request's handler adds the server amount to the total
 * kept locally by LoyaltyManager and writes the sentence into the text view. The tile must be
 * built with an AppCompatActivity as context, because the click handler casts to it.
 */
package nl.jalsatia.social.views.homeview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.ActionHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.loyalty.LoyaltyManager;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loyalty icon home view. Reads loyalty points from server and shows it in the
 * view
 *
 */
public class LoyaltyHomeView extends HomeViewBaseLayout implements
		View.OnClickListener {

	private ImageView imageView;
	private TextView textView;

	public LoyaltyHomeView(Context context, JSONObject jsonItem) {
		super(context);
		String btnColor = jsonItem.optString("btnColor", "").trim();
		String btnTextColor = jsonItem.optString("btnTextColor", "").trim();
		// An empty or missing colour falls back to transparent, or black for the text. Any other
		// value goes to Color.parseColor, which throws IllegalArgumentException on an unparseable
		// string, so a bad config value fails construction.
		int intBtnColor = btnColor.length() == 0 ? Color.TRANSPARENT : Color
				.parseColor(btnColor);
		int intTextColor = btnTextColor.length() == 0 ? Color.BLACK
				: Color.parseColor(btnTextColor);

		// With attachToRoot true the layout's views are added under this tile and inflate returns
		// the tile itself, so the lookups below search this tile.
		View view = LayoutInflater.from(context).inflate(
				R.layout.home_view_image_text_item_vertical, this, true);

		imageView = (ImageView) view.findViewById(R.id.imageView);
		Drawable imageDrawble = getResources().getDrawable(R.drawable.loyalty);
		// SRC_ATOP paints the colour only over the icon's opaque pixels, so the transparent
		// default leaves the icon drawn unchanged.
		imageDrawble.setColorFilter(intBtnColor, PorterDuff.Mode.SRC_ATOP);
		imageView.setImageDrawable(imageDrawble);
		textView = (TextView) view.findViewById(R.id.textView);
		textView.setTextColor(intTextColor);
		setOnClickListener(this);

		loadData();
	}

	private void loadData() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		RequestJsonAsyncTask requestTask = new RequestJsonAsyncTask(
				new RequestDataHandler() {
					@SuppressLint("NewApi")
					public void update(Object data) {
						try {
							long serverTotal = 0L;
							long localTotal = 0L;
							// Points from the server are added to the local total, so 120 on the
							// server and 30 kept locally shows "U heeft 150 punten"; with no
							// answer, or an answer without amount, only the local 30 is shown.
							if (data != null) {
								JSONObject jdata = (JSONObject) data;
								if (jdata.has("amount")) {
									serverTotal = jdata.getLong("amount");

									localTotal = LoyaltyManager.getInstance(
											getContext()).getLocalTotal();
									textView.setText("U heeft "
											+ (serverTotal + localTotal)
											+ " punten");
								} else {
									localTotal = LoyaltyManager.getInstance(
											getContext()).getLocalTotal();
									textView.setText("U heeft " + localTotal
											+ " punten");
								}

							} else {
								localTotal = LoyaltyManager.getInstance(
										getContext()).getLocalTotal();
								textView.setText("U heeft " + localTotal
										+ " punten");
							}

						} catch (JSONException e) {
							// A non-numeric amount makes getLong throw; it is only logged, and the
							// text keeps whatever it held before.
							L.e("Request loyalty error", e);
						}

					}
				}, getContext(), true, true);
		/*
		 * Load data from server. And check for local points
		 */
		requestTask
				.setRequest((new StringBuilder())
						.append("servlet/api/loyalty?action=get&gcmId=")
						.append(preferences.getString(
								"gcmRegistrationId", null))
						.toString());
		// The request carries the stored registration id as gcmId, and the text view stays empty
		// until the handler above runs.
		requestTask.execute(new String[0]);
	}

	@Override
	public void onClick(View v) {
		ActionHelper.performAction((AppCompatActivity) getContext(), "loyalty");
	}

}
