/*
 * Builds the main screen: attachBaseContext applies the chosen app language, and onCreate loads
 * theme and behaviour settings into static fields along with the CSS built from them. It then
 * fills a five-page pager with one fragment per tab and gives each tab label a click listener.
 * After the first layout, onPostCreate loads a start URL into the four fragments' static web
 * views, which reloadAllTabs later reloads together. setSwipeEnabled and dragViewPager change the
 * pager from any thread, and SwipePager makes it heed its enabled flag.
 */
package zennevia.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.a.h;
import android.support.v4.a.q;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Random;

/**
 * The main screen: the feed, notifications, search, friends and menu tabs.
 */
public class MainActivity extends AnimatedActivity {
    /**
     * Static: each onCreate overwrites one shared copy, so they hold the settings as read by the
     * last created MainActivity.
     */
    static String themeColor, themeColorSecondary, css, cssHeader;
    static boolean onlyNav, minimalisticTheme, blockLoadImages, locationEnabled, audioBlock, thoughtsFacts, externalBrowser;
    static int texture, textZoom;
    static String[] facts = GenericWebViewActivity.facts;
    static Random random = new Random();
    private static final int SETTINGS_ITEM = 1;
    private ViewPager viewPager;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping before super gives the activity a context in the chosen language for all later
        // resource lookups; with the system default the base context is kept.
        super.attachBaseContext(LocaleContextWrapper.wrapInAppLanguage(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LocaleContextWrapper.heightListenerEnabled = true;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Theme values live in their own preferences file; unset, both colours read "normal" and
        // the texture reads 0.
        SharedPreferences themePrefs = getSharedPreferences(getString(R.string.themekey), Context.MODE_PRIVATE);
        themeColor = themePrefs.getString("zennevia.app.theme", "normal");
        themeColorSecondary = themePrefs.getString("zennevia.app.theme2", "normal");
        texture = themePrefs.getInt("texture", 0);
        onlyNav = prefs.getBoolean("onlyNav", false);
        minimalisticTheme = prefs.getBoolean("minimalistic_theme", false);
        // Stored as a string, "100" when unset; text that is not a whole number makes parseInt
        // throw, failing onCreate.
        textZoom = Integer.parseInt(prefs.getString("textzoom", "100"));
        blockLoadImages = prefs.getBoolean("block_load_images", false);
        locationEnabled = prefs.getBoolean("location_enabled", false);
        audioBlock = prefs.getBoolean("audio_blk", false);
        thoughtsFacts = prefs.getBoolean("thoughts_facts", false);
        externalBrowser = prefs.getBoolean("external_browser", false);
        css = GenericWebViewActivity.loadThemeCss(this, themeColor, themeColorSecondary, onlyNav, minimalisticTheme);
        cssHeader = GenericWebViewActivity.extraCss;

        setContentView(R.layout.activity_main);
        applyTheme();
        viewPager = findViewById(R.id.pager);
        // All five tabs are kept made: their web views are loaded and reloaded together
        viewPager.setOffscreenPageLimit(4);
        // Positions 0 to 3 each get their own fragment class and any other position gets
        // BookmarksFragment; b() returns 5, one per tab label.
        viewPager.setAdapter(new q(getSupportFragmentManager()) {
            @Override
            public h a(int position) {
                switch (position) {
                    case 0:
                        return new FacebookFragment();
                    case 1:
                        return new WebFragment();
                    case 2:
                        return new WebFragment2();
                    case 3:
                        return new WebViewFragment();
                    default:
                        return new BookmarksFragment();
                }
            }

            @Override
            public int b() {
                return 5;
            }
        });
        ViewGroup tabs = findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Final copy for the anonymous listener; label i goes to page i, so labels and pages
            // must stay in the same order.
            final int page = i;
            tabs.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.a(page, true);
                }
            });
        }
        AppRater.countLaunch(this);
        sendBroadcast(new Intent(this, BootCompletedReceiver.class));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The pager makes the tabs' views when it is first laid out
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                // The four static webView fields are read only here, after that layout; the
                // bookmarks page gets no URL.
                FacebookFragment.webView.loadUrl(FacebookFragment.homeUrl);
                WebFragment.webView.loadUrl("https://m.facebook.com/notifications");
                WebFragment2.webView.loadUrl("https://m.facebook.com/search/top");
                WebViewFragment.webView.loadUrl("https://m.facebook.com/friends/center/requests/");
            }
        });
    }

    /**
     * Needs the four static web views to exist, as they do after the first layout; the bookmarks
     * page is not reloaded.
     */
    static void reloadAllTabs() {
        FacebookFragment.webView.reload();
        WebFragment.webView.reload();
        WebFragment2.webView.reload();
        WebViewFragment.webView.reload();
    }

    public void setSwipeEnabled(final boolean enabled) {
        // runOnUiThread runs at once on the UI thread and posts otherwise, so callers on any
        // thread may use this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPager.setEnabled(enabled);
            }
        });
    }

    public void dragViewPager(final float x, float y) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // beginFakeDrag returns false while a real drag is under way, and then nothing
                // moves. A negative x moves toward the next page: in the main-screen test, minus
                // half the width turns page 1 to page 2.
                if (viewPager.beginFakeDrag()) {
                    viewPager.fakeDragBy(x);
                    viewPager.endFakeDrag();
                }
            }
        });
    }

    // The main screen's pager: the library's takes no notice of setEnabled(),
    // this one leaves the touches to the page while it is off
    public static class SwipePager extends ViewPager {
        public SwipePager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // The && keeps the superclass from seeing any event while disabled, so no drag can
            // start.
            return isEnabled() && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return isEnabled() && super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, SETTINGS_ITEM, Menu.NONE, "Settings");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == SETTINGS_ITEM) {
            startActivity(new Intent(this, Settings.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
