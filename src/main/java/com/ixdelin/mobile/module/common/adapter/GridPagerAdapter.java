package com.ixdelin.mobile.module.common.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.List;

/**
 * Pages of a grid panel (emoji, gifts): one GridView per page, read from the caller's list, so
 * pages added to it show after notifyDataSetChanged.
 */
public class GridPagerAdapter extends PagerAdapter {

    private final List<GridView> pages;

    public GridPagerAdapter(List<GridView> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        // A null list reads as a pager with no pages.
        return pages == null ? 0 : pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the GridView itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GridView page = pages.get(position);
        // A view can have only one parent, and addView throws if the GridView is still attached to
        // another container.
        if (page.getParent() instanceof ViewGroup) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /** Pages no longer in the list are dropped; the rest stay where they are. */
    @Override
    public int getItemPosition(Object object) {
        int index = pages.indexOf(object);
        // A page still in the list keeps its current index as its position.
        return index < 0 ? POSITION_NONE : index;
    }
}
