/*
 * Click handler that pauses this app's MusicService and hands a song name to the Spotify app as a
 * play-from-search query, aiming at Spotify's main activity by explicit component.
 */
package com.dradaro.electroswingrevolution.util;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.dradaro.electroswingrevolution.MusicService;

public class SpotifyListener implements View.OnClickListener {

	public static final String SPOTIFY_ACTIVITY = "com.spotify.music.MainActivity";
	public static final String SPOTIFY_PACKAGE = "com.spotify.music";

	Context context = null;
	String song = null;

	public SpotifyListener(Context context, String song) {
		this.context = context;
		this.song = song;
	}

	@Override
	public void onClick(View view) {
		// Pausing first keeps this app's stream from playing over Spotify.
		MusicService.sendCommand(context, MusicService.ACTION_PAUSE_MUSIC);

		Intent intent = new Intent(Intent.ACTION_MAIN);
		// This replaces the ACTION_MAIN given to the constructor, so Spotify receives the media
		// play-from-search action with the song as SearchManager.QUERY.
		intent.setAction(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
		intent.setComponent(
				new ComponentName(SPOTIFY_PACKAGE, SPOTIFY_ACTIVITY));
		intent.putExtra(SearchManager.QUERY, song);
		context.startActivity(intent);
	}
	
}
