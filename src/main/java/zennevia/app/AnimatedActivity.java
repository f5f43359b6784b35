/*
 * Base activity that makes every screen change slide: startActivity and finish each run the parent
 * version and then override the pending transition, with forward screens entering from the right
 * and backward ones from the left. applyTheme reads MainActivity's static theme fields and, when
 * they are set, applies a coloured or textured drawable through g() and recolours the system bars.
 */
package zennevia.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class AnimatedActivity extends android.support.v7.app.e {
    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition only affects the transition queued by the finish or
        // startActivity call just made, so it must come after the super call.
        applyBackTransition();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // A caller can override this again straight after, as Settings.returnToMain does with the
        // back animation.
        applyForwardTransition();
    }

    protected void applyForwardTransition() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    protected void applyBackTransition() {
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    // The action bar (colour or texture), status and navigation bars take the theme
    protected void applyTheme() {
        try {
            // The theme is applied only when both colours are non-null and neither equals
            // "normal"; otherwise the default look stays.
            if (MainActivity.themeColor != null && MainActivity.themeColorSecondary != null &&
                    (!MainActivity.themeColor.equals("normal") || (!MainActivity.themeColor.equals("normal") && MainActivity.onlyNav)) &&
                    !MainActivity.themeColorSecondary.equals("normal")) {
                // Textures 1 to 6 each pick a drawable; any other value, such as 0 or 7, uses the
                // plain colour instead.
                if (MainActivity.texture > 0 && MainActivity.texture < 7) {
                    Drawable drawable = null;
                    switch (MainActivity.texture) {
                        case 1:
                            drawable = getResources().getDrawable(R.drawable.paper);
                            break;
                        case 2:
                            drawable = getResources().getDrawable(R.drawable.fabric);
                            break;
                        case 3:
                            drawable = getResources().getDrawable(R.drawable.wall);
                            break;
                        case 4:
                            drawable = getResources().getDrawable(R.drawable.bricks);
                            break;
                        case 5:
                            drawable = getResources().getDrawable(R.drawable.noname);
                            break;
                        case 6:
                            drawable = getResources().getDrawable(R.drawable.iu);
                            break;
                    }
                    if (drawable != null) {
                        // MULTIPLY tints the texture with the primary colour: white areas take the
                        // full colour and dark areas stay dark.
                        drawable.setColorFilter(Color.parseColor(MainActivity.themeColor), PorterDuff.Mode.MULTIPLY);
                        g().a(drawable);
                    }
                } else {
                    g().a(new ColorDrawable(Color.parseColor(MainActivity.themeColor)));
                }
                // Bar colours can only be set from API 21, so older devices keep theirs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(Color.parseColor(MainActivity.themeColorSecondary));
                    getWindow().setNavigationBarColor(Color.parseColor(MainActivity.themeColorSecondary));
                }
            }
        } catch (Exception e) {
            // Color.parseColor throws on an unparseable string; the error is only logged, and
            // anything set before it stays applied.
            e.printStackTrace();
        }
    }
}
