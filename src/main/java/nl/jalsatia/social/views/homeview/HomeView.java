package nl.jalsatia.social.views.homeview;

import android.graphics.drawable.Drawable;

/**
 * A tile on the home screen. Implementations are Views; the home screen forwards its pause and
 * resume to them and stops them before it rebuilds its tiles.
 */
public interface HomeView {

	void pause();

	void resume();

	void stop();

	void setBackground(int color);

	void setBackground(Drawable background);

	/**
	 * Height over width; 0 means the view measures itself.
	 */
	void setAspectRatio(double ratio);
}
