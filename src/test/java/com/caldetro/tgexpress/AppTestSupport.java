package com.caldetro.tgexpress;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.caldetro.tgexpress.base.AppMainTabActivity;
import com.caldetro.tgexpress.datasource.BusinessHourDataSource;
import com.caldetro.tgexpress.datasource.CouponDataSource;
import com.caldetro.tgexpress.datasource.HourDataSource;
import com.caldetro.tgexpress.datasource.OrderItemDataSource;
import com.caldetro.tgexpress.datasource.WSDBUpdateDataSource;
import com.caldetro.tgexpress.fragment.ConfirmFragment;
import com.caldetro.tgexpress.fragment.MenuFragment;
import com.caldetro.tgexpress.fragment.NewMenuItemFragment;
import com.caldetro.tgexpress.fragment.OrderFragment;
import com.caldetro.tgexpress.fragment.PaymentFragment;
import com.caldetro.tgexpress.util.DBUtility;
import com.caldetro.tgexpress.util.MapUtility;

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

    /**
     * Clears the app's static singletons and its static menu, as a new process has them. Robolectric
     * keeps static state between tests, so a data source would otherwise hold the previous test's
     * context and database.
     */
    public static void freshProcess() {
        try {
            for (Class<?> c : new Class<?>[] {BusinessHourDataSource.class, CouponDataSource.class, HourDataSource.class,
                    OrderItemDataSource.class, WSDBUpdateDataSource.class, DBUtility.class, MapUtility.class}) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
            Field menu = MenuFragment.class.getDeclaredField("menu");
            Constructor<?> empty = menu.getType().getDeclaredConstructor();
            menu.setAccessible(true);
            empty.setAccessible(true);
            menu.set(null, empty.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app as a person does: the start screen, then Guest, which opens the tabs (Home shown). */
    public static AppMainTabActivity openTabs() {
        freshProcess();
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

    /**
     * Walks to the card screen as a person does: Menu tab, Spring Rolls with the quantity set by
     * "+", Add, checkout, the coupon with that description (none if null), Next without gratuity,
     * the billing form of a pickup order, Payment.
     */
    public static Fragment openPayment(final AppMainTabActivity activity, int quantity, String coupon) throws Exception {
        selectTab(activity, 1);
        final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.menu_list);
        settle(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0
                && !waiting());
        list.expandGroup(0);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        settle(() -> shown(activity) instanceof NewMenuItemFragment);
        for (int i = 1; i < quantity; i++) {
            activity.findViewById(R.id.btn_increase_quantity).performClick();
        }
        activity.findViewById(R.id.menu_add_item).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(() -> shown(activity) instanceof MenuFragment && !waiting());
        shadowOf(activity).clickMenuItem(R.id.menu_checkout);
        settle(() -> shown(activity) instanceof ConfirmFragment && !waiting());
        if (coupon != null) {
            activity.findViewById(R.id.coupon_button).performClick();
            ShadowAlertDialog coupons = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            coupons.clickOnItem(Arrays.asList(coupons.getItems()).indexOf(coupon));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        shadowOf(activity).clickMenuItem(R.id.menu_next);
        // "Would you like to add gratuity to the order?" - its positive button is "No".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> shown(activity) instanceof OrderFragment);
        int[] ids = {R.id.b_first_name, R.id.b_last_name, R.id.b_address_1, R.id.b_city, R.id.b_state, R.id.b_zip_code,
                R.id.b_telephone_no, R.id.b_email};
        String[] values = {"Ann", "Lee", "2200 Ross Avenue", "Dallas", "TX", "75201", "214-555-0100", "customer@example.com"};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(values[i]);
        }
        shadowOf(activity).clickMenuItem(R.id.menu_payment);
        settle(() -> shown(activity) instanceof PaymentFragment);
        return shown(activity);
    }

    /** True while a progress dialog is up (it keeps a person from tapping on). */
    public static boolean waiting() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Fills the card screen's fields and taps Submit. */
    public static void submitCard(AppMainTabActivity activity, String holder, String number, String expiry, String cvc) {
        ((EditText) activity.findViewById(R.id.holder_name)).setText(holder);
        ((EditText) activity.findViewById(R.id.credit_card_no)).setText(number);
        ((EditText) activity.findViewById(R.id.mm_yy)).setText(expiry);
        ((EditText) activity.findViewById(R.id.cvc)).setText(cvc);
        shadowOf(activity).clickMenuItem(R.id.menu_submit);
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
