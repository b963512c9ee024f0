package com.dradaro.electroswingrevolution.random;

/**
 * Interface to be implemented by any class whose instances are intended to work together
 * with {@link AudioFocusHelper}.
 */
public interface MusicFocusable {
    void onGainedAudioFocus();
    /**
     * canDuck true means playback may go on at a lower volume instead of stopping.
     */
    void onLostAudioFocus(boolean canDuck);
}
