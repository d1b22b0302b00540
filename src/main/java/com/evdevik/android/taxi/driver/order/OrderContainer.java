/*
 * Holds up to two incoming order pages, each a NewOrder fragment, in a ViewPager. The first page
 * comes from this container's own arguments in onCreate. Later pages arrive through addOrder,
 * which refuses once two are held. listFragment backs the adapter directly, and listCountDown
 * gains an entry in step with each page. The page-change callbacks do nothing.
 */
package com.evdevik.android.taxi.driver.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdevik.android.entity.OrderInfo;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;

import java.util.ArrayList;

/**
 * 装新订单的容器
 *
 */
@SuppressWarnings("FieldCanBeLocal")
public class OrderContainer extends Fragment {
	private ActivityMain activity;

	/**
	 * Pages in pager order, so an index here equals the pager position. addOrder caps the list at
	 * two.
	 */
	protected ArrayList<NewOrder> listFragment = new ArrayList<>();
	/**
	 * One string per page at the same index as listFragment, each starting as "34".
	 */
	protected ArrayList<String> listCountDown = new ArrayList<>();
	protected ViewPager mPager;
	protected MyViewPagerAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate()");
		activity = (ActivityMain) getActivity();

		// Without arguments the pager starts with no pages.
		if (getArguments() != null) {
			NewOrder newOrder = new NewOrder();
			newOrder.setArguments(getArguments());
			listFragment.add(newOrder);
			listCountDown.add("34");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log("onCreateView()");
		View layout = inflater.inflate(R.layout.order_container, container, false);

		mPager = (ViewPager) layout.findViewById(R.id.viewpager);
		// The child fragment manager is used because the pages are fragments nested inside this
		// one.
		adapter = new MyViewPagerAdapter(getChildFragmentManager());
		mPager.setAdapter(adapter);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());

		return layout;
	}

	/**
	 * Needs onCreateView to have run, since it uses adapter and mPager. It returns false without
	 * changing anything when two pages are already held.
	 */
	public boolean addOrder(OrderInfo order) {
		if (listFragment.size() < 2) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("order", order);
			NewOrder newOrder = new NewOrder();
			newOrder.setArguments(bundle);
			listFragment.add(newOrder);
			listCountDown.add("34");
			adapter.notifyDataSetChanged();
			// Index 1 is the second page. When one order was already shown, the pager moves to the
			// order just added.
			mPager.setCurrentItem(1);
			return true;
		}
		return false;
	}

	public class MyViewPagerAdapter extends FragmentStatePagerAdapter {
		public MyViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			log("getItem(" + position + ")");
			// Hands back the stored instance instead of creating a new fragment, so each page's
			// arguments stay those given when it was added.
			return listFragment.get(position);
		}

		@Override
		public int getCount() {
			return listFragment.size();
		}

		/**
		 * Pages are only ever added at the end, so each keeps its place: the pager adds the new
		 * page on notifyDataSetChanged and leaves the shown ones (their fragments) as they are.
		 */
		@Override
		public int getItemPosition(Object object) {
			log("getItemPosition(" + object + ")");
			return POSITION_UNCHANGED;
		}

	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * Logs at error level, tagged with the runtime class's simple name.
	 */
	private void log(String text) {
		Log.e(getClass().getSimpleName(), text);
	}

}
