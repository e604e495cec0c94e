/*
 * A stand-in for the Vectir PC server, written from the BTRemote client's code for tests and demos.
 * It is NOT the real Vectir product. It runs an emulated BlueCove device "VECTIR-PC" (0B10000000AA) in
 * this JVM, serves a remote profile and a desktop profile, and prints one line per command received.
 *
 * Wire (numbers big-endian, strings ISO-8859-1 ending in 0):
 *  request: [0] 3 (0x82 for 'E' and 'P'), [1..2] whole length, [3] code, payload
 *  reply:   [0] A0 last/only part | 90 more, [1..2] length of this part, [3] code (first part only), payload.
 *           Bare ACK = A0 00 03. RFCOMM parts but the last are 1024 bytes, the client acks each (A0 00 03,
 *           FF 00 03 aborts); L2CAP parts are <= 512 bytes, the client asks for the next with 03 00 03.
 *  'S' transport(1) version 0 protocol(1) width(2) height(2) pointer(1) address 0   -> ACK
 *  '1'                       -> '2' count(1) names
 *  'L' name                  -> 'M' 'P' mode(1) 'Q' section(1) 'W' item(1) 'b' backKey(4)
 *  '3' name id(2)            -> '4' PNG            '9' -> '0' PNG (desktop frame)
 *  'A' name                  -> 'B' count(2) elements (MapLoader):
 *      'b' x y w h key(4) images(1) normalId(2) pressedId(2)
 *      't' name x y w h face size style decoration align(1) rgba text
 *      'g' name control(2) x y w h flags(1) trackOffset(2) trackWidth(2) trackHeight(2) thumbId(2) value(1) rgba rgba
 *      'i' name x y w h imageId(2) padding(1)
 *      'd' id(2) kind(1) key(4) menuKey(4) title rgba rgba font(4) font(4) status items subtitle hint footer n(1) items
 *  'C' name                  -> 'D' count(1) { 'U' name (0x81 text | 0x80 value(2)) 'V' }
 *  'F' name                  -> 'G' count(1) { 'X' key(4) rows(4) rgba x4 face size flags style name
 *                                   marker(1) [0: count(2) nodes] description keyText spacing(4) 'Y' }
 *  'H' name                  -> 'I' count(1) { 'L' page count(2) nodes | 'S' page id(2) count(2) nodes }
 *      node = label id(2) depth(1) (1 item, 2 sub-menu) childCount(2) children
 *  'E' name flag(1); 'p' 'q' 'r' name value(4) text extra; 't' 0xFE..0xF9 name a(2) b(2)   -> ACK
 *  'P' ping and stray 3-byte acks: no reply.
 */
package vectir.stub;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.DataElement;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.imageio.ImageIO;
import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

public final class VectirServer {
    public static final String ADDRESS = "0B10000000AA";
    public static final String VECTIR_UUID = "BE4486AF70E04E21A66E7E3EE2BBB12E";
    private static final String[] MOUSE = {"scroll-down", "scroll-up", "double-click", "right-click", "left-click", "move"};
    private static final byte[] ACK = {(byte) 0xA0, 0, 3}, INVALID = {(byte) 0xC0, 0, 3};
    private static boolean emulatorUp;

