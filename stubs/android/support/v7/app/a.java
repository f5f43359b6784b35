// Stand-in for the support library's ActionBar (android.support.v7.app.ActionBar, shrunk name a), on android.app.ActionBar.
package android.support.v7.app;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;

public class a {
    private final ActionBar bar;

    a(ActionBar bar) { this.bar = bar; }

    // setTitle
    public void a(CharSequence title) { bar.setTitle(title); }

    // setDisplayHomeAsUpEnabled
    public void a(boolean showHomeAsUp) { bar.setDisplayHomeAsUpEnabled(showHomeAsUp); }

    // setBackgroundDrawable
    public void a(Drawable background) { bar.setBackgroundDrawable(background); }
}
