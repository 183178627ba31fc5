package com.mivorio.dev385961.app363563;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric (the host here): opens the launcher, clicks through to the
 * screen named by the system property "screen" (its class's simple name, or none), prints the
 * texts on screen and writes a PNG of the window to the file named by "png" (start.png).
 * Run through the README's start command; skipped by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The host binds the screens to the player service, as Android does.
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        Activity shown = Robolectric.buildActivity(Activity000.class).setup().get();
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            String[] screens = shown.getResources().getStringArray(R.array.activity_000_screens);
            int position = Arrays.asList(screens).indexOf(shown.getPackageName() + "." + screen);
            ((ListView) shown.findViewById(R.id.screen_list)).performItemClick(null, position, 0);
            Intent intent = Shadows.shadowOf(shown).getNextStartedActivity();
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(type, intent).setup().get();
            ShadowLooper.idleMainLooper();
        }
        System.out.println("Screen: " + shown.getTitle());
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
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
