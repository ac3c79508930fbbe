/*
 * Walks the More tab's buttons into their screens and checks each one: gift certificates from list
 * to item to redeem, saving settings and changing the password, the map hand-off intent, the about
 * hours, and the credit screen's hidden staff login. Within a test the activity field is shared.
 * tap opens the tabs on its first call and goes back to the More tab, index 4, before every
 * button, so later taps reuse the same activity. gifts renders each adapter row to read its first
 * text. changePassword fills the three password fields and taps save, and type and text write and
 * read TextViews by id.
 */
package com.caldetro.tgexpress;

import static com.caldetro.tgexpress.AppTestSupport.message;
import static com.caldetro.tgexpress.AppTestSupport.openTabs;
import static com.caldetro.tgexpress.AppTestSupport.selectTab;
import static com.caldetro.tgexpress.AppTestSupport.settle;
import static com.caldetro.tgexpress.AppTestSupport.shown;
import static com.caldetro.tgexpress.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import com.caldetro.tgexpress.base.AppMainTabActivity;
import com.caldetro.tgexpress.fragment.AboutFragment;
import com.caldetro.tgexpress.fragment.CreditFragment;
import com.caldetro.tgexpress.fragment.GiftFragment;
import com.caldetro.tgexpress.fragment.GiftItemFragment;
import com.caldetro.tgexpress.fragment.GiftRedeemFragment;
import com.caldetro.tgexpress.fragment.MoreFragment;
import com.caldetro.tgexpress.fragment.SettingFragment;
import com.caldetro.tgexpress.fragment.StaffLoginFragment;

