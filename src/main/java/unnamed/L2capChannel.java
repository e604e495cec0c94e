/*
 * Bluetooth L2CAP transport for the abstract protocol. startSession stores the display settings
 * and connects on a DelayedCall thread. connect opens the channel, reads the MTUs and calls
 * connectStream. send passes one chunk at a time to a SendRunnable thread. That thread splits the
 * chunk into MTU-sized packets and calls sendBytes for each. sendBytes retries the raw send and
 * reads the reply through receive, which appends payload to buffer or partBuffer. The sending,
 * multiPart, pingPending, hasHeader and receivedLength fields carry state between send,
 * SendRunnable and receive.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.L2CAPConnection;
import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;

public final class L2capChannel extends AbstractProtocol
{
    /**
     * Set by connect; sendBytes, receive and disconnect need it open.
     */
    protected L2CAPConnection channel = null;
    /**
     * Runs CountdownTask every 500 ms from connect onward; disconnect cancels it.
     */
    private Timer timer = new Timer();
    int retries = 0;
    /**
     * Outgoing packet size, 48 until connect reads the channel's transmit MTU; SendRunnable
     * divides by it, so it must be positive.
     */
    int transmitMtu = 48;
    /**
     * Size of each receive read and of a newly created buffer; 48 until connect reads the
     * channel's receive MTU.
     */
    private int receiveMtu = 48;
    /**
     * Payload chars collected for the current chunk; send resets it, receive advances it.
     */
    int receivedLength = 0;
    /**
     * True when the chunk's first char is 3; SendRunnable then resends 03 00 03 while replies are
     * 0x90.
     */
    boolean hasHeader = false;
    boolean receiving = false;
    /**
     * True for chunk types 51 and 57; receive then copies payload into partBuffer instead of
     * buffer.
     */
    boolean multiPart = false;
    /**
     * True for type 51 and false for 57; other types leave the previous value.
     */
    boolean pingPending = false;
    /**
     * Blocks overlapping sends; send sets it and SendRunnable clears it when done.
     */
    boolean sending = false;

    /**
     * Returns true at once, because connect runs later on a DelayedCall thread and reports failure
     * through dispatched events.
     */
    public final boolean startSession(final String address, String version, int protocolId, int width, int height, boolean pointer, String session, String localAddress)
    {
        this.version = version;
        this.protocolId = protocolId;
        this.screenWidth = width;
        this.screenHeight = height;
        this.pointerEvents = pointer;
        this.session = null;
        this.localAddress = localAddress;
        final DelayedCall deferred = new DelayedCall(this, address, false);
        new Thread(deferred).start();
        return true;
    }

    /**
     * Returns the receive MTU, which is 48 before a connection.
     */
    protected final int getBufferSize()
    {
        return this.receiveMtu;
    }

    /**
     * Returns false and sends nothing while a send is still running. Otherwise it sets the
     * per-chunk state and starts a SendRunnable thread, returning true before any data is sent.
     */
    protected final boolean send(final DataChunk chunk)
    {
        boolean sendStarted = true;

        if (!this.sending)
        {
            this.sending = true;

            if (chunk.type == 51 || chunk.type == 57)
            {
                if (chunk.type == 51)
                {
                    this.pingPending = true;
                }
                else
                {
                    this.pingPending = false;
                }

                this.multiPart = true;
            }
            else
            {
                this.multiPart = false;
            }

            // Reply collection for this chunk starts at offset 0.
            this.receivedLength = 0;

            // chunk.data must be non-empty; a first char of 3 turns on the 0x90 loop in
            // SendRunnable.
            if (chunk.data[0] == 3)
            {
                this.hasHeader = true;
            }
            else
            {
                this.hasHeader = false;
            }

            final Thread sender = new Thread(new SendRunnable(this, chunk));
            sender.start();
        }
        else
        {
            this.log("Send already active");
            sendStarted = false;
        }

        return sendStarted;
    }

    /**
     * Returns the first reply byte from receive after a successful raw send. If all attempts fail
     * it returns 192, closing with ConnectionLost unless state is 129.
     */
    int sendBytes(byte[] data)
    {
        boolean ok = false;
        char result = 192;
        int nRetries = 0;

        // nRetries++ < 3 admits the counts 0, 1 and 2, so there are three send attempts at most.
        while (!ok && nRetries++ < 3)
        {
            try
            {
                this.channel.send(data);
                ok = true;
            }
            catch (IOException e)
            {
                this.log("Send data IOException - " + e.getMessage());
                ok = false;
            }
        }

        if (ok)
        {
            result = this.receive();
        }
        else
        {
            if (this.state != 129)
            {
                this.close(true);
            }

            this.log("Failed to send data 2");
        }

        return result;
    }

    /**
     * Adds fixed 512-byte MTU requests to the URL, starts the countdown timer and tries up to
     * three opens before setting up the stream.
     */
    protected final boolean connect(final String url, final boolean reconnect)
    {
        this.connectionUrl = url + ";ReceiveMTU=512;TransmitMTU=512";
        // Starts CountdownTask immediately and repeats it every 500 ms, before any open is tried.
        this.timer.schedule(new CountdownTask(this, this), 0L, 500L);
        this.log("Opening " + this.connectionUrl);
        this.connected = false;
        int attempt = 0;
        this.channel = null;

        // attempt++ < 2 lets the body run with attempt 0, 1 and 2. That gives three opens at most,
        // stopping at the first non-null channel.
        do
        {
            if (attempt > 0)
            {
                this.log("Retrying...");
            }

            try
            {
                Connection connection;

                if ((connection = Connector.open(this.connectionUrl, Connector.READ_WRITE, false)) != null)
                {
                    this.log("Connection ok");
                    this.channel = (L2CAPConnection) connection;
                }
                else
                {
                    this.log("L2CAP null conneciton");
                }
            }
            catch (IllegalArgumentException e)
            {
                this.log("L2CAP - IllegalArgumentException - " + e.getMessage());
            }
            catch (ConnectionNotFoundException e)
            {
                this.log("L2CAP - ConnectionNotFoundException - " + e.getMessage());
            }
            catch (IOException e)
            {
                this.log("L2CAP - IOException - " + e.getMessage());
            }
            catch (SecurityException e)
            {
                this.log("L2CAP - SecurityException - " + e.getMessage());
            }
        }
        while (this.channel == null && attempt++ < 2);

        if (this.channel != null)
        {
            try
            {
                // If reading the MTUs throws, the previous values stay, which is 48 on a first
                // connect.
                this.transmitMtu = this.channel.getTransmitMTU();

                if (this.transmitMtu == 0)
                {
                    this.log("0 byte TransmitMTU detected");
                }

                this.receiveMtu = this.channel.getReceiveMTU();
                this.log("MaxOutBufSize - " + String.valueOf(this.transmitMtu));
                this.log("MaxRxBufSize - " + String.valueOf(this.receiveMtu));
            }
            catch (IOException e)
            {
                this.log(
                        "getTransmitMTU/getReceiveMTU - " + e.getMessage());
            }

            // Only a true result from connectStream(1) marks the channel connected.
            if (!this.connectStream(1))
            {
                this.log("Failed to send connect");
            }
            else
            {
                this.connected = true;
            }
        }
        else
        {
            this.log("L2CAP conneciton failed");
        }

        if (!this.connected)
        {
            // Every failure, whether the open or connectStream, dispatches event type 2.
            this.dispatch(new Event(2));
        }

        return this.connected;
    }

    /**
     * Cancels the timer and closes the channel, ignoring errors, then calls close(false) so a
     * connected channel reports CloseRequest; always returns true.
     */
    public final boolean disconnect()
    {
        if (this.timer != null)
        {
            try
            {
                this.timer.cancel();
            }
            catch (Exception ex)
            {
            }
        }

        if (this.channel != null)
        {
            try
            {
                this.channel.close();
            }
            catch (BluetoothConnectionException ex)
            {
            }
            catch (IOException ex)
            {
            }
        }

        this.close(false);
        return true;
    }

    /**
     * Polls ready() in a loop until data arrives, receiving is cleared, or ready throws. It then
     * reads one packet of up to receiveMtu bytes and returns its first byte as the status, or 192
     * when no usable packet arrived.
     */
    private char receive()
    {
        boolean ready = false;
        byte[] buf = new byte[this.receiveMtu];
        int count = 0;

        if (this.buffer == null)
        {
            // Created once at the receive MTU current at that time, then reused by later calls.
            this.buffer = new char[this.receiveMtu];
        }

        this.receiving = true;
        this.retries = 10;

        while (!ready && this.receiving)
        {
            try
            {
                ready = this.channel.ready();
            }
            catch (IOException e)
            {
                this.log("Receive IOException - " + e.getMessage());
                ready = false;
                break;
            }
        }

        if (ready)
        {
            try
            {
                count = this.channel.receive(buf);
            }
            catch (IOException e)
            {
                this.log("Receive IOException 2 - " + e.getMessage());
                count = 0;
            }
        }
        else
        {
            this.log("No data received");
        }

        // 192 is the status for every case where nothing valid was read.
        char status = 192;

        // The first multi-part packet drops a 4-byte header and later ones drop 3. Example: with
        // receivedLength 0 and count 20, 16 bytes go to partBuffer[0..15]; the next packet of 20
        // adds 17 bytes from index 16.
        if (this.multiPart && ready)
        {
            status = (char) (buf[0] & 255);
            int byteCount = 3;

            if (this.receivedLength == 0)
            {
                byteCount = 4;
            }

            // A packet no longer than its header, or as long as partBuffer, gives 192 and copies
            // nothing; so does a copy that would reach partBuffer's end.
            if (count <= byteCount || count >= this.partBuffer.length)
            {
                status = 192;
            }
            else if (this.receivedLength + (count - byteCount) < this.partBuffer.length)
            {
                System.arraycopy(buf, byteCount, this.partBuffer, this.receivedLength, count - byteCount);
                this.receivedLength += count - byteCount;
            }
            else
            {
                status = 192;
            }
        }
        else if (ready)
        {
            // A single reply keeps every byte of its first packet, header included, and drops 3
            // header bytes from later packets.
            int byteCount = 0;

            if (this.receivedLength > 0)
            {
                byteCount = 3;
            }

            // A reply that would overflow buffer gives 192 and nothing is copied.
            if (this.receivedLength + (count - byteCount) > this.buffer.length)
            {
                status = 192;
            }
            else
            {
                for (int i = byteCount; i < count; i++)
                {
                    this.buffer[i - byteCount + this.receivedLength] = (char) (buf[i] & 255);
                }

                status = (char) (buf[0] & 255);

                // Packets of 3 bytes or fewer are copied but do not advance receivedLength, so the
                // next packet overwrites them.
                if (count > 3)
                {
                    this.receivedLength += count - byteCount;
                }
            }
        }

        if (!ready)
        {
            this.log("Data not ready");
        }
        else
        {
            if (count == 0)
            {
                this.log("0 bytes read");
            }
        }

        return status;
    }

    /**
     * Dispatches event type 3 at most once per connection, because connected is cleared first.
     * notify true reports ConnectionLost and false reports CloseRequest.
     */
    public final void close(boolean notify)
    {
        if (this.connected)
        {
            this.connected = false;
            final String reason = notify ? "ConnectionLost" : "CloseRequest";
            final Event ev = new Event(3);
            ev.text = reason;
            this.dispatch(ev);
        }
    }
}
