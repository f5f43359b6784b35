package zennevia.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Wraps a context in the app's language ("app_lang").
 */
public class LocaleContextWrapper extends ContextWrapper {
    // Set below Android M: the web views then tell their content height themselves
    static boolean heightListenerEnabled = false;

    public LocaleContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, String language) {
        // A copy, so the base context's own configuration is left as it is.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // Read as a BCP 47 language tag, e.g. "pt-BR".
        config.setLocale(Locale.forLanguageTag(language));
        return new LocaleContextWrapper(context.createConfigurationContext(config));
    }

    // The context in the "app_lang" preference's language, or as it is for the system's
    static Context wrapInAppLanguage(Context base) {
        // The default value stands for the system's language and leaves the context unwrapped.
        String lang = PreferenceManager.getDefaultSharedPreferences(base).getString("app_lang", "fella:sys_def");
        return lang.equals("fella:sys_def") ? base : wrap(base, lang);
    }
}
