/*
 * Takes an order from the menu through the cart's Confirm screen into the order form, then tests
 * the form's rules before the payment screen opens. The package-visible static helpers split the
 * steps. openOrderForm builds a cart and reaches the form, and set writes a field. pay taps
 * Payment and returns the refusal message, or an empty string once the payment screen is shown.
 * datePicker and pick drive the advance-time pickers. Each test opens its own tabs and covers
 * required fields and formats, the same-as-billing toggle, the delivery radius from the geocoder,
 * a recreated activity, location listeners, and business hours per item and service.
 */
package com.caldetro.tgexpress;

import static com.caldetro.tgexpress.AppTestSupport.addFromMenu;
import static com.caldetro.tgexpress.AppTestSupport.checkout;
import static com.caldetro.tgexpress.AppTestSupport.chooseMode;
import static com.caldetro.tgexpress.AppTestSupport.contains;
import static com.caldetro.tgexpress.AppTestSupport.fill;
import static com.caldetro.tgexpress.AppTestSupport.gratuity;
import static com.caldetro.tgexpress.AppTestSupport.message;
import static com.caldetro.tgexpress.AppTestSupport.next;
import static com.caldetro.tgexpress.AppTestSupport.openMenu;
import static com.caldetro.tgexpress.AppTestSupport.openTabs;
import static com.caldetro.tgexpress.AppTestSupport.putInCart;
import static com.caldetro.tgexpress.AppTestSupport.settle;
import static com.caldetro.tgexpress.AppTestSupport.shown;
import static com.caldetro.tgexpress.AppTestSupport.startTabs;
import static com.caldetro.tgexpress.AppTestSupport.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.caldetro.tgexpress.base.AppMainTabActivity;
import com.caldetro.tgexpress.contentprovider.DataBaseHelper;
import com.caldetro.tgexpress.datasource.HourDataSource;
import com.caldetro.tgexpress.fragment.ConfirmFragment;
import com.caldetro.tgexpress.fragment.HomeFragment;
import com.caldetro.tgexpress.fragment.OrderFragment;
import com.caldetro.tgexpress.fragment.PaymentFragment;
import com.caldetro.tgexpress.model.Hour;
import com.caldetro.tgexpress.model.OrderInfo;
import com.caldetro.tgexpress.model.PersonalInfo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Job 6: the order form (details and their checks, delivery time, radius, business hours) and its rules. */
@RunWith(RobolectricTestRunner.class)
public class OrderFormTest {
    @Rule
    public AppTestSupport.StandInServer server = new AppTestSupport.StandInServer();

    /** Rule tests: a Pad Thai line put in the cart, Confirm in the given mode with a gratuity, Next. */
    static void openOrderForm(AppMainTabActivity activity, boolean delivery) throws Exception {
        openMenu(activity);
        // The figures fit two of an item at 12.95 each, for a line total of 25.90.
        putInCart(2, 1, 12.95, "11", 2, 25.90);
        checkout(activity);
        // Without chooseMode, the Confirm screen keeps its current mode.
        if (delivery) {
            chooseMode(activity, true);
        }
        gratuity(activity, "4");
        next(activity);
    }

    static void set(AppMainTabActivity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Taps Payment; returns the message shown, or "" once the payment screen is up. */
    static String pay(final AppMainTabActivity activity) throws Exception {
        // Cleared first so message() reads only what this tap shows, not a message left over from
        // an earlier attempt.
        ShadowDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.menu_payment);
        // Done once nothing is pending and either a message appeared or the payment screen is up.
        settle(() -> !waiting() && (message().length() > 0 || shown(activity) instanceof PaymentFragment));
        return message();
    }

    /** Sets the open picker (date or time) and taps its OK; returns the next dialog shown. */
    static Dialog pick(Dialog picker, int a, int b, int c) throws Exception {
        // For a date picker, a, b and c are year, zero-based month and day; for a time picker, a
        // and b are hour and minute and c is unused.
        if (picker instanceof DatePickerDialog) {
            ((DatePickerDialog) picker).updateDate(a, b, c);
        } else {
            ((TimePickerDialog) picker).updateTime(a, b);
        }
        ((AlertDialog) picker).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets posted work run so the dialog opened by OK is shown before it is read.
        settle(() -> true);
        return ShadowDialog.getLatestDialog();
    }

