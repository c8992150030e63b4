/*
 * Plays one audio stream at a time through a single shared MediaPlayer and tells registered
 * listeners when playback starts, stops, fails or advances. playPause first stops whatever is
 * playing, then either prepares the requested URL asynchronously or, when that URL is already
 * current, leaves playback off, so one call acts as a toggle. While preparing, it can resume from
 * a remembered position and can fall back to an alternative URL on error. The static streamUrl
 * marks the current stream, and the update methods compare against it to choose icons and show
 * seek bars. Losing audio focus stops playback and remembers the stream, and regaining focus
 * restarts it.
 */
package nl.jalsatia.social.radio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.PublishInfoManager;

public class RadioStreamManager implements AudioManager.OnAudioFocusChangeListener {
    /**
     * State listeners are called at the end of every playPause, after preparation, after a player
     * error and on focus loss; stop() alone does not call them.
     */
    public interface RadioStreamStateListener {
        void streamStateChanged();
    }

    /**
     * Seek listeners are called by the timer every 2000 ms while a stream is actually playing.
     */
    public interface RadioStreamSeekListener {
        void streamSeekChanged();
    }

    /**
     * ArrayList allows duplicates, so a listener added twice is called twice, and each remove
     * takes out a single entry; listeners are called in the order they were added.
     */
    private List<RadioStreamStateListener> stateListeners = new ArrayList<RadioStreamStateListener>();
    private List<RadioStreamSeekListener> seekListeners = new ArrayList<RadioStreamSeekListener>();
    /**
     * Created lazily by getInstance; destroy clears it so the next getInstance builds a fresh
     * manager.
     */
    private static RadioStreamManager instance;
    private MediaPlayer mediaPlayer;
    /**
     * Static, so it is shared across instances and outlives destroy(); null means no stream is
     * current. It is set before preparation finishes, so a stream can be current while it is still
     * silent.
     */
    private static String streamUrl;
    /**
     * Stream that was current when audio focus was lost; while it is non-null, stop() keeps audio
     * focus, and focus regain replays this URL.
     */
    private String streamUrlOnAudioFocusLoss;
    /**
     * Last position in milliseconds for each URL. stop() saves it only when that stream was
     * audibly playing, and onPrepared reuses it the next time the same URL is prepared.
     */
    private Hashtable<String, Integer> positions = new Hashtable<String, Integer>();
    private Context context;
    /**
     * The Handler binds to the looper of the thread that constructs the manager; the seek timer
     * runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable timer;
    private static final int SEEK_UPDATE_INTERVAL = 2000;
    private AudioManager audioManager;

    private RadioStreamManager() {
    }

    public static RadioStreamManager getInstance() {
        if (instance == null) {
            instance = new RadioStreamManager();
        }
        return instance;
    }

    /**
     * Only drops the singleton reference; it does not touch this instance's player or listeners.
     */
    public void destroy() {
        instance = null;
    }

