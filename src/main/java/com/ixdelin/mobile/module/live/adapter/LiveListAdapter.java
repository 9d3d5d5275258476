/*
 * Lists hosts in a feed. Each row shows avatar, name, viewer count, room title and cover, plus a
 * mode chosen from the host's state: interactive live, preview, live or playback. The mode sets
 * the tag text, the counts and which activity tapping the cover opens. Each activity is launched
 * through the fragment with request code 11. lastRefreshTime is reset on construction and on each
 * notifyDataSetChanged, and playback rows measure their "ended" text from it.
 */
package com.ixdelin.mobile.module.live.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.utils.CircleTransform;
import com.ixdelin.mobile.module.common.utils.TimeUtils;
import com.ixdelin.mobile.module.common.utils.UrlUtils;
import com.ixdelin.mobile.module.common.widget.SquareImageView;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.activities.HostInfoActivity;
import com.ixdelin.mobile.module.live.activities.PlayBackActivity;
import com.ixdelin.mobile.module.live.activities.RoomActivity;
import com.ixdelin.mobile.module.live.activities.ViewActivity;
import com.ixdelin.mobile.module.live.models.Host;
import com.squareup.picasso.Picasso;

import java.util.List;

public class LiveListAdapter extends BaseAdapter{

    /**
     * Activities are started through the fragment so the fragment's onActivityResult receives
     * their results.
     */
    private Fragment fragment;
    private Context context;
    private List<Host> hosts;
    private long lastRefreshTime;

    public LiveListAdapter(Fragment fragment, List<Host> hosts){
        this.fragment = fragment;
        // Read once here, so the fragment must already be attached when the adapter is built.
        this.context = this.fragment.getContext();
        this.hosts = hosts;
        lastRefreshTime = System.currentTimeMillis();
    }

    @Override
    public int getCount() {
        return hosts.size();
    }

    @Override
    public Object getItem(int position) {
        return hosts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LiveHolder holder;
        if (convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.mlive_item_live_list, parent, false);
            holder = new LiveHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.mlive_item_icon);
            holder.name = (TextView) convertView.findViewById(R.id.mlive_item_name);
            holder.location = (TextView) convertView.findViewById(R.id.mlive_item_location);
            holder.memberNo = (TextView) convertView.findViewById(R.id.mlive_item_room_member_no);
            holder.memberState = (TextView) convertView.findViewById(R.id.mlive_item_room_member_state);
            holder.liveImage = (SquareImageView) convertView.findViewById(R.id.mlive_item_live_image);
            holder.playbackTag = (TextView) convertView.findViewById(R.id.mlive_item_live_playback_tag);
            holder.playbackButton = (ImageView) convertView.findViewById(R.id.mlive_item_live_playback_btn);
            holder.signature = (TextView) convertView.findViewById(R.id.mlive_item_signature);

            convertView.setTag(holder);
        }else{
            holder = (LiveHolder) convertView.getTag();
        }
        final Host host = hosts.get(position);

        Picasso.with(context)
                .load(UrlUtils.getResizedUrl(context, host.getIcon(), 45, 45))
                .placeholder(R.mipmap.ic_user)
                .transform(new CircleTransform())
                .into(holder.icon);

        // Tapping the avatar opens the host's info page with the Host passed as an extra.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HostInfoActivity.class);
                intent.putExtra("intent_key_host_info", host);
                fragment.startActivityForResult(intent, 11);
            }
        });
        holder.name.setText(host.getName());

        // The order of checks matters. An interactive host with status 1 opens ViewActivity even
        // if it also has a preview. An expired preview falls through to the status check, and any
        // host that matches none of the checks is shown as a playback.
        if (host.isInteraction() && host.getStatus() == 1){
            holder.memberNo.setText(String.valueOf(host.getViewerCount()));
            holder.memberState.setText(R.string.mlive_item_see_tag);
            holder.signature.setVisibility(View.VISIBLE);
            holder.playbackTag.setText(context.getString(R.string.mlive_item_live_tag));
            holder.playbackButton.setVisibility(View.GONE);
            holder.liveImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ViewActivity.class);
                    intent.putExtra("intent_key_host", host);
                    fragment.startActivityForResult(intent, 11);
                }
            });
            holder.location.setText(host.getHometown());
        }else if(host.isPrevue() && System.currentTimeMillis() < host.getPrevueEndTime()){
            holder.memberNo.setText(String.valueOf(host.getViewerCount()));
            holder.memberState.setText(R.string.mlive_item_see_tag);
            holder.signature.setVisibility(View.VISIBLE);
            holder.playbackTag.setText(context.getString(R.string.mlive_item_reserve_tag));
            holder.playbackButton.setVisibility(View.GONE);
            holder.liveImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, RoomActivity.class);
                    intent.putExtra("intent_key_host", host);
                    fragment.startActivityForResult(intent, 11);
                }
            });
            holder.location.setText(host.getHometown());
        }else if (host.getStatus() == 1){
            holder.memberNo.setText(String.valueOf(host.getViewerCount()));
            holder.memberState.setText(R.string.mlive_item_see_tag);
            holder.signature.setVisibility(View.VISIBLE);
            holder.playbackTag.setText(context.getString(R.string.mlive_item_live_tag));
            holder.playbackButton.setVisibility(View.GONE);
            holder.liveImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, RoomActivity.class);
                    intent.putExtra("intent_key_host", host);
                    fragment.startActivityForResult(intent, 11);
                }
            });
            holder.location.setText(host.getHometown());
        }else{
            // Playback rows show the viewer count of the most recent recording and use the "saw"
            // label instead of the "see" label.
            holder.memberNo.setText(String.valueOf(host.getRecentRecordViewerCount()));
            holder.memberState.setText(R.string.mlive_item_saw_tag);
            holder.signature.setVisibility(View.GONE);
            holder.playbackTag.setVisibility(View.VISIBLE);
            holder.playbackTag.setText(context.getString(R.string.mlive_item_playback_tag));
            holder.playbackButton.setVisibility(View.VISIBLE);
            holder.liveImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, PlayBackActivity.class);
                    intent.putExtra("intent_key_host", host);
                    fragment.startActivityForResult(intent, 11);
                }
            });
            // The location is replaced by the time since the last broadcast ended, measured from
            // lastRefreshTime rather than the current clock.
            holder.location.setText(TimeUtils.getTimeText(context, lastRefreshTime, host.getRecentlyEndAt()));
        }

        // Set in every mode, though the view is hidden for playback rows.
        holder.signature.setText(host.getRoomTitle());

        Picasso.with(context)
                .load(UrlUtils.getResizedUrl(context, host.getCover(), -1 , 0))
                .placeholder(R.mipmap.bg_list_break)
                .error(R.mipmap.bg_list_break)
                .into(holder.liveImage);

        return convertView;

    }

    @Override
    public void notifyDataSetChanged() {
        lastRefreshTime = System.currentTimeMillis();
        super.notifyDataSetChanged();
    }

    static class LiveHolder{
        ImageView icon;
        TextView name;
        TextView location;
        TextView memberNo;
        TextView memberState;
        SquareImageView liveImage;
        TextView playbackTag;
        ImageView playbackButton;
        TextView signature;
    }
}
