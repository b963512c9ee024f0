/*
 * Detects whether the app is running on a television by asking the system UI mode service for the
 * current mode type, and logs the result under the tag TV.
 */
package com.dradaro.electroswingrevolution.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

public class AndroidTVUtils {

    public static boolean isAndroidTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Only the television mode type returns true; desk, car, watch and normal modes all take
        // the false branch.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            Log.d("TV", "Running on a TV Device");
            return true;
        } else {
            Log.d("TV", "Running on a non-TV Device");
            return false;
        }
    }
}
