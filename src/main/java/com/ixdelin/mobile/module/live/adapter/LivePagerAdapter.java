/*
 * ViewPager adapter over prebuilt ListViews with titles. addPage fills two parallel lists that
 * share indexes. Each page view is itself the page key: it is added to the container when
 * instantiated and removed when destroyed, while the lists keep it for reuse.
 */
package com.ixdelin.mobile.module.live.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class LivePagerAdapter extends PagerAdapter {

    private List<ListView> pageViews;
    private List<String> pageTitles;

    public LivePagerAdapter() {
        pageViews = new ArrayList<>();
        pageTitles = new ArrayList<>();
    }

    public void addPage(ListView view, String title) {
        pageViews.add(view);
        pageTitles.add(title);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pageViews.size();
    }

    @Override
    public int getItemPosition(final Object object) {
        // Treating every page as changed makes notifyDataSetChanged rebuild all pages from the
        // lists.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pageViews.get(position));
        return pageViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
