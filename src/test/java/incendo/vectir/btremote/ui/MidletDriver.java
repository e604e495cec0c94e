package incendo.vectir.btremote.ui;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Drives one MIDlet at a time inside the test JVM with MicroEmulator 2.0.4 headless (no X needed).
 * Equivalent of org.microemu.app.Headless.main(args) but (a) never calls System.exit, (b) shares ONE in-memory
 * RecordStoreManager across starts so RMS survives a restart in the same JVM (clearRms() wipes it).
 */
public final class MidletDriver {
    /**
     * One manager for all starts, so RMS contents outlive stop() until clearRms().
     */
    private static final MemoryRecordStoreManager RMS = new MemoryRecordStoreManager();
    private static MIDlet midlet;
    private static MIDletAccess access;                    // kept: the bridge forgets it once destroyed
    private MidletDriver() {}

    /** Starts a fresh instance; returns after startApp() ran (on the caller's thread). */
    public static synchronized MIDlet start(String midletClass, String... extraArgs) {
        System.setProperty("microedition.profiles", "MIDP-2.0");
        System.setProperty("microedition.configuration", "CLDC-1.1");
        // Only one MIDlet runs at a time; any earlier one is destroyed first.
        stop();
        final EmulatorContext ctx = new EmulatorContext() {   // same as Headless$1
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public java.io.InputStream getResourceAsStream(String n) {
                // Looked up at call time, so resources always come from the MIDlet current at that
                // moment.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(n);
            }
            // Every platform request is refused.
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(ctx);
        common.setRecordStoreManager(RMS);                 // initParams keeps a manager that is already set
        List<String> args = new ArrayList<String>(Arrays.asList("--logCallLocation", "false"));
        args.addAll(Arrays.asList(extraArgs));             // e.g. "--usesystemclassloader"
        args.add(midletClass);
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);                           // calls startApp() synchronously, then returns
        midlet = MIDletBridge.getCurrentMIDlet();
        // A Launcher in its place also counts as a failed start.
        if (midlet == null || midlet instanceof org.microemu.app.launcher.Launcher)
            throw new IllegalStateException("MIDlet did not start: " + midletClass);
        access = MIDletBridge.getMIDletAccess(midlet);
        // Lets screens set during startApp() become current before returning.
        settle();
        return midlet;
    }


    static final String APP = "incendo.vectir.btremote.ui.BTRemoteMidlet";

    /** Starts the MIDlet, lets the splash run or skips it with a key, and waits for the given screen. */
    public static Displayable startApp(boolean skipSplash, String title) {
        start(APP);
        // The splash is a Canvas; 53 is the key code of '5' and skips it.
        waitFor(() -> current() instanceof javax.microedition.lcdui.Canvas, 5000);
        if (skipSplash) key(53);
        // Thirty seconds covers a splash that is left to run.
        return waitFor(title, 30000);
    }


