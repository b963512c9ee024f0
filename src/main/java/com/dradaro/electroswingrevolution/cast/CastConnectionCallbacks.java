/*
 * Once the Google API client connects, creates a new RemoteMediaPlayer, stores it in
 * MainActivity's static field and launches the receiver application. setApiClient has to be called
 * before the connection completes, because onConnected uses apiClient. Status updates from the
 * player, and the status read at launch, go through processNewCastStatus, which maps them to
 * MusicService.updateStatus. When the launch succeeds and local playback was playing before the
 * switch, it sends ACTION_START_MUSIC unless the receiver is already playing or buffering.
 */
package com.dradaro.electroswingrevolution.cast;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dradaro.electroswingrevolution.MainActivity;
import com.dradaro.electroswingrevolution.MusicService;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public class CastConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

    private final static String TAG = "CHRCAST-CCC";
    /**
     * Typed as Context although the constructor takes MainActivity; it is used only as the context
     * for MusicService calls.
     */
    private final Context mainActivity;
    /**
     * Stays null until setApiClient is called; onConnected passes it straight to the Cast API.
     */
    private GoogleApiClient apiClient;

    public CastConnectionCallbacks(MainActivity activity) {
        this.mainActivity = activity;
    }

    public void setApiClient(GoogleApiClient client) {
        this.apiClient = client;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "CastConnectionCallbacks.onConnected");
        // Each connection replaces any earlier player in the shared static field; both listeners
        // below are attached to this new instance.
        MainActivity.activeRemoteMediaPlayer = new RemoteMediaPlayer();

        MainActivity.activeRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
            @Override
            public void onStatusUpdated() {
                // Reads the static field when the callback fires, so it uses whichever player is
                // stored at that moment.
                MediaStatus mediaStatus = MainActivity.activeRemoteMediaPlayer.getMediaStatus();
                processNewCastStatus(mediaStatus);

            }
        });
        MainActivity.activeRemoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
            @Override
            public void onMetadataUpdated() {
                MediaInfo mediaInfo = MainActivity.activeRemoteMediaPlayer.getMediaInfo();
                if (mediaInfo != null) {
                    Log.i("METADATA", "onMetadataUpdated() " + mediaInfo.getMetadata());
                }
            }
        });
        try {
            // Routes messages on the player's namespace to the player so its status and metadata
            // can update; an IOException is rethrown unchecked, which ends onConnected before the
            // launch.
            Cast.CastApi.setMessageReceivedCallbacks(apiClient,
                    MainActivity.activeRemoteMediaPlayer.getNamespace(), MainActivity.activeRemoteMediaPlayer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try {
            // Passing false for relaunchIfRunning joins a receiver application that is already
            // running instead of restarting it; wasLaunched below tells the two cases apart.
            Cast.CastApi.launchApplication(apiClient, MainActivity.CAST_APP_ID, false).setResultCallback(
                    new ResultCallback<Cast.ApplicationConnectionResult>() {
                        @Override
                        public void onResult(Cast.ApplicationConnectionResult result) {
                            Log.i(TAG, "1. ResultCallback.onResult(): " + result.getStatus());
                            if (result.getStatus().isSuccess()) {
                                boolean wasLaunched = result.getWasLaunched();
                                MediaStatus mediaStatus = MainActivity.activeRemoteMediaPlayer.getMediaStatus();

                                if (MusicService.statusBeforeMovingToCast.equals("playing")) {
                                    // If the app was joined and reports PLAYING, no start command
                                    // is sent. If it was freshly launched, has no status yet or is
                                    // paused, the command is sent.
                                    if (wasLaunched || mediaStatus == null || (mediaStatus.getPlayerState() != MediaStatus.PLAYER_STATE_PLAYING && mediaStatus.getPlayerState() != MediaStatus.PLAYER_STATE_BUFFERING)) {
                                        MusicService.sendCommand(mainActivity, MusicService.ACTION_START_MUSIC);
                                    }
                                }
                                // Safe with a null status, which only happens when the receiver
                                // has not reported yet.
                                processNewCastStatus(mediaStatus);

                                // Asks the receiver for a fresh status, which arrives through the
                                // OnStatusUpdatedListener set above; the completion here is only
                                // logged.
                                MainActivity.activeRemoteMediaPlayer.requestStatus(apiClient).addStatusListener(new PendingResult.StatusListener() {
                                    @Override
                                    public void onComplete(Status status) {
                                        Log.i(TAG, "2. ResultCallback.onResult(): " + status);
                                    }
                                });
                            }
                        }
                    }
            );
        } catch (Exception e) {
            // Launch failures are only logged; the player stays registered and no status is
            // changed.
            Log.e("ERROR", "Error happened", e);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "CastConnectionCallbacks.onConnectionSuspended");
    }

    /**
     * A null status changes nothing. PAUSED and IDLE count as paused; any other state leaves the
     * MusicService status as it was.
     */
    private void processNewCastStatus(MediaStatus mediaStatus) {
        if (mediaStatus != null) {
            boolean isPlaying = mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING,
                    isBuffering = mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING,
                    isPaused = mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED || mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE;
            if (isPlaying) {
                Log.i(TAG, "onStatusUpdated(): Playing");
                MusicService.updateStatus(mainActivity, "playing");
            } else if (isBuffering) {
                Log.i(TAG, "onStatusUpdated(): Buffering");
                MusicService.updateStatus(mainActivity, "buffering");
            } else if (isPaused) {
                Log.i(TAG, "onStatusUpdated(): Paused");
                MusicService.updateStatus(mainActivity, "paused");
            } // Add more if you're interested
        }
    }
}
