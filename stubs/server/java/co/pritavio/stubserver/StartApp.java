// Starts the app here, as Android would: the backend stand-in on this machine, then the launcher
// activity under Robolectric (the host), until its screen settles; prints the screen's texts and
// saves a picture of it as target/screen.png. Run it with the README's start command.
package co.pritavio.stubserver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

public class StartApp {

    public static void main(String[] args) {
        // As on Android, where Retrofit hands its results to the main thread.
        System.setProperty("java.vm.name", "Dalvik");
        Result result = JUnitCore.runClasses(Screen.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {

        @Test
        public void show() throws Exception {
            BackendServer server = BackendServer.start(BackendServer.DEFAULT_PORT);
            try {
                Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
                ActivityController<Activity> controller = Robolectric.buildActivity(
                        Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
                controller.setup();
                Activity activity = settle(controller.get());
                View root = activity.getWindow().getDecorView();
                System.out.println("Screen: " + activity.getClass().getSimpleName());
                printTexts(root);
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Saved target/screen.png");
            } finally {
                server.stop();
            }
        }

        /** Runs the main looper, following started activities, until nothing changes for a while. */
        private static Activity settle(Activity activity) throws Exception {
            long quietSince = System.currentTimeMillis();
            long end = quietSince + 30000;
            while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 3000) {
                boolean busy = !Shadows.shadowOf(Looper.getMainLooper()).isIdle();
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
                    busy = true;
                }
                if (busy) {
                    quietSince = System.currentTimeMillis();
                }
                Thread.sleep(100);
            }
            return activity;
        }

        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
