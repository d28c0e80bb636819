package de.evlator.gong.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;
import de.evlator.tvdigital.app.ProgramActivityPhone;
import de.lorvanix.tvdigital.start.Host;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J21: a failed request shows the error / network-down dialog; retry tries again, close leaves the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class ErrorDialogsTest {
    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    /** Requests go through a proxy on a closed port: they fail while the shared data server keeps running. */
    private static void requestsFail(boolean fail) {
        ProxySelector.setDefault(!fail ? DIRECT : new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @After
    public void tearDown() {
        requestsFail(false);
    }

    @Test
    public void failedAppDataLoadShowsErrorAndRetryLoadsAgain() throws Exception {
        requestsFail(true);
        Host host = new Host().start();
        assertTrue(host.settleUntil(() -> host.top() instanceof ErrorActivity, 10000));
        assertEquals(ErrorActivity.class, host.top().getClass());
        requestsFail(false);
        host.step("tap:popupdialog_button_yes");
        assertTrue(host.settleUntil(() -> host.top() instanceof ProgramActivityPhone, 10000));
    }

    @Test
    public void withoutNetworkShowsNetworkDownAndCloseLeavesIt() throws Exception {
        Host host = new Host().start();
        assertTrue(host.settleUntil(() -> host.top() instanceof ProgramActivityPhone && shows(host, "item_title"), 10000));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        requestsFail(true);
        // what a detail view does after its request failed
        NetworkDownActivity.startActivityIfDown(host.top());
        assertTrue(host.settleUntil(() -> host.top() instanceof NetworkDownActivity, 5000));
        assertTrue(((TextView) host.find("popupdialog_message")).getText().toString().contains("keine Verbindung"));
        host.step("tap:popupdialog_button_no");
        assertTrue(host.settleUntil(() -> host.top() instanceof ProgramActivityPhone, 5000));
    }

    private static boolean shows(Host host, String name) {
        try {
            return host.find(name) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
