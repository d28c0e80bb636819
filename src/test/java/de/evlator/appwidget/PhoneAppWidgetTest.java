/*
 * Drives the home-screen widget through Host steps and checks the intents that reach the programme
 * screen. A time row must open ProgramActivityPhone with the prime-time ordinal as timeHint, and a
 * genre row must carry genre 1 and show "Filme".
 */
package de.evlator.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import de.evlator.gong.model.Time;
import de.evlator.tvdigital.app.ProgramActivityPhone;
import de.lorvanix.tvdigital.start.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J18: the home-screen widget's rows open the programme with their time or genre. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class PhoneAppWidgetTest {

    @Test
    public void rowsOpenTheProgrammeAtTheirTimeAndGenre() throws Exception {
        Host host = new Host().start();
        host.step("widget");
        host.step("widget:20:15");
        // Waits up to 8 s for an intent with the widgetExternal flag, so the checks below read the
        // intent the widget row opened, not the app's first screen.
        assertTrue(host.settleUntil(() -> host.top().getIntent().getBooleanExtra("widgetExternal", false), 8000));
        Intent prime = host.top().getIntent();
        assertTrue(host.top() instanceof ProgramActivityPhone);
        assertEquals(Time.PrimeTime.ordinal(), prime.getIntExtra("timeHint", -1));
        host.step("widget:Filme");
        assertTrue(host.settleUntil(() -> host.top().getIntent().getIntExtra("genre", 0) == 1, 8000));
        host.settle(2000);
        host.find("Filme");
    }
}
