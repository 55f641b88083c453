/*
 * Shows wallpaper preview thumbnails in a RecyclerView grid, each cell sized to the width and
 * height passed in and filled by Picasso with a resized image. addItems appends each page of
 * previews and rebuilds a JSON array of every preview added so far, with ico_v swapped for pic_v.
 * A click hands the cell position, the preview URL and that JSON to the hosting activity, which
 * has to implement ItemClickListener. The server preview count is only stored and returned.
 */
package com.rensalia.wallpaperexpert.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rensalia.wallpaperexpert.R;
import com.rensalia.wallpaperexpert.model.entities.Preview;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

public class HomeGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Preview> previews = new ArrayList<>();
    public static final String TAG = "HomeGridAdapter";
    private ArrayList<Object> mData;
    private LayoutInflater inflater;
    /**
     * JSON of every preview added so far; it is rebuilt on each addItems call and sent with every
     * click.
     */
    private String previewsString;
    public static final int TYPE_NORMAL = 0;
    private int serverPreviewCount;
    private ItemClickListener listener;
    private int previewWidth;
    private int previewHeight;

    public HomeGridAdapter(Activity activity, int previewWidth, int previewHeight) {

        mData = new ArrayList<>();
        this.inflater = activity.getLayoutInflater();
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;

        // If the activity does not implement ItemClickListener, the exception is printed and
        // listener stays null.
        try {
            listener = (ItemClickListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_NORMAL;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.grid_item, parent, false);
        return new MyViewHolder(v, previewWidth, previewHeight);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only Preview items bound to a MyViewHolder get an image and a click handler; the click
        // reads getAdapterPosition at tap time, so it reports the cell's current position.
        if (mData.get(position) instanceof Preview) {
            if (holder instanceof MyViewHolder) {
                final MyViewHolder viewHolder = (MyViewHolder) holder;
                if (mData.get(position) instanceof Preview) {
                    final Preview preview = (Preview) mData.get(position);
                    // The spinner is shown again on every bind because a recycled cell may have
                    // hidden it; it is hidden only when Picasso reports success.
                    viewHolder.progressBar.bringToFront();
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                    Picasso.with(viewHolder.itemView.getContext()).load(preview.getUrl()).resize(previewWidth,
                            previewHeight)
                            .into(viewHolder.thumbnail, new Callback() {
                                @Override
                                public void onSuccess() {
                                    viewHolder.progressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {

                                }
                            });

                    // report the click to the listener
                    viewHolder.itemView.setOnClickListener(v ->
                            listener.onItemClick(
                                    getWallpaperPosition(viewHolder.getAdapterPosition()),
                                    preview.getUrl(), previewsString));

                }
            }
        }
    }

    private int getWallpaperPosition(int recyclerViewPosition) {
        // Returns the adapter position unchanged, since every item is a Preview.
        return recyclerViewPosition;
    }

    public void setServerPreviewCount(int serverPreviewCount) {
        this.serverPreviewCount = serverPreviewCount;
    }

    public int getServerPreviewCount() {
        return serverPreviewCount;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void clearItems() {
        // Clears both lists; previewsString keeps its old value until the next addItems call.
        mData.clear();
        previews.clear();
        notifyDataSetChanged();
    }

    public void addItems(Preview[] items) {
        // New items go after the existing ones: with 20 items present, adding 10 notifies an
        // insert of 10 items starting at position 20.
        int positionStart = mData.size();
        mData.addAll(Arrays.asList(items));
        previews.addAll(Arrays.asList(items));

        Gson gson = new Gson();
        previewsString = gson.toJson(previews);
        // Swaps every occurrence of ico_v anywhere in the JSON text, not just in URLs.
        previewsString = previewsString.replaceAll("ico_v", "pic_v");
        notifyItemRangeInserted(positionStart, items.length);
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        ProgressBar progressBar;

        MyViewHolder(View view, int previewWidth, int previewHeight) {
            super(view);
            // Gives every cell the fixed size from the constructor, replacing the size the layout
            // file declares.
            final RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(previewWidth, previewHeight);
            view.setLayoutParams(lp);
            progressBar = view.findViewById(R.id.progress_bar);
            progressBar.bringToFront();
            progressBar.setVisibility(View.VISIBLE);
            thumbnail = view.findViewById(R.id.image_view);
        }
    }

    public interface ItemClickListener {
        /**
         * position is the adapter position, previewUrl is the thumbnail URL as loaded, and
         * previewsString is the JSON of all previews with pic_v URLs.
         */
        void onItemClick(int position, String previewUrl, String previewsString);
    }
}
