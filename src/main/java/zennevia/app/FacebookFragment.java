/*
 * Builds the feed screen. The method a inflates the layout, colours it from MainActivity's static
 * settings, and sets up a WebView. The WebView's client drives the refresh spinner and a random
 * quote while a page loads, injects CSS once each page finishes, and routes links through
 * openLink. The WebView is kept in the static webView field, which each call of a replaces.
 */
package zennevia.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.a.h;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * The news feed tab.
 */
public class FacebookFragment extends h {
    static CustomWebView webView;
    static String homeUrl = "https://m.facebook.com/home.php";
    private SwipeRefreshLayout swipeRefresh;
    private TextView loadingText;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment, container, false);
        swipeRefresh = view.findViewById(R.id.swipe);
        loadingText = view.findViewById(R.id.loadingTextView);
        loadingText.setVisibility(View.INVISIBLE);
        webView = view.findViewById(R.id.webView);
        // "normal" means no custom colour. Any other value must be accepted by Color.parseColor,
        // for example "#3b5998", or it throws IllegalArgumentException. With onlyNav set, only the
        // spinner gets the colour and the backgrounds are left alone.
        if (!MainActivity.themeColor.equals("normal")) {
            swipeRefresh.setColorSchemeColors(Color.parseColor(MainActivity.themeColor));
            if (!MainActivity.onlyNav) {
                view.findViewById(R.id.root_frag).setBackgroundColor(Color.parseColor(MainActivity.themeColor));
                webView.setBackgroundColor(Color.parseColor(MainActivity.themeColor));
            }
        }
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloading fires onPageStarted and onPageFinished again, and those two handle the
                // spinner.
                webView.reload();
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(MainActivity.locationEnabled);
        settings.setTextZoom(MainActivity.textZoom);
        settings.setLoadsImagesAutomatically(!MainActivity.blockLoadImages);
        // This fixed desktop Chrome user agent is sent on every request in place of the WebView
        // default.
        settings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
        // Page scripts can call this object as the global "WebInterface", which works only because
        // JavaScript is enabled above.
        webView.addJavascriptInterface(new WebInterface(f()), "WebInterface");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                swipeRefresh.setRefreshing(true);
                if (MainActivity.thoughtsFacts) {
                    // Picks a fact uniformly at random. An empty facts array makes nextInt(0)
                    // throw IllegalArgumentException.
                    loadingText.setText("\"" + MainActivity.facts[MainActivity.random.nextInt(MainActivity.facts.length)] + "\"");
                    loadingText.setVisibility(View.VISIBLE);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                swipeRefresh.setRefreshing(false);
                loadingText.setVisibility(View.INVISIBLE);
                // The CSS is placed inside a single-quoted JavaScript string, so css and cssHeader
                // must hold no unescaped single quote or line break. It is added again after every
                // finished page, including each reload.
                webView.loadUrl("javascript:(function() {var style = document.createElement('style');" +
                        "style.appendChild(document.createTextNode('" + MainActivity.css + MainActivity.cssHeader + "'));" +
                        "document.head.appendChild(style);})()");
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // false lets the WebView load the URL itself. true means openLink has already
                // dealt with it.
                return openLink(url);
            }
        });
        return view;
    }

    // Facebook pages stay in the feed, photos open in the viewer, other sites outside it
    private boolean openLink(String url) {
        String host = Uri.parse(url).getHost();
        if (url.contains("fella_start://")) {
            a(new Intent(f(), PhotoActivity.class).putExtra("url", url.replace("fella_start://", "")));
        } else if (host != null && (host.equals("facebook.com") || host.endsWith(".facebook.com"))) {
            return false;
        } else if (url.contains("fbcdn.net")) {
            a(new Intent(f(), PhotoActivity.class).putExtra("url", url));
        } else if (MainActivity.externalBrowser) {
            a(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            a(new Intent(f(), externalWebView.class).putExtra("url", url));
        }
        return true;
    }
}
