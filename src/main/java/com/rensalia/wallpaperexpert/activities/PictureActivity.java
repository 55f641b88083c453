/*
 * Shows a swipeable full-screen pager of wallpaper previews and an overlay of buttons to download,
 * set as wallpaper, share, show info, close and toggle a favourite. The previews, the start
 * position and an id arrive as Intent extras built by start. Most button handlers act on the page
 * the pager shows, through currentItem and currentId. Download and set both check storage and
 * write permission, then reuse a file already in the album or fetch it with AsyncDownloader, whose
 * onPostExecute branches on saveForCrop and goTo. Favourites are kept in a Realm opened in
 * onCreate and closed in onDestroy, and the info button measures the file size in the background
 * before a Volley request fills the info dialog.
 */
package com.rensalia.wallpaperexpert.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rensalia.wallpaperexpert.R;
import com.rensalia.wallpaperexpert.adapter.DetailPagerAdapter;
import com.rensalia.wallpaperexpert.model.RealmFavourite;
import com.rensalia.wallpaperexpert.model.VolleySingleton;
import com.rensalia.wallpaperexpert.model.entities.Preview;
import com.rensalia.wallpaperexpert.model.enums.PREVIEW_TYPE;
import com.rensalia.wallpaperexpert.util.PermissionManager;
import com.rensalia.wallpaperexpert.util.StorageHelper;
import com.rensalia.wallpaperexpert.util.Utils;
import com.rensalia.wallpaperexpert.util.filters.OrRequestFilter;
import com.rensalia.wallpaperexpert.util.filters.TagRequestFilter;
import com.like.LikeButton;
import com.like.OnLikeListener;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so onClick can dispatch the overlay buttons, and
 * Response.ErrorListener so the activity is the error callback for the info request and for
 * connection failures forwarded from MyDownloadTask.
 */
public class PictureActivity extends AppCompatActivity implements View.OnClickListener, Response.ErrorListener {

    private static final String TAG = "PictureActivity";
    /**
     * Intent extra keys. ID carries the last path segment of the url given to start, PREVIEWS
     * carries a JSON array of Preview, and CURRENT_POSITION carries the page to open first.
     */
    public static final String ID = "id";
    public static final String PREVIEWS = "previews";
    public static final String CURRENT_POSITION = "current_position";
    /**
     * MIME types handed to the media scanner; IMAGE_JPEG is also the type set on share intents.
     */
    private static final String IMAGE_PNG = "image/png";
    private static final String IMAGE_JPEG = "image/jpeg";
    /**
     * Tag filters gathered by downloadWithAsync, one per call, and combined in onPause into one
     * OrRequestFilter that cancels matching Volley requests.
     */
    private ArrayList<RequestQueue.RequestFilter> filters = new ArrayList<>();
    private DetailPagerAdapter adapter;
    private ViewPager viewPager;
    /**
     * The permission explanation dialog, kept so hidePopup can dismiss it once a download result
     * arrives.
     */
    private AlertDialog dialog;
    LinearLayout progressBar;
    /**
     * Prefix joined with the image name to build the tag filter for a download.
     */
    private static final String DOWNLOAD = "download";
    /**
     * The latest file downloaded or found in the album. The snackbar's OPEN action reads it, so it
     * must be assigned before successDownload shows the snackbar.
     */
    File savedFile;
    /**
     * Preview at the start position, used to fill the tags and like state before the pager reports
     * any scroll. It stays null when the position is outside the array.
     */
    private Preview firstItem;
    View closeButton, setButton, downloadButton, infoButton, shareButton;
    ProgressDialog progressDialog;
    /**
     * The running download task; the progress dialog's Cancel button calls cancel on it.
     */
    AsyncDownloader downloader;
    LikeButton likeButtonFav;
    RelativeLayout relativeLayout, relTopBar;
    FrameLayout frameLayout;
    AppCompatTextView tvTags;
    private LinearLayout favouriteButton;
    private Realm realm;
    MyBounceInterpolator interpolator;
    Animation bounceAnimation;
    /**
     * URL built by downloadWithAsyncForInfo and read by MyDownloadTask on its background thread.
     */
    String requestUrl;
    /**
     * Human-readable size written by MyDownloadTask and shown by showInfo; it holds the value from
     * the latest info request.
     */
    String imageSize;

