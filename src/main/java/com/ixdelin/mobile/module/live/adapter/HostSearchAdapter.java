/*
 * Shows host search results with avatar, name, hometown and a follow toggle whose look depends on
 * Host.isCare. Tapping the toggle sends the opposite state to LiveApiClient.updateAttention. On
 * success the row is restyled, the host's fan count and care flag are updated and the list is
 * redrawn. On failure a toast is shown and the host is left as it was. The two toggle icons are
 * loaded once in the constructor and shared by all rows.
 */
package com.ixdelin.mobile.module.live.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.utils.CircleTransform;
import com.ixdelin.mobile.module.common.utils.LogUtil;
import com.ixdelin.mobile.module.common.utils.UrlUtils;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.api.LiveApiClient;
import com.ixdelin.mobile.module.live.models.Attention;
import com.ixdelin.mobile.module.live.models.Host;
import com.squareup.picasso.Picasso;

import java.util.List;

public class HostSearchAdapter extends BaseAdapter{

    private Context context;
    private List<Host> hosts;
    private Drawable focusedIcon;
    private Drawable concernIcon;

    public HostSearchAdapter(Context context, List<Host> hosts){
        this.context = context;
        this.hosts = hosts;
        // Drawables are created once and reused by every row; the concern icon is tinted with the
        // primary colour using SRC_ATOP so only its drawn shape takes the tint.
        focusedIcon = this.context.getResources().getDrawable(R.mipmap.ic_live_focused_on);
        concernIcon = this.context.getResources().getDrawable(R.mipmap.ic_live_concern);
        concernIcon.setColorFilter(this.context.getResources().getColor(R.color.color_primary), PorterDuff.Mode.SRC_ATOP);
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        final SearchHolder holder;
        if (convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.mlive_item_search_result, parent, false);
            holder = new SearchHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.item_search_result_icon);
            holder.name = (TextView) convertView.findViewById(R.id.item_search_result_name);
            holder.location = (TextView) convertView.findViewById(R.id.item_search_result_location);
            holder.attentionArea = convertView.findViewById(R.id.item_search_result_attention_area);
            holder.attentionIcon = (ImageView) convertView.findViewById(R.id.item_search_result_attention_icon);
            holder.attentionText = (TextView) convertView.findViewById(R.id.item_search_result_attention);

            convertView.setTag(holder);
        }else{
            holder = (SearchHolder) convertView.getTag();
        }
        final Host host = hosts.get(position);
        // The avatar is requested at a 45 by 45 size, shows a placeholder while loading and a
        // fallback image on failure, and is cropped by CircleTransform.
        Picasso.with(context)
                .load(UrlUtils.getResizedUrl(context, host.getIcon(), 45, 45))
                .placeholder(R.mipmap.ic_user)
                .error(R.mipmap.user_bg)
                .transform(new CircleTransform())
                .into(holder.icon);

        holder.name.setText(host.getName());
        holder.location.setText(host.getHometown());
        // A followed host gets the "no attention" style with the focused icon and hint colour; an
        // unfollowed host gets the attention style with the tinted concern icon.
        if (host.isCare()){
            holder.attentionArea.setBackgroundResource(R.drawable.mlive_bg_search_result_no_attention);
            holder.attentionIcon.setImageDrawable(focusedIcon);
            holder.attentionText.setTextColor(context.getResources().getColor(R.color.normal_hint_color));
            holder.attentionText.setText(R.string.mlive_room_search_no_attention);
        }else{
            holder.attentionArea.setBackgroundResource(R.drawable.mlive_bg_search_result_attention);
            holder.attentionIcon.setImageDrawable(concernIcon);
            holder.attentionText.setTextColor(context.getResources().getColor(R.color.color_primary));
            holder.attentionText.setText(R.string.mlive_room_search_attention);
        }

        // A new listener is set on each bind, replacing the previous one, so a recycled row acts
        // on the host it now shows.
        holder.attentionArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The requested state is the inverse of the current one: 0 when the host is
                // followed, 1 when not.
                int careStatus = host.isCare() ? 0 : 1;
                LiveApiClient.getInstance().updateAttention(host.getObjectId(), careStatus, new LiveApiClient.ResultCallback<Attention>() {
                    @Override
                    public void onSuccess(Attention result) {
                        // Branches on the old state, because setCare flips the flag only further
                        // down.
                        if (host.isCare()){
                            // Edits the holder captured at click time; if the row was recycled for
                            // another host meanwhile, the redraw below gives it its own style back.
                            holder.attentionArea.setBackgroundResource(R.drawable.mlive_bg_search_result_attention);
                            holder.attentionIcon.setImageDrawable(concernIcon);
                            holder.attentionText.setTextColor(context.getResources().getColor(R.color.color_primary));
                            holder.attentionText.setText(R.string.mlive_room_search_attention);
                        }else{
                            holder.attentionArea.setBackgroundResource(R.drawable.mlive_bg_search_result_no_attention);
                            holder.attentionIcon.setImageDrawable(focusedIcon);
                            holder.attentionText.setTextColor(context.getResources().getColor(R.color.normal_hint_color));
                            holder.attentionText.setText(R.string.mlive_room_search_no_attention);
                        }
                        // The fan count is taken from the server result rather than counted up or
                        // down locally.
                        host.setFanCount(result.getNumber());
                        host.setCare(!host.isCare());
                        // Redraws the list so getView restyles each visible row from the updated
                        // hosts.
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The host is not changed, so the toggle keeps showing its previous state.
                        LogUtil.showToast(context, context.getString(R.string.mlive_room_attention_failed));
                    }
                });
            }
        });
        return convertView;
    }

    class SearchHolder{
        ImageView icon;
        TextView name;
        TextView location;
        View attentionArea;
        ImageView attentionIcon;
        TextView attentionText;
    }
}
