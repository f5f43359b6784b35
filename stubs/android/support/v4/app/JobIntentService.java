// Stand-in for the support library's JobIntentService (android.support.v4.app.JobIntentService), on android.app.IntentService.
package android.support.v4.app;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public abstract class JobIntentService extends IntentService {
    public JobIntentService() { super("JobIntentService"); }

    /**
     * Ignores jobId and always calls startService, unlike the library, which schedules a job on
     * Android 8.0 and later.
     */
    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        context.startService(new Intent(work).setComponent(new ComponentName(context, cls)));
    }

    // Runs on IntentService's worker thread.
    @Override
    protected void onHandleIntent(Intent intent) { onHandleWork(intent); }

    protected abstract void onHandleWork(Intent intent);
}
