/*
 * Lists a SoundCloud user's tracks and lets each row play or stop its stream through the shared
 * RadioStreamManager. fetchData requests the track list with the stored client id, the adapter's
 * update parses the bytes into rows and skips one configured genre, and getView wires each row to
 * the player and draws its play button and seek bar. The fragment listens for state and seek
 * changes only between onResume and onPause and redraws the whole list on each change, so icons
 * and seek positions follow playback.
 */
package nl.jalsatia.social.radio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.main.ThemeHelper;
import nl.jalsatia.social.network.RequestBytesAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoundCloudListFragment extends ListFragmentBase implements RadioStreamManager.RadioStreamStateListener, RadioStreamManager.RadioStreamSeekListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListAdapter listAdapter = new ListAdapter(getActivity(), R.layout.listitem_soundcloud);
        setListAdapter(listAdapter);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        // Registered on resume and removed on pause, so the manager does not redraw a list that is
        // not showing.
        RadioStreamManager.getInstance().addStateChangeListener(this);
        RadioStreamManager.getInstance().addSeekChangeListener(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        RadioStreamManager.getInstance().removeStateChangeListener(this);
        RadioStreamManager.getInstance().removeSeekChangeListener(this);
        super.onPause();
    }

    @Override
    public void onItemClick(int position, ViewData itemData) {
    }

    @Override
    public void fetchData() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The client id comes from the "SoundCloudClientId" preference, the same key update() uses
        // when it builds the stream URLs.
        new RequestBytesAsyncTask(jsonAdapter, getActivity(), "http://api.soundcloud.com/users/example-user/tracks?client_id=" + sharedPref.getString("SoundCloudClientId", null)).execute();
    }

    @Override
    public void streamStateChanged() {
        // A full redraw runs getView for each visible row, which reapplies play or pause icons and
        // seek bars.
        jsonAdapter.notifyDataSetChanged();
    }

    @Override
    public void streamSeekChanged() {
        Log.i("Social", "Seek update");
        // Called every 2000 ms while a stream plays, so each redraw moves the playing row's seek
        // bar to the current position.
        jsonAdapter.notifyDataSetChanged();
    }

    public class ListAdapter extends DataViewAdapter {

        public ListAdapter(Activity activity, int listItemLayout) {
            super(activity, listItemLayout);
        }

        @Override
        public void update(Object response) {
            // The response is the raw bytes of a JSON array, decoded with the default charset.
            byte[] jsonResponse = (byte[]) response;
            // Cleared before parsing. A parse failure, including a track without "title", stops
            // the loop: items added so far are kept. refreshFinished runs in every case.
            items.clear();
            try {
                JSONArray jsonArray = new JSONArray(new String(jsonResponse));
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SoundCloudListFragment.this.getActivity());
                String clientId = sharedPref.getString("SoundCloudClientId", null);
                String excludeGenre = sharedPref.getString("SoundCloudExcludeGenre", null);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // A track is kept when no genre is excluded, it has no genre, or its genre
                    // differs. Example: with "Podcast" excluded, a "Podcast" track is skipped,
                    // while a "House" track or one without a genre is kept.
                    if(excludeGenre == null || !jsonObject.has("genre") || !excludeGenre.equals(jsonObject.getString("genre"))) {
                        ViewData item = new ViewData();
                        // The item is added before "title" is read, so a track without a title
                        // leaves a row without a name when the loop stops.
                        items.add(item);
                        item.getViewData().put(R.id.textViewName, jsonObject.getString("title"));
                        if (jsonObject.has("genre")) {
                            item.setMetaData("genre", jsonObject.getString("genre"));
                        }
                        if (jsonObject.has("stream_url")) {
                            // Same URL form as SoundCloudHelper builds: stream_url plus
                            // "?client_id=" and the stored id.
                            item.setMetaData("stream-url", jsonObject.getString("stream_url") + "?client_id=" + clientId);
                        }
                        if (jsonObject.has("avatar_url")){
                            // The item is new, so this slot is always empty here; together with
                            // the next block, the image is artwork_url when present and avatar_url
                            // otherwise.
                            if(item.getViewData().get(R.id.imageView) == null) {
                                item.getViewData().put(R.id.imageView, jsonObject.getString("avatar_url"));
                            }
                        }
                        if (jsonObject.has("artwork_url")) {
                            item.getViewData().put(R.id.imageView, jsonObject.getString("artwork_url"));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            refreshFinished();
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view != null) {
                ThemeHelper.styleListItem(view, position, items.size());

                // Null for tracks without "stream_url"; clicking such a row calls playPause(null,
                // null), which only stops and clears the current stream.
                final String streamUrl = items.get(position).getMetaDataString("stream-url");

                final LinearLayout listitembackground = (LinearLayout)view.findViewById(R.id.listitembackground);
                listitembackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The same URL is passed twice: clicking the current row stops it,
                        // clicking another row switches to it, and an error on this stream gives
                        // up without a fallback.
                        RadioStreamManager.getInstance().playPause(streamUrl, streamUrl);
                    }
                });

                ImageView imageViewPlay = (ImageView)view.findViewById(R.id.buttonPlay);
                // A null alternative means the pause icon depends only on this row's URL.
                RadioStreamManager.getInstance().updateImageView(imageViewPlay, streamUrl, null);

                SeekBar seekBarSeek = (SeekBar)view.findViewById(R.id.seekBar);
                // Visible only on the row whose stream is audibly playing, and hidden on all
                // others.
                RadioStreamManager.getInstance().updateSeekBar(seekBarSeek, streamUrl);
            }
            return view;
        }
    }
}
