/*
 * Lists favourite wallpapers stored in Realm, binding each RealmFavourite row to a cell whose
 * image Picasso loads at the preview size given to the constructor. A tap records the position in
 * FavouritesActivity.gotoPosition and converts every current favourite into a Preview. It then
 * serializes those previews to JSON with Gson and opens PictureActivity with the tapped URL, that
 * JSON and the position.
 */
package com.rensalia.wallpaperexpert.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rensalia.wallpaperexpert.R;
import com.rensalia.wallpaperexpert.activities.FavouritesActivity;
import com.rensalia.wallpaperexpert.activities.PictureActivity;
import com.rensalia.wallpaperexpert.model.RealmFavourite;
import com.rensalia.wallpaperexpert.model.entities.Preview;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * <p>Displays the favourite images</p>
 */

public class MyRecyclerViewAdapter extends RealmRecyclerViewAdapter<RealmFavourite, MyRecyclerViewAdapter.MyViewHolder> {

    public static final String TAG = "MyRecyclerViewAdapter";
    private int previewWidth;
    private int previewHeight;

    public MyRecyclerViewAdapter(OrderedRealmCollection<RealmFavourite> data,
                                 boolean autoUpdate, int previewWidth, int previewHeight) {
        // autoUpdate lets the base adapter refresh itself when the Realm collection changes.
        super(data, autoUpdate);

        setPreviewDimen(previewWidth, previewHeight);
    }

    private void setPreviewDimen(int previewWidth, int previewHeight) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_favourite, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // getItem comes from RealmRecyclerViewAdapter and reads the row at this position of the
        // live collection.
        RealmFavourite favourite = getItem(position);

        Picasso.with(holder.itemView.getContext())
                .load(favourite.getUrl())
                .resize(previewWidth, previewHeight)
                .into(holder.imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {

                    }
                });
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        ProgressBar progressBar;

        MyViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            progressBar = itemView.findViewById(R.id.progress_bar);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION appears when the row has been removed or the data has changed
                    // before layout caught up; the tap is ignored in that case.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Written to a static field, so the last tapped position outlives this adapter
                    // and holder.
                    FavouritesActivity.gotoPosition = MyViewHolder.this.getAdapterPosition();
                    Context context = v.getContext();
                    RealmFavourite item = MyRecyclerViewAdapter.this.getItem(getAdapterPosition());
                    // Throws NullPointerException if the row could not be read, rather than
                    // passing a null URL on.
                    Objects.requireNonNull(item);
                    // made at the tap, from the list as it is now: it updates itself while shown
                    Gson gson = new Gson();
                    List<Preview> previews = new ArrayList<>();
                    for (RealmFavourite row : getData()) {
                        // Each preview carries the row's id, URL and tags, plus this adapter's
                        // preview width and height.
                        previews.add(new Preview(row.getId(), row.getUrl(), row.getTags(),
                                previewWidth, previewHeight));
                    }
                    String previewJson = gson.toJson(previews);
                    PictureActivity.start(
                            context,
                            item.getUrl(),
                            previewJson,
                            getAdapterPosition());
                }
            });
        }
    }
}
