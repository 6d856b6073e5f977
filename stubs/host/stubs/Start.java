/*
 * The host's part of the start: runs the app's launcher activity under Robolectric with the
 * account server stand-in and the keystore stand-in, as a phone would run it, and saves a
 * screenshot of the screen to the path in the stubs.screenshot property.
 * Run: mvn -q test -Dtest=Start
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test public void launch() throws Exception {
        MemoryKeyStore.install();
        try (AccountServer server = new AccountServer().start()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, 0).get(0);
            Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name)
                    .asSubclass(Activity.class), main).setup().get();
            for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream output = new FileOutputStream(System.getProperty("stubs.screenshot"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("Start: " + launcher.activityInfo.name + " shown, screenshot at "
                    + System.getProperty("stubs.screenshot"));
        }
    }
}
