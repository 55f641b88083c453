/*
 * Robolectric tests of the main grid against a local wallpaper server started before each test.
 * They cover the first page of Recent, filtering by the stored resolution, and paging up to the
 * server's count and back on refresh. They also cover the category drawer and the error layout
 * when the server is down or there is no network.
 */
package com.rensalia.wallpaperexpert;

import static com.rensalia.wallpaperexpert.TestSupport.grid;
import static com.rensalia.wallpaperexpert.TestSupport.mainWithGrid;
import static com.rensalia.wallpaperexpert.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensalia.wallpaperexpert.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import wallpaperserver.WallpaperServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
        // These fields are static, so an earlier test's position and category would otherwise
        // carry over into this one.
        MainActivity.gotoPosition = 0;
        MainActivity.categoryId = -1;
    }

    @Test
    public void gridShowsTheFirstPageOfRecentWithThumbnails() {
        MainActivity main = mainWithGrid();
        assertEquals("Recent", ((TextView) main.findViewById(R.id.category_text_view)).getText().toString());
        RecyclerView grid = grid(main);
        // One page holds 24 previews.
        assertEquals(24, grid.getAdapter().getItemCount());
        // Thumbnails load asynchronously, so the test waits for the first cell's drawable.
        waitUntil("a thumbnail", () -> grid.getChildCount() > 0
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.image_view)).getDrawable() != null);
    }

    @Test
    public void storedResolutionAsksForThatQualityOnly() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("RESOLUTION", 3200).apply();
        MainActivity main = mainWithGrid();
        // the catalogue holds 10 wallpapers at least 3200 px high
        assertEquals(10, grid(main).getAdapter().getItemCount());
    }

    @Test
    public void scrollingLoadsTheNextPageUntilTheServerCount() {
        MainActivity main = mainWithGrid();
        RecyclerView grid = grid(main);
        // Scrolling far past the end asks for the next page: 24 + 6 = 30.
        grid.scrollBy(0, 100000);
        waitUntil("page 2", () -> grid.getAdapter().getItemCount() == 30);
        // At 30 the server's count is reached, so the bottom loader hides and no third page is
        // requested.
        grid.scrollBy(0, 100000);
        waitUntil("the bottom loader hidden", () -> main.findViewById(R.id.progressBottom).getVisibility() == View.GONE);
        assertEquals(30, grid.getAdapter().getItemCount());

        // A refresh starts again from page 1.
        main.onRefresh();
        waitUntil("page 1 again", () -> grid.getAdapter().getItemCount() == 24);
    }

    @Test
    public void drawerListsTheServersCategoriesAndLoadsThePickedOne() {
        MainActivity main = mainWithGrid();
        ExpandableListView list = main.findViewById(R.id.expandable_list_view);
        ExpandableListAdapter categories = list.getExpandableListAdapter();
        // The groups are filled asynchronously from the server, hence the wait.
        waitUntil("the server's categories", () -> categories.getGroupCount() == 8);
        assertEquals("Animals & Pets", categories.getGroup(7));
        TextView categoryText = main.findViewById(R.id.category_text_view);

        // the list has a header: group 4 (Nature) is at flat position 5, its first child (Mountains) at 6
        list.performItemClick(null, 5, 1);
        // A group click loads that category: 13 previews for Nature.
        waitUntil("Nature's previews", () -> grid(main).getAdapter().getItemCount() == 13);
        assertEquals("Nature", categoryText.getText().toString());
        assertEquals(2, categories.getChildrenCount(4));

        list.performItemClick(null, 6, 101);
        waitUntil("Mountains' previews", () -> grid(main).getAdapter().getItemCount() == 4);
        assertEquals("Mountains", categoryText.getText().toString());

        // Flat position 4 is group 3, Random, whose screen shows an extra notice.
        list.performItemClick(null, 4, 0);
        waitUntil("Random's previews", () -> grid(main).getAdapter().getItemCount() == 24);
        assertEquals("Random", categoryText.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvRandomText).getVisibility());
    }

    @Test
    public void serverDownShowsTheErrorLayoutAndRetryRecreates() {
        // Stopped before the activity exists so that its first request fails. The finally block
        // restarts the server even if the wait times out, so later tests find it running.
        WallpaperServer.stop();
        MainActivity main;
        try {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            View error = main.findViewById(R.id.layout_error_connection);
            waitUntil("the error layout", () -> error.getVisibility() == View.VISIBLE);
        } finally {
            TestSupport.startServer();
        }
        assertEquals(main.getString(R.string.message_error_connection), errorMessage(main));
        assertEquals(main.getString(R.string.bad_connection), ShadowToast.getTextOfLatestToast());
        // On error the grid is hidden and the error layout is shown instead.
        assertEquals(View.GONE, grid(main).getVisibility());

        main.findViewById(R.id.error_button_retry).performClick();
        // The retry is processed through the looper; a recreate shows as a destroy while changing
        // configurations.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("recreated", true, main.isDestroyed() && main.isChangingConfigurations());
    }

    @Test
    public void withoutNetworkNothingIsAskedAndRetryOnlyWarns() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the check fails before any request is made, so the layout is
        // visible without waiting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_error_connection).getVisibility());
        assertEquals(main.getString(R.string.message_error_connection), errorMessage(main));

        // Clears the toast from creation so the next assertion sees only the retry's toast.
        ShadowToast.reset();
        main.findViewById(R.id.error_button_retry).performClick();
        assertEquals(main.getString(R.string.bad_connection), ShadowToast.getTextOfLatestToast());
        // Retry only warns; the activity keeps running.
        assertEquals(false, main.isFinishing());
    }

    private static String errorMessage(MainActivity main) {
        return ((TextView) main.findViewById(R.id.error_message)).getText().toString();
    }
}
