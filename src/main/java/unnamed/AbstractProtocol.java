package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The Vectir client protocol, spoken over RFCOMM (NetClient) or L2CAP (L2capChannel).
 *
 * Client packet: [0] header (3; 0x82 for 'E' and the 'P' ping), [1..2] whole length, [3] request code,
 * payload; strings end in 0, numbers are big-endian. Reply: [0] status (0xA0 ACK / last part, 0x90 more
 * parts, 0xC0 invalid, 0xC2 reset), [1..2] length of this part, [3] reply code, payload. A bare ACK is
 * the 3 bytes A0 00 03. A longer reply comes in parts: RFCOMM parts other than the last are exactly
 * 1024 bytes, each acknowledged by the client with A0 00 03 (FF 00 03 aborts); L2CAP parts are at most
 * one MTU, each asked for with 03 00 03; parts after the first carry the 3-byte status and length only.
 *
 * Requests (payload) and replies:
 * 'S' handshake: transport (0 RFCOMM, 1 L2CAP), version 0, protocol id, width(2), height(2),
 *     pointer flag(1), local address 0 -> ACK
 * '1' profile list -> '2': count(1), names each ending in 0
 * 'L' profile: name 0 -> 'M': 'P', screen mode (1 remote, 2 desktop), 'Q', section index, 'W', item index,
 *     'b', back key code(4)
 * '3' image: name 0, id(2) (0 background, item images, image boxes from 1000) -> '4': PNG bytes
 * '9' desktop frame -> '0': PNG bytes
 * 'A' layout: name 0 -> 'B': count(2), elements (see MapLoader)
 * 'C' refresh: name 0 -> 'D': count(1), then 'U' name 0 (0x81 text 0 | 0x80 value(2)) 'V' each
 * 'E' (header 0x82) profile open / closed: name 0, flag(1) -> ACK
 * 'F' pages: name 0 -> 'G': count(1), pages as BTRemoteMidlet.parseProfiles reads them
 * 'H' detail panels: name 0 -> 'I': count(1), then 'L' page 0 count(2) nodes, or 'S' page 0 id(2) count(2)
 *     nodes (sub-items of an item); nodes as MapLoader.readAdArray reads them
 * 'p' list item chosen, 'q' button state, 'r' text: name 0, value(4), text 0, extra 0 -> ACK
 * 't' slider value, 0xFE mouse move, 0xFD left click, 0xFC right click, 0xFB double click, 0xFA scroll up,
 *     0xF9 scroll down: name 0, value(2), value(2) -> ACK
 * 'P' (header 0x82) ping, sent by the RFCOMM idle timer while a reply is late: no reply
 */
public abstract class AbstractProtocol
{
    /** Client version. */
    protected String version;
    /** Protocol id. */
    protected int protocolId;
    /** Screen width. */
    protected int screenWidth;
    /** Screen height. */
    protected int screenHeight;
    /** Pointer events flag. */
    protected boolean pointerEvents;
    protected String session;
    /** Local Bluetooth address. */
    protected String localAddress;
    /** Connection URL. */
    protected String address;
    protected String connectionUrl;
    protected boolean connected = false;
    /** Set once the server accepted the handshake. */
    public boolean paired = false;
    /** Replies may come in parts. */
    protected boolean extendedHeader = true;
    protected int bufferSize;
    protected int headerLength;
    protected byte[] defaultBuffer;
    /** Text replies, header included. */
    protected char[] buffer = new char[16384];
    /** Byte replies: images and desktop frames. */
    protected byte[] partBuffer = new byte[131072];
    /** Request code in flight. */
    protected int state;

    /** Image ids still to ask for, walked when multiOption is set. */
    public int[] pendingOptions;
    public int optionIndex;
    public boolean multiOption;

    /** Desktop frame polling. */
    boolean running = false;
    boolean wakeRequested = false;
    private int pollEvent = 7;

    private BluetoothServerSearch listener;
    private String requestName;
    private int requestId;
    private boolean sendBusy = false;

    public abstract boolean startSession(String address, String version, int protocolId, int width, int height,
            boolean pointer, String session, String localAddress);

    protected abstract int getBufferSize();

