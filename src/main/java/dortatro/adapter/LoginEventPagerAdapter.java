/*
 * Supplies a ViewPager with three fixed event pages: instantiateItem inflates the layout for the
 * requested position, adds it to the pager and returns the view itself as the page key, and
 * destroyItem removes that same view. Each page's image shares one click listener.
 */
package dortatro.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import dortatro.smartpos.R;

public class LoginEventPagerAdapter extends PagerAdapter {

	private LayoutInflater mInflater;
	private final int EVENT_COUNT = 3;
	
	public LoginEventPagerAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return EVENT_COUNT;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the inflated view as the key
		// object.
		return view == object;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Object instantiateItem(View pager, int position) {
		View view = null;
		
		if(position == 0) {
			view = mInflater.inflate(R.layout.inflate_event_1, null);
			view.findViewById(R.id.img_event_1);
            view.findViewById(R.id.img_event_1).setOnClickListener(mPagerClickListener);
		} else if(position == 1) {
			view = mInflater.inflate(R.layout.inflate_event_2, null);
			view.findViewById(R.id.img_event_2);
            view.findViewById(R.id.img_event_2).setOnClickListener(mPagerClickListener);
		} else {
			view = mInflater.inflate(R.layout.inflate_event_3, null);
			view.findViewById(R.id.img_event_3);
            view.findViewById(R.id.img_event_3).setOnClickListener(mPagerClickListener);
		}
		
		((ViewPager)pager).addView(view, 0);
		return view;
	}

	@Override
	public void destroyItem(View pager, int position, Object view) {
		((ViewPager) pager).removeView((View) view);
	}
	
	private View.OnClickListener mPagerClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				default :
					break;
			}
		}
	};
}
