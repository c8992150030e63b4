/*
 * Shows one top 50 song as a single list row: its chart figures, its YouTube and iTunes links and,
 * when the YouTube link has text after its last '=', an embedded player. The song arrives as JSON
 * in the intent's "id" extra. fetchData parses it into song, and the adapter's update builds the
 * row from that field. A menu action shares the song as plain text. onResume and the radio
 * stream's state and seek callbacks only rebind the row, and getView does not add a player again
 * once one with that video id is attached.
 */
package nl.jalsatia.social.custom.top50;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.PlayerStyle;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerFragment;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.radio.RadioStreamManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Top50SongFragment extends ListFragmentBase implements RadioStreamManager.RadioStreamStateListener, RadioStreamManager.RadioStreamSeekListener {

   /**
    * The parsed song; it stays null if parsing fails, which leaves the list empty and makes the
    * share action do nothing.
    */
   private JSONObject song;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // Set before super.onCreateView builds the base view.
      setAllowAdFullscreen(true);
      View view = super.onCreateView(inflater, container, savedInstanceState);
      // Needed so onCreateOptionsMenu is called to add the share action.
      setHasOptionsMenu(true);
      setListAdapter(new JSONAdapter(getActivity(), R.layout.listitem_top50_song));
      return view;
   }

   @Override
   public void fetchData()
   {
      try
      {
         // update ignores its argument and reads this field, so song must be assigned before the
         // call below.
         song = new JSONObject(getActivity().getIntent().getStringExtra("id"));
         jsonAdapter.update(song);
         L.d(song);
      }
      catch (JSONException e)
      {
         L.e("Top50SongFragment.fetchData", e);
      }
   }

   @Override
   public void onResume()
   {
      // Rebinding runs getView again; the fragment-tag check there stops a second player from
      // being added.
      jsonAdapter.notifyDataSetChanged();
      super.onResume();
   }

   @Override
   public void onPause()
   {
      super.onPause();
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
   {
      super.onCreateOptionsMenu(menu, inflater);
      // After this, only the share action added below remains in the menu.
      menu.clear();

      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
      BitmapDrawable icon = (BitmapDrawable) getResources().getDrawable(R.drawable.social_share);
      // Tints the icon with the stored header text colour, or black when none is stored;
      // parseColor throws on a malformed stored value.
      icon.setColorFilter(Color.parseColor(preferences.getString("headerTextColor", "#000000")), PorterDuff.Mode.SRC_ATOP);

      // onOptionsItemSelected does not check this id (2), so any selection shares as long as a
      // song is loaded.
      menu.add(0, 2, 0, "Delen").setIcon(icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      if (song != null)
      {
         SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
         Intent sendIntent = new Intent(Intent.ACTION_SEND);

         // With nr 3, vw 5, w 4 and hp 1 the text reads "Title\nArtist\nNR: 3  VW: 5  W: 4  HP:
         // 1\n\n", followed by each link that is present.
         StringBuilder sb = new StringBuilder();
         sb.append(song.optString("titel") + "\n");
         sb.append(song.optString("artiest") + "\n");
         sb.append("NR: " + (song.isNull("nr") ? "" : song.optString("nr")));
         sb.append("  VW: " + (song.isNull("vw") ? "" : song.optString("vw")));
         sb.append("  W: " + (song.isNull("w") ? "" : song.optString("w")));
         sb.append("  HP: " + (song.isNull("hp") ? "" : song.optString("hp")));
         sb.append("\n\n");
         if (!song.isNull("youtube"))
            sb.append(song.optString("youtube") + "\n\n");
         if (!song.isNull("itunes"))
            sb.append(song.optString("itunes") + "\n\n");

         sendIntent.putExtra(Intent.EXTRA_SUBJECT, song.optString("titel"));
         sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
         sendIntent.setType("text/plain");
         startActivity(Intent.createChooser(sendIntent, "Delen naar"));
      }

      // Returns false even after sharing, so normal menu handling still continues.
      return false;
   }

   @Override
   public void onItemClick(int position, ViewData data)
   {
      // do nothing for now
   }

   @Override
   public void streamStateChanged()
   {
      // No radio data is used here; the row is only redrawn.
      jsonAdapter.notifyDataSetChanged();
   }

   @Override
   public void streamSeekChanged()
   {
      jsonAdapter.notifyDataSetChanged();
   }

   /**
    * Custom adapter, creates the song view with its YouTube and iTunes links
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
         // Ignores data and rebuilds the one row from song; a null song leaves zero rows.
         items.clear();
         if (song != null)
         {
            try
            {
               ViewData viewData = new ViewData();
               viewData.getViewData().put(R.id.TextViewNr, "" + (song.isNull("nr") ? "" : song.optString("nr")));
               viewData.getViewData().put(R.id.TextViewVw, "VW: " + (song.isNull("vw") ? "" : song.optString("vw")));
               viewData.getViewData().put(R.id.TextViewW, "W: " + (song.isNull("w") ? "" : song.optString("w")));
               viewData.getViewData().put(R.id.TextViewHp, "HP: " + (song.isNull("hp") ? "" : song.optString("hp")));
               viewData.getViewData().put(R.id.TextViewTitle, song.optString("titel"));
               viewData.getViewData().put(R.id.TextViewArtist, song.optString("artiest"));

               if (!song.isNull("youtube"))
               {
                  String youtubeUrl = song.getString("youtube");
                  // Takes the text after the last '=', so a link ending in "?v=abc123" gives
                  // "abc123"; a link without '=' keeps its label but gets no player.
                  int pos = youtubeUrl.lastIndexOf('=');
                  if (pos > -1)
                     viewData.setMetaData("youtubeId", youtubeUrl.substring(pos + 1));
                  viewData.getViewData().put(R.id.TextViewYoutube, "Bekijk in Youtube");
                  viewData.setMetaData("youtube-url", youtubeUrl);
               }
               if (!song.isNull("itunes"))
               {
                  viewData.getViewData().put(R.id.TextViewItunes, "Bekijk in iTunes");
                  viewData.setMetaData("itunes-url", song.getString("itunes"));
               }

               items.add(viewData);
            }
            catch (Exception e)
            {
               L.e("JSONAdapter.update", e);
            }
         }
         refreshFinished();
         notifyDataSetChanged();
      }

      @Override
      public View getView(int itemPosition, View convertView, ViewGroup parent)
      {
         View convert = super.getView(itemPosition, convertView, parent);
         // Declared final so the click listeners below read this row's metadata.
         final ViewData viewData = items.get(itemPosition);

         if (convert != null)
         {
            ThemeHelper.styleListItem(convert, itemPosition, items.size());
            TextView youtubeTextView = (TextView) convert.findViewById(R.id.TextViewYoutube);
            youtubeTextView.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v)
               {
                  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(viewData.getMetaDataString("youtube-url")));
                  Top50SongFragment.this.startActivity(browserIntent);
               }
            });
            TextView itunesTextView = (TextView) convert.findViewById(R.id.TextViewItunes);
            itunesTextView.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v)
               {
                  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(viewData.getMetaDataString("itunes-url")));
                  Top50SongFragment.this.startActivity(browserIntent);
               }
            });

            final String youtubeId = viewData.getMetaDataString("youtubeId");
            if (youtubeId != null)
            {
               Log.i("Social", "Youtube Id: " + youtubeId);

               LinearLayout youtubeContainer = (LinearLayout) convert.findViewById(R.id.youtubeContainer);
               LayoutParams params = (LayoutParams) youtubeContainer.getLayoutParams();
               // Adds 10 dp above and below the player container.
               params.setMargins(0, ViewHelper.scaleDPtoPixel(Top50SongFragment.this.getActivity(), 10), 0, ViewHelper.scaleDPtoPixel(Top50SongFragment.this.getActivity(), 10));

               FragmentManager fm = Top50SongFragment.this.getActivity().getFragmentManager();
               // The video id is used as the fragment tag, so the activity holds one player per
               // id.
               YouTubePlayerFragment playerFrag = (YouTubePlayerFragment) fm.findFragmentByTag(youtubeId);
               // A rebind (on resume, on radio changes) keeps the player added before.
               if (playerFrag != null)
                  return convert;

               FragmentTransaction ft = fm.beginTransaction();
               YouTubePlayerFragment youTubePlayerFragment = new YouTubePlayerFragment();
               // The player goes into the container inside this row's view.
               ft.add(R.id.youtubeContainer, youTubePlayerFragment, youtubeId);
               ft.commit();

               youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
                  @Override
                  public void onInitializationSuccess(Provider provider, final YouTubePlayer player, boolean wasRestored)
                  {
                     // A restored player keeps its earlier state; cueVideo loads the video without
                     // starting playback.
                     if (!wasRestored)
                     {
                        player.setPlayerStyle(PlayerStyle.MINIMAL);
                        player.cueVideo(youtubeId);
                     }
                  }

                  @Override
                  public void onInitializationFailure(Provider provider, YouTubeInitializationResult result)
                  {
                     // A failure is only logged, and the container stays empty.
                     L.e("YouTubeInitializationResult: " + result);
                  }
               });
            }
         }
         return convert;
      }

      @Override
      protected void onImageClick(int itemPosition)
      {
         // not supported

      }

   }
}
