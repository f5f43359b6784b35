package zennevia.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

public class PhotoActivity extends AnimatedActivity {
    WebView webView;
    ProgressBar progressBar;
    ProgressDialog progressDialog;

    @Override
    protected void attachBaseContext(Context base) {
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(base);
        String lang = prefs.getString("app_lang","fella:sys_def");
        if(!lang.equals("fella:sys_def"))
            super.attachBaseContext(LocaleContextWrapper.wrap(base, lang));
        else
            super.attachBaseContext(base);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_atnbar, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if (id == R.id.download_image) {
            checkStoragePermission();
            result = true;
        }
        else if(id == R.id.share_image) {
            shareUrl();
            result = true;
        }
        else if(id == R.id.copy_url_image) {
            copyUrl();
            result = true;
        }else if(id== android.R.id.home){
            onBackPressed();
            result=true;
        }
        else
        {
            result = super.onOptionsItemSelected(item);

        }
        return result;
    }
    private void shareUrl(){
        String url = webView.getUrl();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT,url);
        startActivity(Intent.createChooser(sendIntent, "Share"));
    }
    private void copyUrl(){
        ClipData clip;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clip = ClipData.newUri(getContentResolver(), "", Uri.parse(webView.getUrl()));
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, R.string.link_copied, Toast.LENGTH_SHORT).show();}
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startDownload();
                } else {

                    Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void startDownload() {
        downloadFile(webView.getUrl());
    }

    private void checkStoragePermission(){
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED){

            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);

    }else
    {startDownload();}
}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        if (g() != null) {
            g().a("Fella");
            g().a(true);
        }
        try {
            if (MainActivity.themeColor != null && MainActivity.themeColorSecondary != null && (!MainActivity.themeColor.equals("normal") || (!MainActivity.themeColor.equals("normal")&&MainActivity.onlyNav)) && !MainActivity.themeColorSecondary.equals("normal")) {
                if(MainActivity.texture>0&&MainActivity.texture<7)
                {   Drawable background = null;
                    switch (MainActivity.texture)
                    {
                        case 1: background = getResources().getDrawable(R.drawable.paper);
                            break;
                        case 2: background = getResources().getDrawable(R.drawable.fabric);
                            break;
                        case 3: background = getResources().getDrawable(R.drawable.wall);
                            break;
                        case 4: background = getResources().getDrawable(R.drawable.bricks);
                            break;
                        case 5: background = getResources().getDrawable(R.drawable.noname);
                            break;
                        case 6: background = getResources().getDrawable(R.drawable.iu);
                            break;
                    }

                    if(background!=null){
                        background.setColorFilter(Color.parseColor(MainActivity.themeColor), PorterDuff.Mode.MULTIPLY);
                        g().a(background);
                    }}
                else {g().a(new ColorDrawable(Color.parseColor(MainActivity.themeColor)));}
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(Color.parseColor(MainActivity.themeColorSecondary));
                    getWindow().setNavigationBarColor(Color.parseColor(MainActivity.themeColorSecondary));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_about);
        progressDialog=new ProgressDialog(this);
        progressBar=findViewById(R.id.creditsprogress);

        webView= findViewById(R.id.aboutWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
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
        });
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cm.setAcceptThirdPartyCookies(webView, true);
        }
        String loadedUrl = getIntent().getStringExtra("url");
        if(loadedUrl.contains("https://mobile.facebook.com/url(%22"))
        { loadedUrl = loadedUrl.replace("https://mobile.facebook.com/url(%22","").replace("%22)","");}
        webView.loadUrl(loadedUrl);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        applyBackTransition();
    }


    private Uri downloadedUri;
    @SuppressLint("StaticFieldLeak")
    private void downloadFile(String url) {
        Intent intent = new Intent(this, DownloadService.class);

        // Receiver the service reports its progress to
        ProgressReceiver receiver = new ProgressReceiver(new Handler());
        intent.putExtra("url", url);
        intent.putExtra("receiver", receiver);
        startService(intent); // Starting the service


        progressDialog.setCancelable(false);
        progressDialog.setMessage("Fetching...");
        progressDialog.show();
    }

    private class ProgressReceiver extends ResultReceiver {
        public ProgressReceiver(Handler handler) {
            super(handler);
        }

        // Here we get the progress from the service
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                int progress = resultData.getInt("progress");
                String progressText = resultData.getString("progresstext");
                if(progressText!=null)
                    progressDialog.setMessage(progressText);
                if (progress == 1000) {
                    progressDialog.dismiss();
                    String imageFile = resultData.getString("abspath");
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[] { imageFile },
                    null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        downloadedUri = uri;
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                    });

                    Snackbar snackbar = Snackbar
                            .make(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), "Downloaded", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Open", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Intent.ACTION_VIEW, downloadedUri));
                        }
                    });

                    snackbar.show();

                }

            }

        }


    }

}
