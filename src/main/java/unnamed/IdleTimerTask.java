/*
 * Timer task that counts a client's wait state down by one per tick while holding the client's
 * lock. When the count reaches zero, receiving stops. If a read or close was under way at that
 * point, the client is marked aborted, a fixed three-byte packet is sent on socket connections,
 * and the streams are closed. While a read is still pending at count 1 or 3, it sends a status
 * request instead.
 */
package unnamed;

import java.util.TimerTask;

final class IdleTimerTask extends TimerTask
{
    private NetClient client;

    IdleTimerTask(NetClient outer, final NetClient client)
    {
        this.client = client;
    }

    public final void run()
    {
        // Once waitState is zero or below nothing happens, so the countdown stops at zero.
        if (this.client != null && this.client.waitState > 0)
        {
            synchronized (this.client.lock)
            {
                if (--this.client.waitState == 0)
                {
                    this.client.receiving = false;

                    if (this.client.reading || this.client.closing)
                    {
                        this.client.reading = false;
                        this.client.aborted = true;

                        if (this.client.isSocket)
                        {
                            final byte[] QUIT =
                            {
                                (byte) 81, (byte) 0, (byte) 3
                            };
                            this.client.sendBytes(QUIT);
                        }

                        this.client.log("Closing connections");
                        this.client.closeStreams();
                    }
                }

                // This is checked after the decrement, so the count tested is the new one;
                // skipRead is set together with the request.
                if (this.client.reading
                        && (this.client.waitState == 1
                        || this.client.waitState == 3)
                        && !this.client.closing)
                {
                    this.client.sendStatusRequest();
                    this.client.skipRead = true;
                    this.client.log("Ping sent");
                }
            }
        }
    }
}
