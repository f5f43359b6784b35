/*
 * Sets up a preference screen that keeps a "classic_theme" switch in line with the stored theme
 * colour and hides the notification entries that don't fit the device. It also wires entry clicks
 * to the system channel settings, the intro screen, a colour picker and a browser view. Two stores
 * are shared: the default preferences hold the switches shown here, and a private store named by
 * R.string.themekey holds the theme colour strings and the picked text colour. A change listener
 * on the default store is attached in onResume and detached in onDestroy. It reacts to switch
 * changes by resetting theme colours, updating which entries are enabled, asking for location
 * permission or sending a broadcast again.
 */
package zennevia.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback;

public class SettingsFragment extends PreferenceFragment {
    /**
     * Built in onCreate, attached to defaultPrefs in onResume and detached in onDestroy, so it
     * also fires while the fragment is paused.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    /**
     * Private store named by R.string.themekey; holds "zennevia.app.theme", "zennevia.app.theme2"
     * and the text colour written by the picker.
     */
    SharedPreferences themePrefs;
    SharedPreferences defaultPrefs;
    /**
     * The text colour and border entries are looked up once and toggled by setPreferencesEnabled,
     * which therefore must not run before they are assigned.
     */
    Preference textColorPref;
    Preference borderPref;
    Preference customizePref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        themePrefs = getActivity().getSharedPreferences(getString(R.string.themekey), Context.MODE_PRIVATE);
        // classic_theme is derived rather than kept on its own: any theme value other than
        // "normal" (for example "#3F51B5") turns it off, and a missing or "normal" value turns it
        // on. It is committed before addPreferencesFromResource so the switch inflates showing
        // this value.
        if (!themePrefs.getString("zennevia.app.theme", "normal")
                .equals("normal")) {
            defaultPrefs.edit().putBoolean("classic_theme",false).commit();
        } else {
            defaultPrefs.edit().putBoolean("classic_theme",true).commit();
        }
        addPreferencesFromResource(R.xml.settings);
        // From API 26 notification sound is set per channel, so the in-app sound entries are
        // removed and two entries open the system page of one channel each; Huawei devices and
        // older versions keep the sound entries and lose the channel entries instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !("huawei".equalsIgnoreCase(Build.MANUFACTURER))){
            ((PreferenceCategory) this.findPreference("notificationpreferences")).removePreference(this.findPreference("sound_mnotification"));
            ((PreferenceCategory) this.findPreference("notificationpreferences")).removePreference(this.findPreference("sound_gnotification"));
            findPreference("oreogeneral").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the system settings page for the "notifications" channel of this
                    // package; the id has to name an existing channel of the package for that page
                    // to show.
                    Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, "zennevia.app");
                    intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "notifications");
                    startActivity(intent);
                    return true;
                }
            });
            // Same as above, for the "messages" channel.
            findPreference("oreomessage").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, "zennevia.app");
                    intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "messages");
                    startActivity(intent);
                    return true;
                }
            });
        } else {
            ((PreferenceCategory) this.findPreference("notificationpreferences")).removePreference(this.findPreference("oreogeneral"));
            ((PreferenceCategory) this.findPreference("notificationpreferences")).removePreference(this.findPreference("oreomessage"));
        }
        textColorPref = findPreference("text_color");
        borderPref = findPreference("border");
        // Applies the initial enabled state from the two theme switches before any change listener
        // exists.
        setPreferencesEnabled();

        customizePref = findPreference("customize_activity");
        customizePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openIntroActivity();
                return true;
            }
        });

        textColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The picker opens on the last saved text colour; 255 for each channel gives white
                // when nothing was saved yet.
                int textRed = themePrefs.getInt("text_Red", 255);
                int textGreen = themePrefs.getInt("text_Green", 255);
                int textBlue= themePrefs.getInt("text_Blue", 255);
                final ColorPicker colorPickerDialog = new ColorPicker(getActivity(),textRed,textGreen,textBlue);
                colorPickerDialog.setCallback(new ColorPickerCallback() {
                    @SuppressLint("ApplySharedPref")
                    @Override
                    public void onColorChosen(int color) {
                        // Each channel and the hex string are saved in separate commits; a picked
                        // 0xFF336699 stores red 51, green 102, blue 153 and "#336699", the mask
                        // dropping the alpha byte so %06X yields six digits.
                        themePrefs.edit().putInt("text_Red",Color.red(color)).commit();
                        themePrefs.edit().putInt("text_Green",Color.green(color)).commit();
                        themePrefs.edit().putInt("text_Blue",Color.blue(color)).commit();
                        themePrefs.edit().putString("text_color", String.format("#%06X", (0xFFFFFF & color))).commit();
                        colorPickerDialog.cancel();
                    }
                });
                colorPickerDialog.show();
                return true;
            }
        });

        setHasOptionsMenu(true);

        // Fires for every key of the default store; only the four keys below have effects, all
        // others fall through the switch.
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                switch (key) {
                    case "classic_theme":
                        // Turning classic on resets both theme colour strings to "normal" and
                        // shows an alert; turning it off writes nothing here.
                        if (defaultPrefs.getBoolean("classic_theme",false)) {
                            themePrefs.edit().putString("zennevia.app.theme", "normal").putString("zennevia.app.theme2", "normal").commit();
                            new android.support.v7.app.d.a(getActivity())
                                    .a(R.string.alert)
                                    .b(R.string.alert_classic)
                                    .a(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }

                                    })
                                    .c();

                        }
                        // Runs for both on and off, because classic overrides the minimalistic
                        // disabling in setPreferencesEnabled.
                        setPreferencesEnabled();
                        break;
                    case "minimalistic_theme":
                        setPreferencesEnabled();
                        break;
                    case "location_enabled":
                        // Permission is only requested when the switch becomes on; switching it
                        // off leaves any granted permission in place.
                        if (defaultPrefs.getBoolean("location_enabled", false)) {
                            requestLocationPermission();
                        }
                        break;
                    case "noti_timing":
                        // Explicit broadcast straight to BootCompletedReceiver, so it runs again
                        // without a reboot after the timing value changes.
                        getActivity().sendBroadcast(new Intent(getActivity(), BootCompletedReceiver.class));
                        break;
                }
            }
        };


        findPreference("settings_faq").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String url = "https://www.youtube.com/playlist?list=EXAMPLE_PLAYLIST_ID";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            }
        });
    }

    /**
     * Minimalistic disables the text colour and border entries, but classic re-enables them:
     * minimalistic on with classic on leaves both enabled, minimalistic on with classic off leaves
     * both disabled.
     */
    private void setPreferencesEnabled() {
        if (defaultPrefs.getBoolean("minimalistic_theme", false)) {
            textColorPref.setEnabled(false);
            borderPref.setEnabled(false);
        } else {
            textColorPref.setEnabled(true);
            borderPref.setEnabled(true);
        }
        if (defaultPrefs.getBoolean("classic_theme", false)) {
            textColorPref.setEnabled(true);
            borderPref.setEnabled(true);
        }
    }

    private void openIntroActivity() {
        Intent intent = new Intent(getActivity(), IntroActivity.class);
        startActivity(intent);
    }

    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Nothing is asked when the permission is already granted; because the activity is
            // passed, the result with request code 1 goes to the activity's permission callback,
            // not to this fragment.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

        }
    }

    @Override
    public void onDestroy() {
        // Removed here rather than in onPause to match registration in onResume; registering the
        // same listener on a later resume does not add a second copy.
        defaultPrefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        defaultPrefs.registerOnSharedPreferenceChangeListener(prefListener);
    }
}
