/*
 * Streams the file at the "url" extra into the public Downloads folder, naming it from the URL and
 * the response headers. Progress goes as Bundles to the "receiver" extra through report. Messages
 * carry a percent while reading, then either 1000 with the file's absolute path or 0 when any
 * IOException occurs, including a response other than 200. IntentService runs the intents one at a
 * time on its worker thread.
 */
package zennevia.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the "url" into the public Downloads folder, telling the "receiver" how far it got.
 */
public class DownloadService extends IntentService {
    public static final int UPDATE_PROGRESS = 8344;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Caught below, so a response other than 200 is reported like any other failure,
                // before any file is created.
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // This is -1 when the server sends no length, and then every progress report below
            // says 0%.
            int length = connection.getContentLength();
            String name = URLUtil.guessFileName(url, connection.getHeaderField("Content-Disposition"), connection.getContentType());
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            // FileOutputStream truncates a file that already has this name, so a repeat download
            // overwrites it.
            File file = new File(dir, name);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int lastPercent = -1;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // total is a long, so total * 100 cannot overflow on large files. For example,
                    // 50000 of 200000 bytes gives 25.
                    int percent = length > 0 ? (int) (total * 100 / length) : 0;
                    // A report goes out only when the whole percent changes, so a file of known
                    // length gets at most 101 progress messages, whatever its size.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        report(receiver, percent, "Downloading " + name + " " + percent + "%", null);
                    }
                }
            }
            // 1000 lies outside the 0 to 100 percent range and marks completion. It is the only
            // report that carries "abspath".
            report(receiver, 1000, "Downloaded", file.getAbsolutePath());
        } catch (IOException e) {
            // A failure has the same progress as 0% and no "abspath", so only "progresstext" tells
            // the two apart.
            report(receiver, 0, "Download failed", null);
        }
    }

    private void report(ResultReceiver receiver, int progress, String text, String absPath) {
        Bundle data = new Bundle();
        data.putInt("progress", progress);
        data.putString("progresstext", text);
        if (absPath != null) {
            data.putString("abspath", absPath);
        }
        receiver.send(UPDATE_PROGRESS, data);
    }
}
