/*
 * Backs a ViewPager with a list of ready-made views. instantiateItem adds the page's view to the
 * container and returns that same view as the page key, which isViewFromObject compares by
 * identity. destroyItem removes the view again. setPageView replaces the list, and the empty
 * default list gives zero pages.
 */
package com.dordatia.qdpjzjs.common.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages are the given views; page i is views.get(i).
 */
public class ViewPagerAdapter extends PagerAdapter {

	private List<View> views = new ArrayList<View>();

	public ViewPagerAdapter() {
	}

	public void setPageView(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The key is the page view itself, so it can be removed from the container directly.
		container.removeView((View) object);
	}
}
