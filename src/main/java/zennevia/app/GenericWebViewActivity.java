/*
 * Shows web pages in a themed in-app WebView and keeps the user inside it for a fixed set of
 * hosts. onCreate reads preferences, styles the app bar and system bars, gets the page CSS from
 * loadThemeCss, sets up the WebView's clients and loads the URL from resolveStartUrl. The
 * WebViewClient callbacks switch between a loading state (refresh spinner, optionally a random
 * fact in place of the page) and showContent, which re-injects the CSS and shows the page. Links
 * to hosts outside the list go to PhotoActivity, externalWebView or an external browser. Downloads
 * and file uploads leave the activity and come back through onRequestPermissionsResult,
 * DownloadReceiver and onActivityResult, using the downloadUrl and file-callback fields.
 */
package zennevia.app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

/**
 * Lightweight browser for all the posts.
 */
public class GenericWebViewActivity extends AnimatedActivity {
    /**
     * CustomWebView adds the lastContentHeight field and setHeightCallback hook used below; every
     * page, script injection and history step goes through this one instance.
     */
    private CustomWebView webView;
    /**
     * Its spinner is turned on in onPageStarted and turned off only by showContent, so it doubles
     * as the loading indicator.
     */
    SwipeRefreshLayout swipeRefresh;
    private SharedPreferences prefs;
    /**
     * Either a color string accepted by Color.parseColor or the word "normal", meaning no theme;
     * onPageStarted re-reads it from themePrefs on each navigation.
     */
    String themeName;
    SharedPreferences themePrefs;
    /**
     * Color for the status and navigation bars, and the base of the darkened accent built in
     * loadThemeCss; "normal" forces themeName back to "normal" in onCreate.
     */
    private String secondaryTheme;
    /**
     * Percentage passed to setTextZoom, parsed from the "textzoom" string preference (default
     * "100").
     */
    private int textZoom;
    private boolean externalBrowser, blockImages, locationEnabled, thoughtsFacts, minimalisticTheme;
    private String cssCode;
    /**
     * Written as a side effect of loadThemeCss and appended by injectCustomCss, so loadThemeCss
     * has to run before the first injection; onCreate keeps that order.
     */
    static String extraCss;
    private boolean onlyNav, bottomNavigation;
    private View customView;
    private FrameLayout fullscreenContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private RelativeLayout mainLayout;
    /**
     * Limits the onthisday poll to one reload per departure from onThisDayUrl; it is cleared again
     * once the view is back on that URL.
     */
    private boolean onThisDayRedirected;
    private String onThisDayUrl = "https://m.facebook.com/onthisday";
    /**
     * Values 1 to 6 pick a drawable for the app bar that is tinted with themeName; any other value
     * gives a plain color.
     */
    private int texture;
    private boolean audioBlock;
    /**
     * Set by resolveStartUrl when the intent extra "isfromnotification" is "1"; onDestroy uses it
     * to open MainActivity on exit.
     */
    private boolean fromNotification = false;
    /**
     * Marks a deliberate exit (back with no history, or the home button) as opposed to the system
     * finishing the activity.
     */
    private boolean exitRequested = false;
    /**
     * Makes the startUrl check in onPageStarted fire only for the first matching page start.
     */
    private boolean firstLoad = true;
    /**
     * Lets the home-URL check in onPageStarted call showContent once; it starts true and is set
     * true again when the first start URL loads.
     */
    private boolean onThisDayPending = true;
    /**
     * Created in onCreate and shared by startDownload, which shows it, and DownloadReceiver, which
     * updates and dismisses it.
     */
    ProgressDialog progressDialog;

    /**
     * Shows a random entry of facts while a page loads when thoughtsFacts is on; otherwise stays
     * invisible.
     */
    TextView loadingText;

    /**
     * Pending answer for the older single-file chooser path; at most one chooser request is
     * outstanding, because openFilePicker answers any previous one with null before storing a new
     * one.
     */
    protected ValueCallback<Uri> filePathCallback;
    /**
     * Pending answer for onShowFileChooser; onActivityResult delivers it once and then nulls it,
     * so it is never answered twice.
     */
    protected ValueCallback<Uri[]> filePathCallbacks;

    /**
     * Filled in asynchronously by the media scanner after a download; the snackbar's Open action
     * reads whatever value it holds at click time.
     */
    private Uri downloadedUri;
    /**
     * Request code for the file chooser; onActivityResult compares against it to tell chooser
     * results apart from request code 1.
     */
    protected int requestCode = 51426;
    /**
     * Type set on the GET_CONTENT intent, so every file type is offered.
     */
    protected String mimeType = "*/*";

    /**
     * Static, so it keeps the value of the most recently created instance.
     */
    public static String startUrl;
    /**
     * Holds the URL between the download listener and the point where storage permission is known;
     * a second download before the permission answer replaces it.
     */
    private String downloadUrl;

    /**
     * Set when the first finished page sits at history index 1, meaning exactly one entry lies
     * before it.
     */
    boolean launchedFromStart = false;
    /**
     * Makes the history check in onPageFinished run once, for the first finished page only.
     */
    boolean firstPage = true;

    /**
     * Used only to pick a random index into facts.
     */
    Random random = new Random();

