// The start: a short Robolectric launcher, not a test and not in the default test run. The host
// creates GlobalApplication, the launcher activity starts from its launch intent (with a deeplink
// when -Dstart.deeplink is given), an install referrer from -Dstart.referrer goes out as the
// store's INSTALL_REFERRER broadcast, the main looper runs a minute of its clock, and a PNG of the screen
// is written to target/start-screen.png. Run by stubs/start.sh with the stand-in server.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import net.valsarex.onlinegamewithbillingml.ValsarexOnlineGameWithBillingMLActivity;

/**
 * Sets up the launcher activity from the package's launch intent, adding the deeplink only when
 * the property is non-empty, then sends the referrer broadcast only when that property is
 * non-empty. Forty steps advance the looper 1.5 s each, 60 s in all, with 4 s real sleep. The
 * decor view is then drawn to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String deeplink = System.getProperty("start.deeplink", "");
        String referrer = System.getProperty("start.referrer", "");

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (!deeplink.isEmpty()) launch.setData(Uri.parse(deeplink));
        Activity activity = Robolectric.buildActivity(ValsarexOnlineGameWithBillingMLActivity.class, launch).setup().get();

        if (!referrer.isEmpty()) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        }

        // A few seconds of real time for the background requests; the main looper's clock goes a
        // minute, past the referrer wait and the install registration after 50 s
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            Thread.sleep(100);
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start-screen.png");
    }
}
