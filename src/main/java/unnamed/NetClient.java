/*
 * Stream client for a framed request/reply protocol over a Generic Connection Framework link,
 * either a socket or another connection URL. startSession stores the screen and session settings
 * and starts a DelayedCall on a new thread. connect opens the streams, runs the initial handshake
 * (initSocket or connectStream) and starts a repeating IdleTimerTask. handleResponse and
 * sendAndReceive write a message and read reply frames made of a type byte and a 16-bit big-endian
 * total length, acknowledging multi-part replies piece by piece. receiveMessage publishes its
 * progress in waitState under lock, and close cancels the timer, closes the streams and reports
 * the drop.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class NetClient extends AbstractProtocol
{
  private StreamConnection connection = null;
  private OutputStream outputStream = null;
  private InputStream inputStream = null;
  
  private Timer timer = new Timer();
  
  /**
   * Progress marker written under lock by receiveMessage: 8 while waiting for a header, twice the
   * body timeout in whole seconds while reading a body, 5 while flushing after a failure, and 0
   * when idle.
   */
  int waitState = 0;
  /**
   * Byte count of the last complete frame, or the summed part lengths after a multi-part exchange;
   * send resets it to 0.
   */
  int lastMessageLength = 0;
  /**
   * Set by send when the message's first data byte is 3; handleResponse then answers each 144
   * reply with a 3-byte frame of type 3.
   */
  private boolean useHeaderThree = false;
  /**
   * Loop condition for both read loops in receiveMessage; a read IOException clears it, which ends
   * the pending receive.
   */
  boolean receiving = false;
  /**
   * Set by send for message types 51 and 57. receiveMessage then reads into the byte part buffer
   * instead of defaultBuffer, and sendAndReceive uses the reply path for 144 parts.
   */
  boolean isReply = false;
  /**
   * True only when the last reply-style message sent had type 51.
   */
  boolean isRequest = false;
  protected Object lock = new Object();
  /**
   * True only while a blocking read on inputStream is in progress.
   */
  protected boolean reading = false;
  /**
   * When set, receiveMessage skips the frame checks and drain, returns 194 and clears the flag, so
   * each abort affects one receive.
   */
  protected boolean aborted = false;
  /**
   * Forces the current receive to count as failed; it is cleared at the end of every
   * receiveMessage call.
   */
  protected boolean skipRead = false;
  /**
   * Set by handleResponse after a reset reply: true if the reconnect attempt failed, or always on
   * non-RIM devices.
   */
  boolean reconnectFailed = false;
  /**
   * Set by connect when the device name is the RIM handheld name or contains BlackBerry. It
   * enables reconnecting after a reset and the Wi-Fi suffix for socket addresses.
   */
  private boolean isRim = false;
  protected boolean isSocket = false;
  protected boolean closing = false;
  
  /**
   * Value that byte 3 of a non-reply frame must match when receiveMessage is asked to process the
   * header.
   */
  int expectedReqHeader;
  
  /**
   * While true, send refuses new messages, logs them and returns false.
   */
  boolean sendActive = false;
  
  public final boolean startSession(String address, String version, int protocolId, int screenWidth, int screenHeight, boolean pointerEvents, String session, String localAddress)
  {
    this.version = version;
    this.protocolId = protocolId;
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    this.pointerEvents = pointerEvents;
    this.session = null;
    this.localAddress = localAddress;
    DelayedCall task = new DelayedCall(this, address, false);
    new Thread(task).start();
    return true;
  }
  
  protected final int getBufferSize()
  {
    return 1024;
  }

  /**
   * Returns false without sending if a send is already in progress. Otherwise it records the reply
   * mode and header style for the message and hands it to a SendTask thread, so true only means
   * the send was started.
   */
  protected final boolean send(DataChunk message)
  {
    boolean sent = true;
    if (!sendActive)
    {
      sendActive = true;
      if ((message.type == 51) || (message.type == 57))
      {
        isRequest = (message.type == 51);
        isReply = true;
      }
      else
      {
        isReply = false;
      }
      lastMessageLength = 0;
  
      if (message.data[0] == 3)
        useHeaderThree = true;
      else
        useHeaderThree = false;
      SendTask task = new SendTask(this, message);
      new Thread(task).start();
    }
    else
    {
      log("Send already active");
      log("Hdr = " + message.type);
      sent = false;
    }
    return sent;
  }
  
  private void sendAbort()
  {
    log("Sending abort");
    // Frame layout is a type byte followed by a big-endian 16-bit total length; 0, 3 means the
    // three header bytes alone.
    byte abort[] = new byte[3];
    abort[0] = ((byte) -1);
    abort[1] = 0;
    abort[2] = 3;
    sendBytes(abort);
  }

  private void sendAck()
  {
    byte[] ack = new byte[3];
    ack[0] = ((byte) -96);
    ack[1] = 0;
    ack[2] = 3;
    sendBytes(ack);
  }

  protected final void sendStatusRequest()
  {
    byte[] message = new byte[4];
    message[0] = ((byte) -126);
    message[1] = 0;
    // A length of 0, 4 covers the header plus the single 'P' payload byte.
    message[2] = 4;
    message[3] = ((byte)'P');
    sendBytes(message);
  }

  /**
   * Sends the message and returns true only when the final reply type is 160 (ACK) or 144. Any
   * other type, including 192 from a failed write or read, returns false.
   */
  boolean handleResponse(byte[] message)
  {
    boolean success = true;
    int responseType = sendAndReceive(message);
    if (useHeaderThree)
    {
      while (responseType == 144)
      {
        byte msg[] = new byte[3];
        msg[0] = 3;
        msg[1] = 0;
        msg[2] = 3;
        responseType = sendAndReceive(msg);
      }
    }

    // anything other than ACK (160) or SERVICE_REQUEST (144) is a failure
    if ((responseType != 160) && (responseType != 144))
    {
      if (responseType == 192) // INVALID
      {
        log("Invalid response code - " + responseType);
      }
      else if (responseType == 194) // RESET
      {
        // this is a signal that the connection is probably lost..
        
        log("Server connection reset");

        // On a reset, only RIM devices try to reopen the same address, without repeating the
        // handshake. They wait 0.5 s for socket addresses and 3.5 s otherwise; other devices just
        // flag the reconnect as failed. In every case the call still returns false.
        if (isRim)
        {
          log("Reconnecting...");
          try
          {
            if (address.indexOf("socket") >= 0)
              Thread.sleep(500);
            else
              Thread.sleep(3500);
          }
          catch (Exception e) { }
          reconnectFailed = !connect(address, true);
          if (reconnectFailed)
            log("Reconnect failed");
          else
            log("Reconnected ok");
        }
        else
        {
          reconnectFailed = true;
        }

      }
      success = false;
    }
    return success;
  }

  /**
   * Writes the message with up to three attempts, then reads the reply and returns its type. If no
   * write succeeds, it closes the connection as a hard drop and returns 192.
   */
  private int sendAndReceive(byte[] message)
  {
    int response = 192;
    boolean success = false;
    int retries = 0;
    try
    {
      Thread.sleep(20);
    }
    catch (Exception e) { }
    while ((!success) && (retries++ < 3))
    {
      // try to write to stream, and handle IOExeptions
      try
      {
        outputStream.write(message);
        outputStream.flush();
        success = true;
      }
      catch (IOException e)
      {
        log("Send data IOException - " + e.getMessage());
        success = false;
      }
    }
    if (success)
    {
      // Multi-part handling runs only with extendedHeader; without it, only the first frame is
      // read.
      if (extendedHeader)
      {
        response = receiveMessage(buffer, partBuffer, true);
        // Reply parts go into partBuffer. The first part fills its first bufferSize bytes, and
        // each later part's payload is appended at idx, skipping that part's 3-byte header. With
        // bufferSize 1024, the second part's 1021 payload bytes land at 1024..2044, and idx
        // becomes 2045.
        if ((response == 144) && isReply)
        {
          // multi-part reply: acknowledge each part and append it to partBuffer
          char thisLen = (char)(partBuffer[1] & 0xFF);
          thisLen = (char)(thisLen << 8);
          char thisLen2 = (char)(partBuffer[2] & 0xFF);
          int messageLength = thisLen | thisLen2;
          sendAck();
          byte[] buffer2 = new byte[bufferSize];
          int idx = bufferSize;
          while (response == 144)
          {
            try
            {
              Thread.sleep(10);
            }
            catch (InterruptedException e) { }

            response = receiveMessage(null, buffer2, false);
            // A part that would run past the end of partBuffer is treated as invalid (192), which
            // sends an abort and ends the loop.
            if (((response == 160) || (response == 144)) && (idx + bufferSize - 3 > partBuffer.length))
            {
              response = 192;
            }
            if ((response == 160) || (response == 144))
            {
              System.arraycopy(buffer2, 3, partBuffer, idx, bufferSize-3);
              thisLen = (char)(buffer2[1] & 0xFF);
              thisLen = (char)(thisLen << 8);
              thisLen2 = (char)(buffer2[2] & 0xFF);
              // messageLength sums the length field of every part, and each of those fields counts
              // its own 3-byte header.
              messageLength += (thisLen | thisLen2);
              sendAck();
              idx += bufferSize-3;
            }
            else
            {
              sendAbort();
              break;
            }
          }
          // The summed length replaces the single-frame length that receiveMessage stored for the
          // last part.
          lastMessageLength = messageLength;
        }
        else
        {
          // Request parts take the same path in char form: receiveMessage reads them through
          // defaultBuffer and copies them into buffer2 as 0-255 values, so no masking is needed.
          if (response == 144)
          {
            // multi-part request: acknowledge each part and append it to buffer
            char thisLen = buffer[1];
            thisLen <<= 8;
            char thisLen2 = buffer[2];
            int messageLength = thisLen | thisLen2;
            sendAck();
            char[] buffer2 = new char[bufferSize];
            int idx = bufferSize;
            while (response == 144)
            {
              try
              {
                Thread.sleep(10);
              }
              catch (InterruptedException e) { }
              response = receiveMessage(buffer2, null, false);
              if (((response == 160) || (response == 144)) && (idx + bufferSize - 3 > buffer.length))
              {
                response = 192;
              }
              if ((response == 160) || (response == 144))
              {
                System.arraycopy(buffer2, 3, buffer, idx, bufferSize-3);
                thisLen = buffer2[1];
                thisLen <<= 8;
                thisLen2 = buffer2[2];
                messageLength += (thisLen | thisLen2);
                sendAck();
                idx += bufferSize-3;
              }
              else
              {
                sendAbort();
                break;
              }
            }
            lastMessageLength = messageLength;
          }
        }
      }
      else
        response = receiveMessage(buffer, partBuffer, true);
    }
    else
    {
      close(true);
      log("Failed to send data");
    }

      return response;
  }

  /**
   * Writes a raw frame with up to three attempts and returns whether any attempt succeeded; no
   * reply is read.
   */
  boolean sendBytes(byte[] message)
  {
    int retries = 0;
    boolean success = false;
    while ((!success) && (retries++ < 3))
    {
      // try to write to stream, and handle IOExeptions
      try
      {
        outputStream.write(message);
        outputStream.flush();
        success = true;
      }
      catch (IOException e)
      {
        log("Send data IOException - " + e.getMessage());
        success = false;
      }
    }
    return success;
  }

  /**
   * Opens the connection with 700 ms pauses between tries: up to three attempts, or one when
   * reconnecting on a non-RIM device. A fresh connect then runs the handshake and starts the idle
   * timer, while a reconnect only reopens the streams. A failed fresh connect dispatches Event(2).
   */
  protected final boolean connect(String address, boolean reconnect)
  {
    this.address = address;
    boolean success = false;
    int retries = 0;
    int maxRetries = 2;
    log("Opening " + this.address);
    connected = false;
    do
    {

      if (retries > 0)
      {
        log("Retrying...");
        try
        {
          Thread.sleep(700);
        }
        catch (Exception e) { }
      }

      try
      {
        String deviceName = DeviceNameResolver.getDeviceName();

        if (deviceName.equals("RIM Wireless Handheld"))
          isRim = true;
        else if (deviceName.indexOf("BlackBerry") > -1)
          isRim = true;
        if (reconnect && (!isRim))
          maxRetries = 0;

        String fullAddress = address;
        // On RIM devices, socket addresses are opened over the Wi-Fi interface with a 4-second
        // connection timeout.
        if ((isRim) && (address.indexOf("socket") >= 0))
          fullAddress += ";deviceside=true;interface=wifi;ConnectionTimeout=4000";
        
        // The previous streams are closed before each open, so retries and reconnects do not leave
        // old streams open.
        closeStreams();
        connection = (StreamConnection) Connector.open(fullAddress);

        if (connection != null)
        {
          outputStream = connection.openOutputStream();
          inputStream = connection.openInputStream();
          success = true;
          log("Connection ok");
        }
        else
        {
          log("null conneciton");
        }
      }
      catch (IllegalArgumentException ex)
      {
        log("IllegalArgumentException - " + ex.getMessage());
      }
      catch (ConnectionNotFoundException ex)
      {
        log("ConnectionNotFoundException - " + ex.getMessage());
      }
      catch (IOException ex)
      {
        log("IOException - " + ex.getMessage());
      }
      catch (SecurityException ex)
      {
        log("SecurityException - " + ex.getMessage());
      }
    }
    while ((!success) && (retries++ < maxRetries));
    if (success)
    {
      // success now holds the handshake result; the method's return value is connected.
      success = false;
      if (!reconnect)
      {
        if (address.indexOf("socket") >= 0)
        {
          isSocket = true;
          success = initSocket();
        }
        else
        {
          isSocket = false;
          success = connectStream(0);
        }
        if (!success)
        {
          log("Failed to send connect");
        }
        else
        {
          // The idle task starts at once and repeats every 500 ms.
          timer.schedule(new IdleTimerTask(this, this), 0, 500);
          connected = true;
        }
      }
      else
      {
        connected = true;
      }
    }

    if (!connected)
      if (!reconnect)
        dispatch(new Event(2));
    return connected;
  }

  public final boolean disconnect()
  {
    close(false);
    return true;
  }

  /**
   * Reads one frame: a 3-byte header, then the rest up to the total length it gives. Reply frames
   * land in bbuf; other frames land in defaultBuffer and are copied into buf as chars. Returns the
   * frame type, 192 on a short read or header mismatch, or 194 if aborted was set.
   */
  private char receiveMessage(char[] buf, byte[] bbuf, boolean processHeader)
  {
    boolean success = false;
    int nRead = 0;
    int len = 0;
    boolean gotHeader = false;
    char msgType = (char) 192;
    byte[] readBuffer = bbuf;
    int timeout = 4000;
    if (!isReply)
      readBuffer = defaultBuffer;
    else
      headerLength = 4;

    synchronized (lock)
    {
      receiving = true;
      waitState = 8;
    }
    // A read of -1 is retried after 5 ms instead of ending the loop, so only an IOException or a
    // cleared receiving flag stops the header wait.
    while ((nRead < (3)) && (receiving))
    {
      try
      {
        reading = true;
        int r = inputStream.read();
        reading = false;
        if (r > -1)
        {
          readBuffer[nRead] = ((byte) r);
          nRead++;
        }
        else
        {
          try
          {
            Thread.sleep(5);
          }
          catch (Exception e) { }
        }
      }
      catch (IOException ex)
      {
        log("Receive IOException - " + ex.getMessage());
        receiving = false;
        break;
      }
    }
    if ((nRead >= 3) && (!aborted) && (!skipRead))
    {
      char msgLen = (char) (readBuffer[1] & 0xFF);
      msgLen = (char)(msgLen << 8);
      char msgLen2 = (char) (readBuffer[2] & 0xFF);
      len = (msgLen | msgLen2);
      msgType = (char) (readBuffer[0] & 0xFF);
      timeout = 4000;
      // Example: a 1024-byte frame gives a timeout of 4000 + 256 = 4256 ms, which is published as
      // waitState (4256 / 1000) << 1 = 8.
      if (len > 4)
      {
        timeout += len / 4;
      }
      synchronized (lock)
      {
        receiving = true;
        waitState = (timeout / 1000);
        waitState = (waitState << 1);
        gotHeader = true;
      }
      // A frame longer than the read buffer skips this loop entirely and so fails as a short read.
      while ((nRead < len) && (len <= readBuffer.length) && (receiving))
      {
        try
        {
          reading = true;
          int read = inputStream.read(readBuffer, nRead, len - nRead);
          reading = false;
          if (read >= 0)
            nRead += read;
        }
        catch (IOException ex)
        {
          log("Receive IOException - " + ex.getMessage());
          receiving = false;
          break;
        }
        try
        {
          Thread.sleep(1);
        }
        catch (Exception e) { }
      }
      if (nRead >= len)
      {
        lastMessageLength = nRead;
        success = true;
      }
      else
      {
        if (!receiving)
        {
          log("Timeout waiting for message");

        }
        msgType = (char) 192;
      }
      if ((!isReply) && (success))
      {
        for (int i = 0; (i < lastMessageLength) && (i < buf.length); i++)
        {
          buf[i] = ((char) (readBuffer[i] & 0xFF));
        }
        // check the request header
        if ((nRead >= 4) && (buf[3] != expectedReqHeader) && (processHeader))
        {
          log("Incorrect req header " + (int)buf[3]);
          log("Expected req header " + expectedReqHeader);
          sendStatusRequest();
          sendStatusRequest();
          msgType = (char) 192;
          success = false;
        }
      }
    }
    synchronized (lock)
    {
      waitState = 0;
    }
    if (skipRead)
      success = false;
    // After a failure not caused by an abort, the method waits 500 ms and drains the input twice,
    // so leftover bytes do not misalign the next frame's header.
    if ((!success) && (!aborted))
    {
      try
      {
        if (!gotHeader)
        {
          log("Header never read");
          log(inputStream.available() + " bytes in buf");
        }
        else if (nRead != len)
        {
          log("Entire message not read");
          log("nRead = " + nRead);
          log("messageLength = " + len);
        }
        Thread.sleep(500);
        closing = true;
        synchronized (lock)
        {
          waitState = 5;
        }


        flushInput();
        flushInput();

        if (inputStream.available() > 0)
        {
          log(inputStream.available() + " bytes still in buf");
          
        }
      }
      catch (Exception ex) { }
      msgType = (char) 192;
    }
    closing = false;
    synchronized (lock)
    {
      waitState = 0;
    }
    skipRead = false;
    if (aborted)
    {
      aborted = false;
      msgType = (char) 194;
    }

    return msgType;
  }

  /**
   * Discards as many bytes as available() reports at the time of the call; any exception is
   * ignored.
   */
  private void flushInput()
  {
    if (inputStream != null)
    {
      try
      {
        int bytes = inputStream.available();
        if (bytes > 0)
        {
          log("Flushing input stream");
          for (int i = 0; i < bytes; i++)
          {
            inputStream.read();
          }

        }
      }
      catch (Exception e) { }
    }
  }

  /**
   * Cancels the timer and closes the streams. Only if connected, it then dispatches Event(3) with
   * the reason ConnectionLost for a hard drop or CloseRequest otherwise, so a second close reports
   * nothing.
   */
  public final void close(boolean hardDrop)
  {
    if (timer != null)
    {
      try
      {
        timer.cancel();
      }
      catch (Exception e) { }
    }
    closeStreams();
    if (connected)
    {
      connected = false;
      String reason = "CloseRequest";
      if (hardDrop)
        reason = "ConnectionLost";
      
      Event event = new Event(3);
      event.text = reason;
      dispatch(event);
    }
  }

  /**
   * Each close is attempted separately with its exception ignored, so one failure does not stop
   * the others.
   */
  void closeStreams()
  {
    try
    {
      if (outputStream != null)
      {
        outputStream.flush();
        outputStream.close();
      }
    }
    catch (Exception ex) { }
    try
    {
      if (inputStream != null)
      {
        inputStream.close();
      }
    }
    catch (Exception ex) { }
    try
    {
      if (connection != null)
        connection.close();
    }
    catch (Exception ex) { }
  }

}