    /**
     * Loading texts; onPageStarted picks one with random.nextInt(facts.length), which is always a
     * valid index, and wraps it in double quotes.
     */
    static String[] facts = {
            "After Haiti's 2010 earthquake, a man named Evans Monsignac survived for 27 days trapped in the rubble.",
            "As of 2010, there were about 129 million books in publication. So you have plenty of reading choices.",
            "The Zeigarnik effect refers to the way your brain nags your conscious mind when you've started, but haven't finished, a task.",
            "The world's first credit card was the Diner's Club Card, invented in 1949. It was printed on cardboard.",
            "The oldest DNA ever found in the field was extracted from the leg bone of a 700,000-year-old horse.",
            "After the fall of the Roman Empire, handwriting was so widely varied that it couldn't be read across different regions. Charlemagne was the first ruler to codify a font.",
            "Between 2013 and 2015, the percentage of U.S. teens with access to a smartphone increased from 37 percent to 73 percent.",
            "A 2015 study showed that people prefer robots that aren't perfect, and a 2016 study showed that we think a machine is more intelligent when it apologizes for its mistakes.",
            "When wet, human hair can stretch up to 30% longer than it can when it's dry",
            "Mixed-age teams outperform single-age teams due to something called creative abrasion, where team members have lots of different viewpoints.",
            "According to the National Apartment Association, the average apartment size decreased by 8% between 2006 and 2016.",
            " Genetic engineering has led to some bizarre hybrids, like goats that produce spider silk from their udders and a whole slew of glow-in-the-dark critters.",
            "When negotiating, start from a more specific number \u2014 homesellers who listed their houses at $494,500 got closer to their asking price than those who asked for $500,000.",
            "The world's first known sunglasses were developed in China in the 12th century, and had lenses made from smoke-colored quartz.",
            "Male garter snakes will sometimes present as female in order to attract other males, who will provide additional targets to would-be predators.",
            "According to the APA, two of the best ways to improve your self-control is to avoid temptation in the first place, and make a plan for what to do if you encounter it.",
            "Disinfection robots can disinfect an entire room in seconds, usually by bathing it in UV light. They are on the frontline in the war against ebola.",
            "Ancient Egyptians had a very advanced system of mathematics, and were the first known civilization to solve the quadratic equation.",
            "Perfectionism isn't a psychological disorder, but it is strongly associated with anxiety and depression.",
            "In 1679, Swedish anatomist Olaus Rudbeck wrote a treatise claiming that Sweden was the site of Atlantis. It didn't catch on outside his home country.",
            "To change a habit in yourself or others, first, make it a fun change, and second, add an element of surprise \u2014 for example, these piano stairs kept people from using the escalator.",
            "A study of Caucasian people ages 15-20 found that suffering five or more blistering sunburns at a young age led to a 68% increased risk of skin cancer.",
            "If you lined up all of the viruses on Earth, they would stretch 100 million light-years into outer space.",
            "According to the National Sleep Foundation, humans are the only animals that willingly delay sleep (we're also the only animals with access to Netflix).",
            "LASER is actually an acronym for light amplification by stimulated emission of radiation.",
            "When IBM's AI, Watson, competed on Jeopardy, the biggest challenge programmers faced was teaching it to understand questions posed in everyday language.",
            "The Motorola Dynatec was the world's first commercially available mobile phone. It weighed over 1.5 pounds and cost $3,995 when it was released in 1983.",
            "In the UK, it is illegal to eat mince pies on Christmas Day!",
            "Pteronophobia is the fear of being tickled by feathers!",
            "When hippos are upset, their sweat turns red.",
            "A flock of crows is known as a murder.",
            "An eagle can kill a young deer and fly away with it.",
            "There is a species of spider called the Hobo Spider.",
            "Movie trailers were originally shown after the movie, which is why they were called \"trailers\".",
            "Recycling one glass jar saves enough energy to watch TV for 3 hours.",
            "95% of people text things they could never say in person.",
            "The Titanic was the first ship to use the SOS signal.",
            "An arctophile is a person who collects, or is very fond of teddy bears.",
            "Pirates wore earrings because they believed it improved their eyesight.",
            "The Twitter bird actually has a name \u00e2\u20ac\u201c Larry.",
            "It snowed in the Sahara desert for 30 minutes on the 18th February 1979.",
            "The average woman uses her height in lipstick every 5 years.",
            "Cherophobia is the fear of fun.",
            "Human saliva has a boiling point three times that of regular water.",
            "The plastic tip onn the end of a shoelace is called an aglet",
            "Black pepper used to be used in folk medicine, to cure everything from insomnia to toothaches",
            "The biochemical composition of tears is similar to saliva",
            "The dimple at the bottom of a wine bottle is called a punt",
            "Raccoons are thought to be color blind, with one exception: they're well-adapted for seeing the color green",
            "Pit vipers have a special organ that can sense body heat from animals, giving the snake a form of night vision",
            "If you have everything under control, you're not moving fast enough - Mario Andretti",
            "Whatever you are, be a good one. - Abraham Lincoln",
            "At Disneyland, all the plants in Tomorrowland are edible",
            "Mickey Mouse's original name was Mortimer Mouse",
            "The longest cricket match took place in 1939 between England and South Africa, it ended after 14 days with a tie.",
            "It does not matter how slowly you go as long as you do not stop. - Confucius",
            "Being the richest man in the cemetery doesn't matter to me. Going to bed at night saying we've done something wonderful, that's what matters to me. - Steve Jobs",
            "When working towards the solution of a problem it always helps to know the answer",
            "The more you find out about the world, the more opportunities there are to laugh at it. - Bill Nye",
            "He who can, does. He who cannot, teaches. - George Bernard Shaw",
            "My definition of a free society is a society where it is safe to be unpopular. - Adlai E. Stevenson Jr.",
            "Great advances are not produced by systems designed to produce great advances",
            "What a blessing it would be if we could open and shut our ears as easily as we open and shut our eyes! - Georg Christoph Lichtenberg",
            "Once you replace negative thoughts with positive ones you'll start having positive results - Willie Nelson",
            "Change your thoughts and you change your world - Norman Vincent Peale",
            "Those who are free of resentful thoughts surely find peace - Buddha",
            "Don't let others put thoughts into your mind that takes away your self-confidence - Katori Hall",
            "Astronomer Frank Drake made the first official attempt to contact aliens in 1960 when he aimed an 85-foot radio dish at two nearby sun-like stars. He didn't hear anything.",
            "Anxiety disorders are the most commonly diagnosed mental illnesses in the United States, affecting approximately 18% of the population.",
            "The brain has no pain receptors of its own... enabling neurosurgeons to perform some procedures when the patient is awake and able to provide feedback.,The phrase \"crocodile tears\" describes a real phenomenon since crocs really do tend to get watery eyes when they eat.",
            "2017 has seen the introduction of several electric vehicles with a range of more than 100 miles \u00e2\u20ac\u201d the average daily commute in the United States is only 15 miles in each direction.",
            "In 1986, a 53-year-old man died from lack of sleep \u00e2\u20ac\u201d he was only getting one hour a night for about a year.",
            "There's not really any such thing as a \"lie detector.\" Some research shows polygraph tests are right about 65% of the time \u00e2\u20ac\u201d only a little better than guessing.",
            "In 1996 Hong Kong celebrated the New Year with a string of firecrackers long enough to pop for 22 hours.",
            "Genetic engineering has produced numerous animal and vegetable hybrids\u00e2\u20ac\u201dour favorites are a goat that produces spider web proteins instead of milk and a cabbage that makes scorpion venom.",
            "Your batteries are basically never fully charged\u00e2\u20ac\u201dwhat they call \"100%\" is closer to 80% of their maximum capacity. Charging all the way can cause instability.",
            "A day on Mars is 24 hours and 37 minutes, but a year on Mars is about 687 Earth days.",
            "Before the invention of the phonograph there was the phonoautograph, which could record sounds in a visual format but could not play them back.",
            "Sleep might help boost creativity\u00e2\u20ac\u201da 1993 study asked participants to imagine a problem they were facing before bed and half of them reported dreaming up a solution.",
            "The earliest \"drone\" was a 1916 vehicle known as the Aerial Target. It was meant to be a flying torpedo packed with explosives.",
            "Astronauts need to sleep next to a fan. Otherwise the carbon dioxide they exhale will build up around their heads and suffocate them.",
            "The only planet in the Solar System that the Hubble Telescope hasn't photographed besides Earth is Mercury\u00e2\u20ac\u201dthe light from the Sun would damage Hubble's instruments.",
            "NASA's space program has inadvertently led to the invention of many everyday objects including Velcro and handheld vacuum cleaners.",
            "When SpaceX launched its Dragon capsule for the first time it was carrying very special cargo\u00e2\u20ac\u201da wheel of cheese. It's a reference to a Monty Python sketch.",
            "Paper money and coins make up only 8% of all the currency in the world. The rest exists only on computers.Headphones were invented by Nathaniel Baldwin in 1910 who built them in his kitchen then mailed them off for the US Navy to try out."};

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so every resource lookup for this activity, including getString,
        // already uses the locale chosen here.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(base);
        String lang = pref.getString("app_lang", "fella:sys_def");
        // The preference value "fella:sys_def" means follow the system locale and leaves the base
        // context unwrapped; any other value is passed to LocaleContextWrapper.wrap as the
        // language.
        Context ctx = !lang.equals("fella:sys_def") ? LocaleContextWrapper.wrap(base, lang) : base;
        super.attachBaseContext(ctx);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Resolving the layout
        setContentView(R.layout.generic_webview_activity);
        // Created early because a download can begin as soon as the first page loads, and
        // startDownload shows this dialog.
        progressDialog = new ProgressDialog(this);
        // Below API 23 the onPageCommitVisible callback is not delivered, and this static flag
        // makes onCreate install the height callback near the end, which gives the page another
        // way to reach showContent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LocaleContextWrapper.heightListenerEnabled = true;
        }
        // Resolved before the preferences are read; besides the URL it sets fromNotification from
        // the intent.
        startUrl = resolveStartUrl();
        //Loading preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Both counters are stored as strings; opening this screen resets them to "0".
        prefs.edit().putString("last_message_count", "0").apply();
        prefs.edit().putString("last_notification_count", "0").apply();
        // The preference is stored as a string, so a value that is not a number makes parseInt
        // throw here and onCreate fails.
        textZoom = Integer.parseInt(prefs.getString("textzoom", "100"));
        externalBrowser = prefs.getBoolean("external_browser", false);
        blockImages = prefs.getBoolean("block_load_images", false);
        locationEnabled = prefs.getBoolean("location_enabled", false);
        thoughtsFacts = prefs.getBoolean("thoughts_facts", false);
        minimalisticTheme = prefs.getBoolean("minimalistic_theme", false);
        audioBlock = prefs.getBoolean("audio_blk", false);
        //Loading Theme preference
        themePrefs = getSharedPreferences(getString(R.string.themekey), Context.MODE_PRIVATE);
        themeName = themePrefs.getString("zennevia.app.theme", "normal");

        secondaryTheme = themePrefs.getString("zennevia.app.theme2", "normal");
        texture = themePrefs.getInt("texture", 0);

        // A primary theme without a secondary one is reset to "normal" and saved, so later code
        // can assume that a non-normal themeName comes with a usable secondaryTheme.
        if (secondaryTheme.equals("normal") && !themeName.equals("normal")) {
            themePrefs.edit().putString("zennevia.app.theme", "normal").apply();
            themeName = themePrefs.getString("zennevia.app.theme", "normal");
        }
        //Loading the app bar
        onlyNav = prefs.getBoolean("onlyNav", false);
        bottomNavigation = prefs.getBoolean("bottom_navigation", false);
        if (g() != null) {
            g().a("Fella");
        }
        // The bar is themed only when both colors are set; the onlyNav clause is contained in the
        // first one and adds no case of its own.
        if ((!themeName.equals("normal") || (!themeName.equals("normal") && onlyNav)) && !secondaryTheme.equals("normal")) {
            // Texture 0 or anything above 6 falls through to the solid-color branch below.
            if (texture > 0 && texture < 7) {
                Drawable d = null;
                switch (texture) {
                    case 1:
                        d = getResources().getDrawable(R.drawable.paper);
                        break;
                    case 2:
                        d = getResources().getDrawable(R.drawable.fabric);
                        break;
                    case 3:
                        d = getResources().getDrawable(R.drawable.wall);
                        break;
                    case 4:
                        d = getResources().getDrawable(R.drawable.bricks);
                        break;
                    case 5:
                        d = getResources().getDrawable(R.drawable.noname);
                        break;
                    case 6:
                        d = getResources().getDrawable(R.drawable.iu);
                        break;
                }
                if (d != null) {
                    // MULTIPLY multiplies each channel of the texture by the theme color: a white
                    // texture pixel becomes exactly the theme color, for example #3366CC, and
                    // darker pixels get darker in proportion.
                    d.setColorFilter(Color.parseColor(themeName), PorterDuff.Mode.MULTIPLY);
                    g().a(d);
                }
            } else {
                g().a(new ColorDrawable(Color.parseColor(themeName)));
            }
            // Status and navigation bar colors can only be set from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.parseColor(secondaryTheme));
                getWindow().setNavigationBarColor(Color.parseColor(secondaryTheme));
            }
        }
        // Built once per activity; the result is re-injected into every page by injectCustomCss.
        cssCode = loadThemeCss(this, themeName, secondaryTheme, onlyNav, minimalisticTheme);


        //Resolving the webview
        webView = findViewById(R.id.genericWebview);
        // With only the navigation themed, the activity and WebView backgrounds take the theme
        // color, which is what shows behind and around a page that is still loading.
        if (!themeName.equals("normal") && onlyNav) {
            findViewById(R.id.genericActivity).setBackgroundColor(
                    Color.parseColor(themeName));
            webView.setBackgroundColor(Color.parseColor(themeName));
        }

        swipeRefresh = findViewById(R.id.genericSwipe);
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, so a bad
        // stored theme falls back to black spinner colors instead of crashing.
        if (!themeName.equals("normal")) {
            try {
                swipeRefresh.setColorSchemeColors(Color.parseColor(themeName));
            } catch (Exception e) {
                swipeRefresh.setColorSchemeColors(Color.parseColor("#000000"));
            }
        }


        // Pull-to-refresh reloads by loading the current URL again through reloadPage.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadPage();
            }
        });

        loadingText = findViewById(R.id.loadingTextView);
        loadingText.setVisibility(View.INVISIBLE);

        // JavaScript must stay enabled because the CSS injection, photo wrapping and video
        // handling all run as javascript: URLs.
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setTextZoom(textZoom);
        // With blockImages on, images are not fetched automatically.
        webView.getSettings().setLoadsImagesAutomatically(!blockImages);
        webView.setLayerType(CustomWebView.LAYER_TYPE_HARDWARE, null);
        // A fixed user agent string replaces the WebView's default for every request this view
        // makes.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // The listener only records the URL; the download itself waits for the storage permission
        // in requestStoragePermission and runs through downloadPendingFile.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                downloadUrl = url;
                requestStoragePermission();
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                // With audio blocking on, an .m4a URL containing "fbcdn" gets the bundled asset
                // "test" with the m4a MIME type instead of a network fetch;
                // getFileExtensionFromUrl ignores the query string, so ".../clip.m4a?x=1" still
                // matches.
                if (audioBlock && MimeTypeMap.getFileExtensionFromUrl(request.getUrl().toString()).equals("m4a") && request.getUrl().toString().contains("fbcdn")) {
                    try {
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("m4a");
                        return new WebResourceResponse(mimeType,
                                "UTF-8",
                                getResources().getAssets().open("test"));
                    } catch (IOException e) {
                        // If the asset cannot be opened, the request falls through to normal
                        // loading below.
                        e.printStackTrace();
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs only for the first finished page; index 1 means the start URL redirected or
                // navigated once before this page finished.
                if (firstPage) {
                    if (webView.copyBackForwardList().getCurrentIndex() == 1) {
                        launchedFromStart = true;
                    }
                    firstPage = false;
                }
                // onPageFinished is one of several places that end the loading state; showContent
                // can be called repeatedly.
                showContent();

                super.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // A full-size photo URL opens PhotoActivity, and the WebView stops and steps back
                // so it stays on the page the photo was opened from.
                if (url.contains("/photo/view_full_size/")) {
                    startActivity(new Intent(GenericWebViewActivity.this, PhotoActivity.class).putExtra("url", url));
                    webView.stopLoading();
                    webView.goBack();
                }
                // On post pages, image containers are wrapped into links on every resource load,
                // so images added later also become tappable.
                if (webView.getUrl() != null)
                    if (webView.getUrl().contains("/posts/")) {
                        wrapPhotoLinks();
                    }
                // Re-injects the CSS on every resource load, so content added after the first
                // paint is styled too.
                injectCustomCss();
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Shows the page as soon as its first frame is committed, which is usually before
                // onPageFinished.
                showContent();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Resets CustomWebView's lastContentHeight to 0 for the new page.
                webView.lastContentHeight = 0;
                if (thoughtsFacts) {
                    // The fact text stays on screen and the page stays hidden until showContent
                    // hides the text again.
                    String fact = "\"" + facts[random.nextInt(facts.length)] + "\"";
                    loadingText.setText(fact);
                    loadingText.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                }

                // Re-read on each navigation, so a theme changed elsewhere recolors the spinner
                // without recreating the activity.
                themeName = themePrefs.getString("zennevia.app.theme", "normal");
                if (!themeName.equals("normal")) {
                    try {
                        swipeRefresh.setColorSchemeColors(Color.parseColor(themeName));
                    } catch (Exception e) {
                        swipeRefresh.setColorSchemeColors(Color.parseColor("#000000"));
                    }
                }

                // Every page start turns the spinner on; showContent turns it off.
                swipeRefresh.setRefreshing(true);

                // The first page whose URL contains startUrl is shown at once, and the home-page
                // check below is armed again.
                if (firstLoad && url.contains(startUrl)) {
                    firstLoad = false;
                    showContent();
                    onThisDayPending = true;
                }

                // A home-page load while the check is armed is shown immediately, once.
                if (onThisDayPending & url.contains(FacebookFragment.homeUrl)) {
                    showContent();
                    onThisDayPending = false;
                }


                // Each /onthisday page start posts a runnable that reposts itself every 500 ms.
                // When the view is on some other URL, for example the home page after a redirect,
                // it reloads once and sets the flag; when the view is back on onThisDayUrl the
                // flag is cleared, so a later redirect gets one reload again.
                if (url.contains("/onthisday")){
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) {
                                if (webView.getUrl() != null) {
                                    if (!onThisDayUrl.equals(webView.getUrl())) {
                                        //Reload once when the page ended up on another URL
                                        if (!onThisDayRedirected) {
                                            reloadPage();
                                            onThisDayRedirected = true;
                                        }
                                    } else {
                                        // Inside this branch the URL equals onThisDayUrl, so the
                                        // contains check passes and the flag is cleared.
                                        if (webView.getUrl().contains(onThisDayUrl))
                                            onThisDayRedirected = false;
                                    }
                                }
                            }

                            handler.postDelayed(this, 500);
                        }
                    }, 500);
                }

                super.onPageStarted(view, url, favicon);
            }

            // Returning false lets the WebView load the URL itself; returning true means this
            // method dealt with it, whether it opened another activity or did nothing.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Handling Facebook Internal Pages

                boolean handled = true;

                try {
                    if (url.contains("fella_start://")) {
                        //If url is a photo link
                        String newUrl = url.replace("fella_start://", "");

                        startActivity(new Intent(GenericWebViewActivity.this, PhotoActivity.class).putExtra("url", newUrl));

                    } else {
                        if (url != null) {

                            // Removes redirect prefixes and tracking parameters before the host is
                            // checked.
                            url = unwrapLink(url);

                        }
                        // Hosts matched here stay inside this WebView. A URL without a host makes
                        // getHost return null; the NullPointerException is caught below with
                        // handled still true, so the link is dropped.
                        if (Uri.parse(url).getHost().endsWith("facebook.com") ||
                                Uri.parse(url).getHost().endsWith("*.facebook.com") ||
                                Uri.parse(url).getHost().endsWith("akamaihd.net") ||
                                Uri.parse(url).getHost().endsWith("newsroom.fb.com") ||
                                Uri.parse(url).getHost().endsWith("ad.doubleclick.net") ||
                                Uri.parse(url).getHost().endsWith("sync.liverail.com") ||
                                Uri.parse(url).getHost().endsWith("cdn.fbsbx.com") ||
                                Uri.parse(url).getHost().endsWith("lookaside.fbsbx.com")) {
                            handled = false;
                        } else if (url.contains("fbcdn.net")) {
                            // Image CDN links open in PhotoActivity; if the page before the
                            // current one is a photo.php?fbid page, the WebView goes back one
                            // step.
                            startActivity(new Intent(GenericWebViewActivity.this, PhotoActivity.class).putExtra("url", url));
                            //Discarding the /photo.php?fbid=... that it goes to, if it goes to it
                            WebBackForwardList history = webView.copyBackForwardList();
                            if (history.getCurrentIndex() > 0)
                                if (history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl().contains("/photo.php?fbid"))
                                    webView.goBack();
                        } else {
                            // All other hosts leave this view: the system browser when
                            // externalBrowser is set, otherwise the in-app externalWebView.
                            if (externalBrowser) {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(i);
                            } else {
                                Intent intent = new Intent(GenericWebViewActivity.this, externalWebView.class);
                                intent.putExtra("url", url);
                                startActivity(intent);
                            }
                        }

                    }
                } catch (NullPointerException e) {

                }


                // Stays true in every branch except the allowed-hosts branch, where the WebView
                // loads the URL itself.
                return handled;


            }

            String unwrapLink(String url) {
                return cleanUrl(url);
            }

            private String cleanUrl(String url) {
                url = url.replace("http://lm.facebook.com/l.php?u=", "");

                url = url.replace("https://m.facebook.com/l.php?u=", "");

                url = url.replace("http://0.facebook.com/l.php?u=", "");
                url = url.replace("https://lm.facebook.com/l.php?u=", "");
                // The regex removes everything from the first "&h=" to the end, including any
                // parameters that follow it.
                url = url.replaceAll("&h=.*", "");


                // The "?" is escaped because replaceAll takes a regex; the whole query from
                // ?acontext= onward is removed.
                url = url.replaceAll("\\?acontext=.*", "");
                // Only the literal "&SharedWith=" is removed; anything after it stays.
                url = url.replaceAll("&SharedWith=", "");
                return url;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            // Shared by the fullscreen container and the view it holds.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Captured once when the client is created; used to set and restore the system UI
            // flags.
            View decorView = getWindow().getDecorView();


            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {


                super.onShowCustomView(view, callback);

                // A second fullscreen request while one is showing is refused by answering its
                // callback at once.
                if (customView != null)
                    callback.onCustomViewHidden();

                else {

                    // The main layout is kept in a field so onHideCustomView can put it back as
                    // the content view.
                    mainLayout = findViewById(R.id.genericActivity);
                    mainLayout.setVisibility(View.GONE);

                    // Hides the status and navigation bars and lets the content take the whole
                    // screen.
                    int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // From API 19 sticky immersive mode keeps the bars hidden after the user
                        // swipes them in.
                        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

                    }

                    decorView.setSystemUiVisibility(uiOptions);

                    fullscreenContainer = new FrameLayout(getApplicationContext());
                    fullscreenContainer.setLayoutParams(layoutParams);
                    fullscreenContainer.setBackgroundResource(android.R.color.black);
                    view.setLayoutParams(layoutParams);


                    fullscreenContainer.addView(view);
                    customView = view;
                    customViewCallback = callback;

                    fullscreenContainer.setVisibility(View.VISIBLE);
                    // Keeps the screen on while the fullscreen view, typically a video, is
                    // showing.
                    customView.setKeepScreenOn(true);

                    // Replacing the content view takes the WebView's layout off screen until
                    // onHideCustomView restores it.
                    setContentView(fullscreenContainer);
                }
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                // Shows the bars again but keeps the stable layout flags.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                // Does nothing if no custom view is showing, so a hide without a matching show is
                // harmless.
                if (customView != null) {
                    customView.setVisibility(View.GONE);
                    fullscreenContainer.removeView(customView);
                    customView = null;
                    fullscreenContainer.setVisibility(View.GONE);
                    // Tells the WebView the fullscreen view is gone so it can restore its inline
                    // content.
                    customViewCallback.onCustomViewHidden();
                    mainLayout.setVisibility(View.VISIBLE);
                    setContentView(mainLayout);
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Always grant permission
                callback.invoke(origin, true, false);
            }

            // The openFileChooser overloads chain into the three-argument form, which hands only
            // the callback to openFilePicker; the accept type and capture hints are not passed on,
            // and the mimeType field decides the type.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, null);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg, acceptType, null);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFilePicker(uploadMsg, null, false);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    boolean allowMultiple = false;
                    // Multiple selection is requested only when the page's input allows multiple
                    // files.
                    if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        allowMultiple = true;
                    }
                    openFilePicker(null, filePathCallback, allowMultiple);
                    return true;
                }
                return false;
            }

        });
        // Installed only in the pre-API-23 case flagged in onCreate; the callback just calls
        // showContent.
        if (LocaleContextWrapper.heightListenerEnabled) {
            webView.setHeightCallback(new ActionCallback() {
                @Override
                public void onAction() {
                    showContent();
                }
            });
        }
        // The first navigation starts the onPageStarted and onPageFinished cycle described above.
        webView.loadUrl(startUrl);
    }

    /**
     * Ends the loading state begun in onPageStarted. Several callbacks call it for the same page,
     * so each step only sets state and can safely run again.
     */
    private void showContent() {

        swipeRefresh.setRefreshing(false);
        // The CSS is injected each time the content is shown, so a page shown early is already
        // styled.
        injectCustomCss();

        // Reads MainActivity's static thoughtsFacts rather than this activity's own field.
        if (MainActivity.thoughtsFacts) {
            loadingText.setVisibility(View.INVISIBLE);
        }

        webView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 reloads the current page when an activity started with that code returns
        // OK.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                reloadPage();
            }
        } else if (requestCode == this.requestCode) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Only one of the two callbacks is set at a time; the single-URI form gets
                    // data.getData().
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(data.getData());
                        filePathCallback = null;
                    } else if (filePathCallbacks != null) {
                        Uri[] returnUris = null;
                        try {
                            // A single pick arrives as the data string; a multiple pick arrives as
                            // ClipData, so picking three files gives an array of three URIs.
                            if (data.getDataString() != null) {
                                returnUris = new Uri[]{Uri.parse(data.getDataString())};
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                if (data.getClipData() != null) {
                                    returnUris = new Uri[data.getClipData().getItemCount()];
                                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                                        returnUris[i] = data.getClipData().getItemAt(i).getUri();
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                        filePathCallbacks.onReceiveValue(returnUris);
                        // Nulled after delivery so openFilePicker does not answer the same
                        // callback a second time.
                        filePathCallbacks = null;
                    }
                }
            } else {
                // On cancel or failure the pending callback gets null, which lets the page's file
                // input open a chooser again.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;

                } else if (filePathCallbacks != null) {
                    filePathCallbacks.onReceiveValue(null);
                    filePathCallbacks = null;
                }
            }
        }
    }

    /**
     * The extra "url" comes first, then the intent data, then the mobile home page as default.
     */
    private String resolveStartUrl() {
        String resolvedUrl;
        if (getIntent() != null) {
            if (getIntent().getStringExtra("url") != null) {
                // Only the exact string "1" marks a notification launch.
                if (getIntent().getStringExtra("isfromnotification") != null && getIntent().getStringExtra("isfromnotification").equals("1")) {
                    fromNotification = true;
                }
                return getIntent().getStringExtra("url");
            } else if (getIntent().getData() != null) {

                resolvedUrl = getIntent().getData().toString();
                if (getIntent().getData().toString().contains("https://www.facebook.com")) {
                    resolvedUrl = resolvedUrl.replace("https://www.facebook.com", "https://m.facebook.com");
                }
                if (getIntent().getData().toString().contains("https://facebook.com")) {
                    resolvedUrl = resolvedUrl.replace("https://facebook.com", "https://m.facebook.com");
                }
                return resolvedUrl;
            } else {
                return "https://m.facebook.com/";
            }

        } else {
            return "https://m.facebook.com/";
        }
    }

    private void requestStoragePermission() {
        // Permission request code 1 is matched in onRequestPermissionsResult; with the permission
        // already held, the download starts at once.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            downloadPendingFile();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, as in an interrupted request, is treated as a
                // denial and shows the toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadPendingFile();
                } else {
                    Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            }

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void downloadPendingFile() {
        // Uses whatever downloadUrl holds when permission is settled, which is the most recent URL
        // the download listener saw.
        startDownload(downloadUrl);
    }

    private void reloadPage() {
        // Loads the current URL again rather than calling reload; with no current URL nothing
        // happens.
        if (webView.getUrl() != null) {
            webView.loadUrl(webView.getUrl());
        }
    }

    private void wrapPhotoLinks() {
        webView.loadUrl("javascript:(function() {var img_containers=document.querySelectorAll('._i81');for(i=0;i<img_containers.length;i+=1){var img=img_containers[i].querySelector('img');var wrap=document.createElement(\"a\");var target=img_containers[i];wrap.href=img.src+'fella_start://';target.parentNode.replaceChild(wrap,target);wrap.appendChild(target)}})()");
    }

    private void injectCustomCss() {

        // extraCss comes from loadThemeCss; the two pages checked below get a plain header margin
        // instead.
        String headerCss = extraCss;

        if (webView.getUrl() != null) {
            if (webView.getUrl().contains("https://m.facebook.com/sharer.php")) {

                headerCss = "#header{margin-top:0px}";

            }
            if (webView.getUrl().contains("https://m.facebook.com/profile/intro/edit/")) {

                headerCss = "#header{margin-top:0px}";

            }

            // The CSS is placed inside a single-quoted JavaScript string, so a single quote in
            // cssCode or headerCss would end that string. Each call appends another style element,
            // repeats the photo-link wrapping, and starts a new 500 ms interval that clears
            // controlslist on every video element.
            webView.loadUrl("javascript:(function() {var css = '" + cssCode + headerCss + "',\n" +
                    "    head = document.head || document.getElementsByTagName('head')[0],\n" +
                    "    style = document.createElement('style');\n\n" +
                    "style.type = 'text/css';\n" +
                    "if (style.styleSheet){\n" +
                    "  style.styleSheet.cssText = css;\n" +
                    "} else {\n" +
                    "  style.appendChild(document.createTextNode(css));\n" +
                    "}\n\n" +
                    "head.appendChild(style);" +
                    "var img_containers=document.querySelectorAll('._i81');for(i=0;i<img_containers.length;i+=1){var img=img_containers[i].querySelector('img');var wrap=document.createElement(\"a\");var target=img_containers[i];wrap.href=img.src+'fella_start://';target.parentNode.replaceChild(wrap,target);wrap.appendChild(target)}" +
                    "var videoDownload = setInterval(function(){if (document.getElementsByTagName('video').length>0) {\n" +
                    "    for (i=0; i<document.getElementsByTagName('video').length; i++){\n" +
                    "        document.getElementsByTagName('video')[i].setAttribute('controlslist','');\n" +
                    "    }\n" +
                    "} }, 500);" +
                    "})()");
        }


    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history first; only with no history left does it leave the
        // activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // Set before finishing so onDestroy can tell a user exit apart from a system finish.
            exitRequested = true;
            super.onBackPressed();
            applyBackTransition();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button exits at once, ignoring WebView history, and marks the exit as
                // deliberate like back does.
                exitRequested = true;
                applyBackTransition();
                finish();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;

    }

    @Override
    protected void onDestroy() {
        // Only a real finish after a user exit from a notification-launched screen opens
        // MainActivity; a configuration change or system finish does not.
        if (isFinishing() && fromNotification && exitRequested) {
            startActivity(new Intent(this, MainActivity.class));
        }
        super.onDestroy();


    }


    // The theme's CSS, shared with the main screen's tabs; extraCss is set beside it
    static String loadThemeCss(Context context, String themeName, String secondaryTheme, boolean onlyNav, boolean minimalisticTheme) {
        // Builds the page CSS in stages: a base chosen by theme mode, color placeholders replaced,
        // a font import put in front, the border placeholder filled, then optional hiding rules
        // appended. It also sets extraCss as a side effect.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences themePrefs = context.getSharedPreferences(context.getString(R.string.themekey), Context.MODE_PRIVATE);
        String textColor, cssCode, lightShadeRgba = null;
        int fontFamily, borderStyle, accentColor = 0;
        boolean adsDisabled, textSelection, hidePeopleYouMayKnow, storiesDisabled, hideSuggestedGroups;
        // Stored as strings; "6" is the default and adds no font import; a value that is not a
        // number makes parseInt throw.
        fontFamily = Integer.parseInt(prefs.getString("fontfamily", "6"));
        // The default "5" maps to "none" in the border switch below.
        borderStyle = Integer.parseInt(prefs.getString("border", "5"));
        adsDisabled = prefs.getBoolean("ads_disabled", true);
        textSelection = prefs.getBoolean("text_selection", true);
        hidePeopleYouMayKnow = prefs.getBoolean("hide_people_you_may_know", true);
        storiesDisabled = prefs.getBoolean("stories_disable", false);
        hideSuggestedGroups = prefs.getBoolean("hide_suggested_groups", true);
        //Suggested groups are always hidden
        hideSuggestedGroups = true;
        try {
            // The accent is secondaryTheme darkened to 80 percent per channel: #3366CC gives 41,
            // 82, 163, which is #2952A3.
            int red = Math.round(Color.red(Color.parseColor(secondaryTheme)) * 0.8f);
            int blue = Math.round(Color.blue(Color.parseColor(secondaryTheme)) * 0.8f);
            int green = Math.round(Color.green(Color.parseColor(secondaryTheme)) * 0.8f);
            accentColor = Color.rgb(Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
            // The primary color at 40 percent opacity, e.g. #3366CC gives "rgba(51,102,204,0.4)".
            // A theme string that fails to parse skips the rest of the try, leaving accentColor 0
            // or lightShadeRgba null.
            lightShadeRgba = "rgba(" + Color.red(Color.parseColor(themeName)) + "," + Color.green(Color.parseColor(themeName)) + "," + Color.blue(Color.parseColor(themeName)) + ",0.4)";
        } catch (Exception e) {

        }

        // "normal" here means the theme's default text color, which differs per branch below.
        textColor = themePrefs.getString("text_color", "normal");

        // No theme, or only the navigation themed, gives a short inline stylesheet with just the
        // font and text-color placeholders.
        if (themeName.equals("normal") || onlyNav) {

            // With no chosen text color, colorreplace becomes an empty string.
            if (textColor.equals("normal"))
                textColor = "";
            cssCode = "body{fontreplace}._5-lx,._52jd,._52je,._5rgs,.sf.ios input,.touch ._56cz._56c_,.touch ._5whq,a,abbr,button,div,h1,h3,p,span,textarea{color:colorreplace!important}*{-webkit-tap-highlight-color:transparent;outline:0}.touch .mentions-shadow,.touch .mentions-measurer{color:transparent!important}";

        } else {
            // Themed pages load their base stylesheet from the assets "fella" or "material", one
            // line at a time with newlines kept.
            StringBuilder buf = new StringBuilder();
            InputStream cssStream;
            BufferedReader in = null;
            try {
                String cssFile;
                if (!minimalisticTheme)
                    cssFile = "fella";
                else
                    cssFile = "material";
                cssStream = context.getAssets().open(cssFile);

                in = new BufferedReader
                        (new InputStreamReader(cssStream));
                String line;

                while ((line = in.readLine()) != null) {
                    buf.append(line).append('\n');
                }

            } catch (IOException ignored) {
            } finally {
                try {

                    if (in != null)
                        in.close();
                } catch (IOException ignored) {
                }
            }
            if (!minimalisticTheme) {
                // In the "fella" stylesheet, hexreplace becomes the primary color and darkshade
                // the accent; masking with 0xFFFFFF drops the alpha byte, so 0xFF2952A3 is written
                // as "#2952A3".
                cssCode = String.valueOf(buf).replaceAll("hexreplace", themeName);
                cssCode = cssCode.replaceAll("darkshade", String.format("#%06X", 0xFFFFFF & accentColor));
                // The "fella" style defaults the text color to white.
                if (textColor.equals("normal"))
                    textColor = "#ffffff";

                cssCode += "body{fontreplace}._5-lx,._52jd,._52je,._5rgs,.sf.ios input,.touch ._56cz._56c_,.touch ._5whq,a,abbr,button,div,h1,h3,p,span,textarea{color:colorreplace!important}*{-webkit-tap-highlight-color:transparent;outline:0}";

            } else {
                cssCode = String.valueOf(buf).replaceAll("hexreplace", themeName);
                // The "material" stylesheet uses the translucent primary color instead of the
                // darkened accent and appends only the font placeholder.
                cssCode = cssCode.replaceAll("lightshade", lightShadeRgba);
                cssCode = cssCode + "body{fontreplace}";
            }
        }

        // Applied in every branch; in the "material" branch it has an effect only if the asset
        // itself contains colorreplace.
        cssCode = cssCode.replaceAll("colorreplace", textColor);
        // Makes videos fit their boxes without cropping.
        cssCode += "video{object-fit:contain!important}";

        // Pulls the header up by 47px and removes some borders; injectCustomCss swaps this out on
        // pages that need the header in place.
        extraCss = "#header{margin-top:-47px;border:none!important}._129_>:first-child{border-top:0 solid transparent;border-top-width:0;border-top-style:none;border-top-color:transparent}._129-{border-top:none}._59e9._55wr._4g33._400s{display:none!important}";
        String font = "";
        // Values 1 to 19 other than 6 load a web font; 6 and any unlisted value leave the page
        // font alone.
        switch (fontFamily) {
            case 1:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Roboto\");" +
                        "body{font-family: \"Roboto\", sans-serif!important;}";
                break;
            case 2:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Lato\");" +
                        "body{font-family: \"Lato\", sans-serif!important;}";
                break;
            case 3:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Slabo+27px\");" +
                        "body{font-family: \"Slabo 27px\", serif!important;}";
                break;
            case 4:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Inconsolata\");" +
                        "body{font-family: \"Inconsolata\", monospace!important;}";
                break;
            case 5:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Open+Sans\");" +
                        "body{font-family: \"Open Sans\", sans-serif!important;}";
                break;
            case 6:
                font = "";
                break;
            case 7:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Bitter\");" +
                        "body{font-family: \"Bitter\", serif!important;}";
                break;
            case 8:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Oxygen\");" +
                        "body{font-family: \"Oxygen\", sans-serif!important;}";
                break;
            case 9:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Raleway\");" +
                        "body{font-family: \"Raleway\", sans-serif!important;}";
                break;
            case 10:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Ubuntu\");" +
                        "body{font-family: \"Ubuntu\", sans-serif!important;}";
                break;
            case 11:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Alegreya\");" +
                        "body{font-family: \"Alegreya\", serif!important;}";
                break;
            case 12:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Indie+Flower\");" +
                        "body{font-family: \"Indie Flower\", cursive!important;}";
                break;
            case 13:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Dancing+Script\");" +
                        "body{font-family: \"Dancing Script\", cursive!important;}";
                break;
            case 14:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Gloria+Hallelujah\");" +
                        "body{font-family: \"Gloria Hallelujah\", cursive!important;}";
                break;
            case 15:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Lobster\");" +
                        "body{font-family: \"Lobster\", cursive!important;}";
                break;
            case 16:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Pacifico\");" +
                        "body{font-family: \"Pacifico\", cursive!important;}";
                break;
            case 17:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Shadows+Into+Light\");" +
                        "body{font-family: \"Shadows Into Light\", cursive!important;}";
                break;
            case 18:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Autour+One\");" +
                        "body{font-family: \"Autour One\", cursive!important;}";
                break;
            case 19:
                font = "@import url(\"https://fonts.googleapis.com/css?family=Poiret+One\");" +
                        "body{font-family: \"Poiret One\", cursive!important;}";
                break;
        }
        // The font goes in front because CSS only honors @import rules that come before all other
        // rules in a stylesheet.
        cssCode = font + cssCode;

        String border = "";
        // Values outside 1 to 5 leave the border style as an empty string.
        switch (borderStyle) {
            case 1:
                border = "dotted";
                break;
            case 2:
                border = "dashed";
                break;
            case 3:
                border = "solid";
                break;
            case 4:
                border = "groove";
                break;
            case 5:
                border = "none";
                break;
        }

        // Fills the border-style placeholder, which only the asset stylesheets can contain.
        cssCode = cssCode.replaceAll("borderreplace", border);

        // Hides sponsored articles, matched by their data attributes.
        if (adsDisabled)
            cssCode += "article[data-store*=is_sponsored],article[data-xt*=sponsor],article[data-store*=sponsor]{display:none!important;}";


        if (hidePeopleYouMayKnow)
            cssCode += "article._d2r{display:none!important;}";

        if (hideSuggestedGroups)
            cssCode += "article[data-ft*=ei]{display:none!important;}";

        // This article rule is added whatever the preferences say.
        cssCode += "article._55wo._5rgr._5gh8._35au{display:none!important;}";

        // Text selection mode hides a._5msj and allows selecting text in ._5rgr.
        if (textSelection)
            cssCode += "a._5msj{display:none!important;}._5rgr{-webkit-user-select:initial!important;}";

        // Hides the stories tray when stories are disabled.
        if (storiesDisabled)
            cssCode += "#MStoriesTray{display:none!important;}";
        return cssCode;
    }

    @SuppressLint("NewApi")
    protected void openFilePicker(ValueCallback<Uri> filePathCallback, ValueCallback<Uri[]> filePathCallbacks, boolean allowMultiple) {
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;

        if (this.filePathCallbacks != null) {
            this.filePathCallbacks.onReceiveValue(null);
        }
        this.filePathCallbacks = filePathCallbacks;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // CATEGORY_OPENABLE limits the chooser to items that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);


        //Multiple selection is only requested on SDK 18 and above
        if (allowMultiple) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
        }
        intent.setType(mimeType);
        // The result comes back to onActivityResult with the requestCode field.
        startActivityForResult(Intent.createChooser(intent, "Choose a file"), requestCode);
    }


    /**
     * Receives progress from DownloadService on the Handler passed in startDownload, so the dialog
     * and snackbar are touched on that handler's thread.
     */
    private class DownloadReceiver extends ResultReceiver {
        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Other result codes are ignored; the progress value 1000 marks completion, and any
            // other value only updates the dialog message.
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                int progress = resultData.getInt("progress"); //get the progress
                String progressText = resultData.getString("progresstext");
                if (progressText != null) {
                    progressDialog.setMessage(progressText);
                }
                if (progress == 1000) {
                    progressDialog.dismiss();
                    // The finished file is handed to the media scanner so other apps can see it;
                    // the scan result arrives later in onScanCompleted.
                    final String absPath = resultData.getString("abspath");
                    MediaScannerConnection.scanFile(getApplicationContext(),
                            new String[]{absPath}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.i("ExternalStorage", "Scanned " + path + ":");
                                    // The Open action reads this field when it is clicked, so a
                                    // click before the scan finishes opens with a null URI.
                                    downloadedUri = uri;
                                    Log.i("ExternalStorage", "-> uri=" + uri);

                                }
                            });

                    // The snackbar is attached to the first child of the content frame, which is
                    // the current content view.
                    Snackbar snackbar = Snackbar.make(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), "Downloaded", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Open", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    downloadedUri));
                        }
                    });
                    snackbar.show();
                }
            }
        }
    }


    @SuppressLint("StaticFieldLeak")
    private void startDownload(String url) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("url", url);
        // The receiver is bound to a Handler created on the calling thread, which is where
        // DownloadReceiver's callbacks will run.
        intent.putExtra("receiver", new DownloadReceiver(new Handler()));
        startService(intent);
        // The dialog cannot be dismissed by the user; it closes when DownloadReceiver sees
        // progress 1000.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Fetching...");
        progressDialog.show();

    }

}
