package de.lorvanix.tvdigital.start;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (run.sh): runs the app from its launcher activity under Robolectric, with Host
 * playing the device, then the steps in target/start-steps.txt (one per line; see Host). After the
 * start and after each step it prints the foreground activity with its visible texts and writes a PNG
 * to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void startPhone() throws Exception {
        run();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void startTablet() throws Exception {
        run();
    }

    private void run() throws Exception {
        Host host = new Host().start();
        host.show("start");
        File steps = new File("target/start-steps.txt");
        if (steps.exists()) {
            for (String step : Files.readAllLines(steps.toPath(), StandardCharsets.UTF_8)) {
                if (!step.isBlank()) {
                    host.step(step.trim());
                    host.settle(3000);
                    host.show(step.trim());
                }
            }
        }
    }
}
