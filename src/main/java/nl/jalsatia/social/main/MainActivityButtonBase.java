/*
 * Builds a home screen of up to nine buttons. onCreate picks a list or grid layout from the
 * published "homeStyle", sets up each button from the published JSON and tags it with its action,
 * so that one shared click listener can dispatch every button. When a branch is selected,
 * onBranchSelected updates button titles, may load a background image, and requests the branch's
 * home media list. update receives that list into mediaIdList and starts a Timer whose task calls
 * nextPhoto every three seconds to fetch the next image and cross-fade it into the header.
 * startTimer, stopTimer, nextPhoto and update are synchronized on the activity, so mediaIdList,
 * photoIndex and timerTask are shared under one lock, and onResume and onPause start and stop the
 * rotation.
 */
package nl.jalsatia.social.main;

import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.helper.ActionHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;
import nl.jalsatia.social.network.RequestJsonAsyncTask;
import nl.jalsatia.social.radio.RadioStreamManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RequestDataHandler so that the media-list request made in onBranchSelected delivers
 * its JSON response to update on this activity.
 */
public class MainActivityButtonBase extends MainActivitySuperBase implements RequestDataHandler {

    /**
     * Media ids of the home header images, in response order. update rewrites the list and
     * nextPhoto reads it on the Timer thread, both while holding the activity lock.
     */
    private List<Integer> mediaIdList = new ArrayList<>();
    private LinearLayout buttonLayout;
    private ImageView imageView;
    /**
     * Index in mediaIdList of the next image to request. nextPhoto resets it to 0 once it reaches
     * the list size.
     */
    private int photoIndex;
    /**
     * Set to false when the published JSON gives a button background color, so that
     * onBranchSelected does not cover that color with the branch background image.
     */
    private boolean loadBackgroundImage = true;

