/*
 * Applies the look stored in default shared preferences to views: border shape and colour of list
 * item backgrounds, colours and banner of the toolbar or action bar, the status bar colour, and a
 * downloaded background image. Each public method reads the preferences at call time, so calling
 * it again after they change restyles the view. Images are fetched through RequestImageAsyncTask
 * with an anonymous RequestDataHandler whose update puts the bitmap into a view when the request
 * completes. The up-indicator lookup walks the decor view hierarchy by child positions when the
 * framework id is not found.
 */
package nl.jalsatia.social.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;

public class ThemeHelper
{

    /**
     * Styles the given view itself with position and length both 0; that view must have a
     * GradientDrawable background for anything to change.
     */
    public static void styleItem(View listItem)
    {
        styleListItemInsets(listItem, 0, 0);
    }

    /**
     * Reads the border style, with borderStyleOverride taking precedence over borderStyle, styles
     * the inner listitembackground view, and for compact style pads the row by 10dp. Top padding
     * goes only to position 0 and bottom padding only where position equals length; for example
     * position 0 with length 3 gets top and side padding but no bottom padding.
     */
    public static void styleListItem(View listItem, int position, int length)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(listItem.getContext());

        String borderStyle = preferences.getString("borderStyleOverride", null);

        if(borderStyle == null)
            borderStyle = preferences.getString("borderStyle", null);

        styleListItemInsets((ViewGroup)listItem.findViewById(R.id.listitembackground), position, length);

