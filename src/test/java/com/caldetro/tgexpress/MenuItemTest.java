/*
 * Exercises the item screen for Pad Thai: options, special instructions, quantity and price. It
 * covers adding to the cart and then saving and deleting the line from Confirm, and it checks
 * choices kept across a stop and restart of the activity and on recycled list rows. Helpers wait
 * for the option rows to load, find a row by its title after scrolling, and read the single cart
 * line straight from the content provider. The on-screen price is checked against the stored
 * quantity, total, option ids and instruction.
 */
package com.caldetro.tgexpress;

import static com.caldetro.tgexpress.AppTestSupport.checkout;
import static com.caldetro.tgexpress.AppTestSupport.openItem;
import static com.caldetro.tgexpress.AppTestSupport.openMenu;
import static com.caldetro.tgexpress.AppTestSupport.openTabs;
import static com.caldetro.tgexpress.AppTestSupport.settle;
import static com.caldetro.tgexpress.AppTestSupport.shown;
import static com.caldetro.tgexpress.AppTestSupport.startTabs;
import static com.caldetro.tgexpress.AppTestSupport.texts;
import static com.caldetro.tgexpress.AppTestSupport.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldetro.tgexpress.base.AppMainTabActivity;
import com.caldetro.tgexpress.contentprovider.RestaurantContentProvider;
import com.caldetro.tgexpress.fragment.ConfirmFragment;
import com.caldetro.tgexpress.fragment.MenuFragment;
import com.caldetro.tgexpress.fragment.NewMenuItemFragment;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 4: a menu item's options, instructions, quantity and price, Add, Picture, and editing it from the cart. */
@RunWith(RobolectricTestRunner.class)
public class MenuItemTest {
    @Rule
    public AppTestSupport.StandInServer server = new AppTestSupport.StandInServer();

    /** Waits for the item screen and its option rows (the loaders done). */
    private static ListView optionsOf(final AppMainTabActivity activity) throws Exception {
        // The loaders are done only when the option list exists, has child rows and no waiting
        // dialog shows.
        settle(() -> shown(activity) instanceof NewMenuItemFragment && activity.findViewById(R.id.option_listview) != null
                && ((ListView) activity.findViewById(R.id.option_listview)).getChildCount() > 0 && !waiting());
        return (ListView) activity.findViewById(R.id.option_listview);
    }

    /** Opens the Menu tab and taps Entrees / Pad Thai ($12.95; Size required, three Extras). */
    private static ListView openPadThai(AppMainTabActivity activity) throws Exception {
        openMenu(activity);
        openItem(activity, 1, 0);
        return optionsOf(activity);
    }

