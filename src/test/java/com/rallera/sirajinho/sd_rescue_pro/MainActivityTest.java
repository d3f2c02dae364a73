/*
 * Tests MainActivity: launcher resolution and tabs, the device info and root label, the SD and USB
 * OTG target buttons, and media mount broadcasts. Root detection is steered by replacing
 * Environment's static Android-root field. restoreSystemRoot puts back, after each test, the value
 * read when the class loaded. start and text are helpers that the other test classes share. Work
 * queued with AsyncTask.execute is awaited by queuing a latch behind it on the same serial
 * executor.
 */
package com.rallera.sirajinho.sd_rescue_pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.animation.Animation;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // stubs/system, with the su stand-in in its bin (ANDROID_ROOT of the test JVM)
    private static final File SYSTEM_ROOT = Environment.getRootDirectory();

    static MainActivity start() {
        // setup drives create, start and resume; idling the main looper then runs posted work so
        // the fragments' views are filled in.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void setSystemRoot(File root) {
        // Environment.getRootDirectory returns this static field, so RootUtil's su lookup follows
        // whatever root is set here.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", root);
    }

    @After
    public void restoreSystemRoot() {
        setSystemRoot(SYSTEM_ROOT);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherShowsInfoAndIsoTabsOverOneBootHelper() {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent must resolve to MainActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Info", tabs.getTabAt(0).getText());
        assertEquals("ISO", tabs.getTabAt(1).getText());
        // The same instance on both calls shows that BootHelper.init made getCurrent return a kept
        // instance.
        assertSame(BootHelper.getCurrent(), BootHelper.getCurrent());
    }

    @Test
    public void infoScreenShowsTheDeviceAndRooted() {
        MainActivity activity = start();
        assertEquals(System.getProperty("os.version"), text(activity, R.id.info_os_version));
        assertEquals(Build.VERSION.SDK, text(activity, R.id.info_api_level));
        assertEquals(Build.DEVICE, text(activity, R.id.info_device));
        assertEquals(Build.MODEL, text(activity, R.id.info_model));
        assertEquals(Build.PRODUCT, text(activity, R.id.info_product));
        assertEquals(Build.BOOTLOADER, text(activity, R.id.info_bootloader));

        TextView rooted = activity.findViewById(R.id.info_rooted);
        // With su present under the system root: green "ROOTED" text and no animation, so showInfo
        // did not start the blink.
        assertEquals("ROOTED", rooted.getText().toString());
        assertEquals(Color.GREEN, rooted.getCurrentTextColor());
        assertNull(rooted.getAnimation());
    }

    @Test
    public void withoutSuTheRootLabelBlinksNotRooted() {
        // A root that does not exist holds no bin/su, xbin/su or sbin/su, so checkRootMethod2
        // returns false.
        setSystemRoot(new File(SYSTEM_ROOT, "missing"));
        MainActivity activity = start();
        TextView rooted = activity.findViewById(R.id.info_rooted);
        assertEquals("NOT ROOTED", rooted.getText().toString());
        assertEquals(Color.RED, rooted.getCurrentTextColor());
        // The not-rooted blink repeats without end.
        assertEquals(Animation.INFINITE, rooted.getAnimation().getRepeatCount());
    }

    @Test
    public void sdCardTargetsMmcblk1() {
        MainActivity activity = start();
        activity.findViewById(R.id.radioButtonSD).performClick();
        // The SD target is a fixed device path, set synchronously by the click.
        assertEquals("/dev/block/mmcblk1", BootHelper.getCurrent().currentDevicePath);
    }

    /** Waits until the tasks that AsyncTask.execute queued before this call have run. */
    private static void awaitQueuedTasks() throws InterruptedException {
        // AsyncTask.execute uses the serial executor, so this countdown runs only after every task
        // queued before it; the wait is capped at 30 seconds.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    @Test
    public void usbOtgTargetsTheLastWholeSdDiskThroughSuOffTheUiThread() throws Exception {
        MainActivity activity = start();
        // The blocking task occupies the serial executor, so the OTG click's su work queues behind
        // it; this lets the test see that the tap itself does not set the path.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        try {
            activity.findViewById(R.id.radioButtonOTG).performClick();
            // the tap returns while su has yet to run
            assertEquals("", BootHelper.getCurrent().currentDevicePath);
        } finally {
            // Released in finally so the queued work is not stuck if the assertion fails.
            hold.countDown();
        }
        awaitQueuedTasks();
        // partitions (sda1) and other devices (vda, loop0, mmcblk0) are passed over
        String expected = "/dev/block/sda";
        for (String line : Files.readAllLines(Paths.get("/proc/partitions")))
            if (line.matches(".* sd[a-z]+"))
                expected = "/dev/block/" + line.substring(line.lastIndexOf(' ') + 1);
        assertEquals(expected, BootHelper.getCurrent().currentDevicePath);

        // su can't start in a missing system root: the target stays as it was
        activity.findViewById(R.id.radioButtonSD).performClick();
        setSystemRoot(new File(SYSTEM_ROOT, "missing"));
        activity.findViewById(R.id.radioButtonOTG).performClick();
        awaitQueuedTasks();
        assertEquals("/dev/block/mmcblk1", BootHelper.getCurrent().currentDevicePath);
    }

    private static void deliver(String action, String path) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, Uri.parse(path));
        // Exactly one manifest receiver must match the action and data URI; it is created through
        // its no-argument constructor and called directly, without a real broadcast.
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        BroadcastReceiver receiver = (BroadcastReceiver) ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(context.getClassLoader(), receivers.get(0).activityInfo.name));
        receiver.onReceive(context, intent);
    }

    @Test
    public void mediaBroadcastsStoreMountsThatTheInfoScreenShowsAgain() {
        MainActivity activity = start();
        // A usb path fills usbMount, and the receiver's toast echoes the URI.
        deliver(Intent.ACTION_MEDIA_MOUNTED, "file:///mnt/media_rw/usb1");
        assertEquals("Media path: file:///mnt/media_rw/usb1", ShadowToast.getTextOfLatestToast());
        deliver(Intent.ACTION_MEDIA_MOUNTED, "file:///storage/sdcard1");
        // This mount matches neither field, so both earlier values stay unchanged.
        deliver(Intent.ACTION_MEDIA_MOUNTED, "file:///mnt/cdrom");
        assertEquals("file:///mnt/media_rw/usb1", BootHelper.getCurrent().usbMount);
        assertEquals("file:///storage/sdcard1", BootHelper.getCurrent().sdMount);

        ViewPager pager = activity.findViewById(R.id.container);
        // Leaving page 0 and coming back fires onPageSelected(0), so showInfo refreshes the radio
        // labels.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        assertEquals("USB OTG [ file:///mnt/media_rw/usb1 ]", text(activity, R.id.radioButtonOTG));
        assertEquals("SD Card [ file:///storage/sdcard1 ]", text(activity, R.id.radioButtonSD));

        // An unmount clears only the field whose value matches the URI.
        deliver(Intent.ACTION_MEDIA_UNMOUNTED, "file:///mnt/media_rw/usb1");
        assertEquals("", BootHelper.getCurrent().usbMount);
        assertEquals("file:///storage/sdcard1", BootHelper.getCurrent().sdMount);
        deliver(Intent.ACTION_MEDIA_UNMOUNTED, "file:///storage/sdcard1");
        assertEquals("", BootHelper.getCurrent().sdMount);
    }
}
