package com.caldetro.tgexpress;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import com.caldetro.tgexpress.base.AppMainTabActivity;

/**
 * What the tests and the launcher share: the stand-in web service (stubs/server), started fresh
 * for each test so that its in-memory state starts from its data file; waiting for the app's
 * worker threads and the main looper; the texts on screen; a screenshot.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Runs stubs/server as its own process on 127.0.0.1:8080 and :80 for the duration of a test. */
    public static class StandInServer extends ExternalResource {
        private Process process;

        @Override
        protected void before() throws Exception {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            String cp = "target/server-classes" + File.pathSeparator + "target/server-lib/json.jar";
            process = new ProcessBuilder(java, "-cp", cp, "wsstub.WsStub", "stubs/server/data.json")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/wsstub.log")))
                    .start();
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress("127.0.0.1", 8080), 500);
                    s.close();
                    try (Socket t = new Socket()) {
                        t.connect(new InetSocketAddress("127.0.0.1", 80), 500);
                        return;
                    }
                } catch (IOException e) {
                    Thread.sleep(100);
                }
            }
            fail("stand-in web service did not start");
        }

        @Override
        protected void after() {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Starts the app as a person does: the start screen, then Guest, which opens the tabs (Home shown). */
    public static AppMainTabActivity openTabs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.guest).performClick();
        Intent tabs = shadowOf(main).getNextStartedActivity();
        AppMainTabActivity activity = Robolectric.buildActivity(AppMainTabActivity.class, tabs).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Selects a tab (0 Home, 1 Menu, 2 Coupon, 3 History, 4 More) as a tap on it does. */
    public static void selectTab(AppMainTabActivity activity, int tab) {
        activity.setCurrentTab(tab);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment the current tab shows. */
    public static Fragment shown(AppMainTabActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** Runs the main looper, letting worker threads post to it, until the condition holds. */
    public static void settle(Callable<Boolean> until) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (until.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            Thread.sleep(25);
        }
    }

    /** Lets worker threads and the main looper run for a while, for things that show no sign. */
    public static void settleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown TextViews (buttons included) under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
    public static void screenshot(Activity activity, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
