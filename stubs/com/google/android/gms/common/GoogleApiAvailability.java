// Stand-in for Google Play services' availability check here: services count as present when the
// package com.google.android.gms is installed on the device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /**
     * This stub ignores errorCode and requestCode and shows one fixed message, unlike Play
     * services, whose dialog depends on the error and can launch a resolution.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("This app needs Google Play services, which are missing from your device.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
