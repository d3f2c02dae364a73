/*
 * Lists downloadable operating-system images, lets the user pick a local ISO or request a custom
 * build, and records the chosen image path for booting. Tapping a list row, picking a
 * content-provider file, or finishing the build screen each creates a DownloadTask. The task
 * streams the bytes to the root of external storage while a progress dialog and a partial wake
 * lock stay up. On success it writes the saved path into the isoPath text field and into
 * BootHelper.getCurrent().isoPath. A picked file with a plain path skips the copy and is stored
 * directly. The fields mProgressDialog and Filename are shared by every DownloadTask, so each new
 * task replaces the dialog the previous one used.
 */
package com.rallera.sirajinho.sd_rescue_pro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

public class IsoFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell a
     * file pick from a finished custom build.
     */
    private static final int FILEOPEN_CODE = 1;
    private static final int BUILD_FINISH = 2;

    private ListView listView;
    private EditText isoPath;
    private Button isoBtn;
    private Button buildBtn;
    private ProgressDialog mProgressDialog;
    /**
     * Destination path of the latest download; doInBackground assigns it on the background thread
     * and onPostExecute reads it back on the UI thread.
     */
    private String Filename;

    /**
     * Direct image URLs; onItemClick chooses one from the tapped row position, so their order must
     * stay in step with linuxList.
     */
    final String archLinux = "http://mirrors.kernel.org/archlinux/iso/2017.03.01/archlinux-2017.03.01-dual.iso";
    final String debian = "http://cdimage.debian.org/debian-cd/current/amd64/iso-cd/debian-8.7.1-amd64-netinst.iso";
    final String debian2 = "http://cdimage.debian.org/debian-cd/current/i386/iso-cd/debian-8.7.1-i386-netinst.iso";
    final String ubuntu = "http://archive.ubuntu.com/ubuntu/dists/yakkety/main/installer-amd64/current/images/netboot/mini.iso";
    final String ubuntu2 = "http://cdimage.ubuntu.com/ubuntu-mate/releases/16.04.1/release/ubuntu-mate-16.04.2-desktop-amd64.iso";
    final String ubuntu3 = "http://cdimage.ubuntu.com/ubuntu-mate/releases/16.04.1/release/ubuntu-mate-16.04.2-desktop-i386.iso";
    final String xubuntu = "http://cdimage.ubuntu.com/xubuntu/releases/zesty/beta-1/xubuntu-17.04-beta1-desktop-amd64.iso";
    final String xubuntu2 = "http://cdimage.ubuntu.com/xubuntu/releases/zesty/beta-1/xubuntu-17.04-beta1-desktop-i386.iso";
    final String knoppix = "http://ftp.knoppix.nl/os/Linux/distr/knoppix/ADRIANE-KNOPPIX_V7.2.0gCD-2013-07-28-DE.iso";
    final String freebsd = "http://ftp.freebsd.org/pub/FreeBSD/releases/ISO-IMAGES/10.1/FreeBSD-10.1-RELEASE-amd64-disc1.iso";
    final String freebsd2 = "http://ftp.freebsd.org/pub/FreeBSD/releases/ISO-IMAGES/10.1/FreeBSD-10.1-RELEASE-i386-disc1.iso";
    final String alpine1 = "https://nl.alpinelinux.org/alpine/v3.5/releases/x86/alpine-standard-3.5.2-x86.iso";
    final String alpine2 = "https://nl.alpinelinux.org/alpine/v3.5/releases/x86/alpine-extended-3.5.2-x86.iso";
    final String core = "http://tinycorelinux.net/8.x/x86/release/Core-current.iso";
    final String tinycore = "http://tinycorelinux.net/8.x/x86/release/TinyCore-current.iso";
    final String coreplus = "http://tinycorelinux.net/8.x/x86/release/CorePlus-current.iso";

    /**
     * Stores the section number in the arguments bundle, which the framework keeps and restores
     * when it recreates the fragment.
     */
    public static IsoFragment newInstance(int sectionNumber) {
        IsoFragment fragment = new IsoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, so it must
     * remain.
     */
    public IsoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_iso, container, false);
        listView = rootView.findViewById(R.id.iso_list);
        isoPath = rootView.findViewById(R.id.iso_filename);
        isoBtn = rootView.findViewById(R.id.iso_disk_btn);
        isoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFileManager();
            }
        });

        buildBtn = rootView.findViewById(R.id.iso_build_btn);
        buildBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // BuildISO returns its selection through onActivityResult under BUILD_FINISH.
                Intent i = new Intent(getActivity(), BuildISO.class);
                startActivityForResult(i, BUILD_FINISH);
            }
        });

        // Row labels whose positions 0–15 drive both the URL chosen in onItemClick and the logo
        // range in isoAdapter.getView, so inserting or reordering an entry means updating both
        // if-chains.
        String[] linuxList = {"Arch Linux (Dual)", "Debian (AMD64)", "Debian (i386)", "Ubuntu (net)", "Ubuntu (AMD64)",
                "Ubuntu (i386)", "Xubuntu (AMD64)", "Xubuntu (i386)", "Knoppix", "FreeBSD (AMD64)", "FreeBSD (i386)",
                "Alpine (x86)", "Alpine Ext. (x86)", "Core (16MB)", "TinyCore", "CorePlus"};

        listView.setAdapter(new isoAdapter(getActivity(), linuxList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i selects the URL. The same URL goes to the constructor, where it only
                // labels the dialog, and to execute, where doInBackground fetches it. A position
                // outside 0–15 starts nothing.
                if (i == 0) {
                    DownloadTask downloadTask = new DownloadTask(getActivity(), archLinux);
                    downloadTask.execute(archLinux);
                } else if (i == 1) {
                    DownloadTask downloadTask = new DownloadTask(getActivity(), debian);
                    downloadTask.execute(debian);
                } else if (i == 2) {
                    DownloadTask downloadTask = new DownloadTask(getActivity(), debian2);
                    downloadTask.execute(debian2);
                } else if (i == 3) {
                    DownloadTask downloadTask = new DownloadTask(getActivity(), ubuntu);
                    downloadTask.execute(ubuntu);
                } else if (i == 4) {
                    DownloadTask downloadTask = new DownloadTask(getActivity(), ubuntu2);
                    downloadTask.execute(ubuntu2);
                } else if (i == 5) {
                    DownloadTask downloadTask = new DownloadTask(getActivity(), ubuntu3);
                    downloadTask.execute(ubuntu3);
                } else if (i == 6) {
                    DownloadTask downloadTask = new DownloadTask(getActivity(), xubuntu);
                    downloadTask.execute(xubuntu);
                } else if (i == 7) {
                    DownloadTask downloadTask = new DownloadTask(getActivity(), xubuntu2);
                    downloadTask.execute(xubuntu2);
                } else if (i == 8) {
                    DownloadTask downloadTask = new DownloadTask(getActivity(), knoppix);
                    downloadTask.execute(knoppix);
                } else if (i == 9) {
                    DownloadTask downloadTask = new DownloadTask(getActivity(), freebsd);
                    downloadTask.execute(freebsd);
                } else if (i == 10) {
                    DownloadTask downloadTask = new DownloadTask(getActivity(), freebsd2);
                    downloadTask.execute(freebsd2);
                } else if (i == 11) {
                    DownloadTask downloadTask = new DownloadTask(getActivity(), alpine1);
                    downloadTask.execute(alpine1);
                } else if (i == 12) {
                    DownloadTask downloadTask = new DownloadTask(getActivity(), alpine2);
                    downloadTask.execute(alpine2);
                } else if (i == 13) {
                    DownloadTask downloadTask = new DownloadTask(getActivity(), core);
                    downloadTask.execute(core);
                } else if (i == 14) {
                    DownloadTask downloadTask = new DownloadTask(getActivity(), tinycore);
                    downloadTask.execute(tinycore);
                } else if (i == 15) {
                    DownloadTask downloadTask = new DownloadTask(getActivity(), coreplus);
                    downloadTask.execute(coreplus);
                }
            }
        });

        return rootView;
    }

    /**
     * Adapter over the label array; a row's position is both its item id and the key for its logo.
     */
    class isoAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        Context context;
        String[] data;

        public isoAdapter(Context context, String[] data) {
            this.context = context;
            this.data = data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return this.data.length;
        }

        @Override
        public Object getItem(int i) {
            return data[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled row when the list offers one and inflates a new row only
            // otherwise.
            View vi = view;
            if (vi == null) {
                vi = inflater.inflate(R.layout.row_iso, null);
            }

            TextView text = vi.findViewById(R.id.iso_name);
            text.setText(data[i]);

            ImageView logo = vi.findViewById(R.id.iso_logo);
            // Logos are grouped by position ranges 0, 1–2, 3–7, 8, 9–10, 11–12 and 13–15; for
            // example, row 6 falls in 3–7 and gets the same logo as row 3.
            if (i == 0) {
                logo.setImageDrawable(getResources().getDrawable(R.drawable.archlinux));
            } else if (i >= 1 && i <= 2) {
                logo.setImageDrawable(getResources().getDrawable(R.drawable.debianlogo));
            } else if (i >= 3 && i <= 7) {
                logo.setImageDrawable(getResources().getDrawable(R.drawable.ubuntulogo));
            } else if (i == 8) {
                logo.setImageDrawable(getResources().getDrawable(R.drawable.knoppixlogo));
            } else if (i > 8 && i <= 10) {
                logo.setImageDrawable(getResources().getDrawable(R.drawable.freebsdlogo));
            } else if (i > 10 && i <= 12) {
                logo.setImageDrawable(getResources().getDrawable(R.drawable.alpinelinux));
            } else if (i > 12 && i <= 15) {
                logo.setImageDrawable(getResources().getDrawable(R.drawable.tinycore));
            }
            return vi;
        }
    }

    private void openFileManager() {
        // Asks any installed picker for an ISO-typed document; the result arrives under
        // FILEOPEN_CODE.
        Intent fileintent = new Intent(Intent.ACTION_GET_CONTENT);
        fileintent.setType("application/x-iso-image");
        try {
            startActivityForResult(fileintent, FILEOPEN_CODE);
        } catch (ActivityNotFoundException e) {
            Log.e("tag", "No activity can handle picking a file. Showing alternatives.");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or build screen can return a null intent; returning here keeps the
        // branches below from dereferencing it.
        if (data == null)
            return;

        switch (requestCode) {
            case FILEOPEN_CODE:
                // A provider's content uri has no file path, so its file is copied into storage.
                if (resultCode == Activity.RESULT_OK && "content".equals(data.getData().getScheme())) {
                    DownloadTask downloadTask = new DownloadTask(getActivity(), data.getDataString());
                    downloadTask.execute(data.getDataString());
                } else if (resultCode == Activity.RESULT_OK) {
                    // For a non-content uri such as file:, the path is used in place with no copy,
                    // updating the text field and the boot helper directly.
                    String realPath = data.getData().getPath();
                    isoPath.setText(realPath);
                    BootHelper.getCurrent().isoPath = realPath;
                }
                break;
            case BUILD_FINISH:
                if (resultCode == Activity.RESULT_OK) {
                    // Builds the query for the remote custom build from three parts: a
                    // five-character id cut from a random UUID, the chosen extension names each
                    // followed by a comma, and the architecture. For ext ["a","b"] with x86 true,
                    // the suffix is ?id=<5 chars>&tcz=a,b,&build=x86.
                    ArrayList<String> ext = data.getStringArrayListExtra("result");
                    // A missing extra defaults to the 32-bit build.
                    boolean x86 = data.getBooleanExtra("x86", true);
                    String url = "http://203.0.113.10/customlinux/tinycore.php?id="+ UUID.randomUUID().toString().substring(0, 5);

                    String extensionsURL = "&tcz=";
                    for (String e : ext) {
                        extensionsURL += e + ",";
                    }
                    url += extensionsURL;
                    if(x86) {
                        url += "&build=x86";
                    } else {
                        url += "&build=x86_64";
                    }

                    // Here the constructor argument is a description for the dialog rather than
                    // the URL, so the long query string is not shown as the message.
                    DownloadTask downloadTask = new DownloadTask(getActivity(), "Custom TinyCore Distro build & downloading");
                    downloadTask.execute(url);
                }
                break;
        }
    }

    /**
     * Copies one source, an http(s) URL or a content uri, to a file in external storage.
     * doInBackground returns null on success or an error text, which onPostExecute turns into a
     * toast.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private PowerManager.WakeLock mWakeLock;

        public DownloadTask(Context context, String urlPath) {
            this.context = context;
            // Writes the fragment's shared dialog field, so the dialog is built when the task is
            // constructed, before execute, and onPreExecute shows it.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage("Downloading " + urlPath+" ...");
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Back-press dismissal is disabled, leaving the Cancel button as the only way out. The
            // button calls cancel(true), which sets isCancelled for the copy loop and interrupts
            // the worker thread.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                    dialog.dismiss();
                }
            });
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                // a picked file's content uri is read through the content resolver
                boolean picked = sUrl[0].startsWith("content:");
                if (!picked) {
                    URL url = new URL(sUrl[0]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // Any status other than 200, redirects included, ends the task with the status
                    // line as its error text.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = picked ? -1 : connection.getContentLength();

                // download the file
                input = picked ? context.getContentResolver().openInputStream(Uri.parse(sUrl[0]))
                        : connection.getInputStream();
                // The file name is the last slash-separated piece of the source string; for
                // example, ".../release/Core-current.iso" is saved as <external
                // storage>/Core-current.iso. For a content uri it is the uri's last segment.
                String[] file = sUrl[0].split("/");
                Filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + file[file.length - 1];
                // Build-server URLs end in a query string that would be a poor file name. They
                // always save under one fixed name, so each custom build overwrites the previous
                // one.
                if(sUrl[0].contains("http://203.0.113.10/")) {
                    Filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tinycore-custom.iso";
                }

                // FileOutputStream creates or truncates the target, so downloading the same image
                // again replaces the old file.
                output = new FileOutputStream(Filename);

                // Copies in 4 KB chunks. total is a long so that total * 100 cannot overflow; with
                // an int it would overflow past about 21 MB (2^31 / 100).
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with the dialog's Cancel button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // Progress is published only when the server reported a length; for example,
                    // 5,000,000 of 20,000,000 bytes gives 25. Picked files and unknown lengths
                    // leave the dialog indeterminate.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception, including a bad URL, a refused connection or a failed write,
                // becomes the task's error text.
                return e.toString();
            } finally {
                // Errors while closing are ignored, so the result chosen above, success or error
                // text, is what gets returned.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                // connection stays null for content uris, so disconnect runs only for network
                // sources.
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A partial wake lock keeps the CPU running with the screen off so a long download
            // continues. It is taken on the UI thread before doInBackground starts and released in
            // onPostExecute or onCancelled.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            // The first update switches the bar to determinate with a 0–100 scale, matching the
            // percentage published from doInBackground.
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // onPostExecute is skipped after cancel, so release the wake lock here
            if (mWakeLock != null && mWakeLock.isHeld())
                mWakeLock.release();
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after doInBackground returns without being cancelled; a null
            // result means the copy completed.
            mWakeLock.release();
            mProgressDialog.dismiss();
            if (result != null) {
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
            }
            else {
                // The toast names only the storage directory. The full path goes to the text field
                // and to BootHelper.getCurrent().isoPath, which then holds the image to use.
                Toast.makeText(context, "File downloaded stored at " + Environment.getExternalStorageDirectory(), Toast.LENGTH_SHORT).show();
                BootHelper.getCurrent().isoPath = Filename;
                isoPath.setText(Filename);
            }
        }
    }

}
