/*
 * Sends one chunk over an L2capChannel on its own thread, then delivers the collected reply. A
 * chunk longer than the transmit MTU is cut into MTU-sized pieces with a one-byte marker before
 * each piece after the first. The resulting bytes go out in MTU-sized packets through sendBytes,
 * whose result is the reply status. The whole chunk is retried up to three times until every
 * packet returns 0xA0 or 0x90 on a connected channel. The reply then goes to deliverBytes, deliver
 * or deliverPart, depending on state, multiPart and pingPending.
 */
package unnamed;

final class SendRunnable implements Runnable
{
    private L2capChannel connection;
    private DataChunk packet;

    SendRunnable(final L2capChannel channel, final DataChunk packet)
    {
        this.connection = channel;
        this.packet = packet;
    }

    public final void run()
    {
        L2capChannel conn = connection;
        DataChunk pkt = packet;
        char[] data = pkt.data;

        // The chunk type becomes the channel state, which later selects the delivery path and
        // whether a failure closes the channel.
        conn.state = pkt.type;

        // There is one marker slot per MTU boundary. Example: 100 chars with MTU 48 give 99/48 = 2
        // markers, so buf holds 102 chars.
        int prefixLen = (data.length - 1) / conn.transmitMtu;
        char[] buf = new char[data.length + prefixLen];
        int byteCount = 0;
        byte[] bytes = null;

        if (data.length > conn.transmitMtu)
        {
            int offset = 0;

            // Every chunk after the first gets a marker before it, after the
            // markers already written: 0x82 for the last chunk, 0x02 for the others
            while (offset < data.length)
            {
                if (data.length - offset <= conn.transmitMtu)
                {
                    if (offset > 0)
                    {
                        // Example with MTU 48 and 100 chars: offset 48 puts a marker at index 48
                        // and copies to 49..96. Offset 96 puts the last-chunk marker at 97 and
                        // copies the final 4 chars to 98..101.
                        byteCount = offset + offset / conn.transmitMtu;
                        buf[byteCount - 1] = (char) 130;
                    }
                    System.arraycopy(data, offset, buf, byteCount, data.length - offset);
                }
                else
                {
                    if (offset > 0)
                    {
                        byteCount = offset + offset / conn.transmitMtu;
                        buf[byteCount - 1] = (char) 2;
                    }
                    System.arraycopy(data, offset, buf, byteCount, conn.transmitMtu);
                }

                offset += conn.transmitMtu;
            }

            bytes = new byte[buf.length];

            for (int i = 0; i < buf.length; i++)
            {
                // The cast keeps only the low 8 bits of each char.
                bytes[i] = (byte) buf[i];
            }
        }
        else
        {
            bytes = new byte[data.length];

            for (int i = 0; i < data.length; i++)
            {
                bytes[i] = (byte) data[i];
            }
        }

        boolean ok = false;
        int nRetries = 0;

        conn.receivedLength = 0;

        while (!ok && nRetries++ < 3)
        {
            int sent = 0;
            ok = true;

            while (sent < bytes.length && ok)
            {
                byte[] packetBuf;

                // The final slice carries whatever remains and is shorter than the MTU.
                if (bytes.length - sent < conn.transmitMtu)
                {
                    packetBuf = new byte[bytes.length - sent];
                    System.arraycopy(bytes, sent, packetBuf, 0, bytes.length - sent);
                    sent += bytes.length - sent;
                }
                else
                {
                    packetBuf = new byte[conn.transmitMtu];
                    System.arraycopy(bytes, sent, packetBuf, 0, conn.transmitMtu);
                    sent += conn.transmitMtu;
                }

                int result = conn.sendBytes(packetBuf);

                if (conn.hasHeader)
                {
                    // Keep sending the 03 00 03 packet as long as the reply is 0x90
                    while (result == 144)
                    {
                        byte[] response = new byte[3];
                        response[0] = 3;
                        response[1] = 0;
                        response[2] = 3;
                        result = conn.sendBytes(response);
                    }
                }

                // A status other than 0xA0 or 0x90, or a disconnected channel, fails this attempt;
                // the next attempt resends the chunk from its first packet.
                if (!((result == 160 || result == 144) && conn.connected))
                {
                    conn.log("Invalid response code");
                    conn.log("Expected = " + String.valueOf(160));
                    conn.log("Actual = " + String.valueOf(result));
                    ok = false;
                }
            }
        }

        // Cleared before delivery, so a delivery callback can start the next send.
        conn.sending = false;

        if (ok)
        {
            // Type 51 delivers the raw partBuffer bytes. Other multi-part chunks deliver
            // partBuffer as a part unless pingPending is set. Everything else delivers buffer
            // together with the state.
            if (conn.state == 51)
            {
                conn.deliverBytes(conn.partBuffer, conn.receivedLength);
            }
            else
            {
                if (!conn.multiPart || conn.pingPending)
                {
                    conn.deliver(conn.buffer, conn.state);
                }
                else
                {
                    conn.deliverPart(conn.partBuffer, conn.receivedLength);
                }
            }
        }
        else
        {
            // After three failed attempts the channel is closed with ConnectionLost, except in
            // state 129.
            if (conn.state != 129)
            {
                conn.log("Failed to send data");
                conn.close(true);
            }
        }
    }
}
