/*
 * Starts the full server with its window on a daemon thread and joins three clients. Then it
 * samples screen pixels with a Robot until the window's corner shows the background colour. The
 * window is assumed centred and 600 pixels square, and any exception on the server thread ends the
 * polling and fails the test.
 */
package lenz.htw.krub;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/** Needs an X display (DISPLAY), as .ci/run gives it with Xvfb. */
class ServerWindowTest {
    /** the colour of res/textures/bg.jpg */
    private static final Color BACKGROUND = new Color(0x1a, 0x2a, 0x5a);

    /**
     * Each channel may differ by at most 7, so small colour shifts from the image still match.
     */
    private static boolean near(final Color a, final Color b) {
        return Math.abs(a.getRed() - b.getRed()) < 8 && Math.abs(a.getGreen() - b.getGreen()) < 8
                && Math.abs(a.getBlue() - b.getBlue()) < 8;
    }

    @Test
    void windowShowsThePlanetOverTheBackground() throws Exception {
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        final Thread server = new Thread(() -> Server.main(new String[] { "600", "600", "5", "42" }));
        // A daemon thread, so the still-running server doesn't keep the JVM alive after the test.
        server.setDaemon(true);
        // The exception is recorded so the polling loop stops early and assertNull reports it.
        server.setUncaughtExceptionHandler((thread, e) -> failure.set(e));
        server.start();
        ThreeClients.join("ANNA", "BEN", "CARL");

        // the window opens in the middle of the screen
        final Robot robot = new Robot();
        final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centred window, e.g. a 1920x1080 screen gives left 660 and top 240.
        final int left = (screen.width - 600) / 2, top = (screen.height - 600) / 2;
        Color corner = Color.BLACK, planet = Color.BLACK;
        // At most 150 polls 200 ms apart, about 30 seconds, for the window to appear.
        for (int i = 0; i < 150 && failure.get() == null && !near(corner, BACKGROUND); i++) {
            Thread.sleep(200);
            // A point near the top right inside the window, away from the planet in the middle.
            corner = robot.getPixelColor(left + 590, top + 10);
            planet = robot.getPixelColor(left + 300, top + 300);
        }
        assertNull(failure.get());
        assertTrue(near(corner, BACKGROUND), "background " + corner);
        // The centre must differ from the background and from black, the start value, so a pixel
        // never sampled fails too.
        assertFalse(near(planet, BACKGROUND) || planet.equals(Color.BLACK), "planet " + planet);
    }
}
