package zennevia.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

public class Settings extends AnimatedActivity {

    @Override
    protected void attachBaseContext(Context base) {
        String lang = PreferenceManager.getDefaultSharedPreferences(base)
                .getString("app_lang", "fella:sys_def");
        boolean sysDef = lang.equals("fella:sys_def");
        Context newContext = (!sysDef ? AppFlags.applyLocale(base, lang) : base);
        super.attachBaseContext(newContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.v7.app.g.a(true);
        g().a("Fella");
        try {
            if (MainActivity.themeColor != null && MainActivity.themeColorSecondary != null &&
                    (!MainActivity.themeColor.equals("normal") || (!MainActivity.themeColor.equals("normal") && MainActivity.onlyNav)) &&
                    !MainActivity.themeColorSecondary.equals("normal")) {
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
                        drawable.setColorFilter(Color.parseColor(MainActivity.themeColor), PorterDuff.Mode.MULTIPLY);
                        g().a(drawable);
                    }
                } else {
                    g().a(new ColorDrawable(Color.parseColor(MainActivity.themeColor)));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(Color.parseColor(MainActivity.themeColorSecondary));
                    getWindow().setNavigationBarColor(Color.parseColor(MainActivity.themeColorSecondary));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public void onBackPressed() {
        returnToMain();
    }

    private void returnToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        applyBackTransition();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            case android.R.id.home:
                returnToMain();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }
}
