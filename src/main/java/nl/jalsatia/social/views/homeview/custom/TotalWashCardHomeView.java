/*
 * Builds a tappable home tile that shows the balance and number of the user's wash card, and opens
 * the washcard action when tapped. The constructor tints a fixed icon and text from the item's
 * JSON colours and starts one background request that carries no user parameter. Its handler
 * writes a balance line and a card line, or a not-known line when the answer or its amount is
 * missing. The context must be an AppCompatActivity, since the click handler casts to it.
 */
package nl.jalsatia.social.views.homeview.custom;

import android.annotation.SuppressLint;
import android.content.Context;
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
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestJsonAsyncTask;
import nl.jalsatia.social.views.homeview.HomeViewBaseLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TotalWashCard icon home view. Reads total wash card (WaspasNummer) from server and shows it in the
 * view
 *
 */
public class TotalWashCardHomeView extends HomeViewBaseLayout implements
		View.OnClickListener {

	private ImageView imageView;
	private TextView textView;

	/**
	 * The button colours follow the same rule as the loyalty view: empty means transparent, or black
	 * for the text, and an unparseable value makes Color.parseColor throw.
	 */
	public TotalWashCardHomeView(Context context, JSONObject jsonItem) {
		super(context);
		String btnColor = jsonItem.optString("btnColor", "").trim();
		String btnTextColor = jsonItem.optString("btnTextColor", "").trim();
		int intBtnColor = btnColor.length() == 0 ? Color.TRANSPARENT : Color
				.parseColor(btnColor);
		int intTextColor = btnTextColor.length() == 0 ? Color.BLACK
				: Color.parseColor(btnTextColor);

		View view = LayoutInflater.from(context).inflate(
				R.layout.home_view_image_text_item_vertical, this, true);

		imageView = (ImageView) view.findViewById(R.id.imageView);
		Drawable imageDrawble = getResources().getDrawable(R.drawable.washcard);
		imageDrawble.setColorFilter(intBtnColor, PorterDuff.Mode.SRC_ATOP);
		imageView.setImageDrawable(imageDrawble);
		textView = (TextView) view.findViewById(R.id.textView);
		textView.setTextColor(intTextColor);
		setOnClickListener(this);

		loadData();
	}

	private void loadData() {
		PreferenceManager.getDefaultSharedPreferences(getContext());
		RequestJsonAsyncTask requestTask = new RequestJsonAsyncTask(
				new RequestDataHandler() {
					@SuppressLint("NewApi")
					public void update(Object data) {
						try {
							if (data != null) {
								JSONObject jdata = (JSONObject) data;
								L.d(jdata);
								if (jdata.has("amount")) {
									// amount is in cents and is formatted with two decimals in the
									// default locale: 1234 becomes 12.34, or 12,34 under a Dutch
									// locale.
									long amount = jdata.getLong("amount");
									textView.setText("U heeft \u20AC " + String.format("%.02f", (double) amount / 100));
									// isNull is true both for a missing card and for a JSON null,
									// so either case shows "Niet bekend".
									String card = jdata.isNull("card")?"Niet bekend":jdata.getString("card");
									// Under the balance, which a setText here would replace.
									textView.append(
											"\nWaspas: " + card);

								} else {
									textView.setText("Waspas: Niet bekend");
								}

							} else {
								textView.setText("Waspas: Niet bekend");
							}

						} catch (JSONException e) {
							// A non-numeric amount makes getLong throw; it is only logged, and the
							// tile text is left as it was.
							L.e("Request washcard error", e);
						}

					}
				}, getContext(), true, true);
		requestTask
				.setRequest((new StringBuilder())
						.append("servlet/api/totalwash?action=get")
						.toString());
		// The answer is written by the handler above; until it runs, the text view holds nothing
		// set by this class.
		requestTask.execute(new String[0]);
	}

	@Override
	public void onClick(View v) {
		ActionHelper.performAction((AppCompatActivity) getContext(), "washcard");
	}

}
