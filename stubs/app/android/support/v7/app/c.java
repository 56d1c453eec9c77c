/*
 * Stand-in for a shortened name of the support library's AlertDialog: c.a_2 is its Builder. The
 * app's code calls it under this name; each method hands on to the real AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {
    private c() {
    }

    /**
     * The dialog builder under its shortened name.
     */
    public static final class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Sets the title. */
        public a_2 a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** Sets the message. */
        public a_2 b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** Sets the content view. */
        public a_2 a(View view) {
            builder.setView(view);
            return this;
        }

        /** Sets the positive button. */
        public a_2 a(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        /** Sets the negative button. */
        public a_2 b(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        /** Sets the cancel listener. */
        public a_2 a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public Dialog c() {
            return builder.create();
        }
    }
}
