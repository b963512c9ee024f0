package com.dradaro.electroswingrevolution.random;

import android.content.Context;
import android.media.AudioManager;

/**
 * Relays system audio-focus changes to one MusicFocusable; focus is always requested for the music
 * stream with full gain.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    AudioManager mAM;
    MusicFocusable mFocusable; // will need to call this back

    public AudioFocusHelper(Context ctx, MusicFocusable focusable) {
        mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    /**
     * Requests audio focus. Returns whether request was successful or not.
     */
    public boolean requestFocus() {
        // Any result other than AUDIOFOCUS_REQUEST_GRANTED reads as false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Abandons audio focus. Returns whether request was successful or not.
     */
    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(this);
    }


    /**
     * Called by AudioManager on audio focus changes. We implement this by calling our
     * MusicFocusable appropriately to relay the message.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no focusable, every focus change is ignored.
        if (null == mFocusable) {
            return;
        }
        boolean gotFocus, lostFocus, canDuck;

        gotFocus = focusChange == AudioManager.AUDIOFOCUS_GAIN;
        // All three loss kinds count as lost, and only the can-duck loss sets canDuck. Transient
        // gains are ignored, because only AUDIOFOCUS_GAIN counts as gained.
        lostFocus = focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
        canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;

        if (gotFocus) {
            mFocusable.onGainedAudioFocus();
        } else if (lostFocus) {
            mFocusable.onLostAudioFocus(canDuck);
        }
    }
}
