/*
 * Counts app launches in private preferences and, from the tenth launch on, shows a rating prompt
 * whose three choices write back through the same editor. The count only grows through
 * countLaunch, and showRatePrompt records a choice only when it is given a non-null editor. Once
 * the "dontshowagain" flag is set, counting stops for good.
 */
package zennevia.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {

    public static void countLaunch(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Rating and declining both set this flag, so after either one the count is frozen and the
        // prompt never comes back.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        long launchCount = prefs.getLong("launch_count", 0);
        launchCount++;
        editor.putLong("launch_count", launchCount);
        // The threshold is inclusive and the count keeps rising. A prompt closed without any
        // choice therefore shows again on launch 11, 12 and so on.
        if (launchCount >= 10) {
            showRatePrompt(context, editor);
        }
        // This commits the incremented count. The button handlers later commit their own changes
        // through the same editor.
        editor.commit();
    }

    public static void showRatePrompt(final Context context, final SharedPreferences.Editor editor) {
        android.support.v7.app.d.a builder = new android.support.v7.app.d.a(context);
        builder.b(R.string.rate_message)
                .c(R.drawable.message_heart)
                .a(R.string.rate_title);
        builder.a(R.string.rate_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=zennevia.app")));
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
            }
        });
        builder.c(R.string.no_thanks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
            }
        });
        builder.b(R.string.remind_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (editor != null) {
                    // Setting the count back to zero means ten more launches pass before the
                    // prompt shows again.
                    editor.putLong("launch_count", 0);
                    editor.commit();
                }
            }
        });
        android.support.v7.app.d dialog = builder.b();
        dialog.show();
    }

}