    /**
     * Must be set before updateMenuItem, updateImageView or playPause, which read resources,
     * preferences and the audio service through it.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void addStateChangeListener(RadioStreamStateListener listener) {
        stateListeners.add(listener);
    }

    public void removeStateChangeListener(RadioStreamStateListener listener) {
        stateListeners.remove(listener);
    }

    public void addSeekChangeListener(RadioStreamSeekListener listener) {
        seekListeners.add(listener);
    }

    public void removeSeekChangeListener(RadioStreamSeekListener listener) {
        seekListeners.remove(listener);
    }

    /**
     * The URL is PublishInfoManager's extra radio stream, or else the "RadioStream" preference; if
     * both are null, the icon is left as it is. When that URL is current, the icon shows stop,
     * otherwise play, and it is tinted with the "headerTextColor" preference (default "#000000").
     */
    public void updateMenuItem(MenuItem menuItem) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String radioStreamUrl = PublishInfoManager.getInstance(context).getExtraRadioStream();
        if (radioStreamUrl == null) radioStreamUrl = sharedPref.getString("RadioStream", null);
        if (radioStreamUrl != null) {
            if (streamUrl != null && streamUrl.equals(radioStreamUrl)) {
                BitmapDrawable image = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_menu_stop);
                image.setColorFilter(Color.parseColor(sharedPref.getString("headerTextColor", "#000000")), PorterDuff.Mode.SRC_ATOP);
                menuItem.setIcon(image);
            } else {
                BitmapDrawable image = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_menu_play);
                image.setColorFilter(Color.parseColor(sharedPref.getString("headerTextColor", "#000000")), PorterDuff.Mode.SRC_ATOP);
                menuItem.setIcon(image);
            }
        }
    }

    /**
     * Shows pause when either given URL is the current stream and play otherwise; a stream that is
     * still preparing already counts as current.
     */
    public void updateImageView(ImageView imageView, String streamUrl, String altStreamUrl) {
        if (RadioStreamManager.streamUrl != null && (RadioStreamManager.streamUrl.equals(streamUrl) || RadioStreamManager.streamUrl.equals(altStreamUrl))) {
            BitmapDrawable image = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_button_pause);
            image.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            imageView.setImageDrawable(image);
        } else {
            BitmapDrawable image = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_button_play);
            image.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            imageView.setImageDrawable(image);
        }
    }

    @SuppressLint("NewApi")
    public void updateSeekBar(SeekBar seekBarSeek, String streamUrl) {
        if (isPlaying(streamUrl)) {
            seekBarSeek.setMax(mediaPlayer.getDuration());
            seekBarSeek.setProgress(mediaPlayer.getCurrentPosition());
            seekBarSeek.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            // getThumb needs API 16 (Jelly Bean), hence this check and the NewApi suppression.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                seekBarSeek.getThumb().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            }
            seekBarSeek.setVisibility(View.VISIBLE);
            seekBarSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seek(seekBar.getProgress());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }
            });
        } else {
            seekBarSeek.setVisibility(View.GONE);
        }
    }

    /**
     * False while the player is only preparing, since MediaPlayer.isPlaying is false until
     * start().
     */
    public synchronized boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public synchronized boolean isPlaying(String streamUrl) {
        // A null URL always gives false.
        return mediaPlayer != null && mediaPlayer.isPlaying() && streamUrl != null && streamUrl.equals(RadioStreamManager.streamUrl);
    }

    /**
     * Saves the position before reset(), because reset() returns the player to the idle state and
     * loses it; idle is also what lets playPause call setDataSource again on the same player. The
     * timer is cancelled, and any exception is printed and swallowed.
     */
    public synchronized void stop() {
        L.d("RadioStreamManager begin stop");
        if (mediaPlayer != null) {
            try {
                if (RadioStreamManager.streamUrl != null && mediaPlayer.isPlaying()) {
                    positions.put(RadioStreamManager.streamUrl, mediaPlayer.getCurrentPosition());
                }
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                handler.removeCallbacks(timer);

                // Keep audio focus while a stream waits to resume after a focus loss
                if (audioManager != null) {
                    if (streamUrlOnAudioFocusLoss == null) audioManager.abandonAudioFocus(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Position is in milliseconds; the call is ignored when no player exists.
     */
    public synchronized void seek(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * The audio service is fetched once and kept for focus requests in later calls.
     */
    public synchronized void playPause(final String streamUrl, final String altStreamUrl) {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        // Always stops first, so a call either switches streams or just stops.
        stop();
        // Starts only when both URLs are non-null and neither is current; otherwise the call acts
        // as stop and clears the current stream. Example: with A playing, playPause(A, A) stops A
        // and leaves streamUrl null, while playPause(B, B) saves A's position and prepares B.
        if (streamUrl != null && !streamUrl.equals(RadioStreamManager.streamUrl) &&
                altStreamUrl != null && !altStreamUrl.equals(RadioStreamManager.streamUrl)) {
            try {
                // Set before preparing, so the listeners called at the end of this method already
                // see the new stream as current.
                RadioStreamManager.streamUrl = streamUrl;
                // Focus is requested on every start, and later changes arrive in
                // onAudioFocusChange.
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                // The player is reused after stop's reset and is recreated only after an error
                // path has released it and set it to null.
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                }
                mediaPlayer.setDataSource(context, Uri.parse(RadioStreamManager.streamUrl));
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Resumes only when the saved position lies inside the duration. Example:
                        // 90000 ms saved on a 180000 ms track seeks to 90000, while a position at
                        // or past the end starts from 0.
                        if (positions.containsKey(RadioStreamManager.streamUrl)) {
                            int position = positions.get(RadioStreamManager.streamUrl);
                            if (position < mp.getDuration()) {
                                seek(position);
                            }
                        }
                        mp.start();
                        // Listeners are called again here because isPlaying is now true, so
                        // redraws can show the seek bar.
                        for (RadioStreamStateListener listener : stateListeners) {
                            listener.streamStateChanged();
                        }
                        // Created once and reused, and posted again on each start because stop()
                        // removes it. It reposts itself every 2000 ms only while playing, and stops
                        // reposting once playback ends.
                        if (timer == null) {
                            timer = new Runnable() {
                                @Override
                                public void run() {
                                    if (RadioStreamManager.this.isPlaying()) {
                                        for (RadioStreamSeekListener listener : seekListeners) {
                                            listener.streamSeekChanged();
                                        }
                                        handler.postDelayed(this, SEEK_UPDATE_INTERVAL);
                                    }
                                }
                            };
                        }
                        // Removing first keeps at most one pending copy of the timer, for example
                        // when a fallback stream becomes prepared.
                        handler.removeCallbacks(timer);
                        handler.postDelayed(timer, SEEK_UPDATE_INTERVAL);
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Gives up when there is no alternative or the alternative is already
                        // current: the player is released and both the player and the current
                        // stream become null. Otherwise the alternative becomes current and is
                        // prepared on the same player. A second error then takes the first branch,
                        // because the alternative now equals streamUrl.
                        if (altStreamUrl == null || altStreamUrl.equals(RadioStreamManager.streamUrl)) {
                            Toast.makeText(context, "Stream is op het moment niet beschikbaar", Toast.LENGTH_SHORT).show();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            RadioStreamManager.streamUrl = null;
                        } else {
                            // Fall back to the alternative stream
                            Toast.makeText(context, "Bezig met laden. Dit kan even duren.", Toast.LENGTH_LONG).show();
                            RadioStreamManager.streamUrl = altStreamUrl;
                            mp.reset();
                            try {
                                mp.setDataSource(context, Uri.parse(RadioStreamManager.streamUrl));
                                mp.prepareAsync();
                            } catch (Exception e) {
                                Toast.makeText(context, "Stream is op het moment niet beschikbaar", Toast.LENGTH_SHORT).show();
                                mediaPlayer.release();
                                mediaPlayer = null;
                                RadioStreamManager.streamUrl = null;
                                e.printStackTrace();
                            }
                        }
                        // Listeners are called on both branches, so views see either the cleared
                        // stream or the fallback URL.
                        for (RadioStreamStateListener listener : stateListeners) {
                            listener.streamStateChanged();
                        }
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call an OnCompletionListener.
                        return true;
                    }
                });
                // Returns at once; onPrepared or onError runs later.
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                // Reached when setting up the data source fails before preparation starts; the
                // player is released and the current stream is cleared.
                Toast.makeText(context, "Stream is op het moment niet beschikbaar", Toast.LENGTH_SHORT).show();
                mediaPlayer.release();
                mediaPlayer = null;
                RadioStreamManager.streamUrl = null;
                e.printStackTrace();
            }
        } else {
            RadioStreamManager.streamUrl = null;
        }
        // Runs on every call, whether the stream started, was toggled off or failed.
        for (RadioStreamStateListener listener : stateListeners) {
            listener.streamStateChanged();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.i("Social", "onAudioFocusChange " + focusChange + " " + streamUrl);
        if (focusChange <= AudioManager.AUDIOFOCUS_LOSS) {
            // Stored before stop() so that stop keeps focus while a stream waits to resume; if
            // nothing was playing, this is null and stop abandons focus.
            streamUrlOnAudioFocusLoss = streamUrl;
            stop();
            streamUrl = null;
            for (RadioStreamStateListener listener : stateListeners) {
                listener.streamStateChanged();
            }
        } else {
            // streamUrl is null after the loss, so passing the saved URL as both arguments
            // restarts it; a null saved URL makes playPause only stop and clear.
            playPause(streamUrlOnAudioFocusLoss, streamUrlOnAudioFocusLoss);
            streamUrlOnAudioFocusLoss = null;
        }
    }
}
