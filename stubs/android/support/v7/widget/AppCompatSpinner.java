// Stand-in for the support library's AppCompatSpinner (android.support.v7.widget.AppCompatSpinner), on android.widget.Spinner.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * No AppCompat background tinting here, unlike the library's spinner.
 */
public class AppCompatSpinner extends Spinner {
    public AppCompatSpinner(Context context) { super(context); }

    public AppCompatSpinner(Context context, AttributeSet attrs) { super(context, attrs); }
}
