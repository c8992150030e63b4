/*
 * Lays out a horizontal row of tappable text-and-icon buttons that share the width equally. Each
 * addButton call stores a ButtonInfo and rebuilds every child view from the list, so the weights
 * stay at 1/n as buttons are added. A tap hands the button's action string to ActionHelper with
 * the context cast to AppCompatActivity, so the row must be created with such a context.
 */
package nl.jalsatia.social.views.homeview;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.ActionHelper;
import nl.jalsatia.social.helper.L;

public class ButtonRowHomeView extends HomeViewBaseLayout implements HomeView {
	/**
	 * The child views are regenerated from this list on every change.
	 */
	private ArrayList<ButtonInfo> buttons;
	
	public class ButtonInfo {
		public String text;
		public String action;
		public int imageResourceId; 
		public int imageColor;
		public int textColor;
	}
	
	public ButtonRowHomeView(Context context) {
		super(context);
		
		buttons = new ArrayList<ButtonInfo>();
		
		setOrientation(HORIZONTAL);
	}

	public void addButton(String text, String action, int imageResourceId, int imageColor, int textColor) {
		ButtonInfo button = new ButtonInfo();
		button.text = text;
		button.action = action;
		button.imageResourceId = imageResourceId;
		button.imageColor = imageColor;
		button.textColor = textColor;
		buttons.add(button);
		
		updateButtons();
	}
	
	private void updateButtons() {
		// Clears the earlier views so rebuilding does not duplicate buttons.
		removeAllViews();
		// Three buttons get a weight of 0.333 each; the list is never empty here because
		// updateButtons runs only after an add.
		float weight = 1.0f / buttons.size();
		for (final ButtonInfo buttonInfo : buttons) {
			try {
				TextView button = new TextView(getContext());
				button.setText(buttonInfo.text);
				button.setTextColor(buttonInfo.textColor);
				Drawable img = getResources().getDrawable(buttonInfo.imageResourceId);
				// SRC_ATOP tints the icon's visible pixels with imageColor; a colour of 0 is fully
				// transparent and leaves the icon unchanged.
				img.setColorFilter(buttonInfo.imageColor, PorterDuff.Mode.SRC_ATOP);
				int imageSize = getContext().getResources().getDimensionPixelSize(R.dimen.home_view_image_size);
				img.setBounds(0, 0, imageSize, imageSize);
				// The icon is placed above the text.
				button.setCompoundDrawables(null, img, null, null);
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.home_view_text_size_large));
				button.setGravity(Gravity.CENTER);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ActionHelper.performAction((AppCompatActivity)getContext(), buttonInfo.action);						
					}
				});
				button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, weight));
				addView(button);
			} catch(Exception e) {
				L.e(e);
			}
		}
	}
}