    /** Every printed line. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    public volatile int pointerX, pointerY, volume = 50;
    public volatile String trackText = "Track 1";

    private volatile int track = 1;
    private volatile boolean coverChanged = true;
    private volatile String typed = "", mouseAction = "none";
    private final boolean l2cap, btremotePort;
    private final List<String> profiles = new ArrayList<String>(Arrays.asList("Media Player", "Desktop"));
    private final List<Connection> notifiers = new Vector<Connection>();
    private final List<Thread> acceptThreads = new Vector<Thread>();
    private final List<Client> clients = new Vector<Client>();
    private volatile Object stack;
    private volatile boolean running = true;
    private String frameKey;
    private byte[] frame;

    private VectirServer(List<String> options) {
        l2cap = options.contains("l2cap");
        btremotePort = !options.contains("no-btremote-port");
        for (String o : options) {
            if (o.startsWith("profiles=")) {
                int n = Math.min(253, Integer.parseInt(o.substring(9))); // the count is one byte
                for (int i = 1; i <= n; i++) profiles.add("Profile " + i);
            }
        }
    }

    /** Starts the radio (once per JVM; the calling thread becomes the default client device) and the server. */
    public static VectirServer start(String... options) {
        if (System.getProperty("bluecove.emulator.properties") == null)
            System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
        try {
            synchronized (VectirServer.class) {
                if (!emulatorUp) {
                    EmulatorTestsHelper.startInProcessServer();
                    EmulatorTestsHelper.useThreadLocalEmulator();
                    BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
                    emulatorUp = true;
                }
            }
            VectirServer server = new VectirServer(Arrays.asList(options));
            server.open();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("Vectir stand-in failed to start: " + e, e);
        }
    }

    private void open() throws Exception {
        final Exception[] failure = {null};
        final CountDownLatch ready = new CountDownLatch(1);
        new Thread(new ThreadGroup("vectir-server"), () -> {
            try { // the server device is bound to this thread (pinned address, so the properties name it)
                EmulatorTestsHelper.useThreadLocalEmulator(null, ADDRESS);
                stack = BlueCoveImpl.getThreadBluetoothStackID();
                if (l2cap) serve("btl2cap://localhost:" + VECTIR_UUID + ";name=Vectir;ReceiveMTU=512;TransmitMTU=512", null);
                else serve("btspp://localhost:" + VECTIR_UUID + ";name=Vectir", null);
                if (btremotePort) serve("btspp://localhost:1101;name=BTRemote Serial Port", null);
                serve("btspp://localhost:1101", "Standard Serial over Bluetooth link (COM5)"); // '(' is illegal in ;name=
                png(background(176, 208, "Vectir")); // warm AWT up: the client pings after 2.5 s without a reply
                Thread.sleep(300); // records register once acceptAndOpen runs
            } catch (Exception e) {
                failure[0] = e;
            }
            ready.countDown();
        }, "vectir-start").start();
        ready.await();
        if (failure[0] != null) {
            stop();
            throw failure[0];
        }
    }

    private void serve(String url, String serviceName) throws IOException {
        final Connection notifier = MicroeditionConnector.open(url);
        if (serviceName != null)
            LocalDevice.getLocalDevice().getRecord(notifier).setAttributeValue(0x100, new DataElement(DataElement.STRING, serviceName));
        notifiers.add(notifier);
        acceptThreads.add(onServer("vectir-accept", () -> acceptLoop(notifier)));
    }

    /** Starts a thread bound to the server device (threads do not inherit it). */
    private Thread onServer(String name, final Runnable task) {
        final Object id = stack;
        Thread t = new Thread(() -> {
            BlueCoveImpl.setThreadBluetoothStackID(id);
            task.run();
        }, name);
        t.start();
        return t;
    }

    private void acceptLoop(Connection notifier) {
        while (running) {
            Client client;
            try {
                client = new Client(notifier instanceof L2CAPConnectionNotifier
                        ? ((L2CAPConnectionNotifier) notifier).acceptAndOpen()
                        : ((StreamConnectionNotifier) notifier).acceptAndOpen());
            } catch (IOException | RuntimeException e) {
                return; // notifier closed or device shut down
            }
            clients.add(client);
            try {
                while (true) handle(client, client.read());
            } catch (IOException | RuntimeException e) {
                // stream ended ("Device Closed" is a RuntimeException)
            }
            clients.remove(client);
            client.close();
            if (running && !client.dropped) say("client closed");
        }
    }

    /** Closes the current client connections from the server side. */
    public void drop() {
        if (stack != null) join(onServer("vectir-drop", () -> {
            for (Client c : clients.toArray(new Client[0])) {
                c.dropped = true;
                c.close();
            }
        }));
        say("dropped");
    }

