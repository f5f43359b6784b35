/*
 * Builds and configures one static CustomWebView for the mobile Facebook site, then adds behaviour
 * through a WebViewClient, a WebChromeClient and a download listener. A page start shows a loading
 * state; finishLoading ends it and injects CSS and JavaScript, and it is reached from page finish,
 * first draw or the height callback. Each link click is either loaded in place or handed to
 * PhotoActivity, externalWebView or an ACTION_VIEW intent. File uploads start a chooser with
 * request code 3, which a(int, int, Intent) resolves. Downloads first pass a storage-permission
 * check with request code 1, then DownloadService reports to DownloadReceiver. Fields such as
 * downloadUrl, cameraPhotoPath and the upload callbacks carry state between these separate calls.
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

public class WebFragment extends android.support.v4.a.h {
    /**
     * Static, so every instance and any outside reader of WebFragment.webView sees the view most
     * recently inflated by a(LayoutInflater, ViewGroup, Bundle).
     */
    static CustomWebView webView;
    private static final String TAG = MainActivity.class.getSimpleName();
    TextView loadingText;
    ProgressDialog progressDialog;
    private SwipeRefreshLayout refreshLayout;
    private SharedPreferences prefs;
    /**
     * Either "normal" or a color string for Color.parseColor; it is read again from prefs on every
     * page start, so preference changes apply on the next navigation.
     */
    private String theme;
    /**
     * Set by the download listener and read later by downloadPendingUrl, possibly only after the
     * permission prompt has been answered.
     */
    private String downloadUrl;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Single-URI upload callback stored by the openFileChooser overloads; it is cleared to null
     * once a value has been delivered.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Multi-URI upload callback from onShowFileChooser; it is cleared after delivery so a later
     * chooser does not resolve a stale callback.
     */
    private ValueCallback<Uri[]> uploadMessageArray;
    /**
     * Holds "file:" plus the absolute path of the temp image made for the camera; used as the
     * upload result when the returned Intent is null.
     */
    private String cameraPhotoPath;
    /**
     * Non-null exactly while a fullscreen custom view is shown; onShowCustomView and
     * onHideCustomView both branch on it.
     */
    private View customView;
    private FrameLayout fullscreenContainer;
    private DrawerLayout drawer;
    private Uri downloadedUri;
    /**
     * Raised by the polling loop while the URL contains "/onthisday" and lowered after the one
     * reload it triggers.
     */
    private boolean reloadOnThisDay;
    /**
     * URL the polling loop last acted on, compared with webView.getUrl() to detect leaving the "On
     * this day" page.
     */
    private String currentUrl = "https://m.facebook.com/onthisday";
    /**
     * Together with notificationReloadPending, this decides how the first notifications page start
     * ends the loading state (see onPageStarted).
     */
    private boolean firstNotificationLoad = true;
    private boolean notificationReloadPending = true;

    /**
     * Code 1 with RESULT_OK reloads the page; code 3 with RESULT_OK delivers the chosen file to
     * whichever upload callback is pending for this API level.
     */
    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                reloadPage();
            }
        }
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Uri[] results = null;
                    if (uploadMessageArray == null) {
                        return;
                    }
                    // A null Intent means the camera wrote to EXTRA_OUTPUT, so the stored path is
                    // used, e.g. results = [Uri.parse("file:/…/img_…jpg")]; otherwise the picked
                    // item's data string is used.
                    if (data == null) {
                        if (cameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(cameraPhotoPath)};
                        }
                    } else {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                    // Passing null tells the page nothing was chosen; clearing the field
                    // afterwards keeps onShowFileChooser from cancelling an already answered
                    // callback.
                    uploadMessageArray.onReceiveValue(results);
                    uploadMessageArray = null;
                } else {
                    // Pre-Lollipop path: the single-URI callback receives data.getData(), or null
                    // when no Intent came back.
                    if (uploadMessage == null) return;
                    Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
                    uploadMessage.onReceiveValue(result);
                    uploadMessage = null;
                }
            }
        }
    }

    /**
     * Inflates the layout, applies theme colors, configures the WebView settings and clients, and
     * returns the root view.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment, container, false);
        progressDialog = new ProgressDialog(f());
        refreshLayout = view.findViewById(R.id.swipe);
        prefs = f().getSharedPreferences(a(R.string.themekey), Context.MODE_PRIVATE);
        theme = prefs.getString("zennevia.app.theme", "normal");
        // A valid string such as "#3b5998" colors the refresh spinner; an unparseable one makes
        // Color.parseColor throw, and the catch falls back to black.
        if (!theme.equals("normal")) {
            try {
                refreshLayout.setColorSchemeColors(Color.parseColor(theme));
            } catch (Exception e) {
                refreshLayout.setColorSchemeColors(Color.parseColor("#000000"));
            }
        }
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                WebFragment.this.reloadPage();
            }
        });
        loadingText = view.findViewById(R.id.loadingTextView);
        loadingText.setVisibility(View.INVISIBLE);
        webView = view.findViewById(R.id.webView);

        // Backgrounds are tinted only when MainActivity.themeColor is not "normal" and onlyNav is
        // false; the color itself comes from this fragment's theme preference.
        if (!MainActivity.themeColor.equals("normal") && !MainActivity.onlyNav) {
            RelativeLayout root = view.findViewById(R.id.root_frag);
            root.setBackgroundColor(Color.parseColor(theme));
            webView.setBackgroundColor(Color.parseColor(theme));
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
        // Images load unless MainActivity.blockLoadImages is set; network images themselves are
        // never blocked by the line above.
        webView.getSettings().setLoadsImagesAutomatically(!MainActivity.blockLoadImages);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // On KitKat and later, a desktop Chrome user agent string replaces the WebView default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
        }
        // The URL is kept in a field because the download may have to wait for the permission
        // callback before it can start.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                downloadUrl = url;
                checkPermissionAndDownload();
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // With audioBlock on, any .m4a request whose URL contains "fbcdn" is answered from the
            // bundled asset "test" with the m4a MIME type; if the asset cannot be opened, the
            // request goes to the network as usual.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                String extension = MimeTypeMap.getFileExtensionFromUrl(request.getUrl().toString());
                if (MainActivity.audioBlock && extension.equals("m4a") && request.getUrl().toString().contains("fbcdn")) {
                    try {
                        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                        String mimeType = mimeTypeMap.getMimeTypeFromExtension("m4a");
                        return new WebResourceResponse(mimeType, "UTF-8", g().getAssets().open("test"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                finishLoading();
                super.onPageFinished(view, url);
            }


            @Override
            public void onLoadResource(WebView view, String url) {
                injectScripts();
                if (url.contains("/photo/view_full_size/")) {
                    Intent photo = new Intent(f(), PhotoActivity.class).putExtra("url", url);
                    a(photo);
                    webView.stopLoading();
                    webView.goBack();
                }

                if (webView.getUrl() != null && webView.getUrl().contains("/posts/")) {
                    wrapPhotoLinks();
                }

                super.onLoadResource(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                finishLoading();
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webView.lastContentHeight = 0;
                if (MainActivity.thoughtsFacts) {
                    String quote = "\"" + MainActivity.facts[MainActivity.random.nextInt(MainActivity.facts.length)] + "\"";
                    loadingText.setText(quote);
                    loadingText.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                }
                theme = prefs.getString("zennevia.app.theme", "normal");
                if (!theme.equals("normal")) {
                    try {
                        refreshLayout.setColorSchemeColors(Color.parseColor(theme));
                    } catch (Exception e) {
                        refreshLayout.setColorSchemeColors(Color.parseColor("#000000"));
                    }
                }
                refreshLayout.setRefreshing(true);
                // On the first start of a notifications URL both blocks run: the first clears
                // firstNotificationLoad and raises the pending flag, and the second clears it
                // again. finishLoading therefore runs twice, and later notification loads keep the
                // spinner until a finish event.
                if (firstNotificationLoad && url.contains("https://m.facebook.com/notifications")) {
                    firstNotificationLoad = false;
                    finishLoading();
                    notificationReloadPending = true;
                }
                if (notificationReloadPending & url.contains("https://m.facebook.com/notifications")) {
                    finishLoading();
                    notificationReloadPending = false;
                }

                // Each page start launches its own loop that reposts itself every 500 ms. Example:
                // on /onthisday the flag is raised; when the URL changes to /home.php, currentUrl
                // differs, so the page reloads once and the flag drops.
                currentUrl = url;
                // Polls the current URL and reloads once after leaving the "On this day" page
                final Handler handler = new Handler();
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null && webView.getUrl() != null) {
                            if (webView.getUrl().contains("/onthisday")) {
                                reloadOnThisDay = true;
                            }
                            if (reloadOnThisDay && !currentUrl.equals(webView.getUrl())) {
                                currentUrl = webView.getUrl();
                                reloadPage();
                                reloadOnThisDay = false;
                            }
                        }
                        handler.postDelayed(this, 500);

                    }

                };
                handler.postDelayed(r, 500);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = true;
                try {
                    if (url.contains("fella_start://")) {
                        String photoUrl = url.replace("fella_start://", "");
                        Log.d("url", photoUrl);
                        Intent photo = new Intent(f(), PhotoActivity.class).putExtra("url", photoUrl);
                        a(photo);
                    } else {
                        if (url != null) {
                            url = unwrapRedirect(url);
                        }
                        String host = Uri.parse(url).getHost();
                        // hostMatches accepts the domain or any subdomain, so "m.facebook.com"
                        // passes through the "facebook.com" entry.
                        if (hostMatches(host, "facebook.com") ||
                                hostMatches(host, "*.facebook.com") ||
                                hostMatches(host, "akamaihd.net") ||
                                hostMatches(host, "ad.doubleclick.net") ||
                                hostMatches(host, "sync.liverail.com") ||
                                hostMatches(host, "cdn.fbsbx.com") ||
                                hostMatches(host, "lookaside.fbsbx.com")) {
                            result = false;
                        } else if (url.contains("fbcdn.net")) {
                            Intent photo = new Intent(f(), PhotoActivity.class).putExtra("url", url);
                            a(photo);
                            f().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            WebBackForwardList history = webView.copyBackForwardList();
                            if (history.getCurrentIndex() > 0 && history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl().contains("/photo.php?fbid")) {
                                webView.goBack();
                            }
                        } else if (!MainActivity.externalBrowser) {
                            Intent i = new Intent(f(), externalWebView.class);
                            i.putExtra("url", url);
                            a(i);
                        } else {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            a(i);
                        }
                    }
                } catch (NullPointerException ignored) {
                }
                return result;

            }

            String unwrapRedirect(String url) {
                return stripRedirectParams(url);
            }

            private String stripRedirectParams(String url) {
                return url.replace("http://lm.facebook.com/l.php?u=", "")
                        .replace("https://m.facebook.com/l.php?u=", "")
                        .replace("http://0.facebook.com/l.php?u=", "")
                        .replace("https://lm.facebook.com/l.php?u=", "")
                        .replaceAll("&h=.*", "")
                        .replaceAll("\\?acontext=.*", "")
                        .replaceAll("&SharedWith=", "");
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {

            // One WRAP_CONTENT params object is shared by the fullscreen container and the custom
            // view.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The decor view is captured once, when the client is built, and reused for both
            // setting and clearing the system UI flags.
            View decorView = f().getWindow().getDecorView();

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                if (customView != null) {
                    callback.onCustomViewHidden();
                } else {
                    drawer = f().findViewById(R.id.drawer_layout);
                    int uiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    drawer.setVisibility(View.GONE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        uiVisibility += View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    decorView.setSystemUiVisibility(uiVisibility);
                    fullscreenContainer = new FrameLayout(f());
                    fullscreenContainer.setLayoutParams(layoutParams);
                    fullscreenContainer.setBackgroundResource(android.R.color.black);
                    view.setLayoutParams(layoutParams);
                    fullscreenContainer.addView(view);
                    customView = view;
                    customViewCallback = callback;
                    fullscreenContainer.setVisibility(View.VISIBLE);
                    customView.setKeepScreenOn(true);
                    f().setContentView(fullscreenContainer);
                }
            }

            @Override
            public void onHideCustomView() {

                super.onHideCustomView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                if (customView != null) {
                    customView.setVisibility(View.GONE);
                    fullscreenContainer.removeView(customView);
                    customView = null;
                    fullscreenContainer.setVisibility(View.GONE);
                    customViewCallback.onCustomViewHidden();
                    drawer.setVisibility(View.VISIBLE);
                    f().setContentView(drawer);

                }
            }

            // These three overloads carry no @Override. Each stores the single-URI callback and
            // opens an any-type chooser with request code 3, whose result a(int, int, Intent)
            // delivers on pre-Lollipop devices.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                WebFragment.this.uploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                f().startActivityForResult(Intent.createChooser(i, "File Chooser"), 3);
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                WebFragment.this.uploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                f().startActivityForResult(Intent.createChooser(i, "File Browser"), 3);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                WebFragment.this.uploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                f().startActivityForResult(Intent.createChooser(i, "File Chooser"), 3);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (uploadMessageArray != null) {
                    uploadMessageArray.onReceiveValue(null);
                }
                uploadMessageArray = filePathCallback;
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(f().getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e(TAG, "Image file creation failed", ex);
                    }
                    if (photoFile != null) {
                        // Stored with a "file:" prefix so Uri.parse in a(int, int, Intent) yields
                        // a file URI for the captured image.
                        cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        // Without a target file the camera option is dropped, and the chooser
                        // offers only the content picker via an empty initial-intents array.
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

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                a(chooserIntent, 3);
                return true;
            }

        });

        // When heightListenerEnabled is set, the callback registered here also ends the loading
        // state.
        if (LocaleContextWrapper.heightListenerEnabled){
            webView.setHeightCallback(new ActionCallback() {
                @Override
                public void onAction() {
                    finishLoading();
                }
            });
        }

        return view;
    }

    /**
     * An exact match or a dot-separated suffix: "m.facebook.com" matches "facebook.com" but
     * "notfacebook.com" does not. A null host throws, which the caller catches.
     */
    private static boolean hostMatches(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Called from several events per page, so it must tolerate repeats; each call injects the
     * scripts again.
     */
    private void finishLoading(){
        refreshLayout.setRefreshing(false);
        injectScripts();
        if (MainActivity.thoughtsFacts) loadingText.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Code 1 starts the pending download when the first grant is positive. A denial or an empty
     * result array, as when the prompt is cancelled, shows a toast instead.
     */
    @Override
    public void a(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadPendingUrl();
                } else {
                    Toast.makeText(f(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
            }
        }
        super.a(requestCode, permissions, grantResults);
    }

    /**
     * Without write permission the download is only requested here and resumes from a(int,
     * String[], int[]) under request code 1.
     */
    private void checkPermissionAndDownload() {
        if (ContextCompat.checkSelfPermission(f(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(f(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        else
            downloadPendingUrl();
    }

    private void downloadPendingUrl() {
        downloadFile(downloadUrl);
    }

    /**
     * Produces a name like "img_<yyyyMMdd_HHmmss>_<digits>.jpg" in the public Pictures directory.
     * createTempFile supplies the digits, which keeps names unique within the same second, and it
     * throws IOException when the file cannot be created.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return imageFile;
    }

    /**
     * Reloads by loading the current URL again; both the swipe gesture and the "On this day" poll
     * use this.
     */
    private void reloadPage() {
        webView.loadUrl(webView.getUrl());
    }


    private void wrapPhotoLinks(){
        webView.loadUrl("javascript:(function() {" +
                "var img_containers=document.querySelectorAll('._i81');for(i=0;i<img_containers.length;i+=1){var img=img_containers[i].querySelector('img');" +
                "var wrap=document.createElement(\"a\");var target=img_containers[i];wrap.href=img.src+'fella_start://';target.parentNode.replaceChild(wrap,target);" +
                "wrap.appendChild(target)}})()");
    }

    /**
     * Builds one javascript: URL that appends a style element with MainActivity.css and the header
     * CSS, which is omitted on sharer.php. It then wraps photos as wrapPhotoLinks does and starts
     * a 500 ms timer setting controlslist to '' on every video.
     */
    private void injectScripts() {
        String css = MainActivity.css;
        String cssHeader =  MainActivity.cssHeader;
        boolean sharer = webView.getUrl() !=null && webView.getUrl().contains("https://m.facebook.com/sharer.php");
        String headerGone = "";
        if (sharer)headerGone = "";
        else headerGone = cssHeader;
        // The CSS is placed inside a single-quoted JavaScript string, so MainActivity.css and
        // cssHeader must not contain unescaped single quotes or line breaks.
        String jsStart = "javascript:(function() {" +
                "var css = '" + css + headerGone + "',\n" +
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
                "head.appendChild(style);";
        String jsEnd = "var img_containers=document.querySelectorAll('._i81');for(i=0;i<img_containers.length;i+=1){var img=img_containers[i].querySelector('img');" +
                "var wrap=document.createElement(\"a\");var target=img_containers[i];wrap.href=img.src+'fella_start://';target.parentNode.replaceChild(wrap,target);" +
                "wrap.appendChild(target)}"
                        + "var videoDownload = setInterval(function(){if (document.getElementsByTagName('video').length>0) {\n" +
                        "    for (i=0; i<document.getElementsByTagName('video').length; i++){\n" +
                        "        document.getElementsByTagName('video')[i].setAttribute('controlslist','');\n" +
                        "    }\n" +
                        "} }, 500);})()";
        webView.loadUrl(jsStart + jsEnd);
    }

    @SuppressLint("StaticFieldLeak")
    private void downloadFile(String url) {
        // The receiver is created with a Handler on the current thread, so progress callbacks run
        // there and can touch the dialog.
        Intent intent = new Intent(f(), DownloadService.class);
        intent.putExtra("url", url);
        intent.putExtra("receiver", new DownloadReceiver(new Handler()));
        f().startService(intent);
        // The dialog cannot be cancelled and is dismissed only when the service reports progress
        // 1000.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Fetching...");
        progressDialog.show();
    }

    /**
     * Only UPDATE_PROGRESS results are handled. Each one may replace the dialog text, and progress
     * 1000 marks completion, with the saved file's path in "abspath".
     */
    private class DownloadReceiver extends ResultReceiver {
        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                int progress = resultData.getInt("progress");
                String progressText = resultData.getString("progresstext");
                if (progressText != null) progressDialog.setMessage(progressText);
                if (progress == 1000) {
                    progressDialog.dismiss();
                    String absPath = resultData.getString("abspath");
                    // The media scan runs asynchronously; its listener sets downloadedUri, which
                    // the snackbar's Open action uses to build its ACTION_VIEW intent.
                    MediaScannerConnection.scanFile(f(), new String[]{absPath}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.i("ExternalStorage", "Scanned " + path + ":");
                                    downloadedUri = uri;
                                    Log.i("ExternalStorage", "-> uri=" + uri);
                                }
                            });
                    Snackbar snackbar = Snackbar.make(m(), "Downloaded", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Open", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, downloadedUri);
                            a(intent);
                        }
                    });
                    snackbar.show();
                }
            }
        }

    }

}
