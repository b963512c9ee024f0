package com.dradaro.electroswingrevolution.random;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the component that receives the media-button events.
 */
public class MediaButtonHelper {

    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }
}
