/*
 * Logs a failed Google API client connection for casting. It has no retry and changes no state.
 */
package com.dradaro.electroswingrevolution.cast;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class CastConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "CHRCAST-CFL";

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed");
    }
}
