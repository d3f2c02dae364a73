/*
 * Tests the ISO tab and the extension-picking screen. It checks the ISO list's rows and logos, and
 * the ISO picker for both file and content URIs. It also checks BuildISO's extension list, search
 * selection, single-add rule and result intent. Each test starts MainActivity through
 * MainActivityTest.start, which idles the main looper so that the fragments' views are filled. The
 * content-URI case finishes in the background, so it waits on its toast with
 * DownloadTest.waitForToasts.
 */
package com.rallera.sirajinho.sd_rescue_pro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IsoFragmentTest {

    @Test
    public void isoListShowsSixteenDistributionsWithTheirLogos() {
        ListView list = MainActivityTest.start().findViewById(R.id.iso_list);
        // One expected logo resource per row, in list order; its length of 16 also fixes the
        // expected row count.
        int[] logos = {R.drawable.archlinux, R.drawable.debianlogo, R.drawable.debianlogo,
                R.drawable.ubuntulogo, R.drawable.ubuntulogo, R.drawable.ubuntulogo, R.drawable.ubuntulogo,
                R.drawable.ubuntulogo, R.drawable.knoppixlogo, R.drawable.freebsdlogo, R.drawable.freebsdlogo,
                R.drawable.alpinelinux, R.drawable.alpinelinux, R.drawable.tinycore, R.drawable.tinycore,
                R.drawable.tinycore};
        assertEquals(logos.length, list.getCount());
        for (int i = 0; i < logos.length; i++) {
            // Passing a null convertView makes the adapter inflate a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(list.getItemAtPosition(i), ((TextView) row.findViewById(R.id.iso_name)).getText());
            ImageView logo = row.findViewById(R.id.iso_logo);
            // Compares the resource the drawable was created from; the "row i" message names the
            // failing row.
            assertEquals("row " + i, logos[i], shadowOf(logo.getDrawable()).getCreatedFromResId());
        }
        assertEquals("Arch Linux (Dual)", list.getItemAtPosition(0));
    }

    @Test
    public void isoButtonPicksAFileIntoTheIsoField() throws Exception {
        MainActivity activity = MainActivityTest.start();
        activity.findViewById(R.id.iso_disk_btn).performClick();
        // The button must launch a picker for a result, with GET_CONTENT and the ISO MIME type.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("application/x-iso-image", picker.intent.getType());

        // A file URI is used as a path directly: no copy is made and no toast is shown, which is
        // why the later wait expects exactly one toast.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/Download/rescue.iso")));
        assertEquals("/sdcard/Download/rescue.iso", BootHelper.getCurrent().isoPath);
        assertEquals("/sdcard/Download/rescue.iso",
                MainActivityTest.text(activity, R.id.iso_filename));

        // a provider's content uri: its file is copied into storage, and the copy is the ISO
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Arescue.iso");
        // "picked image\n" is 13 bytes, so the stream holds 13,000 bytes.
        byte[] image = "picked image\n".repeat(1000).getBytes();
        // The shadow content resolver serves this stream whenever the app opens the document URI.
        shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(image));
        activity.findViewById(R.id.iso_disk_btn).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(document));
        DownloadTest.waitForToasts(1);
        // isoPath now names the copy, whose bytes must equal those that the resolver served.
        assertArrayEquals(image, Files.readAllBytes(Paths.get(BootHelper.getCurrent().isoPath)));
        assertEquals(BootHelper.getCurrent().isoPath,
                MainActivityTest.text(activity, R.id.iso_filename));
    }

    @Test
    public void buildIsoListsSearchesAddsOnceAndHandsTheListBack() throws Exception {
        MainActivity main = MainActivityTest.start();
        main.findViewById(R.id.iso_build_btn).performClick();
        // The build button must start BuildISO for a result.
        assertEquals(BuildISO.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        BuildISO activity = Robolectric.buildActivity(BuildISO.class).setup().get();
        ListView list = activity.findViewById(R.id.listTCZ);
        // One list row per line of the assets file info.lst.
        assertEquals(Files.readAllLines(Paths.get("src/main/assets/info.lst")).size(), list.getCount());
        assertEquals("nano.tcz", list.getItemAtPosition(0));

        EditText search = activity.findViewById(R.id.editSearch);
        int before = list.getSelectedItemPosition();
        // After each edit the looper is idled so the search's posted work runs: "w" must leave the
        // selection where it was, while "disk" must select testdisk.tcz.
        search.setText("w");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, list.getSelectedItemPosition());
        search.setText("disk");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("testdisk.tcz", list.getSelectedItem());

        list.performItemClick(null, 0, 0);
        // Tapping the same row twice must add it only once and show only one snackbar.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.extToAdd.size());
        ArrayList<View> snackbars = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(snackbars, "nano.tcz added to your distro!",
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, snackbars.size());

        activity.findViewById(R.id.fab).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The chosen names come back under "result"; the "x86" extra is true here, although no
        // architecture radio was tapped.
        assertEquals(Collections.singletonList("nano.tcz"), result.getStringArrayListExtra("result"));
        assertTrue(result.getBooleanExtra("x86", false));
    }
}
