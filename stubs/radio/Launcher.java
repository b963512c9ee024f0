/*
 * Starts the app here, as a tap on its launcher icon would on a phone: the stub station server on
 * the folder named by -Dstation, MainActivity through its lifecycle, then -Dseconds of real time
 * with the main looper's clock kept moving and each started service run by AndroidHost. At the end
 * it writes the screen to target/screen.png and prints that path. Run by the README's start
 * command; the normal test run leaves it out.
 */
package radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dradaro.electroswingrevolution.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        try (StationServer server = new StationServer()) {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AndroidHost host = new AndroidHost();
            long end = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000;
            long last = System.currentTimeMillis();
            while (last < end) {
                host.deliverStartedServices();
                Thread.sleep(50);
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.MILLISECONDS);
                last = now;
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png);
        }
    }
}