    /**
     * Builds the views, the buttons and the Timer, then calls super.onCreate as its last step, so
     * the superclass runs with this screen already built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The navigation drawer layout goes in first, because its mainContent container receives
        // the home layout inflated below.
        setContentView(R.layout.activity_main_navigation_drawer);
        String homeStyle = PublishInfoManager.getInstance(this).getString("homeStyle");
        // Only "buttonList" selects the list layout. Any other value, including "buttons6" and
        // "buttons9", selects the grid layout.
        int layoutId = homeStyle.equals("buttonList") ? R.layout.activity_main_buttons_list : R.layout.activity_main_buttons;
        // Passing mainContent as the root attaches the inflated home layout to that container.
        getLayoutInflater().inflate(layoutId, (ViewGroup) findViewById(R.id.mainContent));
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // getClass() gives the runtime class, so a subclass stores its own name under "mainclass"
        // rather than this class's name. commit writes synchronously.
        editor.putString("mainclass", getClass().getName());
        editor.commit();

        View.OnClickListener listener;

        // One listener serves all nine buttons. It dispatches on the TAG_BUTTON_ACTION tag: a
        // String tag comes from a published btnNAction value, an Integer tag is a ButtonActions
        // code, and a view with no tag falls back to a fixed mapping by view id.
        listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final Object actionObject = view.getTag(R.string.TAG_BUTTON_ACTION);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivityButtonBase.this.getApplicationContext());
                boolean handled = false;

                // For a String action, some company ids from BranchManager claim particular
                // buttons by view id. For any other button or company, handled stays false and the
                // tag's own action runs below.
                if (actionObject instanceof String) {
                    switch (BranchManager.getInstance().getCompanyId()) {

                        case 9139: // top50
                            if (view.getId() == R.id.textViewLeftRow1) {
                                ActionHelper.performAction(MainActivityButtonBase.this, "top50", "top50");
                                handled = true;
                            } else if (view.getId() == R.id.textViewRightRow1) {
                                ActionHelper.performAction(MainActivityButtonBase.this, "top50", "top50_albums");
                                handled = true;
                            } else if (view.getId() == R.id.textViewLeftRow2) {
                                ActionHelper.performAction(MainActivityButtonBase.this, "top50", "top50_verwacht");
                                handled = true;
                            } else if (view.getId() == R.id.textViewRightRow2) {
                                ActionHelper.performAction(MainActivityButtonBase.this, "top50", "top50_albums_verwacht");
                                handled = true;
                            }
                            break;

                        case 68:
                            if (view.getId() == R.id.textViewLeftRow2) {
                                ActionHelper.performAction(MainActivityButtonBase.this, "streetView", "GhMfD5sWiasAAAQIL76Hkw, 270, 0");
                                handled = true;
                            }
                            break;

                        // The toast appears for both stream buttons. Its text is chosen before
                        // playPause runs, so while a stream is playing it reads "Stopping stream".
                        case 21440:
                            if (view.getId() == R.id.textViewLeftRow1 || view.getId() == R.id.textViewMiddleRow1) {
                                Toast.makeText(MainActivityButtonBase.this,
                                        RadioStreamManager.getInstance().isPlaying() ? "Stopping stream" : "Starting stream",
                                        Toast.LENGTH_SHORT).show();
                            }
                            if (view.getId() == R.id.textViewLeftRow1) {
                                RadioStreamManager.getInstance().playPause("http://radio-stream.example:8344", "http://radio-stream.example:8344");
                                handled = true;
                            } else if (view.getId() == R.id.textViewMiddleRow1) {
                                RadioStreamManager.getInstance().playPause("http://radio-stream.example:8338", "http://radio-stream.example:8338");
                                handled = true;
                            }
                            break;

                        case 18591:
                            if (view.getId() == R.id.textViewMiddleRow1) {
                                Toast.makeText(MainActivityButtonBase.this,
                                        RadioStreamManager.getInstance().isPlaying() ? "Stopping stream" : "Starting stream",
                                        Toast.LENGTH_SHORT).show();

                                RadioStreamManager.getInstance().playPause("http://mediaserv33.live-streams.nl:8053/stream", "http://mediaserv33.live-streams.nl:8053/stream");

                                handled = true;
                            }
                            break;

                        default:
                            break;
                    }
                    // Runs the tag's published action only when no company case above has claimed
                    // the click.
                    if (!handled) {
                        ActionHelper.performAction(MainActivityButtonBase.this, (String) actionObject);
                    }
                } else if (actionObject instanceof Integer) {
                    Integer action = (Integer) actionObject;
                    if (action != null) {
                        // A code that matches no case falls out of the switch, and the click does
                        // nothing.
                        switch (action) {
                            case ButtonActions.NEWS:
                                FragmentHelper.startActivityWithType("informationlist", MainActivityButtonBase.this, "news");
                                break;

                            case ButtonActions.CONTACT:
                                FragmentHelper.startActivity("contact", MainActivityButtonBase.this);
                                break;

                            case ButtonActions.INFO:
                                FragmentHelper.startActivityWithType("informationlist", MainActivityButtonBase.this, "information");
                                break;

                            case ButtonActions.CATALOG:
                                FragmentHelper.startActivity("catalog", MainActivityButtonBase.this);
                                break;

                            case ButtonActions.QUESTION:
                                FragmentHelper.startActivity("questionlist", MainActivityButtonBase.this);
                                break;

                            case ButtonActions.LOYALTY:
                                FragmentHelper.startActivity("loyalty", MainActivityButtonBase.this);
                                break;

                            case ButtonActions.BRANCH:
                                BranchManager.getInstance().showBranchSelectDialog();
                                break;

                            case ButtonActions.WEB:
                                // If no webtabUrl has been stored, the browser gets an empty
                                // string.
                                FragmentHelper.startActivity("browser", MainActivityButtonBase.this, preferences.getString("webtabUrl", ""));
                                break;

                            case ButtonActions.TIMER:
                                FragmentHelper.startActivity("timer", MainActivityButtonBase.this);
                                break;

                            case ButtonActions.WASHCARD:
                                FragmentHelper.startActivity("washcard", MainActivityButtonBase.this);
                                break;

                            case ButtonActions.BARCODE:
                                FragmentHelper.startActivity("barcode", MainActivityButtonBase.this);
                                break;

                            case ButtonActions.RECEIPTS:
                                FragmentHelper.startActivity("receiptList", MainActivityButtonBase.this);
                                break;


                            case ButtonActions.MAPS:
                                FragmentHelper.startActivity("catalogmap", MainActivityButtonBase.this);
                                break;

                            case ButtonActions.TOP50:
                                FragmentHelper.startActivity("top50", MainActivityButtonBase.this);
                                break;

                            case ButtonActions.VIEWTOPAY:
                                FragmentHelper.startActivity("scanner", MainActivityButtonBase.this);
                                break;

                            case ButtonActions.LOCALINFO:
                                FragmentHelper.startActivity("localinfo", MainActivityButtonBase.this);
                                break;
                        }
                    }
                } else {
                    // Reached only when the view has no action tag, which is the case when
                    // onCreate found no published JSON. Four fixed grid cells then open the
                    // catalog, information, news and contact screens. Any other view does nothing.
                    if (view.getId() == R.id.textViewLeftRow1) {
                        FragmentHelper.startActivity("catalog", MainActivityButtonBase.this);
                    } else if (view.getId() == R.id.textViewLeftRow2) {
                        FragmentHelper.startActivityWithType("informationlist", MainActivityButtonBase.this, "information");
                    } else if (view.getId() == R.id.textViewRightRow1) {
                        FragmentHelper.startActivityWithType("informationlist", MainActivityButtonBase.this, "news");
                    } else if (view.getId() == R.id.textViewRightRow2) {
                        FragmentHelper.startActivity("contact", MainActivityButtonBase.this);
                    }
                }
            }
        };

        imageView = (ImageView) findViewById(R.id.imageView);
        // A transparent starting drawable gives the first cross-fade in nextPhoto a layer to fade
        // from.
        imageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The post runs after layout, when the width is known, and sets the height to half the
        // width. For example, a 600 px wide view becomes 300 px high. A width of 0 leaves the
        // height set by the layout.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                if (imageView.getWidth() > 0) {
                    imageView.getLayoutParams().height = (imageView.getWidth() * 150) / 300;
                }
            }
        });

        buttonLayout = (LinearLayout) findViewById(R.id.buttonHomeLayout);

        // findViewById returns null for ids that the chosen layout does not contain, so those
        // buttons get no listener.
        for (int id : buttonIdList) {
            TextView textView = (TextView) findViewById(id);
            if (textView != null) {
                textView.setOnClickListener(listener);
            }
        }

        // A single Timer serves the whole activity. startTimer schedules tasks on it and onDestroy
        // cancels it. It is created here because onResume, which starts the rotation, comes after
        // onCreate.
        timer = new Timer();

        TextView leftRow1 = (TextView) findViewById(R.id.textViewLeftRow1);
        TextView middleRow1 = (TextView) findViewById(R.id.textViewMiddleRow1);
        TextView rightRow1 = (TextView) findViewById(R.id.textViewRightRow1);
        TextView leftRow2 = (TextView) findViewById(R.id.textViewLeftRow2);
        TextView middleRow2 = (TextView) findViewById(R.id.textViewMiddleRow2);
        TextView rightRow2 = (TextView) findViewById(R.id.textViewRightRow2);
        TextView leftRow3 = (TextView) findViewById(R.id.textViewLeftRow3);
        TextView middleRow3 = (TextView) findViewById(R.id.textViewMiddleRow3);
        TextView rightRow3 = (TextView) findViewById(R.id.textViewRightRow3);
        LinearLayout middleRowLayout = (LinearLayout) findViewById(R.id.layoutMiddleRow);

        // Defaults to 2 when no value is stored. It is used only for the 12345 override below and
        // is read from preferences, unlike the click listener, which asks BranchManager.
        int companyId = sharedPreferences.getInt("companyId", 2);

        boolean buttons6 = false;
        boolean buttons9 = false;
        {
            // Without published JSON the buttons keep their layout defaults and get no tags, and
            // buttons6 and buttons9 stay false, so the middle column is hidden further down.
            JSONObject publishObject = PublishInfoManager.getInstance(this).getJson();
            if (publishObject != null) {
                // Only "buttons6" or "buttons9" in the JSON keeps the middle column. Any other
                // homeStyle hides it below.
                buttons6 = "buttons6".equals(publishObject.optString("homeStyle"));
                buttons9 = "buttons9".equals(publishObject.optString("homeStyle"));

                String btnColor = publishObject.optString("btnColor", "").trim();
                String btnTextColor = publishObject.optString("btnTextColor", "").trim();
                String btnBackgroundColor = publishObject.optString("btnBackgroundColor", "").trim();
                // An empty color falls back to transparent, black for the text and white for the
                // background. A transparent tint with SRC_ATOP leaves the icon unchanged.
                // Color.parseColor throws IllegalArgumentException on any value it cannot parse;
                // the colors not parsed by then keep these defaults.
                int tintColor = Color.TRANSPARENT;
                int textColor = Color.BLACK;
                int backgroundColor = Color.WHITE;
                try {
                    tintColor = (btnColor.length() == 0) ? Color.TRANSPARENT : Color.parseColor(btnColor);
                    textColor = (btnTextColor.length() == 0) ? Color.BLACK : Color.parseColor(btnTextColor);
                    backgroundColor = (btnBackgroundColor.length() == 0 ? Color.WHITE : Color.parseColor(btnBackgroundColor));
                } catch (IllegalArgumentException e) {
                    L.e("MainActivityButtonBase.onCreate", e);
                }
                // Applied in every case, so an empty btnBackgroundColor still gives a white button
                // area.
                buttonLayout.setBackgroundColor(backgroundColor);

                if (btnBackgroundColor.length() > 0) {
                    loadBackgroundImage = false;
                }
                // In the list layout each icon is four times as wide as it is tall, 320 dp by 80
                // dp. In the grid it is 80 dp square.
                int factor = (homeStyle.equals("buttonList") ? 4 : 1);

                // The nine blocks below share one pattern. A non-empty btnNAction shows button N
                // with tinted icon home_btnN, its label and text color, and stores the action as a
                // String tag. Otherwise the button is made INVISIBLE, which still reserves its
                // space in the row.
                if (publishObject.optString("btn1Action", "").length() > 0) {
                    Drawable drawable = getResources().getDrawable(R.drawable.home_btn1);
                    drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
                    // Bounds are set by hand because setCompoundDrawables, unlike
                    // setCompoundDrawablesWithIntrinsicBounds, draws the drawable at whatever
                    // bounds it already has.
                    drawable.setBounds(0, 0, factor * ViewHelper.scaleDPtoPixel(this, 80), ViewHelper.scaleDPtoPixel(this, 80));
                    leftRow1.setCompoundDrawables(null, drawable, null, null);
                    leftRow1.setTag(R.string.TAG_BUTTON_ACTION, publishObject.optString("btn1Action"));
                    leftRow1.setText(getResources().getString(R.string.home_btn1));
                    leftRow1.setTextColor(textColor);
                } else {
                    leftRow1.setVisibility(View.INVISIBLE);
                }

                if (publishObject.optString("btn2Action", "").length() > 0) {
                    Drawable drawable = getResources().getDrawable(R.drawable.home_btn2);
                    drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
                    drawable.setBounds(0, 0, factor * ViewHelper.scaleDPtoPixel(this, 80), ViewHelper.scaleDPtoPixel(this, 80));
                    middleRow1.setCompoundDrawables(null, drawable, null, null);
                    middleRow1.setTag(R.string.TAG_BUTTON_ACTION, publishObject.optString("btn2Action"));
                    middleRow1.setText(getResources().getString(R.string.home_btn2));
                    middleRow1.setTextColor(textColor);
                } else {
                    middleRow1.setVisibility(View.INVISIBLE);
                }

                if (publishObject.optString("btn3Action", "").length() > 0) {
                    Drawable drawable = getResources().getDrawable(R.drawable.home_btn3);
                    drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
                    drawable.setBounds(0, 0, factor * ViewHelper.scaleDPtoPixel(this, 80), ViewHelper.scaleDPtoPixel(this, 80));
                    rightRow1.setCompoundDrawables(null, drawable, null, null);
                    rightRow1.setTag(R.string.TAG_BUTTON_ACTION, publishObject.optString("btn3Action"));
                    rightRow1.setText(getResources().getString(R.string.home_btn3));
                    rightRow1.setTextColor(textColor);
                } else {
                    rightRow1.setVisibility(View.INVISIBLE);
                }

                if (publishObject.optString("btn4Action", "").length() > 0) {
                    Drawable drawable = getResources().getDrawable(R.drawable.home_btn4);
                    drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
                    drawable.setBounds(0, 0, factor * ViewHelper.scaleDPtoPixel(this, 80), ViewHelper.scaleDPtoPixel(this, 80));
                    leftRow2.setCompoundDrawables(null, drawable, null, null);
                    leftRow2.setTag(R.string.TAG_BUTTON_ACTION, publishObject.optString("btn4Action"));
                    leftRow2.setText(getResources().getString(R.string.home_btn4));
                    leftRow2.setTextColor(textColor);
                } else {
                    leftRow2.setVisibility(View.INVISIBLE);
                }

                if (publishObject.optString("btn5Action", "").length() > 0) {
                    Drawable drawable = getResources().getDrawable(R.drawable.home_btn5);
                    drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
                    drawable.setBounds(0, 0, factor * ViewHelper.scaleDPtoPixel(this, 80), ViewHelper.scaleDPtoPixel(this, 80));
                    middleRow2.setCompoundDrawables(null, drawable, null, null);
                    middleRow2.setTag(R.string.TAG_BUTTON_ACTION, publishObject.optString("btn5Action"));
                    middleRow2.setText(getResources().getString(R.string.home_btn5));
                    middleRow2.setTextColor(textColor);
                } else {
                    middleRow2.setVisibility(View.INVISIBLE);
                }

                if (publishObject.optString("btn6Action", "").length() > 0) {
                    Drawable drawable = getResources().getDrawable(R.drawable.home_btn6);
                    drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
                    drawable.setBounds(0, 0, factor * ViewHelper.scaleDPtoPixel(this, 80), ViewHelper.scaleDPtoPixel(this, 80));
                    rightRow2.setCompoundDrawables(null, drawable, null, null);
                    rightRow2.setTag(R.string.TAG_BUTTON_ACTION, publishObject.optString("btn6Action"));
                    rightRow2.setText(getResources().getString(R.string.home_btn6));
                    rightRow2.setTextColor(textColor);
                } else {
                    rightRow2.setVisibility(View.INVISIBLE);
                }

                if (publishObject.optString("btn7Action", "").length() > 0) {
                    Drawable drawable = getResources().getDrawable(R.drawable.home_btn7);
                    drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
                    drawable.setBounds(0, 0, factor * ViewHelper.scaleDPtoPixel(this, 80), ViewHelper.scaleDPtoPixel(this, 80));
                    leftRow3.setCompoundDrawables(null, drawable, null, null);
                    leftRow3.setTag(R.string.TAG_BUTTON_ACTION, publishObject.optString("btn7Action"));
                    leftRow3.setText(getResources().getString(R.string.home_btn7));
                    leftRow3.setTextColor(textColor);
                } else {
                    leftRow3.setVisibility(View.INVISIBLE);
                }

                if (publishObject.optString("btn8Action", "").length() > 0) {
                    Drawable drawable = getResources().getDrawable(R.drawable.home_btn8);
                    drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
                    drawable.setBounds(0, 0, factor * ViewHelper.scaleDPtoPixel(this, 80), ViewHelper.scaleDPtoPixel(this, 80));
                    middleRow3.setCompoundDrawables(null, drawable, null, null);
                    middleRow3.setTag(R.string.TAG_BUTTON_ACTION, publishObject.optString("btn8Action"));
                    middleRow3.setText(getResources().getString(R.string.home_btn8));
                    middleRow3.setTextColor(textColor);
                } else {
                    middleRow3.setVisibility(View.INVISIBLE);
                }

                if (publishObject.optString("btn9Action", "").length() > 0) {
                    Drawable drawable = getResources().getDrawable(R.drawable.home_btn9);
                    drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
                    drawable.setBounds(0, 0, factor * ViewHelper.scaleDPtoPixel(this, 80), ViewHelper.scaleDPtoPixel(this, 80));
                    rightRow3.setCompoundDrawables(null, drawable, null, null);
                    rightRow3.setTag(R.string.TAG_BUTTON_ACTION, publishObject.optString("btn9Action"));
                    rightRow3.setText(getResources().getString(R.string.home_btn9));
                    rightRow3.setTextColor(textColor);
                } else {
                    rightRow3.setVisibility(View.INVISIBLE);
                }
                // Runs after all nine blocks, so it replaces any published btn3Action on the right
                // button of row 1. The click listener passes this String to
                // ActionHelper.performAction like any other tag.
                if (12345 == companyId) {
                    rightRow1.setTag(R.string.TAG_BUTTON_ACTION, "nl.jalsatia.social.custom.carsystems.AppointmentPage1Fragment");
                }
            }
        }

        // Outside buttons6 and buttons9 the screen has two columns. The middle row layout is
        // removed, and in the grid the middle buttons of rows 1 and 2 become GONE, which overrides
        // INVISIBLE and gives their space to the neighbouring buttons.
        if (!(buttons6 || buttons9)) {
            if (middleRowLayout != null) {
                middleRowLayout.setVisibility(View.GONE);
            }
            if (!homeStyle.equals("buttonList")) {
                middleRow1.setVisibility(View.GONE);
                middleRow2.setVisibility(View.GONE);
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Restarts the image rotation. startTimer schedules with no delay, so an image is
        // requested right away if mediaIdList already holds ids.
        startTimer();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Cancels the rotation so that no images are requested while the screen is paused. The
        // Timer thread itself stays alive until onDestroy.
        stopTimer();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Ends the Timer thread, which would otherwise keep running and hold this activity.
        timer.cancel();
        super.onDestroy();
    }


    /**
     * Checks the three extras in turn, so one intent can trigger several actions. The superclass
     * then handles the same intent.
     */
    @Override
    protected void handleIntent(Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Removing each extra keeps a re-handled intent from triggering its branch again.
        if (intent.getBooleanExtra("lensTimerNotificationOrder", false)) {
            intent.removeExtra("lensTimerNotificationOrder");
            // The order notification opens the appointment action when the appointment module is
            // on, otherwise the contact screen when contactVisible (default true) allows it, and
            // otherwise nothing.
            if (preferences.getBoolean("appointmentModule", false)) {
                ActionHelper.performAction(this, "optifile_appointment");
            } else if (preferences.getBoolean("contactVisible", true)) {
                ActionHelper.performAction(this, "contact");
            }
        }
        if (intent.getBooleanExtra("lensTimerNotification", false)) {
            intent.removeExtra("lensTimerNotification");
            if (preferences.getBoolean("timerModule", false)) {
                ActionHelper.performAction(this, "timer");
            }
        }
        // The points notification of LoyaltyManager opens the loyalty screen.
        if (intent.getBooleanExtra("loyaltyNotification", false)) {
            intent.removeExtra("loyaltyNotification");
            ActionHelper.performAction(this, "loyalty");
        }
        super.handleIntent(intent);
    }

