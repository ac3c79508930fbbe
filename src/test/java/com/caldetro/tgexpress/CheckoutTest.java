/*
 * Drives the Confirm screen under Robolectric: each test opens the tabs, fills the cart from the
 * menu or through putInCart, checks out, then reads the strings the screen draws and the Order
 * that next returns from the order form. Screen amounts are matched as formatted text. Order
 * amounts are compared with tolerances because the Order keeps unrounded tax and total. The last
 * test skips the screens and calls CouponDataSource directly, to pin which coupons are offered for
 * an amount, a cart, a mode and a day.
 */
package com.caldetro.tgexpress;

import static com.caldetro.tgexpress.AppTestSupport.addFromMenu;
import static com.caldetro.tgexpress.AppTestSupport.checkout;
import static com.caldetro.tgexpress.AppTestSupport.chooseMode;
import static com.caldetro.tgexpress.AppTestSupport.contains;
import static com.caldetro.tgexpress.AppTestSupport.gratuity;
import static com.caldetro.tgexpress.AppTestSupport.message;
import static com.caldetro.tgexpress.AppTestSupport.next;
import static com.caldetro.tgexpress.AppTestSupport.nextWithoutGratuity;
import static com.caldetro.tgexpress.AppTestSupport.openMenu;
import static com.caldetro.tgexpress.AppTestSupport.openTabs;
import static com.caldetro.tgexpress.AppTestSupport.putInCart;
import static com.caldetro.tgexpress.AppTestSupport.settle;
import static com.caldetro.tgexpress.AppTestSupport.shown;
import static com.caldetro.tgexpress.AppTestSupport.startTabs;
import static com.caldetro.tgexpress.AppTestSupport.texts;
import static com.caldetro.tgexpress.AppTestSupport.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.caldetro.tgexpress.base.AppMainTabActivity;
import com.caldetro.tgexpress.datasource.CouponDataSource;
import com.caldetro.tgexpress.fragment.ConfirmFragment;
import com.caldetro.tgexpress.fragment.HomeFragment;
import com.caldetro.tgexpress.model.ConfirmInfo;
import com.caldetro.tgexpress.model.Coupon;
import com.caldetro.tgexpress.model.Order;
import com.caldetro.tgexpress.model.OrderItem;
import com.caldetro.tgexpress.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: the Confirm screen (cart, charges, tax, coupons, gratuity, takeout/delivery) and its rules. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    /**
     * JUnit builds a new test object for each method, so each test gets its own rule instance.
     */
    @Rule
    public AppTestSupport.StandInServer server = new AppTestSupport.StandInServer();

    @Test
    public void confirmShowsTheCartAndNextOpensTheOrderForm() throws Exception {
        AppMainTabActivity activity = openTabs();
        openMenu(activity);
        addFromMenu(activity, 1, 0, 2);
        checkout(activity);
        List<String> shown = texts(activity.findViewById(R.id.realtabcontent));
        // Two Pad Thai at 12.95 make 25.90. Tax is taken on subtotal plus packaging: 26.40 × 8.25%
        // = 2.178, shown as $2.18, so the total is 25.90 + 0.50 + 2.18 = 28.58. The suggested 20%
        // gratuity is taken on the subtotal only (25.90 × 0.2 = 5.18).
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Pad Thai", "2", "25.90",
                "Coupon", "Select item", "SubTotal:", "$25.90", "Packaging:", "$0.50", "Tax 8.25%:", "$2.18", "Total:", "$28.58", "20% = $5.18")));

        // In delivery mode the 3.50 fee takes the place of packaging: (25.90 + 3.50) × 8.25% =
        // 2.4255, shown as $2.43, for a total of 25.90 + 3.50 + 2.43 = 31.83.
        chooseMode(activity, true);
        shown = texts(activity.findViewById(R.id.realtabcontent));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Delivery Fee:", "$3.50", "$2.43", "$31.83")));
        // The gratuity is added only to the amount shown (31.83 + 4 = 35.83); the Order below
        // keeps it apart from its total.
        gratuity(activity, "4");
        assertTrue(contains(activity, "$35.83"));

        Order order = next(activity);
        assertEquals(1, order.getIsDelivery());
        // The order total is the pre-gratuity 31.83, and the tip travels separately in getTipAmt.
        assertEquals(31.83, order.getTotal(), 0.005);
        assertEquals(4.0, order.getTipAmt(), 0.001);
    }

    @Test
    public void totalsAddOptionsChargesTaxCouponAndGratuity() throws Exception {
        final AppMainTabActivity activity = openTabs();
        openMenu(activity);
        putInCart(2, 1, 12.95, "12,22", 3, 50.85);   // Pad Thai, Large + Fried Egg, 3 x 16.95
        putInCart(3, 1, 3.50, "11", 1, 3.50);        // Thai Iced Tea, Small
        checkout(activity);
        List<String> shown = texts(activity.findViewById(R.id.realtabcontent));
        // 50.85 + 3.50 gives a 54.35 subtotal. Tax is (54.35 + 0.50) × 8.25% = 4.525, shown as
        // $4.53, and the total is 59.38. The gratuity hints are 15% and 20% of 54.35, rounded to
        // cents.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(
                "$54.35", "$0.50", "$4.53", "$59.38", "15% = $8.15", "20% = $10.87")));

        // The coupons that apply to a take-out order of $59.38 with Pad Thai in it; the item coupon
        // takes $2 off each Pad Thai, up to its quantity of 2.
        activity.findViewById(R.id.coupon_button).performClick();
        AlertDialog coupons = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView names = coupons.getListView();
        // Only two coupons are listed: the $3 delivery coupon is left out because the order is
        // take-out.
        assertEquals(2, names.getAdapter().getCount());
        assertEquals("$5 off take-out orders of $30 or more", names.getAdapter().getItem(0));
        assertEquals("$2 off each Pad Thai (up to 2)", names.getAdapter().getItem(1));
        // Row 1 is the item coupon; OK applies it.
        shadowOf(coupons).clickOnItem(1);
        coupons.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown = texts(activity.findViewById(R.id.realtabcontent));
        // The coupon takes 2 × $2 off the subtotal, giving 50.35. Tax becomes 50.85 × 8.25% =
        // 4.195, shown as $4.20, and the total 55.045 is shown as $55.05.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(
                "Pad Thai discounts:  $4.00", "$50.35", "$4.20", "$55.05")));
        gratuity(activity, "5");
        assertTrue(contains(activity, "$60.05"));

        Order order = next(activity);
        assertEquals(50.35, order.getSubTotal(), 0.001);
        // The Order holds the unrounded tax and total, not the cents the screen showed.
        assertEquals(4.195, order.getTaxAmt(), 0.001);
        assertEquals(55.045, order.getTotal(), 0.001);
        assertEquals(5.0, order.getTipAmt(), 0.001);
        assertEquals(204, order.getCouponId());

        // Back on Confirm the coupon row starts over and the totals are undiscounted again: the
        // order must not carry the coupon the screen no longer shows.
        shadowOf(activity).clickMenuItem(R.id.menu_back);
        // $64.38 is the undiscounted 59.38 plus the 5 gratuity entered before, so the gratuity
        // survives going back while the coupon does not.
        settle(() -> shown(activity) instanceof ConfirmFragment && contains(activity, "$64.38"));
        assertTrue(contains(activity, "Select item"));
        order = next(activity);
        assertEquals(54.35, order.getSubTotal(), 0.001);
        // Coupon id 0 means no coupon is carried.
        assertEquals(0, order.getCouponId());

        // Switching to delivery reloads the cart as well, so a coupon chosen for take-out is dropped.
        shadowOf(activity).clickMenuItem(R.id.menu_back);
        // The coupon button is tapped only after the reload's waiting dialog is gone.
        settle(() -> shown(activity) instanceof ConfirmFragment && contains(activity, "$64.38") && !waiting());
        activity.findViewById(R.id.coupon_button).performClick();
        coupons = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(coupons).clickOnItem(1);
        coupons.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Choosing delivery reloads the cart after the item coupon has been picked again.
        chooseMode(activity, true);
        assertEquals(0, next(activity).getCouponId());
    }

    @Test
    public void nextNeedsTheDeliveryMinimumAndAsksForGratuity() throws Exception {
        final AppMainTabActivity activity = openTabs();
        openMenu(activity);
        putInCart(1, 1, 5.95, "", 1, 5.95);          // Spring Rolls
        checkout(activity);
        chooseMode(activity, true);
        // Spring Rolls delivered: (5.95 + 3.50) × 1.0825 = 10.229, shown as $10.23.
        assertTrue(contains(activity, "$10.23"));
        shadowOf(activity).clickMenuItem(R.id.menu_next);
        // Both the 5.95 subtotal and the 10.23 total are under the minimum, so this case does not
        // show which of them is compared.
        assertEquals("Minimum for delivery is $15.0", message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissing the message leaves the person on Confirm rather than moving to the order
        // form.
        assertTrue(shown(activity) instanceof ConfirmFragment);

        // Take-out has no minimum; with no gratuity the screen asks, and "No" goes on without one.
        chooseMode(activity, false);
        // nextWithoutGratuity answers No to the gratuity prompt; the order then carries a zero
        // tip.
        Order order = nextWithoutGratuity(activity);
        assertEquals(0, order.getIsDelivery());
        assertEquals(0.0, order.getTipAmt(), 0.001);
    }

    @Test
    public void gratuityIsKeptWhenTheActivityIsRecreated() throws Exception {
        ActivityController<AppMainTabActivity> tabs = startTabs();
        openMenu(tabs.get());
        putInCart(2, 1, 12.95, "11", 2, 25.90);
        checkout(tabs.get());
        gratuity(tabs.get(), "4");

        // A configuration change rebuilds the activity while Confirm is shown; the gratuity stays
        // stored for the next Confirm screen.
        tabs.recreate();
        // After the rebuild the activity starts on Home, not on Confirm.
        assertTrue(shown(tabs.get()) instanceof HomeFragment);
        // The entered 4 is read back from shared preferences, where ConfirmInfo keeps it.
        assertEquals(4f, ConfirmInfo.getGratuityValue(Utility.getSharedPreferences(tabs.get())), 0.001f);
    }

    @Test
    public void couponsAreOfferedByMinimumItemModeAndDate() {
        // Starts from a fresh process state, so only the six coupons inserted here are in the data
        // source.
        AppTestSupport.freshProcess();
        DateTime today = new DateTime(DateTimeZone.UTC).withTimeAtStartOfDay();
        CouponDataSource source = CouponDataSource.defaultCoupon(RuntimeEnvironment.getApplication());
        // Dates are midnight UTC of today, so the begin and end checks fall exactly on day
        // boundaries. Coupon 306 has value and minimum both zero.
        source.insertCoupons(new Coupon[] {
            coupon(301, today.minusDays(1), today.plusDays(30), 5, 30, false, false, true),
            coupon(302, today, today.plusDays(30), 3, 25, false, true, false),       // starts today
            coupon(303, today.minusDays(1), today.plusDays(30), 2, 0, true, true, true),  // Pad Thai
            coupon(304, today.minusDays(30), today.minusDays(1), 4, 10, false, true, true), // ended
            coupon(305, today.plusDays(1), today.plusDays(30), 4, 10, false, true, true),   // not yet
            coupon(306, today.minusDays(1), today.plusDays(30), 0, 0, false, true, true),   // no minimum
        });
        OrderItem[] padThai = { new OrderItem(1, 2, "Entrees", 1, "Pad Thai", "", 12.95, "", 1, "", 12.95, "", "A") };
        OrderItem[] rolls = { new OrderItem(1, 1, "Appetizers", 1, "Spring Rolls", "", 5.95, "", 1, "", 5.95, "", "A") };

        // At exactly 30.00 coupon 301's minimum of 30 is met, so the minimum is inclusive. 303
        // matches the Pad Thai line. 302 is delivery only, 304 has ended, 305 has not begun, and
        // 306 is not offered.
        assertEquals("[301, 303]", ids(source.getBothCouponTypeForTakeout(30.00, padThai)));
        // One cent under 301's minimum, and no Pad Thai for 303, leaves nothing.
        assertEquals("[]", ids(source.getBothCouponTypeForTakeout(29.99, rolls)));
        // 302 starts today and is offered, so the begin day counts as valid. 301 is take-out only.
        assertEquals("[302, 303]", ids(source.getBothCouponTypeForDelivery(25.00, padThai)));
        // 24.99 misses 302's minimum of 25, and the Spring Rolls line does not match 303.
        assertEquals("[]", ids(source.getBothCouponTypeForDelivery(24.99, rolls)));
    }

    /**
     * Only a specific coupon gets nonzero values in the three fields after the specific flag;
     * every other field is the same for all the coupons built here.
     */
    private static Coupon coupon(int id, DateTime begin, DateTime end, double value, double minimum,
            boolean specific, boolean delivery, boolean takeout) {
        return new Coupon(104, id, "", "Coupon " + id, "", begin, end, 10, true, value, minimum, false,
                specific, specific ? 2 : 0, specific ? 1 : 0, specific ? 2 : 0, false, delivery, takeout);
    }

    /**
     * Keeps the data source's order, so the assertions check both which coupons come back and
     * their order.
     */
    private static String ids(List<Coupon> coupons) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Coupon c : coupons) {
            ids.add(c.getCouponId());
        }
        return ids.toString();
    }
}
