package com.android.vending.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;
import android.util.Base64;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.evlator.gong.model.PaymentContext;
import de.evlator.gong.model.PaymentVault;
import de.lorvanix.tvdigital.start.Host;

/**
 * The paid state exists only here: the test signs a purchase with its own key pair and sets the
 * billing stand-in to report it. A PaymentContext over the test's public key takes it; one over
 * the app's licence key (as PaymentVault builds it) refuses it, so the app stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class PaidStateTest {

    @After
    public void unpaid() {
        InAppBillingService.sTestOwned = null;
    }

    @Test
    public void onlyAPurchaseSignedForTheCheckingKeyCountsAsPaid() throws Exception {
        Host host = new Host().start();
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String json = "{\"productId\":\"" + PaymentVault.SKU_SUBSCRIPTION_1_MONTH + "\",\"purchaseState\":0,"
                + "\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseToken\":\"test-token\"}";
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(pair.getPrivate());
        sig.update(json.getBytes(StandardCharsets.UTF_8));
        InAppBillingService.sTestOwned = new String[] {PaymentVault.SKU_SUBSCRIPTION_1_MONTH, json,
                Base64.encodeToString(sig.sign(), Base64.NO_WRAP)};

        Field key = PaymentVault.class.getDeclaredField("LICENSE_KEY");
        key.setAccessible(true);
        PaymentContext app = pull(host, Base64.decode((String) key.get(null), Base64.DEFAULT));
        assertFalse(app.isPurchased(PaymentVault.SKU_SUBSCRIPTION_1_MONTH));

        PaymentContext test = pull(host, pair.getPublic().getEncoded());
        assertTrue(test.isPurchased(PaymentVault.SKU_SUBSCRIPTION_1_MONTH));
    }

    /** A PaymentContext over the key, bound to the billing stand-in until its purchases are pulled. */
    private static PaymentContext pull(Host host, byte[] publicKey) throws Exception {
        HandlerThread thread = new HandlerThread("test-billing");
        thread.start();
        PaymentContext context = new PaymentContext(host.top(), publicKey, thread.getLooper(), "http://127.0.0.1:9/none");
        context.bind();
        assertTrue(host.settleUntil(context::hasPurchasesPulledOnce, 5000));
        context.unbind();
        return context;
    }
}
