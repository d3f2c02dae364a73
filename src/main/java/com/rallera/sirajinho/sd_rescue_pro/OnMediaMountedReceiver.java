/*
 * Records where removable media was mounted: when the broadcast carries a data uri, it is toasted
 * and stored as the USB or SD card mount.
 */
package com.rallera.sirajinho.sd_rescue_pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class OnMediaMountedReceiver extends BroadcastReceiver {

    private final String TAG = OnMediaMountedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Media mounted!");

        if (intent != null && intent.getData() != null ) {
            Toast.makeText(context, "Media path: " + intent.getDataString(), Toast.LENGTH_LONG).show();
            // "usb" is tested first, so a uri containing both words counts as USB; one with
            // neither is only toasted.
            if(intent.getDataString().contains("usb"))
                BootHelper.getCurrent().usbMount = intent.getDataString();
            else if(intent.getDataString().contains("sdcard"))
                BootHelper.getCurrent().sdMount = intent.getDataString();
        }
    }
}
