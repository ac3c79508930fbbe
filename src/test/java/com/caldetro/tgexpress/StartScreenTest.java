package com.caldetro.tgexpress;

import static com.caldetro.tgexpress.AppTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.caldetro.tgexpress.base.AppMainTabActivity;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the start screen, its two buttons, push registration and a push message. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Rule
    public AppTestSupport.StandInServer server = new AppTestSupport.StandInServer();

    @Test
    public void guestAndPrivacyOpenTheirScreens() {
        // setup runs create, start and resume, so the buttons exist and respond to performClick.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.guest).performClick();
        assertEquals(AppMainTabActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.privacy).performClick();
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        // The recorded intent is handed to the privacy page, as the system would pass it.
        PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        assertTrue(((TextView) page.findViewById(R.id.privacy_text)).getText().toString().startsWith("Privacy"));
    }

    @Test
    public void registersForPushAndShowsAPushMessage() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Setting up MainActivity leaves the registration intent among the started services.
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        // The push client hands the new id to the app's service, which reports it to the server.
        Intent registration = shadowOf(app).getNextStartedService();
        // startCommand takes flags and a start id; the message below uses id 2. The registration
        // is waited for rather than asserted at once.
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
        settle(() -> GCMRegistrar.isRegisteredOnServer(app));
        assertTrue(GCMRegistrar.getRegistrationId(app).length() > 0);

        // A message arrives as the push service delivers it: a broadcast to the app's receiver.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("message", "Lunch special today"));
        // The broadcast reaches the receiver, which forwards it as a started service; it is taken
        // up once it appears.
        settle(() -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 2);
        settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Message", shadowOf(alert).getTitle().toString());
        assertEquals("Lunch special today", shadowOf(alert).getMessage().toString());

        // Once the start screen is destroyed, a message no longer opens an alert on it.
        alert.dismiss();
        // Destroying the start screen and then sending a message directly must leave the first
        // alert as the latest dialog, so no new alert was made.
        start.destroy();
        app.sendBroadcast(new Intent(CommonUtilities.DISPLAY_MESSAGE_ACTION).putExtra("message", "Closed today"));
        // Idling the main looper delivers the broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(alert, ShadowDialog.getLatestDialog());
    }
}
