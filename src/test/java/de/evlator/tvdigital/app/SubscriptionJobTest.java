/*
 * Opens the ad-free offer from the drawer on two screen sizes. On a phone the offer is its own
 * SubscriptionActivityPhone: its monthly purchase must end in abort or failure with no
 * subscription granted, and its FAQ button must open the info screen and come back. On a tablet
 * the offer is a dialog over the unchanged screen. The purchase outcome is caught by a listener
 * registered with PaymentVault only for the duration of the tap.
 */
package de.evlator.tvdigital.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.PaymentVault;
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.lorvanix.tvdigital.start.Host;

/**
 * Job J14: the ad-free offer from the drawer, the purchase (the billing stand-in answers unpaid),
 * the FAQ; on a tablet the offer is a popup.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobTest {

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void buyingIsAnsweredUnpaidAndTheFaqShows() throws Exception {
        Host host = new Host().start();
        InfoJobsTest.openDrawerItem(host, "Werbefrei");
        host.settle(1000);
        assertEquals(SubscriptionActivityPhone.class, host.top().getClass());

        // A one-element array lets the lambda record the outcome, since captured locals must be
        // effectively final.
        final String[] outcome = new String[1];
        // A dynamic Proxy implements IPurchaseActionListener without naming each callback.
        IPurchaseActionListener listener = (IPurchaseActionListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IPurchaseActionListener.class},
                (proxy, method, args) -> {
                    // equals and hashCode answer by identity so the vault can match this listener
                    // when removing it. Returning null for their primitive results would throw a
                    // NullPointerException.
                    if (method.getName().equals("equals")) return proxy == args[0];
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    // Records the name of the latest of the four outcome callbacks. Any other
                    // method gets null.
                    if (method.getName().matches("onPurchase(Abort|Failed|Finished|AlreadyOwned)")) outcome[0] = method.getName();
                    return null;
                });
        PaymentVault.INSTANCE.addPurchaseActionListener(listener);
        try {
            host.step("tap:image_btn_sub_monthly");
            assertTrue(host.settleUntil(() -> outcome[0] != null, 5000));
        } finally {
            // Removed in finally so a timed-out wait does not leave the listener on the shared
            // INSTANCE for later tests.
            PaymentVault.INSTANCE.removePurchaseActionListener(listener);
        }
        assertTrue(outcome[0], outcome[0].equals("onPurchaseAbort") || outcome[0].equals("onPurchaseFailed"));
        assertFalse(((AbstractApplication) host.top().getApplication()).hasSubscription());
        assertEquals(SubscriptionActivityPhone.class, host.top().getClass());

        host.step("tap:btn_subscription_faq");
        host.settle(1000);
        assertEquals(InfoActivityPhone.class, host.top().getClass());
        host.find(host.top().getString(de.lorvanix.tvdigital.R.string.settingsFAQHeader));
        host.find(host.top().getString(de.lorvanix.tvdigital.R.string.screens_faq_q1));
        host.step("back");
        host.settle(1000);
        assertEquals(SubscriptionActivityPhone.class, host.top().getClass());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void onATabletTheOfferIsAPopup() throws Exception {
        Host host = new Host().start();
        // Remembered so the test can show the offer did not replace the current screen.
        Class<?> before = host.top().getClass();
        InfoJobsTest.openDrawerItem(host, "Werbefrei");
        host.settle(1000);
        assertEquals(before, host.top().getClass());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The FAQ button is looked up among the popup's views.
        host.find("btn_subscription_faq");
    }
}