/** Job 10: the More tab's screens (gift certificates, setting, map, about, credit), then the setting checks. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
    @Rule
    public AppTestSupport.StandInServer server = new AppTestSupport.StandInServer();

    /**
     * Null until tap or a test opens the tabs; JUnit makes a new instance per test, so it never
     * carries over between tests.
     */
    private AppMainTabActivity activity;

    @Test
    public void giftCertificateOpensAndIsRedeemed() throws Exception {
        tap(R.id.btn_gift, GiftFragment.class);
        assertEquals(List.of("$25 Gift Certificate", "$50 Gift Certificate"), gifts());
        ((ListView) activity.findViewById(R.id.gift_list)).performItemClick(null, 0, 0);
        assertTrue(shown(activity) instanceof GiftItemFragment);
        final ImageView image = (ImageView) activity.findViewById(R.id.giftImageView);
        // The certificate image loads later, so the test waits for a drawable before going on.
        settle(() -> image.getDrawable() != null);
        shadowOf(activity).clickMenuItem(R.id.menu_giftredeem);
        assertTrue(shown(activity) instanceof GiftRedeemFragment);
        // The redeem screen is titled with the certificate's name.
        assertEquals("$25 Gift Certificate", activity.getTitle().toString());
        type(R.id.redeemer, "Anna");
        type(R.id.redeem_code, "GIFT-25A7");
        activity.findViewById(R.id.redeem).performClick();
        // Redeemed: back to the list, which no longer offers the used certificate.
        settle(() -> shown(activity) instanceof GiftFragment);
        // The redeemed certificate drops out, leaving one.
        assertEquals(List.of("$50 Gift Certificate"), gifts());
    }

    @Test
    public void giftRedeemDropsLocationUpdatesWhenLeftAndOpensWithLocationOff() throws Exception {
        tap(R.id.btn_gift, GiftFragment.class);
        // Called only to wait until the list is loaded; its result is ignored.
        gifts();
        ShadowLocationManager location = AppTestSupport.location(activity);
        // Counts listeners other screens registered, so the deltas below isolate the redeem
        // screen's own.
        int others = location.getLocationUpdateListeners().size();
        openGiftRedeem();
        // Opening redeem adds exactly one location listener.
        assertEquals(others + 1, location.getLocationUpdateListeners().size());
        activity.findViewById(R.id.back_to_coupon).performClick();
        assertTrue(shown(activity) instanceof GiftFragment);
        // Going back removes it, returning to the earlier count.
        assertEquals(others, location.getLocationUpdateListeners().size());

        // With location off, the redeem screen must still open and set its title.
        location.setLocationEnabled(false);
        gifts();
        openGiftRedeem();
        assertEquals("$25 Gift Certificate", activity.getTitle().toString());
    }

    /**
     * Opens the first certificate, then its redeem menu item, asserting each screen so a failure
     * points at the step.
     */
    private void openGiftRedeem() {
        ((ListView) activity.findViewById(R.id.gift_list)).performItemClick(null, 0, 0);
        assertTrue(shown(activity) instanceof GiftItemFragment);
        shadowOf(activity).clickMenuItem(R.id.menu_giftredeem);
        assertTrue(shown(activity) instanceof GiftRedeemFragment);
    }

    @Test
    public void settingSavesDetailsAndChangesThePassword() throws Exception {
        tap(R.id.btn_Setting, SettingFragment.class);
        // Slot 5, the state, is null because it is picked from a dialog, not typed; the loop skips
        // it and values[5] is set after the pick.
        String[] values = {"Ann", "Lee", "2200 Ross Avenue", "Suite 4", "Dallas", null, "75201", "214-555-0100", "ann@example.com"};
        int[] ids = {R.id.s_first_name, R.id.s_last_name, R.id.s_address_1, R.id.s_address_2, R.id.s_city, R.id.s_state,
                R.id.s_zip_code, R.id.s_telephone_no, R.id.s_email};
        for (int i = 0; i < ids.length; i++) {
            if (values[i] != null) {
                type(ids[i], values[i]);
            }
        }
        // Tapping the state field opens a list built from us_states, so the index of "TX" in that
        // array is the item to click.
        activity.findViewById(R.id.s_state).performClick();
        int texas = Arrays.asList(activity.getResources().getStringArray(R.array.us_states)).indexOf("TX");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(texas);
        values[5] = "TX";
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // A successful save returns to the More screen.
        assertTrue(shown(activity) instanceof MoreFragment);
        // Stored: the screen opens again with the details.
        tap(R.id.btn_Setting, SettingFragment.class);
        // Every reopened field must match its value, the picked state included, showing all were
        // stored.
        for (int i = 0; i < ids.length; i++) {
            assertEquals(values[i], text(ids[i]));
        }

        // The password save button stays hidden until the toggle is tapped.
        assertEquals(View.GONE, activity.findViewById(R.id.save_changed_password).getVisibility());
        activity.findViewById(R.id.toggleChangePassword).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.save_changed_password).getVisibility());
        changePassword("thai1234", "basil-2026", "basil-2026");
        // The answer comes later, so the test waits until the shown message reads as changed.
        settle(() -> "Your password has been changed.".equals(message()));
        // A successful change hides the password section again.
        assertEquals(View.GONE, activity.findViewById(R.id.save_changed_password).getVisibility());
        // The old password no longer opens the account.
        changePassword("thai1234", "thai5678", "thai5678");
        settle(() -> "The old password is incorrect.".equals(message()));
    }

    @Test
    public void mapHandsTheRestaurantToTheMapApp() {
        // Opens its own tabs because this test does not go through tap.
        activity = openTabs();
        selectTab(activity, 4);
        activity.findViewById(R.id.btn_map).performClick();
        // The map button starts NewMyMapActivity; the test builds it from that same intent to see
        // what it starts next.
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewMyMapActivity.class.getName(), map.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(NewMyMapActivity.class, map).setup().get();
        Intent geo = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The coordinates appear twice, in the path and in q, with the place name percent-encoded
        // (%20 for spaces) in parentheses.
        assertEquals("geo:32.7767,-96.7970?q=32.7767,-96.7970(Main%20Street%20Thai%20Kitchen)", geo.getDataString());
        // The map activity finishes itself right after handing off.
        assertTrue(page.isFinishing());
    }

    @Test
    public void aboutShowsTheWeeksBusinessHours() throws Exception {
        activity = openTabs();
        // The business hours come with the menu update that the Menu tab fetches.
        selectTab(activity, 1);
        // The "Data Updated!" toast marks the fetch as done, so the hours are stored before About
        // opens.
        settle(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Data Updated!"));
        tap(R.id.btn_about, AboutFragment.class);
        // Days that share hours give the same text; Saturday and Sunday have a single span each,
        // so no comma.
        assertEquals(List.of("Mon: 11.00am-2.30pm, 5.00pm-10.00pm", "Tue: 11.00am-2.30pm, 5.00pm-10.00pm",
                "Wed: 11.00am-2.30pm, 5.00pm-10.00pm", "Thur: 11.00am-2.30pm, 5.00pm-10.00pm",
                "Fri: 11.00am-2.30pm, 5.00pm-11.00pm", "Sat: 11.00am-11.00pm", "Sun: 12.00pm-9.00pm"),
                List.of(text(R.id.txt_monday), text(R.id.txt_tuesday), text(R.id.txt_wednesday), text(R.id.txt_thurday),
                        text(R.id.txt_friday), text(R.id.txt_saturday), text(R.id.txt_sunday)));
    }

    @Test
    public void creditTitleLongPressRevealsStaffLogin() {
        tap(R.id.btn_credit, CreditFragment.class);
        // Looked up once; the same MenuItem reports its visibility after the long press.
        MenuItem staff = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_staff_login);
        assertFalse(staff.isVisible());
        // The title view is found through getIdentifier in the android package; a long press on it
        // makes the hidden item visible.
        activity.findViewById(activity.getResources().getIdentifier("action_bar_title", "id", "android")).performLongClick();
        assertTrue(staff.isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_staff_login);
        assertTrue(shown(activity) instanceof StaffLoginFragment);
        assertEquals("Staff Login", activity.getTitle().toString());
    }

    @Test
    public void settingRefusesMismatchedPasswordsAndABadEmail() throws Exception {
        tap(R.id.btn_Setting, SettingFragment.class);
        activity.findViewById(R.id.toggleChangePassword).performClick();
        // Dialog count before the attempt, to show the mismatch adds exactly one dialog, the
        // message, and no progress dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        changePassword("thai1234", "basil-2026", "basil-2062");
        // Refused on the spot: only the message, no request (no progress dialog).
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("The new passwords do not match.", message());

        type(R.id.s_first_name, "Ann");
        // An address without a dot after the at sign is refused with a toast, and the setting
        // screen stays.
        type(R.id.s_email, "ann@example");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals("Invalid email address", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof SettingFragment);
        // An empty e-mail is allowed.
        type(R.id.s_email, "");
        // With the e-mail empty, the same save now succeeds.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        tap(R.id.btn_Setting, SettingFragment.class);
        // The first name typed before the refused save was stored by this one.
        assertEquals("Ann", text(R.id.s_first_name));
    }

    /** Opens the tabs on first use and the More tab, then taps one of its buttons. */
    private void tap(int button, Class<?> screen) {
        // Opens the tabs lazily, only on the first call in a test.
        if (activity == null) {
            activity = openTabs();
        }
        selectTab(activity, 4);
        assertTrue(shown(activity) instanceof MoreFragment);
        activity.findViewById(button).performClick();
        // isInstance is used because the expected screen comes in as a Class value.
        assertTrue(screen.isInstance(shown(activity)));
    }

    private List<String> gifts() throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.gift_list);
        // The adapter is set only once the list has loaded.
        settle(() -> list.getAdapter() != null);
        String[] out = new String[list.getAdapter().getCount()];
        for (int i = 0; i < out.length; i++) {
            // getView with a null convertView inflates a fresh row for each position; the row's
            // first text is the certificate name.
            out[i] = texts(list.getAdapter().getView(i, null, list)).get(0);
        }
        return List.of(out);
    }

    private void changePassword(String old, String password, String again) {
        type(R.id.edit_old_password, old);
        type(R.id.edit_new_password, password);
        type(R.id.edit_confirm_password, again);
        activity.findViewById(R.id.save_changed_password).performClick();
    }

    private void type(int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
