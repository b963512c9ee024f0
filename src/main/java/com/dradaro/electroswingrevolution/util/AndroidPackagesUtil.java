/*
 * Tells whether another app is present by asking the PackageManager for its info with no flags;
 * NameNotFoundException means not installed.
 */
package com.dradaro.electroswingrevolution.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Asks the package manager whether another app is installed.
 */
public class AndroidPackagesUtil {

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
