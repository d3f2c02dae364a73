package com.rallera.sirajinho.sd_rescue_pro;

import android.os.Environment;

import java.io.File;

/**
 * Tells whether the device is rooted.
 */
public class RootUtil {

    /**
     * Rooted when an su binary stands in one of its usual places under the system root.
     */
    public boolean checkRootMethod2() {
        String[] paths = {"bin/su", "xbin/su", "sbin/su"};
        for (String path : paths) {
            if (new File(Environment.getRootDirectory(), path).exists())
                return true;
        }
        return false;
    }
}
