/*
 * Runs the MIDlet jobs that need no server: the splash and main menu, the two settings pages,
 * help, and exit. Each test starts from an empty record store and stops the MIDlet afterwards. The
 * settings tests cover OK, and Cancel with and without changes, which brings up a save prompt. Yes
 * saves and returns to Menu, No discards and returns to Settings. Saved flags are read back after
 * a restart in the same JVM.
 */
package incendo.vectir.btremote.ui;

import static incendo.vectir.btremote.ui.MidletDriver.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs that need no connection: start, settings, help, exit. */
public class OfflineJobsTest {

    /**
     * The record store is shared by every start in the JVM, so without this wipe an earlier test's
     * saved settings would change the defaults expected here.
     */
    @Before public void clean() { clearRms(); }

    @After public void tearDown() { stop(); }

    /**
     * Calls start rather than startApp so the splash is not skipped and its progress bar can be
     * seen.
     */
    @Test public void splashRunsThenMenuShows() {
        start(APP);
        assertTrue(waitFor(() -> current() instanceof Canvas, 5000));
        assertTrue("progress bar drawn", waitFor(() -> {
            Image screen = paint();
            // Samples 2 pixels inside the bar's top-left corner; on a 240x320 screen that is
            // (62,192).
            int x = screen.getWidth() / 2 - 60 + 2, y = screen.getHeight() / 2 + 30 + 2;
            return pixel(screen, x, y) == 0x14a905;
        }, 4000));
        // The longer wait lets the splash run its full length.
        List menu = (List) waitFor("Menu", 10000);
        assertEquals(Arrays.asList("Search for server", "Settings", "Log", "Help", "Exit"), entries(menu));
    }

    /**
     * Goes from Menu to Settings and then to the named page; each waitFor throws AssertionError if
     * its title never shows.
     */
    private void openSettings(String page, String title) {
        choose("Settings");
        waitFor("Settings", 2000);
        choose(page);
        waitFor(title, 2000);
    }

    /**
     * Works only from Menu and returns the page's List as it is shown.
     */
    private List connectionType() {
        openSettings("Connection Type", "Connection type");
        return (List) current();
    }

    @Test public void connectionTypeOkCancelAndSaveChanges() {
        startApp(true, "Menu");
        List types = connectionType();
        assertEquals(Arrays.asList("Automatic", "COM Port"), entries(types));
        assertEquals(0, types.getSelectedIndex());
        // Cancel with no change: back to Settings
        command("Cancel");
        waitFor("Settings", 2000);
        choose("Connection Type");
        // Change, OK: saved, back to Menu
        ((List) waitFor("Connection type", 2000)).setSelectedIndex(1, true);
        command("OK");
        waitFor("Menu", 2000);
        // Reopening the page from Menu shows that the OK choice was stored.
        assertEquals(1, connectionType().getSelectedIndex());
        // Change, Cancel, No: not saved, back to Settings
        ((List) current()).setSelectedIndex(0, true);
        command("Cancel");
        waitFor("Save changes?", 2000);
        command("No");
        waitFor("Settings", 2000);
        choose("Connection Type");
        assertEquals(1, ((List) waitFor("Connection type", 2000)).getSelectedIndex());
        // Change, Cancel, Yes: saved, back to Menu
        ((List) current()).setSelectedIndex(0, true);
        command("Cancel");
        waitFor("Save changes?", 2000);
        command("Yes");
        waitFor("Menu", 2000);
        assertEquals(0, connectionType().getSelectedIndex());
    }

    /**
     * Checks both entries, then copies the multiple-choice state into a two-slot array, one slot
     * per entry.
     */
    private boolean[] appFlags() {
        openSettings("Application", "Application Settings");
        List list = (List) current();
        assertEquals(Arrays.asList("Enable Auto-Connect", "Enable Suspend"), entries(list));
        boolean[] flags = new boolean[2];
        list.getSelectedFlags(flags);
        return flags;
    }

    @Test public void applicationSettingsSurviveRestart() {
        startApp(true, "Menu");
        assertArrayEquals(new boolean[] {false, false}, appFlags());
        // Cancel with no change: back to Settings
        command("Cancel");
        waitFor("Settings", 2000);
        choose("Application");
        // Change, Cancel, Yes: saved
        ((List) waitFor("Application Settings", 2000)).setSelectedFlags(new boolean[] {true, false});
        command("Cancel");
        waitFor("Save changes?", 2000);
        command("Yes");
        waitFor("Menu", 2000);
        // Change, OK: saved
        assertArrayEquals(new boolean[] {true, false}, appFlags());
        ((List) current()).setSelectedFlags(new boolean[] {true, true});
        command("OK");
        waitFor("Menu", 2000);
        // Change, Cancel, No: not saved
        appFlags();
        ((List) current()).setSelectedFlags(new boolean[] {false, false});
        command("Cancel");
        waitFor("Save changes?", 2000);
        command("No");
        waitFor("Settings", 2000);
        // Read back after a restart with the same record store
        stop();
        startApp(true, "Menu");
        assertArrayEquals(new boolean[] {true, true}, appFlags());
    }

    @Test public void helpShowsTextAndBackReturns() {
        startApp(true, "Menu");
        choose("Help");
        Form help = (Form) waitFor("Help", 2000);
        // The help Form's first item is expected to be a StringItem.
        assertTrue(((StringItem) help.get(0)).getText().contains("Phone Bluetooth is on"));
        command("Back");
        waitFor("Menu", 2000);
    }

    @Test public void exitFromMenuItemAndCommand() {
        startApp(true, "Menu");
        choose("Exit");
        // Polls the MIDlet's destroyed flag. The next startApp stops the destroyed instance
        // without calling destroyApp again, then starts a fresh one.
        assertTrue(waitFor(MidletDriver::isDestroyed, 3000));
        startApp(true, "Menu");
        command("Exit");
        assertTrue(waitFor(MidletDriver::isDestroyed, 3000));
    }
}
