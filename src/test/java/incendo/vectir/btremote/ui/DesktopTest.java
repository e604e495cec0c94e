/*
 * Drives the Desktop profile end to end against a stub server: it connects, opens the profile,
 * waits for the first frame and hides the overlay. It then checks that keys, drags and taps reach
 * the server as mouse lines and move the drawn pointer, that an action's text box sends its text,
 * and that Back closes the profile. The static server is created inside the test and stopped with
 * the MIDlet in tearDown.
 */
package incendo.vectir.btremote.ui;

import static incendo.vectir.btremote.ui.MidletDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

import vectir.stub.VectirServer;

/** The desktop screen: frames, pointer, clicks, an action's text, the overlay and Back. */
public class DesktopTest {

    /**
     * Static so tearDown can stop it; it is assigned only in the test.
     */
    static VectirServer server;

    @After public void tearDown() {
        stop();
        server.stop();
    }

    /**
     * Paints the current screen afresh on every call, so polling it sees each new frame; the tests
     * take pure red as the pointer's mark.
     */
    static boolean redAt(int x, int y) {
        return pixel(paint(), x, y) == 0xFF0000;
    }

    @Test public void desktopFramesFollowThePointer() throws Exception {
        clearRms();
        server = VectirServer.start();
        startApp(true, "Menu");
        ConnectionTest.searchAndConnect();
        choose("Desktop");
        assertTrue(waitFor(() -> "DesktopView".equals(screenClass()), 15000));
        Canvas view = (Canvas) current();
        // The pointer starts at the centre; for a 240x320 canvas that is (120,160), and one RIGHT
        // moves it to (128,160).
        int w = view.getWidth(), h = view.getHeight();
        assertTrue(server.await("profile Desktop open", 5000));
        // A non-null frame means the first picture from the server has arrived.
        assertTrue("frame shown", waitFor(() -> field(view, "frame") != null, 5000));
        // the overlay covers the pointer at the centre until the hide icon is tapped
        assertEquals(0xC8C8C8, pixel(paint(), w / 2, h / 2));
        display().pointerPressed(w - 4, h - 4);
        display().pointerReleased(w - 4, h - 4);
        // Drains the queued press and release before the screen is polled.
        settle();
        assertTrue(waitFor(() -> redAt(w / 2, h / 2), 3000));
        // keys move and click
        press("RIGHT");
        assertTrue(server.await("mouse move " + (w / 2 + 8) + " " + h / 2, 2000));
        assertTrue("next frame shows it", waitFor(() -> redAt(w / 2 + 8, h / 2), 3000));
        // Paired by index, so NUM5 sends left-click and NUM9 sends scroll-down; each is reported
        // at the pointer's current spot, still (w/2+8, h/2).
        String[] actions = {"left-click", "right-click", "double-click", "scroll-up", "scroll-down"};
        int[] keys = {Canvas.KEY_NUM5, Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
            assertTrue(server.await("mouse " + actions[i] + " " + (w / 2 + 8) + " " + h / 2, 2000));
        }
        // a drag moves the pointer, a tap clicks
        display().pointerPressed(40, 40);
        // Three 10-pixel steps carry the drag from (40,40) to (70,70), where it is released, so
        // the server should get one move to 70 70.
        for (int i = 1; i <= 3; i++) {
            Thread.sleep(120);
            display().pointerDragged(40 + 10 * i, 40 + 10 * i);
        }
        display().pointerReleased(70, 70);
        assertTrue(server.await("mouse move 70 70", 2000));
        assertTrue(waitFor(() -> redAt(70, 70), 3000));
        // A press and release with no drag between them counts as a tap, so the server gets a
        // click rather than a move.
        display().pointerPressed(30, 100);
        display().pointerReleased(30, 100);
        assertTrue(server.await("mouse left-click 30 100", 2000));
        // an action's text box
        key(Canvas.KEY_NUM0);
        TextBox text = (TextBox) waitFor("Type text", 2000);
        // Joining the show task makes sure its clearing has finished before "hi" is set; otherwise
        // the typed text could be wiped.
        for (Thread t : Thread.getAllStackTraces().keySet()) // it clears the box just after showing it
            if (t.getClass().getSimpleName().equals("TextBoxShowTask")) t.join();
        text.setString("hi");
        command("OK");
        // The server line carries the text box's title followed by the typed text.
        assertTrue(server.await("text Type text hi", 2000));
        assertTrue(waitFor(() -> "DesktopView".equals(screenClass()), 2000));
        // Back: the profile list, the profile closed, no more frames
        key(-6);
        waitFor("Select profile", 3000);
        assertTrue(server.await("profile Desktop closed", 2000));
        // Reads the MIDlet's client and then its connection by reflection; running false shows
        // that the connection loop has stopped.
        Object protocol = field(field(midlet(), "client"), "connection");
        assertEquals(false, field(protocol, "running"));
    }
}
