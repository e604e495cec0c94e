/*
 * JUnit tests that start a stub server, launch the MIDlet through MidletDriver and walk its
 * screens by title to check search, connection over RFCOMM and L2CAP, the COM port connection
 * type, reconnecting to the last server, disconnecting and losing the link. Each test calls serve,
 * or starts and stops the server itself, then startApp; tearDown stops both and clears the static
 * server. clean empties the record store before each test, so no stored server carries over
 * between tests, while connectToLastServerAfterRestart relies on it surviving a stop and start
 * within one test.
 */
package incendo.vectir.btremote.ui;

import static incendo.vectir.btremote.ui.MidletDriver.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import vectir.stub.VectirServer;

/** Finding the PC, connecting over both transports and both connection types, disconnecting, losing the link. */
public class ConnectionTest {

    /** Profiles beyond the two real ones, so that the list comes in several parts. */
    static final int EXTRA_PROFILES = 120;

    /**
     * Static so tearDown can stop whichever server the test started; it is nulled so a test that
     * starts none has nothing to stop.
     */
    static VectirServer server;

    @Before public void clean() { clearRms(); }

    @After public void tearDown() {
        stop();
        if (server != null) server.stop();
        server = null;
    }

    /**
     * Always appends the profile count after the caller's options, e.g. serve("l2cap") starts the
     * server with l2cap and profiles=120.
     */
    static void serve(String... options) {
        String[] all = Arrays.copyOf(options, options.length + 1);
        all[options.length] = "profiles=" + EXTRA_PROFILES;
        server = VectirServer.start(all);
    }

    /** From the Menu: searches and picks VECTIR-PC. */
    static void pickServer() {
        choose("Search for server");
        List servers = (List) waitFor("Select server", 20000);
        // The search list can show the address before the name, so the name is awaited before it
        // is chosen.
        assertTrue(waitFor(() -> entries(servers).contains("VECTIR-PC"), 5000));
        choose("VECTIR-PC");
    }

    /** From the Menu: searches, picks VECTIR-PC and waits for the list of profiles. */
    static List searchAndConnect() {
        pickServer();
        return (List) waitFor("Select profile", 20000);
    }

    static void assertProfiles(List profiles) {
        // With 120 extra profiles the list has 122 entries: the two real ones at 0 and 1 and the
        // last extra at index 121, which checks the list was read through to its end.
        assertEquals(2 + EXTRA_PROFILES, profiles.size());
        assertEquals("Media Player", profiles.getString(0));
        assertEquals("Desktop", profiles.getString(1));
        assertEquals("Profile " + EXTRA_PROFILES, profiles.getString(1 + EXTRA_PROFILES));
    }

    static java.util.List<String> logLines() {
        Form log = (Form) waitFor("Client Log", 2000);
        java.util.List<String> lines = new java.util.ArrayList<String>();
        for (int i = 0; i < log.size(); i++) lines.add(((StringItem) log.get(i)).getText().trim());
        return lines;
    }

    @Test public void searchConnectsOverRfcommAndListsProfiles() {
        serve();
        startApp(true, "Menu");
        choose("Search for server");
        List servers = (List) current();
        assertTrue("address listed first", waitFor(() -> entries(servers).contains("0B10000000AA"), 10000));
        waitFor("Select server", 10000);
        assertTrue("then its name", waitFor(() -> entries(servers).contains("VECTIR-PC"), 5000));
        choose("VECTIR-PC");
        // The title is checked right after choosing, before the connection finishes.
        assertEquals("Connecting to server...", current().getTitle());
        assertProfiles((List) waitFor("Select profile", 20000));
        assertTrue(server.await("connected rfcomm", 1000));
        command("Back");
        // Once connected, the Menu gains Disconnect and Profiles at its top;
        // disconnectReturnsToMenu checks they go away again.
        assertEquals(Arrays.asList("Disconnect", "Profiles", "Settings", "Log", "Help", "Exit"),
                entries((List) waitFor("Menu", 2000)));
        choose("Log");
        java.util.List<String> lines = logLines();
        assertTrue(lines.contains("Connected to server"));
        // The log is asserted to hold at most 20 lines here, and exactly 20 after the long failed
        // search in searchWithNoPcEndsInError.
        assertTrue(lines.size() <= 20);
        command("Back");
        waitFor("Menu", 2000);
        choose("Profiles");
        // Profiles reopens the same 122-entry list from the Menu within 2 s.
        assertProfiles((List) waitFor("Select profile", 2000));
    }

