package com.caldetro.tgexpress;

import static com.caldetro.tgexpress.AppTestSupport.message;
import static com.caldetro.tgexpress.AppTestSupport.openPayment;
import static com.caldetro.tgexpress.AppTestSupport.openTabs;
import static com.caldetro.tgexpress.AppTestSupport.selectTab;
import static com.caldetro.tgexpress.AppTestSupport.settle;
import static com.caldetro.tgexpress.AppTestSupport.shown;
import static com.caldetro.tgexpress.AppTestSupport.submitCard;
import static com.caldetro.tgexpress.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.caldetro.tgexpress.base.AppMainTabActivity;
import com.caldetro.tgexpress.datasource.CouponDataSource;
import com.caldetro.tgexpress.fragment.PaymentFragment;
import com.caldetro.tgexpress.fragment.SummaryFragment;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.caldetro.tgexpress.contentprovider.RestaurantContentProvider.ORDER_ITEM_URI;
import static com.caldetro.tgexpress.contentprovider.RestaurantContentProvider.ORDER_MAIN_URI;

/** Job 7: paying by card through WSOrderService, the stored order, the coupon redeem, the summary. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * JUnit builds a new test instance, and so a new StandInServer, for every test method.
     */
    @Rule
    public AppTestSupport.StandInServer server = new AppTestSupport.StandInServer();

    /**
     * Changing only its last digit, as the second test does, gives a number the app rejects as
     * wrongly formatted.
     */
    private static final String GOOD_CARD = "4111111111111111";
    /**
     * Always three years after the current month, as two-digit month, slash, two-digit year, so
     * the card never expires while the tests are run.
     */
    private static final String VALID_UNTIL = YearMonth.now().plusYears(3).format(DateTimeFormatter.ofPattern("MM/yy"));
    /**
     * Compared with equals against the app's message, so the text must match character for
     * character.
     */
    private static final String DECLINED = "Payment is decliened.";

    /** The values of one column in the rows that match, one string each. */
    private static String column(AppMainTabActivity activity, Uri uri, String column, String where, String... args) {
        StringBuilder out = new StringBuilder();
        // Only the one column is selected; where and args reach the provider unchanged, so a null
        // where matches every row, and two rows come back as "a,b".
        try (Cursor c = activity.getContentResolver().query(uri, new String[] {column}, where, args, null)) {
            while (c.moveToNext()) {
                // The comma goes in front of every value but the first, so one row gives no comma
                // and no row gives "".
                out.append(out.length() > 0 ? "," : "").append(c.getString(0));
            }
        }
        return out.toString();
    }

    @Test
    public void paysForTheCartStoresTheOrderAndShowsTheSummary() throws Exception {
        final AppMainTabActivity activity = openTabs();
        openPayment(activity, 1, null);
        // This card passes the app's checks, so the refusal comes from the service; the fragment
        // must stay and nothing may be stored.
        submitCard(activity, "Ann Lee", "4000000000000002", VALID_UNTIL, "123");
        settle(() -> DECLINED.equals(message()));
        assertTrue(shown(activity) instanceof PaymentFragment);
        // With a null where every stored order number would appear, so "" shows that no order was
        // stored at all.
        assertEquals("", column(activity, ORDER_MAIN_URI, "c_order_no", null));

        submitCard(activity, "Ann Lee", GOOD_CARD, VALID_UNTIL, "123");
        // Back on the waiting dialog leaves it up: the charge is sent, so Submit and Back wait for it.
        Dialog wait = ShadowDialog.getLatestDialog();
        wait.onBackPressed();
        assertTrue(wait.isShowing());
        // Waiting for the "Total:" label as well as the fragment makes sure the summary view is
        // filled before the receipt number and texts are read.
        settle(() -> shown(activity) instanceof SummaryFragment && texts(shown(activity).getView()).contains("Total:"));
        assertEquals("Your order has been placed", message());
        String orderNo = ((TextView) activity.findViewById(R.id.receipt_no)).getText().toString();
        // Only the leading six digits may vary; "-0104-001" must follow them exactly.
        assertTrue(orderNo, orderNo.matches("\\d{6}-0104-001"));
        String summary = texts(shown(activity).getView()).toString();
        // The view's texts come back as a list whose toString joins them with ", ", which is also
        // why the expected end below closes with "]".
        assertTrue(summary, summary.contains("Ann Lee, No., Item, Qty, Price, 1, Spring Rolls, 1, 5.95"));
        assertTrue(summary, summary.endsWith("Total:, $6.98]"));
        // The order is stored, its item now carries the order number, and the cart is empty.
        assertEquals("6.98", column(activity, ORDER_MAIN_URI, "round(n_customer_total, 2)", "c_order_no = ?", orderNo));
        assertEquals("Spring Rolls", column(activity, ORDER_ITEM_URI, "c_item_name", "c_order_no = ?", orderNo));
        assertEquals("", column(activity, ORDER_ITEM_URI, "c_item_name", "c_order_no = ?", "cart"));
    }

    @Test
    public void cardIsCheckedAndEachPaymentStatusHasItsMessage() throws Exception {
        final AppMainTabActivity activity = openTabs();
        PaymentFragment payment = (PaymentFragment) openPayment(activity, 1, null);
        // The card number here is good, so only the empty holder name can produce this message.
        submitCard(activity, "", GOOD_CARD, VALID_UNTIL, "123");
        assertEquals("Please enter your Holder Name", message());
        submitCard(activity, "Ann Lee", "4111111111111112", VALID_UNTIL, "123");
        assertEquals("Credit card is incorrect format, please try again.", message());
        // An expired card passes the app's checks; the service declines it (status 1).
        submitCard(activity, "Ann Lee", GOOD_CARD, YearMonth.now().minusMonths(1).format(DateTimeFormatter.ofPattern("MM/yy")), "123");
        settle(() -> DECLINED.equals(message()));
        // The other failure codes, as PaymentServiceTask hands them on.
        payment.done("", "", 2);
        settle(() -> "Payment problem".equals(message()));
        payment.done("", "", 9);
        settle(() -> "Error has occurred. Please try again".equals(message()));
        // Nothing was stored and the cart is kept.
        assertTrue(shown(activity) instanceof PaymentFragment);
        assertEquals("", column(activity, ORDER_MAIN_URI, "c_order_no", null));
        assertEquals("Spring Rolls", column(activity, ORDER_ITEM_URI, "c_item_name", "c_order_no = ?", "cart"));
    }

    @Test
    public void usedCouponIsRedeemedAndItsCountDropsOnTheServer() throws Exception {
        final AppMainTabActivity activity = openTabs();
        String coupon = "$5 off take-out orders of $30 or more";
        openPayment(activity, 6, coupon);
        // Coupon 202 has 20 left before payment; the drop to 19 below is the check that the redeem
        // reached the server.
        assertEquals(20, CouponDataSource.defaultCoupon(activity).getCoupon(202).getRemaining());
        submitCard(activity, "Ann Lee", GOOD_CARD, VALID_UNTIL, "123");
        settle(() -> shown(activity) instanceof SummaryFragment);
        assertTrue(texts(shown(activity).getView()).contains("Used coupon: " + coupon));
        // The order row keeps the coupon's id, not the text chosen on the payment screen.
        assertEquals("202", column(activity, ORDER_MAIN_URI, "CouponID", null));
        // The Coupon tab fetches the coupons again: the service now has one fewer.
        selectTab(activity, 2);
        // The count is waited for because the Coupon tab fetches it again from the server.
        settle(() -> CouponDataSource.defaultCoupon(activity).getCoupon(202).getRemaining() == 19);
    }
}
