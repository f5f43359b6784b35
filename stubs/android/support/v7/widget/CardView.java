// Stand-in for the support library's CardView (android.support.v7.widget.CardView), on android.widget.FrameLayout.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
    public CardView(Context context) { super(context); }

    public CardView(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Sets a plain view background, unlike the library, which colours its rounded card background.
     */
    public void setCardBackgroundColor(int color) { setBackgroundColor(color); }
}
