/*
 * Holds the boot target settings that screens share: fixed SD and USB block paths, the chosen
 * device path, mount labels and an ISO path. Screens reach one instance through init and
 * getCurrent.
 */
package com.rallera.sirajinho.sd_rescue_pro;

public class BootHelper {
    private static BootHelper current;

    public final String sdPath = "/dev/block/mmcblk1";
    public final String usbPath = "/dev/block/sda";
    public String currentDevicePath = "";

    public boolean rooted = true;
    public RootUtil rootUtil = new RootUtil();
    public String sdMount = "";
    public String usbMount = "";

    public String isoPath= "";

    public BootHelper() {
    }

    public static void init() {
        current = new BootHelper();
    }

    /**
     * Before init runs, each call returns a fresh instance that is not kept, so values set on it
     * are not seen by later calls.
     */
    public static BootHelper getCurrent() {
        if (current == null) {
            return new BootHelper();
        }
        return current;
    }

}
