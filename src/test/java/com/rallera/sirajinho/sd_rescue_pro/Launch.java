/*
 * Runs a single Robolectric test that prints what the main screen shows instead of asserting. It
 * starts its own mirror server process and launches MainActivity. It then prints both tab titles,
 * the text of each info field and storage radio button, and every ISO list entry. The finally
 * block destroys the server process even when a lookup throws.
 */
package com.rallera.sirajinho.sd_rescue_pro;

import android.support.design.widget.TabLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the launcher activity under Robolectric, with the stand-ins of stubs/ up, and
 * prints what its screen shows. Run: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Process mirror = DownloadTest.startMirror();
        try {
            MainActivity activity = MainActivityTest.start();
            TabLayout tabs = activity.findViewById(R.id.tabs);
            System.out.println("Tabs: " + tabs.getTabAt(0).getText() + " | " + tabs.getTabAt(1).getText());
            // Every id here is read as a TextView; the two radio buttons qualify because
            // RadioButton extends TextView.
            int[] info = {R.id.info_os_version, R.id.info_api_level, R.id.info_device, R.id.info_model,
                    R.id.info_product, R.id.info_bootloader, R.id.info_rooted, R.id.radioButtonSD, R.id.radioButtonOTG};
            for (int id : info)
                System.out.println("Info: " + ((TextView) activity.findViewById(id)).getText());
            ListView list = activity.findViewById(R.id.iso_list);
            for (int i = 0; i < list.getCount(); i++)
                System.out.println("ISO: " + list.getItemAtPosition(i));
        } finally {
            mirror.destroy();
        }
    }
}
