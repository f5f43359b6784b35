// Stand-in for the support library's AppCompatActivity (android.support.v7.app.AppCompatActivity, shrunk name e), on android.app.Activity.
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.a.i;

public class e extends i {
    // getSupportActionBar: null when the activity has no action bar.
    public a g() {
        ActionBar bar = getActionBar();
        return bar == null ? null : new a(bar);
    }
}
