/*
 * Keeps an ordered list of page views and lets the ViewPager attach and detach them as pages
 * scroll into and out of range. Views are never recreated: a destroyed page is only removed from
 * the container, and the same object is added back later.
 */
package com.ellalia.android.ellalia.offer;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter over views added by the activity; page i shows the view at index i.
 */
public class OfferPagerAdapter extends PagerAdapter {
    private ArrayList<View> views = new ArrayList<View>();

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself, so comparing identities is enough.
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
        // The view is removed but not destroyed, so the same view can be added again when its page
        // returns.
        container.removeView((View) object);
    }

    public void addView(View view, int position) {
        // Inserting at a position shifts the later pages. notifyDataSetChanged must be called
        // afterwards so the pager sees the new count.
        views.add(position, view);
    }
}
