// The start: brings up the stand-in Peppers server (and Facebook Graph) on the port of
// R.string.peppers_http_server, then launches MainActivity under Robolectric as the launcher
// would. It prints what the screen shows and writes target/screen.png. With
// -Dpeppers.facebook.account=<id> it also taps the login button and shows what follows.
package stubserver;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltetec.peppers.MainActivity;
import com.teltetec.peppers.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The stub must listen on the port named in the app's own server address, so it is read
        // from that string resource; an address with no explicit port gives -1 here.
        Uri server = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.peppers_http_server));
        StubServer stub = StubServer.start(server.getPort());
        try {
            // Set before the activity is built, so any read of this property during launch already
            // sees the stub's Graph address.
            System.setProperty("peppers.graph.url", stub.graphUrl());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // setup() runs create, start and resume; visible() attaches the window so the decor
            // view is laid out and has a size to draw.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
            settle(2000);
            View login = activity.findViewById(R.id.login_button);
            // Only the presence of the account property is checked, not its value, and a layout
            // without the login button skips the click.
            if (login != null && System.getProperty("peppers.facebook.account") != null) {
                login.performClick();
                settle(4000);
            }
            View screen = activity.getWindow().getDecorView();
            StringBuilder text = new StringBuilder();
            describe(screen, text);
            System.out.println("Screen of " + activity.getClass().getSimpleName() + ":\n" + text);
            // The bitmap takes the laid-out window size, so the view must already be measured and
            // not zero-sized.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screen.png");
        } finally {
            // Stopping in finally frees the port even when launch, clicking or the screenshot
            // throws.
            stub.stop();
        }
    }

    /** Runs the main looper for a while, so that server answers arrive. */
    private static void settle(long millis) throws InterruptedException {
        // The wait is by clock, not until the queue is empty: settle(2000) gives roughly 200 idle
        // passes with 10 ms sleeps between them.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void describe(View view, StringBuilder out) {
        // A hidden or gone view is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextView subclasses, so their non-empty text is listed too,
        // depth first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
