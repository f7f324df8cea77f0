/*
 * Wraps the platform AutofillManager for the login form. configure gives the form and its two
 * inputs fixed ids and marks them important for autofill, with username, email and password hints,
 * so an autofill service can recognise them. begin cancels any open autofill session, complete
 * commits it, and request asks the service to fill one field. Each call looks up the manager from
 * the activity, does nothing when there is none, and swallows IllegalStateException. No state is
 * kept between calls.
 */
package id.co.solvinia.chat;

import android.app.Activity;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.widget.EditText;
import android.widget.Toast;

final class LoginAutofill {
    static void begin(Activity activity) {
        AutofillManager manager = activity.getSystemService(AutofillManager.class);
        // Cancelling drops any session left from an earlier screen state; only
        // IllegalStateException is caught, so other failures still propagate.
        if (null != manager) try { manager.cancel(); } catch (IllegalStateException ignored) {
            // No active session is acceptable.
        }
    }

    /**
     * Fixed resource ids give these views the same identity each time the form is built. The
     * transformation method masks the password on its own, independent of the input type the
     * caller set.
     */
    static void configure(View form, EditText email, EditText password) {
        form.setId(R.id.login_form);
        form.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        email.setId(R.id.login_username);
        email.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        email.setAutofillHints(View.AUTOFILL_HINT_USERNAME, View.AUTOFILL_HINT_EMAIL_ADDRESS);
        password.setId(R.id.login_password);
        password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    static void complete(Activity activity) {
        AutofillManager manager = activity.getSystemService(AutofillManager.class);
        // Commit tells the service that the current values were used, which is what lets it offer
        // to save them.
        if (null != manager) try { manager.commit(); } catch (IllegalStateException ignored) {
            // No active session is acceptable.
        }
    }

    /** Asks the autofill service to fill the given field, or tells the user to enable one. */
    static void request(Activity activity, EditText field) {
        AutofillManager manager = activity.getSystemService(AutofillManager.class);
        if (null == manager || !manager.isEnabled()) {
            Toast.makeText(activity,
                    "Aktifkan Samsung Pass atau pengelola sandi di pengaturan pengisian otomatis HP.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Focus is requested first and the fill request is posted, so it runs after the focus
        // change has been processed; the attach check skips views removed in the meantime.
        field.requestFocus();
        field.post(() -> {
            if (field.isAttachedToWindow()) {
                try { manager.requestAutofill(field); } catch (IllegalStateException ignored) {
                    // The autofill request is best effort.
                }
            }
        });
    }

    private LoginAutofill() { /* Stateless platform facade. */ }
}
