// Stand-in for the support library's AlertDialog (android.support.v7.app.AlertDialog, shrunk name d) and its Builder (shrunk name a), on android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * In this stub the dialog only wraps a platform AlertDialog and offers nothing but show(), unlike
 * the support library's AlertDialog, which is itself a Dialog.
 */
public class d {
    private final AlertDialog dialog;

    d(AlertDialog dialog) { this.dialog = dialog; }

    public void show() { dialog.show(); }

    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) { builder = new AlertDialog.Builder(context); }

        // setTitle
        public a a(int titleId) { builder.setTitle(titleId); return this; }

        // setMessage
        public a b(int messageId) { builder.setMessage(messageId); return this; }

        // setIcon
        public a c(int iconId) { builder.setIcon(iconId); return this; }

        // setPositiveButton
        public a a(int textId, DialogInterface.OnClickListener listener) { builder.setPositiveButton(textId, listener); return this; }

        // setNeutralButton
        public a b(int textId, DialogInterface.OnClickListener listener) { builder.setNeutralButton(textId, listener); return this; }

        // setNegativeButton
        public a c(int textId, DialogInterface.OnClickListener listener) { builder.setNegativeButton(textId, listener); return this; }

        // create
        public d b() { return new d(builder.create()); }

        // show
        public d c() {
            d dialog = b();
            dialog.show();
            return dialog;
        }
    }
}
