/*
 * Exercises the Coupon tab through its screens. The activity is opened once per test and kept in a
 * field. openCouponList returns to the list and waits for its rows before each step, rows reads
 * the list through its adapter, and open taps a row and checks the screen and title it leads to.
 * The tests follow one dine-in coupon through redeeming, where a good code lowers its remaining
 * count and a bad one leaves it. They also check the location listeners the Redeem screen adds and
 * removes, and how setCouponResponse sorts coupons into the two groups.
 */
package com.caldetro.tgexpress;

import static com.caldetro.tgexpress.AppTestSupport.openTabs;
import static com.caldetro.tgexpress.AppTestSupport.selectTab;
import static com.caldetro.tgexpress.AppTestSupport.settle;
import static com.caldetro.tgexpress.AppTestSupport.shown;
import static com.caldetro.tgexpress.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import com.caldetro.tgexpress.base.AppMainTabActivity;
import com.caldetro.tgexpress.fragment.CouponFragment;
import com.caldetro.tgexpress.fragment.CouponInstructionFragment;
import com.caldetro.tgexpress.fragment.CouponItemForTakeOutFragment;
import com.caldetro.tgexpress.fragment.CouponItemFragment;
import com.caldetro.tgexpress.fragment.RedeemFragment;
import com.caldetro.tgexpress.model.Coupon;

/** Job 9: the Coupon tab (list from WSCoupon, instructions, a take-out coupon's image, redeeming a dine-in one). */
@RunWith(RobolectricTestRunner.class)
public class CouponTabTest {
    /**
     * A new rule instance is made for each test method.
     */
    @Rule
    public AppTestSupport.StandInServer server = new AppTestSupport.StandInServer();

    /**
     * Null at the start of every test, since JUnit makes a new test object per method;
     * openCouponList fills it on first use.
     */
    private AppMainTabActivity activity;

    @Test
    public void listsInstructsShowsATakeOutCouponAndRedeemsADineInOne() throws Exception {
        openCouponList();
        // Section headings are rows too, so the dine-in coupon sits at position 1 and the first
        // take-out coupon at position 3.
        assertEquals(List.of("Dine-in Coupons", "Free Thai Iced Tea with any entree (dine-in)", "Take-out/ Delivery Coupons",
                "$5 off take-out orders of $30 or more", "$3 off delivery orders of $25 or more", "$2 off each Pad Thai (up to 2)"),
                rows());

        // The instruction screen replaces the list, so openCouponList must be called again after
        // going back.
        shadowOf(activity).clickMenuItem(R.id.menu_coupon_instruction);
        assertTrue(shown(activity) instanceof CouponInstructionFragment);
        assertTrue(texts(shown(activity).getView()).get(0).startsWith("How coupons work"));
        shadowOf(activity).clickMenuItem(R.id.menu_back_redeem);
        openCouponList();

        // Position 3 is the first take-out coupon; its title is its remaining count.
        ImageView image = open(3, CouponItemForTakeOutFragment.class, "20 Remaining");
        // The coupon image loads asynchronously, so the test waits for a drawable.
        settle(() -> image.getDrawable() != null);
        // A take-out coupon offers no Redeem menu item; only dine-in coupons do.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_redeem));
        shadowOf(activity).clickMenuItem(R.id.menu_back_redeem);

        openCouponList();
        // Position 1 is the dine-in coupon, at 5 remaining before it is redeemed.
        open(1, CouponItemFragment.class, "5 Remaining");
        shadowOf(activity).clickMenuItem(R.id.menu_redeem);
        assertTrue(shown(activity) instanceof RedeemFragment);
        // The Redeem screen takes the coupon's description as the activity title.
        assertEquals("Free Thai Iced Tea with any entree (dine-in)", activity.getTitle().toString());
        redeem("Anna", "tea-4821");
        // Redeemed: back to the list, and the coupon now has one use less.
        settle(() -> shown(activity) instanceof CouponFragment);
        openCouponList();
        // The count reads 4 only after a successful redeem and a reload of the list.
        open(1, CouponItemFragment.class, "4 Remaining");
    }

    @Test
    public void redeemRefusesAnEmptyOrWrongCodeAndKeepsTheCoupon() throws Exception {
        openCouponList();
        open(1, CouponItemFragment.class, "5 Remaining");
        shadowOf(activity).clickMenuItem(R.id.menu_redeem);
        assertTrue(shown(activity) instanceof RedeemFragment);
        final TextView result = (TextView) activity.findViewById(R.id.redeem_result);
        // An empty code is refused on the spot, with no wait, so the check happens before any
        // server call.
        redeem("Anna", "");
        assertEquals("Please enter the redeemer and the code", result.getText().toString());
        redeem("Anna", "TEA-0000");
        // A wrong code comes back from the server asynchronously, so the test waits for the
        // message. The screen stays on Redeem.
        settle(() -> result.getText().toString().equals("Invalid redeem code."));
        assertTrue(shown(activity) instanceof RedeemFragment);
        activity.findViewById(R.id.back_to_coupon).performClick();
        openCouponList();
        // A refused redeem uses nothing: the count is still 5.
        open(1, CouponItemFragment.class, "5 Remaining");
    }

