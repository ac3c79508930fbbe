/*
 * Drives the Menu tab under Robolectric against the rule-held server. Opening the tab runs a data
 * update, shows a toast and an hours alert, and fills an expandable list by category, which a
 * category dialog from the options menu can filter. lastShown picks the newest matching dialog
 * from Robolectric's record of shown dialogs, and firstItem expands group 0 and reads the first
 * item row. One test shows the stored database timestamp decides whether a server update replaces
 * local rows. Another pushes lifecycle changes while the server holds its answer, and the last
 * calls the hours data source directly at fixed times.
 */
package com.caldetro.tgexpress;

import static com.caldetro.tgexpress.AppTestSupport.openMenu;
import static com.caldetro.tgexpress.AppTestSupport.openTabs;
import static com.caldetro.tgexpress.AppTestSupport.selectTab;
import static com.caldetro.tgexpress.AppTestSupport.settle;
import static com.caldetro.tgexpress.AppTestSupport.settleFor;
import static com.caldetro.tgexpress.AppTestSupport.startTabs;
import static com.caldetro.tgexpress.AppTestSupport.texts;
import static com.caldetro.tgexpress.AppTestSupport.waiting;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.os.Looper;
import android.widget.ImageView;

import com.caldetro.tgexpress.base.AppMainTabActivity;
import com.caldetro.tgexpress.contentprovider.DataBaseHelper;
import com.caldetro.tgexpress.contentprovider.RestaurantContentProvider;
import com.caldetro.tgexpress.datasource.HourDataSource;
import com.caldetro.tgexpress.datasource.WSDBUpdateDataSource;
import com.caldetro.tgexpress.model.Hour;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 3: the Menu tab (hours box, data update, the menu by category, filter, thumbnails) and its rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MenuTabTest {
    /**
     * Expected text when both services are open. The space before each newline is part of the
     * expected string, so assertEquals fails if it is trimmed.
     */
    private static final String OPEN = "We are open.\nPick-up : Available \nDelivery : Available \n";
    /**
     * Both constants start with "We are", the prefix lastShown searches for, so the hours alert is
     * found whether the restaurant is open or closed.
     */
    private static final String CLOSED = "We are currently closed.\nAdvance order is still available";

    /**
     * As a JUnit rule it is built fresh for each test; its hold and release calls let a test keep
     * an update waiting for its answer.
     */
    @Rule
    public AppTestSupport.StandInServer server = new AppTestSupport.StandInServer();

    /** The last dialog of exactly this class (an alert: whose message starts so) shown so far, or null. */
    private static Dialog lastShown(Class<? extends Dialog> kind, String messageStart) {
        // Walks from the end so the most recent match wins; for example, after two progress
        // dialogs the second one is returned.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            // An exact class compare, not instanceof: ProgressDialog extends AlertDialog, so
            // instanceof would let an AlertDialog query return a progress dialog. String.valueOf
            // turns a null message into "null", so startsWith never throws.
            if (d.getClass() == kind && (messageStart == null
                    || String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(messageStart))) {
                return d;
            }
        }
        // No match gives null, which the settle conditions in the tests treat as not yet shown.
        return null;
    }

    @Test
    public void showsHoursAndTheUpdatedMenuByCategoryWithThumbnails() throws Exception {
        AppMainTabActivity activity = openTabs();
        final ExpandableListView list = openMenu(activity);
        // Asserted right after openMenu returns, so the update has already ended by then.
        assertEquals("Data Updated! - Last update : 12/01/2026", ShadowToast.getTextOfLatestToast());
        // The hours alert can come after the toast, so the test waits for it before reading its
        // title and message.
        settle(() -> lastShown(AlertDialog.class, "We are") != null);
        AlertDialog hours = (AlertDialog) lastShown(AlertDialog.class, "We are");
        assertEquals("Information", shadowOf(hours).getTitle().toString());
        assertEquals(OPEN, shadowOf(hours).getMessage().toString());
        try (DataBaseHelper db = new DataBaseHelper(activity)) {
            // The update stores its hours in b_hours; seven rows are expected after it.
            assertEquals(7, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "b_hours"));
        }

        // Only the first group is expanded, so the children are its header, three item rows and
        // the two other group headers (1 + 3 + 2 = 6). texts gives 12 strings: one header, three
        // texts per item (name, description, price) for 9, and two more headers.
        list.expandGroup(0);
        settle(() -> list.getChildCount() == 6);
        assertEquals(Arrays.asList("Appetizers", "Spring Rolls", "Crispy vegetable rolls with sweet chili sauce", "$5.95",
                "Chicken Satay", "Grilled chicken skewers with peanut sauce", "$7.95",
                "Tom Yum Soup", "Hot and sour soup with mushrooms and lemongrass", "$6.50", "Entrees", "Drinks & Desserts"),
                texts(list));
        // Child 0 is the group header, so child 1 is the first item row. Its thumbnail loads
        // later, hence the wait for a drawable.
        final ImageView thumb = (ImageView) list.getChildAt(1).findViewById(R.id.menu_thumb_image);
        settle(() -> thumb.getDrawable() != null);
        assertEquals(View.VISIBLE, thumb.getVisibility());

        // The category list puts "(ALL)" at index 0, so clicking index 3 picks the third category.
        shadowOf(activity).clickMenuItem(R.id.menu_category);
        AlertDialog categories = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"(ALL)", "Appetizers", "Entrees", "Drinks & Desserts"},
                shadowOf(categories).getItems());
        shadowOf(categories).clickOnItem(3);
        // Filtered down to one expanded group: its header plus two items gives 3 children.
        settle(() -> list.getExpandableListAdapter().getGroupCount() == 1 && list.getChildCount() == 3);
        assertEquals(Arrays.asList("Drinks & Desserts", "Thai Iced Tea", "Sweet black tea with condensed milk", "$3.50",
                "Mango Sticky Rice", "Sweet sticky rice with fresh mango", "$6.95"), texts(list));
    }

    @Test
    public void databaseUpdateStoresANewerVersionAndKeepsTheSameOne() throws Exception {
        AppMainTabActivity activity = openTabs();
        Application app = RuntimeEnvironment.getApplication();
        // Before any update the stored timestamp is the default, older than the server's, so the
        // first visit must fetch.
        assertEquals("20000101", WSDBUpdateDataSource.defaultWSDBUpdate(app).getDBTimeStamp());
        openMenu(activity);
        // Kept so the second visit can show it opens a new dialog instead of reusing this one.
        ProgressDialog first = (ProgressDialog) lastShown(ProgressDialog.class, null);
        // The newer version: its rows and its timestamp are stored.
        assertEquals("20261201", WSDBUpdateDataSource.defaultWSDBUpdate(app).getDBTimeStamp());
        // Read through the content provider, so this checks the rows it exposes: 8 items across
        // the three categories, the first with its stored price.
        try (Cursor menu = app.getContentResolver().query(RestaurantContentProvider.MENU_URI,
                new String[] {"c_item_name", "n_price"}, null, null, null)) {
            assertEquals(8, menu.getCount());
            menu.moveToFirst();
            assertEquals("Spring Rolls", menu.getString(0));
            assertEquals(5.95, menu.getDouble(1), 0.001);
        }
        // A local change marks the local menu; the same version on the server must leave it as it is.
        try (DataBaseHelper db = new DataBaseHelper(app)) {
            // Renames the first item of menu 1 directly in SQL, so any later overwrite of the rows
            // would show up.
            db.getWritableDatabase().execSQL("UPDATE b_menus_items SET c_item_name = ? WHERE i_menu_id = 1 AND i_item_no = 1",
                    new Object[] {"Local Rolls"});
        }
        // Leaving the Menu tab and coming back runs its update again with a new progress dialog.
        selectTab(activity, 0);
        selectTab(activity, 1);
        final ProgressDialog second = (ProgressDialog) lastShown(ProgressDialog.class, null);
        assertNotSame(first, second);
        settle(() -> !second.isShowing());
        // The count is still one, from the first visit: a matching server version ends the update
        // without another toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("20261201", WSDBUpdateDataSource.defaultWSDBUpdate(app).getDBTimeStamp());
        try (Cursor menu = app.getContentResolver().query(RestaurantContentProvider.MENU_URI,
                new String[] {"c_item_name"}, null, null, null)) {
            assertEquals(8, menu.getCount());
            menu.moveToFirst();
            // The renamed row survived, so rows are not rewritten when the versions match.
            assertEquals("Local Rolls", menu.getString(0));
        }
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.menu_list);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());

        // A new start of the app lists the local menu; once the service has a newer version, the
        // next visit lists that one, not the menu kept from the first visit.
        activity = openTabs();
        // A second openTabs builds a new activity over the same database; its list must come from
        // the stored rows.
        list = openMenu(activity);
        assertEquals("Local Rolls", firstItem(list));
        // Setting the stored timestamp back to the default makes the server's version newer again,
        // so the next visit replaces the rows.
        WSDBUpdateDataSource.defaultWSDBUpdate(app).setDBTimeStamp("20000101");
        selectTab(activity, 0);
        selectTab(activity, 1);
        // Waits for the second toast and for nothing pending, so the list is read after the new
        // rows are in.
        settle(() -> ShadowToast.shownToastCount() == 2 && !waiting());
        assertEquals("Spring Rolls", firstItem((ExpandableListView) activity.findViewById(R.id.menu_list)));
    }

    /**
     * Expands group 0 and returns the first text of child 1, the first item row, which is the
     * item's name.
     */
    private static String firstItem(ExpandableListView list) throws Exception {
        list.expandGroup(0);
        // More than one child means at least one item row is shown under the header.
        settle(() -> list.getChildCount() > 1);
        return texts(list.getChildAt(1)).get(0);
    }

    @Test
    public void updateEndsOnceWhenTheAppIsLeftOrRebuiltWhileItRuns() throws Exception {
        // startTabs hands back the controller, so the test can drive pause, stop, restart and
        // recreate itself.
        ActivityController<AppMainTabActivity> tabs = startTabs();
        // Runs pending main-thread work so the tabs are fully up before the server is held.
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving the app and coming back while the update waits for its answer: the first
        // dialog closes, the second one closes with the answer.
        server.hold();
        selectTab(tabs.get(), 1);
        ProgressDialog first = (ProgressDialog) lastShown(ProgressDialog.class, null);
        // The stop and restart round trip shows a new dialog; the earlier one must close so only
        // one stays.
        tabs.pause().stop().restart().start().resume();
        final ProgressDialog second = (ProgressDialog) lastShown(ProgressDialog.class, null);
        assertNotSame(first, second);
        server.release();
        settle(() -> !second.isShowing());
        assertFalse(first.isShowing());

        // A configuration change while the update waits: the answer comes for a screen that is gone.
        selectTab(tabs.get(), 0);
        server.hold();
        selectTab(tabs.get(), 1);
        // Recreate destroys the activity the held update belongs to; releasing the server then
        // delivers the answer to a screen that is gone.
        tabs.recreate();
        server.release();
        // Gives the late answer time to land. The test passes only if nothing throws and the Menu
        // still opens on the new activity.
        settleFor(1000);
        openMenu(tabs.get());
    }

    @Test
    public void businessHoursTellOpenOrClosedAtAFixedTime() {
        AppTestSupport.freshProcess();
        HourDataSource hours = HourDataSource.defaultHour(RuntimeEnvironment.getApplication());
        // Wednesday (joda day 3): lunch for both services, dinner for delivery only; Thursday all day;
        // Sunday (day 7) pick-up only; Monday none.
        hours.insertHours(new Hour[] {new Hour(104, "3", "L", "11.00", "14.30", 0), new Hour(104, "3", "D", "17.00", "22.00", 1),
                new Hour(104, "4", "A", "0.00", "23.59", 0), new Hour(104, "7", "A", "12.00", "21.00", 2)});
        // The last Hour field picks the service, as the expected texts show: 0 both, 1 delivery
        // only, 2 pick-up only.
        assertEquals(OPEN, hours.isAvailableBusinessHoursTime(104, new DateTime(2026, 12, 16, 12, 0)));
        // The end time counts as open: 14:30 is open, 14:31 is closed, and 10:59, before the 11.00
        // start, is closed too.
        assertEquals(OPEN, hours.isAvailableBusinessHoursTime(104, new DateTime(2026, 12, 16, 14, 30)));
        assertEquals(CLOSED, hours.isAvailableBusinessHoursTime(104, new DateTime(2026, 12, 16, 14, 31)));
        assertEquals(CLOSED, hours.isAvailableBusinessHoursTime(104, new DateTime(2026, 12, 16, 10, 59)));
        // During the delivery-only dinner row, pick-up is reported not available.
        assertEquals("We are open.\nPick-up : Currently not available \nDelivery : Available \n",
                hours.isAvailableBusinessHoursTime(104, new DateTime(2026, 12, 16, 18, 0)));
        assertEquals("We are open.\nPick-up : Available \nDelivery : Currently not available \n",
                hours.isAvailableBusinessHoursTime(104, new DateTime(2026, 12, 20, 13, 0)));
        // A day with no rows reports closed.
        assertEquals(CLOSED, hours.isAvailableBusinessHoursTime(104, new DateTime(2026, 12, 21, 13, 0)));
    }
}
