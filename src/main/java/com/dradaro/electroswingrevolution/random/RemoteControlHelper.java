package com.dradaro.electroswingrevolution.random;

import android.media.AudioManager;

/**
 * Registers a RemoteControlClientCompat with the AudioManager, so the lock-screen control shows its
 * state and metadata.
 */
public class RemoteControlHelper {

    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
        audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }
}
