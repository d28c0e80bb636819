/*
 * Opens ShareActivity over the started app with a subject, a text and a title, and checks that its
 * Facebook and Twitter rows show. A mail compose activity is registered with Robolectric's package
 * manager so that the e-mail row has an app to resolve to. The intent the tap starts is then read
 * back as a mailto URI.
 */
package de.evlator.gong.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.MailTo;
import android.net.Uri;
import de.lorvanix.tvdigital.start.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J11: the share popup comes up with its rows; on a device with a mail app its e-mail row sends the text. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class ShareActivityTest {

    @Test
    public void sharePopupShowsItsRowsAndMailsTheText() throws Exception {
        Host host = new Host().start();
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // Makes an ACTION_VIEW intent on mailto: resolve to the fake compose activity on this
        // device.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:")), mailApp);

        host.startActivity(ShareActivity.createIntent(host.top(), "Tipp", "Wolfsnacht heute 23:15 im ZDF", "Wolfsnacht", null));
        host.settle(1000);
        assertTrue(host.top() instanceof ShareActivity);
        assertTrue(host.shows("popupdialog_share_facebook") && host.shows("popupdialog_share_twitter"));

        host.step("tap:popupdialog_share_email");
        // Takes the intent the tap started. Its subject must be "Tipp", and its body only has to
        // start with the share text, so more text may follow it.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        MailTo to = MailTo.parse(mail.getDataString());
        assertEquals("Tipp", to.getSubject());
        assertTrue(to.getBody(), to.getBody().startsWith("Wolfsnacht heute 23:15 im ZDF"));
    }
}
