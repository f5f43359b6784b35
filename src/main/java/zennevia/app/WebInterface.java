/*
 * Relays JavaScript calls from a web page to MainActivity, turning pager swiping off while a story
 * shows and forwarding story drag coordinates.
 */
package zennevia.app;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class WebInterface {
    /**
     * Must hold a MainActivity, because each bridge method casts to it.
     */
    Context activity;
    WebInterface(){

    }
    public WebInterface(android.support.v4.a.i activity) {
        this.activity = activity;
    }
    @JavascriptInterface
    public void toggleViewPager(boolean storyVisible) {
        ((MainActivity)activity).setSwipeEnabled(!storyVisible);
    }

    @JavascriptInterface
    public void setStoryCoordinates(float x, float y) {
        ((MainActivity)activity).dragViewPager(x,y);
    }
}