    static Dialog datePicker(View tapped) throws Exception {
        // Robolectric's clock starts in 1970; the picker's limit (now, by the app) needs today's.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        tapped.performClick();
        // The picker may open after the click returns, so the test waits until the newest dialog
        // is a showing DatePickerDialog.
        settle(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void orderFormTakesDetailsAndAnAdvanceTimeThenOpensPayment() throws Exception {
        final AppMainTabActivity activity = openTabs();
        openMenu(activity);
        addFromMenu(activity, 1, 0, 2);
        checkout(activity);
        chooseMode(activity, true);
        gratuity(activity, "4");
        next(activity);

        fill(activity, "Ann", "Lee", "2200 Ross Avenue", "Dallas");
        // The state comes from a list dialog; its index in us_states is the item clicked.
        activity.findViewById(R.id.b_state).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(
                Arrays.asList(activity.getResources().getStringArray(R.array.us_states)).indexOf("TX"));
        set(activity, R.id.b_zip_code, "75201");
        set(activity, R.id.b_telephone_no, "214-555-0100");
        set(activity, R.id.b_email, "customer@example.com");
        assertEquals("TX", ((EditText) activity.findViewById(R.id.b_state)).getText().toString());

        // Same as billing: off shows the delivery fields filled from billing, on hides them again.
        ToggleButton same = (ToggleButton) activity.findViewById(R.id.same_as_billing);
        // Same as billing starts on, which keeps the delivery fields hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.d_address_1).getVisibility());
        same.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.d_address_1).getVisibility());
        // Turning it off shows the delivery fields filled from billing.
        assertEquals("2200 Ross Avenue", ((EditText) activity.findViewById(R.id.d_address_1)).getText().toString());
        same.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.d_address_1).getVisibility());

        // Advance: a date, then a time; the chosen time can be tapped to pick again.
        Calendar day = Calendar.getInstance();
        // Tomorrow, so the date is past the picker's lower limit of now.
        day.add(Calendar.DAY_OF_MONTH, 1);
        // OK on the date picker opens the time picker, which pick returns.
        Dialog time = pick(datePicker(activity.findViewById(R.id.radioAdvance)),
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        pick(time, 12, 30, 0);
        TextView deliveryTime = (TextView) activity.findViewById(R.id.delivery_time);
        // The form shows a short month name and day plus a 12-hour time, so 12:30 shows as 12:30
        // PM.
        String chosen = new SimpleDateFormat("MMM d").format(day.getTime()) + ", 12:30 PM";
        assertEquals(chosen, deliveryTime.getText().toString());
        DatePickerDialog again = (DatePickerDialog) datePicker(deliveryTime);
        // Reopening from the shown time presets the picker to the chosen day.
        assertEquals(day.get(Calendar.DAY_OF_MONTH), again.getDatePicker().getDayOfMonth());
        again.cancel();
        // Cancel leaves the earlier choice in place.
        assertEquals(chosen, deliveryTime.getText().toString());

        assertEquals("", pay(activity));
        // The payment screen receives the delivery and order details as parcelable arguments under
        // these keys.
        PersonalInfo delivery = shown(activity).getArguments().getParcelable("com.caldetro.tgexpress.deliveryInfo");
        OrderInfo info = shown(activity).getArguments().getParcelable("com.caldetro.tgexpress.orderInfo");
        assertEquals("2200 Ross Avenue", delivery.getAddress1().trim());
        // The order stores the date as MM/dd/yyyy, a different format from the one the form shows.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(day.getTime()) + ", 12:30 PM", info.getReceiveDate());
    }

    @Test
    public void formChecksRequiredFieldsPhoneAndEmail() throws Exception {
        AppMainTabActivity activity = openTabs();
        openOrderForm(activity, true);
        fill(activity, "Ann", "", "2200 Ross Avenue", "Dallas", "TX", "75201", "214-555-0100", "customer@example.com");
        // The empty last name is reported first, while every other field is valid.
        assertEquals("Please enter your Last Name", pay(activity));
        set(activity, R.id.b_last_name, "Lee");
        set(activity, R.id.b_telephone_no, "2145550100");
        // Ten digits without dashes fail the format.
        assertEquals("Telephone No. format is incorrect.(Ex. 310-555-0123)", pay(activity));
        set(activity, R.id.b_telephone_no, "114-555-0100");
        // The dashes are in place but a leading 1 also fails, so the check covers more than where
        // the dashes go.
        assertEquals("Telephone No. format is incorrect.(Ex. 310-555-0123)", pay(activity));
        set(activity, R.id.b_telephone_no, "214-555-0100");
        set(activity, R.id.b_email, "customer@example");
        // No dot after the at sign fails the e-mail check.
        assertEquals("Email is incorrect format, please try it again.", pay(activity));
        set(activity, R.id.b_email, "customer@example.com");

        // Delivery details of their own: only once billing is complete, then checked as well.
        ToggleButton same = (ToggleButton) activity.findViewById(R.id.same_as_billing);
        set(activity, R.id.b_city, " ");
        // A city of one space counts as missing, so turning same-as-billing off is refused: the
        // toggle stays checked and the missing field is named.
        same.performClick();
        assertTrue(same.isChecked());
        assertEquals("Please enter your City", message());
        set(activity, R.id.b_city, "Dallas");
        // With billing complete, the toggle now turns off and shows the delivery fields.
        same.performClick();
        assertFalse(same.isChecked());
        set(activity, R.id.d_telephone_no, "");
        // The delivery phone is checked on its own even though billing has one.
        assertEquals("Please enter your Phone No.", pay(activity));
        set(activity, R.id.d_telephone_no, "972-555-0199");
        assertEquals("", pay(activity));
        PersonalInfo delivery = shown(activity).getArguments().getParcelable("com.caldetro.tgexpress.deliveryInfo");
        // The payment screen gets the delivery phone, not the billing one.
        assertEquals("972-555-0199", delivery.getTelephoneNo());
    }

    @Test
    public void deliveryRadiusComesFromTheGeocoder() throws Exception {
        final AppMainTabActivity activity = openTabs();
        openOrderForm(activity, true);
        fill(activity, "Ann", "Lee", "1000 Legacy Drive", "Plano", "TX", "75024", "214-555-0100", "customer@example.com");
        String refused = pay(activity);
        // A far address is refused with its distance and the 5.0-mile limit; the message is passed
        // to assertTrue so a failure shows it.
        assertTrue(refused, refused.startsWith("It's ") && refused.contains(" miles and it's over 5.0 miles"));
        set(activity, R.id.b_address_1, "12 Nowhere Road");
        // An address the geocoder cannot place is refused with its own message.
        assertTrue(pay(activity).startsWith("We cannot find out where is your location"));
        set(activity, R.id.b_address_1, "2200 Ross Avenue");
        set(activity, R.id.b_zip_code, "75201");
        assertEquals("", pay(activity));

        // Pick-up: the radius does not apply, and the address need not be found.
        shadowOf(activity).clickMenuItem(R.id.menu_back);
        settle(() -> shown(activity) instanceof OrderFragment);
        shadowOf(activity).clickMenuItem(R.id.menu_back);
        settle(() -> contains(activity, "Total:"));
        chooseMode(activity, false);
        next(activity);
        // Only the first six fields are given; the others keep what was filled before.
        fill(activity, "Ann", "Lee", "1000 Legacy Drive", "Plano", "TX", "75024");
        assertEquals("", pay(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_back);
        settle(() -> shown(activity) instanceof OrderFragment);
        set(activity, R.id.b_address_1, "12 Nowhere Road");
        // For pick-up, an address the geocoder cannot place still passes.
        assertEquals("", pay(activity));
    }

    @Test
    public void advanceTimeSurvivesACancelledPickerAndARecreatedActivity() throws Exception {
        ActivityController<AppMainTabActivity> tabs = startTabs();
        final AppMainTabActivity activity = tabs.get();
        openOrderForm(activity, false);
        fill(activity, "Ann", "Lee", "2200 Ross Avenue", "Dallas", "TX", "75201", "214-555-0100", "customer@example.com");

        // Cancelling the first date picker leaves no time chosen: the order goes on as ASAP.
        datePicker(activity.findViewById(R.id.radioAdvance)).cancel();
        settle(() -> true);
        assertEquals("", pay(activity));
        OrderInfo info = shown(activity).getArguments().getParcelable("com.caldetro.tgexpress.orderInfo");
        // With no time chosen, the order carries "ASAP" as its receive date.
        assertEquals("ASAP", info.getReceiveDate());
        shadowOf(activity).clickMenuItem(R.id.menu_back);
        settle(() -> shown(activity) instanceof OrderFragment);

        // The month argument is zero-based, so 0 is January and shows as Jan.
        Dialog time = pick(datePicker(activity.findViewById(R.id.radioAdvance)), 2031, 0, 6);
        pick(time, 18, 0, 0);
        // 18:00 shows in 12-hour form as 6:00 PM.
        assertEquals("Jan 6, 6:00 PM", ((TextView) activity.findViewById(R.id.delivery_time)).getText().toString());
        // A configuration change rebuilds the activity while the order form and its date picker are
        // shown; the tabs start over on Home, and the picker, made again, closes.
        Dialog picker = datePicker(activity.findViewById(R.id.delivery_time));
        // Rebuilds the activity while the form and its date picker are shown.
        tabs.recreate();
        assertTrue(shown(tabs.get()) instanceof HomeFragment);
        // Neither the old picker nor any dialog shown after the rebuild is still showing.
        assertFalse(picker.isShowing() || ShadowDialog.getLatestDialog().isShowing());
        // A second rebuild also starts on Home.
        tabs.recreate();
        assertTrue(shown(tabs.get()) instanceof HomeFragment);
    }

    @Test
    public void locationUpdatesStopWhenTheFormIsLeftAndItOpensWithLocationOff() throws Exception {
        final AppMainTabActivity activity = openTabs();
        ShadowLocationManager location = AppTestSupport.location(activity);
        // Baseline count of listeners other screens registered.
        int others = location.getLocationUpdateListeners().size();
        openOrderForm(activity, false);
        // The order form adds exactly one location listener.
        assertEquals(others + 1, location.getLocationUpdateListeners().size());
        fill(activity, "Ann", "Lee", "2200 Ross Avenue", "Dallas", "TX", "75201", "214-555-0100", "customer@example.com");
        assertEquals("", pay(activity));
        // Moving on to payment removes it.
        assertEquals(others, location.getLocationUpdateListeners().size());
        shadowOf(activity).clickMenuItem(R.id.menu_back);
        settle(() -> shown(activity) instanceof OrderFragment);
        // Coming back to the form registers it again.
        assertEquals(others + 1, location.getLocationUpdateListeners().size());

        // With every location provider off, the form still opens.
        shadowOf(activity).clickMenuItem(R.id.menu_back);
        settle(() -> shown(activity) instanceof ConfirmFragment && !waiting());
        // All providers are turned off before Next, so the form opens without location.
        location.setLocationEnabled(false);
        next(activity);
        // The form reopens with the first name filled earlier.
        assertEquals("Ann", ((EditText) activity.findViewById(R.id.b_first_name)).getText().toString());
    }

    @Test
    public void businessHoursArePerItemAndPerService() throws Exception {
        AppMainTabActivity activity = openTabs();
        openMenu(activity);
        putInCart(2, 1, 12.95, "11", 1, 12.95);      // Pad Thai, menu period A
        putInCart(3, 1, 3.50, "11", 1, 3.50);        // Thai Iced Tea, menu period A and B
        // Written directly: menu 3 gets active periods A and B, so its item is served under rows
        // of either period.
        SQLiteDatabase db = new DataBaseHelper(activity).getWritableDatabase();
        ContentValues period = new ContentValues();
        period.put("i_active_period", "AB");
        db.update("b_menus", period, "i_menu_id = ?", new String[] {"3"});
        db.close();
        HourDataSource hours = HourDataSource.defaultHour(activity);
        // The last Hour field picks the service: 0 both, 1 delivery only, 2 pick-up only.
        hours.insertHours(new Hour[] {
            new Hour(104, "1", "A", "11.00", "14.30", 0),   // Monday lunch, both
            new Hour(104, "1", "B", "15.00", "16.00", 2),   // Monday afternoon, pick-up only
            new Hour(104, "1", "A", "17.00", "22.00", 1),   // Monday dinner, delivery only
        });
        // A Monday, matching the rows for day "1"; withTime sets the hour on it for each check.
        DateTime monday = new DateTime(2026, 1, 5, 0, 0);
        String both = "Pad Thai,Thai Iced Tea";
        // The method returns the names of cart items not available at that time, joined by commas,
        // or "" when all are. The results show the last argument 0 checks pick-up and 1 checks
        // delivery.
        assertEquals("", hours.isInBusinessHoursTime(104, monday.withTime(12, 0, 0, 0), 0, 0));
        // The end time counts as inside the row: at 14:30 delivery still gets both items.
        assertEquals("", hours.isInBusinessHoursTime(104, monday.withTime(14, 30, 0, 0), 0, 1));
        assertEquals(both, hours.isInBusinessHoursTime(104, monday.withTime(14, 31, 0, 0), 0, 0));
        // At 15:30 only the pick-up row for period B is open; the tea has period B but Pad Thai
        // has only A, so only Pad Thai is listed.
        assertEquals("Pad Thai", hours.isInBusinessHoursTime(104, monday.withTime(15, 30, 0, 0), 0, 0));
        // The same time for delivery lists both, since that row is for pick-up only.
        assertEquals(both, hours.isInBusinessHoursTime(104, monday.withTime(15, 30, 0, 0), 0, 1));
        // The dinner row is for delivery only, so delivery at 18:00 gets both items.
        assertEquals("", hours.isInBusinessHoursTime(104, monday.withTime(18, 0, 0, 0), 0, 1));
        // Pick-up at 18:00 gets neither item.
        assertEquals(both, hours.isInBusinessHoursTime(104, monday.withTime(18, 0, 0, 0), 0, 0));
        // There are no rows for the next day, so every item is listed.
        assertEquals(both, hours.isInBusinessHoursTime(104, monday.plusDays(1).withTime(12, 0, 0, 0), 0, 1));
    }
}
