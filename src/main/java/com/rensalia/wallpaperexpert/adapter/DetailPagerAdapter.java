/*
 * Pages through full-size wallpaper images in a ViewPager, one page per Preview added with
 * addItems. Each page inflates the given layout, rewrites the preview URL's /ico_v/ segment to
 * /pic_v/, and loads the result with Picasso into a Target. On load, that Target shows the bitmap,
 * hides the spinner and saves the bitmap to the cache under the URL's last path segment. Taps and
 * long presses on the image are forwarded to the listener as "click" and "long".
 */
package com.rensalia.wallpaperexpert.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.rensalia.wallpaperexpert.R;
import com.rensalia.wallpaperexpert.model.entities.Preview;
import com.rensalia.wallpaperexpert.util.OnItemClickListener;
import com.rensalia.wallpaperexpert.util.StorageHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Arrays;

public class DetailPagerAdapter extends PagerAdapter {

    public static final String TAG = "DetailPagerAdapter";
    private LayoutInflater mInflater;
    private ArrayList<Object> mData = new ArrayList<>();
    private ArrayList<Preview> previews = new ArrayList<>();
    private int mLayoutResource;
    private final OnItemClickListener itemClickListener;

    public DetailPagerAdapter(Context context, int layoutResource, OnItemClickListener itemClickListener) {
        mInflater = LayoutInflater.from(context);
        mLayoutResource = layoutResource;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    public void setOrientationType() {
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as the page key, so an identity comparison
        // is enough.
        return o == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Preview preview = (Preview) getItem(position);
        final String url = preview.getUrl();
        // For example, .../ico_v/a.jpg becomes .../pic_v/a.jpg, while a URL without that segment
        // loads unchanged.
        final String newUrl = url.replace("/ico_v/", "/pic_v/");
            final NormalDetailHolder holder = new NormalDetailHolder(mInflater.inflate(mLayoutResource, container, false));
            holder.loadPreview(newUrl);
            container.addView(holder.itemView);
            return holder.itemView;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only a RelativeLayout key is removed, so the layout passed to the constructor is
        // expected to have a RelativeLayout root.
        final RelativeLayout view = (object instanceof RelativeLayout ? (RelativeLayout) object : null);

        if (view != null)
            container.removeView(view);
    }

    public void addItems(Preview[] items) {
        // Both lists receive the same items; getCount and getItem read mData.
        mData.addAll(Arrays.asList(items));
        previews.addAll(Arrays.asList(items));
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    private abstract class ViewHolder {

        View itemView;

        ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    private class NormalDetailHolder extends ViewHolder {

        ImageView wallpaperImage = itemView.findViewById(R.id.image_view);
        ProgressBar progressBar = itemView.findViewById(R.id.progress_bar);

        NormalDetailHolder(View view) {
            super(view);

            wallpaperImage.setOnLongClickListener(v -> {
                itemClickListener.onItemClick("long");
                // Returning false leaves the long press unconsumed, so the click listener can also
                // run when the finger lifts.
                return false;
            });

            wallpaperImage.setOnClickListener(v -> {
                itemClickListener.onItemClick("click");
            });
        }

        void loadPreview(String url) {
            // Takes the text after the last '/', so a/b/c.jpg gives c.jpg; a URL with no '/' is
            // used whole because lastIndexOf returns -1.
            final String fileName = url.substring(url.lastIndexOf('/') + 1);
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    wallpaperImage.setImageBitmap(bitmap);
                    progressBar.setVisibility(View.GONE);
                    StorageHelper.saveBitmapCache(itemView.getContext(), bitmap, fileName);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            // keep a strong reference to the target on the image view's tag
            wallpaperImage.setTag(target);
            // Picasso holds Target references weakly, which is why the tag set above keeps this
            // one alive until loading ends.
            Picasso.with(itemView.getContext())
                    .load(url)
                    .into(target);
        }
    }
}
