/*
 * Hosts four swipeable pages (notices, questions, contacts, report) in a ViewPager, with a row of
 * tab views that both drives and mirrors the pager. Page n pairs with the tab at child index 2n of
 * the tabs layout; the odd indices hold dividers. Tapping a tab selects its page. Selecting a page
 * turns its tab green and the others grey, and copies the tab's text into the activity title.
 */
package com.evdevik.android.taxi.driver.info_center;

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

public class InfoCenter extends Fragment {

	/**
	 * Set in onCreate; onPageSelected uses it to change the activity title.
	 */
	private ActivityMain activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}

	/**
	 * List order is page order, and so also tab order: page 2 (Contacts) belongs to the tab at
	 * child index 4.
	 */
	private ArrayList<Fragment> listFragment = new ArrayList<Fragment>();
	private NoticeCenter mFrgmtNoticeCenter;
	private Questions mFrgmtQuetions;
	private Contacts mFragmentContacts;
	private Report mFragmentReport;

	/**
	 * Protected because ReportMissings.onPause reads the pager and the tabs to restore the title.
	 */
	protected ViewPager mPager;

	protected LinearLayout tabs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.info_center, container, false);

		mPager = (ViewPager) layout.findViewById(R.id.viewpager);

		mFrgmtNoticeCenter = new NoticeCenter();
		mFrgmtQuetions = new Questions();
		mFragmentContacts = new Contacts();
		mFragmentReport = new Report();

		listFragment.add(mFrgmtNoticeCenter);
		listFragment.add(mFrgmtQuetions);
		listFragment.add(mFragmentContacts);
		listFragment.add(mFragmentReport);

		// Tabs sit at even child indices, separated by dividers
		tabs = (LinearLayout) layout.findViewById(R.id.tabs);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (i % 2 == 0) {
				// Divides the even child index down to a page, e.g. child 4 opens page 2; a fresh
				// local per iteration lets each listener capture its own page.
				int currrentItem = i / 2;
				tabs.getChildAt(i)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mPager.setCurrentItem(currrentItem);
							}
						});
			}
		}

		// Uses the child fragment manager because the pages are fragments nested inside this one.
		mPager.setAdapter(new MyViewPagerAdapter(getChildFragmentManager()));

		mPager.setOnPageChangeListener(new MyOnPageChangeListener());

		return layout;
	}

	public class MyViewPagerAdapter extends FragmentPagerAdapter {

		public MyViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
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

	/**
	 * Only onPageSelected does any work; the scroll callbacks are left empty.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// For position 1, child 2 turns green and becomes the title, children 0, 4 and 6 turn
			// grey, and the odd dividers are left alone.
			for (int i = 0; i < tabs.getChildCount(); i++) {
				if (position * 2 == i) {
					TextView tvTab = (TextView) tabs.getChildAt(position * 2);
					tvTab.setBackgroundColor(getResources().getColor(
							R.color.tab_bg_green));
					activity.setTitle(tvTab.getText().toString());
				} else if (i % 2 == 0) {
					tabs.getChildAt(i).setBackgroundColor(getResources()
							.getColor(R.color.tab_bg_grey));
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	private void log(String msg) {
		Log.d(getClass().getSimpleName(), msg);
	}
}
