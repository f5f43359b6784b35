// Stand-in for the support library's FragmentManager (android.support.v4.app.FragmentManager, shrunk name m), on android.app.FragmentManager.
package android.support.v4.a;

import android.app.FragmentManager;

public class m {
    private final FragmentManager manager;

    m(FragmentManager manager) { this.manager = manager; }

    // Adds the fragment into the container view with that id, at once (used by q for ViewPager pages).
    void add(int containerViewId, h fragment) {
        manager.beginTransaction().add(containerViewId, fragment).commitNowAllowingStateLoss();
    }
}