    protected abstract boolean send(DataChunk chunk);

    protected abstract boolean connect(String address, boolean reconnect);

    public abstract boolean disconnect();

    public abstract void close(boolean hardDrop);

    public final void setListener(final BluetoothServerSearch listener)
    {
        this.listener = listener;
    }

    protected final void dispatch(final Event event)
    {
        if (this.listener != null)
        {
            this.listener.handleMessage(event);
        }
    }

    protected final void log(final String text)
    {
        final Event event = new Event(5);
        event.text = text;
        dispatch(event);
    }

    /**
     * Sends the handshake and waits for the server's ACK.
     *
     * @param type 0 for RFCOMM, 1 for L2CAP
     */
    protected final boolean connectStream(final int type)
    {
        this.bufferSize = getBufferSize();
        this.defaultBuffer = new byte[this.bufferSize];
        final char[] packet = request('S', null, 9 + this.version.length() + this.localAddress.length());
        int pos = 4;
        packet[pos++] = (char) type;
        pos = putString(packet, pos, this.version);
        packet[pos++] = (char) this.protocolId;
        packet[pos++] = (char) (this.screenWidth >> 8 & 0xFF);
        packet[pos++] = (char) (this.screenWidth & 0xFF);
        packet[pos++] = (char) (this.screenHeight >> 8 & 0xFF);
        packet[pos++] = (char) (this.screenHeight & 0xFF);
        packet[pos++] = this.pointerEvents ? '\u0001' : '\0';
        putString(packet, pos, this.localAddress);
        final byte[] bytes = toBytes(packet);
        int status;
        if (type == 0)
        {
            status = ((NetClient) this).handleResponse(bytes) ? 160 : 192;
        }
        else
        {
            status = ((L2capChannel) this).sendBytes(bytes);
        }
        this.paired = status == 160;
        if (this.paired)
        {
            this.connected = true;
            dispatch(new Event(1));
        }
        return this.paired;
    }

    protected final boolean initSocket()
    {
        return connectStream(0);
    }

    public final boolean configure(final String version, final int screenWidth, final int screenHeight, final int protocolId)
    {
        this.version = version;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.protocolId = protocolId;
        return this.connected;
    }

    /**
     * Hands a packet to the transport once the reply to the one before has come.
     */
    public final boolean sendPacket(final char[] packet, final int requestCode, final int replyCode)
    {
        synchronized (this)
        {
            final long end = System.currentTimeMillis() + 5000;
            while (this.sendBusy && System.currentTimeMillis() < end)
            {
                try
                {
                    wait(100);
                }
                catch (InterruptedException e)
                {
                }
            }
            this.sendBusy = true;
        }
        final boolean sent = send(new DataChunk(requestCode, replyCode, packet));
        if (!sent)
        {
            release();
        }
        return sent;
    }

    private synchronized void release()
    {
        this.sendBusy = false;
        notifyAll();
    }

    public final boolean requestProfile(final String name)
    {
        return sendPacket(request('L', name, 0), 76, 77);
    }

    public final boolean sendRequest(final String name, final int id)
    {
        this.requestName = name;
        this.requestId = id;
        final char[] packet = request('3', name, 2);
        packet[packet.length - 2] = (char) (id >> 8 & 0xFF);
        packet[packet.length - 1] = (char) (id & 0xFF);
        return sendPacket(packet, 51, 52);
    }

    public final boolean sendCommand(final String name, final int requestCode, final int replyCode)
    {
        return sendPacket(request(requestCode, name, 0), requestCode, replyCode);
    }

    public final boolean sendOption(final String name, final int code, final int value, final String text,
            final String extra)
    {
        final String first = text == null ? "" : text;
        final String second = extra == null ? "" : extra;
        final char[] packet = request(code, name, 6 + first.length() + second.length());
        int pos = 5 + name.length();
        for (int shift = 24; shift >= 0; shift -= 8)
        {
            packet[pos++] = (char) (value >> shift & 0xFF);
        }
        pos = putString(packet, pos, first);
        putString(packet, pos, second);
        return sendPacket(packet, code, 160);
    }

