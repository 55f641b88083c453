/*
 * Robolectric tests of favourites. Liking in PictureActivity stores a RealmFavourite, and
 * FavouritesActivity lists the records newest first and follows changes made elsewhere. Unliking
 * deletes the record, the data outlives a new Realm.init, and leaving the list closes its Realm
 * instance.
 */
package com.rensalia.wallpaperexpert;

import static com.rensalia.wallpaperexpert.TestSupport.follow;
import static com.rensalia.wallpaperexpert.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.like.LikeButton;
import com.rensalia.wallpaperexpert.activities.FavouritesActivity;
import com.rensalia.wallpaperexpert.activities.MainActivity;
import com.rensalia.wallpaperexpert.activities.PictureActivity;
import com.rensalia.wallpaperexpert.model.RealmFavourite;
import com.rensalia.wallpaperexpert.model.VolleySingleton;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * Two previews in the form PictureActivity takes as its PREVIEWS extra; ids 5 and 7 tell the
     * stored records apart.
     */
    private static final String JSON = "[{\"id\":5,\"url\":\"" + VolleySingleton.PAGES_URL + "/pic_v/w05.jpg\",\"tags\":\"nature,landscape\"},"
            + "{\"id\":7,\"url\":\"" + VolleySingleton.PAGES_URL + "/pic_v/w07.jpg\",\"tags\":\"mountains,snow,peak\"}]";

    @Before
    public void setUp() {
        TestSupport.startServer();
        // The static scroll position is reset so each test's list opens at the top.
        FavouritesActivity.gotoPosition = 0;
    }

    private static PictureActivity picture(int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureActivity.class)
                .putExtra(PictureActivity.PREVIEWS, JSON).putExtra(PictureActivity.CURRENT_POSITION, position);
        return Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
    }

    @Test
    public void likedWallpapersAreListedNewestFirstAndSurviveARestart() throws InterruptedException {
        PictureActivity first = picture(0);
        first.findViewById(R.id.likeButtonFav).performClick();
        assertEquals(first.getString(R.string.message_favourite_success), ShadowToast.getTextOfLatestToast());
        // Gives the second like a later time, so the newest-first order is definite.
        Thread.sleep(5);
        PictureActivity second = picture(1);
        second.findViewById(R.id.likeButtonFav).performClick();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.clickMenu(main, R.id.favourites);
        // The list is reached the user's way, through the main menu.
        FavouritesActivity favourites = follow(main, FavouritesActivity.class);
        // Both likes are stored, one record each.
        assertEquals(2, list(favourites).getAdapter().getItemCount());

        // a tap opens the newest, wallpaper 7, in PictureActivity
        waitUntil("the favourites' views", () -> list(favourites).findViewHolderForAdapterPosition(0) != null);
        list(favourites).findViewHolderForAdapterPosition(0).itemView.performClick();
        PictureActivity opened = follow(favourites, PictureActivity.class);
        assertEquals("mountains,snow,peak", ((TextView) opened.findViewById(R.id.tvTags)).getText().toString());
        // Opened from favourites, the heart shows the stored state.
        assertTrue(((LikeButton) opened.findViewById(R.id.likeButtonFav)).isLiked());

        // unliked there while the list is still shown: the list and what a tap hands on follow
        opened.findViewById(R.id.likeButtonFav).performClick();
        // FavouritesActivity is not resumed in between, so the count falls without a new adapter
        // from onResume.
        waitUntil("the shorter list", () -> list(favourites).getAdapter().getItemCount() == 1
                && list(favourites).findViewHolderForAdapterPosition(0) != null);
        list(favourites).findViewHolderForAdapterPosition(0).itemView.performClick();
        PictureActivity remaining = follow(favourites, PictureActivity.class);
        assertEquals("nature,landscape", ((TextView) remaining.findViewById(R.id.tvTags)).getText().toString());
        opened.findViewById(R.id.likeButtonFav).performClick(); // liked again, for the restart below

        // after a restart (a new Realm over the same files), they are still there
        Realm.init(RuntimeEnvironment.getApplication());
        // A new activity opens its own instance and queries again.
        FavouritesActivity restarted = Robolectric.buildActivity(FavouritesActivity.class).setup().get();
        assertEquals(2, list(restarted).getAdapter().getItemCount());
    }

    @Test
    public void unlikingRemovesTheFavourite() {
        PictureActivity picture = picture(0);
        LikeButton heart = picture.findViewById(R.id.likeButtonFav);
        // Two clicks: like, then unlike.
        heart.performClick();
        heart.performClick();
        assertEquals(picture.getString(R.string.message_favourite_removal), ShadowToast.getTextOfLatestToast());
        assertEquals(false, heart.isLiked());
        // The record itself is gone, not just the heart's state.
        assertNull(Realm.getDefaultInstance().where(RealmFavourite.class).equalTo("id", 5).findFirst());
    }

    @Test
    public void leavingTheFavouritesReleasesTheDatabase() {
        // destroy() runs onDestroy, which has to close the activity's instance.
        Robolectric.buildActivity(FavouritesActivity.class).setup().destroy();
        Realm realm = Realm.getDefaultInstance();
        realm.close();
        // Realm counts open instances per thread, so this one reports closed only if the activity
        // released its own. Otherwise the count stays above zero and isClosed is false.
        assertTrue(realm.isClosed());
    }

    private static RecyclerView list(FavouritesActivity favourites) {
        // FavouritesActivity sets the RecyclerView directly as its content view, so it is the
        // first child of android.R.id.content.
        return (RecyclerView) ((ViewGroup) favourites.findViewById(android.R.id.content)).getChildAt(0);
    }
}
