/*
 * Shows a grid of wallpaper previews for the category chosen in a side drawer, fetching each page
 * with Volley GET requests whose query strings come from getApiParams and paramsToString. Replies
 * are parsed with Gson into PreviewsResponse objects. The shared field listener replaces the grid
 * contents, while inline listeners from the endless-scroll callback and onResume append further
 * pages. Public static fields such as categoryId, gotoPosition, refreshResolution and fromInfo are
 * read in onResume to choose between scrolling, reloading, refreshing or loading the category
 * named in the intent. Opening the drawer shows a downscaled, blurred snapshot of the screen
 * behind it, and after enough launches a rating dialog can lead to the store listing.
 */
package com.rensalia.wallpaperexpert.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.renderscript.RSRuntimeException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.rensalia.wallpaperexpert.Const;
import com.rensalia.wallpaperexpert.R;
import com.rensalia.wallpaperexpert.adapter.CategoriesAdapter;
import com.rensalia.wallpaperexpert.adapter.EndlessRecyclerViewScrollListener;
import com.rensalia.wallpaperexpert.adapter.HomeGridAdapter;
import com.rensalia.wallpaperexpert.model.VolleySingleton;
import com.rensalia.wallpaperexpert.model.entities.Category;
import com.rensalia.wallpaperexpert.model.enums.PREVIEW_TYPE;
import com.rensalia.wallpaperexpert.model.responses.PreviewsResponse;
import com.rensalia.wallpaperexpert.util.BlurBuilder;
import com.rensalia.wallpaperexpert.util.filters.CategoriesRequestFilter;
import com.rensalia.wallpaperexpert.util.filters.ImageRequestFilter;
import com.rensalia.wallpaperexpert.util.filters.OrRequestFilter;
import com.rensalia.wallpaperexpert.util.filters.PreviewsRequestFilter;
import com.rensalia.wallpaperexpert.util.filters.TagRequestFilter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The activity itself is the listener for drawer group and child taps, drawer motion,
 * swipe-to-refresh, the retry button and grid item taps. It is also the Volley error listener for
 * every request it sends, so all failures end in onErrorResponse.
 */
