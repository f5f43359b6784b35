/*
 * Robolectric tests of the single-page activities and the download service. Activities start
 * either by resolving an intent through the manifest, as the system would, or directly with a
 * "url" extra. Each test then checks the loaded URL, the web view client's choices or the intents
 * the activity started. Downloads fetch from a local HttpServer that serve() starts and
 * stopServer() stops after every test. The service runs on its own thread, and the main looper is
 * then idled so results posted there arrive before the asserts.
 */
package zennevia.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserTest.HandlerResultReceiver.class)
public class BrowserTest {
    /**
     * Robolectric's own ResultReceiver shadow calls onReceiveResult at once on the sender's thread; this empty
     * shadow takes its place so that send() runs Android's code, which posts to the receiver's Handler.
     */
    @Implements(ResultReceiver.class)
    public static class HandlerResultReceiver {
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until serve() runs, which the After method checks; stop(0) closes it without waiting on
     * open exchanges.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void viewIntentOnFacebookLinkOpensTheBrowserOnMobileSite() throws Exception {
        // The browsable category makes this match the manifest's link filter; the test expects
        // GenericWebViewActivity with the www host swapped for the mobile one and the path kept.
        Activity activity = startResolved(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/1"))
                .addCategory(Intent.CATEGORY_BROWSABLE));

        assertTrue(activity instanceof GenericWebViewActivity);
        assertEquals("https://m.facebook.com/groups/1",
                ((WebView) activity.findViewById(R.id.genericWebview)).getUrl());
    }

    @Test
    public void linksToOtherSitesOpenExternalWebViewOrTheSystemBrowser() {
        GenericWebViewActivity browser = startWithUrl(GenericWebViewActivity.class, "https://m.facebook.com/");
        WebView webView = browser.findViewById(R.id.genericWebview);
        // false means the web view loads the Facebook link itself; true means the activity has
        // taken the other host's URL and started something for it, read back just below.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://m.facebook.com/groups/1"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/page"));
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(externalWebView.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.com/page", started.getStringExtra("url"));

        // commit() writes at once, and a second browser is started after the change; with the
        // setting on, the other host goes to an ACTION_VIEW intent for the system browser instead
        // of externalWebView.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("external_browser", true).commit();
        browser = startWithUrl(GenericWebViewActivity.class, "https://m.facebook.com/");
        webView = browser.findViewById(R.id.genericWebview);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/page"));
        started = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/page"), started.getData());
    }

    @Test
    public void closingTheBrowserOpenedFromANotificationReturnsToTheMainScreen() {
        ActivityController<GenericWebViewActivity> controller = Robolectric.buildActivity(GenericWebViewActivity.class,
                new Intent(app, GenericWebViewActivity.class).putExtra("url", "https://m.facebook.com/messages/read/?tid=1")
                        .putExtra("isfromnotification", "1")).setup();
        // The MainActivity start is checked only after the full teardown, so the test holds
        // whether it happens on back press or in a later lifecycle step.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        assertEquals(MainActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void photoViewerUnwrapsItsLinkAndSharesOrCopiesIt() {
        // The photo URL arrives wrapped as url("…") on the mobile host, with %22 for the quotes;
        // the web view loads only the inner image URL.
        PhotoActivity activity = startWithUrl(PhotoActivity.class, "https://mobile.facebook.com/url(%22https://scontent.fbcdn.net/p.jpg%22)");
        assertEquals("https://scontent.fbcdn.net/p.jpg", activity.webView.getUrl());

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.share_image));
        // The share item starts a chooser, which carries the ACTION_SEND intent as its
        // EXTRA_INTENT extra.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("https://scontent.fbcdn.net/p.jpg", shared.getStringExtra(Intent.EXTRA_TEXT));

