/*
 * Backs one page of a paged gift picker. The constructor copies only the slice of the full gift
 * list that falls on the given page. getView shows each gift's cached image, name and price, plus
 * a struck-through original price unless the gift's flag hides it. Images are looked up in
 * GiftImageCache by gift object id.
 */
package com.ixdelin.mobile.module.live.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.Gift;
import com.ixdelin.mobile.module.live.R;
import com.ixdelin.mobile.module.live.utils.GiftImageCache;

import java.util.ArrayList;

public class GiftAdapter extends BaseAdapter{

    private Context context;
    private ArrayList<Gift> gifts;
    /**
     * Always overwritten by the constructor argument.
     */
    private int pageSize = 8;

    public GiftAdapter(Context context, ArrayList<Gift> gifts, int pagerPosition, int pageSize){
        this.context = context;
        this.gifts = new ArrayList<>();
        this.pageSize = pageSize;
        // keep only the gifts that belong to the given page
        int start = this.pageSize * pagerPosition;
        int end = start + this.pageSize;
        for (int i = start; i < end; ++i){
            // Indices past the end of the source list are skipped rather than read.
            if (i < gifts.size()){
                this.gifts.add(gifts.get(i));
            }
        }
    }

    @Override
    public int getCount() {
        return gifts.size();
    }

    @Override
    public Object getItem(int position) {
        // A position equal to pageSize yields null instead of reading the page's list.
        return position == pageSize ? null : gifts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GiftHolder holder;
        if (convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.mlive_item_gift, parent, false);
            holder = new GiftHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.gift_image);
            holder.name = (TextView) convertView.findViewById(R.id.gift_name);
            holder.price = (TextView) convertView.findViewById(R.id.gift_price);
            holder.originalPrice = (TextView) convertView.findViewById(R.id.gift_original_price);
            convertView.setTag(holder);
        }else{
            holder = (GiftHolder) convertView.getTag();
        }
        Gift gift = gifts.get(position);

        GiftImageCache giftImageCache = GiftImageCache.getInstance(context);
        // Uses the bitmap GiftImageCache has already prepared for this gift id; nothing is downloaded
        // here.
        final Bitmap bitmap = giftImageCache.getBitmap(gift.getObjectId());

        holder.image.setImageBitmap(bitmap);

        holder.name.setText(gift.getName());
        // The price text is the number followed by the integral unit string.
        holder.price.setText(String.valueOf(gift.getPrice())+context.getString(R.string.mlive_send_gift_integral));
        // A flag of 1 hides the original price; any other value shows it.
        if (gift.getIsDispalyOrgInteger()==1){
            holder.originalPrice.setVisibility(View.GONE);
        }else {
            holder.originalPrice.setVisibility(View.VISIBLE);
            holder.originalPrice.setText(String.valueOf(gift.getOriginalPrice())+context.getString(R.string.mlive_send_gift_integral));
            holder.originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }

        return convertView;
    }

    static class GiftHolder{
        ImageView image;
        TextView name;
        TextView price;
        TextView originalPrice;
    }
}
