/*
 * Launches a Python data server on a fixed loopback port at most once per JVM, and skips the
 * launch when something already accepts connections there. It then waits until the port answers,
 * so callers either get a listening server or an IllegalStateException.
 */
package de.lorvanix.tvdigital.start;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the stand-in data server (stubs/dataserver.py) on loopback for the start command and the tests,
 * unless one already listens on its port. It ends with the JVM.
 */
public final class DataServer {
    public static final int PORT = 18642;
    private static Process sProcess;

    private DataServer() {
    }

    public static synchronized void ensureRunning() {
        if (isListening()) {
            return;
        }
        try {
            File script = new File("stubs/dataserver.py").getAbsoluteFile();
            sProcess = new ProcessBuilder("python3", script.getPath(), "--port", String.valueOf(PORT))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // The hook reads the static field when the JVM exits and ends the process started
            // here.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> sProcess.destroy()));
            // Polls up to 100 times, 100 ms apart, so the server gets roughly ten seconds (plus
            // connect timeouts) to bind before the final check fails.
            for (int i = 0; i < 100 && !isListening(); i++) {
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("the data server did not start", e);
        }
        if (!isListening()) {
            throw new IllegalStateException("the data server does not listen on port " + PORT);
        }
    }

    private static boolean isListening() {
        try (Socket s = new Socket()) {
            // The 300 ms connect timeout keeps each probe short when nothing answers on the port.
            s.connect(new InetSocketAddress("127.0.0.1", PORT), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
