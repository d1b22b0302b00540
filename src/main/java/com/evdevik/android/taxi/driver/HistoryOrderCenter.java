/*
 * Shows the driver's order history as swipeable pages under a tab strip, one page for each service
 * the current driver offers. onCreate reads the driver from ActivityMain. onCreateView builds the
 * four history fragments, adds to listFragment those the driver's service flags allow, and removes
 * the other tabs by their label text. The n-th remaining TextView tab opens page n, so the layout
 * must list its tabs in the order the pages are added: 专  车, 拼  车, 出租车, 代  驾. MyViewPagerAdapter
 * serves pages from listFragment, and MyOnPageChangeListener recolors the tabs when the page
 * changes.
 */
package com.evdevik.android.taxi.driver;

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

import com.evdevik.android.entity.Driver;

import java.util.ArrayList;

public class HistoryOrderCenter extends Fragment {
	
	private ActivityMain activity;
	private Driver driver;
	private HistoryChuzu  mFrgmtChuzu;//出租车
	private HistoryBaoche mFrgmtBc;//包车
	private HistoryPinche mFrgmtPinche;
    private HistoryDaijia  mFragmDaiJia;
    protected LinearLayout tabs;
    protected ViewPager mPager;
    private TextView zcTv;//专车
    private TextView pcTv;//拼车
    private TextView czTv;//出租车
    private TextView djTv; //代驾
	/**
	 * Pages in tab order. They are filled in onCreateView and read by the pager adapter by
	 * position.
	 */
	private ArrayList<Fragment> listFragment = new ArrayList<Fragment>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain)getActivity();		
		// The driver is read once here, and its service flags decide the pages each time the view
		// is built.
		driver = activity.getCurDriver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.history_order_center, container, false);
		        
        //导航标签
        zcTv=(TextView) layout.findViewById(R.id.zcTv);
        pcTv=(TextView) layout.findViewById(R.id.pcTv);
        czTv=(TextView) layout.findViewById(R.id.czTv);
        djTv=(TextView) layout.findViewById(R.id.djTv);
		
        mPager = (ViewPager) layout.findViewById(R.id.viewpager);
        mFrgmtBc=new HistoryBaoche();
        mFrgmtChuzu=new HistoryChuzu();
        mFrgmtPinche=new HistoryPinche();
        mFragmDaiJia=new HistoryDaijia();
        // A view made again (from the back stack) lists its pages afresh.
        listFragment.clear();
        tabs = (LinearLayout)layout.findViewById(R.id.tabs);
        log("tabs.getChildCount()=="+tabs.getChildCount());
        // A strip holding a single child offers no choice, so it is hidden; the same test runs
        // again after unused tabs are removed.
        if(tabs.getChildCount()==1){
            tabs.setVisibility(View.GONE);
        }
    	// Each flag either adds its page or removes the tab whose text equals the label exactly,
    	// spacing included, so a label changed in the layout would stay in the strip.
    	if(driver.isZcService()){
        	listFragment.add(mFrgmtBc);
        }else{  		
        	 for (int i = 0; i < tabs.getChildCount(); i++) {
                 if (tabs.getChildAt(i) instanceof  TextView && ((TextView) tabs.getChildAt(i)).getText().equals("专  车")) {
                     tabs.removeView(tabs.getChildAt(i));
                 }
        	 }
        }
    	if(driver.isPcService()){
    		listFragment.add(mFrgmtPinche);
    	}else{  		
    		 for (int i = 0; i < tabs.getChildCount(); i++) {
                 if (tabs.getChildAt(i) instanceof  TextView && ((TextView) tabs.getChildAt(i)).getText().equals("拼  车")) {
                     tabs.removeView(tabs.getChildAt(i));
                 }
    		 }
    	}
    	if(driver.isCzService()){
            listFragment.add(mFrgmtChuzu);
        }else{
            for (int i = 0; i < tabs.getChildCount(); i++) {
                if (tabs.getChildAt(i) instanceof  TextView && ((TextView) tabs.getChildAt(i)).getText().equals("出租车")) {
                    tabs.removeView(tabs.getChildAt(i));
                }
            }
        }
    	if(driver.isDjService()){
            listFragment.add(mFragmDaiJia);
        }else{
            for (int i = 0; i < tabs.getChildCount(); i++) {
                if (tabs.getChildAt(i) instanceof  TextView && ((TextView) tabs.getChildAt(i)).getText().equals("代  驾")) {
                    tabs.removeView(tabs.getChildAt(i));
                }
            }
        }
        log("专车： "+driver.isZcService()+"   出租："+driver.isCzService()+"  拼车"+driver.isPcService()+
                "  代驾"+driver.isDjService());
        // tabIndex counts only TextView children, so each tab is mapped to its page index even
        // when the tabs container holds other views between the tabs.
        int tabIndex=0;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (tabs.getChildAt(i) instanceof  TextView ) {
                final int page=tabIndex;
                tabs.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPager.setCurrentItem(page);
                        log("整除==i==currentItem==" + page);
                    }
                });
                tabIndex=tabIndex+1;
                // The first tab starts highlighted to match the pager's opening page.
                if(tabIndex==1)
                    tabs.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.orange_font_color));
            }

        }
        // With a single tab left, the strip is hidden.
        if(tabIndex==1)  tabs.setVisibility(View.GONE);
        // The child fragment manager makes the pages belong to this fragment instead of the
        // activity.
        mPager.setAdapter(new MyViewPagerAdapter(getChildFragmentManager()));
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		return layout;
	}

   /**
    * getItem hands out the prebuilt fragments by position; FragmentPagerAdapter calls it only when
    * no fragment is yet attached for that position.
    */
   public class MyViewPagerAdapter extends FragmentPagerAdapter {
        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            System.out.println("getItem====class==="+listFragment.get(position).getClass().toString());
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

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Counts only TextViews, as the tab wiring does, so page n highlights the n-th tab and
            // greys every other tab.
            int tabIndex=0;
            for (int i = 0; i < tabs.getChildCount(); i++) {
                if (tabs.getChildAt(i) instanceof  TextView) {
                    if (position == tabIndex)
                        tabs.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.orange_font_color));
                    else
                        tabs.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.tab_bg_grey));
                    tabIndex=tabIndex+1;
                }

            }
        }
    }

    private void log(String text){
		Log.d(getClass().getSimpleName(), text);
	}

}
