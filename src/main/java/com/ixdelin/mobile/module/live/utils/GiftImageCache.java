/*
 * Keeps decoded gift icons in memory, keyed by gift objectId, and draws them into text as image
 * spans. loadGiftIcons fills the map from icon files in the app's private file storage and
 * downloads any that are missing. getBitmap then serves an icon from the map or a shared
 * placeholder. appendGiftIcon works through the static instance, so getInstance must have been
 * called before it.
 */
package com.ixdelin.mobile.module.live.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.ixdelin.mobile.module.common.RetrofitClient;
import com.ixdelin.mobile.module.common.download.GiftIconDownloader;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.models.Gift;
import com.ixdelin.mobile.module.live.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GiftImageCache {

    private Context context;

    /**
     * One shared cache. getInstance replaces its context on every call, so the latest caller's
     * context is used for resources and files.
     */
    private static GiftImageCache instance;

    private Bitmap placeholderBitmap;
    /**
     * Created by loadGiftIcons. It can hold null values when a file fails to decode, and getBitmap
     * treats those as missing.
     */
    private HashMap<String,Bitmap> bitmaps;

    /**
     * Swaps the last giftId.length() characters of ssb for a 20dp square icon, so ssb must end with
     * that text. Needs getInstance to have run first, or instance is null.
     */
    public static SpannableString appendGiftIcon(SpannableString ssb,String giftId){
        Bitmap bitmap = instance.getBitmap(giftId);
        // Scaled to a 20dp square using RetrofitClient's context rather than the cache's own
        // context.
        Bitmap bitmapIcon = Bitmap.createScaledBitmap(bitmap,
                ScreenUtils.dpToPx(RetrofitClient.getContext(), 20),
                ScreenUtils.dpToPx(RetrofitClient.getContext(), 20),
                false);
        if(bitmapIcon != null){
            // Example: for ssb "sent abc" and giftId "abc", the span covers characters 5 to 8.
            ssb.setSpan(new ImageSpan(instance.context,bitmapIcon),ssb.length()-giftId.length(),ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    public static GiftImageCache getInstance(Context context){
        if(instance == null){
            instance = new GiftImageCache();
        }
        instance.context = context;
        return instance;
    }

    /**
     * Falls back to the placeholder for unknown ids, for ids whose decode gave null and before
     * any icons were loaded.
     */
    public Bitmap getBitmap(String id){
        if(bitmaps != null && bitmaps.containsKey(id) && bitmaps.get(id) != null){
            return bitmaps.get(id);
        }else {
            if(placeholderBitmap == null){
                placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.gift);
            }
            return placeholderBitmap;
        }
    }

    public void loadGiftIcons(List<Gift> gifts){

        if(placeholderBitmap == null){
            placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.gift);
        }
        if(bitmaps == null){
            bitmaps = new HashMap<>();
        }

        final List<Gift> missingGifts = new ArrayList<>();

        if(gifts != null){
            for(int i=0;i<gifts.size();i++){
                // The file name is the part of the icon path after its last slash, so a path
                // ending in /icons/rose.png looks for rose.png in the app's file directory. An
                // icon path with no slash uses the whole string.
                File file = context.getFileStreamPath(gifts.get(i).getIcon().substring(gifts.get(i).getIcon().lastIndexOf("/")+1));
                if(file != null && file.exists()){
                    bitmaps.put(gifts.get(i).getObjectId(),BitmapFactory.decodeFile(file.getAbsolutePath()));
                }else {
                    missingGifts.add(gifts.get(i));
                }
            }

            if(missingGifts.size() > 0){
                // Downloaded icons are added one at a time as the listener reports them. Until an
                // icon arrives, getBitmap returns the placeholder for its id.
                new GiftIconDownloader().download(context, missingGifts, new GiftIconDownloader.OnIconDownloadListener() {
                    @Override
                    public void onIconDownloaded(String id,String path) {
                        bitmaps.put(id,BitmapFactory.decodeFile(context.getFileStreamPath(path).getAbsolutePath()));
                    }
                });
            }

        }



    }

}
