/*
 * Wraps the platform RemoteControlClient that the lock screen and media buttons use. The
 * constructor builds the client around the given PendingIntent, and the setters forward transport
 * flags and playback state unchanged. editMetadata hands back a chained editor: its putString and
 * putBitmap calls gather values until apply() pushes them to the client. Callers that register
 * with the AudioManager reach the platform object through getActualRemoteControlClient().
 */
package com.dradaro.electroswingrevolution.random;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Wraps the lock-screen RemoteControlClient that media-button presses reach through the given
 * PendingIntent.
 */
public class RemoteControlClientCompat {

    /**
     * One platform client per wrapper, fixed at construction; every method below forwards to it.
     */
    private final RemoteControlClient mActualRemoteControlClient;

    public RemoteControlClientCompat(PendingIntent pendingIntent) {
        mActualRemoteControlClient = new RemoteControlClient(pendingIntent);
    }

    public RemoteControlClient getActualRemoteControlClient() {
        return mActualRemoteControlClient;
    }

    public void setTransportControlFlags(int transportControlFlags) {
        mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    public void setPlaybackState(int state) {
        mActualRemoteControlClient.setPlaybackState(state);
    }

    /**
     * startEmpty true drops the metadata set before; nothing shows until apply().
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        // Each call wraps a fresh platform editor, so keep the returned object for the whole chain
        // and finish it with apply().
        return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
    }

    /**
     * An inner (non-static) class, so an editor can only be created through an enclosing wrapper's
     * editMetadata.
     */
    public class MetadataEditorCompat {

        private final RemoteControlClient.MetadataEditor mActualMetadataEditor;

        MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
            mActualMetadataEditor = actualMetadataEditor;
        }

        public MetadataEditorCompat putString(int key, String value) {
            mActualMetadataEditor.putString(key, value);
            // Returning this lets calls chain, as in editMetadata(true).putString(k1,
            // a).putString(k2, b).apply().
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            mActualMetadataEditor.putBitmap(key, bitmap);
            return this;
        }

        public void apply() {
            mActualMetadataEditor.apply();
        }
    }
}
