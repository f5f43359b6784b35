// Stand-in for the support library's FragmentPagerAdapter (android.support.v4.app.FragmentPagerAdapter, shrunk name q).
package android.support.v4.a;

import android.view.ViewGroup;

public abstract class q {
    private final m manager;

    public q(m fm) { this.manager = fm; }

    // getItem
    public abstract h a(int position);

    // getCount
    public abstract int b();

    // Puts the fragment for this position into the page container; called by ViewPager as it makes the page.
    public void instantiateItem(ViewGroup container, int position) {
        manager.add(container.getId(), a(position));
    }
}
