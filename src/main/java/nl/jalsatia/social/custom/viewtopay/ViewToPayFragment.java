/*
 * Builds the pay tab in code: a centred vertical column with a hint text and a button that opens
 * the scanner activity by the name "scanner" through FragmentHelper.
 */
package nl.jalsatia.social.custom.viewtopay;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.main.FragmentHelper;

/**
 * The ViewToPay tab: pay by scanning the code that the shop shows. Its button opens the scanner.
 */
public class ViewToPayFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Ten dp at density 2.0 would become 40 px here, since the padding is 20 dp on each side.
		int padding = ViewHelper.scaleDPtoPixel(getActivity(), 20);
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);

		TextView textView = new TextView(getActivity());
		textView.setGravity(Gravity.CENTER);
		textView.setText("Scan de code bij de kassa om te betalen.");
		layout.addView(textView);

		Button button = new Button(getActivity());
		button.setText("Scannen");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scanner screen is opened by name; FragmentHelper resolves that name to a
				// screen.
				FragmentHelper.startActivity("scanner", getActivity());
			}
		});
		layout.addView(button);
		return layout;
	}
}
