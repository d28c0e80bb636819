/*
 * Runs three drawer jobs: the text-size dialog, the contact mail, and the imprint and privacy
 * pages with the consent dialog. openDrawerItem finds an entry by its exact text and clicks it.
 * Each test then inspects what the click produced: the latest dialog, the next started intent, or
 * the URL the web view loaded, which fetch downloads over HTTP to check the page heading.
 */
package de.evlator.tvdigital.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.MailTo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.evlator.ui.GlobalTextScaleService;
import de.lorvanix.tvdigital.start.Host;

/**
 * Jobs J12 (text size), J13 (contact by mail) and J15 (imprint, privacy, consent), from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class InfoJobsTest {

    /** Taps the drawer item with that text (the drawer's slide does not run here, so its items are tapped directly). */
    static Host openDrawerItem(Host host, String item) throws Exception {
        // The search covers only the left navigation bar, so equal text elsewhere on screen is not
        // matched.
        View found = findText(host.top().findViewById(de.lorvanix.tvdigital.R.id.navigationbar_left), item);
        if (found == null) throw new AssertionError("no drawer item " + item);
        found.performClick();
        return host;
    }

    private static View findText(View v, String text) {
        // contentEquals compares against any CharSequence, so styled text matches as well.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        // The instanceof check in the loop condition lets leaf views fall straight through to
        // null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = findText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void textSizeDialogGrowsTheListsText() throws Exception {
        Host host = new Host().start();
        // Resetting the scale to 1 first makes before the base size the factor is checked against.
        GlobalTextScaleService.setTextScale(host.top(), 1f);
        host.settle(500);
        float before = ((TextView) host.find("item_title")).getTextSize();

        openDrawerItem(host, "Textgröße");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The seek bar is expected as the first child of the dialog's content view.
        SeekBar seekBar = (SeekBar) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(50, seekBar.getProgress());
        // As the asserts require, progress 50 reads as scale 1 and 100 as 1.5.
        seekBar.setProgress(100);
        host.settle(500);

        assertEquals(1.5f, GlobalTextScaleService.getTextScale(host.top()), 0.001f);
        // 0.5 px tolerance for rounding of the scaled size.
        assertEquals(before * 1.5f, ((TextView) host.find("item_title")).getTextSize(), 0.5f);
        // Puts the scale back so later tests start from 1.
        GlobalTextScaleService.setTextScale(host.top(), 1f);
    }

    @Test
    public void contactOpensAMailWithSubjectAndBody() throws Exception {
        Host host = new Host().start();
        openDrawerItem(host, "Kontakt");
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // MailTo.parse splits the mailto data into recipient, subject and body.
        MailTo to = MailTo.parse(mail.getData().toString());
        assertEquals("service@tvapp.example", to.getTo());
        assertTrue(to.getSubject(), to.getSubject().startsWith("TV Digital"));
        assertTrue(to.getBody() != null && !to.getBody().isEmpty());
    }

    @Test
    public void imprintAndPrivacyShowTheirPagesAndPrivacyOpensTheConsentDialog() throws Exception {
        Host host = new Host().start();
        openDrawerItem(host, "Impressum");
        host.settle(1000);
        assertEquals(ImprintActivityPhone.class, host.top().getClass());
        String imprint = shadowOf((WebView) host.find("webview")).getLastLoadedUrl();
        assertTrue(fetch(imprint).contains("<h1>Impressum</h1>"));
        // The privacy button group is hidden on the imprint page and only used on the privacy
        // page.
        assertEquals(View.GONE, host.top().findViewById(de.lorvanix.tvdigital.R.id.group_btn_privacy).getVisibility());

        openDrawerItem(host, "Datenschutz");
        host.settle(1000);
        assertEquals(PrivacyActivityPhone.class, host.top().getClass());
        String privacy = shadowOf((WebView) host.find("webview")).getLastLoadedUrl();
        assertTrue(fetch(privacy).contains("<h1>Datenschutz</h1>"));

        host.step("tap:btn_privacy");
        host.settle(500);
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        host.find("Alle akzeptieren");
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Anything other than status 200 fails before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
