/*
 * Builds the two-tab main screen: a ViewPager whose page 0 is an InfoFragment and page 1 an
 * IsoFragment, linked to a TabLayout that takes its tab titles from the adapter. BootHelper.init
 * runs before anything else so that every later BootHelper.getCurrent() call shares one kept
 * instance. Whenever an InfoFragment resumes, or page 0 is selected, showInfo refreshes that
 * fragment's mount strings. If RootUtil finds no su binary, showInfo also starts the fragment's
 * not-rooted blink. The field infoFragment holds the last resumed InfoFragment, and the page
 * listener reuses it.
 */
package com.rallera.sirajinho.sd_rescue_pro;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    /**
     * Set only by the fragment lifecycle callback below; showInfo reads it on both of its paths.
     */
    private InfoFragment infoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before this, BootHelper.getCurrent() hands out instances that are not kept.
        BootHelper.init();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = findViewById(R.id.container);
        // The adapter's getCount and getPageTitle decide how many tabs setupWithViewPager creates
        // and what each one is labelled.
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // The Info screen is shown again: on its own resume, and when its tab is selected.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                if (f instanceof InfoFragment) {
                    infoFragment = (InfoFragment) f;
                    showInfo();
                }
            }
        }, false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position 0 is the Info page, matching getItem and getPageTitle.
                if (position == 0)
                    showInfo();
            }
        });
    }

    /**
     * Mount strings are refreshed first; the blink is started only when checkRootMethod2 finds no
     * su in bin, xbin or sbin under the system root.
     */
    private void showInfo() {
        infoFragment.refreshMountStrings();
        if (!BootHelper.getCurrent().rootUtil.checkRootMethod2())
            infoFragment.infoRootBlink();
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Every position other than 0 yields the ISO fragment; getCount keeps positions to 0
            // and 1.
            if (position == 0)
                return InfoFragment.newInstance(1);
            return IsoFragment.newInstance(2);
        }

        @Override
        public int getCount() {
            // Must agree with getItem and getPageTitle, which only tell position 0 from the rest.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.tab_info : R.string.tab_iso);
        }
    }
}
