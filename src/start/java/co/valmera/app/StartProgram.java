/*
 * Under Robolectric, serves backend answers from a JSON data file, then opens the app's launch
 * activity. It follows each activity that the current one starts, for at most five hops. On the
 * final screen it prints the activity class and every visible non-empty text, then renders the
 * window to a PNG file.
 */
package co.valmera.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import co.valmera.stub.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.nio.file.Path;
import java.util.List;

/**
 * The start command (see README): starts the stand-in backend, then the host (Robolectric)
 * creates the Application from the manifest and launches the launcher activity, following the activities it opens; then prints the
 * activity reached and the texts on its screen, and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start(18080, Path.of("stubs/backend/data.json"));
        ValmeraApplication app = (ValmeraApplication) RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // Stops at five hops or when a screen starts nothing. For example, launcher → login ends
        // at the login screen after two hops.
        for (int hop = 0; intent != null && hop < 5; hop++) {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs posted main-looper work, so any activity started from callbacks is queued
            // before it is read.
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity consumes the queued intent, so each is followed once.
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Screen texts: " + texts);

        // With the w360dp-h640dp-xhdpi qualifiers (2× density), the decor view measures about
        // 720×1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screenshot system property overrides the default output path.
        File file = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        backend.stop();
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
