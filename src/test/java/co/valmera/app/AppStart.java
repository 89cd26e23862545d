package co.valmera.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import co.valmera.app.testing.TestApp;
import co.valmera.app.ui.common.loginV2.LoginLandingActivity;
import co.valmera.backend.BackendServer;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (see README): starts the backend replacement, launches the launcher screen
 * under Robolectric, prints the texts on screen and saves a picture of it to target/app-start.png.
 * Not one of the tests (surefire runs *Test classes); run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer backend = TestApp.startBackend();
        System.out.println("Backend replacement at " + backend.baseUrl());
        LoginLandingActivity activity = Robolectric.setupActivity(LoginLandingActivity.class);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("Screen " + activity.getClass().getSimpleName() + " shows:");
        for (String text : TestApp.texts(activity)) System.out.println("  " + text);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        backend.stop();
    }
}
