package zennevia.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Wraps a context in the app's language ("app_lang").
 */
public class LocaleContextWrapper extends ContextWrapper {
    // Set below Android M: the web views then tell their content height themselves
    static boolean legacyLocale = false;

    public LocaleContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, String language) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(language));
        return new LocaleContextWrapper(context.createConfigurationContext(config));
    }
}
