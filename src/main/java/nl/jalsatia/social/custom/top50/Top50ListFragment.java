/*
 * Shows one of several dated top 50 lists fetched as JSON, with a bar above the list for stepping
 * between them. fetchData requests the lists for the stored company id and for the type in the
 * intent's "id" extra. JSONAdapter.update keeps the response's "items" array in listOfLists,
 * resets index to 0 and calls refreshView. refreshView turns the list at index into rows and sets
 * the date label and button visibility. The two buttons, created in onCreateView, change the
 * shared index and call refreshView, which uses both buttons without a null check, so onCreateView
 * must run before data arrives. Tapping a row opens the song screen with that row's JSON.
 */
package nl.jalsatia.social.custom.top50;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Top50ListFragment extends ListFragmentBase {

   /**
    * Day and full month name in the default locale, with no year; only update uses it, for the
    * label shown before a list is loaded.
    */
   private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());
   /**
    * Holds the time this fragment was created, so update's label shows that date until refreshView
    * replaces it with the list's own date.
    */
   private Calendar         cal        = Calendar.getInstance();
   /**
    * The response's "items" array; each element is an object with a "date" in epoch milliseconds
    * and a "list" array of song objects; null until an update that has items.
    */
   private JSONArray        listOfLists;
   private Button           prevButton;
   private Button           nextButton;
   private TextView         dateTextView;
   /**
    * Position in listOfLists of the list on screen, starting at 0 after each update; refreshView
    * clamps it after every button press.
    */
   private int              index;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = super.onCreateView(inflater, container, savedInstanceState);
      setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_top50));

      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

      // The control bar is built in code: prev on the left, next aligned right, and the date
      // centred between them.
      RelativeLayout controlRL = new RelativeLayout(getActivity());
      RelativeLayout.LayoutParams controlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      controlRL.setBackgroundColor(Color.parseColor("#771c31"));
      controlRL.setLayoutParams(controlParams);
      // Index 0 puts the control bar above masterView in the screen's layout: inside the
      // SwipeRefreshLayout it would take the place of the list, which then never shows.
      ((ViewGroup) view).addView(controlRL, 0);

      prevButton = new Button(getActivity());
      RelativeLayout.LayoutParams prevParams = new RelativeLayout.LayoutParams(ViewHelper.scaleDPtoPixel(getActivity(), 100), RelativeLayout.LayoutParams.WRAP_CONTENT);
      // The margins are raw pixels, while the width is scaled from 100 dp.
      prevParams.setMargins(20, 20, 5, 20);
      prevButton.setText("Vorige");
      prevButton.setTextColor(Color.WHITE);
      prevButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      prevButton.setLayoutParams(prevParams);
      prevButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v)
         {
            // Vorige moves to the next higher index; refreshView hides this button on the last
            // element, so presses stop there.
            index++;
            ((JSONAdapter) jsonAdapter).refreshView();
         }

      });
      controlRL.addView(prevButton);

      nextButton = new Button(getActivity());
      RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(ViewHelper.scaleDPtoPixel(getActivity(), 100), RelativeLayout.LayoutParams.WRAP_CONTENT);
      nextParams.setMargins(5, 20, 20, 20);
      nextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      nextButton.setText("Volgende");
      nextButton.setTextColor(Color.WHITE);
      nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      nextButton.setLayoutParams(nextParams);
      nextButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v)
         {
            // Volgende moves back toward index 0, where refreshView hides it.
            index--;
            ((JSONAdapter) jsonAdapter).refreshView();
         }

      });
      // Starts hidden because index starts at 0; from then on refreshView decides its visibility.
      nextButton.setVisibility(View.GONE);
      controlRL.addView(nextButton);

      dateTextView = new TextView(getActivity());
      RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      dateParams.setMargins(20, 20, 20, 20);
      dateParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      dateParams.addRule(RelativeLayout.CENTER_VERTICAL);
      dateTextView.setLayoutParams(dateParams);
      // Stays empty until the adapter's update sets a date.
      dateTextView.setText("");
      dateTextView.setTextColor(Color.WHITE);
      dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
      controlRL.addView(dateTextView);

      return view;
   }

   @Override
   public void fetchData()
   {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
      RequestJsonAsyncTask task = new RequestJsonAsyncTask(jsonAdapter, getActivity());
      // Falls back to 0 when no company id is stored, and 0 is still sent.
      int companyId = preferences.getInt("companyId", 0);

      String type = "top50";
      // An "id" extra on the intent overrides the default list type.
      if (getActivity().getIntent() != null)
      {
         String requestedType = getActivity().getIntent().getStringExtra("id");
         if (requestedType != null)
            type = requestedType;
      }

      // For example, company 12 with no extra gives
      // "servlet/history?action=top50&id=12&type=top50".
      String url = "servlet/history?action=top50&id=" + companyId + "&type=" + type;
      L.d("Top50 requesting " + url);
      task.setRequest(url);
      task.execute();
   }

   @Override
   public void onItemClick(int position, ViewData data)
   {
      // Hands on the row's JSON stored in refreshView; Top50SongFragment parses its intent's "id"
      // extra back into a song object.
      FragmentHelper.startActivity("top50song", getActivity(), data.getMetaDataString("json"));
   }

   /**
    * Custom adapter, creates list-item views for the selected top 50 list
    * 
    */
   public class JSONAdapter extends DataViewAdapter {

      public JSONAdapter(Activity activity, int layoutId)
      {
         super(activity, layoutId);
      }

      @Override
      public void update(Object data)
      {
         // Shows the creation date at once, before any list has arrived.
         if (dateTextView != null)
            dateTextView.setText(dateFormat.format(cal.getTime()));

         JSONObject obj = (JSONObject) data;
         // Clearing first means a null, failed or item-less response leaves an empty list.
         items.clear();

         // only update while attached to an activity with an intent
         if (obj != null && getActivity() != null && getActivity().getIntent() != null)
         {
            try
            {
               if (obj.has("items"))
               {
                  listOfLists = obj.getJSONArray("items");
                  // Every new response starts at the first list, whatever was shown before.
                  index = 0;
                  refreshView();
               }
            }
            catch (JSONException e)
            {
               L.e("JSONAdapter.update", e);
            }
         }

         // Runs whichever branch was taken above, so the refresh state ends even after a parse
         // error.
         refreshFinished();
         notifyDataSetChanged();
      }

      public void refreshView()
      {
         items.clear();
         try
         {
            if (listOfLists != null)
            {
               // Keeps index between 0 and the array length: with 3 lists, 5 becomes 3 and -1
               // becomes 0.
               if (index > listOfLists.length())
               {
                  index = listOfLists.length();
               }
               if (index < 0)
               {
                  index = 0;
               }

               // At index 0 next is hidden, and on the last element prev is hidden; with a single
               // list both are hidden.
               if (index == 0)
               {
                  nextButton.setVisibility(View.GONE);
               }
               else
               {
                  nextButton.setVisibility(View.VISIBLE);
               }

               if (index == listOfLists.length() - 1)
               {
                  prevButton.setVisibility(View.GONE);
               }
               else
               {
                  prevButton.setVisibility(View.VISIBLE);
               }

               if (listOfLists.length() > 0)
               {
                  JSONObject theList = listOfLists.getJSONObject(index);
                  JSONArray list = theList.getJSONArray("list");

                  // These locals shadow the fields, so the fields keep the creation date for
                  // update.
                  Calendar cal = Calendar.getInstance();
                  cal.setTimeInMillis(theList.getLong("date"));
                  SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());

                  if (dateTextView != null)
                     dateTextView.setText(dateFormat.format(cal.getTime()));

                  for (int i = 0; i < list.length(); i++)
                  {
                     JSONObject obj = list.getJSONObject(i);
                     ViewData item = new ViewData();
                     item.setMetaData("json", obj.toString());
                     // Both a JSON null and a missing key show as an empty value after the label,
                     // e.g. "VW: ".
                     item.getViewData().put(R.id.TextViewNr, "" + (obj.isNull("nr") ? "" : obj.optString("nr")));
                     item.getViewData().put(R.id.TextViewVw, "VW: " + (obj.isNull("vw") ? "" : obj.optString("vw")));
                     item.getViewData().put(R.id.TextViewW, "W: " + (obj.isNull("w") ? "" : obj.optString("w")));
                     item.getViewData().put(R.id.TextViewHp, "HP: " + (obj.isNull("hp") ? "" : obj.optString("hp")));
                     item.getViewData().put(R.id.TextViewTitle, obj.optString("titel"));
                     item.getViewData().put(R.id.TextViewArtist, obj.optString("artiest"));
                     items.add(item);
                  }
               }
            }
         }
         catch (JSONException e)
         {
            L.e("Top50.refreshView", e);
         }
         // Notifies even when nothing changed or parsing failed, so the list always matches items.
         notifyDataSetChanged();
      }

      @Override
      public View getView(int itemPosition, View convertView, ViewGroup parent)
      {
         View convert = super.getView(itemPosition, convertView, parent);
         if (convert != null)
         {
            // Styling depends on both the row position and the total row count.
            ThemeHelper.styleListItem(convert, itemPosition, items.size());
         }
         return convert;
      }

   }
}