        activity.onOptionsItemSelected(menu.findItem(R.id.copy_url_image));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Uri.parse("https://scontent.fbcdn.net/p.jpg"), clipboard.getPrimaryClip().getItemAt(0).getUri());
    }

    @Test
    public void externalWebViewLoadsItsUrl() {
        externalWebView activity = startWithUrl(externalWebView.class, "https://example.com/page");

        assertEquals("https://example.com/page", activity.webView.getUrl());
    }

    @Test
    public void photoDownloadSavesTheFileAndShowsDownloaded() throws Exception {
        serve(200, "photo bytes");
        // Granted up front because the file goes to the shared Downloads folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhotoActivity activity = startWithUrl(PhotoActivity.class, serverUrl() + "/photo.jpg");

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.download_image));
        // At this point the service has only been queued, so the dialog shows while nothing has
        // been fetched.
        assertTrue(activity.progressDialog.isShowing());
        runService(shadowOf(app).getNextStartedService());

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "photo.jpg");
        assertEquals("photo bytes", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Read after runService has idled the main looper, so anything the service's results
        // posted there has run.
        assertFalse(activity.progressDialog.isShowing());
        assertTrue(showsText(activity.getWindow().getDecorView(), "Downloaded"));
    }

    @Test
    public void failedDownloadDoesNotReportDone() throws Exception {
        serve(404, "not found");
        // Synchronized because the receiver has no Handler: Android's send() then calls
        // onReceiveResult straight on the service's worker thread, while the asserts run on the
        // test thread.
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                progress.add(resultData.getInt("progress"));
            }
        };

        runService(new Intent(app, DownloadService.class).putExtra("url", serverUrl() + "/photo.jpg")
                .putExtra("receiver", receiver));

        // The 404 still yields progress reports, but none carries 1000, the value this test treats
        // as done.
        assertFalse(progress.isEmpty());
        assertFalse(progress.contains(1000));
    }

    @Test
    public void sharedTextOpensTheSharerOnItsUrlOrTheInvalidContentPage() throws Exception {
        // The link sits mid-text between other words; the sharer's u parameter must be exactly
        // that URL, its & and second parameter kept, without the words around it.
        PostActivity activity = (PostActivity) startResolved(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this\nhttps://example.com/news?id=7&page=2 today"));
        Uri sharer = Uri.parse(activity.webView.getUrl());
        assertEquals("https://m.facebook.com/sharer.php", sharer.buildUpon().clearQuery().toString());
        assertEquals("https://example.com/news?id=7&page=2", sharer.getQueryParameter("u"));

        activity = (PostActivity) startResolved(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "no link here"));
        assertTrue(shadowOf(activity.webView).getLastLoadData().data.contains("Invalid content"));
    }

    @Test
    public void sharedImageGoesToThePageFileChooserButNotAPrivateFile() throws Exception {
        Uri image = Uri.parse("content://media/external/images/media/7");
        assertEquals(Collections.singletonList(image), shareToFileChooser(image));

        Uri privateFile = Uri.fromFile(new File(app.getApplicationInfo().dataDir, "shared_prefs/secret.xml"));
        // A file URI inside the app's own data directory must not be handed to the page.
        assertFalse(shareToFileChooser(privateFile).contains(privateFile));
    }

    // Shares the stream to PostActivity, lets the page open its file chooser and upload; returns what the chooser got
    private List<Uri> shareToFileChooser(Uri stream) throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, stream);
        share.migrateExtraStreamToClipData(app); // as Instrumentation does when an app starts the intent
        PostActivity activity = (PostActivity) startResolved(share);
        assertEquals("https://m.facebook.com/home.php", activity.webView.getUrl());

        final List<Uri> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] uris) {
                if (uris != null) {
                    Collections.addAll(received, uris);
                }
            }
        };
        // true means the client keeps the callback to answer later, which the upload below does.
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, new ChooserParams()));
        // The page calls the bridge on the web view's own thread, not the main one
        FutureTask<Void> upload = new FutureTask<>(((PostActivity.UploadBridge) shadowOf(activity.webView)
                .getJavascriptInterface("PostInterface"))::upload, null);
        // get() waits for upload to finish and rethrows anything it threw, wrapped in
        // ExecutionException, so a failure in the bridge fails the test.
        new Thread(upload).start();
        upload.get();
        // Runs whatever upload posted to the main thread before received is read.
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    private Activity startResolved(Intent intent) throws Exception {
        // resolveActivity returns null when no activity matches, and the next line then throws
        // NullPointerException.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, resolved.activityInfo.name);
        // setup() takes the activity through create, start, post-create, resume and becoming
        // visible, so its views and web view are ready.
        return Robolectric.buildActivity(Class.forName(resolved.activityInfo.name).asSubclass(Activity.class), intent)
                .setup().get();
    }

    private <T extends Activity> T startWithUrl(Class<T> activityClass, String url) {
        return Robolectric.buildActivity(activityClass, new Intent(app, activityClass).putExtra("url", url)).setup().get();
    }

    // Runs the started service as Android would: IntentService works on its own thread, then stops itself
    private void runService(Intent intent) throws InterruptedException {
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
        // Polls every 10 ms for up to 10 s until the service stops itself, and fails with the
        // message after that.
        long deadline = System.currentTimeMillis() + 10000;
        while (!shadowOf(service).isStoppedBySelf()) {
            assertTrue("DownloadService did not finish", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void serve(final int status, final String body) throws Exception {
        // Port 0 lets the system pick a free port, which serverUrl() reads back; backlog 0 takes
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same status and body, sent as image/jpeg even with a 404.
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            // A fixed length equal to the body, so "photo bytes" is sent as 11 bytes.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private String serverUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static boolean showsText(View view, String text) {
        // Searches depth-first; isShown() needs the view and every ancestor visible and attached,
        // so hidden text does not count.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static class ChooserParams extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }
}
