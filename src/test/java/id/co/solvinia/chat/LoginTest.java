package id.co.solvinia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTest {
    @Test public void startsToTheSignInScreen() {
        View root = launch().getWindow().getDecorView();
        assertNotNull(root.findViewById(R.id.login_username));
        assertNotNull(root.findViewById(R.id.login_password));
        assertTrue(shows(root, "Masuk"));
    }
}
