// Stand-in for the support library's FragmentActivity (android.support.v4.app.FragmentActivity, shrunk name i), on android.app.Activity.
package android.support.v4.a;

import android.app.Activity;

public class i extends Activity {
    public m getSupportFragmentManager() { return new m(getFragmentManager()); }
}
