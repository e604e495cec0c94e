package incendo.vectir.btremote.ui;

import static incendo.vectir.btremote.ui.MidletDriver.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import vectir.stub.VectirServer;

/** The remote profile screen: download, buttons, list pages, dialogs, live values, Back. */
public class RemoteProfileTest {

    static VectirServer server;
    static Canvas remote;

    @Before public void open() {
        clearRms();
        server = VectirServer.start("profiles=1");
        startApp(true, "Menu");
        ConnectionTest.searchAndConnect();
        remote = openProfile("Media Player");
    }

    @After public void tearDown() {
        stop();
        server.stop();
    }

    static Canvas openProfile(String name) {
        choose(name);
        assertNotNull("download form shown", field(midlet(), "downloadForm"));
        assertTrue(waitFor(() -> "RemoteCanvas".equals(screenClass()), 15000));
        Canvas canvas = (Canvas) current();
        // the widget images have come once the refresh starts
        assertTrue(waitFor(() -> field(canvas, "pollTimer") != null, 15000));
        return canvas;
    }

    static Object widget(String name) {
        for (Object w : (Object[]) field(remote, "items"))
            if (name.equals(field(w, "title"))) return w;
        throw new AssertionError("no widget " + name);
    }

    static long count(String line) {
        synchronized (server.lines) {
            return server.lines.stream().filter(l -> l.equals(line)).count();
        }
    }

    static int playPixel() {
        return pixel(paint(), 10 + 24, remote.getHeight() - 50 + 4);
    }

    @Test public void profileShowsBackgroundAndWidgets() {
        Image screen = paint();
        assertEquals(0x181C28, pixel(screen, 2, remote.getHeight() / 2));
        assertEquals("normal Play image", 0x464654, playPixel());
        assertEquals(5, ((Object[]) field(remote, "items")).length);
        assertNotNull(field(widget("Volume"), "thumbImage"));
        assertTrue(server.await("profile Media Player open", 1000));
    }

    @Test public void buttonKeyRepeatsPressedAndReleases() throws Exception {
        // held: pressed again every 150 ms, however long each reply takes
        display().keyPressed(Canvas.KEY_NUM5);
        assertTrue("pressed repeats while held", waitFor(() -> count("button 53 pressed") >= 3, 5000));
        display().keyReleased(Canvas.KEY_NUM5);
        assertTrue(server.await("button 53 released", 2000));
        // a tap on the button: pressed image while down
        display().pointerPressed(10 + 24, remote.getHeight() - 50 + 16);
        settle();
        assertEquals("pressed Play image", 0x5AAAFF, playPixel());
        display().pointerReleased(10 + 24, remote.getHeight() - 50 + 16);
        settle();
        assertTrue(waitFor(() -> count("button 53 released") == 2, 2000));
        assertEquals(0x464654, playPixel());
    }

    /** Taps row i of the current list page. */
    static void tapRow(int i) {
        paint();
        Displayable list = current();
        int y = (Integer) field(list, "listTop") + (Integer) field(list, "rowHeight") * i + 4;
        display().pointerPressed(20, y);
        display().pointerReleased(20, y);
        settle();
    }

    static java.util.List<String> listItems() {
        return Arrays.asList((String[]) field(current(), "items"));
    }

    @Test public void listPageSelectsItemsAndSubMenus() {
        key(Canvas.KEY_NUM1);
        assertEquals("SearchListCanvas", screenClass());
        assertEquals(Arrays.asList("Song A", "Song B", "Albums", "Song C", "Another Song"), listItems());
        assertEquals("Playlist", field(current(), "statusText"));
        assertEquals("page colours", 0x0046C8, pixel(paint(), 3, 3));
        tapRow(1);
        assertTrue(server.await("option Playlist 2 Song B", 2000));
        assertEquals("RemoteCanvas", screenClass());
        // the sub-menu's items come with the detail refresh
        assertTrue(waitFor(() -> field(((Object[]) field(((Object[]) field(remote, "pages"))[0], "items"))[2],
                "children") != null, 3000));
        key(Canvas.KEY_NUM1);
        tapRow(2);
        assertEquals(Arrays.asList("Album X", "Album Y"), listItems());
        tapRow(0);
        assertTrue(server.await("option Playlist 31 Album X", 2000));
        key(Canvas.KEY_NUM1);
        tapRow(2);
        key(-7);
        assertEquals("Back goes up a level", "Song A", listItems().get(0));
        key(-7);
        assertEquals("RemoteCanvas", screenClass());
    }

    static void search(String term, int option) {
        paint();
        Displayable list = current();
        display().pointerPressed(6, (Integer) field(list, "footerLeftY") + 2);
        display().pointerReleased(6, (Integer) field(list, "footerLeftY") + 2);
        Form form = (Form) waitFor("Search", 2000);
        ((TextField) form.get(0)).setString(term);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(option, true);
        command("Search");
    }