    /**
     * Runs the superclass first, then updates button titles, loads the background image, requests
     * the media list, shows the ad notice and opens the help page, in that order.
     */
    @Override
    public void onBranchSelected(final JSONObject branchObject) {
        super.onBranchSelected(branchObject);
        updateButtons();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        final int backgroundImageId = sharedPreferences.getInt("backgroundImageId", 0);
        // A backgroundImageId of 0 means that no background image is stored.
        if (loadBackgroundImage && (backgroundImageId != 0)) {
            RequestImageAsyncTask requestImageAsyncTask = new RequestImageAsyncTask(new RequestDataHandler() {
                @Override
                public void update(Object imageObject) {
                    // The layout is looked up again when the image arrives, and a missing view
                    // leaves the background unchanged.
                    if (findViewById(R.id.buttonHomeLayout) != null) {
                        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.buttonHomeLayout);
                        if (linearLayout != null) {
                            linearLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) imageObject));
                        }
                    }
                }
            }, this);
            requestImageAsyncTask.setRequest(backgroundImageId, 600);
            // execute uses AsyncTask's serial executor, while the media-list request below uses
            // the thread pool and so does not wait behind other queued tasks.
            requestImageAsyncTask.execute();
        }

        RequestJsonAsyncTask requestJsonAsyncTask = new RequestJsonAsyncTask(this, this);
        int branchId = sharedPreferences.getInt("branchId", 0);
        // With branchId 7 the request is
        // "servlet/mediarelation?action=list&nativeType=home&nativeId=7&id=7". Because this
        // activity is the handler, the response goes to update.
        requestJsonAsyncTask.setRequest("servlet/mediarelation?action=list" + "&nativeType=home" + "&nativeId=" + branchId + "&id=" + branchId);
        requestJsonAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The notice appears only when an ad id is stored and isFirstRun is still true. Only the
        // Ok button clears isFirstRun, so if the dialog is closed any other way it appears again
        // on the next branch selection.
        if (sharedPreferences.getString("googleAdIdAndroid", null) != null) {
            final boolean isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);
            if (isFirstRun) {
                new AlertDialog.Builder(this).setTitle(R.string.adtitle).setMessage(R.string.admessage).setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sharedPreferences.edit().putBoolean("isFirstRun", false).apply();
                    }
                }).show();

            }
        }
        Integer infoHelpId = sharedPreferences.getInt("infoHelpId", -1);
        // The default of -1 and any id of 0 or below open nothing.
        if (infoHelpId > 0 && !sharedPreferences.getBoolean("helpShowed", false)) {
            Intent intent = new Intent(this, BasePortraitActivity.class);
            intent.putExtra("activity", "information");
            intent.putExtra("id", infoHelpId);
            intent.putExtra("showCloseButton", true);
            startActivity(intent);
        }
        // helpShowed is set on every call, whether or not a page was opened. So the help page can
        // open only if a positive id is stored by the first call, and at most once.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("helpShowed", true);
        editor.apply();
    }

    /**
     * Any catalog button, whether its tag is the Integer CATALOG or the String "catalog", gets the
     * stored catalogTitle when that title differs from "Producten". For example, "Shop" becomes
     * the label, while a missing title or "Producten" keeps the label set in onCreate.
     */
    private void updateButtons() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        for (int resourceId : buttonIdList) {
            TextView view = (TextView) findViewById(resourceId);
            if (view != null) {
                if (view.getTag(R.string.TAG_BUTTON_ACTION) instanceof Integer) {
                    Integer tag = (Integer) view.getTag(R.string.TAG_BUTTON_ACTION);
                    if (tag != null) {
                        if (tag.equals(ButtonActions.CATALOG)) {
                            String catalogTabTitle = "Producten";
                            if (!catalogTabTitle.equals(sharedPreferences.getString("catalogTitle", catalogTabTitle))) {
                                view.setText(sharedPreferences.getString("catalogTitle", catalogTabTitle));
                            }
                        }
                    }
                } else {
                    // Any tag that is not an Integer is treated as a String. Untagged views give
                    // null and are skipped.
                    String tag = (String) view.getTag(R.string.TAG_BUTTON_ACTION);
                    if (tag != null) {
                        if (tag.equals("catalog")) {
                            String catalogTabTitle = "Producten";
                            if (!catalogTabTitle.equals(sharedPreferences.getString("catalogTitle", catalogTabTitle))) {
                                view.setText(sharedPreferences.getString("catalogTitle", catalogTabTitle));
                            }
                        }
                    }
                }
            }
        }
        // For company 20, the left button of row 2 shows only when a nonzero
        // optifileCustomerNumber is stored.
        if (BranchManager.getInstance().getCompanyId() == 20) {
            TextView tv = (TextView) findViewById(R.id.textViewLeftRow2);
            int customerNumber = sharedPreferences.getInt("optifileCustomerNumber", 0);
            tv.setVisibility(customerNumber == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A null response leaves the media list and timer untouched. On a JSONException the ids parsed
     * before the bad item stay in the list. Synchronized with nextPhoto, which reads the list on
     * the Timer thread.
     */
    @Override
    public synchronized void update(Object responseObject) {
        JSONObject responseJson = (JSONObject) responseObject;
        if (responseJson != null) {
            L.d("MEDIA", responseJson);
            // The list is cleared before parsing, so a response without "items" leaves it empty,
            // and nextPhoto then stops requesting images.
            mediaIdList.clear();
            try {
                JSONArray jsonArray = responseJson.getJSONArray("items");
                for (int i = 0 ; i < jsonArray.length() ; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    mediaIdList.add(jsonObject.getInt("mediaId"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A running timer is left as is. If the activity is paused or destroyed, a response
            // arriving now leaves the rotation to the next onResume.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                startTimer();
            }
        }
    }

    /**
     * Button view ids row by row, left to right. Field initializers run before onCreate, so the
     * array is ready when onCreate loops over it.
     */
    private int[] buttonIdList = {
            R.id.textViewLeftRow1,
            R.id.textViewMiddleRow1,
            R.id.textViewRightRow1,
            R.id.textViewLeftRow2,
            R.id.textViewMiddleRow2,
            R.id.textViewRightRow2,
            R.id.textViewLeftRow3,
            R.id.textViewMiddleRow3,
            R.id.textViewRightRow3,
    };

    /**
     * Integer action codes that the click listener dispatches when a button's tag is an Integer.
     * They are compile-time constants, which is why they can be used as switch labels.
     */
    public class ButtonActions {
        public static final int NEWS = 1;
        public static final int INFO = 2;
        public static final int CATALOG = 3;
        public static final int QUESTION = 4;
        public static final int CONTACT = 5;
        public static final int LOYALTY = 6;
        public static final int BRANCH = 7;
        public static final int WEB = 8;
        public static final int TIMER = 9;
        public static final int WASHCARD = 10;
        public static final int BARCODE = 11;
        public static final int RECEIPTS = 12;
        public static final int MAPS = 13;
        public static final int TOP50 = 14;
        public static final int VIEWTOPAY = 15;
        public static final int LOCALINFO = 16;
    }

    /**
     * timerTask is non-null exactly while a rotation task is scheduled on timer.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Schedules at most one task. A second call while a task exists does nothing. The first run
     * comes at once and later runs every 3000 ms.
     */
    private synchronized void startTimer() {
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    nextPhoto();
                }
            };
            timer.schedule(timerTask, 0, 3000);
        }
    }

    /**
     * After cancel no further runs happen. Setting timerTask to null lets the next startTimer
     * build a new task, because a cancelled TimerTask cannot be scheduled again.
     */
    private synchronized void stopTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Runs on the Timer thread. The index is wrapped before use, which also covers a list that
     * update has shortened. With three ids the requests go 0, 1, 2, 0, and so on. With an empty
     * list it only advances the index, which is reset on the next run.
     */
    private synchronized void nextPhoto() {
        if (photoIndex >= mediaIdList.size()) {
            photoIndex = 0;
        }
        if (mediaIdList.size() > 0) {
            RequestImageAsyncTask requestImageAsyncTask = new RequestImageAsyncTask(new RequestDataHandler() {
                @Override
                public void update(final Object imageObject) {
                    L.d("RequestImageAsyncTask");
                    if (imageView != null) {
                        // The view is changed through runOnUiThread, so it is updated on the UI
                        // thread whichever thread delivers the image.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Drawable oldDrawable = imageView.getDrawable();
                                // Taking the second layer of the previous transition keeps the
                                // drawables from nesting deeper on each cycle. On the first run
                                // the old drawable is the transparent ColorDrawable from onCreate.
                                if (oldDrawable instanceof TransitionDrawable) {
                                    oldDrawable = ((TransitionDrawable) oldDrawable).getDrawable(1);
                                }
                                TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{oldDrawable, new BitmapDrawable(getResources(), (Bitmap) imageObject)});
                                imageView.setImageDrawable(transitionDrawable);
                                // The 1000 ms fade fits within the 3000 ms period, so each fade
                                // finishes before the next image is requested.
                                transitionDrawable.startTransition(1000);
                            }
                        });
                    }
                }
            }, this);
            requestImageAsyncTask.setRequest(mediaIdList.get(photoIndex), ViewHelper.scaleDPtoPixel(this, 150));
            requestImageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // The index advances even when the list is empty. The wrap at the start of the next run
        // brings it back into range.
        photoIndex++;
    }

}