    /** Starts the desktop frame polling. */
    public final boolean startPolling()
    {
        if (!this.running)
        {
            this.running = true;
            this.wakeRequested = true;
            new PollThread(this).start();
        }
        return this.running;
    }

    /** Stops the desktop frame polling. */
    public final boolean stopPolling()
    {
        this.running = false;
        return true;
    }

    /**
     * Asks the server for one desktop frame.
     *
     * @param eventType the event the frame is delivered as
     */
    final void onPoll(final int eventType)
    {
        if (!this.connected)
        {
            this.running = false;
            return;
        }
        this.wakeRequested = false;
        this.pollEvent = eventType;
        if (!sendPacket(request('9', null, 0), 57, 48))
        {
            this.wakeRequested = true;
        }
    }

    /**
     * Turns a text reply into its event.
     *
     * @param data the reply, header included
     * @param requestCode the request it answers
     */
    final void deliver(final char[] data, final int requestCode)
    {
        release();
        int length = data[0] == 0x90 ? data.length : (data[1] << 8) | data[2];
        if (length > data.length)
        {
            length = data.length;
        }
        final char[] reply = new char[length];
        System.arraycopy(data, 0, reply, 0, length);
        Event event = null;
        switch (requestCode)
        {
            case 49:
                event = new Event(6);
                event.items = new Vector();
                int pos = 5;
                for (int i = 0; length > 4 && i < reply[4] && pos < length; i++)
                {
                    final StringBuffer name = new StringBuffer();
                    while (pos < length && reply[pos] != '\0')
                    {
                        name.append(reply[pos++]);
                    }
                    pos++;
                    event.items.addElement(name.toString());
                }
                break;
            case 76:
                event = new Event(8);
                break;
            case 65:
                event = new Event(10);
                break;
            case 67:
                event = new Event(11);
                break;
            case 70:
                event = new Event(12);
                break;
            case 72:
                event = new Event(13);
                break;
            case 69:
                event = new Event(14);
                break;
            default:
                break;
        }
        if (event != null)
        {
            event.data = reply;
            dispatch(event);
        }
    }

    /**
     * Turns an image reply into event 9, then asks for the next pending image.
     */
    final void deliverBytes(final byte[] data, final int length)
    {
        release();
        final Event event = new Event(9);
        event.icon = createImage(data, length);
        event.value = this.requestId;
        final boolean next = this.multiOption && this.optionIndex < this.pendingOptions.length;
        if (!next)
        {
            this.multiOption = false;
        }
        dispatch(event);
        if (next)
        {
            sendRequest(this.requestName, this.pendingOptions[this.optionIndex++]);
        }
    }

    /**
     * Turns a desktop frame reply into its event and asks for the next frame.
     */
    final void deliverPart(final byte[] data, final int length)
    {
        release();
        final Event event = new Event(this.pollEvent);
        event.icon = createImage(data, length);
        dispatch(event);
        this.wakeRequested = true;
    }

    private Image createImage(final byte[] data, final int length)
    {
        try
        {
            return Image.createImage(data, 0, length);
        }
        catch (Exception e)
        {
            log("Image error - " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds a request: header, length, code, the name and its terminator when given, and room for more.
     */
    static char[] request(final int code, final String name, final int extra)
    {
        final int length = 4 + (name == null ? 0 : name.length() + 1) + extra;
        final char[] packet = new char[length];
        packet[0] = '\u0003';
        packet[1] = (char) (length >> 8 & 0xFF);
        packet[2] = (char) (length & 0xFF);
        packet[3] = (char) code;
        if (name != null)
        {
            putString(packet, 4, name);
        }
        return packet;
    }

    /** A packet's chars as the bytes sent. */
    static byte[] toBytes(final char[] packet)
    {
        final byte[] bytes = new byte[packet.length];
        for (int i = 0; i < packet.length; i++)
        {
            bytes[i] = (byte) packet[i];
        }
        return bytes;
    }

    private static int putString(final char[] packet, int pos, final String text)
    {
        for (int i = 0; i < text.length(); i++)
        {
            packet[pos++] = text.charAt(i);
        }
        packet[pos++] = '\0';
        return pos;
    }
}
