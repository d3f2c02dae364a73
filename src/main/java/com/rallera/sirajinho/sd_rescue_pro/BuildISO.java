/*
 * Lets the user pick extension names for a distro and returns them to the calling activity.
 * onCreate reads every line of the asset info.lst into lines and shows them in listView. A tap
 * appends the tapped name to extToAdd unless it is already there. Typing two or more characters
 * scrolls to the first line that contains the text. The floating button ends the activity with
 * RESULT_OK, the picked names and whether the x86 radio is checked.
 */
package com.rallera.sirajinho.sd_rescue_pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class BuildISO extends AppCompatActivity {
    TextView buildingTxt;
    ProgressBar progressBarBuild;
    /**
     * List positions from the adapter index straight into this list, so it must keep the same
     * order as the adapter.
     */
    ArrayList<String> lines;
    ListView listView;
    EditText searchEdit;
    /**
     * Each name appears at most once, in the order the user tapped them.
     */
    ArrayList<String> extToAdd;
    String searchString;
    RadioButton x86, x86_64;

    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_build_iso);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        lines = new ArrayList<>();
        extToAdd = new ArrayList<>();
        listView = findViewById(R.id.listTCZ);
        searchEdit = findViewById(R.id.editSearch);
        x86 = findViewById(R.id.x86Radio);
        x86_64 = findViewById(R.id.x86_64Radio);

        // If the asset can't be opened or read, the exception is only logged and no adapter is
        // set, so lines stays empty and searches find nothing.
        try {
            InputStream inputreader = this.getAssets().open("info.lst");
            BufferedReader buffreader = new BufferedReader(new InputStreamReader(inputreader));
            String line;
            boolean hasnextLine = true;
            lines = new ArrayList<>();
            // Reading stops at the first null from readLine, so only real lines are added; blank
            // lines are kept as empty strings.
            while(hasnextLine){
                line = buffreader.readLine();
                if (line != null)
                    lines.add(line);
                hasnextLine = line != null;
            }
            buffreader.close();

            adapter = new ArrayAdapter<String>(this,
                    R.layout.tcz_row, lines);
            listView.setAdapter(adapter);


        } catch (IOException e) {
            e.printStackTrace();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // A linear scan guards against duplicates, so a second tap on the same name adds
                // nothing and shows no Snackbar.
                boolean contains=false;
                for(int x=0;x<extToAdd.size();x++){
                    if(extToAdd.get(x).equals(lines.get(position))){
                        contains=true;
                        break;
                    }
                }
                if(!contains) {
                    extToAdd.add(lines.get(position));
                    Snackbar.make(listView.getRootView(),
                            lines.get(position) + " added to your distro!",
                            Snackbar.LENGTH_LONG).show();
                }
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                    searchString = s.toString();
                    // Shorter text is ignored: typing "g" does nothing, while "gc" runs a search.
                    if (searchString.length() >= 2) {
                        searchExtension(searchString);
                    }
            }
        });


        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getApplicationContext(), extToAdd.size()+" extension will be loaded with you distro!", Toast.LENGTH_LONG).show();
                Intent returnIntent = new Intent();
                // The list is stored as a Serializable extra under "result", which the caller
                // reads back.
                returnIntent.putExtra("result",extToAdd);
                // The flag is false whenever the x86 button is not checked, including when neither
                // radio button is checked.
                if(x86.isChecked())
                    returnIntent.putExtra("x86",true);
                else
                    returnIntent.putExtra("x86",false);
                setResult(Activity.RESULT_OK,returnIntent);
                finish();
            }
        });
    }
    /**
     * Matching is a case-sensitive substring test from the top, and only the first hit is used.
     * For lines ["a.tcz", "gcc.tcz"] and "cc", the loop stops at position 1 and scrolls there.
     * When nothing matches, the list stays where it was.
     */
    public void searchExtension(String tcz){
        Log.i("search","searching for "+tcz);
        for(int x = 0;x<lines.size();x++){
            if(lines.get(x)!=null&&lines.get(x).contains(tcz)){
                Log.i("search","found at pos "+x);
                listView.setSelection(x);
                break;
            }
        }
    }


}