public class MainActivity extends AppCompatActivity implements
        ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener,
        DrawerLayout.DrawerListener,
        SwipeRefreshLayout.OnRefreshListener,
        Response.ErrorListener, View.OnClickListener,
        HomeGridAdapter.ItemClickListener {
    private static final String TAG = "MainActivity";
    /**
     * ACTION, PAGE, TYPE, LIMIT, CATEGORY and TEXT are query parameter names used by getApiParams.
     * PAGE and TEXT are also saved-state keys, so one constant serves both the URL and the Bundle.
     */
    private static final String ACTION = "action";
    private static final String PREVIEWS = "previews";
    private static final String CATEGORIES = "categories";
    private static final String PAGE = "page";
    private static final String TYPE = "type";
    private static final Gson GSON = new Gson();
    /**
     * Built once. The same string is also the Volley tag for category requests, so
     * TagRequestFilter can cancel them in loadCategories and onPause.
     */
    private static final String CATEGORIES_URL = String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, "action=categories");
    private static final String LIMIT = "limit";
    private static final String CATEGORY = "category";
    private static final String TEXT = "text";
    private static final String ORIENTATION = "orientation";
    private static final String OPENED = "opened";
    /**
     * Both positions are written in onSaveInstanceState and passed to the CategoriesAdapter
     * constructor in createCategories, so the highlighted group and child return after recreation.
     */
    private static final String SELECTED_CATEGORY_POSITION = "selected_category_position";
    private static final String SELECTED_SUB_CATEGORY_POSITION = "selected_sub_category_position";
    public static int IntentPic = 0;
    /**
     * -1 means no category chosen yet. loadPreviews and the load-more callback turn -1 into 10
     * before building a URL, and the drawer tap handlers overwrite it with the tapped entry's id.
     * Because the field is static, its value outlives a recreated activity within the same
     * process.
     */
    public static int categoryId = -1;
    /**
     * A value above 0 makes onResume scroll to that grid position when the grid has items, or load
     * category 10 from page 1 when it is empty. Leaving through the second back press resets it to
     * 0.
     */
    public static int gotoPosition = 0;
    /**
     * When onResume finds this true, it calls refreshPreviews once and clears the flag, so one
     * request follows each time the flag is set.
     */
    public static boolean refreshResolution = false;
    /**
     * When true, onResume skips its normal branch, loads categoryId with the title from the
     * "categoryname" intent extra, and then clears the flag.
     */
    public static boolean fromInfo = false;
    public static int DEFAULT_BLUR_RADIUS = 5;
    /**
     * The drawer snapshot is divided by this factor before blurring. For example, a 1080 x 1920
     * layout becomes a 72 x 128 bitmap, which the FIT_XY image view stretches back to full size.
     */
    public static float DEFAULT_DOWN_SCALE_FACTOR = 15f;
    /**
     * dialog is created once in onCreate and filled by ratingPopUp. onBackPressed dismisses it if
     * it is showing.
     */
    Dialog dialog, dialogMessage;
    RelativeLayout.LayoutParams paramsLoading;
    AppCompatTextView tvRandomText;
    SharedPreferences preferences;
    /**
     * Even values make a back press show the "press again" toast and increment the count, and odd
     * values exit. From 0, the first press warns and the second exits. Drawer taps reset it to 0,
     * so the warning appears again after any category change.
     */
    int backPressCount = 0;
    /**
     * Holds the launch count stored before this launch. A fresh install reads 0 and stores 1, so
     * the check for 6 or more in onCreate first passes on the seventh launch. The rating dialogs
     * reset the stored count to 0, which starts the cycle over.
     */
    int appOpenCount = 0;
    private HomeGridAdapter adapter;
    private FirebaseAnalytics mFirebaseAnalytics;
    private DrawerLayout mDrawerLayout;
    private CategoriesAdapter mCategoriesAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private LinearLayout mLoaderContainer;
    private RelativeLayout mErrorLayout;
    private ProgressBar progressBarBottom;
    private TextView tvErrorMsg;
    private TextView categoryText;
    private ImageButton menuButton;
    private EndlessRecyclerViewScrollListener scrollListener;
    private int orientation;
    /**
     * Page numbers start at 1. createFields replaces this 0 with the saved value or 1, and
     * loadPreviews treats 0 like an empty grid.
     */
    private int page = 0;
    /**
     * Its lowercase enum name, "ico_v", is sent as the type parameter of every previews request.
     */
    private PREVIEW_TYPE smallType;
    private int previewWidth;
    private int previewHeight;
    /**
     * Also the minimum item count before the endless-scroll callback asks for another page. A
     * first page shorter than 24 never triggers a load-more.
     */
    private int limit = 24;
    /**
     * A search text that is null until set. String.valueOf turns null into the text "null", and
     * getApiParams adds the text parameter only when the category argument is -1.
     */
    private CharSequence query;
    private int resolution;
    /**
     * Set to true when a load-more request starts and back to false when its reply arrives. If
     * onResume still sees true, it requests the same page again and appends the result.
     */
    private boolean onLoadMore = false;
    /**
     * Becomes 1 once a reply with at least one preview is processed, and returns to 0 on any
     * Volley error. The delayed rating check in onCreate requires 1.
     */
    private int isServerResponse = 0;
    /**
     * Guards loadCategories against sending a second request while one is pending. onResume clears
     * it before calling, so a request whose reply never arrived cannot block later attempts.
     */
    private boolean loadingCategories;
    private boolean opened;
    private boolean optimize;
    /**
     * Listener for full reloads from loadPreviews(url) and refreshPreviews: it replaces the grid
     * contents instead of appending. processPreviewResponse runs first so the error layout and
     * visibility reflect the reply before the adapter changes. If Gson returns null,
     * processPreviewResponse shows the error, the next getCount call throws, and the catch logs
     * it, so the adapter is not touched.
     */
    private Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            try {
                PreviewsResponse response = GSON.fromJson(s, PreviewsResponse.class);
                processPreviewResponse(response);
                if (adapter.getItemCount() > 0) {
                    adapter.clearItems();
                }
                adapter.setServerPreviewCount(response.getCount());
                adapter.addItems(response.getPreviews());
            } catch (Exception ex) {
                Log.d(TAG, "onResponse: " + ex.getMessage());
            }
            // These steps run after the try block whether or not parsing succeeded, so the loader
            // and the swipe spinner always stop once a reply is received.
            showLoader(false);
            progressBarBottom.setVisibility(View.GONE);
            showGridContent(true);
            stopRefreshing();
        }
    };
    /**
     * Created in initBlurDrawer and inserted into the drawer layout. It stays GONE until render
     * gives it a bitmap.
     */
    private ImageView mBlurredImageView;
    private int mBlurRadius = DEFAULT_BLUR_RADIUS;
    private float mDownScaleFactor = DEFAULT_DOWN_SCALE_FACTOR;
    /**
     * Lets render capture and blur the screen only once per drawer opening. render clears it, and
     * onDrawerClosed sets it again so the next opening captures the current grid.
     */
    private boolean prepareToRender = true;

    /**
     * Joins the entries as key=value pairs separated by "&", in HashMap iteration order, so
     * parameter order is not fixed. Values are inserted as they are, without encoding. For
     * example, action=previews and page=2 give "action=previews&page=2" or the reverse, and an
     * empty map gives an empty string.
     */
    private static String paramsToString(final Map<String, String> map) {
        final Set<Map.Entry<String, String>> entries = map.entrySet();
        final String[] data = new String[entries.size()];
        int i = 0;
        for (final Map.Entry<String, String> entry : entries) {
            data[i] = String.format("%s=%s", entry.getKey(), entry.getValue());
            i++;
        }
        return TextUtils.join("&", data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // These flags let the layout extend under the translucent status and navigation bars. That
        // is why the toolbar later gets a top margin equal to the status bar height.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // An empty Bundle on first launch lets createFields read every key through its default
        // instead of checking for null.
        createFields(savedInstanceState == null ? new Bundle() : savedInstanceState);

        dialog = new Dialog(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        optimize = preferences.getBoolean("Type", false);

        // Order matters: createFields has already built mCategoriesAdapter, which
        // initCategoriesMenu and initCategoryText use. initDrawer sets menuButton, which
        // initCategoryText hides or shows. initGrid sets mLoaderContainer, which is read just
        // below, and it depends on the preview sizes computed in createFields.
        initDrawer();
        initCategoriesMenu();
        initCategoryText();
        initSwipeRefreshLayout();
        initGrid();

        paramsLoading = (RelativeLayout.LayoutParams) mLoaderContainer.getLayoutParams();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        // Chooses the gradient that matches the locale's text direction, so the fade runs from the
        // side where the menu button sits.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
            toolbar.setBackground(getResources().getDrawable(R.drawable.menu_gradient));

        } else {
            toolbar.setBackground(getResources().getDrawable(R.drawable.menu_gradient_rtl));
        }

        // Looks up the platform's status bar height dimension. If the identifier is missing, the
        // margin stays 0 and the toolbar sits at the top edge.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, statusBarHeight, 0, 0);
        toolbar.setLayoutParams(params);

        appOpenCount = preferences.getInt("OPEN_APP", 0);
        SharedPreferences.Editor mEditor = preferences.edit();
        mEditor.putInt("OPEN_APP", appOpenCount + 1);
        mEditor.apply();

        // The 3 second delay gives the first previews request time to set isServerResponse. The
        // rating prompt then appears only on the seventh or later launch, with network available
        // and a reply that contained previews.
        new Handler().postDelayed(() -> {
            if (appOpenCount >= 6 && Const.isNetworkAvailable(this)) {
                if (isServerResponse == 1) {
                    ratingPopUp();
                }
            }
        }, 3000);
    }

    /**
     * Builds the drawer list and the error panel. The error text is chosen by connectivity now,
     * but each failure path later sets it again. mCategoriesAdapter must already exist because it
     * is attached at the end.
     */
    private void initCategoriesMenu() {
        mErrorLayout = findViewById(R.id.layout_error_connection);
        Button retryButton = findViewById(R.id.error_button_retry);
        tvErrorMsg = findViewById(R.id.error_message);
        if (Const.isNetworkAvailable(MainActivity.this)) {
            tvErrorMsg.setText(getApplication().getString(R.string.server_down));
        } else {
            tvErrorMsg.setText(getApplication().getString(R.string.message_error_connection));
        }
        showErrorLayout(false);
        retryButton.setOnClickListener(this);

        ExpandableListView exList = findViewById(R.id.expandable_list_view);
        exList.setOnGroupClickListener(this);
        exList.setOnChildClickListener(this);

        // The header, footer and menu header areas are padding around the list, and tapping any of
        // them closes the drawer instead of selecting a category.
        final View.OnClickListener closeListener = v -> mDrawerLayout.closeDrawer(GravityCompat.START);
        final View header = LayoutInflater.from(this).inflate(R.layout.dummy_header, exList, false);
        final View footer = LayoutInflater.from(this).inflate(R.layout.dummy_header_2, exList, false);
        header.setOnClickListener(closeListener);
        footer.setOnClickListener(closeListener);
        findViewById(R.id.menu_header).setOnClickListener(closeListener);
        // The header and footer are added before setAdapter, which ListView requires on older
        // platform releases.
        exList.addHeaderView(header);
        exList.addFooterView(footer);
        exList.setAdapter(mCategoriesAdapter);
    }

    /**
     * The scrim is transparent because the blurred snapshot shown by onDrawerSlide takes its place
     * as the background behind the open drawer.
     */
    private void initDrawer() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        mDrawerLayout.addDrawerListener(this);
        mDrawerLayout.closeDrawer(GravityCompat.START);
        initBlurDrawer();
        menuButton = findViewById(R.id.menu_button);
        menuButton.setOnClickListener(view -> mDrawerLayout.openDrawer(GravityCompat.START));
    }

    /**
     * Reads the current orientation from the configuration rather than from the Bundle, so preview
     * sizes always match the screen as it is now. The restored page defaults to 1, and the query
     * and drawer state default to null and false.
     */
    private void createFields(Bundle savedInstanceState) {
        orientation = getResources().getConfiguration().orientation;

        smallType = PREVIEW_TYPE.ICO_V;
        page = savedInstanceState.getInt(PAGE, 1);
        query = savedInstanceState.getCharSequence(TEXT, null);
        opened = savedInstanceState.getBoolean(OPENED, false);

        initPreviewSizes(orientation);

        createCategories(savedInstanceState);
    }

    /**
     * Splits the screen width into equal columns after removing the outer padding and one
     * half-padding per column. For example, with 3 columns, a half padding of 4, a side padding of
     * 8 and a 1080 px width: (1080 - 16 - 12) / 3 = 350, the portrait height is 350 * 16 / 9 =
     * 622, and both values grow by 8, giving 358 x 630.
     */
    private void initPreviewSizes(int orientation) {
        Resources res = getResources();
        int columnCount = res.getInteger(R.integer.columns_count);
        int internalOffsets = columnCount * res.getDimensionPixelSize(R.dimen.half_side_padding);
        int sidePaddingOffsets = 2 * res.getDimensionPixelSize(R.dimen.side_padding);

        DisplayMetrics metrics = res.getDisplayMetrics();

        int previewWidth = (metrics.widthPixels - sidePaddingOffsets - internalOffsets) / columnCount;
        // Landscape uses the inverse ratio, so a 350 px wide cell becomes 196 px tall instead of
        // 622.
        int previewHeight = orientation == Configuration.ORIENTATION_LANDSCAPE ? previewWidth * 9 / 16 : previewWidth * 16 / 9;

        this.previewWidth = previewWidth + 2 * res.getDimensionPixelSize(R.dimen.half_side_padding);
        this.previewHeight = previewHeight + 2 * res.getDimensionPixelSize(R.dimen.half_side_padding);
    }

    /**
     * Restores the category list from the JSON saved by onSaveInstanceState when present.
     * Otherwise it creates the four built-in entries with ids 10, 12, 11 and 0 and the given
     * names. The array length comes from getPreCategoryCount, which must stay at least 4 for these
     * writes to fit.
     */
    private void createCategories(final Bundle savedInstanceState) {
        final Category[] categories;
        if (savedInstanceState.containsKey(CATEGORIES)) {
            String json = savedInstanceState.getString(CATEGORIES);
            categories = GSON.fromJson(json, Category[].class);
        } else {

            categories = new Category[getPreCategoryCount()];
            categories[0] = new Category(10, getResources().getString(R.string.category_recent));
            categories[1] = new Category(12, getResources().getString(R.string.category_most_popular));
            categories[2] = new Category(11, getResources().getString(R.string.category_our_choice));
            categories[3] = new Category(0, getResources().getString(R.string.category_random));
        }

        mCategoriesAdapter = new CategoriesAdapter(this, categories,
                savedInstanceState.getInt(SELECTED_CATEGORY_POSITION, 0),
                savedInstanceState.getInt(SELECTED_SUB_CATEGORY_POSITION, CategoriesAdapter.POSITION_NONE));
    }

    /**
     * Fetches the server's category list and appends it to the built-ins through addCategories.
     * Any pending request with the same tag is cancelled first. The cache entry is fully expired,
     * so the reply comes from the network. Failures go to onErrorResponse, which shows the error
     * layout.
     */
    private void loadCategories() {
        if (!loadingCategories) {
            loadingCategories = true;
            VolleySingleton.getInstance(this).cancelAll(new TagRequestFilter(CATEGORIES_URL));
            Response.Listener<String> listener = response -> {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        // The reply has "&amp;" entities replaced with "&" before parsing, so
                        // category names show a plain ampersand. Invalid JSON is logged, and the
                        // list keeps only what it already had.
                        mCategoriesAdapter.addCategories
                                (GSON.fromJson(response.replace("&amp;", "&"), Category[].class));
                    } catch (JsonSyntaxException ex) {
                        Log.d(TAG, "onResponse: " + ex.getMessage());
                    }
                    loadingCategories = false;
                }
            };
            StringRequest stringRequest = new StringRequest(
                    Request.Method.GET, CATEGORIES_URL, listener,
                    this);
            VolleySingleton.getInstance(this).getCache()
                    .invalidate(stringRequest.getCacheKey(),true);
            VolleySingleton.getInstance(this).addToRequestQueue(stringRequest, CATEGORIES_URL);

            // Uses a 10 second timeout, Volley's default retry count and a backoff multiplier of
            // 1, so each retry waits the same time.
            stringRequest.setRetryPolicy(
                    new DefaultRetryPolicy(
                            10000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            1f));

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the built-in groups means the server list was never added. For example, 4 groups is
        // below 4 + 1, so the request is sent again on every resume until it succeeds.
        if (mCategoriesAdapter.getGroupCount() < getPreCategoryCount() + 1) {
            loadingCategories = false;
            loadCategories();
        }


        if (!fromInfo) {
            // Returning with a saved position either scrolls the existing grid to it or, when the
            // grid is empty, reloads the first page of category 10.
            if (gotoPosition > 0) {
                if (adapter.getItemCount() > 0) {
                    recyclerView.getLayoutManager().scrollToPosition(gotoPosition);
                } else {
                    categoryId = 10;
                    page = 1;
                    loadPreviews();
                }
            } else {
                if (adapter != null) {
                    if (adapter.getItemCount() == 0) {
                        loadPreviews();
                    }
                }
            }
            if (refreshResolution) {
                refreshPreviews();
                refreshResolution = false;
            }
            // onPause cancels pending requests through its filters, so a load-more that was in
            // flight may never have answered. If the flag is still set, the page is requested
            // again with the adapter's selected id and appended rather than replacing the grid.
            if (onLoadMore) {
                Map<String, String> mapLoadMore = getApiParams(smallType.name().toLowerCase(), limit, page, mCategoriesAdapter.getSelectedId(), String.valueOf(query));
                loadPreviews(String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(mapLoadMore)), response -> {
                    Log.e("Response", response);
                    showLoader(false);
                    onLoadMore = false;
                    PreviewsResponse resp = GSON.fromJson(response, PreviewsResponse.class);
                    adapter.setServerPreviewCount(resp.getCount());
                    adapter.addItems(resp.getPreviews());
                });
            }

        } else {
            // The title comes from the intent, and the static categoryId and current page drive a
            // full reload that clears the grid first.
            categoryText.setText(getIntent().getStringExtra("categoryname"));
            Map<String, String> map = getApiParams(smallType.name().toLowerCase(), limit, page, categoryId,
                    String.valueOf(query));
            loadPreviews(String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(map)));
            fromInfo = false;
        }
    }

    /**
     * Tapping the title acts like the menu button and opens the drawer. When the state was
     * restored with the drawer open, both controls start hidden to match what onDrawerOpened would
     * have done.
     */
    private void initCategoryText() {
        categoryText = findViewById(R.id.category_text_view);
        categoryText.setText(mCategoriesAdapter.getSelectedName());
        categoryText.setOnClickListener(v ->
                menuButton.performClick());

        if (opened) {
            categoryText.setVisibility(View.INVISIBLE);
            menuButton.setVisibility(View.INVISIBLE);
        } else {
            categoryText.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
        }
    }

    private void initSwipeRefreshLayout() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        showAllContent(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.selected_color), getResources().getColor(R.color.color1));
        // A trigger distance of 20 px makes a short pull enough to start refreshPreviews.
        swipeRefreshLayout.setDistanceToTriggerSync(20);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
    }

    /**
     * Sets up the grid with the preview sizes from initPreviewSizes and attaches the
     * endless-scroll listener. The grid stays hidden until the first reply calls
     * showGridContent(true).
     */
    private void initGrid() {
        mLoaderContainer = findViewById(R.id.loader_container);
        recyclerView = findViewById(R.id.recycler_grid);
        progressBarBottom = findViewById(R.id.progressBottom);
        progressBarBottom.setVisibility(View.GONE);
        tvRandomText = findViewById(R.id.tvRandomText);
        tvRandomText.bringToFront();
        tvRandomText.setVisibility(View.INVISIBLE);
        adapter = new HomeGridAdapter(this, previewWidth, previewHeight);
        recyclerView.setAdapter(adapter);

        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.columns_count));

        gridLayoutManager.setInitialPrefetchItemCount(12);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(final int position) {
                // Every view type other than a plain item spans the whole row
                final boolean fullSpan = adapter != null && adapter.getItemViewType(position) != HomeGridAdapter.TYPE_NORMAL;
                return fullSpan ? getResources().getInteger(R.integer.columns_count) : 1;
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);
        (scrollListener = new EndlessRecyclerViewScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Loads more only when at least one full page is present and the server reported
                // more items than are shown. For example, with 48 items and a count of 100 it
                // requests page + 1, and with 100 items and a count of 100 it stops.
                if (totalItemsCount >= limit && totalItemsCount < adapter.getServerPreviewCount()) {
                    progressBarBottom.setVisibility(View.VISIBLE);
                    showLoader(false);
                    MainActivity.this.page = page + 1;
                    Map<String, String> map;
                    // An unset categoryId is changed to 10 for later calls, but this request uses
                    // the drawer adapter's selected id.
                    if (categoryId == -1) {
                        categoryId = 10;
                        map = getApiParams(smallType.name().toLowerCase(), limit, MainActivity.this.page,
                                mCategoriesAdapter.getSelectedId(), String.valueOf(query));
                    } else {
                        map = getApiParams(smallType.name().toLowerCase(), limit, MainActivity.this.page, categoryId, String.valueOf(query));
                    }
                    onLoadMore = true;

                    if (Const.isNetworkAvailable(MainActivity.this)) {
                        // Appends instead of replacing, and leaves the grid as it is if parsing
                        // fails.
                        loadPreviews(String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(map)), response -> {
                            showLoader(false);
                            progressBarBottom.setVisibility(View.GONE);
                            onLoadMore = false;
                            try {
                                PreviewsResponse resp = GSON.fromJson(response, PreviewsResponse.class);
                                adapter.setServerPreviewCount(resp.getCount());
                                adapter.addItems(resp.getPreviews());
                            } catch (JsonSyntaxException ex) {
                                Log.d(TAG, "onResponse: " + ex.getMessage());
                            }
                        });
                    } else {
                        // With no connection, the grid area is replaced by the error panel. Its
                        // wording depends on whether the connectivity service reports an active
                        // connected network.
                        showErrorLayout(true);
                        showAllContent(false);
                        showLoader(false);
                        progressBarBottom.setVisibility(View.GONE);
                        if (isNetworkAvailable()) {
                            tvErrorMsg.setText(getApplication().getString(R.string.server_down));
                            Toast.makeText(MainActivity.this, R.string.server_downT, Toast.LENGTH_SHORT).show();
                        } else {
                            tvErrorMsg.setText(getApplication().getString(R.string.message_error_connection));
                            Toast.makeText(MainActivity.this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }).setVisibleThreshold(9);
        recyclerView.addOnScrollListener(scrollListener);
        showGridContent(false);
    }

    /**
     * Cancels the tagged category request and any request matched by the other three filters, so
     * no reply arrives while the activity is in the background. onResume then reloads whatever is
     * missing.
     */
    @Override
    public void onPause() {
        super.onPause();
        VolleySingleton.getInstance(this).cancelAll(
                new OrRequestFilter(new TagRequestFilter(CATEGORIES_URL),
                        new CategoriesRequestFilter(), new PreviewsRequestFilter(),
                        new ImageRequestFilter()));
        showLoader(false);
        progressBarBottom.setVisibility(View.GONE);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * One press both dismisses a visible rating dialog and goes on to close the drawer or count
     * toward exit. Exiting clears gotoPosition so the next launch does not scroll.
     */
    @Override
    public void onBackPressed() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (backPressCount % 2 == 0) {
                backPressCount += 1;
                Toast.makeText(this, "Press back again to exit.", Toast.LENGTH_SHORT).show();
            } else {
                super.onBackPressed();
                gotoPosition = 0;
                finish();
            }
        }
    }

    /**
     * The categories are stored as JSON so createCategories can rebuild the drawer, including
     * server categories, without waiting for a new request. The page, query and drawer state are
     * saved too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ORIENTATION, orientation);
        outState.putInt(PAGE, page);
        outState.putCharSequence(TEXT, query);
        outState.putString(CATEGORIES, GSON.toJson(mCategoriesAdapter.getCategories().toArray()));
        outState.putInt(SELECTED_CATEGORY_POSITION, mCategoriesAdapter.getSelectedCategoryPosition());
        outState.putInt(SELECTED_SUB_CATEGORY_POSITION, mCategoriesAdapter.getSelectedSubCategoryPosition());
        outState.putBoolean(OPENED, opened);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sample, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Returns true so the menu is always shown.
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.favourites) {
            FavouritesActivity.start(this);
        } else if (id == R.id.settings) {
            SettingActivity.start(this);

        }
        // Each branch opens a screen, and the result is always the superclass's answer.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDrawerSlide(final View drawerView, final float slideOffset) {
        // Hides the title and menu button once the drawer is more than 5 percent open, so they do
        // not show through the blurred backdrop.
        if (slideOffset > 0.05f) {
            categoryText.setVisibility(View.INVISIBLE);
            menuButton.setVisibility(View.INVISIBLE);
        } else {
            categoryText.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
        }

        render();
        // The backdrop's opacity follows the slide offset, so it fades in as the drawer opens. For
        // example, a half-open drawer shows it at alpha 0.5.
        setAlpha(mBlurredImageView, slideOffset);
    }

    @Override
    public void onDrawerOpened(final View drawerView) {
        categoryText.setVisibility(View.INVISIBLE);
        menuButton.setVisibility(View.INVISIBLE);
        opened = true;
    }

    @Override
    public void onDrawerStateChanged(final int newState) {

    }

    /**
     * Sets prepareToRender so the next opening captures a fresh snapshot of whatever the grid then
     * shows.
     */
    @Override
    public void onDrawerClosed(final View drawerView) {
        categoryText.setVisibility(View.VISIBLE);
        menuButton.setVisibility(View.VISIBLE);
        opened = false;
        prepareToRender = true;
        mBlurredImageView.setVisibility(View.GONE);
    }

    /**
     * The replacing load: it clears the grid, shows the centre loader and scrolls to the top
     * before sending the request with the shared listener.
     */
    private void loadPreviews(final String url) {
        adapter.clearItems();
        showLoader(true);
        progressBarBottom.setVisibility(View.GONE);
        recyclerView.scrollToPosition(0);
        loadPreviews(url, listener);
    }

    /**
     * Sends a GET for the URL unless Const.isNetworkAvailable reports no network. The quality
     * parameter is added only for the stored resolutions 2400 and 3200; for example, 2400 adds
     * "&quality=2400", while the default 0 adds nothing. The cache entry is expired first, so each
     * call goes to the network.
     */
    private void loadPreviews(final String url, final Response.Listener<String> listener) {

        if (Const.isNetworkAvailable(this)) {
            resolution = preferences.getInt("RESOLUTION", 0);
            String uri = url;
            if (resolution == 2400 || resolution == 3200) {
                uri = url.concat("&quality=" + resolution);
            }
            StringRequest jsonRequest = new StringRequest(Request.Method.GET, uri, listener, this);
            String cacheKey = jsonRequest.getCacheKey();
            VolleySingleton.getInstance(this).getCache().invalidate(cacheKey, true);
            VolleySingleton.getInstance(this).addToRequestQueue(jsonRequest);
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    1f));
        } else {
            progressBarBottom.setVisibility(View.GONE);
            showLoader(false);
            showErrorLayout(true);
            showAllContent(false);
            // The wording depends on this class's own connectivity check, so an active network
            // gets the server-down text and no network gets the connection text.
            if (isNetworkAvailable()) {
                tvErrorMsg.setText(getApplication().getString(R.string.server_down));
                Toast.makeText(this, R.string.server_downT, Toast.LENGTH_SHORT).show();
            } else {
                tvErrorMsg.setText(getApplication().getString(R.string.message_error_connection));
                Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Always puts action, page, type and limit, plus either category or text, so the map never
     * holds more than five entries. For example, ("ico_v", 24, 2, 12, "null") gives
     * action=previews, page=2, type=ico_v, limit=24 and category=12, with no text.
     */
    private Map<String, String> getApiParams(final String type, final int limit, final int page,
                                             final int category, final String text) {
        final Map<String, String> map = new HashMap<>(5);
        map.put(ACTION, PREVIEWS);
        map.put(PAGE, String.valueOf(page));
        map.put(TYPE, type);
        map.put(LIMIT, String.valueOf(limit));
        if (category != -1) {
            map.put(CATEGORY, String.valueOf(category));
        } else {
            map.put(TEXT, text);
        }
        return map;
    }

    /**
     * Full reload for the current categoryId. An unset id becomes 10, and the page goes back to 1
     * whenever it is 0 or the grid is empty, so a restored page number is kept only while items
     * are shown.
     */
    private void loadPreviews() {
        showErrorLayout(false);
        if (categoryId == -1) {
            categoryId = 10;
        }
        if (page == 0 || adapter.getItemCount() == 0) {
            page = 1;
        }
        Map<String, String> map = getApiParams(smallType.name().toLowerCase(), limit,
                page, categoryId, String.valueOf(query));
        loadPreviews(String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(map)));
    }

    /**
     * Always reloads from page 1 with the shared replacing listener. It repeats the request setup
     * of loadPreviews(url, listener) but clears the grid only when a network is available. A
     * categoryId of 0 falls back to the id the drawer adapter reports as selected.
     */
    private void refreshPreviews() {
        if (Const.isNetworkAvailable(this)) {
            page = 1;
            Map<String, String> map;
            showErrorLayout(false);
            if (categoryId == 0) {
                map = getApiParams(smallType.name().toLowerCase(), limit, page,
                        mCategoriesAdapter.getSelectedId(), String.valueOf(query));
            } else {
                map = getApiParams(smallType.name().toLowerCase(), limit, page, categoryId, String.valueOf(query));
            }
            String url = String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(map));
            this.resolution = preferences.getInt("RESOLUTION", 0);
            if (this.resolution == 2400 || this.resolution == 3200) {
                url = url.concat("&quality=" + this.resolution);
            }
            adapter.clearItems();
            progressBarBottom.setVisibility(View.GONE);
            showLoader(true);
            recyclerView.scrollToPosition(0);
            StringRequest jsonRequest = new StringRequest(Request.Method.GET, url, listener, this);
            String cacheKey = jsonRequest.getCacheKey();
            VolleySingleton.getInstance(this).getCache().invalidate(cacheKey, true);
            VolleySingleton.getInstance(this).addToRequestQueue(jsonRequest);
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    1f));
        } else {
            progressBarBottom.setVisibility(View.GONE);
            showLoader(false);
            showErrorLayout(true);
            showAllContent(false);
            if (isNetworkAvailable()) {
                tvErrorMsg.setText(getApplication().getString(R.string.server_down));
                Toast.makeText(this, R.string.server_downT, Toast.LENGTH_SHORT).show();
            } else {
                tvErrorMsg.setText(getApplication().getString(R.string.message_error_connection));
                Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Setting categoryId to 0 first and the selected id afterwards means any value set by another
     * screen is overwritten. The drawer closes when the group has no children or is being
     * collapsed; otherwise it stays open so the subcategories can be picked. Returning false lets
     * the list expand or collapse the group.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, final long id) {
        backPressCount = 0;
        categoryId = 0;
        final Category selected = mCategoriesAdapter.getCategories().get(groupPosition);
        if (selected.getCount() == 0 || parent.isGroupExpanded(groupPosition)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        if (groupPosition != mCategoriesAdapter.getSelectedCategoryPosition()) {
            mCategoriesAdapter.setSelectedCategoryPosition(groupPosition);
            parent.invalidateViews();
        }
        query = null;
        categoryId = selected.getId();
        // Reloads even when the same group is tapped again, so a repeated tap acts as a refresh
        // from page 1.
        setCurrentPage();
        recyclerView.scrollToPosition(0);
        categoryText.setText(mCategoriesAdapter.getSelectedName());
        // The built-in group with id 0 also brings the overlay text to the front.
        if (selected.getId() == 0) {
            tvRandomText.setVisibility(View.VISIBLE);
            tvRandomText.bringToFront();
        } else {
            tvRandomText.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * The loader is shown here only when the selection changes, but the reload always happens and
     * the drawer always closes. The id comes from the adapter after the child position is stored.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, final long id) {
        backPressCount = 0;
        categoryId = 0;
        if (childPosition != mCategoriesAdapter.getSelectedSubCategoryPosition()) {
            mCategoriesAdapter.setSelectedSubCategoryPosition(childPosition);
            parent.invalidateViews();
            progressBarBottom.setVisibility(View.GONE);
            showLoader(true);
        }
        query = null;
        categoryId = mCategoriesAdapter.getSelectedId();
        setCurrentPage();
        recyclerView.scrollToPosition(0);
        categoryText.setText(mCategoriesAdapter.getSelectedName());
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return false;
    }

    /**
     * A null reply switches to the error panel. A reply with previews marks the server as
     * answering and shows the grid. An empty previews array changes no visibility, so whatever was
     * shown before stays.
     */
    private void processPreviewResponse(PreviewsResponse previewsResponse) {
        if (previewsResponse == null) {
            hideGrid();
            showErrorLayout(true);
            showAllContent(false);
            if (isNetworkAvailable()) {
                tvErrorMsg.setText(getApplication().getString(R.string.server_down));
                Toast.makeText(this, R.string.server_downT, Toast.LENGTH_SHORT).show();
            } else {
                tvErrorMsg.setText(getApplication().getString(R.string.message_error_connection));
                Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (previewsResponse.getPreviews().length > 0) {
                isServerResponse = 1;
                recyclerView.setVisibility(View.VISIBLE);
                showAllContent(true);
                showGridContent(true);
            }
        }
    }

    /**
     * Resets the page and empties the grid before loadPreviews, which then also turns an unset
     * categoryId into 10.
     */
    private void setCurrentPage() {
        page = 1;
        adapter.clearItems();
        loadPreviews();
    }

    private void hideGrid() {
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        refreshPreviews();
    }

    private void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Shared by every request, including categories and load-more, so any failure replaces the
     * grid with the error panel and blocks the rating prompt. Timeouts and lost connections get
     * the connection text. Other errors get the server-down text only while a network is active;
     * otherwise the panel keeps its previous text.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        isServerResponse = 0;
        if (volleyError != null) {
            volleyError.printStackTrace();
            NetworkResponse response = volleyError.networkResponse;
            if (response != null) {
                Log.e(TAG, String.format("Error code: %d", response.statusCode));
            } else {
                Log.e(TAG, "NETWORK RESPONSE IN ERROR IS NULL");
            }
        } else {
            Log.e(TAG, "VOLLEY_ERROR IS NULL");
        }

        if (swipeRefreshLayout.isRefreshing()) {
            stopRefreshing();
        }
        showErrorLayout(true);
        showAllContent(false);
        showLoader(false);
        progressBarBottom.setVisibility(View.GONE);
        if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
            tvErrorMsg.setText(getApplication().getString(R.string.message_error_connection));
            Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
        } else {
            if (isNetworkAvailable()) {
                tvErrorMsg.setText(getApplication().getString(R.string.server_down));
                Toast.makeText(this, R.string.server_downT, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden views take no layout space.
     */
    private void showView(View v, boolean show) {
        if (show) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            // recreate saves and restores instance state, so the new activity rebuilds the
            // category list and selection through createFields and then reloads in onResume.
            case R.id.error_button_retry:
                if (isNetworkAvailable())
                    recreate();
                else
                    Toast.makeText(MainActivity.this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void showAllContent(final boolean show) {
        showView(swipeRefreshLayout, show);
    }

    private void showErrorLayout(final boolean show) {
        showView(mErrorLayout, show);
    }

    private void showGridContent(final boolean show) {
        showView(recyclerView, show);
    }

    private void showLoader(final boolean show) {
        showView(mLoaderContainer, show);
    }

    /**
     * Clears the scroll listener's loading flag before opening the picture screen with the tapped
     * position.
     */
    @Override
    public void onItemClick(int gotoPos, final String url, final String fileName) {
        scrollListener.setLoading(false);

        PictureActivity.start(this, url, fileName, gotoPos);
    }

    /**
     * True only when the connectivity service reports an active network that is connected. No
     * active network counts as unavailable.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The view is as wide as the drawer and as tall as the screen, and FIT_XY stretches the small
     * blurred bitmap to fill it. Adding it through post defers the insertion, and index 1 places
     * it directly after the first child in drawing order.
     */
    private void initBlurDrawer() {
        mBlurredImageView = new ImageView(this);
        final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.drawer_width),
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mBlurredImageView.setLayoutParams(rlp);
        mBlurredImageView.setClickable(false);
        mBlurredImageView.setVisibility(View.GONE);
        mBlurredImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mDrawerLayout.post(() -> mDrawerLayout.addView(mBlurredImageView, 1));
    }

    /**
     * Captures the whole drawer layout, shrinks it by mDownScaleFactor and blurs it with
     * mBlurRadius. A RenderScript failure is only logged, and since prepareToRender is already
     * false, no new attempt happens until the drawer closes.
     */
    private void render() {
        try {
            if (prepareToRender) {
                prepareToRender = false;
                Bitmap bkg = loadBitmapFromView(mDrawerLayout);
                bkg = scaleBitmap(bkg);

                // width and height must be of the bitmap for blurring
                // and not of the blurredImageView

                bkg = BlurBuilder.fastBlur(MainActivity.this, bkg, mBlurRadius);
                mBlurredImageView.setVisibility(View.VISIBLE);
                mBlurredImageView.setImageBitmap(bkg);

            }
        } catch (final RSRuntimeException ex) {
            Log.i(TAG, ex.toString());
        }

    }

    private void setAlpha(View v, float alpha) {
        v.setAlpha(alpha);
    }

    /**
     * The view must already be laid out, because Bitmap.createBitmap throws for a width or height
     * of 0.
     */
    private Bitmap loadBitmapFromView(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    private Bitmap scaleBitmap(Bitmap bitmapToScale) {
        return Bitmap.createScaledBitmap(bitmapToScale, (int) (bitmapToScale.getWidth() / mDownScaleFactor),
                (int) (bitmapToScale.getHeight() / mDownScaleFactor), false);
    }

    /**
     * The label follows whole-star ratings from 1 to 5. On submit, 0 stars asks for a choice, 1 to
     * 4 stars shows a thank-you message and resets the launch count, and anything above 4 opens
     * the store prompt. A value such as 4.5, if the bar allows it, takes the store branch.
     */
    private void ratingPopUp() {
        dialog.setOnCancelListener(dialogInterface -> dialogInterface.dismiss());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_rating);

        TextView tvRating = dialog.findViewById(R.id.tvRating);
        TextView tvLater = dialog.findViewById(R.id.tvLater);
        TextView tvSubmit = dialog.findViewById(R.id.tvSubmit);

        RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (rating == 1) {
                tvRating.setText(getResources().getString(R.string.very_bad));
            } else if (rating == 2) {
                tvRating.setText(getResources().getString(R.string.poor));
            } else if (rating == 3) {
                tvRating.setText(getResources().getString(R.string.just_okay));
            } else if (rating == 4) {
                tvRating.setText(getResources().getString(R.string.good));
            } else if (rating == 5) {
                tvRating.setText(getResources().getString(R.string.excellent));
            }
        });

        // "Later" resets the stored launch count to 0, so the prompt returns only after the
        // counter climbs past 6 again.
        tvLater.setOnClickListener(view -> {
            dialog.cancel();
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor mEditor = preferences.edit();
            mEditor.putInt("OPEN_APP", 0);
            mEditor.apply();
        });

        tvSubmit.setOnClickListener(view -> {
                    float star = ratingBar.getRating();
                    if (star == 0) {
                        Toast.makeText(getApplicationContext(), "Please select Stars", Toast.LENGTH_LONG).show();
                    } else if (star > 0 && star < 5) {
                        dialog.cancel();
                        preferences = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor mEditor = preferences.edit();
                        mEditor.putInt("OPEN_APP", 0);
                        mEditor.apply();
                        final Dialog messageDialog = new Dialog(this);
                        messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        messageDialog.setCancelable(true);
                        messageDialog.setContentView(R.layout.dialog_rating_message);
                        TextView tvOK = messageDialog.findViewById(R.id.tvOK);
                        tvOK.setOnClickListener(v -> {
                            messageDialog.cancel();
                        });
                        messageDialog.show();
                        messageDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        messageDialog.getWindow().setGravity(Gravity.CENTER);

                    } else if (star > 4) {
                        dialog.cancel();
                        showPopUp();
                    }
                }

        );

        // Nothing is shown once "NEVER" is set, and the dialog also stays hidden when the window
        // lacks focus, for example while another screen is in front.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean remindNever = preferences.getBoolean("NEVER", false);
        if (!remindNever) {
            if (this.hasWindowFocus()) {
                dialog.show();
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setGravity(Gravity.CENTER);
            }
        } else {
            dialog.cancel();
        }
    }

    /**
     * Offers three choices. "Already did" and "rate now" both set "NEVER", which stops this dialog
     * and the rating dialog for good, while "later" only resets the launch count.
     */
    private void showPopUp() {

        dialogMessage = new Dialog(this);
        dialogMessage.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogMessage.setCancelable(true);
        dialogMessage.setContentView(R.layout.dialog_rating_playstore);

        TextView neverPopup = dialogMessage.findViewById(R.id.tvAlreadyDid);
        TextView remindLater = dialogMessage.findViewById(R.id.tvLater);
        TextView remindGoogle = dialogMessage.findViewById(R.id.tvRateNow);

        remindGoogle.setTextColor(getResources().getColor(R.color.selected_color));
        remindLater.setTextColor(getResources().getColor(R.color.colorRateDialogText));
        neverPopup.setTextColor(getResources().getColor(R.color.colorRateDialogText));

        neverPopup.setOnClickListener(view -> {
            dialogMessage.cancel();
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor mEditor = preferences.edit();
            mEditor.putBoolean("NEVER", true);
            mEditor.apply();
        });

        remindLater.setOnClickListener(view -> {
            dialogMessage.cancel();
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor mEditor = preferences.edit();
            mEditor.putInt("OPEN_APP", 0);
            mEditor.apply();
        });

        remindGoogle.setOnClickListener(view -> {
            dialogMessage.cancel();
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor mEditor = preferences.edit();
            mEditor.putBoolean("NEVER", true);
            mEditor.apply();
            String packageName = getApplicationContext().getPackageName();
            // Opens the store app's page for this package. If no activity handles that intent, it
            // opens the store's web page for the same package instead.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                Toast.makeText(this, "Thanks for your 5-star rating!", Toast.LENGTH_SHORT).show();
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                Toast.makeText(this, "Thanks for your 5-star rating!", Toast.LENGTH_SHORT).show();
            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean remindNever = preferences.getBoolean("NEVER", false);
        if (!remindNever) {
            dialogMessage.show();
            dialogMessage.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialogMessage.getWindow().setGravity(Gravity.CENTER);
        } else {
            dialogMessage.cancel();
        }
    }


    /**
     * The number of built-in categories. It sizes the array in createCategories and sets the
     * threshold onResume uses to decide that server categories are missing.
     */
    private int getPreCategoryCount() {
        return 4;
    }


}