    /** Closes everything and shuts the server device down, so an inquiry finds no PC. */
    public void stop() {
        synchronized (VectirServer.class) {
            if (stack == null) return;
            running = false;
            Thread stopper = onServer("vectir-stop", () -> {
                for (Client c : clients.toArray(new Client[0])) c.close();
                for (Connection n : notifiers.toArray(new Connection[0])) close(n);
                for (Thread t : acceptThreads.toArray(new Thread[0])) join(t);
                BlueCoveImpl.shutdownThreadBluetoothStack();
            });
            while (stopper.isAlive()) join(stopper); // the device is free only once the stack is down
            stack = null;
        }
        say("stopped");
    }

    public boolean await(String fragment, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            synchronized (lines) {
                for (String line : lines) if (line.contains(fragment)) return true;
            }
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    private void say(String line) {
        System.out.println(line);
        lines.add(line);
    }

    public static void main(String[] args) {
        List<String> options = new ArrayList<String>();
        for (String a : args) options.add(a.startsWith("--") ? a.substring(2) : a);
        start(options.toArray(new String[0])).say("Vectir stand-in ready");
        if (options.contains("gui")) org.microemu.app.Main.main(new String[] {"incendo.vectir.btremote.ui.BTRemoteMidlet"});
    }

    // ---- protocol ----

    private void handle(Client c, byte[] p) throws IOException {
        if (p.length < 4 || p[3] == 'P') return; // acks, aborts, pings
        int code = p[3] & 0xFF;
        Reader in = new Reader(p);
        if (code == 'S') {
            in.pos = 5;
            in.str();
            in.num(1);
            c.width = in.num(2);
            c.height = in.num(2);
            pointerX = c.width / 2;
            pointerY = c.height / 2;
            say("connected " + (c.l2 != null ? "l2cap " : "rfcomm ") + c.width + "x" + c.height);
            c.write(ACK);
            return;
        }
        String name = in.str();
        byte[] reply = ACK;
        switch (code) {
            case '1': say("profile list"); reply = profileList(); break;
            case 'L':
                say("profile " + name + " selected");
                c.desktop = name.equals("Desktop");
                reply = new Out().b('M', 'P', c.desktop ? 2 : 1, 'Q', c.desktop ? 0 : 1, 'W', c.desktop ? 0 : 1, 'b')
                        .n4(name.startsWith("Profile ") ? 65535 : -6).toByteArray();
                break;
            case '3': reply = new Out().b('4').bytes(png(image(in.num(2), name, c))).toByteArray(); break;
            case '9': reply = new Out().b('0').bytes(frame(c)).toByteArray(); break;
            case 'A': reply = layout(name, c); break;
            case 'C': reply = refresh(); break;
            case 'F': reply = pages(); break;
            case 'H': reply = details(); break;
            case 'E': say("profile " + name + (in.num(1) != 0 ? " open" : " closed")); break;
            case 'p': case 'q': case 'r': option(c, code, name, in.num(4), in.str(), in.str()); break;
            default:
                if (code == 't' || code >= 0xF9 && code <= 0xFE) event(code, in.num(2), in.num(2));
                else {
                    say("unknown request 0x" + Integer.toHexString(code));
                    reply = INVALID;
                }
        }
        if (reply == ACK || reply == INVALID) c.write(reply);
        else c.reply(reply);
    }

    private void option(Client c, int code, String name, int value, String text, String extra) {
        if (code == 'p') {
            say("option " + text + " " + value + " " + extra);
            trackText = extra;
        } else if (code == 'r') {
            say("text " + name + " " + text);
            if (c.desktop) typed = text;
            else trackText = "Search: " + text;
        } else {
            boolean down = text.equals("true");
            say("button " + value + (down ? " pressed" : " released"));
            if (!down && value == '6') {
                track++;
                trackText = "Track " + track;
                coverChanged = true;
            } else if (!down && value == '5') {
                trackText = trackText.startsWith("Playing ") ? "Track " + track : "Playing Track " + track;
            }
        }
    }

    private void event(int code, int a, int b) {
        if (code == 't') {
            say("slider " + a + " " + b);
            volume = b;
        } else {
            mouseAction = MOUSE[code - 0xF9];
            pointerX = a;
            pointerY = b;
            say("mouse " + mouseAction + " " + a + " " + b);
        }
    }

    private byte[] profileList() {
        return new Out().b('2', profiles.size()).s(profiles.toArray(new String[0])).toByteArray();
    }

    private byte[] layout(String name, Client c) {
        int w = c.width, h = c.height;
        if (name.equals("Desktop"))
            return new Out().b('B').n2(1).dialog(1, 1, '0', "Type text", new String[5]).toByteArray();
        coverChanged = true; // a fresh layout has no cover yet
        Out o = new Out().b('B').n2(7);
        o.b('b').n2(10).n2(h - 50).n2(48).n2(32).n4('5').b(2).n2(1).n2(2);
        o.b('b').n2(70).n2(h - 50).n2(48).n2(32).n4('6').b(2).n2(3).n2(4);
        o.b('t').s("Track").n2(10).n2(30).n2(w - 20).n2(16).b(0, 1, 1, 0).b(1).rgba(Color.WHITE).s(trackText);
        o.b('g').s("Volume").n2(7).n2(10).n2(h - 80).n2(w - 20).n2(8).b(1).n2(0).n2(w - 20).n2(8).n2(5).b(volume)
                .rgba(Color.DARK_GRAY).rgba(new Color(0, 160, 255));
        o.b('i').s("Cover").n2(w - 74).n2(50).n2(64).n2(64).n2(1000).b(0);
        String hint = "Track: " + trackText + "\rVolume: " + volume;
        o.dialog(1, 0, '7', "Info", new String[] {"Now playing", "Track\rVolume", "Player info", hint, "Back"},
                trackText, "Volume " + volume);
        return o.dialog(2, 1, '9', "Search", new String[5]).toByteArray();
    }

    private byte[] refresh() {
        boolean cover = coverChanged;
        coverChanged = false;
        return new Out().b('D', 3).b('U').s("Track").b(0x81).s(trackText).b('V')
                .b('U').s("Volume").b(0x80).n2(volume).b('V')
                .b('U').s("Cover").b(0x80).n2(cover ? 1 : 0).b('V').toByteArray();
    }

    private byte[] pages() {
        Out o = new Out().b('G', 2).page('1', "Playlist", 0).n2(5).node("Song A", 1, 1).node("Song B", 2, 1)
                .node("Albums", 3, 2).node("Song C", 4, 1).node("Another Song", 5, 1).s("Back", "Search").n4(0).b('Y');
        return o.page('3', "Details", 1).s("Back", "Search").n4(0).b('Y').toByteArray();
    }

    private byte[] details() {
        return new Out().b('I', 2).b('L').s("Details").n2(2).node("Track: " + trackText, 1, 1).node("Volume: " + volume, 2, 1)
                .b('S').s("Playlist").n2(3).n2(2).node("Album X", 31, 1).node("Album Y", 32, 1).toByteArray();
    }

    // ---- images ----

    private BufferedImage image(int id, String profile, Client c) {
        if (id == 0) return background(c.width, c.height, "Vectir - " + profile);
        if (id >= 1 && id <= 4) return button(id >= 3, id % 2 == 0);
        BufferedImage im = new BufferedImage(id == 1000 ? 64 : 12, id == 1000 ? 64 : 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(im);
        if (id == 1000) {
            g.setColor(Color.getHSBColor((track * 47 % 360) / 360f, 0.6f, 0.9f));
            g.fillRect(0, 0, 64, 64);
            g.setColor(Color.BLACK);
            g.drawRect(0, 0, 63, 63);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
            g.drawString("T" + track, 10, 40);
        } else {
            g.setColor(id == 5 ? Color.ORANGE : Color.GRAY); // 5 = slider thumb; anything else: a grey dot
            g.fillOval(0, 0, 12, 12);
        }
        g.dispose();
        return im;
    }

    private static BufferedImage background(int w, int h, String title) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = graphics(im);
        g.setColor(new Color(24, 28, 40));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(40, 70, 120));
        g.fillRect(0, 0, w, 22);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
        g.drawString(title, 6, 16);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        g.drawString("Volume", 10, h - 84);
        g.drawString("Play       Next", 20, h - 8);
        g.dispose();
        return im;
    }

