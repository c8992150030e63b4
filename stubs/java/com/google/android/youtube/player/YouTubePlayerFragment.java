/*
 * Stand-in for the YouTube Android Player API's player fragment (not served by any registry).
 * A plain stand-in for the player: it initializes at once and shows the id of the cued video.
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider, YouTubePlayer {
	private TextView textView;
	private String videoId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		textView = new TextView(getActivity());
		showVideo();
		return textView;
	}

	@Override
	public void initialize(String developerKey, OnInitializedListener listener) {
		listener.onInitializationSuccess(this, this, false);
	}

	@Override
	public void setPlayerStyle(PlayerStyle style) {
	}

	@Override
	public void cueVideo(String videoId) {
		this.videoId = videoId;
		showVideo();
	}

	private void showVideo() {
		if (textView != null && videoId != null) {
			textView.setText("YouTube: " + videoId);
		}
	}
}
