/*
 * Stand-in for the support library's alert dialog, whose builder the code names c.a_2: it makes a
 * real android.app.AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** The message. */
        public a_2 b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** The title. */
        public a_2 a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** The content view. */
        public a_2 a(View view) {
            builder.setView(view);
            return this;
        }

        /** The positive button. */
        public a_2 a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative button. */
        public a_2 b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog c() {
            return builder.create();
        }
    }
}
