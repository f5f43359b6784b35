/*
 * Takes content shared into the app and posts it through a web page in a WebView. Plain text is
 * cut down to its first URL, which goes into a sharer page, and the activity closes when a submit
 * or close URL loads. For media, a home page is loaded and injected scripts open the composer and
 * call back through UploadBridge. The bridge starts a 500 ms poll that passes the shared URIs to
 * any file-chooser callback the page has opened. Before delivery, shared file URIs that point
 * inside the app's own data directory are filtered out.
 */
package zennevia.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PostActivity extends android.support.v7.app.e {
    String action; //TO KNOW WHICH ACTION HAS TRIGGERED THE APP
    String type; //TO KNOW THE TYPE OF CONTENT (TEXT, IMAGE, VIDEO, OR DOC)

    WebView webView; //THE M.FACEBOOK WEBVIEW RESPONSIBLE FOR THE POSTING PROCESS
    ProgressBar progressBar; //ANIMATION SHOWED WHILE UPLOADING
    Intent intent;

    /**
     * These hold the chooser callbacks that are still waiting. fileCallback is used by the
     * single-URI openFileChooser forms and filePathsCallback by onShowFileChooser. Each is
     * answered at most once and then set to null.
     */
    protected ValueCallback<Uri> fileCallback;
    protected ValueCallback<Uri[]> filePathsCallback;

    private boolean uploadStarted = false;
    private boolean idleTimedOut = false;
    /**
     * This is true while pollTask is scheduled, and pollTask only posts itself again while it
     * stays true.
     */
    private boolean polling = false;
    private Handler handler = new Handler();


    /**
     * Runs 500 ms after startPolling. It tries to answer a chooser callback that may have appeared
     * since the last attempt, and keeps going only if one is still waiting. deliverResult answers
     * one callback per call, so polling ends on the first run unless both callbacks were waiting.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            deliverResult();
            if ((fileCallback == null && filePathsCallback == null)) {
                //We no longer have pending requests, stop polling
                idleTimedOut = true;
                stopPolling();
            }
            if (polling) {
                startPolling();
            }
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        // The default value "fella:sys_def" keeps the system context. Any other stored value is
        // passed to LocaleContextWrapper.wrap before the base context is attached.
        String lang = PreferenceManager.getDefaultSharedPreferences(base)
                .getString("app_lang", "fella:sys_def");
        boolean sysDef = lang.equals("fella:sys_def");
        Context newContext = (!sysDef ? LocaleContextWrapper.wrap(base, lang) : base);
        super.attachBaseContext(newContext);
    }

    //ACT MAIN METHOD, . RESPONSIBLE FOR CREATING THE DIFFERENT UPLOAD ENVIROMENTS
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        //CALL SUPER AND INFLATE THE LAYOUT
        super.onCreate(savedInstanceState);
        // The intent is kept in a field because deliverResult reads its extras, data and ClipData
        // later, from the bridge and from the poll task.
        intent = getIntent();
        setContentView(R.layout.activity_post);

        //GET THE TYPE AND ACTION INFOS
        action = intent.getAction();
        type = intent.getType();

        if (g() != null) {
            g().a("Fella");
        }
        //RETRIEVE THE VIEWS
        webView = findViewById(R.id.postwebview); //THE WEBVIEW WHICH WILL HANDLE THE UPLOAD PROCESS
        // The name "PostInterface" must match the name the injected media script calls. It is
        // registered before any loadUrl so that the first page already sees it.
        webView.addJavascriptInterface(new UploadBridge(), "PostInterface");
        progressBar = findViewById(R.id.progress); //THE PROGRESSBAR WHICH WILL SHOW TO THE USER WHERE IS THE UPLOAD AT

        webView.getSettings().setAppCacheEnabled(true); //ENABLE CACHING
        webView.getSettings().setJavaScriptEnabled(true); //ENABLE JAVASCRIPT EXECUTION ( NEEDED FOR FACEBOOK TO BE USED)
        //ALLOW ACCESS TO THE PHONE STORAGE
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) { //IF API LEVEL IS 19 OR HIGHER

            //USE A DESKTOP CHROME USERAGENT WITHOUT THE WEBVIEW TAG
            webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
        }

        //IF USER IS SHARING A TEXT CONTENT
        String link = "";
        // Only an explicit text/plain type takes the text path. A null type or any other type
        // falls through to the media path.
        if (getIntent().getType() != null && getIntent().getType().equals("text/plain")) { //FOR TEXT
            //EXTRAC THE LINK
            String sharedUrl = extractUrl(getIntent().getStringExtra(Intent.EXTRA_TEXT));
            webView.setVisibility(View.VISIBLE);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onLoadResource(WebView view, String url) {
                    // This runs on every resource load, so the viewport meta tag and the 90% width
                    // are applied again each time the page pulls in more content.
                    webView.loadUrl("javascript:(function(){var meta=document.createElement('meta');"
                            + "meta.name='viewport';meta.content='user-scalable=no,initial-scale=1,"
                            + "maximum-scale=1';document.head.appendChild(meta);document.querySelector("
                            + "'div._5e9y._1qpy').style.width='90%'}).call(undefined);");
                    // Either the exact submit URL or any URL containing the close-dialog path ends
                    // the activity.
                    if (url.equals("https://m.facebook.com/v2.3/dialog/share/submit")) { //SHARE SUBMITTED
                        finish();
                    }
                    if (url.contains("facebook.com/dialog/return/close")) {
                        finish();
                    }
                    super.onLoadResource(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    progressBar.setVisibility(View.VISIBLE);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    progressBar.setVisibility(View.INVISIBLE);
                    super.onPageFinished(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });
            // The first word that matches is percent-encoded, so its ':' and '/' become %3A and
            // %2F inside the u parameter. If no URL was found, the link is blanked so that the
            // inline error page loads instead.
            link = "https://m.facebook.com/sharer.php?u=" + Uri.encode(sharedUrl);
            if (sharedUrl.equals("")) {
                link = "";
            }
        } else { //FOR MEDIA FILES
            //GO TO ITS FEED PAGE
            Log.i("Fella Post Activity:", "Photo");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // uploadStarted is set when the composer script is injected. Any later
                    // navigation to the home page then closes the activity.
                    if (uploadStarted) {
                        if (url.contains("/home.php")) {
                            finish();
                        }
                    }
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progressBar.setVisibility(View.INVISIBLE);
                    // Only the first finished home-page load starts the composer: it clicks one
                    // element, then injects a script that every 1000 ms clicks the upload button
                    // and calls PostInterface.upload. If the button is not in the page yet, the
                    // click throws and clearInterval is skipped. The attempt then repeats each
                    // second until it works.
                    if (url.contains("/home.php")) {
                        if (!uploadStarted) {
                            view.loadUrl("javascript:(function() {document.querySelectorAll('#u_0_10')[0].click();"
                                    + "})()");
                            // The flag is set here so that later home-page loads do not inject the
                            // script again and instead close the activity in onPageStarted.
                            uploadStarted = true;
                            webView.setVisibility(View.VISIBLE);
                            webView.loadUrl("javascript:(function() {function upload() {\n" +
                                    "document.querySelector('div._vbz[role=button]').click();" +
                                    "PostInterface.upload();" +
                                    "done=1;" +
                                    "clearInterval(myVar);\n" +
                                    "}\n" +
                                    "var myVar = setInterval(upload, 1000);" +
                                    "})()");
                        }
                    }
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                // The openFileChooser overloads all lead to the three-argument form, which stores
                // only the single-URI callback. onShowFileChooser handles the Uri[] form.
                public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                    openFileChooser(uploadMsg, null);
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                    openFileChooser(uploadMsg, acceptType, null);
                }

                public void openFileChooser(ValueCallback<Uri> callback, String capture, String acceptTypes) {
                    setFileCallbacks(callback, null, false);
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    boolean success = false;
                    // Returning true tells WebView that the callback will be answered. Below API
                    // 21 this returns false and stores nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        boolean allowMultiple = (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                        setFileCallbacks(null, filePathCallback, allowMultiple);
                        success = true;
                    }
                    return success;
                }
            });

            link = "https://m.facebook.com/home.php";
        }

        // An empty link can only come from the text path. In that case a fixed inline error page
        // is shown instead of loading a URL.
        if(!link.equals("")) {
            webView.loadUrl(link);
        } else {
            webView.loadData("<html><head><meta name='viewport' " +
                    "content='user-scalable=no,initial-scale=1,maximum-scale=1'>" +
                    "</head><body>Invalid content. If you think the content is valid, please email us " +
                    "the content you are trying to share at help@share-support.example</body></html>", "text/html",
                    "UTF-8");
        }

    }

    /**
     * Turns CRLF and LF into spaces, splits on single spaces and returns the first word that
     * Patterns.WEB_URL matches in full. It returns "" for null input or when no word matches.
     */
    private String extractUrl(String str) {
        if (str == null) {
            return "";
        }
        String stringWithoutNewLines = str.replace("\r\n", " ").replace("\n", " ");
        String[] arrayOfStrings = stringWithoutNewLines.split(" ");
        // A string made only of spaces splits into an empty array. In that case the whole string
        // is tested instead, and that cannot match.
        if (arrayOfStrings.length != 0) {
            for (String word : arrayOfStrings) {
                if (Patterns.WEB_URL.matcher(word).matches()) {
                    return word;
                }
            }
        } else {
            if (Patterns.WEB_URL.matcher(stringWithoutNewLines).matches()) {
                return stringWithoutNewLines;
            }
        }
        return "";
    }

    public void stopPolling() {
        polling = false; //CHANGE POLLING STATE
        // removeCallbacks drops every queued run of pollTask, not just the next one.
        handler.removeCallbacks(pollTask); //STOP THE CHECKING PERIOD TASK
    }

    public void startPolling() {
        polling = true; //ENABLE POLLING
        // Each call posts pollTask again without removing earlier posts, so several calls made
        // before a run leave several runs queued.
        handler.postDelayed(pollTask, 500); //LAUNCH THE POST CHECK TASK FOR EVRY 500MS
    }

    /**
     * Page script sees this object as PostInterface. Its only method switches to the UI thread,
     * starts polling and makes one immediate delivery attempt.
     */
    public class UploadBridge {
        UploadBridge() {

        }

        @JavascriptInterface
        public void upload() {
            //THE PAGE CALLS THIS ON THE WEBVIEW'S OWN THREAD: THE VIEWS AND CALLBACKS ARE THE MAIN THREAD'S
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startPolling();
                    deliverResult();
                    // GONE is used instead of INVISIBLE here, so the bar also gives up its layout
                    // space.
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Answers at most one waiting callback per call, trying fileCallback first. The single form
     * gets EXTRA_STREAM after sharedUri filtering, which may turn it into null.
     */
    private void deliverResult() {
        //PULL DOWN VALUES THAT WE GOT FROM THE INTENT AND RETURN THEM BACK
        Uri result = sharedUri(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        if (fileCallback != null) {
            fileCallback.onReceiveValue(result);
            fileCallback = null;
        } else if (filePathsCallback != null) {
            Uri[] results = null;
            try {

                if (intent.getDataString() != null) {
                    Uri dataUri = sharedUri(Uri.parse(intent.getDataString()));
                    if (dataUri != null) {
                        results = new Uri[]{dataUri};
                    }
                } else {
                    // ClipData is only read on API 16 and up. On older versions, an intent without
                    // a data string delivers null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (intent.getClipData() != null) {
                            final int numSelectedFiles = intent.getClipData().getItemCount();
                            List<Uri> selected = new ArrayList<>();
                            for (int i = 0; i < numSelectedFiles; i++) {
                                Uri itemUri = sharedUri(intent.getClipData().getItemAt(i).getUri());
                                if (itemUri != null) {
                                    selected.add(itemUri);
                                }
                            }
                            results = selected.toArray(new Uri[selected.size()]);
                        }
                    }
                }
            } catch (Exception ignored) {
                //MALFORMED URI
            }
            // results stays null if there is no data string and no ClipData, or if parsing threw.
            // Clearing the field afterwards stops a later poll from answering the same callback
            // twice.
            filePathsCallback.onReceiveValue(results);
            filePathsCallback = null;
        }
    }

    /**
     * Returns null, path-less and non-file URIs unchanged. For file URIs and URIs without a
     * scheme, it compares canonical paths, so ".." segments and symbolic links are resolved before
     * the check. For example, with data directory /d/app, /d/app/x is rejected, but /d/appx is
     * kept because the prefix test needs a separator. An IOException while resolving also returns
     * null.
     */
    private Uri sharedUri(Uri uri) {
        if (uri == null || uri.getPath() == null
                || (uri.getScheme() != null && !"file".equalsIgnoreCase(uri.getScheme()))) {
            return uri;
        }
        try {
            String path = new File(uri.getPath()).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            if (path.equals(dataDir) || path.startsWith(dataDir + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return uri;
    }

    /**
     * A callback that is still waiting gets null before it is replaced, so the page's earlier
     * chooser request is closed rather than left open. Each caller here passes null for one of the
     * two callbacks.
     */
    @SuppressLint("NewApi")
    protected void setFileCallbacks(ValueCallback<Uri> fileCallback, ValueCallback<Uri[]> filePathsCallback, boolean allowMultiple) {
        if (this.fileCallback != null) {
            this.fileCallback.onReceiveValue(null);
        }
        this.fileCallback = fileCallback;
        if (this.filePathsCallback != null) {
            this.filePathsCallback.onReceiveValue(null);
        }
        this.filePathsCallback = filePathsCallback;
    }
}
