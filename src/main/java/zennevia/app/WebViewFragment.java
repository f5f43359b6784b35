/*
 * Shows a mobile site in one shared WebView and handles link routing, page styling, file
 * downloads, file uploads and fullscreen video around it. Each load runs through the
 * WebViewClient: onPageStarted shows a spinner and can hide the view behind a random quote, and
 * showPage later reveals the view and injects CSS and scripts. URLs on the listed hosts load in
 * place, while any other URL is sent to PhotoActivity, externalWebView or an outside browser. A
 * download checks storage permission under request code 1 and then starts DownloadService, whose
 * DownloadReceiver drives a progress dialog. File pickers use request code 3, and the result
 * handler passes the pick back through whichever upload callback is stored.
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
import android.support.v4.a.h;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WebViewFragment extends h {
    /**
     * The tag is MainActivity's simple name, so log lines from here appear under that class's tag.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * This field is static, so it is reachable without an instance, and each new view that is
     * built replaces it.
     */
    static CustomWebView webView;
    ProgressDialog progressDialog;
    TextView loadingText;
    private View customView;
    private String downloadUrl;
    /**
     * Set by the openFileChooser overloads; the result handler uses it only below Lollipop and
     * sets it back to null once used.
     */
    private ValueCallback<Uri> fileUploadCallback;
    /**
     * Set by onShowFileChooser; the result handler uses it on Lollipop and later and sets it back
     * to null once used.
     */
    private ValueCallback<Uri[]> fileUploadCallbacks;
    /**
     * Holds a "file:"-prefixed path to the camera temp file, so Uri.parse turns it into a file URI
     * when the picker returns no intent.
     */
    private String cameraImagePath;
    /**
     * Filled in later by the media-scan callback and read when "Open" is tapped, so it holds
     * whatever the latest finished scan stored.
     */
    private Uri savedMediaUri;
    private DrawerLayout drawerLayout;
    private FrameLayout fullscreenContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private SwipeRefreshLayout swipeRefresh;
    private String themeColor;
    private SharedPreferences sharedPrefs;
    /**
     * friendsFirstLoad and friendsPending work together so that only the first friends-page load
     * is revealed as soon as it starts.
     */
    private boolean friendsFirstLoad = true;
    private boolean friendsPending = true;

    @Override
    public void a(int requestCode, int resultCode, Intent intent) {
        super.a(requestCode, resultCode, intent);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                reloadPage();
            }
        }

        // Any other code, and any result that is not OK, returns here before either upload
        // callback is touched.
        if (requestCode != 3 || resultCode != Activity.RESULT_OK) {
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (null == fileUploadCallbacks) return;
            Uri[] result = null;
            // A null intent is taken to mean a camera capture, which wrote its image to the
            // EXTRA_OUTPUT file whose path was saved in cameraImagePath.
            if (intent == null) {
                if (cameraImagePath != null) {
                    result = new Uri[]{Uri.parse(cameraImagePath)};
                }
            } else {
                String dataString = intent.getDataString();
                if (dataString != null) {
                    result = new Uri[]{Uri.parse(dataString)};
                }
            }
            // A null result is also passed on, so the pending page request still gets an answer.
            // Clearing the field lets the next chooser start fresh.
            fileUploadCallbacks.onReceiveValue(result);
            fileUploadCallbacks = null;
        } else {
            if (null == fileUploadCallback) return;
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();

            fileUploadCallback.onReceiveValue(result);
            fileUploadCallback = null;
        }
    }



    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment, container, false);
        ////////////// PROGRESS BAR AND SWIPE TO REFRESH INITIALIZATION
        progressDialog = new ProgressDialog(f());
        swipeRefresh = v.findViewById(R.id.swipe);

        // The theme is a colour string stored under "zennevia.app.theme"; "normal" means no tint.
        // A value that Color.parseColor rejects, such as "abc", falls back to black.
        sharedPrefs = f().getSharedPreferences(a(R.string.themekey), Context.MODE_PRIVATE);
        themeColor = sharedPrefs.getString("zennevia.app.theme", "normal");
        if (!themeColor.equals("normal")) {
            try {
                swipeRefresh.setColorSchemeColors(Color.parseColor(themeColor));
            } catch (Exception e) {
                swipeRefresh.setColorSchemeColors(Color.parseColor("#000000"));
            }
        }

        //PULL DOWN TO RELOAD THE CURRENT PAGE
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadPage();
            }
        });

        //JUST A LOADING TEXT
        loadingText = v.findViewById(R.id.loadingTextView);
        loadingText.setVisibility(View.INVISIBLE);

        ////////////// WEB VIEW INITIALIZATION
        webView = v.findViewById(R.id.webView);

        // The background is tinted only when MainActivity's theme is not "normal" and onlyNav is
        // off. The colour comes from the preference value read above.
        if (!MainActivity.themeColor.equals("normal") && !MainActivity.onlyNav) {
            RelativeLayout root = v.findViewById(R.id.root_frag);
            root.setBackgroundColor(Color.parseColor(themeColor));
            webView.setBackgroundColor(Color.parseColor(themeColor));
        }

        // These MainActivity static flags are read once, while the view is built, so a later
        // change takes effect only when the view is built again.
        webView.getSettings().setGeolocationEnabled(MainActivity.locationEnabled);

        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setTextZoom(MainActivity.textZoom);
        // Images load automatically unless MainActivity.blockLoadImages is set.
        webView.getSettings().setLoadsImagesAutomatically(!MainActivity.blockLoadImages);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, a fixed user-agent string replaces the default one; older versions
            // keep the default.
            webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like" +
                    " Gecko) Chrome/41.0.2228.0 Safari/537.36");
        }

        //Download service for web files
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // The URL is kept in a field because the permission request answers later and
                // startDownload reads it then. A second download started before that answer
                // overwrites it.
                downloadUrl = url;
                requestStoragePermission();
            }
        });


        //////////////WEBVIEW NAVIGATION
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public android.webkit.WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
                // When audioBlock is on, an m4a request whose URL contains "fbcdn" is answered
                // with the "test" asset stream under the m4a MIME type. If the asset cannot be
                // opened, the request loads normally.
                if (MainActivity.audioBlock) {
                    String ext = MimeTypeMap.getFileExtensionFromUrl(request.getUrl().toString());
                    if (ext.equals("m4a")) {
                        if (request.getUrl().toString().contains("fbcdn")) {
                            try {
                                MimeTypeMap mime = MimeTypeMap.getSingleton();
                                String mimeType = mime.getMimeTypeFromExtension("m4a");
                                InputStream inputStream = g().getAssets().open("test");
                                return new android.webkit.WebResourceResponse(mimeType, "UTF-8", inputStream);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Both onPageFinished and onPageCommitVisible call showPage, so the page appears
                // at whichever event comes first. Each call injects the stylesheet again.
                showPage();
                super.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, final String url) {
                // While swipeRefresh.b() is true or the height listener is enabled, the scripts
                // are injected again on every resource load.
                if (swipeRefresh.b() || LocaleContextWrapper.heightListenerEnabled) {
                    injectPageScripts();
                }
                // A full-size photo URL opens in PhotoActivity. The WebView then stops loading and
                // goes back, so it stays on the previous page.
                if (url.contains("/photo/view_full_size/")) {
                    a(new Intent(f(), PhotoActivity.class).putExtra("url", url));
                    webView.stopLoading();
                    webView.goBack();
                }
                // On post pages, photo containers are wrapped in links again on each resource
                // load, so photos added after the page loads also get wrapped.
                if (webView.getUrl()!=null && webView.getUrl().contains("/posts/")){
                    wrapPhotoLinks();
                }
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

                        //Loads a random thought/fact while page is loading
                        if (MainActivity.thoughtsFacts) {
                            // Picks a random entry from MainActivity.facts and wraps it in quotes.
                            // The WebView stays hidden until showPage runs.
                            String quote = "\"" + MainActivity.facts[MainActivity.random.nextInt(MainActivity.facts.length)] + "\"";
                            loadingText.setText(quote);
                            loadingText.setVisibility(View.VISIBLE);
                            webView.setVisibility(View.INVISIBLE);
                        }
                        //loading theme color on swipe refresh layout
                        themeColor = sharedPrefs.getString("zennevia.app.theme", "normal");
                        if (!themeColor.equals("normal")) {
                            try {
                                swipeRefresh.setColorSchemeColors(Color.parseColor(themeColor));
                            } catch (Exception e) {
                                swipeRefresh.setColorSchemeColors(Color.parseColor("#000000"));
                            }
                        }

                        //refreshing start
                        swipeRefresh.setRefreshing(true);

                        //show the friends page right away when it starts loading
                        if (friendsFirstLoad) {
                            if (url.contains("https://m.facebook.com/friends")) {
                                friendsFirstLoad = false;
                                showPage();
                                friendsPending = true;
                            }
                        }
                        if (friendsPending & url.contains("https://m.facebook.com/friends")) {
                            showPage();
                            friendsPending = false;
                        }
                        super.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView wv, String url) {
                        try {
                            if (url.contains("fella_start://")) {
                                String photoUrl = url.replace("fella_start://", "");
                                Log.d("url", photoUrl);
                                a(new Intent(f(), PhotoActivity.class).putExtra("url", photoUrl));
                            } else {

                                //strip facebook redirect wrappers
                                if (url != null) {
                                    url = cleanUrl(url);
                                }

                                //open external urls in a webview or the external browser
                                String host = Uri.parse(url).getHost();
                                // Returning false lets the WebView load URLs on these hosts
                                // itself. Every other URL is handed elsewhere, and true stops the
                                // WebView from loading it.
                                if (isHostOrSubdomain(host, "facebook.com") || isHostOrSubdomain(host, "*.facebook.com") ||
                                        isHostOrSubdomain(host, "akamaihd.net") || isHostOrSubdomain(host, "ad.doubleclick.net") ||
                                        isHostOrSubdomain(host, "sync.liverail.com") || isHostOrSubdomain(host, "cdn.fbsbx.com")
                                        || isHostOrSubdomain(host, "lookaside.fbsbx.com")) {
                                    return false;
                                } else {
                                    // A URL containing "fbcdn.net" opens in PhotoActivity with a
                                    // slide transition. If the previous history entry is a
                                    // "/photo.php?fbid" page, the WebView also goes back to it.
                                    if (url.contains("fbcdn.net")) {
                                        a(new Intent(f(), PhotoActivity.class).putExtra("url", url));
                                        f().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                        WebBackForwardList history = webView.copyBackForwardList();
                                        if (history.getCurrentIndex() > 0 && history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl().contains("/photo.php?fbid")) {
                                            webView.goBack();
                                        }
                                    } else {
                                        // MainActivity.externalBrowser chooses between the in-app
                                        // externalWebView activity and an ACTION_VIEW intent for
                                        // the outside browser.
                                        if (!MainActivity.externalBrowser) {
                                            Intent intent = new Intent(f(), externalWebView.class);
                                            intent.putExtra("url", url);
                                            a(intent);
                                        } else { //open links in external browser
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            a(intent);
                                        }
                                    }
                                    return true;
                                }
                            }
                        } catch (NullPointerException e) {

                        }
                        // Reached after the marker branch or after a NullPointerException is
                        // caught, for example from a URL with no host. Returning true means the
                        // WebView does not load the URL.
                        return true;
                    }

                    String cleanUrl(String url) {
                        return stripRedirects(url);
                    }

                    private String stripRedirects(String url) {
                        url = url.replace("http://lm.facebook.com/l.php?u=", "");
                        url = url.replace("https://m.facebook.com/l.php?u=", "");
                        url = url.replace("http://0.facebook.com/l.php?u=", "");
                        url = url.replace("https://lm.facebook.com/l.php?u=", "");
                        url = url.replaceAll("&h=.*", "");
                        url = url.replaceAll("\\?acontext=.*", "");
                        url = url.replaceAll("&SharedWith=", "");

                        return url;
                    }
                });

        ////////////// FULL-SCREEN VIDEOS
        webView.setWebChromeClient(new WebChromeClient() {

            // One set of layout params is shared by the fullscreen container and the video view.
            // The decor view is captured when this chrome client is created.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            View decorView = f().getWindow().getDecorView();

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // Only one custom view is shown at a time. A second request is turned down at once
                // by calling its own callback.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                // The drawer is kept in a field and the activity's content is swapped for a black
                // container, so onHideCustomView can put the drawer back as the content view.
                drawerLayout = f().findViewById(R.id.drawer_layout);
                drawerLayout.setVisibility(View.GONE);

                // These flags hide the status bar and the navigation bar. On KitKat and later,
                // immersive-sticky lets the bars return briefly on a swipe and then hide again.
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                decorView.setSystemUiVisibility(uiOptions);

                fullscreenContainer = new FrameLayout(f());
                fullscreenContainer.setLayoutParams(layoutParams);
                fullscreenContainer.setBackgroundResource(android.R.color.black);
                view.setLayoutParams(layoutParams);
                fullscreenContainer.addView(view);
                customView = view;
                customViewCallback = callback;
                fullscreenContainer.setVisibility(View.VISIBLE);

                // The screen stays on while the video view is attached; hiding the video removes
                // the view.
                customView.setKeepScreenOn(true);

                f().setContentView(fullscreenContainer);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                // Only the layout-stable flag is kept, which brings the system bars back. This
                // runs even when no custom view is showing.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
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

            //Needed to get file chooser working
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                fileUploadCallback = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                f().startActivityForResult(Intent.createChooser(intent, "File Chooser"), 3);
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                fileUploadCallback = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                f().startActivityForResult(Intent.createChooser(intent, "File Browser"), 3);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                fileUploadCallback = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                f().startActivityForResult(Intent.createChooser(intent, "File Chooser"), 3);

            }

            @Override
            @SuppressLint("NewApi")
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, WebChromeClient.FileChooserParams fileChooserParams) {
                // A request still waiting is answered with null before it is replaced, so it does
                // not stay open.
                if (fileUploadCallbacks != null) {
                    fileUploadCallbacks.onReceiveValue(null);
                }
                fileUploadCallbacks = filePath;

                // The camera option is added only if some activity can handle the capture intent
                // and the temp file can be created; otherwise it is dropped.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(f().getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", cameraImagePath);
                    } catch (IOException ex) {
                        Log.e(TAG, "Image file creation failed", ex);
                    }
                    if (photoFile != null) {
                        // EXTRA_OUTPUT makes the camera write into the temp file. The saved
                        // "file:" path is what the result handler returns when no intent comes
                        // back.
                        cameraImagePath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");

                // The content picker is the main intent and the camera, when present, is an extra
                // option. With no camera the array is empty.
                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                a(chooserIntent, 3);

                // Returning true tells the WebView that this client handles the request and will
                // later call filePath.
                return true;
            }
        });
        //////////////NIGHT MODE AND RESIZE MEDIA
        if (LocaleContextWrapper.heightListenerEnabled) {
            // When the height listener is enabled, CustomWebView's height callback reveals the
            // page through showPage.
            webView.setHeightCallback(new ActionCallback() {
                @Override
                public void onAction() {
                    showPage();
                }
            });
        }
        return v;
    }

    /**
     * Example: host "a.b.com" with domain "b.com" matches through the dot rule, while "xb.com"
     * does not, because the suffix must start with a dot. A null host throws a
     * NullPointerException.
     */
    private static boolean isHostOrSubdomain(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Stops the spinner, injects the scripts, hides the quote and shows the WebView. It can run
     * several times during one load.
     */
    private void showPage() {
        swipeRefresh.setRefreshing(false);
        injectPageScripts();
        if (MainActivity.thoughtsFacts) {
            loadingText.setVisibility(View.INVISIBLE);
        }
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void a(int requestCode,
                  String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                } else {

                    Toast.makeText(f(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
        super.a(requestCode, permissions, grantResults);
    }

    private void requestStoragePermission() {
        // If the permission is already granted, the download starts at once. Otherwise the answer
        // comes back under code 1.
        int permissionCheck = ContextCompat.checkSelfPermission(f(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(f(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            startDownload();
        }
    }

    private void startDownload() {
        startDownloadService(downloadUrl);
    }

    //create a temp image file named after the current date
    private File createImageFile() throws IOException {
        // The name is "img_" followed by the yyyyMMdd_HHmmss time and "_". createTempFile adds a
        // unique part and ".jpg" and puts the file in the public Pictures folder.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    //////////////FUNCTIONS
    private void reloadPage() {
        // Reloads by loading the current URL again.
        webView.loadUrl(webView.getUrl());
    }

    @Override
    public void s() {
        // clear and destroy the webview
        webView.clearHistory();
        webView.removeAllViews();
        webView.destroy();
        super.s();
    }

    @Override
    public void o() {
        super.o();
        webView.onResume();
        // resumeTimers resumes JavaScript timers for every WebView in the process, not just this
        // one. p() calls onPause but does not pause the timers.
        webView.resumeTimers();
    }

    @Override
    public void p() {
        super.p();
        webView.onPause();
    }

    /**
     * For each "._i81" container, inserts a link around it whose href is the image src plus the
     * marker, so a tap reaches the marker branch in shouldOverrideUrlLoading. A container with no
     * img stops the script at img.src.
     */
    private void wrapPhotoLinks() {
        String javascript = "javascript:(function() {" +
                "var img_containers=document.querySelectorAll('._i81');" +
                "for(i=0;i<img_containers.length;i+=1){" +
                "var img=img_containers[i].querySelector('img');" +
                "var wrap=document.createElement(\"a\");" +
                "var target=img_containers[i];" +
                "wrap.href=img.src+'fella_start://';" +
                "target.parentNode.replaceChild(wrap,target);" +
                "wrap.appendChild(target)}" +
                "})()";

        webView.loadUrl(javascript);
    }

    //inject the theme css, wrap photos in links and clear the video controls list
    private void injectPageScripts() {
        // The CSS from MainActivity.css and cssHeader goes inside a single-quoted JS string, so a
        // quote or line break in it would end that string. Each call adds another style element
        // and starts another 500 ms interval that clears controlslist on every video.
        String javascript = "javascript:(function() {" +
                "var css = '" + MainActivity.css + MainActivity.cssHeader + "',\n" +
                "    head = document.head || document.getElementsByTagName('head')[0],\n" +
                "    style = document.createElement('style');\n" +
                "\n" +
                "style.type = 'text/css';\n" +
                "if (style.styleSheet){\n" +
                "  style.styleSheet.cssText = css;\n" +
                "} else {\n" +
                "  style.appendChild(document.createTextNode(css));\n" +
                "}\n" +
                "\n" +
                "head.appendChild(style);" +
                "var img_containers=document.querySelectorAll('._i81');" +
                "for(i=0;i<img_containers.length;i+=1){" +
                    "var img=img_containers[i].querySelector('img');" +
                    "var wrap=document.createElement(\"a\");" +
                    "var target=img_containers[i];" +
                    "wrap.href=img.src+'fella_start://';" +
                    "target.parentNode.replaceChild(wrap,target);" +
                    "wrap.appendChild(target)" +
                "}" +

                "var videoDownload = setInterval(function(){" +
                    "if (document.getElementsByTagName('video').length>0) {\n" +
                    "    for (i=0; i<document.getElementsByTagName('video').length; i++){\n" +
                    "        document.getElementsByTagName('video')[i].setAttribute('controlslist','');\n" +
                    "    }\n" +
                    "}" +
                    " }, 500);" +
                "})()";

        webView.loadUrl(javascript);
    }

///////////////DOWNLOAD SERVICE

    @SuppressLint("StaticFieldLeak")
    private void startDownloadService(String url) {
        // The URL and a DownloadReceiver go to DownloadService. The Handler is tied to the calling
        // thread, so results are handled there. The dialog cannot be cancelled and is dismissed
        // only when progress reaches 1000.
        Intent intent = new Intent(f(), DownloadService.class);
        intent.putExtra("url", url);
        intent.putExtra("receiver", new DownloadReceiver(new Handler()));
        f().startService(intent);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Fetching...");
        progressDialog.show();
    }

    /**
     * Only UPDATE_PROGRESS results are handled: each one can change the dialog text, and a
     * progress of 1000 ends the download flow. Any other result code is ignored.
     */
    private class DownloadReceiver extends ResultReceiver {
        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                int progress = resultData.getInt("progress"); //get the progress
                String progressText = resultData.getString("progresstext");
                if (progressText != null) {
                    progressDialog.setMessage(progressText);
                }
                if (progress == 1000) {
                    progressDialog.dismiss();
                    final String absPath = resultData.getString("abspath");
                    // The scan runs asynchronously and stores the file's content URI in
                    // savedMediaUri when it finishes.
                    MediaScannerConnection.scanFile(f(),
                            new String[]{absPath}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.i("ExternalStorage", "Scanned " + path + ":");
                                    savedMediaUri = uri;
                                    Log.i("ExternalStorage", "-> uri=" + uri);
                                }
                            });
                    // The Snackbar is anchored to m() and offers an "Open" action for the
                    // downloaded file.
                    Snackbar snackbar = Snackbar.make(m(), "Downloaded", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Open", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // savedMediaUri is read when the button is tapped, not when the
                            // Snackbar is shown.
                            a(new Intent(Intent.ACTION_VIEW, savedMediaUri));
                        }
                    });
                    snackbar.show();
                }
            }
        }
    }
}
