/*
 * Checks the History tab end to end. One Spring Rolls order is paid by card, and the test then
 * finds it in the history table, opens it as a Summary, and reuses it into the cart. The order
 * number read from the receipt links the Summary to the history row. The last steps check
 * navigation after reuse: Back from the order form lands on Confirm on the History tab, and
 * switching to the Menu tab still shows the menu.
 */
package com.caldetro.tgexpress;

import static com.caldetro.tgexpress.AppTestSupport.contains;
import static com.caldetro.tgexpress.AppTestSupport.nextWithoutGratuity;
import static com.caldetro.tgexpress.AppTestSupport.openPayment;
import static com.caldetro.tgexpress.AppTestSupport.openTabs;
import static com.caldetro.tgexpress.AppTestSupport.selectTab;
import static com.caldetro.tgexpress.AppTestSupport.settle;
import static com.caldetro.tgexpress.AppTestSupport.shown;
import static com.caldetro.tgexpress.AppTestSupport.submitCard;
import static com.caldetro.tgexpress.AppTestSupport.texts;
import static com.caldetro.tgexpress.AppTestSupport.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TableLayout;
import android.widget.TextView;

import com.caldetro.tgexpress.base.AppMainTabActivity;
import com.caldetro.tgexpress.fragment.ConfirmFragment;
import com.caldetro.tgexpress.fragment.HistoryFragment;
import com.caldetro.tgexpress.fragment.MenuFragment;
import com.caldetro.tgexpress.fragment.SummaryFragment;
import com.caldetro.tgexpress.model.Order;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 8: the History tab lists past orders, opens one as its Summary and reuses it into the cart. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTabTest {
    /**
     * A new rule instance is made for each test method.
     */
    @Rule
    public AppTestSupport.StandInServer server = new AppTestSupport.StandInServer();

    @Test
    public void listsPastOrdersOpensOneAndReusesIt() throws Exception {
        final AppMainTabActivity activity = openTabs();
        openPayment(activity, 1, null);
        // The expiry is always one year ahead of the current month, formatted as MM/yy, so the
        // card never reads as expired.
        submitCard(activity, "Ann Lee", "4111111111111111",
                YearMonth.now().plusYears(1).format(DateTimeFormatter.ofPattern("MM/yy")), "123");
        settle(() -> shown(activity) instanceof SummaryFragment);
        // The receipt number is kept to find the same order in the history table.
        String orderNo = ((TextView) activity.findViewById(R.id.receipt_no)).getText().toString();
        shadowOf(activity).clickMenuItem(R.id.menu_back_to_menu);
        // Waits for the menu and for its waiting dialog to close before switching tabs.
        settle(() -> shown(activity) instanceof MenuFragment && !waiting());

        selectTab(activity, 3);
        final TableLayout table = (TableLayout) activity.findViewById(R.id.history_table);
        // Waits until the table has a third child, the first one the row assertions read.
        settle(() -> shown(activity) instanceof HistoryFragment && table.getChildCount() > 2);
        List<String> row = texts(table.getChildAt(2));
        // Columns 1 and 2 are order number and total. 6.98 is (5.95 + 0.50 packaging) × 1.0825 =
        // 6.982, rounded.
        assertEquals(Arrays.asList(orderNo, "$6.98"), row.subList(1, 3));
        table.getChildAt(2).performClick();
        // Waits until the Summary has drawn its totals, not only until it is shown.
        settle(() -> shown(activity) instanceof SummaryFragment && texts(shown(activity).getView()).contains("Total:"));
        assertTrue(texts(shown(activity).getView()).containsAll(Arrays.asList(orderNo, "Spring Rolls", "Packaging:", "$0.50")));
        // The order it shows carries the charges stored with it (n_charge_amt).
        Order order = shown(activity).getArguments().getParcelable(SummaryFragment.KEY_ORDER);
        assertEquals(0.50, order.getTotalCharge(), 0.001);

        shadowOf(activity).clickMenuItem(R.id.menu_reuse_order);
        AlertDialog reuse = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reuse This Order", shadowOf(reuse).getTitle().toString());
        // Confirming the reuse copies the order's items into the cart and opens Confirm.
        reuse.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> shown(activity) instanceof ConfirmFragment && !waiting());
        // Confirm lists the cart: the order's item was copied into it.
        assertTrue(texts(shown(activity).getView()).contains("Spring Rolls"));

        // The reused cart is checked out on the History tab: Back from the order form returns to
        // it, and the Menu tab still opens on the menu.
        nextWithoutGratuity(activity);
        // Back from the order form must return to Confirm on this tab, not to the menu.
        shadowOf(activity).clickMenuItem(R.id.menu_back);
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof ConfirmFragment);
        // As a person does, the tab changes only once Confirm has shown its cart again.
        settle(() -> contains(activity, "Total:") && !waiting());
        // Tab 1 is Menu; it must still open on the menu and not on the cart.
        selectTab(activity, 1);
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof MenuFragment);
    }
}
