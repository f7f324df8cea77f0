package id.co.solvinia.chat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does, against the replacement server: prints what the first screen
 * shows and saves it as target/start.png. Run with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test public void start() throws Exception {
        View root = launch().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2280);
        System.out.println("Server: " + server.origin());
        for (TextView view : texts(root)) {
            String shown = view.getText().length() > 0 ? view.getText().toString() : view.getHint() == null ? "" : "[" + view.getHint() + "]";
            if (!shown.isEmpty()) System.out.println("  " + shown);
        }
        Bitmap bitmap = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen saved to target/start.png");
    }
}
