/*
 * Shows a ViewPager of IntroPagerAdapter pages, animated by DepthPageTransformer and drawn in
 * reverse order, inside a context wrapped to the app's language. getViewPager returns that pager.
 */
package zennevia.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

/**
 * The theme customizer: the colour palette, then the preview.
 */
public class IntroActivity extends AnimatedActivity {
    private ViewPager viewPager;

    @Override
    protected void attachBaseContext(Context base) {
        // This runs before onCreate, so the layout and strings are already loaded in the chosen
        // language.
        super.attachBaseContext(LocaleContextWrapper.wrapInAppLanguage(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        viewPager = findViewById(R.id.pager);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        viewPager.setAdapter(new IntroPagerAdapter(getSupportFragmentManager()));
    }

    public ViewPager getViewPager() {
        return viewPager;
    }
}
