/*
 * Shows build properties and root status, and lets the user choose the block device the shared
 * BootHelper will target. onCreateView fills the labels from Build and from BootHelper's mount
 * strings. The SD radio button sets the fixed SD path. The USB radio button runs "cat
 * /proc/partitions" through su on a background thread and stores the last whole sd disk it finds.
 * onResume redraws the root label on each resume, and refreshMountStrings relabels the radio
 * buttons from BootHelper.
 */
package com.rallera.sirajinho.sd_rescue_pro;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class InfoFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * These views are assigned in onCreateView, so methods that use them need the view to have
     * been created first.
     */
    private TextView infoOs, infoAPI, infoDevice, infoModel, infoProduct, infoBootloader, infoRooted, dfOutput;
    private AppCompatRadioButton sdcard,usbotg;

    public InfoFragment() {
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static InfoFragment newInstance(int sectionNumber) {
        InfoFragment fragment = new InfoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_info, container, false);
        infoOs = rootView.findViewById(R.id.info_os_version);
        infoAPI = rootView.findViewById(R.id.info_api_level);
        infoDevice = rootView.findViewById(R.id.info_device);
        infoModel = rootView.findViewById(R.id.info_model);
        infoProduct = rootView.findViewById(R.id.info_product);
        infoBootloader = rootView.findViewById(R.id.info_bootloader);
        infoRooted= rootView.findViewById(R.id.info_rooted);
        sdcard = rootView.findViewById(R.id.radioButtonSD);
        usbotg = rootView.findViewById(R.id.radioButtonOTG);
        dfOutput = rootView.findViewById(R.id.dfOutput);

        infoOs.setText(System.getProperty("os.version"));
        // Build.VERSION.SDK gives the API level as a string, so it can be set as text directly.
        infoAPI.setText(Build.VERSION.SDK);
        infoDevice.setText(Build.DEVICE);
        infoProduct.setText(Build.PRODUCT);
        infoModel.setText(Build.MODEL);
        infoBootloader.setText(Build.BOOTLOADER);
        // The labels use the mount strings as they are at creation; refreshMountStrings redraws
        // them later, with brackets.
        usbotg.setText("USB OTG "+BootHelper.getCurrent().usbMount);
        sdcard.setText("SD Card "+BootHelper.getCurrent().sdMount);

        sdcard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SD choice uses the fixed sdPath with no probing, unlike the USB choice.
                BootHelper.getCurrent().currentDevicePath = BootHelper.getCurrent().sdPath;
            }
        });
        usbotg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // su may wait for its permission prompt, so it runs off the UI thread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        ProcessBuilder processBuilder;
                        Process process;
                        BufferedReader in_usb;

                        String line_usb="";
                        String line;
                        processBuilder = new ProcessBuilder();
                        processBuilder.command("su", "-c", "cat /proc/partitions");
                        // stderr is merged into stdout, so any error text from su or cat is read
                        // and pattern-tested like partition lines.
                        processBuilder.directory(Environment.getRootDirectory());
                        processBuilder.redirectErrorStream(true);
                        try {
                            process = processBuilder.start();
                            try {
                                // The output is read only after the process exits. If the wait is
                                // interrupted, the code still goes on to read whatever output
                                // exists.
                                process.waitFor();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            in_usb = new BufferedReader(new InputStreamReader(process.getInputStream()));
                            Log.i("boot", "executing recovery script");
                            // keep the last line that names a whole sd disk, not a partition or another device
                            while((line=in_usb.readLine()) != null) {
                                Log.i("boot","dd "+line);
                                // The whole line must match and end in letters. For example, "   8
                                // 0   31260672 sdb" matches, while "sdb1" ends in a digit and so
                                // does not.
                                if(line.matches(".* sd[a-z]+"))
                                    line_usb = line;
                            }
                            process.destroy();

                            // The split is on single spaces and the last field is taken. "   8
                            // 16   31260672 sdb" gives "sdb", stored as "/dev/block/sdb". An empty
                            // line_usb splits to [""], so the last field is empty.
                            String[] array = line_usb.split(" ");
                            // An empty last field, as when no whole sd disk was listed, or an mmcblk name
                            // falls back to usbPath.
                            if(array[array.length-1].isEmpty()||array[array.length-1].contains("mmcblk"))
                                BootHelper.getCurrent().currentDevicePath = BootHelper.getCurrent().usbPath;
                            else
                                BootHelper.getCurrent().currentDevicePath = "/dev/block/"+array[array.length-1];
                        } catch (IOException e) {
                            // If su cannot be started, currentDevicePath keeps its previous value.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        return rootView;
    }

    public void infoRootBlink(){
        // The animation fades from invisible to visible over 200 ms, then reverses, after a 20 ms
        // start offset. It repeats until the view's animation is cleared.
        final Animation animation = new AlphaAnimation(0, 1); // Change alpha from invisible to fully visible
        animation.setDuration(200);
        animation.setStartOffset(20);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
        // Before onCreateView, infoRooted is null and the call does nothing.
        if(infoRooted!=null)
            infoRooted.startAnimation(animation);
    }

    /**
     * This needs onCreateView to have run, because it dereferences the radio buttons without a
     * null check.
     */
    public void refreshMountStrings(){
        usbotg.setText("USB OTG [ "+BootHelper.getCurrent().usbMount+" ]");
        sdcard.setText("SD Card [ "+BootHelper.getCurrent().sdMount+" ]");
    }

    @Override
    public void onResume(){
        super.onResume();
        // The root check runs again on every resume, so the label follows changes made while the
        // fragment was paused. When rootUtil is null, the label keeps its layout text.
        if(BootHelper.getCurrent().rootUtil != null) {
            if (BootHelper.getCurrent().rootUtil.checkRootMethod2()) {
                infoRooted.setTextColor(Color.GREEN);
                infoRooted.setText("ROOTED");
            } else {
                infoRooted.setTextColor(Color.RED);
                infoRooted.setText("NOT ROOTED");
            }
        }
    }
}
