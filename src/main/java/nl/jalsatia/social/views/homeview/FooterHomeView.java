/*
 * Shows the home screen's footer: a banner image loaded in the background and, when more than one
 * branch exists, a line naming the current branch. The banner id comes from shared preferences and
 * is requested at size 96. The image arrives later through the RequestDataHandler callback and is
 * set on the inflated ImageView. Tapping anywhere on the footer runs the "branch" action, which
 * needs the context to be an AppCompatActivity.
 */
package nl.jalsatia.social.views.homeview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.ActionHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;

import org.json.JSONObject;

public class FooterHomeView extends HomeViewBaseLayout implements View.OnClickListener {

	private ImageView imageView;
	private TextView textView;

	public FooterHomeView(Context context, JSONObject json) {
		super(context);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		int buttonTextColor = 0, buttonBackgroundColor = 0;
		String btnTextColor = json.optString("btnTextColor", "").trim();
		String btnBackgroundColor = json.optString("btnBackgroundColor", "").trim();
		// An empty string gives 0 (transparent), or black for the text. A malformed colour makes
		// Color.parseColor throw.
		buttonTextColor = (btnTextColor.length() == 0) ? Color.BLACK : Color.parseColor(btnTextColor);
		buttonBackgroundColor = (btnBackgroundColor.length() == 0) ? 0 : Color.parseColor(btnBackgroundColor);
		
		// Inflating with attachToRoot true returns this layout itself, so the lookups below search
		// its new children.
		View item = LayoutInflater.from(context).inflate(R.layout.home_view_footer, this, true);
		textView = (TextView)item.findViewById(R.id.textView);
		textView.setTextColor(buttonTextColor);
		// With a single branch, the text keeps whatever the layout defines.
		if (BranchManager.getInstance().getBranchCount() > 1) {
			textView.setText("U bent aangemeld bij " + BranchManager.getInstance().getBranchName());
		}
		imageView = (ImageView)item.findViewById(R.id.imageView);
		RequestImageAsyncTask task = new RequestImageAsyncTask(new RequestDataHandler() {
			@Override
			public void update(Object data) {
				// A result that is not a Bitmap throws here and is only logged, so the footer
				// keeps its earlier image.
				try {
					BitmapDrawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), (Bitmap)data);
					imageView.setImageDrawable(bitmapDrawable);
				} catch(Exception e) {
					L.e("Update footer image", e);
					
				}
				
			}
		}, getContext());
		// A missing preference requests banner id 0.
		int bannerId = pref.getInt("bannerId", 0);
		task.setRequest(bannerId, 96);
		task.execute();
		
		// The whole footer is the click target, not just the image or text.
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		ActionHelper.performAction((AppCompatActivity)getContext(), "branch");
	}
	
}