    @Test public void searchConnectsOverL2cap() {
        serve("l2cap");
        startApp(true, "Menu");
        assertProfiles(searchAndConnect());
        assertTrue(server.await("connected l2cap", 1000));
    }

    static void chooseComPortType() {
        choose("Settings");
        waitFor("Settings", 2000);
        // Index 1 in the Connection type list is the second type; OK then returns to the Menu.
        choose("Connection Type");
        ((List) waitFor("Connection type", 2000)).setSelectedIndex(1, true);
        command("OK");
        waitFor("Menu", 2000);
    }

    @Test public void comPortModeListsPortsAndConnects() {
        // With the no-btremote-port option the app shows a COM port list and COM5 is picked by
        // hand; the next test checks that without it no list is needed.
        serve("no-btremote-port");
        startApp(true, "Menu");
        chooseComPortType();
        pickServer();
        List ports = (List) waitFor("Select COM Port", 20000);
        assertTrue(waitFor(() -> entries(ports).contains("COM5"), 5000));
        choose("COM5");
        assertProfiles((List) waitFor("Select profile", 20000));
    }

    @Test public void comPortModeConnectsToBtRemotePortByItself() {
        serve();
        startApp(true, "Menu");
        chooseComPortType();
        assertProfiles(searchAndConnect());
    }

    @Test public void connectToLastServerAfterRestart() {
        serve();
        startApp(true, "Menu");
        searchAndConnect();
        // stop and startApp without clean keep the record store, so the stored server appears as
        // the Menu's first entry.
        stop();
        startApp(true, "Menu");
        List menu = (List) current();
        assertEquals("Connect to last server", menu.getString(0));
        choose("Connect to last server");
        assertProfiles((List) waitFor("Select profile", 20000));
    }

    @Test public void disconnectReturnsToMenu() {
        serve();
        startApp(true, "Menu");
        searchAndConnect();
        command("Back");
        waitFor("Menu", 2000);
        choose("Disconnect");
        // Disconnecting is the title shown at once; the server must then see the client close
        // within 2 s.
        assertEquals("Disconnecting", current().getTitle());
        List menu = (List) waitFor("Menu", 5000);
        assertFalse(entries(menu).contains("Disconnect"));
        assertFalse(entries(menu).contains("Profiles"));
        assertTrue(server.await("client closed", 2000));
    }

    @Test public void lostConnectionOffersReconnect() {
        serve();
        startApp(true, "Menu");
        searchAndConnect();
        // After the server drops the link, choosing a profile brings up the Server connection
        // dialog within 15 s; OK reconnects and lists profiles again, while Cancel after a second
        // drop returns to the Menu.
        server.drop();
        choose("Media Player");
        waitFor("Server connection", 15000);
        command("OK");
        assertProfiles((List) waitFor("Select profile", 20000));
        server.drop();
        choose("Media Player");
        waitFor("Server connection", 15000);
        command("Cancel");
        waitFor("Menu", 2000);
    }

    @Test public void searchWithNoPcEndsInError() {
        // Starting and stopping the stub leaves no PC to find, so the search ends in the Error
        // screen within 40 s.
        VectirServer.start().stop();
        startApp(true, "Menu");
        choose("Search for server");
        waitFor("Error", 40000);
        command("OK");
        waitFor("Menu", 2000);
        choose("Log");
        java.util.List<String> lines = logLines();
        assertEquals(20, lines.size());
        assertTrue(lines.contains("Device search finished")); // each line is added on its own thread
    }

    @Test public void cancelWhileSearchingReturnsToMenu() {
        serve();
        startApp(true, "Menu");
        choose("Search for server");
        waitFor("Searching...", 2000);
        command("Cancel");
        waitFor("Menu", 2000);
        // the inquiry goes on behind the Menu until it finds the PC; the next search waits for it
        assertTrue(waitFor(() -> Arrays.asList((String[]) field(midlet(), "logLines")).contains("Device search finished"), 25000));
    }
}
