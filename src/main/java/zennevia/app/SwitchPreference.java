/*
 * Subclass of the platform SwitchPreference that adds no behaviour; its three constructors forward
 * to the matching parent ones, and XML inflation uses the two-argument one.
 */
package zennevia.app;

import android.content.Context;
import android.util.AttributeSet;

public class SwitchPreference extends android.preference.SwitchPreference {
    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchPreference(Context context) {
        super(context);
    }

}
