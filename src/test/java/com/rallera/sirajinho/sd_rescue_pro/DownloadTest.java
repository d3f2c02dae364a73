/*
 * Tests ISO downloads against a local HTTP server, run as a separate JVM process from
 * stubs/MirrorServer.java. The server starts once per class and is destroyed after the last test;
 * requests reach it through the proxy settings on the port named by mirror.port. Each test drives
 * the app under Robolectric, then calls waitForToasts to pump the main looper until the completion
 * toast appears. Finally it checks the stored file's bytes, BootHelper.getCurrent().isoPath and
 * the ISO filename field.
 */
package com.rallera.sirajinho.sd_rescue_pro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * One server process shared by every test in the class; Launch starts its own through
     * startMirror.
     */
    private static Process mirror;

    /** Starts the stand-in mirror of stubs/ on the port that the proxy settings name. */
    static Process startMirror() throws Exception {
        // Runs the JDK that is running the tests in single-file source mode, passing the port from
        // the mirror.port system property.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/MirrorServer.java", System.getProperty("mirror.port")).start();
        // Blocks until the server prints its listening line, so no test sends a request before the
        // socket is bound.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        return process;
    }

    @BeforeClass
    public static void upMirror() throws Exception {
        mirror = startMirror();
    }

    @AfterClass
    public static void downMirror() {
        mirror.destroy();
    }

    static void waitForToasts(int count) throws InterruptedException {
        // Polls at most 300 times with 50 ms sleeps, about 15 seconds in all, idling the main
        // looper each time so results posted from background work, such as toasts, get to run; it
        // stops early once the count is reached.
        for (int i = 0; i < 300 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exact match: a timeout fails the test, and so do extra toasts.
        assertEquals(count, ShadowToast.shownToastCount());
    }

    @Test
    public void tappingRowsDownloadsTheirIsosBehindTheProgressDialog() throws Exception {
        MainActivity activity = MainActivityTest.start();
        ListView list = activity.findViewById(R.id.iso_list);
        // Rows 0 and 15 are the first and last of the sixteen list entries, and urls[i] is the
        // address each one should fetch.
        int[] rows = {0, 15};
        String[] urls = {"http://mirrors.kernel.org/archlinux/iso/2017.03.01/archlinux-2017.03.01-dual.iso",
                "http://tinycorelinux.net/8.x/x86/release/CorePlus-current.iso"};
        for (int i = 0; i < rows.length; i++) {
            list.performItemClick(null, rows[i], rows[i]);
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // i + 1 because ShadowToast's count keeps growing across loop passes within one test.
            waitForToasts(i + 1);
            assertFalse(dialog.isShowing());
            assertEquals(100, dialog.getProgress());

            assertEquals("File downloaded stored at " + Environment.getExternalStorageDirectory(),
                    ShadowToast.getTextOfLatestToast());
            // The expected file name is the URL's last path segment, stored at the root of
            // external storage.
            File stored = new File(Environment.getExternalStorageDirectory(), urls[i].substring(urls[i].lastIndexOf('/') + 1));
            // Fetching the same URL again goes through the same server, whose ISO body repeats the
            // request URI 4000 times, so the saved file must match it byte for byte.
            try (InputStream sent = new URL(urls[i]).openStream()) {
                assertArrayEquals(sent.readAllBytes(), Files.readAllBytes(stored.toPath()));
            }
            assertEquals(stored.getPath(), BootHelper.getCurrent().isoPath);
            assertEquals(stored.getPath(), MainActivityTest.text(activity, R.id.iso_filename));
        }
    }

    @Test
    public void aPathTheMirrorDoesNotServeEndsInADownloadError() throws Exception {
        MainActivity activity = MainActivityTest.start();
        // The second registered fragment, which the test treats as the ISO tab's fragment.
        IsoFragment fragment = (IsoFragment) activity.getSupportFragmentManager().getFragments().get(1);
        // DownloadTask is a non-static inner class, so reflection passes the enclosing fragment as
        // the first constructor argument, followed by the Context and the String.
        AsyncTask<String, ?, ?> task = (AsyncTask<String, ?, ?>) ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(IsoFragment.class.getClassLoader(), IsoFragment.class.getName() + "$DownloadTask"),
                ClassParameter.from(IsoFragment.class, fragment), ClassParameter.from(Context.class, activity),
                ClassParameter.from(String.class, "sums"));
        // The path ends in neither .iso nor the custom build path, so the server answers 404 with
        // no body.
        task.execute("http://mirrors.kernel.org/archlinux/iso/2017.03.01/sha1sums.txt");
        waitForToasts(1);
        assertEquals("Download error: Server returned HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        // A failed download leaves isoPath at its empty starting value.
        assertEquals("", BootHelper.getCurrent().isoPath);
    }

    @Test
    public void customTinyCoreIsBuiltFromTheChosenExtensions() throws Exception {
        MainActivity main = MainActivityTest.start();
        // BuildISO is created on its own here; its result is later handed to the main activity by
        // hand.
        BuildISO build = Robolectric.buildActivity(BuildISO.class).setup().get();
        ListView tcz = build.findViewById(R.id.listTCZ);
        tcz.performItemClick(null, 0, 0);
        tcz.performItemClick(null, 1, 1);
        // Per the test's name, rows 0 and 1 and the x86_64 radio are the chosen extensions and
        // build.
        build.findViewById(R.id.x86_64Radio).performClick();
        build.findViewById(R.id.fab).performClick();
        ShadowActivity result = shadowOf(build);
        assertTrue(build.isFinishing());

        main.findViewById(R.id.iso_build_btn).performClick();
        // The click records a pending request in the main activity, then BuildISO's result code
        // and intent are delivered to that request.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                result.getResultCode(), result.getResultIntent());
        waitForToasts(2);

        File stored = new File(Environment.getExternalStorageDirectory(), "tinycore-custom.iso");
        String body = new String(Files.readAllBytes(stored.toPath()));
        // The server echoes the build and each tcz in request order, so this proves the query
        // carried the architecture and both extensions in the order they were tapped.
        assertTrue(body, body.contains("build=x86_64\ntcz=nano.tcz\ntcz=git.tcz\n"));
        assertEquals(stored.getPath(), MainActivityTest.text(main, R.id.iso_filename));
    }
}
