/*
 * Drives the account screens through Host. Login and registration go through the login screen's
 * fields. The logout, coupon, subscriber and preselection dialogs are started directly as progress
 * activities and awaited until they finish, after which their result code and result intent are
 * read. session asks AbstractApplication for the session of whichever activity is on top, so it
 * reflects the state after each step.
 */
package de.evlator.tvdigital.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.CouponProgressActivity;
import de.evlator.gong.app.LogoutProgressActivity;
import de.evlator.gong.app.PreselectionProgressActivity;
import de.evlator.gong.app.SubscriberProgressActivity;
import de.evlator.gong.model.session.AbstractSession;
import de.lorvanix.tvdigital.start.Host;

/**
 * Job J19: on the login screen (reached by intent) register, then log out (the logout dialog),
 * log in with a wrong password (the server's failure text) and the right one; a coupon and a subscriber
 * check are refused with the server's message; the preselection fills the user's channels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class AccountJobTest {

    /**
     * Opens the login screen through its own intent, fills both fields and taps the given button;
     * the caller waits for the outcome.
     */
    private static void loginScreen(Host host, String user, String password, String button) throws Exception {
        host.startActivity(LoginActivity.createIntent(host.top()));
        // Gives the screen time to come up before its fields are typed into.
        host.settle(500);
        host.step("type:myklackLoginUsername=" + user);
        host.step("type:myklackLoginPassword=" + password);
        host.step("tap:" + button);
    }

    @Test
    public void registerLogoutWrongAndRightLogin() throws Exception {
        Host host = new Host().start();
        // System.nanoTime makes the name differ from run to run, so registration asks for a name
        // not used before.
        String user = "nutzer" + System.nanoTime();

        loginScreen(host, user, "geheim", "register");
        // A successful registration ends on the program screen within 5000 ms, logged in as that
        // user.
        assertTrue(host.settleUntil(() -> host.top() instanceof ProgramActivityPhone, 5000));
        assertTrue(session(host).hasSession());
        assertEquals(user, session(host).getUsername());

        Activity logout = result(host, LogoutProgressActivity.createIntent(host.top()));
        assertEquals(Activity.RESULT_OK, shadowOf(logout).getResultCode());
        assertFalse(session(host).hasSession());

        loginScreen(host, user, "falsch", "submit");
        // No screen change is expected here, so a fixed wait is used instead of settleUntil.
        host.settle(2000);
        assertTrue(host.top() instanceof LoginActivity);
        host.find("Benutzername oder Passwort falsch");
        assertFalse(session(host).hasSession());

        // Still on the login screen, only the password is retyped before submitting again.
        host.step("type:myklackLoginPassword=geheim");
        host.step("tap:submit");
        assertTrue(host.settleUntil(() -> host.top() instanceof ProgramActivityPhone, 5000));
        assertEquals(user, session(host).getUsername());
    }

    @Test
    public void couponAndSubscriberAreRefusedWithTheServersMessagePreselectionSetsChannels() throws Exception {
        Host host = new Host().start();
        Activity coupon = result(host, CouponProgressActivity.createIntent(host.top(), "GUTSCHEIN1"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(coupon).getResultCode());
        assertEquals("Der Gutschein ist ungültig",
                shadowOf(coupon).getResultIntent().getStringExtra(CouponProgressActivity.EXTRA_COUPON_MESSAGE));

        Activity check = result(host, SubscriberProgressActivity.createIntent(host.top(), "4711"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(check).getResultCode());
        assertEquals("Kein Abonnement gefunden",
                shadowOf(check).getResultIntent().getStringExtra(SubscriberProgressActivity.EXTRA_SUBSCRIBER_MESSAGE));
        // The variant with order and token also ends canceled.
        Activity confirm = result(host, SubscriberProgressActivity.createIntent(host.top(), "4711", "order1", "token1"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm).getResultCode());

        // No channel groups exist before the preselection runs; afterwards the first group holds
        // channels.
        assertEquals(0, session(host).getUserChannelGroups().length);
        Activity preselection = result(host, PreselectionProgressActivity.createIntent(host.top()));
        assertEquals(Activity.RESULT_OK, shadowOf(preselection).getResultCode());
        assertTrue(session(host).getUserChannelGroups()[0].getChannels().length > 0);
    }

    private static AbstractSession session(Host host) {
        return AbstractApplication.getSession(host.top());
    }

    /** Runs a progress dialog to its end, as a screen that started it for a result would. */
    private static Activity result(Host host, Intent intent) throws Exception {
        // Class.forName on the component's class name gives the activity to build, and setup takes
        // it through its lifecycle up to resumed.
        Activity dialog = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        // Waits up to 5000 ms for the dialog to call finish; the caller reads its result
        // afterwards.
        assertTrue(host.settleUntil(dialog::isFinishing, 5000));
        return dialog;
    }
}
