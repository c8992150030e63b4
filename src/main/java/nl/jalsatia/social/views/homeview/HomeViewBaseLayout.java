/*
 * Common base for home-screen blocks: a LinearLayout that fills the parent's width, takes its
 * padding from dimension resources, and can force its height to a fixed multiple of its width.
 * Subclasses add their content in their own constructors, and the HomeView lifecycle methods do
 * nothing here.
 */
package nl.jalsatia.social.views.homeview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import nl.jalsatia.social.R;

public abstract class HomeViewBaseLayout extends LinearLayout implements HomeView {
	/**
	 * Height divided by width; the default of 0 leaves measuring to LinearLayout.
	 */
	private double aspectRatio;

	public HomeViewBaseLayout(Context context) {
		super(context);
		
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		int paddingH = getResources().getDimensionPixelSize(R.dimen.home_view_margin_horizontal);
		int paddingV = getResources().getDimensionPixelSize(R.dimen.home_view_margin_vertical);
		setPadding(paddingH, paddingV, paddingH, paddingV);
	}

	@Override
	public void setAspectRatio(double ratio) {
		aspectRatio = ratio;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (aspectRatio == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// Set a fixed ratio
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			// For example, a width of 1080 and a ratio of 0.5 give an exact height of 540; any
			// fraction is truncated by the cast.
			int height = (int)(width * aspectRatio);
			// Both specs are EXACTLY, so children are laid out within the forced size whatever the
			// parent's own constraints.
			int newWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
		    int newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
			super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
		}		
	}

	@Override
	public void setBackground(Drawable background) {
		super.setBackground(background);
	}
	@Override
	public void setBackground(int color) {
		// The int overload sets a solid colour rather than a drawable.
		super.setBackgroundColor(color);
	}

	@Override
	public void pause() {
		// stub
	}

	@Override
	public void resume() {
		// stub
	}

	@Override
	public void stop() {
		// stub
	}
	
	
}