    @Test
    public void redeemScreenDropsLocationUpdatesWhenLeftAndOpensWithLocationOff() throws Exception {
        openCouponList();
        ShadowLocationManager location = AppTestSupport.location(activity);
        // Counts listeners already registered by other screens, so the check below measures only
        // the Redeem screen's own listener.
        int others = location.getLocationUpdateListeners().size();
        open(1, CouponItemFragment.class, "5 Remaining");
        shadowOf(activity).clickMenuItem(R.id.menu_redeem);
        assertTrue(shown(activity) instanceof RedeemFragment);
        // Opening Redeem adds exactly one location update listener.
        assertEquals(others + 1, location.getLocationUpdateListeners().size());
        activity.findViewById(R.id.back_to_coupon).performClick();
        openCouponList();
        // Leaving Redeem removes that listener again.
        assertEquals(others, location.getLocationUpdateListeners().size());

        // With location turned off the Redeem screen must still open.
        location.setLocationEnabled(false);
        open(1, CouponItemFragment.class, "5 Remaining");
        shadowOf(activity).clickMenuItem(R.id.menu_redeem);
        assertTrue(shown(activity) instanceof RedeemFragment);
    }

    @Test
    public void groupsDineInCouponsApartFromTakeOutAndDeliveryOnes() throws Exception {
        openCouponList();
        // Bypasses the server response and feeds the list directly.
        CouponFragment list = (CouponFragment) shown(activity);
        // Only both values at zero make a dine-in coupon; a minimum alone or a value alone is take-out.
        list.setCouponResponse(new Coupon[] {coupon(1, "Minimum only", 0, 10), coupon(2, "Dine-in", 0, 0),
                coupon(3, "Value only", 0.5, 0)});
        // With the values given above, only coupon 2 (value 0 and minimum 0) falls under dine-in.
        assertEquals(List.of("Dine-in Coupons", "Dine-in", "Take-out/ Delivery Coupons", "Minimum only", "Value only"), rows());
        // Row 3 is "Minimum only", which opens as a take-out coupon; its title shows the 7 set in
        // the helper.
        open(3, CouponItemForTakeOutFragment.class, "7 Remaining");
        shadowOf(activity).clickMenuItem(R.id.menu_back_redeem);
        openCouponList();
        list.setCouponResponse(new Coupon[0]);
        // An empty response yields a single message row instead of headings.
        assertEquals(List.of("No coupon available at this time"), rows());
    }

    private static Coupon coupon(int id, String description, double value, double minimum) {
        DateTime day = new DateTime(2025, 1, 1, 0, 0);
        // The 7 after the dates is the count the screens show as remaining. The dates span five
        // years so the coupon stays current.
        return new Coupon(104, id, "http://images.example/coupons/104-202.jpg", description, "", day, day.plusYears(5), 7,
                true, value, minimum, false, false, 0, 0, 0, false, false, false);
    }

    /** Opens the tabs on first use, shows the Coupon tab and waits for the list from WSCoupon. */
    private void openCouponList() throws Exception {
        // On first use the Coupon tab is selected as tab index 2. Later calls reuse the same
        // activity and only wait again.
        if (activity == null) {
            activity = openTabs();
            selectTab(activity, 2);
        }
        assertTrue(shown(activity) instanceof CouponFragment);
        // Waits until the list has at least one row.
        settle(() -> list().getAdapter() != null && list().getAdapter().getCount() > 0);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.coupon_list);
    }

    /** The first text of each row, as the list's adapter draws it. */
    private List<String> rows() {
        // Runs pending main-thread work so the adapter reflects the latest setCouponResponse.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = list().getAdapter();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the convert view makes the adapter build a fresh row, so the text is
            // what it draws now for position i.
            out.add(texts(adapter.getView(i, null, list())).get(0));
        }
        return out;
    }

    /** Taps row n and checks the screen it opens and that screen's title. */
    private ImageView open(int n, Class<?> screen, String title) {
        // The position is also passed as the id; no row view is given.
        list().performItemClick(null, n, n);
        assertTrue(screen.isInstance(shown(activity)));
        assertEquals(title, activity.getTitle().toString());
        // Every coupon screen opened here must have an image view with this id; it is returned so
        // callers can wait on its image.
        ImageView image = (ImageView) activity.findViewById(R.id.coupon);
        assertNotNull(image);
        return image;
    }

    private void redeem(String redeemer, String code) {
        ((TextView) activity.findViewById(R.id.redeemer)).setText(redeemer);
        ((TextView) activity.findViewById(R.id.redeem_code)).setText(code);
        activity.findViewById(R.id.redeem).performClick();
    }
}
