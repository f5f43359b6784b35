/*
 * Calls an optional callback from onDraw whenever the page's content height differs from the last
 * height it recorded.
 */
package zennevia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that tells when the height of its content changes.
 */
public class CustomWebView extends WebView {
    int lastContentHeight = 0;
    private ActionCallback heightCallback;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeightCallback(ActionCallback callback) {
        heightCallback = callback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Starts from 0, so the first non-zero height counts; the height is recorded even with no
        // callback, which then misses that change.
        if (getContentHeight() != lastContentHeight) {
            lastContentHeight = getContentHeight();
            if (heightCallback != null) {
                heightCallback.onAction();
            }
        }
    }
}
