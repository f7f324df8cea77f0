package id.co.solvinia.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.co.solvinia.chat.stub.StubServer;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the replacement server and points the app at it through its own server setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    // Android's HttpURLConnection is OkHttp's; the JDK's drops the body of a 401 answer to a
    // streamed POST, so the host is given OkHttp's too.
    static { try { URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient())); } catch (Error alreadySet) {} }

    protected StubServer server;
    protected Context context;
    protected ActivityController<MainActivity> controller;

    @Before public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StubServer.start();
        new ApiClient(context).resetServer(server.origin());
    }

    @After public void stopServer() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    protected void signIn(String email, String password) throws Exception { new ApiClient(context).login(email, password); }

    /** Runs the main looper until condition holds, for work that goes through worker threads. */
    protected static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    protected static List<TextView> texts(View root) {
        List<TextView> found = new ArrayList<>();
        if (root instanceof TextView && root.isShown()) found.add((TextView) root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return found;
    }

    /** The view showing exactly this text, else the first one containing it. */
    protected static TextView text(View root, String containing) {
        TextView partial = null;
        for (TextView view : texts(root)) {
            if (view.getText().toString().equals(containing)) return view;
            if (partial == null && view.getText().toString().contains(containing)) partial = view;
        }
        return partial;
    }

    protected static boolean shows(View root, String containing) { return text(root, containing) != null; }

    protected View screen() { return controller.get().getWindow().getDecorView(); }

    /** The content of the newest dialog that is showing, or null. */
    protected static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }

    protected static void click(View root, String label) {
        TextView view = text(root, label);
        assertTrue("no view shows " + label, view != null);
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        idle();
    }

    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    protected static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }
}
