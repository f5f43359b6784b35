package zennevia.app;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Context app;
    private SharedPreferences defaultPrefs;
    private SharedPreferences themePrefs;

    @Before
    public void setUp() {
        // The app is not open: no theme colours carried over from other tests
        MainActivity.themeColor = null;
        MainActivity.themeColorSecondary = null;
        MainActivity.texture = 0;
        app = RuntimeEnvironment.getApplication();
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        themePrefs = app.getSharedPreferences(app.getString(R.string.themekey), Context.MODE_PRIVATE);
    }

    private Settings startSettings() {
        Settings activity = Robolectric.buildActivity(Settings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static PreferenceFragment fragmentOf(Settings activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    // Clicks the preference's row in the settings list, as the user's tap does
    private static void click(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(key + " is not listed");
    }

    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    // Sets the picker dialog's red, green and blue bars and presses Select
    private static Dialog pickColor(int red, int green, int blue) {
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        View root = picker.getWindow().getDecorView();
        List<SeekBar> bars = find(root, SeekBar.class, new ArrayList<>());
        bars.get(0).setProgress(red);
        bars.get(1).setProgress(green);
        bars.get(2).setProgress(blue);
        find(root, Button.class, new ArrayList<>()).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    @Test
    public void settingsShowsItsPreferencesAndTheHomeArrowReturnsToMain() {
        Settings activity = startSettings();
        PreferenceFragment fragment = fragmentOf(activity);
        assertTrue(fragment instanceof SettingsFragment);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        assertTrue(list.getAdapter().getCount() > 20);
        assertNotNull(fragment.findPreference("classic_theme"));

        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void classicThemeResetsBothColoursAndShowsTheAlert() {
        themePrefs.edit().putString("zennevia.app.theme", "#16131a").putString("zennevia.app.theme2", "#131117").commit();
        PreferenceFragment fragment = fragmentOf(startSettings());
        assertFalse(defaultPrefs.getBoolean("classic_theme", true));

        click(fragment, "classic_theme");

        assertEquals("normal", themePrefs.getString("zennevia.app.theme", null));
        assertEquals("normal", themePrefs.getString("zennevia.app.theme2", null));
        assertEquals(app.getString(R.string.alert_classic),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void minimalisticThemeDisablesTextColourAndBorder() {
        // A custom theme: the classic theme, which keeps both enabled, is off
        themePrefs.edit().putString("zennevia.app.theme", "#16131a").commit();
        PreferenceFragment fragment = fragmentOf(startSettings());
        assertTrue(fragment.findPreference("text_color").isEnabled());

        click(fragment, "minimalistic_theme");
        assertFalse(fragment.findPreference("text_color").isEnabled());
        assertFalse(fragment.findPreference("border").isEnabled());

        click(fragment, "minimalistic_theme");
        assertTrue(fragment.findPreference("text_color").isEnabled());
        assertTrue(fragment.findPreference("border").isEnabled());
    }

    @Test
    public void notificationTimingChangeReachesBootCompletedReceiver() {
        PreferenceFragment fragment = fragmentOf(startSettings());
        ((ListPreference) fragment.findPreference("noti_timing")).setValue("30");
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BootCompletedReceiver.class.getName(), last.getComponent().getClassName());
        // The receiver ran and scheduled the checks every 30 minutes
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(30 * 60 * 1000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void textColourPickerStoresTheChosenColour() {
        PreferenceFragment fragment = fragmentOf(startSettings());
        click(fragment, "text_color");

        Dialog picker = pickColor(0x12, 0x34, 0x56);

        assertEquals("#123456", themePrefs.getString("text_color", null));
        assertEquals(0x34, themePrefs.getInt("text_Green", -1));
        assertFalse(picker.isShowing());
    }

    @Test
    public void firstColourButtonStoresItsPairAndTurnsToThePreview() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewGroup palette = activity.findViewById(R.id.ll_choose);
        assertEquals(28, find(palette, Button.class, new ArrayList<>()).size());
        assertEquals(0, activity.getViewPager().getCurrentItem());

        ((ViewGroup) palette.getChildAt(0)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals("#16131a", themePrefs.getString("zennevia.app.theme", null));
        assertEquals("#131117", themePrefs.getString("zennevia.app.theme2", null));
        assertEquals(1, activity.getViewPager().getCurrentItem());
    }

    @Test
    public void pickedThemeColourIsStoredWithItsShade() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        activity.findViewById(R.id.button_picker).performClick();

        Dialog picker = pickColor(200, 100, 50);

        assertEquals("#C86432", themePrefs.getString("zennevia.app.theme", null));
        assertEquals("#A05028", themePrefs.getString("zennevia.app.theme2", null));
        assertFalse(picker.isShowing());
    }

    @Test
    public void textureSpinnerStoresItsChoice() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.spinner);
        spinner.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, themePrefs.getInt("texture", 0));
    }

    @Test
    public void appLanguageSetsTheLocaleOfSettings() {
        defaultPrefs.edit().putString("app_lang", "it").commit();
        assertEquals("it", startSettings().getResources().getConfiguration().getLocales().get(0).getLanguage());

        defaultPrefs.edit().putString("app_lang", "fella:sys_def").commit();
        assertEquals(Resources.getSystem().getConfiguration().getLocales().get(0),
                startSettings().getResources().getConfiguration().getLocales().get(0));
    }
}
