/*
 * Hosts the app's settings screen. The activity sets up the toolbar and window colors and places a
 * framework PreferenceFragment, built from an XML resource, into its container. The fragment
 * attaches itself as listener to each preference and acts by key: a resolution dialog that writes
 * the "RESOLUTION" int, sharing the app, showing the download folder, clearing the cache, a rating
 * dialog, a feedback email, and a notification switch stored through the app's preference helper.
 * The live wallpaper entries are removed on devices without that feature. Otherwise, starting the
 * live wallpaper goes through a storage-permission check, and the grant result comes back to
 * onRequestPermissionsResult. The static preferences field is set in onCreate and read by the
 * fragment.
 */
package com.rensalia.wallpaperexpert.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.rensalia.wallpaperexpert.AppController;
import com.rensalia.wallpaperexpert.R;
import com.rensalia.wallpaperexpert.util.PermissionManager;
import com.rensalia.wallpaperexpert.util.StorageHelper;
import com.rensalia.wallpaperexpert.util.Utils;

import java.util.Objects;

public class SettingActivity extends AppCompatActivity {

    /**
     * Static so the nested static fragment can reach it. It stays null until onCreate runs.
     */
    public static SharedPreferences preferences;
    public static final String TAG = "SettingActivity";
    public static final String FRAGMENT_TAG_SETTING = "settings";

    private Toolbar toolbar;

    public static void start(@NonNull Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        // This is the default shared preferences store, the same one SplashActivity and
        // WallpaperTypeActivity read, so the "RESOLUTION" value written here is the one they use.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        toolbar = findViewById(R.id.toolbar);

        setupToolbar();

        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and replacing it again would add a second back-stack entry.
        if (savedInstanceState == null) {
            // The framework fragment manager is used because PreferenceFragment is a framework
            // fragment. addToBackStack makes this fragment the first back-stack entry, which
            // onBackPressed counts on.
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new SettingFragment(), FRAGMENT_TAG_SETTING)
                    .addToBackStack("Settings")
                    .commit();
        }

