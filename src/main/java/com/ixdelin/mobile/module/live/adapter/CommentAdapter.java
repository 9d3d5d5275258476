/*
 * Renders live-room chat lines in a list, one TextView per comment, and colours the sender part
 * according to the comment's user type. getView picks a branch per type. Admin lines show only the
 * content, in the notice colour. Host and system lines show "nickname:content" with the prefix
 * coloured. Normal lines do the same, except gift messages, which build a gift text and append a
 * gift icon from GiftImageCache. Every row shares the comment list and the current text colour.
 */
package com.ixdelin.mobile.module.live.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.utils.EmojiUtils;
import com.ixdelin.mobile.module.common.utils.FontUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.SpanUtils;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.utils.GiftImageCache;
import com.ixdelin.mobile.module.live.models.Comment;

import java.util.List;

public class CommentAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, so the caller's later changes show once notifyDataSetChanged is called.
     */
    private List<Comment> comments;
    private int textColor;

    public CommentAdapter(Context context, List<Comment> comments) {
        this.context = context;
        this.comments = comments;
        textColor = this.context.getResources().getColor(R.color.normal_font_color);
    }

    /**
     * Takes a colour resource id and resolves it here; rows already on screen keep the old colour
     * until they are bound again.
     */
    public void setTextColor(int textColorId) {
        textColor = context.getResources().getColor(textColorId);
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int i) {
        return comments.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        CommentHolder commentHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.mlive_item_room_comment, viewGroup, false);
            commentHolder = new CommentHolder();
            // The inflated layout's root is itself the TextView, so no findViewById is needed.
            commentHolder.contentView = (TextView) view;
            view.setTag(commentHolder);
        } else {
            commentHolder = (CommentHolder) view.getTag();
        }
        ViewGroup.LayoutParams params = commentHolder.contentView.getLayoutParams();
        // Reset on every bind because gift rows pin the height to 23dp, and a recycled view would
        // otherwise keep that height.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        commentHolder.contentView.setTextColor(textColor);
        Comment comment = comments.get(i);
        // Example: nickname "Ann" and content "hi" give "Ann:hi"; the span from 0 to nickname
        // length + 1 colours "Ann:".
        String sendStr = comment.getNickname() + ":" + comment.getContent();

        if (comment.getUserType() == Comment.MEMBER_TYPE_ADMIN) {
            commentHolder.contentView.setText(SpanUtils.createSpan(context, comment.getContent(), R.color.mlive_room_notice, 0, comment.getContent().length()));
        } else if(comment.getUserType() == Comment.MEMBER_TYPE_HOST) {
            // EmojiUtils is initialised with the context before each setText call that goes
            // through it.
            EmojiUtils.init(context);
            EmojiUtils.setText(commentHolder.contentView, SpanUtils.createSpan(context, sendStr, R.color.mlive_room_own, 0, comment.getNickname().length() + 1));
        } else if (comment.getUserType() == Comment.MEMBER_TYPE_SYSTEM) {
            EmojiUtils.init(context);
            EmojiUtils.setText(commentHolder.contentView, SpanUtils.createSpan(context, sendStr, R.color.mlive_room_notice, 0, comment.getNickname().length() + 1));
        } else if (comment.getUserType() == Comment.MEMBER_TYPE_NORMAL) {
            // Gift messages are read as colon-separated fields. res[1], the field after the first
            // colon, is both shown as text and passed as the key for the gift icon, so the content
            // must contain at least one colon.
            if (comment.getContent().startsWith("giftmessage")) {
                params.height = ScreenUtils.dpToPx(context, 23);
                String content = comment.getContent();
                String[] res = content.split(":");
                String content_str = comment.getNickname().concat(":").concat(context.getString(R.string.mlive_send_gift_message)).concat(" ").concat(res[1]);
                SpannableString commentStr = SpanUtils.createSpan(context, content_str, R.color.mlive_room_member, 0, comment.getNickname().length() + 1);
                commentHolder.contentView.setText(GiftImageCache.getInstance(context).appendGiftIcon(commentStr, res[1]));
            } else {
                EmojiUtils.init(context);
                EmojiUtils.setText(commentHolder.contentView, SpanUtils.createSpan(context, sendStr, R.color.mlive_room_member, 0, comment.getNickname().length() + 1));
            }
        }
        // Applied after the type branches, so the font is set on every row however its text was
        // built.
        FontUtils.applyFont(context, commentHolder.contentView);
        return view;
    }


    static class CommentHolder {
        TextView contentView;
    }
}