        if("compact".equals(borderStyle)) {

            int padding = ViewHelper.scaleDPtoPixel(listItem.getContext(), 10);
            listItem.setPadding(padding, (position == 0?padding:0) , padding, (position == length?padding:0) );
        }
    }

    /**
     * Changes the existing GradientDrawable in place and returns silently when the view is null or
     * has any other background type.
     */
    public static void styleListItemInsets(View listItemInsets, int position, int length)
    {
        if(listItemInsets == null || !(listItemInsets.getBackground() instanceof GradientDrawable))
            return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(listItemInsets.getContext());

        String borderStyle = preferences.getString("borderStyleOverride", null);

        if(borderStyle == null)
            borderStyle = preferences.getString("borderStyle", null);

        // Color.parseColor throws IllegalArgumentException for a stored string it cannot parse;
        // the default applies only when the key is absent.
        int borderColor = Color.parseColor(preferences.getString("borderColor", "#606060"));

        GradientDrawable drawable = (GradientDrawable)listItemInsets.getBackground();

        // rightangled gives square corners with a 2dp stroke, compact and none both give square
        // corners with a 1dp stroke, and any other value, null included, gives 12dp corners with a
        // 2dp stroke.
        if("rightangled".equals(borderStyle))
        {
            drawable.setCornerRadius(0);
            drawable.setStroke(ViewHelper.scaleDPtoPixel(listItemInsets.getContext(), 2), borderColor);
        }
        else if ("compact".equals(borderStyle)) {

            drawable.setCornerRadius(0);
            drawable.setStroke(ViewHelper.scaleDPtoPixel(listItemInsets.getContext(), 1), borderColor);

        }
        else if ("none".equals(borderStyle)) {
            drawable.setCornerRadius(0);
            drawable.setStroke(ViewHelper.scaleDPtoPixel(listItemInsets.getContext(), 1), borderColor);
        }
        else
        {
            drawable.setCornerRadius(ViewHelper.scaleDPtoPixel(listItemInsets.getContext(), 12));
            drawable.setStroke(ViewHelper.scaleDPtoPixel(listItemInsets.getContext(), 2), borderColor);
        }

    }

    private static int getActionBarHeight(Activity activity)
    {
        // getHeight is 0 until the image view has been laid out, and a layout without
        // actionBarImage throws NullPointerException here.
        return ((ImageView)activity.findViewById(R.id.actionBarImage)).getHeight();
    }

    // Finds the home/up indicator by walking the decor view hierarchy when no id is available.
    // This depends on the view layout of the Android version and may fail on others.

    public static ImageView getHomeAndUpIndicator(View decorView)
    {

        // getIdentifier returns 0 when the framework has no id named up, which sends the lookup to
        // the position-based paths.
        int id = Resources.getSystem().getIdentifier("up", "id", "android");

        if (id > 0)
        { // In case we hit in the proper "id" directly.

            // Still returns null when the id exists but no such view is in this decor hierarchy.
            return (ImageView) decorView.findViewById(id);

        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {

            // Used only on API levels 14 and 15, where the indicator sits under a different chain
            // of child positions than on later versions.
            return (ImageView) group(group(group(group(decorView, 0), 0), 0), 1).getChildAt(0);

        } else {
            // No id is available, so the indicator is reached by child positions.

            return (ImageView) group(group(group(group(group(decorView, 0), 1), 0), 0), 0).getChildAt(0);

        }
    }

    private static ViewGroup group(View item, int index)
    {
        // getChildAt gives null for an index that does not exist, so the next call in a chain
        // fails on it; a child that is not a ViewGroup throws ClassCastException.
        return (ViewGroup) ((ViewGroup) item).getChildAt(index);
    }

    /**
     * Takes one of two paths: when the activity's layout has a toolbar, the toolbar is themed
     * directly and the actionBar argument is not used; otherwise the given action bar gets a
     * custom view and the header content below.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void styleActionBar(final AppCompatActivity activity, ActionBar actionBar)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);

        if(toolbar != null)
        {
            // The title is emptied here and its display turned off further down, leaving the
            // banner image view and colours as the header content.
            toolbar.setTitle("");

            if(preferences.getInt("bannerId", 0) > 0)
            {
                // The banner loads asynchronously; any failure in the handler, such as a result
                // that is not a Bitmap or a missing toolbarImageView, is only logged.
                RequestImageAsyncTask requestImageAsyncTask = new RequestImageAsyncTask(new RequestDataHandler()
                {
                    public void update(Object object)
                    {
                        try
                        {
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), (Bitmap)object);
                            ((ImageView)activity.findViewById(R.id.toolbarImageView)).setImageDrawable(bitmapDrawable);
                        }
                        catch(Exception e)
                        {
                            L.e("Update banner", e);
                        }
                    }
                }, activity);
                requestImageAsyncTask.setRequest(preferences.getInt("bannerId", 0), 96);
                requestImageAsyncTask.execute();
            } 

            // With headerColor unset the toolbar is white, while the status bar calculation below
            // falls back to #555555.
            toolbar.setBackgroundColor(Color.parseColor(preferences.getString("headerColor", "#FFFFFF")));


            // Icons, title and subtitle take the header text colour, black by default.
            colorizeToolbar(toolbar, Color.parseColor(preferences.getString("headerTextColor", "#000000")), activity);


            final ActionBar supportActionBar = activity.getSupportActionBar();
            if(supportActionBar != null)
            {
                supportActionBar.setDisplayShowTitleEnabled(false);
            }

            int hColor = Color.parseColor(preferences.getString("headerColor", "#555555"));
            int hTextColor = Color.parseColor(preferences.getString("headerTextColor", "#000000"));


            // setStatusBarColor exists only from API 21, so older devices keep their default
            // status bar colour.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                Window window = activity.getWindow();

                float[] hColorHsv = new float[3];
                float[] hTextColorHsv = new float[3];

                Color.colorToHSV(hColor, hColorHsv);
                Color.colorToHSV(hTextColor, hTextColorHsv);


                // The status bar uses the darker of header and header text color, darkened a bit more.
                if(!(hColorHsv[2] > hTextColorHsv[2]))
                {
                    // Index 2 is the HSV value, so the darker of the two colours is used; for
                    // example header value 0.4 and text value 0.8 give 0.4 × 0.85 = 0.34. After
                    // this assignment both names refer to one array, so the scaling also changes
                    // hColorHsv.
                    hTextColorHsv = hColorHsv;
                }
                hTextColorHsv[2] = (float) (hTextColorHsv[2] * 0.85);

                window.setStatusBarColor(Color.HSVToColor(hTextColorHsv));
            }
        }
        else if(actionBar != null)
        {
            // The bar then shows only the inflated actionbar layout; actionBarImage and
            // actionBarText are looked up in the activity afterwards.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(
                    (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.actionbar, null),
                    new ActionBar.LayoutParams(
                            ActionBar.LayoutParams.MATCH_PARENT,
                            ActionBar.LayoutParams.MATCH_PARENT,
                            Gravity.CENTER));


            // The back icon is tinted with the header text colour and set both on the up view
            // found in the decor hierarchy and through setHomeAsUpIndicator.
            BitmapDrawable icon = (BitmapDrawable)activity.getResources().getDrawable(R.drawable.ic_tab_back);
            icon.setColorFilter(Color.parseColor(preferences.getString("headerTextColor", "#000000")), PorterDuff.Mode.SRC_ATOP);

            ImageView upView = getHomeAndUpIndicator(activity.getWindow().getDecorView());
            if(upView != null)
                upView.setImageDrawable(icon);

            actionBar.setHomeAsUpIndicator(icon);


            // Header content follows a priority: a banner image when bannerId is positive, else a
            // drawable resource stored under actiobarBackgroundResourceId, else the company name
            // in the header text colour when that colour is set.
            if(preferences.getInt("bannerId", 0) > 0)
            {
                RequestImageAsyncTask requestImageAsyncTask = new RequestImageAsyncTask(new RequestDataHandler()
                {
                    public void update(Object object)
                    {
                        try
                        {
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), (Bitmap)object);
                            ((ImageView) activity.findViewById(R.id.actionBarImage)).setImageDrawable(bitmapDrawable);
                        }
                        catch(Exception e)
                        {
                            L.e("Update banner", e);
                        }
                    }
                }, activity);
                requestImageAsyncTask.setRequest(preferences.getInt("bannerId", 0), 96);
                requestImageAsyncTask.execute();
            }
            else if(preferences.getInt("actiobarBackgroundResourceId", -1) > 0)
            {
                int bgId = preferences.getInt("actiobarBackgroundResourceId", -1);

                if(bgId > 0)
                    ((ImageView) activity.findViewById(R.id.actionBarImage)).setImageDrawable(activity.getResources().getDrawable(bgId));

            }
            else if(preferences.getString("headerTextColor", null) != null)
            {

                String name = preferences.getString("companyName", "");
                String color = preferences.getString("headerTextColor", null);

                TextView actionBarTextView = (TextView)activity.findViewById(R.id.actionBarText);
                actionBarTextView.setTextColor(Color.parseColor(color));
                actionBarTextView.setText(name);
            }

            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            // The bar background changes only when headerColor is stored; no default colour is
            // applied on this path.
            if(preferences.getString("headerColor", null) != null)
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(preferences.getString("headerColor", null))));

        }
    }

    /**
     * Any non-zero backgroundImageId, negative ones included, starts a download whose bitmap
     * becomes v's background on arrival; with id 0 the view is left as it is.
     */
    public static void styleBackground(final Context context, final View v)
    {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        int backgroundImageId = preferences.getInt("backgroundImageId", 0);
        if(backgroundImageId != 0)
        {

            RequestImageAsyncTask requestImageAsyncTask = new RequestImageAsyncTask(new RequestDataHandler()
            {
                public void update(Object object)
                {
                    if(v != null)
                    {
                        BitmapDrawable background = new BitmapDrawable(context.getResources(), (Bitmap) object);
                        v.setBackgroundDrawable(background);
                    }
                }
            }, context);
            requestImageAsyncTask.setRequest(backgroundImageId, 600);
            requestImageAsyncTask.execute();
        }

    }

    /**
     * Walks only the toolbar's direct children, tinting ImageButton drawables and, inside an
     * ActionMenuView, every non-null compound drawable of its ActionMenuItemView children; one
     * colour filter instance is shared by all of them.
     */
    private static void colorizeToolbar(Toolbar toolbarView, int toolbarIconsColor, Activity activity) {
        final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(toolbarIconsColor, PorterDuff.Mode.SRC_ATOP);

        for(int i = 0; i < toolbarView.getChildCount(); i++) {
            final View v = toolbarView.getChildAt(i);

            //Step 1 : Changing the color of back button (or open drawer button).
            if(v instanceof ImageButton) {
                //Action Bar back button
                ((ImageButton)v).getDrawable().setColorFilter(colorFilter);
            }

            if(v instanceof ActionMenuView) {
                for(int j = 0; j < ((ActionMenuView)v).getChildCount(); j++) {

                    //Step 2: Changing the color of any ActionMenuViews - icons that
                    //are not back button, nor text, nor overflow menu icon.
                    final View innerView = ((ActionMenuView)v).getChildAt(j);

                    if(innerView instanceof ActionMenuItemView) {
                        int drawablesCount = ((ActionMenuItemView)innerView).getCompoundDrawables().length;
                        for(int k = 0; k < drawablesCount; k++) {
                            if(((ActionMenuItemView)innerView).getCompoundDrawables()[k] != null) {
                                // k is copied to a final local for the Runnable; the drawable
                                // array is read again when the Runnable runs, so the drawable
                                // present at that moment is the one tinted.
                                final int finalK = k;

                                //The color filter is applied later through the view's message queue.
                                innerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ActionMenuItemView)innerView).getCompoundDrawables()[finalK].setColorFilter(colorFilter);
                                    }
                                });
                            }
                        }
                    }
                }
            }

            //Step 3: Changing the color of title and subtitle.
            toolbarView.setTitleTextColor(toolbarIconsColor);
            toolbarView.setSubtitleTextColor(toolbarIconsColor);

            setOverflowButtonColor(activity, colorFilter);
        }
    }


    private static void setOverflowButtonColor(final Activity activity, final PorterDuffColorFilter colorFilter) {
    }
}
