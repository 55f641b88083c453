/*
 * Shows the stored favourites as a grid, newest first, in a RecyclerView built in code. onCreate
 * opens a Realm instance that lives until onDestroy closes it. onResume queries that instance,
 * sets a new adapter and scrolls to the static gotoPosition, which other code may change while
 * this activity is in the background.
 */
package com.rensalia.wallpaperexpert.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensalia.wallpaperexpert.R;
import com.rensalia.wallpaperexpert.adapter.MyRecyclerViewAdapter;
import com.rensalia.wallpaperexpert.model.RealmFavourite;

import io.realm.Realm;
import io.realm.Sort;

public class FavouritesActivity extends AppCompatActivity {

    /**
     * Static, so it keeps its value across instances and is read again on every resume.
     */
    public static int gotoPosition = 0;
    private RecyclerView recyclerView;
    private Realm realm;

    public static void start(Context context) {
        Intent intent = new Intent(context, FavouritesActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must stay open while the list is shown, because the query in onResume runs on this
        // instance; onDestroy closes it.
        realm = Realm.getDefaultInstance();
        recyclerView = new RecyclerView(this);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.background_color));
        recyclerView.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.columns_count)));
        setContentView(recyclerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // made anew on each return, so that the list handed to PictureActivity holds what is stored now
        int previewWidth = getResources().getDisplayMetrics().widthPixels / getResources().getInteger(R.integer.columns_count);
        // Each preview is one column wide and 16:9 tall: a 1080 px wide screen with 3 columns
        // gives 360 x 640.
        recyclerView.setAdapter(new MyRecyclerViewAdapter(
                realm.where(RealmFavourite.class).sort("time", Sort.DESCENDING).findAll(),
                true, previewWidth, previewWidth * 16 / 9));
        recyclerView.scrollToPosition(gotoPosition);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }
}
