/*
 * Settings screen that applies the chosen app language and theme, then shows SettingsFragment in
 * the content area. Back and the home button both start a fresh MainActivity with the backward
 * slide and finish this one.
 */
package zennevia.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

public class Settings extends AnimatedActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // "fella:sys_def", which is also the default when the preference is unset, means follow
        // the system language; any other value wraps the context in that locale before resources
        // load.
        String lang = PreferenceManager.getDefaultSharedPreferences(base)
                .getString("app_lang", "fella:sys_def");
        boolean sysDef = lang.equals("fella:sys_def");
        Context newContext = (!sysDef ? LocaleContextWrapper.wrap(base, lang) : base);
        super.attachBaseContext(newContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.v7.app.g.a(true);
        g().a("Fella");
        applyTheme();
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public void onBackPressed() {
        returnToMain();
    }

    private void returnToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // startActivity has just queued the forward slide; this replaces it so leaving settings
        // slides backwards.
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
