/*
 * Picks a page by position: position 0 gets a slide with a light background colour and position 1
 * a theme chooser, while b reports a count of 2.
 */
package zennevia.app;

import android.graphics.Color;
import android.support.v4.a.h;
import android.support.v4.a.m;
import android.support.v4.a.q;

public class IntroPagerAdapter extends q {

	public IntroPagerAdapter(m fm) {
		super(fm);
	}

	@Override
	public h a(int position) {
		switch (position) {
			case 0:
				return IntroSlideFragment.newInstance(Color.parseColor("#f3f3f3"), position);
			case 1:
				return new ThemeChooserFragment();
			// Any other position gets a slide with a teal background.
			default:
				return IntroSlideFragment.newInstance(Color.parseColor("#32d0c3"), position);
		}
	}

	@Override
	public int b() {
		return 2;
	}
}
