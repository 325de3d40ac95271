package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's alert dialog, under the short names the app calls: its
 * builder {@link a} keeps the parameters in the field {@code a} and creates a framework
 * AlertDialog from them.
 */
public class c {

    /** The builder's parameters, under the names the app reads and writes. */
    public static class Params {
        public final Context a;
        public CharSequence f;
        public CharSequence k;
        public DialogInterface.OnClickListener l;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            a = context;
        }
    }

    public static class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** Sets the content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Sets the positive (OK) button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        /** Sets the cancel listener. */
        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
                    .setTitle(a.f)
                    .setMessage(a.message)
                    .setView(a.view)
                    .setPositiveButton(android.R.string.ok, a.positiveListener)
                    .setOnCancelListener(a.cancelListener);
            if (a.k != null) builder.setNegativeButton(a.k, a.l);
            return builder.create();
        }
    }
}
