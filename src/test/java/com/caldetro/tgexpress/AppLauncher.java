/*
 * Launches the app under Robolectric by resolving the MAIN/LAUNCHER intent for the app's own
 * package and building whatever activity class the manifest names there. setup() creates, starts
 * and resumes it; three seconds of worker and looper time follow before its visible texts are
 * printed and the window is saved through AppTestSupport.
 */
package com.caldetro.tgexpress;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host: starts the activity that the manifest marks MAIN/LAUNCHER, as
 * Android would, lets it settle, prints the texts on screen and writes target/start-screen.png.
 * Run it as the README says, with the stand-in web service running.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // resolveActivity gives only the class name, so the class is loaded by name; the cast is
        // unchecked because Class.forName returns Class<?>.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        AppTestSupport.settleFor(3000);

        System.out.println("Started " + type.getName() + "; on screen:");
        for (String text : AppTestSupport.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        File png = new File("target/start-screen.png");
        AppTestSupport.screenshot(activity, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
