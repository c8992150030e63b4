/*
 * Shows web pages in a WebView inside a fragment with JavaScript, DOM storage and wide viewport
 * enabled. The URL to load comes from setUrl or, failing that, from the host activity intent's
 * "id" extra, and a saved WebView state takes precedence over both. A WebViewClient keeps every
 * navigation inside the view, hides the progress bar when a page finishes after a real start, and
 * injects CSS from the "webtabCss" preference. The options menu adds a back button tinted with the
 * "headerTextColor" preference.
 */
package nl.jalsatia.social.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.Locale;

import nl.jalsatia.social.R;

public class BrowserFragment extends Fragment {

    /**
     * Null until onCreateView inflates the layout; setUrl and onSaveInstanceState check for that.
     */
    private WebView webView;
    private String url;

    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without the INTERNET permission no view is created and the fragment shows nothing.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        View view = inflater.inflate(R.layout.browser_fragment_layout, null);
        setHasOptionsMenu(true);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        final ProgressBar pb = (ProgressBar)view.findViewById(R.id.ProgressBar);
        pb.setVisibility(View.VISIBLE);

        webView = (WebView) view.findViewById(R.id.webView);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);

        if (savedInstanceState != null) {
            // A restored state brings back the page history, so no URL is loaded in this case.
            webView.restoreState(savedInstanceState);
        }
        else {

            // Load requested page
            Intent intent = getActivity().getIntent();
            // A URL given through setUrl before the view existed wins over the intent extra.
            if (url == null) {
                url = intent.getStringExtra("id");
            }
            // isNetworkUrl accepts only http and https URLs, so a null or other value loads
            // nothing.
            if (URLUtil.isNetworkUrl(url)) {
                webView.loadUrl(url);
            }
        }

        webView.setWebViewClient(new WebViewClient() {

            private final int PAGE_STARTED = 1;
            private final int PAGE_REDIRECTED = 2;
            // Tracks whether the latest event was a page start or a redirect, so onPageFinished
            // can tell them apart.
            private int webViewPreviousState;

            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webViewPreviousState = PAGE_REDIRECTED;
                // Loading the URL in this same view and returning true keeps links from opening in
                // an external browser.
                view.loadUrl(url);
                return true;
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webViewPreviousState = PAGE_STARTED;
                super.onPageStarted(view, url, favicon);
            }

            @Override public void onPageFinished(WebView view, String url) {
                // A finish reported after a redirect leaves the progress bar as it is; only a
                // finish after a real page start hides it.
                if (webViewPreviousState == PAGE_STARTED) {
                    pb.setVisibility(View.INVISIBLE);
                }
                // Custom CSS is injected on every page except those whose URL contains "pay.nl".
                // Backslashes and single quotes are escaped and line breaks become spaces, because
                // the CSS sits inside a single-quoted JavaScript string, which cannot span lines.
                if (url != null && url.toLowerCase(Locale.getDefault()).indexOf("pay.nl") == -1) {
                    String customCss = "var styleNode = document.createElement('style'); styleNode.id = 'webViewCustomCss'; styleNode.type = 'text/css'; styleNode.innerHTML = ' " + settings.getString("webtabCss", "").replace("\\", "\\\\").replace("'", "\\'").replace('\r', ' ').replace('\n', ' ') + " '; document.getElementsByTagName('head')[0].appendChild(styleNode);";
                    view.loadUrl("javascript:" + customCss);
                }
                super.onPageFinished(view, url);
            }
        });

        return view;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        BitmapDrawable icon;

        icon = (BitmapDrawable)getResources().getDrawable(R.drawable.navigation_back);
        // Color.parseColor throws IllegalArgumentException if the stored color is not a valid
        // color string.
        icon.setColorFilter(Color.parseColor(settings.getString("headerTextColor", "#000000")), PorterDuff.Mode.SRC_ATOP);
        // Item id 2 is the one onOptionsItemSelected maps to goBack.
        menu.add(0, 2, 0, "Vorige").setIcon(icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Navigation
            case 2:
                webView.goBack();
                return true;

        }

        // Item id 3 moves the WebView forward in its history.
        if (item.getItemId() == 3) {
            webView.goForward();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onSaveInstanceState (Bundle outState) {
        outState.putString(
                "WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");
        if (webView != null) {
            // The guard covers the case where onCreateView returned early and no WebView exists.
            webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Stores the URL for a later onCreateView, or loads it at once when the view exists; this
     * direct load skips the network-URL check that onCreateView applies.
     */
    public void setUrl(String url) {
        this.url = url;
        if(webView != null) {
            webView.loadUrl(url);
        }
    }
}
