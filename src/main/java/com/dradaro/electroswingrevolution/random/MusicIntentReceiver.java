package com.dradaro.electroswingrevolution.random;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.dradaro.electroswingrevolution.MusicService;

/**
 * Turns headset and media-button presses into MusicService commands. Only the key-down of the keys
 * the remote control offers counts; other keys and actions are ignored.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                MusicService.sendCommand(context, MusicService.ACTION_START_MUSIC);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                MusicService.sendCommand(context, MusicService.ACTION_PAUSE_MUSIC);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // Playing or buffering pauses, anything else starts, as a tap on the radio does.
                String status = MusicService.getStatus();
                if (status.equals("playing") || status.equals("buffering")) {
                    MusicService.sendCommand(context, MusicService.ACTION_PAUSE_MUSIC);
                } else {
                    MusicService.sendCommand(context, MusicService.ACTION_START_MUSIC);
                }
                break;
        }
    }
}