    @Test public void listSearchFindsNextMatchAndWarns() {
        key(Canvas.KEY_NUM1);
        search("so", 0);
        assertEquals(1, field(current(), "selectedIndex"));
        search("so", 0);
        assertEquals(3, field(current(), "selectedIndex"));
        search("so", 0);
        assertEquals("wraps round", 0, field(current(), "selectedIndex"));
        search("album", 1);
        assertEquals("contains", 2, field(current(), "selectedIndex"));
        search("", 0);
        waitFor("Warning", 2000);
        command("OK");
        waitFor("Search", 2000);
        command("Cancel");
        search("zzz", 1);
        waitFor("Search result", 2000);
    }

    @Test public void dialogsShowDetailAndSendText() {
        key(Canvas.KEY_NUM7);
        assertEquals("SearchListCanvas", screenClass());
        assertEquals("Player info", field(current(), "statusText"));
        assertEquals(Arrays.asList("Track: Track 1", "Volume: 50"), listItems());
        command("Back");
        assertEquals("RemoteCanvas", screenClass());
        key(Canvas.KEY_NUM9);
        TextBox text = (TextBox) waitFor("Search", 2000);
        text.setString("hello");
        command("OK");
        assertTrue(server.await("text Media Player hello", 2000));
        assertEquals("RemoteCanvas", screenClass());
        key(Canvas.KEY_NUM9);
        waitFor("Search", 2000);
        command("OK");
        assertEquals("RemoteCanvas", screenClass());
        key(Canvas.KEY_NUM9);
        waitFor("Search", 2000);
        command("Back");
        assertEquals("RemoteCanvas", screenClass());
        assertEquals("an empty text sends nothing", 1, server.lines.stream().filter(l -> l.startsWith("text ")).count());
    }

    @Test public void liveValuesFollowTheServer() throws Exception {
        Object cover = field(widget("Cover"), "image");
        hold(Canvas.KEY_NUM6, 100);
        assertTrue(waitFor(() -> "Track 2".equals(field(widget("Track"), "text")), 3000));
        assertTrue("new cover image", waitFor(() -> field(widget("Cover"), "image") != cover, 3000));
        server.volume = 80;
        assertTrue(waitFor(() -> Integer.valueOf(80).equals(field(widget("Volume"), "value")), 3000));
        key(Canvas.KEY_NUM3);
        assertTrue(waitFor(() -> listItems().contains("Track: Track 2"), 3000));
        key(-7);
        // drag the slider's thumb to the left
        paint();
        Object bar = widget("Volume");
        int x = (Integer) field(bar, "thumbX") + 6, y = (Integer) field(bar, "thumbY") + 6;
        display().pointerPressed(x, y);
        for (int i = 1; i <= 3; i++) {
            Thread.sleep(150);
            display().pointerDragged(x - 20 * i, y);
        }
        display().pointerReleased(x - 60, y);
        settle();
        int value = (Integer) field(bar, "value");
        assertTrue(value < 80);
        assertTrue(server.await("slider 7 " + value, 2000));
    }

    @Test public void backClosesProfileAndItOpensAgain() {
        key(-6);
        waitFor("Select profile", 3000);
        assertTrue(server.await("profile Media Player closed", 2000));
        remote = openProfile("Media Player");
        assertTrue(waitFor(() -> count("profile Media Player open") == 2, 2000));
        // a profile whose Back is a command rather than a soft key
        key(-6);
        remote = openProfile("Profile 1");
        command("Back");
        waitFor("Select profile", 3000);
        assertTrue(server.await("profile Profile 1 closed", 2000));
    }

    @Test public void malformedRepliesAreIgnored() {
        Object midlet = midlet();
        invoke(midlet, "handlePacket", char[].class, null);
        invoke(midlet, "handlePacket", char[].class, new char[5]);
        invoke(midlet, "handlePacket", char[].class, "\u00a0\0\u000fMX\u0001Q\u0001W\u0001b\0\0\0\0".toCharArray());
        assertSame(remote, current());
        // refresh: too short, and a name with no value
        invoke(remote, "parsePacket", char[].class, new char[3]);
        invoke(remote, "parsePacket", char[].class, "\u00a0\0\u0009D\u0002UTrack".toCharArray());
        assertEquals("Track 1", field(widget("Track"), "text"));
        // pages: a page cut short ends the parse
        Object pages = field(remote, "pages");
        invoke(midlet, "parseProfiles", char[].class, "\u00a0\0\u0008G\u0001X\0\0".toCharArray());
        assertNull(((Object[]) field(remote, "pages"))[0]);
        invoke(remote, "setPages", pages.getClass(), pages);
        // detail panels: a count with no entries
        invoke(remote, "handlePacketAsync", char[].class, "\u00a0\0\u0005I\u0003".toCharArray());
        key(Canvas.KEY_NUM1);
        assertEquals("Song A", listItems().get(0));
    }
}
