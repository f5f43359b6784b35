// Stand-in for the support library's IntentCompat (android.support.v4.content.IntentCompat, shrunk name b), on android.content.Intent.
package android.support.v4.b;

import android.content.ComponentName;
import android.content.Intent;

public final class b {
    private b() {}

    // makeRestartActivityTask
    public static Intent a(ComponentName mainActivity) { return Intent.makeRestartActivityTask(mainActivity); }
}
