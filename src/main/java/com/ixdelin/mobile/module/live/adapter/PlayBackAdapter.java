/*
 * Lists past recordings with title, viewer count and how long ago each ended. The relative time is
 * measured from lastRefreshTime, which is set on construction and again on each
 * notifyDataSetChanged. Scrolling therefore rebinds rows without changing their time text.
 */
package com.ixdelin.mobile.module.live.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.utils.TimeUtils;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.models.PlayBackModel;

import java.util.List;

public class PlayBackAdapter extends BaseAdapter {

    private Context context;
    private List<PlayBackModel> playBacks;
    private long lastRefreshTime;

    public PlayBackAdapter(Context context, List<PlayBackModel> playBacks) {
        this.playBacks = playBacks;
        this.context = context;
        lastRefreshTime = System.currentTimeMillis();
    }

    @Override
    public int getCount() {
        return playBacks.size();
    }

    @Override
    public Object getItem(int position) {
        return playBacks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlayBackHolder holder;
        if (convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.mlive_item_playback, parent, false);
            holder = new PlayBackHolder();
            holder.title = (TextView) convertView.findViewById(R.id.item_playback_title);
            holder.time = (TextView) convertView.findViewById(R.id.item_playback_time);
            holder.viewCount = (TextView) convertView.findViewById(R.id.item_playback_view_count);
            convertView.setTag(holder);
        }else{
            holder = (PlayBackHolder) convertView.getTag();
        }
        PlayBackModel model = playBacks.get(position);
        // A null or empty title falls back to the default start title string.
        holder.title.setText(TextUtils.isEmpty(model.getTitle()) ? context.getString(R.string.start_default_title)
                : model.getTitle());
        holder.viewCount.setText(String.valueOf(model.getViewerCount()));

        // Uses the stored refresh time rather than the clock, so rows bound at different moments
        // agree.
        holder.time.setText(TimeUtils.getTimeText(context, lastRefreshTime, model.getEndAt()));

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Updated before the superclass call so the redraw it triggers already uses the new time.
        lastRefreshTime = System.currentTimeMillis();
        super.notifyDataSetChanged();
    }

    class PlayBackHolder{
        TextView title;
        TextView time;
        TextView viewCount;
    }
}
