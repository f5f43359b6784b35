/*
 * Robolectric tests of the main screen, each starting MainActivity the way the launcher does and
 * idling the main looper so the tab URLs posted in onPostCreate get loaded. They cover the tabs
 * and their start pages, label clicks and swipes, the saved theme in the bars and CSS, the feed
 * bridge's pager control, the bookmarks actions, reloads and the rating prompt across launches.
 * Theme preferences are cleared before each test.
 */
package zennevia.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void clearTheme() {
        themePrefs().edit().clear().commit();
    }

    private SharedPreferences themePrefs() {
        return app.getSharedPreferences(app.getString(R.string.themekey), Context.MODE_PRIVATE);
    }

    // Starts the launcher's activity as the launcher does: through the manifest's MAIN/LAUNCHER filter.
    private MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) takes the first match; the assert fails the test if the launcher filter points
        // elsewhere.
        ActivityInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
        assertEquals(MainActivity.class.getName(), info.name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher.setClassName(app, info.name)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Four moves evenly spaced 10 ms apart, then the up at 50 ms; from 0.9 to 0.1 of the width
     * they land at 0.7, 0.5, 0.3 and 0.1 of it.
     */
    private static void swipe(ViewPager pager, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int step = 1; step <= 4; step++) {
            float x = fromX + (toX - fromX) * step / 4;
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void launcherStartsTheFiveTabsEachOnItsPage() {
        MainActivity activity = launch();
        ViewGroup tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(5, tabs.getChildCount());
        // All five pages exist as children at once, not only those next to page 0, because the
        // offscreen limit of 4 keeps every page made.
        assertEquals(5, pager.getChildCount());
        assertEquals("Feed", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("https://m.facebook.com/home.php", FacebookFragment.webView.getUrl());
        assertEquals("https://m.facebook.com/notifications", WebFragment.webView.getUrl());
        assertEquals("https://m.facebook.com/search/top", WebFragment2.webView.getUrl());
        assertEquals("https://m.facebook.com/friends/center/requests/", WebViewFragment.webView.getUrl());
        assertTrue(((ViewGroup) pager.getChildAt(4)).findViewById(R.id.bookmarks_log_out) != null);
        // The feed's web view is the one inside the first page
        assertTrue(((ViewGroup) pager.getChildAt(0)).findViewById(R.id.webView) == FacebookFragment.webView);

        // 1 is the value of MainActivity's SETTINGS_ITEM, so this selects the settings item.
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tabLabelTurnsThePager() {
        MainActivity activity = launch();
        ViewGroup tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.pager);
        tabs.getChildAt(3).performClick();
        assertEquals(3, pager.getCurrentItem());
        // Page i sits at i pager widths of scroll, so page 3 means a scroll of three widths.
        assertEquals(3 * pager.getWidth(), pager.getScrollX());
        tabs.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void savedThemeColoursTheBarsAndTheInjectedCss() {
        themePrefs().edit().putString("zennevia.app.theme", "#3949AB").putString("zennevia.app.theme2", "#334199").commit();
        MainActivity activity = launch();
        // The action bar's container is looked up by its framework id, and its background is read
        // from the private mBackground field by reflection.
        int barId = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
        ColorDrawable bar = ReflectionHelpers.getField(activity.getWindow().getDecorView().findViewById(barId), "mBackground");
        // The saved colours gain an opaque 0xFF alpha; the status bar takes the secondary colour.
        assertEquals(0xFF3949AB, bar.getColor());
        assertEquals(0xFF334199, activity.getWindow().getStatusBarColor());
        // The colour-fill template, its dark shade 80 % of the secondary colour, and the header rules beside it
        assertTrue(MainActivity.css, MainActivity.css.contains("background:#3949AB"));
        // Worked example: 0x33, 0x41 and 0x99 times 0.8 round to 41, 52 and 122, so the CSS must
        // hold #29347A.
        assertTrue(MainActivity.css, MainActivity.css.contains(String.format("#%02X%02X%02X",
                Math.round(0x33 * 0.8f), Math.round(0x41 * 0.8f), Math.round(0x99 * 0.8f))));
        assertTrue(MainActivity.cssHeader.startsWith("#header{margin-top:-47px"));
    }

    @Test
    public void feedBridgeTurnsSwipingOffAndOnAndDragsThePager() {
        MainActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.pager);
        WebInterface bridge = (WebInterface) shadowOf(FacebookFragment.webView).getJavascriptInterface("WebInterface");
        float width = pager.getWidth();

        // true turns swiping off: a right-to-left swipe over 80 % of the width then leaves page 0
        // in place.
        bridge.toggleViewPager(true);
        swipe(pager, width * 0.9f, width * 0.1f);
        assertEquals(0, pager.getCurrentItem());

        bridge.toggleViewPager(false);
        swipe(pager, width * 0.9f, width * 0.1f);
        assertEquals(1, pager.getCurrentItem());

        // Minus half the width passed as x turns the pager from page 1 to page 2; the y value is
        // 0.
        bridge.setStoryCoordinates(-width * 0.5f, 0);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void menuShortcutOpensTheBrowserAndLogOutNeedsALogin() {
        MainActivity activity = launch();
        activity.findViewById(R.id.bookmarks_profile).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(GenericWebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://m.facebook.com/profile", opened.getStringExtra("url"));

        // With a login URL in the feed, the log-out item only shows a toast asking to log in.
        FacebookFragment.webView.loadUrl("https://m.facebook.com/login.php?next=home");
        activity.findViewById(R.id.bookmarks_log_out).performClick();
        assertEquals("Please Login first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reloadAllTabsAndPullToRefreshReload() {
        MainActivity activity = launch();
        MainActivity.reloadAllTabs();
        for (CustomWebView tab : new CustomWebView[]{FacebookFragment.webView, WebFragment.webView, WebFragment2.webView, WebViewFragment.webView}) {
            assertEquals(1, shadowOf(tab).getReloadInvocations());
        }

        // A pull down on the feed, while its page is at the top
        View swipe = ((ViewGroup) activity.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.swipe);
        long time = SystemClock.uptimeMillis();
        // Down at y = 10, then eight moves from 60 to 410 in steps of 50, each y also its time
        // offset, a 400 px pull in all.
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 410; y += 50) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, 100, 410, 0));
        // The pull adds a second reload on the feed, after the one from reloadAllTabs.
        assertEquals(2, shadowOf(FacebookFragment.webView).getReloadInvocations());
    }

    @Test
    public void tenthLaunchAsksForARatingAndRemindLaterStartsTheCountAgain() {
        SharedPreferences rater = app.getSharedPreferences("apprater", 0);
        // Starting from 8, the first launch here shows no prompt and the second, the tenth
        // counted, does.
        rater.edit().putLong("launch_count", 8).commit();
        launch();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.rate_title), shadowOf(prompt).getTitle().toString());
        // The neutral button, remind later, sets launch_count back to 0.
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rater.getLong("launch_count", -1));
    }

    @Test
    public void rateNowOpensTheStoreAndNoThanksEndsThePrompts() {
        SharedPreferences rater = app.getSharedPreferences("apprater", 0);
        rater.edit().putLong("launch_count", 9).commit();
        MainActivity activity = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=zennevia.app", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(rater.getBoolean("dontshowagain", false));

        // clear() also drops dontshowagain, so the prompt comes back for the negative-button
        // check.
        rater.edit().clear().putLong("launch_count", 9).commit();
        launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rater.getBoolean("dontshowagain", false));
        // reset() forgets earlier dialogs, so a null result after the next launch means that
        // launch made none.
        ShadowAlertDialog.reset();
        launch();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
