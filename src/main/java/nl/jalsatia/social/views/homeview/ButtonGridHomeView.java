/*
 * Builds a vertical home-screen block of icon buttons from a JSON object. Each of btn1Action to
 * btn3Action that is present adds a button with its btnNText label and a drawable named home_btnN,
 * with the icon tinted by btnColor. A new row starts only at i == 1 or when none exists yet, so
 * all buttons end up in the single ButtonRowHomeView created for the first present one.
 */
package nl.jalsatia.social.views.homeview;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import org.json.JSONObject;

public class ButtonGridHomeView extends HomeViewBaseLayout {

	public ButtonGridHomeView(Context context, JSONObject json) {
		super(context);
		setOrientation(VERTICAL);
		setPadding(0, 0, 0, 0);

		int buttonColor = 0, buttonTextColor = 0, buttonBackgroundColor = 0;
		
		String btnColor = json.optString("btnColor", "").trim();
		String btnTextColor = json.optString("btnTextColor", "").trim();
		String btnBackgroundColor = json.optString("btnBackgroundColor", "").trim();
		// An empty string gives 0 (transparent), or black for the text. Any other value must
		// parse, or Color.parseColor throws.
		buttonColor = (btnColor.length() == 0) ? 0 : Color.parseColor(btnColor);
		buttonTextColor = (btnTextColor.length() == 0) ? Color.BLACK : Color.parseColor(btnTextColor);
		buttonBackgroundColor = (btnBackgroundColor.length() == 0) ? 0 : Color.parseColor(btnBackgroundColor);
		
		ButtonRowHomeView currentButtonRow = null;
		for (int i = 1; i <= 3; i++) {
			String action = json.optString("btn" + i + "Action", null);
			// A missing action drops that button entirely, so the row holds only buttons that have
			// actions.
			if (action == null) continue;
			if ((i-1) % 3 == 0 || currentButtonRow == null) {
				// new row
				currentButtonRow = new ButtonRowHomeView(getContext());
				currentButtonRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				addView(currentButtonRow);
			}
			// getIdentifier returns 0 when no drawable of that name exists in the app package; the
			// row then cannot load the image and leaves that button out.
			int imageResourceId = getResources().getIdentifier("home_btn" + i, "drawable", getContext().getApplicationContext().getPackageName());
			currentButtonRow.addButton(json.optString("btn" + i + "Text"), json.optString("btn" + i + "Action"), imageResourceId, buttonColor, buttonTextColor);
		}
	
	}

}
