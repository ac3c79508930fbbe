/*
 * Shared Robolectric helpers that drive the app as a user would and wait for its background work.
 * Tests start with freshProcess, usually through openTabs or startTabs, then chain the step
 * helpers, each of which clicks real views or menu items and then calls settle with a condition on
 * the shown fragment, the visible texts and the absence of a progress dialog. Waiting always idles
 * the main looper between real sleeps, because worker threads post their results to it and those
 * tasks run only when the test idles it. The server rule runs a separate JVM whose ports must
 * answer before a test begins.
 */
package com.caldetro.tgexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import com.caldetro.tgexpress.base.AppMainTabActivity;
import com.caldetro.tgexpress.contentprovider.RestaurantContentProvider;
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
import com.caldetro.tgexpress.model.Order;
import com.caldetro.tgexpress.util.DBUtility;
import com.caldetro.tgexpress.util.MapUtility;

/**
 * What the tests and the launcher share: the stand-in web service (stubs/server), started fresh
 * for each test so that its in-memory state starts from its data file; waiting for the app's
 * worker threads and the main looper; the steps through the app that several tests take (Menu,
 * item, cart, Confirm, order form, Payment); the texts and messages on screen; a screenshot.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Runs stubs/server as its own process on 127.0.0.1:8080 and :80 for the duration of a test. */
    public static class StandInServer extends ExternalResource {
        /**
         * The child JVM; hold, release and after all act on its pid.
         */
        private Process process;

        @Override
        protected void before() throws Exception {
            // Runs the server on the same JVM binary as the tests, so no java on the PATH is
            // needed.
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // Built server classes and a JSON jar under target; if they are absent the process
            // exits and the port wait below fails after 20 s.
            String cp = "target/server-classes" + File.pathSeparator + "target/server-lib/json.jar";
            // Output and errors are appended to target/wsstub.log, so logs from every test in a
            // run collect in one file.
            process = new ProcessBuilder(java, "-cp", cp, "wsstub.WsStub", "stubs/server/data.json")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/wsstub.log")))
                    .start();
            // Polls for up to 20 s: each try needs 8080 and then 80 to accept within 500 ms, and
            // any refusal sleeps 100 ms and starts again from 8080, so the method returns only
            // once both ports listen.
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

        /** Stops the service's process, so that a request sent now waits for its answer until release. */
        public void hold() throws Exception {
            signal("STOP");
        }

        public void release() throws Exception {
            signal("CONT");
        }

        private void signal(String name) throws Exception {
            // Sends the signal with the external kill command, so this needs a Unix-like host;
            // waitFor lets kill finish before the caller goes on.
            new ProcessBuilder("kill", "-" + name, String.valueOf(process.pid())).start().waitFor();
        }

        @Override
        protected void after() {
            try {
                // Continues a process that a test left stopped, since a stopped process only acts
                // on the termination signal from destroy after it is continued, and waitFor would
                // otherwise hang.
                release();
            } catch (Exception e) {
                // after() cannot throw checked exceptions, so the failure is wrapped.
                throw new AssertionError(e);
            }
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
                    // A field counts as a singleton when it is static and has the class's own
                    // type, like _defaultDB in DBUtility or _defaultUtility in MapUtility; nulling
                    // it makes the next accessor build a new instance.
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
            // The menu is replaced with a new object from its type's no-argument constructor,
            // which must exist but may be private, hence setAccessible.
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
        AppMainTabActivity activity = startTabs().get();
        // Runs whatever setup posted to the main looper before the activity is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** As openTabs, keeping the tabs' controller (to recreate the activity). */
    public static ActivityController<AppMainTabActivity> startTabs() {
        // Clears statics before any activity exists, so the start screen and the tabs build their
        // singletons with this test's context.
        freshProcess();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.guest).performClick();
        // Robolectric only records the activity the Guest tap started; the tabs activity is built
        // here from that same intent.
        Intent tabs = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AppMainTabActivity.class, tabs).setup();
    }

    /** Selects a tab (0 Home, 1 Menu, 2 Coupon, 3 History, 4 More) as a tap on it does. */
    public static void selectTab(AppMainTabActivity activity, int tab) {
        // Switches tabs directly, without a touch event; idling lets the resulting fragment change
        // commit.
        activity.setCurrentTab(tab);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment the current tab shows. */
    public static Fragment shown(AppMainTabActivity activity) {
        // Idles first so a pending fragment transaction has committed; otherwise the previous
        // tab's fragment could be returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** Runs the main looper, letting worker threads post to it, until the condition holds. */
    public static void settle(Callable<Boolean> until) throws Exception {
        // Gives up after 20 s of wall time with a test failure; the 25 ms sleep gives worker
        // threads time, since idling runs only main-looper tasks.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after each idle, so a result a worker posted is seen on the next pass.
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
        // A final idle runs tasks posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shows the Menu tab and waits for the update's toast, the list's three categories and the hours
     * message, which it closes; returns the list.
     */
    public static ExpandableListView openMenu(final AppMainTabActivity activity) throws Exception {
        selectTab(activity, 1);
        assertTrue(shown(activity) instanceof MenuFragment);
        final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.menu_list);
        // Waits until some toast has shown, the adapter has exactly three groups, an alert's
        // message begins "We are" and no progress dialog is up; with any other number of groups
        // this runs into the 20 s timeout.
        settle(() -> ShadowToast.getTextOfLatestToast() != null && list.getExpandableListAdapter() != null
                && list.getExpandableListAdapter().getGroupCount() == 3 && message().startsWith("We are") && !waiting());
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
        return list;
    }

    /** From the Menu tab: taps item (group, child) and waits for its screen and its options (their dialog closed). */
    public static void openItem(final AppMainTabActivity activity, int group, int child) throws Exception {
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.menu_list);
        // Expanded first because a child only has a flat list position while its group is open.
        list.expandGroup(group);
        // With a null view, performItemClick goes straight to the list's click handling, as a tap
        // on that row would.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        settle(() -> shown(activity) instanceof NewMenuItemFragment && !waiting());
    }

    /** From the Menu tab: opens item (group, child), raises the quantity with +, taps Add and OK. */
    public static void addFromMenu(final AppMainTabActivity activity, int group, int child, int quantity) throws Exception {
        openItem(activity, group, child);
        // Taps + quantity - 1 times, for example 2 taps for a quantity of 3; a quantity of 1 or
        // less taps nothing.
        for (int i = 1; i < quantity; i++) {
            activity.findViewById(R.id.btn_increase_quantity).performClick();
        }
        activity.findViewById(R.id.menu_add_item).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The step is done once the Menu fragment is back and no progress dialog shows.
        settle(() -> shown(activity) instanceof MenuFragment && !waiting());
    }

    /** A cart line as NewMenuItemFragment.addItem writes it (rule tests only). */
    public static void putInCart(int menu, int item, double unitPrice, String options, int quantity, double total) {
        // Inserts directly through the content provider under the "cart" order number with price
        // number 1; total is stored as given, not recomputed from unitPrice and quantity.
        ContentValues values = new ContentValues();
        values.put("c_order_no", "cart");
        values.put("i_menu_id", menu);
        values.put("i_item_no", item);
        values.put("i_price_no", 1);
        values.put("n_unit_price", unitPrice);
        values.put("i_quantity", quantity);
        values.put("n_item_total_price", total);
        values.put("c_special_order", "");
        values.put("c_selected_item_option", options);
        RuntimeEnvironment.getApplication().getContentResolver().insert(RestaurantContentProvider.ORDER_ITEM_URI, values);
    }

    /** Checkout from the Menu tab; returns once the totals are shown. */
    public static void checkout(final AppMainTabActivity activity) throws Exception {
        // clickMenuItem fires the options-menu item by its id, as tapping it in the action bar
        // does.
        shadowOf(activity).clickMenuItem(R.id.menu_checkout);
        // contains matches whole texts, so a label must read exactly "Total:" for the wait to end.
        settle(() -> shown(activity) instanceof ConfirmFragment && contains(activity, "Total:") && !waiting());
    }

    /** Taps Delivery or Take-out and waits for the reloaded charges. */
    public static void chooseMode(final AppMainTabActivity activity, boolean delivery) throws Exception {
        activity.findViewById(delivery ? R.id.radioDelivery : R.id.radioTakeout).performClick();
        // The labels differ by mode, so the wait ends only once the chosen mode's charges are on
        // screen.
        settle(() -> contains(activity, delivery ? "Delivery Fee:" : "Packaging:") && !waiting());
    }

    /** Types a gratuity and presses Done. */
    public static void gratuity(AppMainTabActivity activity, String value) {
        EditText edit = (EditText) activity.findViewById(R.id.col_gratuity);
        edit.setText(value);
        // Calls the field's editor action listener just as the keyboard's Done key would.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Next on the Confirm screen; returns the Order it hands to the order form. */
    public static Order next(AppMainTabActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_next);
        return orderForm(activity);
    }

    /** Next with no gratuity typed: the screen asks for one, and "No" (its positive button) goes on. */
    public static Order nextWithoutGratuity(AppMainTabActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_next);
        // message() gives "" when no alert shows, so this fails if Next went straight on without
        // asking.
        assertEquals("Would you like to add gratuity to the order?", message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return orderForm(activity);
    }

    /** Waits for the order form; returns the Order it was handed. */
    private static Order orderForm(final AppMainTabActivity activity) throws Exception {
        // A non-null view means the form's fields exist, so fill can find them.
        settle(() -> shown(activity) instanceof OrderFragment && shown(activity).getView() != null);
        // Read back from the fragment's arguments under OrderFragment.KEY_ORDER.
        return shown(activity).getArguments().getParcelable(OrderFragment.KEY_ORDER);
    }

    /**
     * Field order for fill: first name, last name, address, city, state, zip, phone, email.
     */
    private static final int[] BILLING = {R.id.b_first_name, R.id.b_last_name, R.id.b_address_1, R.id.b_city,
            R.id.b_state, R.id.b_zip_code, R.id.b_telephone_no, R.id.b_email};

    /** Fills the order form's billing fields in BILLING's order. */
    public static void fill(AppMainTabActivity activity, String... values) {
        // Fills only as many fields as values are given, starting from the first; more than eight
        // values throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) {
            ((EditText) activity.findViewById(BILLING[i])).setText(values[i]);
        }
    }

    /**
     * Walks to the card screen as a person does: Menu tab, Spring Rolls with the quantity set by
     * "+", Add, checkout, the coupon with that description (none if null), Next without gratuity,
     * the billing form of a pickup order, Payment.
     */
    public static Fragment openPayment(final AppMainTabActivity activity, int quantity, String coupon) throws Exception {
        openMenu(activity);
        // Group 0, child 0 is the first item of the first category.
        addFromMenu(activity, 0, 0, quantity);
        checkout(activity);
        if (coupon != null) {
            activity.findViewById(R.id.coupon_button).performClick();
            // The coupon list is an alert with items; the coupon is matched by its exact
            // description among them, and the positive button then applies it.
            ShadowAlertDialog coupons = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            coupons.clickOnItem(Arrays.asList(coupons.getItems()).indexOf(coupon));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        nextWithoutGratuity(activity);
        // Fills all eight billing fields in BILLING order.
        fill(activity, "Ann", "Lee", "2200 Ross Avenue", "Dallas", "TX", "75201", "214-555-0100", "customer@example.com");
        // Payment is an options-menu item of the order form; the wait ends as soon as the Payment
        // fragment shows.
        shadowOf(activity).clickMenuItem(R.id.menu_payment);
        settle(() -> shown(activity) instanceof PaymentFragment);
        return shown(activity);
    }

    /** The device's location service as the tests see it: its providers and the screens' update listeners. */
    public static ShadowLocationManager location(Activity activity) {
        // Through this shadow, tests can enable providers and push locations to the listeners the
        // screens registered.
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /** True while a progress dialog is up (it keeps a person from tapping on). */
    public static boolean waiting() {
        // Scans every dialog recorded as shown, not just the latest, so a progress dialog under a
        // later alert still counts while it is showing.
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
        // No waiting here; callers settle on the outcome themselves.
        shadowOf(activity).clickMenuItem(R.id.menu_submit);
    }

    /** The message of the alert on screen (the latest dialog, if a showing alert but no progress dialog), or "". */
    public static String message() {
        // Only the latest dialog is considered; ProgressDialog is itself an AlertDialog subclass,
        // hence the explicit exclusion, and String.valueOf turns a null message into "null".
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
                ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : "";
    }

    /** True if a shown text of the current tab's screen is text. */
    public static boolean contains(AppMainTabActivity activity, String text) {
        // Matches whole texts, so "Total" would not match a label reading "Total:".
        return texts(activity.findViewById(R.id.realtabcontent)).contains(text);
    }

    /** The texts of the shown TextViews (buttons included) under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An invisible or gone view hides its whole subtree, so recursion stops there; a visible
        // view scrolled off screen is still collected.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, and EditText contents count too, since EditText is a TextView.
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
        // Sizes are clamped to at least 1 because createBitmap rejects zero, which a decor view
        // that was never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates target/ or whatever parent directory the file names.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Quality 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
