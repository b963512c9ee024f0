/*
 * Turns phone call-state changes into MusicService commands: a ringing call or one that is
 * dialing, active or on hold sends ACTION_VOLUME_DOWN, and a return to idle sends
 * ACTION_VOLUME_UP.
 */
package com.dradaro.electroswingrevolution;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class ChangeVolumePhoneStateListener extends PhoneStateListener {

    private MusicService musicService;

    public ChangeVolumePhoneStateListener(MusicService musicService) {
        this.musicService = musicService;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Any other state value falls out of the switch and sends nothing. Every command uses the
        // service passed to the constructor as its context.
        switch (state) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //A call is dialing, active or on hold
                Log.d("DEBUG", "OFFHOOK");
                MusicService.sendCommand(musicService, MusicService.ACTION_VOLUME_DOWN);
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.d("DEBUG", "RINGING");
                MusicService.sendCommand(musicService, MusicService.ACTION_VOLUME_DOWN);
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                Log.d("DEBUG", "IDLE");
                MusicService.sendCommand(musicService, MusicService.ACTION_VOLUME_UP);
                break;
        }

    }
}
