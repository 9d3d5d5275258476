/*
 * Shows the members of a live room as rows with a circular avatar and a name, read from a list the
 * caller passes in and keeps. The current user's id is read once from UserSession when the adapter
 * is built.
 */
package com.ixdelin.mobile.module.live.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.utils.UserSession;
import com.ixdelin.mobile.module.common.utils.CircleTransform;
import com.ixdelin.mobile.module.common.utils.UrlUtils;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.models.RoomMember;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RoomMemberAdapter extends BaseAdapter{

    private Context context;
    private List<RoomMember> members;
    /**
     * One CircleTransform is shared by every avatar load rather than created per row.
     */
    private CircleTransform picassoTransform;
    private String currentUser;

    public RoomMemberAdapter(Context context, List<RoomMember> members){
        this.context = context;
        this.members = members;
        picassoTransform = new CircleTransform();
        currentUser = UserSession.getInstance().getUserId(this.context);
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberHolder memberHolder;
        if (convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.mlive_item_room_mem, parent, false);
            memberHolder = new MemberHolder();
            memberHolder.icon = (ImageView) convertView.findViewById(R.id.mem_icon);
            memberHolder.nickname = (TextView) convertView.findViewById(R.id.mem_nickname);
            convertView.setTag(memberHolder);
        }else{
            memberHolder = (MemberHolder) convertView.getTag();
        }
        // Avatars are requested at a 26 by 26 size, with the user placeholder shown while the
        // image loads.
        Picasso.with(context)
                .load(UrlUtils.getResizedUrl(context, members.get(position).getIcon(), 26, 26))
                .placeholder(R.mipmap.ic_user)
                .transform(picassoTransform)
                .into(memberHolder.icon);

        // Read straight from the list on each bind, so a changed member appears after
        // notifyDataSetChanged.
        memberHolder.nickname.setText(members.get(position).getName());

        return convertView;
    }

    static class MemberHolder{
        ImageView icon;
        TextView nickname;
    }
}