    private static BufferedImage button(boolean next, boolean pressed) {
        BufferedImage im = new BufferedImage(48, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(im);
        g.setColor(pressed ? new Color(90, 170, 255) : new Color(70, 70, 84));
        g.fillRoundRect(0, 0, 48, 32, 10, 10);
        g.setColor(pressed ? Color.YELLOW : Color.LIGHT_GRAY);
        g.setStroke(new BasicStroke(2));
        g.drawRoundRect(1, 1, 45, 29, 10, 10);
        g.setColor(pressed ? Color.BLACK : Color.WHITE);
        g.fillPolygon(new int[] {next ? 14 : 18, next ? 14 : 18, next ? 28 : 32}, new int[] {8, 24, 16}, 3);
        if (next) g.fillRect(30, 8, 4, 16);
        g.dispose();
        return im;
    }

    /** Desktop frame: a light desktop, a window with the typed text and last mouse action, a red 7x7 pointer. */
    private synchronized byte[] frame(Client c) throws IOException {
        int w = c.width, h = c.height, x = pointerX, y = pointerY;
        String key = w + "," + h + "," + x + "," + y + "," + typed + "," + mouseAction;
        if (key.equals(frameKey)) return frame;
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = graphics(im);
        g.setColor(new Color(200, 220, 240));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillRect(w / 10, h / 8, w * 8 / 10, h / 2);
        g.setColor(new Color(30, 80, 160));
        g.fillRect(w / 10, h / 8, w * 8 / 10, 14);
        g.drawRect(w / 10, h / 8, w * 8 / 10, h / 2);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        g.setColor(Color.WHITE);
        g.drawString("Notepad", w / 10 + 4, h / 8 + 11);
        g.setColor(Color.BLACK);
        g.drawString("Text: " + typed, w / 10 + 4, h / 8 + 32);
        g.drawString("Mouse: " + mouseAction, w / 10 + 4, h / 8 + 48);
        g.setColor(new Color(255, 0, 0));
        g.fillRect(x - 3, y - 3, 7, 7);
        g.dispose();
        frameKey = key;
        return frame = png(im);
    }

    private static Graphics2D graphics(BufferedImage im) {
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    private static byte[] png(BufferedImage im) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    private static void close(Object o) {
        try {
            if (o instanceof Connection) ((Connection) o).close();
            else if (o instanceof InputStream) ((InputStream) o).close();
            else if (o instanceof OutputStream) ((OutputStream) o).close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void join(Thread t) {
        try {
            t.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** One client connection: RFCOMM stream or L2CAP channel. */
    private static final class Client {
        final L2CAPConnection l2;
        final StreamConnection stream;
        DataInputStream in;
        OutputStream out;
        int width = 176, height = 208;
        boolean desktop;
        volatile boolean dropped;

        Client(Connection c) throws IOException {
            l2 = c instanceof L2CAPConnection ? (L2CAPConnection) c : null;
            stream = l2 == null ? (StreamConnection) c : null;
            if (stream != null) {
                in = new DataInputStream(stream.openInputStream());
                out = stream.openOutputStream();
            }
        }

        /** One client packet: an L2CAP receive, or an RFCOMM header plus the rest of its length. */
        byte[] read() throws IOException {
            if (l2 != null) {
                byte[] b = new byte[l2.getReceiveMTU()];
                return Arrays.copyOf(b, l2.receive(b));
            }
            byte[] p = new byte[3];
            in.readFully(p);
            int length = (p[1] & 0xFF) << 8 | p[2] & 0xFF;
            if (length <= 3) return p;
            p = Arrays.copyOf(p, length);
            in.readFully(p, 3, length - 3);
            return p;
        }

        void write(byte[] b) throws IOException {
            if (l2 != null) {
                l2.send(b);
            } else {
                out.write(b);
                out.flush();
            }
        }

        /** Sends a reply body (code + payload) in as many parts as the transport needs. */
        void reply(byte[] body) throws IOException {
            int room = (l2 != null ? Math.min(512, l2.getTransmitMTU()) : 1024) - 3;
            for (int off = 0; off < body.length; off += room) {
                int n = Math.min(room, body.length - off);
                boolean last = off + n == body.length;
                byte[] part = new byte[n + 3];
                part[0] = (byte) (last ? 0xA0 : 0x90);
                part[1] = (byte) ((n + 3) >> 8);
                part[2] = (byte) (n + 3);
                System.arraycopy(body, off, part, 3, n);
                write(part);
                if (!last) {
                    byte[] ack = read(); // RFCOMM A0 00 03, L2CAP 03 00 03; anything else ends the reply
                    if (ack.length != 3 || (ack[0] != 3 && ack[0] != (byte) 0xA0)) return;
                }
            }
        }

        void close() {
            VectirServer.close(in);
            VectirServer.close(out);
            VectirServer.close(l2 != null ? l2 : stream);
        }
    }

    /** Reads a client packet from its payload on. */
    private static final class Reader {
        final byte[] p;
        int pos = 4;

        Reader(byte[] p) {
            this.p = p;
        }

        String str() {
            int start = Math.min(pos, p.length);
            while (pos < p.length && p[pos] != 0) pos++;
            return new String(p, start, Math.max(0, pos++ - start), StandardCharsets.ISO_8859_1);
        }

        int num(int bytes) {
            int v = 0;
            for (int i = 0; i < bytes; i++) v = v << 8 | (pos < p.length ? p[pos++] & 0xFF : 0);
            return v;
        }
    }

    /** Builds a reply body. */
    private static final class Out extends ByteArrayOutputStream {
        Out b(int... values) {
            for (int v : values) write(v);
            return this;
        }

        Out n2(int v) {
            return b(v >> 8, v);
        }

        Out n4(int v) {
            return b(v >> 24, v >> 16, v >> 8, v);
        }

        Out s(String... texts) {
            for (String t : texts) bytes((t == null ? "" : t).getBytes(StandardCharsets.ISO_8859_1)).b(0);
            return this;
        }

        Out bytes(byte[] data) {
            write(data, 0, data.length);
            return this;
        }

        Out rgba(Color c) {
            return b(c.getRed(), c.getGreen(), c.getBlue(), 0);
        }

        Out node(String label, int id, int depth) {
            return s(label).n2(id).b(depth).n2(0);
        }

        /** A page of 'G': white background, blue highlight, black text, white highlighted text. */
        Out page(int key, String name, int detail) {
            return b('X').n4(key).n4(1).rgba(Color.WHITE).rgba(new Color(0, 70, 200)).rgba(Color.BLACK).rgba(Color.WHITE)
                    .b(0, 1, detail, 0).s(name).b(detail);
        }

        /** texts: status, items text, subtitle, hint, footer right. */
        Out dialog(int id, int kind, int key, String title, String[] texts, String... items) {
            return b('d').n2(id).b(kind).n4(key).n4(65535).s(title).rgba(Color.WHITE).rgba(Color.BLACK)
                    .b(0, 1, 1, 0).b(0, 0, 0, 0).s(texts).b(items.length).s(items);
        }
    }
}
