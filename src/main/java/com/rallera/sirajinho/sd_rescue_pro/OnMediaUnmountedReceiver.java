/*
 * Clears the stored USB or SD card mount in BootHelper.getCurrent() on unmount, matching the same
 * substrings as the mount receiver.
 */
package com.rallera.sirajinho.sd_rescue_pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnMediaUnmountedReceiver extends BroadcastReceiver {

    private final String TAG = OnMediaUnmountedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Media unmounted!");

        if (intent != null && intent.getData() != null ) {
            // An empty string, not null, marks the mount as absent; a uri matching neither word
            // changes nothing.
            if(intent.getDataString().contains("usb"))
                BootHelper.getCurrent().usbMount = "";
            else if(intent.getDataString().contains("sdcard"))
                BootHelper.getCurrent().sdMount = "";
        }
    }
}