        getWindow().setStatusBarColor(getResources().getColor(R.color.preview_background_color));
        getWindow().setNavigationBarColor(getResources().getColor(R.color.background_color));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When the settings fragment is the only back-stack entry, popping it would leave an empty
        // container, so the activity is finished instead.
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1000 is the storage permission request made before starting the live wallpaper
        if (requestCode == 1000) {
            // An empty grantResults means the request was interrupted. The live wallpaper starts
            // only when the first permission is granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Utils.launchLWPService(this);
            }
        }
    }

    /**
     * A single instance serves as the click and change listener for all its preferences, and
     * onPreferenceClick dispatches on the preference key.
     */
    public static class SettingFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener,
            Preference.OnPreferenceChangeListener {

        /**
         * These must match the keys in the preference XML, because findPreference returns null for
         * a key that is missing there and the listener setup would then throw. Final String fields
         * set from literals are constant variables, which is what allows them as case labels.
         */
        private final String KEY_PARENT = "Pref.Key.Holder";
        private final String KEY_NOTIFICATION = "Pref.Key.Notification";
        private final String KEY_VERSION = "Pref.Key.Version";
        private final String KEY_FEEDBACK = "Pref.Key.Feedback";
        private final String KEY_RECOMMEND = "Pref.Key.Recommend";
        private final String KEY_STORAGE = "Pref.Key.Storage";
        private final String KEY_CACHE = "Pref.Key.Cache";
        private final String KEY_RATE = "Pref.Key.Rate";
        private final String KEY_AUTOCHANGER = "Pref.Key.AutoChanger";
        private final String KEY_AUTOCHANGER_SETTING = "Pref.Key.AutoChangerSetting";
        private final String KEY_RESOLUTION = "Pref.Key.Resolution";

        PreferenceScreen preferenceScreen;
        Preference autoChanger, autoChangerSettings;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences are inflated here, before onCreateView, so findPreference can find
            // them there.
            addPreferencesFromResource(R.xml.preference_setting);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // PreferenceFragment binds its preferences into a ListView with id android.R.id.list
            // inside the returned layout.
            View view = inflater.inflate(R.layout.preference_list_fragment, container, false);

            final boolean notificationOn = AppController.getPrefHelper(getActivity()).isNotificationOn();
            StorageHelper.getAlbum(getActivity(), getResources().getString(R.string.directory_name)).getAbsolutePath();

            preferenceScreen = (PreferenceScreen) findPreference(KEY_PARENT);
            Preference feedback = findPreference(KEY_FEEDBACK);
            Preference recommend = findPreference(KEY_RECOMMEND);
            Preference storage = findPreference(KEY_STORAGE);
            Preference cache = findPreference(KEY_CACHE);
            SwitchPreference notification = (SwitchPreference) findPreference(KEY_NOTIFICATION);
            Preference rate = findPreference(KEY_RATE);
            autoChanger = findPreference(KEY_AUTOCHANGER);
            autoChangerSettings = findPreference(KEY_AUTOCHANGER_SETTING);
            Preference resolution = findPreference(KEY_RESOLUTION);

            // The notification switch gets both listeners. Its clicks fall to the default case of
            // onPreferenceClick, while the change listener stores the new state.
            notification.setOnPreferenceChangeListener(this);
            notification.setOnPreferenceClickListener(this);
            recommend.setOnPreferenceClickListener(this);
            feedback.setOnPreferenceClickListener(this);
            cache.setOnPreferenceClickListener(this);
            rate.setOnPreferenceClickListener(this);
            resolution.setOnPreferenceClickListener(this);
            storage.setOnPreferenceClickListener(this);

            feedback.setSummary(R.string.setting_summary_feedback);
            // The switch is set from the preference helper every time the view is built.
            notification.setChecked(notificationOn);
            recommend.setSummary(R.string.setting_summary_recommend);

            findPreference(KEY_VERSION).setSummary("5.0.17");

            // Without live-wallpaper support both auto-changer entries are removed from the parent
            // screen, so their listeners are attached only when the feature exists.
            if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER)) {
                preferenceScreen.removePreference(autoChanger);
                preferenceScreen.removePreference(autoChangerSettings);
            } else {
                autoChanger.setOnPreferenceClickListener(preference -> {
                    // When external storage is not readable, the click does nothing.
                    if (StorageHelper.isExternalStorageReadable()) {
                        if (PermissionManager.storageReadPermissionAllowed(getActivity())) {
                            Utils.launchLWPService(getActivity());
                        } else if (PermissionManager.shouldShowExplanation(getActivity())) {
                            PermissionManager.showPermissionExplanation(getActivity(),
                                    (dialog, whichButton) -> PermissionManager.requestWriteStoragePermission(getActivity(), 1000));
                        } else {
                            PermissionManager.requestWriteStoragePermission(getActivity(), 1000);
                        }
                    }
                    // False means the click is not reported as consumed.
                    return false;
                });

                autoChangerSettings.setOnPreferenceClickListener(preference -> {
                    Utils.launchActivity(getActivity(), MyLWPSettingsActivity.class);
                    return false;
                });
            }

            return view;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            switch (preference.getKey()) {
                case KEY_RESOLUTION:
                    // The dialog needs the hosting activity as its context; under any other host
                    // this case does nothing.
                    if (getActivity() instanceof SettingActivity) {
                        SettingActivity settingActivity = (SettingActivity) getActivity();
                        // Stored values map to buttons: 0 to All, 2400 to QHD and 3200 to 4K. Any
                        // other value leaves every button unchecked.
                        int prefResolution = preferences.getInt("RESOLUTION", 0);

                        final Dialog dialog = new Dialog(settingActivity);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(true);
                        dialog.setContentView(R.layout.dialog_resolution);
                        RadioButton radioAll = dialog.findViewById(R.id.radioAll);
                        RadioButton radioQHD = dialog.findViewById(R.id.radioQHD);
                        RadioButton radio4K = dialog.findViewById(R.id.radio4K);
                        TextView tvSave = dialog.findViewById(R.id.tvSave);

                        if (prefResolution == 0) {
                            radioAll.setChecked(true);
                        } else if (prefResolution == 2400) {
                            radioQHD.setChecked(true);
                        } else if (prefResolution == 3200) {
                            radio4K.setChecked(true);
                        }

                        tvSave.setOnClickListener(view -> {
                            // Starts from the stored value, so if no button is checked, saving
                            // writes the same value back.
                            int resolution = prefResolution;

                            if (radioAll.isChecked()) {
                                resolution = 0;
                            } else if (radioQHD.isChecked()) {
                                resolution = 2400;
                            } else if (radio4K.isChecked()) {
                                resolution = 3200;
                            }

                            // Only a real change flags MainActivity. For example, switching from
                            // All (0) to QHD (2400) sets the flag, but saving QHD again does not.
                            if (prefResolution != resolution) {
                                MainActivity.refreshResolution = true;
                            }

                            // The value is written even when unchanged; apply saves it
                            // asynchronously.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("RESOLUTION", resolution);
                            editor.apply();
                            dialog.dismiss();
                        });

                        dialog.show();
                        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        dialog.getWindow().setGravity(Gravity.CENTER);
                    }
                    break;
                case KEY_RECOMMEND:
                    Utils.shareApp(getActivity(), getString(R.string.app_label));
                    break;
                case KEY_STORAGE:
                    Toast.makeText(getActivity(), "Downloaded wallpapers are saved to " + StorageHelper.getAlbum(getActivity(), getResources()
                            .getString(R.string.directory_name)).getAbsolutePath(), Toast.LENGTH_LONG).show();
                    break;
                case KEY_CACHE:
                    // When StorageHelper reports nothing to clear, the user gets a toast instead.
                    if (StorageHelper.canClearCache(getActivity())) {
                        StorageHelper.clearCache(getActivity());
                    } else {
                        Toast.makeText(getActivity(), R.string.message_cache_not_available, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case KEY_RATE:
                    ratingPopUp((SettingActivity) getActivity());
                    break;
                case KEY_FEEDBACK:
                    Utils.launchEmailApp(getActivity(), "feedback@wallpapers.example");
                    break;
                default:
                    break;
            }
            // All cases return false, including the notification switch's click, whose state
            // change is handled by onPreferenceChange.
            return false;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean state = (boolean) newValue;
            AppController.getPrefHelper(getActivity()).setNotificationState(state);
            if (state) {
                Toast.makeText(getActivity(), R.string.message_notification_on, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.message_notification_off, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Settings");
        }
        // After setSupportActionBar the toolbar is the action bar; requireNonNull makes a missing
        // one fail here rather than at the next call.
        Objects.requireNonNull(getSupportActionBar());
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Static, so it needs only an Activity. Submitting 0 stars shows a toast and keeps the dialog
     * open. Any rating above 0 and below 5 swaps this dialog for a message dialog. A full 5 thanks
     * the user and opens the store through Utils.launchMarket.
     */
    public static void ratingPopUp(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.setOnCancelListener(DialogInterface::dismiss);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_rating);
        final TextView tvRating = dialog.findViewById(R.id.tvRating);
        final TextView tvLater = dialog.findViewById(R.id.tvLater);
        final TextView tvSubmit = dialog.findViewById(R.id.tvSubmit);
        final RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);

        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            // These are exact float comparisons, so a value such as 3.5 matches no branch and the
            // label keeps its previous text.
            if (rating == 1) {
                tvRating.setText(activity.getResources().getString(R.string.very_bad));
            } else if (rating == 2) {
                tvRating.setText(activity.getResources().getString(R.string.poor));
            } else if (rating == 3) {
                tvRating.setText(activity.getResources().getString(R.string.just_okay));
            } else if (rating == 4) {
                tvRating.setText(activity.getResources().getString(R.string.good));
            } else if (rating == 5) {
                tvRating.setText(activity.getResources().getString(R.string.excellent));
            }
        });

        tvLater.setOnClickListener(view -> dialog.dismiss());

        tvSubmit.setOnClickListener(view -> {
            float rating = ratingBar.getRating();
            if (rating == 0.0f) {
                Toast.makeText(activity, "Please select Stars", Toast.LENGTH_LONG).show();
            } else if (rating > 0 && rating < 5) {
                dialog.cancel();
                final Dialog messageDialog = new Dialog(activity);
                messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                messageDialog.setCancelable(true);
                messageDialog.setContentView(R.layout.dialog_rating_message);
                TextView tvOk = messageDialog.findViewById(R.id.tvOK);
                tvOk.setOnClickListener(v -> messageDialog.cancel());

                messageDialog.show();
                messageDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                messageDialog.getWindow().setGravity(Gravity.CENTER);
            } else if (rating > 4) {
                dialog.cancel();
                Toast.makeText(activity, "Thanks for your 5-star rating!", Toast.LENGTH_SHORT).show();
                Utils.launchMarket(activity);
            }
        });

        // Without window focus the dialog is built but never shown.
        if (activity.hasWindowFocus()) {
            dialog.show();
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
    }
}
