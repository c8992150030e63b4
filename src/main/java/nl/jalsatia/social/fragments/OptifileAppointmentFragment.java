/*
 * Shows a customer-portal login page in a WebView, but only when the "optifileCustomerNumber"
 * preference is positive. Otherwise the inflated layout is returned untouched, with its progress
 * bar still visible. The page is local HTML whose iframe loads the portal from a host named by the
 * customer number and, once loaded, fills the customer ID field with the stored "customernumber".
 * When the fragment is recreated, the WebView state saved in onSaveInstanceState is restored
 * instead of building the page again.
 */
package nl.jalsatia.social.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import nl.jalsatia.social.R;

public class OptifileAppointmentFragment extends Fragment {
	private WebView webView;

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.appointment_fragment_layout, null);
		SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getActivity());
		setHasOptionsMenu(true);

		// A missing value reads as 0, which skips the whole WebView setup.
		int customerNumber = config.getInt("optifileCustomerNumber", 0);
		String referer = config.getString("referer", null);

		if (customerNumber > 0) {
			ProgressBar pgbLoading = (ProgressBar) rootView.findViewById(R.id.ProgressBar);
			pgbLoading.setVisibility(View.INVISIBLE);

			webView = (WebView) rootView.findViewById(R.id.webView);

			webView.getSettings().setSaveFormData(true);
			webView.getSettings().setJavaScriptEnabled(true);

			if (config.getInt("companyId", 0) == 38) {
				webView.setBackgroundColor(Color.rgb(0x8A, 0x00, 0x00)); // #8A0000
			}

			// Restoring saved state keeps the page and form contents after the fragment is
			// recreated, without loading the login page again.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);

			} else {
				// Load the customer portal login page in an iframe and prefill the customer id
				String url = "https://" + customerNumber + ".optifile.net/CustomerPortal/CustomerLogin.aspx";
				long subscriberId = config.getLong("customernumber", 0);

				webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.0; Nexus 5 Build/LRX21O) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.93 Mobile Safari/537.36");

				// Extra CSS is placed after the default rules so it can override them; it is empty
				// when the preference is unset.
				String webtabCss = config.getString("webtabCss", "");
				// The referer preference serves as the base URL, and init runs in the outer page
				// each time the iframe finishes loading.
				webView.loadDataWithBaseURL(referer, "" + //
				"<head><style>" + //
				"\thtml, body, iframe { height: 100%; width: 100%; margin: 0px; }  iframe { padding: 5px; } " + //
				webtabCss + //
				"</style><script>" + //
				"\tfunction init() {  \tdocument.getElementById('MainContent_CustomerID').value = '" + subscriberId + "'; \t}" + //
				"</script></head><body><iframe onload='init()' " + //
				"\t\tframeborder='0' scrolling='no' seamless " + //
				"\t\tsrc='" + url + "'></iframe>" + //
				"</body>", null, "UTF-8", null);
			}
		}

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

		// webView is only assigned when a customer number is set, so in any other case no page
		// state is saved.
		if (webView != null) {
			webView.saveState(outState);
		}
		super.onSaveInstanceState(outState);
	}
}
