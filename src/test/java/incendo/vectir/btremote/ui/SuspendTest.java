package incendo.vectir.btremote.ui;

import static incendo.vectir.btremote.ui.MidletDriver.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import vectir.stub.VectirServer;

/** Auto-connect at start, and suspend / resume as the host pauses and resumes the MIDlet. */
public class SuspendTest {

    static VectirServer server;

    @Before public void serve() {
        clearRms();
        server = VectirServer.start();
    }

    @After public void tearDown() {
        stop();
        server.stop();
    }

    /**
     * The two flags are applied in list order, auto-connect first and suspend second, and OK
     * returns to the Menu.
     */
    static void setApplicationFlags(boolean autoConnect, boolean suspend) {
        choose("Settings");
        waitFor("Settings", 2000);
        choose("Application");
        ((javax.microedition.lcdui.List) waitFor("Application Settings", 2000))
                .setSelectedFlags(new boolean[] {autoConnect, suspend});
        command("OK");
        waitFor("Menu", 2000);
    }

    /**
     * The server prints one "connected" line per handshake, so this counts the handshakes since
     * the server started.
     */
    static long connections() {
        return server.lines.stream().filter(l -> l.startsWith("connected")).count();
    }

    @Test public void autoConnectSkipsTheMenu() {
        startApp(true, "Menu");
        setApplicationFlags(true, false);
        ConnectionTest.searchAndConnect();
        stop();
        start(APP);
        List<String> seen = new ArrayList<String>();
        // Every distinct title seen while polling is recorded, so that a Menu shown briefly before
        // "Select profile" is still caught.
        assertTrue(waitFor(() -> {
            String title = current() == null ? null : current().getTitle();
            if (title != null && !seen.contains(title)) seen.add(title);
            return "Select profile".equals(title);
        }, 30000));
        assertFalse("no Menu first: " + seen, seen.contains("Menu"));
        // Two handshakes: the manual connect and the automatic one after restart.
        assertEquals(2, connections());
    }

    @Test public void autoConnectToAGonePcWarnsThenShowsTheMenu() {
        startApp(true, "Menu");
        setApplicationFlags(true, false);
        ConnectionTest.searchAndConnect();
        stop();
        // With the server down, the saved PC cannot be reached, and the long wait leaves time for
        // the failed attempt.
        server.stop();
        start(APP);
        waitFor("Warning", 60000);
        command("OK");
        waitFor("Menu", 2000);
    }

    @Test public void suspendClosesAndResumeReconnects() {
        startApp(true, "Menu");
        setApplicationFlags(false, true);
        ConnectionTest.searchAndConnect();
        pause();
        // "client closed" is printed only when a connection ends while the server runs and was not
        // ended by `drop()`.
        assertTrue(server.await("client closed", 3000));
        resume();
        waitFor("Select profile", 20000);
        assertEquals(2, connections());
        // not connected: resume shows the Menu
        command("Back");
        waitFor("Menu", 2000);
        choose("Disconnect");
        waitFor("Menu", 5000);
        pause();
        resume();
        waitFor("Menu", 2000);
        // No handshake follows the disconnect, so the count is still two.
        assertEquals(2, connections());
    }

    @Test public void pauseEndsTheMidletWithoutSuspend() {
        startApp(true, "Menu");
        pause();
        assertTrue(waitFor(MidletDriver::isDestroyed, 3000));
    }
}
