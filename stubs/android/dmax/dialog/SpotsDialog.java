/*
 * Stand-in for the SpotsDialog library (dmax.dialog), which no registry here serves: a plain
 * progress dialog that shows its message, with only the Builder calls that the app makes.
 */
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class SpotsDialog extends AlertDialog {

    SpotsDialog(Context context, boolean cancelable) {
        super(context);
        setCancelable(cancelable);
    }

    public static class Builder {
        private Context context;
        private boolean cancelable = true;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Builds a plain AlertDialog with no animated spots, unlike the library's dialog.
         */
        public AlertDialog build() {
            return new SpotsDialog(context, cancelable);
        }
    }
}
