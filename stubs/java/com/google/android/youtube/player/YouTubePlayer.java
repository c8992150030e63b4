/*
 * Stand-in for the YouTube Android Player API (not served by any registry): only the members the
 * app calls. The player is a plain stand-in: it shows which video is cued and plays nothing.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {
	enum PlayerStyle { DEFAULT, MINIMAL, CHROMELESS }

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	void setPlayerStyle(PlayerStyle style);

	void cueVideo(String videoId);
}
