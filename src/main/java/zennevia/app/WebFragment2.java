/*
 * Builds a screen around one WebView that browses m.facebook.com pages. It restyles those pages
 * with injected CSS and scripts and routes outside links to other screens. The view-creation
 * method a(LayoutInflater, ...) configures the WebView and installs three handlers: a
 * WebViewClient that injects code as resources load, blocks m4a audio when asked and redirects
 * non-site URLs; a WebChromeClient for fullscreen video and file choosers; and a download
 * listener. File choosers park their callback in uploadCallback or uploadCallbackArray, and the
 * result handler a(int, int, Intent) completes and clears it for request code 3. Downloads pass a
 * storage-permission check (request code 1) before reaching DownloadService, which reports back
 * through DownloadResultReceiver. showPage is the shared end point that stops the spinner and
 * reveals the WebView.
 */
package zennevia.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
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

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WebFragment2 extends android.support.v4.a.h {
    /**
     * Resolves to MainActivity's simple class name, so log entries from here share that tag.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Static, so each view creation overwrites it and the last created WebView is the one every
     * method here acts on.
     */
    static CustomWebView webView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * cameraImagePath holds the "file:" path of the last photo file made for the chooser;
     * themeColor is re-read at each page start; downloadUrl holds the URL waiting on the storage
     * permission.
     */
    private String cameraImagePath, themeColor, downloadUrl;
    /**
     * firstPageLoad and searchPagePending let onPageStarted reveal the page early only on the
     * first starts on the search URL; redirectingToSearch records that a non-search URL was seen,
     * so arriving on the exact search URL triggers one redirect.
     */
    private boolean firstPageLoad = true, searchPagePending = true, redirectingToSearch = false;
    /**
     * Compared by exact string equality in onLoadResource; the slash-terminated form loaded there
     * does not equal it, which keeps the redirect from repeating.
     */
    private String searchUrl = "https://m.facebook.com/search/top";
    /**
     * Set by the media scan callback and read by the Snackbar's Open action; null until a scan has
     * finished.
     */
    private Uri downloadUri;
    ProgressDialog progressDialog;
    TextView loadingText;
    /**
     * Single-URI callback stored by the openFileChooser overloads and completed in the
     * pre-Lollipop branch of the result handler.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * Multi-URI callback from onShowFileChooser; only one is kept, so a new request first
     * completes the old one with null.
     */
    private ValueCallback<Uri[]> uploadCallbackArray;
    /**
     * Non-null while a fullscreen view is shown; onShowCustomView uses it to refuse a second view,
     * and onHideCustomView uses it to know there is something to tear down.
     */
    private View customView;
    private FrameLayout fullscreenContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Saved by onShowCustomView so onHideCustomView can reinstate it as the content view; hiding
     * therefore depends on showing having run first.
     */
    private DrawerLayout drawerLayout;
    /**
     * Opened in view creation and read again at each page start, so a theme change is picked up on
     * the next navigation.
     */
    private SharedPreferences prefs;


    /**
     * Handles results: request code 1 with RESULT_OK reloads the current page, and request code 3
     * with RESULT_OK completes the pending file-chooser callback. Any other result, including a
     * cancelled chooser, leaves the callbacks untouched.
     */
    @Override
    public void a(int requestCode, int resultCode, Intent intent) {
        super.a(requestCode, resultCode, intent);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
            reload();
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (uploadCallbackArray == null) return;
                Uri[] uris = null;
                // A null intent is treated as a camera capture. For example, the temp file made in
                // onShowFileChooser is returned as a one-element array holding "file:" plus its
                // absolute path.
                if (intent == null) {
                    if (cameraImagePath != null) {
                        uris = new Uri[]{Uri.parse(cameraImagePath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        uris = new Uri[]{Uri.parse(dataString)};
                    }
                }
                // uris is null when neither source produced a value; null still completes the
                // callback, and clearing the field lets the next chooser start fresh.
                uploadCallbackArray.onReceiveValue(uris);
                uploadCallbackArray = null;
            } else {
                if (uploadCallback == null) return;

                // resultCode is already RESULT_OK in this branch, so only a null intent yields a
                // null result.
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();

                uploadCallback.onReceiveValue(result);
                uploadCallback = null;
            }
        }
    }

    /**
     * Inflates R.layout.fragment, applies the stored theme and MainActivity's settings to the
     * swipe layout and WebView, installs the download listener, WebViewClient and WebChromeClient,
     * and returns the inflated view.
     */
    @Override
    public View a(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment, container, false);

        // One dialog per created view, shared by startDownloadService and DownloadResultReceiver.
        progressDialog = new ProgressDialog(f());

            swipeRefresh = view.findViewById(R.id.swipe);
            prefs = f().getSharedPreferences(a(R.string.themekey), Context.MODE_PRIVATE);
            // "normal" means no custom colour. Any other value goes to Color.parseColor, and a
            // value it rejects falls back to "#000000" for the spinner.
            themeColor = prefs.getString("zennevia.app.theme", "normal");
            if (!themeColor.equals("normal")) {
                try{
                swipeRefresh.setColorSchemeColors(Color.parseColor(themeColor));
                } catch (Exception ex) {
                    swipeRefresh.setColorSchemeColors(Color.parseColor("#000000"));
                }
            }

            // Pull-to-refresh loads the current URL again; showPage stops the spinner later.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reload();
                }
            });

            loadingText = view.findViewById(R.id.loadingTextView);
            // Stays hidden until onPageStarted shows a quote, which happens only when
            // MainActivity.thoughtsFacts is on.
            loadingText.setVisibility(View.INVISIBLE);

            webView = view.findViewById(R.id.webView);
            // Backgrounds are coloured only when MainActivity's theme is not "normal" and
            // MainActivity.onlyNav is false; the colour itself comes from this fragment's stored
            // themeColor.
            if (!MainActivity.themeColor.equals("normal")) {
                if (!MainActivity.onlyNav) {
                    RelativeLayout root = view.findViewById(R.id.root_frag);
                    root.setBackgroundColor(Color.parseColor(themeColor));
                    webView.setBackgroundColor(Color.parseColor(themeColor));
                }
            }
            webView.getSettings().setGeolocationEnabled(MainActivity.locationEnabled);
            webView.getSettings().setBlockNetworkImage(false);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setTextZoom(MainActivity.textZoom);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // Automatic image loading follows MainActivity.blockLoadImages, while network images
            // stay unblocked by the setting above.
            webView.getSettings().setLoadsImagesAutomatically(!MainActivity.blockLoadImages);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

            // A fixed user-agent string replaces the default only from KitKat on; older versions
            // keep the default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
            }

            // When LocaleContextWrapper.heightListenerEnabled is set, the callback registered
            // through setHeightCallback calls showPage, adding a reveal path beside page-finished
            // and commit-visible.
            if (LocaleContextWrapper.heightListenerEnabled) {
                webView.setHeightCallback(new ActionCallback() {
                    @Override
                    public void onAction() {
                        showPage();
                    }
                });
            }

        // The URL is parked in downloadUrl because the download may continue later from the
        // permission result, which does not receive these arguments.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                WebFragment2.this.downloadUrl = url;

                requestStoragePermission();

            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                // With MainActivity.audioBlock on, any request whose URL extension is m4a and that
                // contains "fbcdn" gets the bundled asset "test" under the m4a MIME type instead
                // of the network response. If the asset cannot be opened, the request falls
                // through to normal loading.
                if (MainActivity.audioBlock) {
                    if (MimeTypeMap.getFileExtensionFromUrl(request.getUrl().toString()).equals("m4a") && request.getUrl().toString().contains("fbcdn")) {
                        try {
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("m4a");
                            return new WebResourceResponse(mimeType, "UTF-8", WebFragment2.this.g().getAssets().open("test"));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // showPage may already have run from onPageStarted or onPageCommitVisible; it can
                // run several times for one page.
                showPage();
                super.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // Runs for each loaded resource, so the injected styles and link wrapping also
                // reach content that arrives after the page has finished.
                injectCss();
                Log.d("url", webView.getUrl() + "a");
                if (webView.getUrl() != null) {
                    if (!webView.getUrl().equals(searchUrl)) {
                        redirectingToSearch = true;
                    }
                    if (redirectingToSearch && webView.getUrl().equals("https://m.facebook.com/search/top")) {
                        webView.stopLoading();
                        webView.loadUrl("https://m.facebook.com/search/top/");
                        redirectingToSearch = false;
                    }
                }
                // A full-size photo resource is handed to a(...) with a PhotoActivity intent, and
                // the WebView stops and steps back so it stays on the previous page.
                if(url.contains("/photo/view_full_size/")) {
                    a(new Intent(f(), PhotoActivity.class).putExtra("url", url));
                    webView.stopLoading();
                    webView.goBack();
                }

                disableVideoControls();

                // Only URLs containing "/posts/" get this extra wrapping pass; injectCss already
                // wraps images on every load.
                if (webView.getUrl() != null && webView.getUrl().contains("/posts/"))
                    wrapImageLinks();

                super.onLoadResource(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                showPage();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webView.lastContentHeight = 0;

                // With MainActivity.thoughtsFacts on, a random entry of MainActivity.facts is
                // shown in quotes and the WebView is hidden until showPage swaps them back.
                if (MainActivity.thoughtsFacts) {
                    String quote = "\"" + MainActivity.facts[MainActivity.random.nextInt(MainActivity.facts.length)] + "\"";
                    loadingText.setText(quote);
                    loadingText.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                }

                // Same "normal" and fallback rules as in view creation, re-applied so a theme
                // changed elsewhere shows on the next navigation.
                themeColor = prefs.getString("zennevia.app.theme", "normal");
                if (!themeColor.equals("normal")) {
                    try{
                        swipeRefresh.setColorSchemeColors(Color.parseColor(themeColor));
                    } catch (Exception ex) {
                        swipeRefresh.setColorSchemeColors(Color.parseColor("#000000"));
                    }
                }

                // Keeps spinning until showPage runs.
                swipeRefresh.setRefreshing(true);

                // Trace with both flags initially true: the first start on a search URL clears
                // firstPageLoad and calls showPage while searchPagePending stays true. The next
                // block then calls showPage again and clears it. After that, neither block fires
                // for search URLs. Both tests use contains, so longer variants of the search URL
                // also count.
                if (firstPageLoad && url.contains("https://m.facebook.com/search/top")) {
                    firstPageLoad = false;
                    showPage();
                    searchPagePending = true;
                }
                if (searchPagePending & url.contains("https://m.facebook.com/search/top")) {
                    showPage();
                    searchPagePending = false;
                }



                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView not to load the URL itself. It stays true for
                // every route that opens another screen and after a NullPointerException, and
                // becomes false only for the listed hosts.
                boolean handled = true;
                try {
                    if (url.contains("fella_start://")) {
                        url = url.replace("fella_start://", "");
                        Log.d("url", url);
                        a(new Intent(f(), PhotoActivity.class).putExtra("url", url));
                    } else {
                        if (url != null) {
                            url = rewriteUrl(url);
                        }

                        // A URL without a host gives a null host, so isHostInDomain throws
                        // NullPointerException; the catch below swallows it and the URL is not
                        // loaded.
                        String host = Uri.parse(url).getHost();
                        // URLs on these hosts and their subdomains load in this WebView; every
                        // other URL takes one of the branches below.
                        if (isHostInDomain(host, "facebook.com") || isHostInDomain(host, "*.facebook.com") || isHostInDomain(host, "akamaihd.net") || isHostInDomain(host, "ad.doubleclick.net") || isHostInDomain(host, "sync.liverail.com") || isHostInDomain(host, "cdn.fbsbx.com") || isHostInDomain(host, "lookaside.fbsbx.com")) {
                            handled = false;
                        } else if (url.contains("fbcdn.net")) {
                            a(new Intent(f(), PhotoActivity.class).putExtra("url", url));
                            f().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            WebBackForwardList history = webView.copyBackForwardList();
                            if (history.getCurrentIndex() > 0) {
                                if (history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl().contains("/photo.php?fbid")) {
                                    webView.goBack();
                                }
                            }
                        } else if (!MainActivity.externalBrowser) {
                            Intent intent = new Intent(f(), externalWebView.class);
                            intent.putExtra("url", url);
                            a(intent);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            a(intent);
                        }
                    }
                } catch (NullPointerException e) {

                }

                return handled;
            }

            // The one rewrite applied to every URL without the marker, before the host checks.
            String rewriteUrl(String url) {
                return stripRedirectParams(url);
            }

            private String stripRedirectParams(String url) {
                String res = url.replace("http://lm.facebook.com/l.php?u=", "");
                res = res.replace("https://m.facebook.com/l.php?u=", "");
                res = res.replace("http://0.facebook.com/l.php?u=", "");
                res = res.replace("https://lm.facebook.com/l.php?u=", "");
                res = res.replaceAll("&h=.*", "");
                res = res.replaceAll("\\?acontext=.*", "");
                res = res.replaceAll("&SharedWith=", "");
                return res;
            }

            // Matches the domain itself or any subdomain: "web.facebook.com" matches
            // "facebook.com", but "notfacebook.com" does not, since the dot is required.
            private boolean isHostInDomain(String host, String domain) {
                return host.equals(domain) || host.endsWith("." + domain);
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            // One LayoutParams instance is applied to both the fullscreen container and the custom
            // view.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );

            // Taken once, when this client is built during view creation, and reused for both
            // entering and leaving fullscreen.
            View decorView = f().getWindow().getDecorView();

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                drawerLayout = f().findViewById(R.id.drawer_layout);
                drawerLayout.setVisibility(View.GONE);

                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                // Immersive sticky mode exists only from KitKat, so older versions get only the
                // other flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                decorView.setSystemUiVisibility(uiOptions);

                fullscreenContainer = new FrameLayout(f());
                fullscreenContainer.setLayoutParams(layoutParams);
                fullscreenContainer.setBackgroundResource(android.R.color.black);
                view.setLayoutParams(layoutParams);
                fullscreenContainer.addView(view);
                customView = view;
                customViewCallback = callback;
                fullscreenContainer.setVisibility(View.VISIBLE);
                customView.setKeepScreenOn(true);
                // drawerLayout stays detached from the window until onHideCustomView sets it back
                // as content.
                f().setContentView(fullscreenContainer);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();

                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(uiOptions);

                if (customView != null) {
                    customView.setVisibility(View.GONE);
                    fullscreenContainer.removeView(customView);
                    customView = null;
                    fullscreenContainer.setVisibility(View.GONE);
                    customViewCallback.onCustomViewHidden();
                    drawerLayout.setVisibility(View.VISIBLE);
                    f().setContentView(drawerLayout);
                }
            }

            // Each openFileChooser overload stores uploadMsg in uploadCallback and starts an
            // any-type ACTION_GET_CONTENT chooser with request code 3, the code the result handler
            // uses to complete uploadCallback.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                uploadCallback = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                f().startActivityForResult(Intent.createChooser(i, "File Chooser"), 3);
            }

            // Raw-typed overload; acceptType is ignored, so every file type is offered.
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                uploadCallback = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                f().startActivityForResult(Intent.createChooser(i, "File Browser"), 3);
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                uploadCallback = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                f().startActivityForResult(Intent.createChooser(i, "File Chooser"), 3);

            }

            @Override
            public boolean onShowFileChooser( WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A pending callback, for instance from a cancelled chooser whose result never
                // reached it, is completed with null before being replaced.
                if (uploadCallbackArray != null) {
                    uploadCallbackArray.onReceiveValue(null);
                }
                uploadCallbackArray = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity( f().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", cameraImagePath);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e(TAG, "Image file creation failed", ex);
                    }
                    // If file creation failed, the camera option is dropped rather than offered
                    // without an output file. Otherwise the "file:"-prefixed path is what the
                    // result handler returns when no intent comes back.
                    if (photoFile != null) {
                        cameraImagePath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                // The content picker is the main target, and the camera intent, if any, is listed
                // as an extra initial option; an empty array leaves just the picker.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                a(chooserIntent, 3);

                return true;
            }
        });

        return view;
    }

    /**
     * Stops the refresh spinner, re-injects CSS, hides the loading quote when facts are on and
     * shows the WebView. It is called from several callbacks and may run more than once per page.
     */
    private void showPage() {
        swipeRefresh.setRefreshing(false);
        injectCss();

        if (MainActivity.thoughtsFacts) {
            loadingText.setVisibility(View.INVISIBLE);
        }
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void a(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                } else {
                    Toast.makeText(f(),
                            R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
            }
        }

        super.a(requestCode, permissions, grantResults);
    }

    /**
     * Downloads at once when WRITE_EXTERNAL_STORAGE is already held. Otherwise it asks with
     * request code 1, and the download continues from the permission result handler.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(f(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(f(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            startDownload();
        }
    }

    /**
     * Reads downloadUrl as last set by the download listener, so a second download started before
     * the permission answer replaces the first URL.
     */
    private void startDownload() {
        startDownloadService(downloadUrl);
    }

    private File createImageFile() throws IOException {
        // Example: names look like img_yyyyMMdd_HHmmss_ plus a unique part from createTempFile and
        // ".jpg", so two photos in the same second still get distinct files. An IOException, such
        // as an unwritable Pictures directory, propagates to onShowFileChooser.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * Used by pull-to-refresh and by result code 1.
     */
    private void reload() {
        webView.loadUrl(webView.getUrl());
    }

    private void injectCss() {
        String extraCss = "";

        // cssHeader is left out on URLs containing "/composer/mbasic", and also while the URL is
        // still null.
        if (webView.getUrl() != null) {
            if (!webView.getUrl().contains("/composer/mbasic")) {
                extraCss = MainActivity.cssHeader;
            }
        }

        // A javascript: URL runs the script inside the currently loaded page instead of navigating
        // away.
        webView.loadUrl("javascript:(function() {" + "var css = '" + MainActivity.css + "._55wr.acr.apm.abb{display:none!important;}._7nyb { visibility: hidden;}._7ny9 { visibility: hidden;}" + extraCss + "',\n" +
                "    head = document.head || document.getElementsByTagName('head')[0],\n" +
                "    style = document.createElement('style');\n" +
                "\n" +
                "style.type = 'text/css';\n" +
                "if (style.styleSheet){\n" +
                "  style.styleSheet.cssText = css;\n" +
                "} else {\n" +
                "  style.appendChild(document.createTextNode(css));\n" +
                "}\n" +
                "head.appendChild(style);" +
                "var img_containers=document.querySelectorAll('._i81');" +
                "for(i=0;i<img_containers.length;i+=1){" +
                "var img=img_containers[i].querySelector('img');" +
                "var wrap=document.createElement(\"a\");" +
                "var target=img_containers[i];" +
                "wrap.href=img.src+'fella_start://';" +
                "target.parentNode.replaceChild(wrap,target);" +
                "wrap.appendChild(target)" +
                "}})()");
    }

    /**
     * The script polls every 500 ms and sets an empty controlslist attribute on every video it
     * finds, so videos added later are covered too; each call starts its own timer.
     */
    private void disableVideoControls() {
        //add controlslist attribute to every video detected when available (every half a second)
        webView.loadUrl("javascript:(function() {" +
                "var videoDownload = setInterval(function(){" +
                "if (document.getElementsByTagName('video').length>0) {\n" +
                "    for (i=0; i<document.getElementsByTagName('video').length; i++){\n" +
                "        document.getElementsByTagName('video')[i].setAttribute('controlslist','');\n" +
                "    }\n" +
                "} }, 500);})()");
    }

    /**
     * The same wrapping script as at the end of injectCss, run on its own for "/posts/" pages.
     */
    private void wrapImageLinks() {
        webView.loadUrl("javascript:(function() {" +
                "var img_containers=document.querySelectorAll('._i81');" +
                "for(i=0;i<img_containers.length;i+=1){" +
                "var img=img_containers[i].querySelector('img');" +
                "var wrap=document.createElement(\"a\");" +
                "var target=img_containers[i];" +
                "wrap.href=img.src+'fella_start://';" +
                "target.parentNode.replaceChild(wrap,target);" +
                "wrap.appendChild(target)" +
                "}})()");
    }

    @SuppressLint("StaticFieldLeak")
    private void startDownloadService(String url) {
        Intent intent = new Intent(f(), DownloadService.class);
        intent.putExtra("url", url);
        // new Handler() binds to the calling thread's looper, so the receiver's callbacks run on
        // that thread.
        intent.putExtra("receiver", new DownloadResultReceiver(new Handler()));
        f().startService(intent);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Fetching...");
        progressDialog.show();
    }

    /**
     * Receives progress from DownloadService and drives the dialog and the completion Snackbar.
     */
    private class DownloadResultReceiver extends ResultReceiver {
        public DownloadResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Only UPDATE_PROGRESS results are handled, and other codes are ignored; each update
            // may replace the dialog text with "progresstext".
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                int progress = resultData.getInt("progress");
                String progressText = resultData.getString("progresstext");
                if (progressText != null) {
                    progressDialog.setMessage(progressText);
                }
                // A value of 1000 marks completion: the dialog closes, the file at "abspath" is
                // scanned into the media store and a Snackbar offers to open it.
                if (progress == 1000) {
                    progressDialog.dismiss();

                    String abspath = resultData.getString("abspath");

                    MediaScannerConnection.scanFile(f(), new String[] { abspath},
                            null, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String abspath, Uri uri) {
                                    Log.i("ExternalStorage", "Scanned " + abspath + ":");
                                    // Set when the scan completes, which may be after the Snackbar
                                    // is already showing.
                                    downloadUri = uri;
                                    Log.i("ExternalStorage", "-> uri=" + uri);
                                }
                            });

                    Snackbar snackbar = Snackbar
                            .make(WebFragment2.this.m(), "Downloaded", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Open", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Uses downloadUri as it is at tap time, which is still null if the
                            // scan callback has not yet run.
                            a(new Intent(Intent.ACTION_VIEW, downloadUri));
                        }
                    });
                    snackbar.show();
                }
            }
        }
    }
}
