package de.lorvanix.tvdigital.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import com.android.vending.billing.InAppBillingService;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * What the device does around the app before it starts, for the start command and the tests: the data
 * server on loopback runs, the app's content providers are created (Robolectric does not create those of
 * the manifest) and the shop app's billing service (the stand-in) can be bound.
 */
public final class Device {
    private Device() {
    }

    @SuppressWarnings("unchecked")
    public static void prepare(Application app) throws Exception {
        DataServer.ensureRunning();
        // The native graphics look up their Java classes once, on first use: on this thread, not on one
        // of the app's image loaders, where a cancelled request can make the look-up fail.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        // the user allows notifications when the app asks (Android 13 and later)
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        if (info.providers != null) {
            for (ProviderInfo p : info.providers) {
                Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(p.name), p.authority);
            }
        }
        ComponentName billing = new ComponentName(InAppBillingService.PACKAGE, InAppBillingService.class.getName());
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        spm.addServiceIfNotPresent(billing);
        spm.addIntentFilterForService(billing, new IntentFilter(InAppBillingService.ACTION_BIND));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(InAppBillingService.ACTION_BIND).setPackage(InAppBillingService.PACKAGE),
                billing, new InAppBillingService.BillingBinder());
    }
}
