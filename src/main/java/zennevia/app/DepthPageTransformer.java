/*
 * Fades, scales and shifts a page by its position: outside -1..1 it is fully transparent, and
 * inside that range scale is max(0.85, 1-|position|) while alpha maps the scale from 0.5 to 1. At
 * position 0.1, scale is 0.9 and alpha about 0.67.
 */
package zennevia.app;

import android.support.v4.view.ViewPager;
import android.view.View;

class DepthPageTransformer implements ViewPager.g {
	@Override
	public void a(View view, float position) {
		int pageWidth = view.getWidth();
		int pageHeight = view.getHeight();

		if (position < -1) {
			view.setAlpha(0);
		} else if (position <= 1) {
			float scaleFactor = Math.max(0.85f, 1 - Math.abs(position));
			float vertMargin = pageHeight * (1 - scaleFactor) / 2;
			float horzMargin = pageWidth * (1 - scaleFactor) / 2;
			if (position < 0) {
				view.setTranslationX(horzMargin - vertMargin / 2);
			} else {
				view.setTranslationX(-horzMargin + vertMargin / 2);
			}
			view.setScaleX(scaleFactor);
			view.setScaleY(scaleFactor);
			view.setAlpha(0.5f + (((scaleFactor - 0.85f) / (1 - 0.85f)) * (1 - 0.5f)));

		} else {
			view.setAlpha(0);
		}
	}
}