    /** Reads a field of an object the MIDlet's class loader made, by reflection. */
    public static Object field(Object o, String name) {
        // Walks up the superclass chain, since getDeclaredField only sees fields declared by that
        // one class; a field in a subclass hides one of the same name higher up.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) { throw new RuntimeException(e); }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    /** Calls a public method of an object the MIDlet's class loader made, with one argument. */
    public static Object invoke(Object o, String name, Class<?> type, Object arg) {
        try {
            // Only public methods whose parameter type matches exactly; arg may be null.
            return o.getClass().getMethod(name, type).invoke(o, arg);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** The current screen's class name without its package. */
    public static String screenClass() {
        Displayable d = current();
        return d == null ? null : d.getClass().getSimpleName();
    }

    /** Holds a key down for a while on the current Canvas. */
    public static void hold(int keyCode, long millis) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
        settle();
    }

    /** Chooses the entry with that text in the current List. */
    public static void choose(String item) {
        javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < l.size(); i++)
            if (l.getString(i).equals(item)) { select(i); return; }
        throw new AssertionError("no '" + item + "' in " + entries(l));
    }

    /** The entries of a List. */
    public static List<String> entries(javax.microedition.lcdui.List l) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < l.size(); i++) out.add(l.getString(i));
        return out;
    }

    public static MIDlet midlet() { return midlet; }

    public static DisplayAccess display() { return access.getDisplayAccess(); }

    public static Displayable current() { return display().getCurrent(); }

    /** Waits until the event-thread queue (key/pointer events, setCurrent, callSerially) drained a few rounds. */
    public static void settle() {
        // Nothing is drained once the MIDlet is destroyed or has no display.
        if (isDestroyed() || display() == null) return;
        // Three rounds, since a callback run by the event thread can queue more. Each round waits
        // at most 2 s, and a timed-out round is not an error, so settle() never fails and takes up
        // to 6 s.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch l = new CountDownLatch(1);
            DisplayAccess d = display();
            if (d == null) return;
            d.getDisplay().callSerially(new Runnable() { public void run() { l.countDown(); } });
            try { l.await(2, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Works around a lost-wakeup race in MicroEmulator 2.0.4's MIDletTimer (what an instrumented java.util.Timer
     * becomes): a schedule() landing between its scan and its wait() is never run. A spurious notify makes it rescan.
     */
    public static void kickTimers() {
        try {
            Field mf = org.microemu.app.util.MIDletTimer.class.getDeclaredField("midlets");
            Field tf = org.microemu.app.util.MIDletTimer.class.getDeclaredField("tasks");
            mf.setAccessible(true);
            tf.setAccessible(true);
            Map<?, ?> byContext = (Map<?, ?>) mf.get(null);
            List<Object> timers = new ArrayList<Object>();
            // The map is copied under its lock and notified outside it, so no timer monitor is
            // taken while it is held.
            synchronized (byContext) {
                for (Object m : byContext.values()) if (m != null) timers.addAll(((Map<?, ?>) m).keySet());
            }
            for (Object t : timers) {
                Object tasks = tf.get(t);
                // notifyAll needs the monitor the timer thread waits on; it only makes the thread
                // rescan, so it never runs a task early.
                synchronized (tasks) { tasks.notifyAll(); }
            }
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    public static J2SEButton button(String name) {
        for (Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getName().equals(name)) return b;
        }
        throw new IllegalArgumentException("no button " + name);
    }

    /** Press+release a device button by name (SOFT1 SOFT2 LEFT RIGHT UP DOWN SELECT 0-9 ASTERISK POUND). */
    public static void press(String name) {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton b = button(name);
        // '\0' sends the button with no character attached.
        im.buttonPressed(b, '\0');
        im.buttonReleased(b, '\0');
        settle();
    }

    /** keyPressed+keyReleased(keyCode) to the current Canvas (public DisplayAccess API, queued on event thread). */
    public static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        settle();
    }


    /** Fires the command labelled so, as a user would: its soft key, or the "Menu" soft key + the menu entry. */
    public static void command(String label) {
        settle();
        String menuKey = null;
        // a full-screen Canvas gets the soft keys as key codes: its commands are reached as the emulator does
        if (!(current() instanceof javax.microedition.lcdui.Canvas))
        for (Enumeration<?> e = DeviceFactory.getDevice().getSoftButtons().elements(); e.hasMoreElements();) {
            SoftButton sb = (SoftButton) e.nextElement();
            Command c = sb.getCommand();
            if (c == null) continue;
            if (label.equals(c.getLabel())) { press(sb.getName()); return; }
            // Remembered in case the label sits behind the "Menu" soft key rather than on a key of
            // its own.
            if (c == CommandManager.CMD_MENU) menuKey = sb.getName();
        }
        if (menuKey != null) {
            press(menuKey);                                 // current becomes MicroEmulator's List "Menu"
            javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) current();
            for (int i = 0; i < menu.size(); i++)
                if (label.equals(menu.getString(i))) { menu.setSelectedIndex(i, true); press("SELECT"); return; }
            for (Enumeration<?> e = DeviceFactory.getDevice().getSoftButtons().elements(); e.hasMoreElements();) {
                SoftButton sb = (SoftButton) e.nextElement();   // not there: close the menu with its Back
                // The menu is closed again so that the fallback sees the original screen as
                // current.
                if (sb.getCommand() != null && sb.getCommand().getCommandType() == Command.BACK) { press(sb.getName()); break; }
            }
        }
        // fallback: straight to the listener via the public DisplayAccess (same as the emulator does)
        Displayable d = current();
        for (Object o : display().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) o).getCommand();
            if (label.equals(c.getLabel())) { display().commandAction(c, d); settle(); return; }
        }
        throw new IllegalArgumentException("no command '" + label + "' on " + d);
    }

    /** Selects item index of the current List and presses SELECT (fires SELECT_COMMAND on an IMPLICIT List). */
    public static void select(int index) {
        javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) current();
        l.setSelectedIndex(index, true);
        press("SELECT");
    }

    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        // Polls every 20 ms and kicks the timers each round, so scheduled tasks are not stuck.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (cond.getAsBoolean()) return true;
            kickTimers();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // One last check after the deadline. A timeout returns false rather than throwing.
        return cond.getAsBoolean();
    }

    /** Waits for a current Displayable with that title; returns it (fails with AssertionError on timeout). */
    public static Displayable waitFor(final String title, long timeoutMs) {
        if (!waitFor(() -> current() != null && title.equals(current().getTitle()), timeoutMs))
            throw new AssertionError("timeout waiting for '" + title + "', current="
                    + (current() == null ? null : current().getTitle()));
        // Lets the new screen's pending events run before it is returned.
        settle();
        return current();
    }

    /** Host-style pause / resume (MIDletAccess.pauseApp / startApp, i.e. what the emulator's menu does). */
    public static void pause() { access.pauseApp(); settle(); }

    public static void resume() {
        try { access.startApp(); } catch (Exception e) { throw new RuntimeException(e); }
        settle();
    }

    /** True once the MIDlet called notifyDestroyed() (MicroEmulator then runs destroyApp and its launcher). */
    public static boolean isDestroyed() {
        try {
            // Reads MIDlet's private flag; false when no MIDlet is running.
            Field f = MIDlet.class.getDeclaredField("destroyed");
            f.setAccessible(true);
            return midlet != null && f.getBoolean(midlet);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Renders the current screen (Canvas content or the Screen UI) offscreen. */
    public static Image paint() {
        Displayable d = current();
        Image img = Image.createImage(d.getWidth(), d.getHeight());
        display().paint(img.getGraphics());
        return img;
    }

    public static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, e.g. 0xFFFF0000 becomes 0xFF0000.
        return rgb[0] & 0xFFFFFF;
    }

    /** Destroys the running MIDlet (destroyApp(true) unless it already destroyed itself) and its threads. */
    public static synchronized void stop() {
        // Does nothing when no MIDlet runs, so a second call is harmless.
        if (midlet == null) return;
        MIDletContext ctx = MIDletBridge.getMIDletContext(midlet);
        // A MIDlet that already called notifyDestroyed() is not destroyed again.
        if (!isDestroyed() && ctx != null) {
            // Exceptions from destroyApp() are ignored so that the cleanup below always runs.
            try { MIDletAccess a = ctx.getMIDletAccess(); a.destroyApp(true); } catch (Exception ignored) { }
            MIDletBridge.destroyMIDletContext(ctx);
        }
        midlet = null;
        access = null;
        try { // a text field of the destroyed MIDlet would keep the shared input method
            Field f = InputMethod.class.getDeclaredField("inputMethodListener");
            f.setAccessible(true);
            f.set(DeviceFactory.getDevice().getInputMethod(), null);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Wipes the shared in-memory RMS (call in @BeforeClass/@Before for a clean slate). */
    public static void clearRms() { RMS.deleteStores(); }
}