    /** The shown option row whose first text is title, after scrolling the list to position. */
    private static View row(ListView options, int position, String title) {
        // Only rows on screen are children of the list, so the list is first scrolled to the
        // position.
        options.setSelection(position);
        // Runs the layout the scroll queued so the children are current.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < options.getChildCount(); i++) {
            // Matches by the row's first text, because after scrolling the child index is not the
            // adapter position.
            if (texts(options.getChildAt(i)).get(0).equals(title)) {
                return options.getChildAt(i);
            }
        }
        // Fails if the row is not among the rows laid out after scrolling.
        throw new AssertionError(title + " not shown");
    }

    private static String text(AppMainTabActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the dialog's button and lets the screen change settle. */
    private static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Lets the screen change from the tap run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cart's one line: quantity, total, option ids, instruction. */
    private static Object[] cartLine(AppMainTabActivity activity) {
        try (Cursor c = activity.getContentResolver().query(RestaurantContentProvider.ORDER_ITEM_URI,
                new String[] {"i_quantity", "n_item_total_price", "c_selected_item_option", "c_special_order"},
                "c_order_no = ?", new String[] {"cart"}, null)) {
            // An empty cart gives null, which the delete step relies on.
            if (!c.moveToFirst()) {
                return null;
            }
            // The helper describes a cart of exactly one line.
            assertEquals(1, c.getCount());
            // The total is rounded to cents so double noise from the stored sum does not break the
            // equality checks.
            return new Object[] {c.getInt(0), Math.round(c.getDouble(1) * 100) / 100.0, c.getString(2), c.getString(3)};
        }
    }

    /** In the cart (Confirm screen), taps line 1 once the screen is ready. */
    private static ListView openCartLine(final AppMainTabActivity activity) throws Exception {
        // The cart line's view has id 1 inside the order table; the test waits for it and for the
        // loading to finish.
        settle(() -> shown(activity) instanceof ConfirmFragment && activity.findViewById(R.id.order_table) != null
                && activity.findViewById(R.id.order_table).findViewById(1) != null && !waiting());
        activity.findViewById(R.id.order_table).findViewById(1).performClick();
        return optionsOf(activity);
    }

    @Test
    public void optionsInstructionsQuantityAddPictureAndCartEdits() throws Exception {
        final AppMainTabActivity activity = openTabs();
        ListView options = openPadThai(activity);
        // A new item shows the Size heading with Small at $0.00 as the default; Extras follow.
        assertEquals(Arrays.asList("Required Choices", "Size", "Small - $0.00", "Extras"), texts(options));
        assertEquals("$12.95", text(activity, R.id.menu_total_price));
        ((CheckBox) row(options, 3, "Fried Egg").findViewById(R.id.option_additional_checkbox)).performClick();
        // Fried Egg adds 1.50: 12.95 + 1.50 = 14.45.
        assertEquals("$14.45", text(activity, R.id.menu_total_price));
        // Position 7 scrolls the list to its Special Instructions row.
        row(options, 7, "Special Instructions").performClick();
        AlertDialog instructions = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(instructions).getView()).setText("No peanuts");
        tap(instructions, AlertDialog.BUTTON_POSITIVE);
        activity.findViewById(R.id.btn_increase_quantity).performClick();
        activity.findViewById(R.id.btn_increase_quantity).performClick();
        assertEquals("3", text(activity, R.id.menu_quantity));
        // The price is per-item total times quantity: 14.45 × 3 = 43.35.
        assertEquals("$43.35", text(activity, R.id.menu_total_price));

        shadowOf(activity).clickMenuItem(R.id.menu_picture);
        // Waits until the progress dialog has been replaced by the picture dialog.
        settle(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ImageView picture = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_image);
        assertTrue(picture.getDrawable() != null);
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.menu_add_item).performClick();
        AlertDialog added = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Item added", shadowOf(added).getMessage().toString());
        // The negative button returns to the menu instead of staying on the item.
        tap(added, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shown(activity) instanceof MenuFragment);
        settle(() -> !waiting()); // the menu's update dialog, which keeps a person from tapping Checkout
        // The cart line stores quantity, total, option ids and the instruction typed above.
        assertEquals(Arrays.asList(3, 43.35, "11,22", "No peanuts"), Arrays.asList(cartLine(activity)));

        // From the cart: the line opens with its choices; one less is saved, then the line is deleted.
        checkout(activity);
        // Opening a cart line shows the item screen in edit mode, with its stored choices.
        options = openCartLine(activity);
        assertEquals("Save", text(activity, R.id.menu_add_item));
        assertEquals("$43.35", text(activity, R.id.menu_total_price));
        assertTrue(((CheckBox) row(options, 3, "Fried Egg").findViewById(R.id.option_additional_checkbox)).isChecked());
        assertEquals("No peanuts", texts(row(options, 7, "Special Instructions")).get(1));
        activity.findViewById(R.id.btn_decrease_quantity).performClick();
        activity.findViewById(R.id.menu_add_item).performClick();
        AlertDialog saved = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Item saved", shadowOf(saved).getMessage().toString());
        tap(saved, AlertDialog.BUTTON_NEGATIVE);
        // One less: 14.45 × 2 = 28.90, with the same options and instruction.
        assertEquals(Arrays.asList(2, 28.9, "11,22", "No peanuts"), Arrays.asList(cartLine(activity)));

        openCartLine(activity);
        // Delete is offered from the item screen when it was opened from the cart.
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this item?", shadowOf(delete).getMessage().toString());
        tap(delete, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Item deleted", ShadowToast.getTextOfLatestToast());
        // After deletion the cart has no line.
        assertEquals(null, cartLine(activity));
    }

    @Test
    public void priceIsBasePlusChosenOptionsTimesQuantityAlsoOnRecycledRows() throws Exception {
        ActivityController<AppMainTabActivity> tabs = startTabs();
        // Runs pending main-thread work from start-up before the menu is opened.
        shadowOf(Looper.getMainLooper()).idle();
        final AppMainTabActivity activity = tabs.get();
        ListView options = openPadThai(activity);
        row(options, 0, "Size").performClick();
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks position 1 of the size list, which is Large.
        sizes.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Large - $2.50", texts(row(options, 0, "Size")).get(1));
        // Large adds 2.50: 12.95 + 2.50 = 15.45.
        assertEquals("$15.45", text(activity, R.id.menu_total_price));
        // Leaving the app and coming back loads the options again; the chosen size stays.
        tabs.pause().stop().restart().start().resume();
        // The restart reloads the option rows, so the list is waited for again.
        options = optionsOf(activity);
        assertEquals("Large - $2.50", texts(row(options, 0, "Size")).get(1));
        assertEquals("$15.45", text(activity, R.id.menu_total_price));

        // A row view the list recycles for another option must tick that option (the view's
        // checkbox once kept the first option it showed).
        View shrimp = row(options, 3, "Extra Shrimp");
        ((CheckBox) shrimp.findViewById(R.id.option_additional_checkbox)).performClick();
        assertEquals("$18.45", text(activity, R.id.menu_total_price));
        View egg = options.getAdapter().getView(4, shrimp, options);
        // The adapter reuses the given view for position 4 and returns the same object.
        assertSame(shrimp, egg);
        assertEquals("Fried Egg", texts(egg).get(0));
        CheckBox eggBox = (CheckBox) egg.findViewById(R.id.option_additional_checkbox);
        // The recycled row must show Fried Egg's own unticked state, not Extra Shrimp's.
        assertFalse(eggBox.isChecked());
        eggBox.performClick();
        // Shrimp adds 3.00 and egg 1.50: 15.45 + 3.00 + 1.50 = 19.95.
        assertEquals("$19.95", text(activity, R.id.menu_total_price));

        // Quantity stays within 1 to 10.
        activity.findViewById(R.id.btn_decrease_quantity).performClick();
        // Decreasing at 1 has no effect.
        assertEquals("1", text(activity, R.id.menu_quantity));
        for (int i = 0; i < 12; i++) {
            activity.findViewById(R.id.btn_increase_quantity).performClick();
        }
        // Twelve taps from 1 stop at 10.
        assertEquals("10", text(activity, R.id.menu_quantity));
        // 19.95 × 10 = 199.50.
        assertEquals("$199.50", text(activity, R.id.menu_total_price));
        activity.findViewById(R.id.menu_add_item).performClick();
        tap((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        // No instruction is stored as an empty string.
        assertEquals(Arrays.asList(10, 199.5, "12,21,22", ""), Arrays.asList(cartLine(activity)));

        // Editing the line from the cart: an extra taken off stays off when the options load again.
        checkout(activity);
        options = openCartLine(activity);
        ((CheckBox) row(options, 3, "Fried Egg").findViewById(R.id.option_additional_checkbox)).performClick();
        // Taking the egg off the line: (19.95 − 1.50) × 10 = 184.50.
        assertEquals("$184.50", text(activity, R.id.menu_total_price));
        tabs.pause().stop().restart().start().resume();
        options = optionsOf(activity);
        // After the reload the edit keeps the unsaved removal rather than the choices stored in
        // the cart line.
        assertFalse(((CheckBox) row(options, 3, "Fried Egg").findViewById(R.id.option_additional_checkbox)).isChecked());
        assertEquals("$184.50", text(activity, R.id.menu_total_price));
    }
}
