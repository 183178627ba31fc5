package com.mivorio.dev385961.app363563;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric (the host here): opens the launcher, clicks through to the
 * screen named by the system property "screen" (its class's simple name, or none), prints the
 * texts on screen and writes a PNG of the window to the file named by "png" (start.png).
 * The stand-in host (stubs/host) serves the screens' network data while it runs, and the
 * services that a screen starts are run as the system would.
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
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
        StaticFileHost host = new StaticFileHost(new File("stubs/host"), 18043, 18097);
        app.getSharedPreferences("com.mivorio.dev385961.app363563.YouTube", 0).edit()
                .putString("feed_url", "http://127.0.0.1:18043/videos.xml").commit();
        Activity shown = Robolectric.buildActivity(Activity000.class).setup().get();
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            String[] screens = shown.getResources().getStringArray(R.array.activity_000_screens);
            int position = Arrays.asList(screens).indexOf(shown.getPackageName() + "." + screen);
            ((ListView) shown.findViewById(R.id.screen_list)).performItemClick(null, position, 0);
            Intent intent = Shadows.shadowOf(shown).getNextStartedActivity();
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(type, intent).setup().get();
            runStartedServices(app, audio);
        }
        host.stop();
        System.out.println("Screen: " + shown.getTitle());
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs the services that the screen started and lets what they send (and the images) arrive. */
    @SuppressWarnings("unchecked")
    private static void runStartedServices(Application app, ServiceController<AudioService> audio) throws Exception {
        for (int wait = 0; wait < 200; wait++) {
            Intent intent;
            while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                if (service == AudioService.class) {
                    audio.withIntent(intent).startCommand(0, 1);
                } else if (IntentService.class.isAssignableFrom(service)) {
                    Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
                }
                ShadowLooper.idleMainLooper();
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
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
