/*
 * Hosts two chart pages, monthly then yearly, in a ViewPager with a row of tappable tab labels
 * above it. onCreateView builds the page list, wires each even-indexed child of the tabs row to
 * select page i / 2, then attaches the adapter and the page-change listener. The adapter serves
 * pages straight from listFragment, and the listener recolours the tab at child index position * 2
 * when a page is selected, so the tab order in the layout must match the order of listFragment.
 */
package com.evdevik.android.taxi.driver.wallet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;

import java.util.ArrayList;

public class IncomeStatics extends Fragment {
    private ActivityMain activity;
    protected ViewPager mPager;
    protected LinearLayout tabs;
    private MonthlyStatics mMonthlyStatics;
    private YearlyStatics mYearlyStatics;
    /**
     * Backing list for MyViewPagerAdapter: index 0 is the monthly page and index 1 the yearly
     * page, matching tab children 0 and 2.
     */
    private ArrayList<Fragment> listFragment= new ArrayList<Fragment>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.wallet_income_statics, container, false);
        mPager= (ViewPager) layout.findViewById(R.id.viewpager);
        mMonthlyStatics= new MonthlyStatics();
        mYearlyStatics= new YearlyStatics();
        listFragment.add(mMonthlyStatics);
        listFragment.add(mYearlyStatics);

        // Tabs sit at even child positions, separated by dividers
        tabs= (LinearLayout) layout.findViewById(R.id.tabs);
        for (int i= 0; i < tabs.getChildCount(); i++) {
            if (i % 2 == 0) {
                // Copied into a final local so each anonymous listener keeps its own page index;
                // child 0 selects page 0 and child 2 selects page 1.
                final int currrentItem= i / 2;
                TextView tvTab= (TextView) tabs.getChildAt(i);
                tvTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPager.setCurrentItem(currrentItem);
                    }
                });
            }
        }

        // The pages are handled by this fragment's child fragment manager, so they are nested
        // inside this fragment.
        mPager.setAdapter(new MyViewPagerAdapter(getChildFragmentManager()));
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
        return layout;
    }

    private void log(String text) {
        Log.d(getClass().getSimpleName(), text);
    }
    public class MyViewPagerAdapter extends FragmentPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance already stored in listFragment rather than creating a new page,
            // so position must be below listFragment.size().
            return listFragment.get(position);
        }

        @Override
        public int getCount() {
            return listFragment.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // For position 1, child 2 turns green and child 0 grey; odd children (the dividers)
            // are never recoloured.
            for (int i= 0; i < tabs.getChildCount(); i++) {
                if (position * 2 == i) {
                    TextView tvTab= (TextView) tabs.getChildAt(position * 2);
                    tvTab.setBackgroundColor(getResources().getColor(R.color.tab_bg_green));
                } else {
                    if (i % 2 == 0) {
                        tabs.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.tab_bg_grey));
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
