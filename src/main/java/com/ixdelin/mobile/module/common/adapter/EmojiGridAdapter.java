package com.ixdelin.mobile.module.common.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.live.R;

import java.util.List;

/**
 * One page of the emoji grid: {@link #PAGE_SIZE} emoji cells, blank cells when the list runs
 * out, and a delete key in the last cell, whose item is null.
 */
public class EmojiGridAdapter extends BaseAdapter {

    /** Emoji per page; the page has one more cell, the delete key (3 rows of 7). */
    public static final int PAGE_SIZE = 20;

    private static final String DELETE_KEY = "\u232B";

    private final Context context;
    private final List<String> emojiList;
    private final int page;

    public EmojiGridAdapter(Context context, List<String> emojiList, int page) {
        this.context = context;
        this.emojiList = emojiList;
        this.page = page;
    }

    @Override
    public int getCount() {
        // Always 21 cells, even on the last page, whose missing emoji become blank cells.
        return PAGE_SIZE + 1;
    }

    /**
     * The emoji in that cell, "" for a blank cell, null for the delete key.
     */
    @Override
    public Object getItem(int position) {
        if (position == PAGE_SIZE) {
            return null;
        }
        // Position is offset by the page, e.g. page 2, position 5 reads emojiList index 45.
        int index = page * PAGE_SIZE + position;
        return index < emojiList.size() ? emojiList.get(index) : "";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False so the grid asks isEnabled for each cell.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Object item = getItem(position);
        // Blank ("") cells are disabled so taps on them do nothing; the delete key (null) and
        // emoji stay enabled.
        return item == null || !((String) item).isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are always TextViews built below, so the cast holds.
        TextView cell = (TextView) convertView;
        if (cell == null) {
            cell = new TextView(context);
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ScreenUtils.dpToPx(context, 40)));
            cell.setGravity(Gravity.CENTER);
        }
        Object item = getItem(position);
        // Both branches set text, size and description because a recycled cell may have shown the
        // other kind.
        if (item == null) {
            cell.setText(DELETE_KEY);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            cell.setTextColor(0xFF888888);
            cell.setContentDescription(context.getString(R.string.common_emoji_delete));
        } else {
            cell.setText((String) item);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            cell.setContentDescription((String) item);
        }
        return cell;
    }
}