    /**
     * Keeps the text after the last slash of url as the id, so ".../img/123.jpg" gives "123.jpg";
     * with no slash, lastIndexOf returns -1 and the whole url is kept. The json must be an array
     * of Preview that initViewPager can decode.
     */
    public static void start(Context context, String url, String json, int currentPosition) {
        int lastIndexOfSlash = url.lastIndexOf("/");
        String id = url.substring(lastIndexOfSlash + 1);
        Intent intent = new Intent(context, PictureActivity.class);
        intent.putExtra(ID, id);
        intent.putExtra(PREVIEWS, json);
        intent.putExtra(CURRENT_POSITION, currentPosition);
        context.startActivity(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        // FLAG_LAYOUT_NO_LIMITS lets the content run behind the system bars, which is why the top
        // bar may need the status-bar offset worked out below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        progressBar = findViewById(R.id.llProgressBar);
        frameLayout = findViewById(R.id.frame_layout);
        // One Realm instance serves every favourite lookup and write in this activity until
        // onDestroy closes it.
        realm = Realm.getDefaultInstance();
        bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);
        // Amplitude 0.1 and frequency 20 are fed into MyBounceInterpolator's damped cosine.
        interpolator = new MyBounceInterpolator(0.1, 20);
        bounceAnimation.setInterpolator(interpolator);

        // One progress dialog is reused for every download. It can't be dismissed by back or an
        // outside touch, so its Cancel button is the only way out.
        progressDialog = new ProgressDialog(this, R.style.DialogStyle);
        progressDialog.setMessage("Downloading in Progress...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        // Cancelling only sets the task's cancelled flag. The read loop in doInBackground checks
        // that flag after each chunk and then deletes the partial file.
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", (dialog, which) -> {
            progressDialog.dismiss();
            Toast.makeText(PictureActivity.this, R.string.download_canceled, Toast.LENGTH_SHORT).show();
            downloader.cancel(true);
        });

