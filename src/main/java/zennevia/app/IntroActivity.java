package zennevia.app;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

/**
 * The theme customizer: the colour palette, then the preview.
 */
public class IntroActivity extends AnimatedActivity {
    private ViewPager viewPager;

    @Override
    protected void attachBaseContext(Context base) {
        String lang = PreferenceManager.getDefaultSharedPreferences(base).getString("app_lang", "fella:sys_def");
        super.attachBaseContext(lang.equals("fella:sys_def") ? base : LocaleContextWrapper.wrap(base, lang));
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
