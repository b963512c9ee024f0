/*
 * Receives Cast device events. Volume and application-status changes are only logged. When the
 * receiver application disconnects, it clears MainActivity's shared remote player and asks
 * MusicService to pause playback.
 */
package com.dradaro.electroswingrevolution.cast;

import android.content.Context;
import android.util.Log;

import com.dradaro.electroswingrevolution.MainActivity;
import com.dradaro.electroswingrevolution.MusicService;
import com.google.android.gms.cast.Cast;

public class CastListener extends Cast.Listener {

    private static final String TAG = "CHRCAST-CL";
    private final Context context;

    public CastListener(Context context) {
        this.context = context;
    }

    @Override
    public void onVolumeChanged() {
        Log.d(TAG, "onVolumeChanged()");
    }

    @Override
    public void onApplicationStatusChanged() {
        Log.d(TAG, "onApplicationStatusChanged()");
    }

    @Override
    public void onApplicationDisconnected(int statusCode) {
        Log.d(TAG, "onApplicationDisconnected() with statusCode=" + statusCode);
        MainActivity.activeRemoteMediaPlayer = null;
        MusicService.sendCommand(context, MusicService.ACTION_PAUSE_MUSIC);
    }
}