        relTopBar = findViewById(R.id.relTop);
        relativeLayout = findViewById(R.id.relativeLayout);
        int statusBarHeight = 0;
        // Looks up the platform's status_bar_height dimension by name. A result of 0 means it
        // wasn't found, and the height then stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        // The top bar is moved down only when the status bar is taller than 24dp. For example, at
        // 320 dpi, 24dp is 48px, so a 60px status bar gives the top bar a 60px top margin.
        if (statusBarHeight > convertDpToPixel(24)) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, statusBarHeight, 0, 0); //First 0 is Left margin, second 0 is Top margin, Third 0 is Right margin, last 0 is bottom margin
            relTopBar.setLayoutParams(params); //Requires RelativeLayout.LayoutParams
        }

        initButtons();
        initViewPager();
    }

    /**
     * Multiplies dp by densityDpi / 160 from the system display metrics, not this activity's
     * resources, and rounds to the nearest pixel; for example, 24dp at 480 dpi is 24 × 3 = 72px.
     */
    public static int convertDpToPixel(float dp) {
        Resources resources = Resources.getSystem();
        return Math.round(dp * ((float) resources.getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Binds the overlay views and sends their clicks to onClick; the like button has its own
     * listener instead.
     */
    private void initButtons() {
        downloadButton = findViewById(R.id.download_button);
        closeButton = findViewById(R.id.close_button);
        setButton = findViewById(R.id.set_button);
        favouriteButton = findViewById(R.id.linearLayoutFav);
        likeButtonFav = findViewById(R.id.likeButtonFav);
        shareButton = findViewById(R.id.share_button);
        infoButton = findViewById(R.id.info_button);
        tvTags = findViewById(R.id.tvTags);
        closeButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        favouriteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        // Both callbacks call onFavourite, which toggles by what Realm holds for the current page,
        // not by whether the button reported liked or unliked, and then resyncs the button.
        likeButtonFav.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                likeButtonFav.setLiked(true);
                onFavourite(currentItem().getId(), currentItem().getUrl(), currentItem().getTags());
            }

            @Override
            public void unLiked(LikeButton likeButton) {
                likeButtonFav.setLiked(false);
                onFavourite(currentItem().getId(), currentItem().getUrl(), currentItem().getTags());
            }
        });
    }

    /**
     * Builds the adapter with a gesture callback, decodes the previews, fills the pager, shows the
     * start page and wires scroll-state changes to refresh the favourite state.
     */
    private void initViewPager() {
        viewPager = findViewById(R.id.view_pager);
        adapter = new DetailPagerAdapter(this, R.layout.activity_wallpaper, action -> {
            // A "long" action hides the overlay only while it is visible, and a "click" shows it
            // only while it is hidden. A click while visible, or a long press while hidden, does
            // nothing.
            if (isVisibleButton) {
                if (TextUtils.equals(action, "long")) {
                    downloadButton.setVisibility(View.INVISIBLE);
                    closeButton.setVisibility(View.INVISIBLE);
                    setButton.setVisibility(View.INVISIBLE);
                    favouriteButton.setVisibility(View.INVISIBLE);
                    shareButton.setVisibility(View.INVISIBLE);
                    infoButton.setVisibility(View.INVISIBLE);
                    frameLayout.setVisibility(View.INVISIBLE);
                    relTopBar.setVisibility(View.INVISIBLE);
                    isVisibleButton = false;
                    tvTags.setVisibility(View.INVISIBLE);
                }
            } else {
                if (TextUtils.equals(action, "click")) {
                    downloadButton.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.VISIBLE);
                    setButton.setVisibility(View.VISIBLE);
                    favouriteButton.setVisibility(View.VISIBLE);
                    shareButton.setVisibility(View.VISIBLE);
                    infoButton.setVisibility(View.VISIBLE);
                    frameLayout.setVisibility(View.VISIBLE);
                    relTopBar.setVisibility(View.VISIBLE);
                    isVisibleButton = true;
                    tvTags.setVisibility(View.VISIBLE);
                }

            }

        });
        adapter.setOrientationType();

        // The TypeToken captures Preview[] so Gson can decode the PREVIEWS extra straight into an
        // array.
        Type types = new TypeToken<Preview[]>() {
        }.getType();

        Gson gson = new Gson();
        Bundle b = getIntent().getExtras();

        // requireNonNull throws if the Intent carried no extras at all.
        Preview[] previews = gson.fromJson(Objects.requireNonNull(b).getString(PREVIEWS), types);
        // An out-of-range position is caught and leaves firstItem null, so checkFirstItem then
        // skips setting the tags and the like button.
        try {
            firstItem = previews[getIntent().getIntExtra(CURRENT_POSITION, 0)];
        } catch (ArrayIndexOutOfBoundsException ex) {
        }
        adapter.addItems(previews);
        viewPager.setAdapter(adapter);
        // Runs before setCurrentItem and before any scroll event, so the start page's tags and
        // like state come from firstItem rather than currentItem.
        checkFirstItem();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            // Any scroll-state change marks the overlay visible. When the pager settles at state 0
            // (idle), the shown page's tags and favourite state are loaded and the buttons are
            // shown again.
            @Override
            public void onPageScrollStateChanged(int i) {
                isVisibleButton = true;
                if (i == 0) {
                    checkIfInFavourites();
                    showButtons();
                }
            }
        });
        // Moves to the requested start page only after the adapter is attached, so the index
        // refers to the loaded previews.
        viewPager.setCurrentItem(getIntent().getIntExtra(CURRENT_POSITION, 0));
    }

    private void checkFirstItem() {
        if (firstItem != null) {
            tvTags.setText(firstItem.getTags());
            if (isFavourited(firstItem.getId())) {
                likeButtonFav.setLiked(true);
            } else {
                likeButtonFav.setLiked(false);
            }
        }
    }


    /**
     * Refreshes the tag text and like state for whatever page the pager now shows.
     */
    private void checkIfInFavourites() {
        tvTags.setText(currentItem().getTags());
        if (isFavourited(currentItem().getId())) {
            likeButtonFav.setLiked(true);
        } else {
            likeButtonFav.setLiked(false);
        }
    }


    /**
     * A preview counts as a favourite when Realm holds a RealmFavourite whose id field equals
     * previewId.
     */
    private boolean isFavourited(int previewId) {
        return (getRealmFavourite(previewId) != null);
    }

    /**
     * Returns the first RealmFavourite with a matching id, or null when there is none.
     */
    private RealmFavourite getRealmFavourite(int previewId) {
        RealmQuery<RealmFavourite> query = realm.where(RealmFavourite.class);
        query.equalTo("id", previewId);
        return query.findFirst();
    }

    /**
     * Looks in the album for a file named by the lowercase type name followed by name; type orsrc
     * with name "123.jpg" looks for "orsrc123.jpg". The match compares File objects built from the
     * same album path.
     */
    private boolean albumContainsImage(PREVIEW_TYPE previewType, String name) {
        File album = StorageHelper.getAlbum(this, getResources().getString(R.string.directory_name));
        return Arrays.asList(album.listFiles()).contains(new File(album, String.format("%s%s", previewType.name().toLowerCase(), name)));

    }

    /**
     * Dismisses any permission dialog first. On success it registers the file with the media
     * scanner and, if storage is writable, shows a styled snackbar whose OPEN action views
     * savedFile. On failure it shows the canceled toast.
     */
    private void successDownload(boolean success, String filePath) {
        hidePopup();
        if (success) {
            if (filePath != null) {
                performScan(filePath);
            }
            if (StorageHelper.isExternalStorageWritable()) {
                Snackbar snackbar = Snackbar.make(relativeLayout, R.string.downloaded, Snackbar.LENGTH_SHORT)
                        .setAction("OPEN", view -> {
                            Uri fileUri = FileProvider.getUriForFile(this, "com.rensalia.wallpaperexpert.fileprovider", savedFile);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            String fileName = fileUri.toString();
                            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileName);
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            String type = mime.hasExtension(fileExtension) ? mime.getMimeTypeFromExtension(fileExtension) : "*/*";

                            intent.setDataAndType(fileUri, type);
                            startActivity(intent);
                        });
                snackbar.setActionTextColor(getResources().getColor(R.color.selected_color));

                View snackbarView = snackbar.getView();
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);

                // Adds a bottom margin of the snackbar_bottom dimension to the snackbar's view
                // before showing it.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
                params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.snackbar_bottom));
                snackbar.getView().setLayoutParams(params);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snackbar_background));
                snackbar.show();
            }
        } else {
            Toast.makeText(this, R.string.download_canceled, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Scans the path with PNG and JPEG types so media apps list the image; the completion listener
     * does nothing.
     */
    private void performScan(String filePath) {
        MediaScannerConnection.scanFile(this, new String[]{filePath}, new String[]{IMAGE_PNG, IMAGE_JPEG}, new MyOnScanCompletedListener());
    }


    /**
     * Clears the field after dismissing, so later calls do nothing until showPermissionExplanation
     * stores a new dialog.
     */
    private void hidePopup() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onPause() {
        // Cancels every queued Volley request whose tag matches any filter gathered by
        // downloadWithAsync, before the activity leaves the foreground.
        VolleySingleton.getInstance(this).cancelAll(new OrRequestFilter(filters.toArray(new RequestQueue.RequestFilter[0])));
        super.onPause();
        // Sets a fade for the transition away from this activity.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The home option sets goTo to 1 before onSet, so the image is routed to SetWallpaperActivity.
     * The other option calls onSet with goTo unchanged, normally 0, which opens the system "Set
     * As" chooser.
     */
    private void showDialog(String name) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_layout);
        dialog.setTitle("Apply to");

        LinearLayout homeOption = dialog.findViewById(R.id.txt_home);
        LinearLayout otherOption = dialog.findViewById(R.id.txt_other);

        homeOption.setOnClickListener(v -> {
            goTo = 1;
            onSet(name);
            dialog.dismiss();
        });


        otherOption.setOnClickListener(v -> {
            onSet(name);
            dialog.dismiss();
        });

        dialog.show();

    }

    /**
     * Nothing happens when external storage isn't writable. An image already in the album is used
     * at once; otherwise downloadWithAsync fetches it with save true, and onPostExecute applies
     * the same goTo choice. Without permission, request code 1000 brings
     * onRequestPermissionsResult back here for the page then shown.
     */
    public void onSet(String name) {
        if (StorageHelper.isExternalStorageWritable()) {
            if (PermissionManager.storageWritePermissionAllowed(this)) {
                PREVIEW_TYPE orsrc = PREVIEW_TYPE.orsrc;
                if (albumContainsImage(orsrc, name)) {
                    File file = new File(StorageHelper.getAlbum(this, getResources().getString(R.string.directory_name)), String.format("%s%s", orsrc.name().toLowerCase(), name));
                    if (goTo == 0) {
                        setAsWallpaper(file);
                    } else {
                        // SetWallpaperActivity reads the image from this static field, so it is
                        // set before that activity starts. goTo is then reset so the next set
                        // defaults to the chooser.
                        SetWallpaperActivity.imageUri = Uri.fromFile(file);
                        startActivity(new Intent(PictureActivity.this, SetWallpaperActivity.class));
                        goTo = 0;

                    }

                } else {
                    downloadWithAsync(name, true , orsrc);
                }
            } else if (PermissionManager.shouldShowExplanation(this)) {
                showPermissionExplanation((dialog, which) -> {
                    PermissionManager.requestWriteStoragePermission(this, 1000);
                });
            } else {
                PermissionManager.requestWriteStoragePermission(this, 1000);
            }
        }
    }

    /**
     * Shows the progress bar; a parsed info response or onErrorResponse hides it again.
     */
    public void onInfo(String name) {
        progressBar.setVisibility(View.VISIBLE);
        downloadWithAsyncForInfo(name);
    }

    /**
     * Builds the same pages URL that downloadWithAsync uses for the full image, so MyDownloadTask
     * can read its content length.
     */
    private void downloadWithAsyncForInfo(String name) {
        requestUrl = String.format("%s/%s/%s", VolleySingleton.PAGES_URL, PREVIEW_TYPE.orsrc.name().toLowerCase(), name);
        new MyDownloadTask().execute();

    }


    /**
     * Asks the info action for the current preview's id. The cache entry for this URL is fully
     * expired first, so Volley fetches fresh data rather than a cached answer. Responses go to
     * listener and errors to onErrorResponse.
     */
    void requestInfo() {
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, VolleySingleton.WALLPAPERS_API_URL + "?action=info&id=" + currentItem().getId(),
                listener,
                this
        );
        String cacheKey = stringRequest.getCacheKey();
        VolleySingleton.getInstance(this).getCache().invalidate(cacheKey, true);
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }


    /**
     * Follows the same checks as onSet but with save false: a file already in the album goes
     * straight to successDownload, otherwise it is fetched. Request code 1001 brings a granted
     * permission back here.
     */
    public void onDownload(String name) {
        if (StorageHelper.isExternalStorageWritable()) {
            if (PermissionManager.storageWritePermissionAllowed(this)) {
                PREVIEW_TYPE orsrc = PREVIEW_TYPE.orsrc;
                if (albumContainsImage(orsrc, name)) {
                    File file = new File(StorageHelper.getAlbum(this, getResources().getString(R.string.directory_name)), String.format("%s%s", orsrc.name().toLowerCase(), name));
                    savedFile = file;
                    successDownload(true, file.getAbsolutePath());
                } else {
                    downloadWithAsync(name, false, PREVIEW_TYPE.orsrc);
                }
            } else if (PermissionManager.shouldShowExplanation(this)) {
                showPermissionExplanation((dialog, which) -> PermissionManager.requestWriteStoragePermission(this, 1001));
            } else {
                PermissionManager.requestWriteStoragePermission(this, 1001);
            }
        }
    }

    /**
     * The file name and URL both use the lowercase type name; type orsrc with name "123.jpg" saves
     * "orsrc123.jpg" from PAGES_URL + "/orsrc/123.jpg". The progress dialog is shown before the
     * task starts, and its Cancel button reaches this task through the downloader field.
     */
    private void downloadWithAsync(String name, boolean save, PREVIEW_TYPE type) {
        String fileName = String.format("%s%s", type.name().toLowerCase(), name);
        progressDialog.show();

        String url = String.format("%s/%s/%s", VolleySingleton.PAGES_URL, type.name().toLowerCase(), name);

        downloader = new AsyncDownloader(url, fileName, save);
        downloader.execute();

        // Adds a tag filter of "download" plus the name, so onPause cancels Volley requests with
        // that tag.
        filters.add(new TagRequestFilter(DOWNLOAD + name));
    }

    /**
     * Streams an image with OkHttp on a background thread into the album, publishing byte counts
     * as it goes. It returns the file, or null on a non-200 status, an IOException or a cancel,
     * and onPostExecute on the UI thread acts on that result.
     */
    private class AsyncDownloader extends AsyncTask<Void, Long, File> {

        private String url;
        private File album;
        private String fileName;
        /**
         * True when started from onSet, so the finished file is applied as a wallpaper instead of
         * announced as a download.
         */
        private boolean saveForCrop;

        private AsyncDownloader(String url, String fileName, boolean saveForCrop) {
            this.url = url;
            // The album is resolved here on the calling thread, before doInBackground runs.
            this.album = StorageHelper.getAlbum(getApplicationContext(), getResources().getString(R.string.directory_name));
            this.fileName = fileName;
            this.saveForCrop = saveForCrop;
        }

        @Override
        protected File doInBackground(Void... arg0) {
            okhttp3.OkHttpClient.Builder client = new OkHttpClient.Builder();
            // Both the connect and read timeouts are 50000 ms.
            client.connectTimeout(50000, TimeUnit.MILLISECONDS);
            client.readTimeout(50000, TimeUnit.MILLISECONDS);
            Request request = new Request.Builder().url(url).build();
            okhttp3.Response response;
            try {
                response = client.build().newCall(request).execute();
                // Any status other than 200 closes the response and returns null, which
                // onPostExecute reports with the canceled toast.
                if (response.code() != HttpURLConnection.HTTP_OK) {
                    response.close();
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            InputStream is = null;
            BufferedOutputStream fos = null;
            try {
                is = response.body().byteStream();
                byte[] buffer = new byte[4096];
                long total = 0;
                // OkHttp reports -1 when the server sends no length, and that value goes to the
                // progress dialog as its max.
                long fileLength = response.body().contentLength();
                int length;
                File outputFile = new File(album, fileName);
                fos = new BufferedOutputStream(new FileOutputStream(outputFile));
                // Publishing 0 first resets the dialog before any bytes arrive.
                publishProgress(total, fileLength);

                boolean canceled = false;
                while ((length = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, length);
                    total += length;
                    publishProgress(total, fileLength);
                    // Cancellation is checked only after each 4096-byte chunk has been written, so
                    // at most one more chunk lands after cancel is called.
                    if (isCancelled()) {
                        canceled = true;
                        break;
                    }

                }
                // A cancelled download deletes the partial file and rescans its path so the media
                // store drops it, then returns null.
                if (canceled) {
                    outputFile.delete();

                    StorageHelper.scanFile(PictureActivity.this, outputFile);
                    return null;
                } else {
                    // Flush and close happen here only on success; the finally block closes both
                    // streams again and ignores errors, which covers the cancel and exception
                    // paths.
                    fos.flush();
                    fos.close();
                    return outputFile;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            progressDialog.setMax(values[1].intValue());
            progressDialog.setProgress(values[0].intValue());
            progressDialog.setProgressNumberFormat(String.format("%s / %s",
                    Utils.humanReadableByteCount(values[0], true),
                    Utils.humanReadableByteCount(values[1], true))
            );
        }

        @Override
        protected void onPostExecute(File file) {
            if (file != null) {
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                progressDialog.setProgressNumberFormat(String.format("%s / %s",
                        Utils.humanReadableByteCount(0, true),
                        Utils.humanReadableByteCount(100, true))
                );
                savedFile = file;
                StorageHelper.scanFile(PictureActivity.this, file);
                if (saveForCrop) {
                    progressDialog.dismiss();
                    if (goTo == 0) {
                        setAsWallpaper(file);
                    } else {
                        SetWallpaperActivity.imageUri = Uri.fromFile(file);
                        Intent intent = new Intent(PictureActivity.this, SetWallpaperActivity.class);
                        startActivity(intent);
                        goTo = 0;

                    }
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    successDownload(true, file.getAbsolutePath());
                }
            } else {
                progressDialog.dismiss();
                successDownload(false, null);
            }
        }
    }


    /**
     * Stores the current page index in MainActivity.gotoPosition before leaving.
     */
    public void onClose() {
        MainActivity.gotoPosition = viewPager.getCurrentItem();
        onBackPressed();
    }

    /**
     * Records the current page index in MainActivity.gotoPosition and finishes without calling
     * super.
     */
    @Override
    public void onBackPressed() {
        MainActivity.gotoPosition = viewPager.getCurrentItem();
        finish();
    }


    /**
     * Looks up the cached image by the last segment of the preview URL and shares it as JPEG
     * through the FileProvider. File.length is 0 for a missing or empty file, and then nothing is
     * shared.
     */
    public void onShare() {
        File shareFile = StorageHelper.getCacheImage(this, currentItem().getUrl()
                .substring(currentItem().getUrl().lastIndexOf('/') + 1));

        if (shareFile.length() > 0) {
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.rensalia.wallpaperexpert.fileprovider", shareFile);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(IMAGE_JPEG);
            startActivity(intent);
        }
    }

    /**
     * Toggles inside one Realm transaction. It either creates a RealmFavourite keyed by id with
     * the url, tags and current time in milliseconds, or deletes the existing one. It then commits
     * and resyncs the tags and like button.
     */
    public void onFavourite(int id, String url, String tags) {
        realm.beginTransaction();
        // Presence is checked with currentItem's id; both like callbacks pass
        // currentItem().getId() as id, so the two agree.
        if (!isFavourited(currentItem().getId())) {
            RealmFavourite model = realm.createObject(RealmFavourite.class, id);
            model.setUrl(url);
            model.setTags(tags);
            model.setTime(System.currentTimeMillis());
            Toast.makeText(this, R.string.message_favourite_success, Toast.LENGTH_SHORT).show();
        } else {
            getRealmFavourite(currentItem().getId()).deleteFromRealm();
            Toast.makeText(this, R.string.message_favourite_removal, Toast.LENGTH_SHORT).show();
            // On removal FavouritesActivity.gotoPosition is lowered by one, but never below 0.
            if (FavouritesActivity.gotoPosition > 0) {
                FavouritesActivity.gotoPosition -= 1;
            }
        }
        realm.commitTransaction();
        checkIfInFavourites();
    }

    /**
     * Stores the shown dialog in the field so hidePopup can dismiss it. The OK button runs the
     * supplied listener, which requests the permission.
     */
    private void showPermissionExplanation(DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", clickListener);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_permission, null);
        builder.setView(view);
        dialog = builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {

                case 1000:
                    onSet(currentId());
                    break;
                case 1001:
                    onDownload(currentId());
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Sends an ATTACH_DATA intent through a "Set As" chooser, granting read access to the
     * FileProvider URI so the chosen app can open the file.
     */
    private void setAsWallpaper(File file) {
        Uri wallpaperUri = FileProvider.getUriForFile(this, "com.rensalia.wallpaperexpert.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(wallpaperUri, "image/*");
        intent.putExtra("mimeType", "image/*");
        startActivityForResult(Intent.createChooser(intent, "Set As"), 555);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_button:
                onShare();
                break;
            case R.id.set_button:
                showDialog(currentId());
                break;
            case R.id.download_button:
                bounceAnimation.cancel();
                downloadButton.startAnimation(bounceAnimation);
                onDownload(currentId());
                break;
            case R.id.info_button:
                onInfo(currentId());
                break;

            case R.id.close_button:
                onClose();
                break;
            default:
                break;

        }
    }

    /**
     * Parses a JSON array in which the first two objects give the category names and ids. Width
     * and height are overwritten on every pass, so they come from the last object; with three
     * objects the categories come from [0] and [1] and the size from [2]. An empty array shows the
     * dialog with empty strings and ids of 0.
     */
    private Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            try {
                JSONArray jsonArray = new JSONArray(s);
                String width = "", height = "", category1 = "", category2 = "";
                int categoryID1 = 0;
                int categoryID2 = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (i == 0) {
                        category1 = jsonObject.getString("category");
                        categoryID1 = jsonObject.getInt("category_id");
                    } else if (i == 1) {
                        category2 = jsonObject.getString("category");
                        categoryID2 = jsonObject.getInt("category_id");
                    }

                    width = jsonObject.getString("width");
                    height = jsonObject.getString("height");

                }
                showInfo(width, height, category1, category2, categoryID1, categoryID2);
                progressBar.setVisibility(View.GONE);


            } catch (Exception e) {
                Log.i(TAG, "response was: " + s);
                Log.d(TAG, "onResponse: " + e.getMessage());
            }
        }
    };

    /**
     * Hides the progress bar and logs whatever detail the error holds, including status, headers
     * and body when there is a network response. It always ends with a bad-connection toast.
     * MyDownloadTask also calls it with an IOException wrapped in a VolleyError.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        progressBar.setVisibility(View.GONE);
        if (volleyError != null) {
            volleyError.printStackTrace();
            Log.e(TAG, String.format("Error message: %s", volleyError.getMessage()));
            final NetworkResponse networkResponse = volleyError.networkResponse;
            if (networkResponse != null) {
                Log.e(TAG, String.format("Error code: %d", networkResponse.statusCode));
                Log.e(TAG, String.format("Error headers:%s", networkResponse.headers));
                Log.e(TAG, String.format("Error data:%s", new String(networkResponse.data)));
            } else {
                Log.e(TAG, "NETWORK RESPONSE IN ERROR IS NULL");
            }
        } else {
            Log.e(TAG, "VOLLEY_ERROR IS NULL");
        }
        Toast.makeText(PictureActivity.this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a cancelable info dialog and hides the second category row when its name is empty.
     * Tapping a category sets MainActivity's static fields, opens MainActivity with CLEAR_TOP and
     * that category's id and name, then finishes this activity.
     */
    public void showInfo(String width, String height, String category1, String category2, int categoryID1, int categoryID2) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_info);


        TextView tvCategory1 = dialog.findViewById(R.id.tvCategory1);
        tvCategory1.setText(category1);
        TextView tvCategory2 = dialog.findViewById(R.id.tvCategory2);
        tvCategory2.setText(category2);
        if (TextUtils.isEmpty(category2)) {
            tvCategory2.setVisibility(View.GONE);
        } else
            tvCategory2.setVisibility(View.VISIBLE);


        tvCategory1.setOnClickListener(v -> {
            MainActivity.IntentPic = 1;
            Intent intent = new Intent(PictureActivity.this, MainActivity.class);
            MainActivity.categoryId = categoryID1;
            MainActivity.fromInfo = true;
            intent.putExtra("categoryid", categoryID1);
            intent.putExtra("categoryname", category1);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });

        tvCategory2.setOnClickListener(v -> {
            MainActivity.IntentPic = 1;
            Intent intent = new Intent(PictureActivity.this, MainActivity.class);
            MainActivity.categoryId = categoryID2;
            MainActivity.fromInfo = true;
            intent.putExtra("categoryid", categoryID2);
            intent.putExtra("categoryname", category2);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });

        TextView tvRatio = dialog.findViewById(R.id.tvRatio);
        // Shown as height then width; width "1080" and height "1920" gives "1920 x 1080".
        tvRatio.setText(String.format("%s x %s", height, width));

        TextView tvSize = dialog.findViewById(R.id.tvSize);
        tvSize.setText(imageSize);

        dialog.show();
        // The window layout is set after show, so the dialog spans the full width and is centred.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * Returns the file-name part of the current preview's URL, so ".../images/42.jpg" gives
     * "42.jpg". This is the name passed to set, download and info.
     */
    private String currentId() {
        String url = currentItem().getUrl();
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * The adapter item at the pager's current index, cast to Preview.
     */
    private Preview currentItem() {
        return (Preview) adapter.getItem(viewPager.getCurrentItem());

    }

    private static class MyOnScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {

        @Override
        public void onScanCompleted(String path, Uri uri) {

        }
    }

    /**
     * Whether the overlay is shown. The adapter callback reads and flips it, and any scroll-state
     * change sets it true.
     */
    boolean isVisibleButton = true;
    /**
     * 0 sends a set request to the system chooser and 1 sends it to SetWallpaperActivity.
     * showDialog's home option sets it to 1, and each path that uses 1 resets it to 0.
     */
    int goTo = 0;

    /**
     * Maps time t in [0,1] to 1 − e^(−t/amplitude)·cos(frequency·t), a damped wave that starts at
     * 0 and settles at 1. With 0.1 and 20, t = 0.1 gives 1 − 0.368 × cos(2) ≈ 1 + 0.368 × 0.416 ≈
     * 1.153, an overshoot, and t = 1 gives nearly exactly 1.
     */
    class MyBounceInterpolator implements Interpolator {
        private double mAmplitude;
        private double mFrequency;

        MyBounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        public float getInterpolation(float time) {
            return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) * Math.cos(mFrequency * time) + 1);
        }
    }


    /**
     * Restores the buttons and the top bar after a page change; frameLayout and tvTags are left as
     * they are.
     */
    private void showButtons() {
        downloadButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        setButton.setVisibility(View.VISIBLE);
        favouriteButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        infoButton.setVisibility(View.VISIBLE);
        relTopBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        realm.close();
    }

    /**
     * Reads the remote file's size on a background thread, stores it in imageSize, then calls
     * requestInfo. An IOException is forwarded to onErrorResponse on the UI thread, wrapped in a
     * VolleyError.
     */
    class MyDownloadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... unused) {

            URL url;
            try {
                url = new URL(requestUrl);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getContentLength returns -1 when the length header is absent, and that value is
                // formatted as is. The cast requires the connection to be an HttpURLConnection,
                // which holds for http and https URLs.
                long totalBytes = connection.getContentLength();
                ((HttpURLConnection) connection).disconnect();
                imageSize = Utils.humanReadableByteCount(totalBytes, true);

                requestInfo();

            } catch (IOException e) {
                runOnUiThread(() -> onErrorResponse(new VolleyError(e)));
            }

            return null;
        }

        protected void onPostExecute(String unused) {
        }
    }

}
