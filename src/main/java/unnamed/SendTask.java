package unnamed;

/**
 * Sends one packet over RFCOMM, waits for the reply and delivers it.
 */
final class SendTask implements Runnable
{
  private NetClient client;
  private DataChunk message;

  SendTask(NetClient client, DataChunk message)
  {
    this.client = client;
    this.message = message;
  }

  public final void run()
  {
    // The reply code is set before the bytes go out, so the reply is matched against this request.
    client.expectedReqHeader = message.replyCode;
    boolean ok = client.handleResponse(AbstractProtocol.toBytes(message.data));
    client.sendActive = false;
    if (ok)
    {
      if (client.isReply)
      {
        // payload after the 4-byte header, less the 3-byte header of each further 1024-byte part
        int total = client.lastMessageLength;
        // With bufferSize 1024 and total 2500, (2500 - 1) / 1024 = 2 further parts, so the payload
        // is 2500 - 4 - 6 = 2490 bytes.
        int length = total - 4 - 3 * ((total - 1) / client.bufferSize);
        byte[] payload = new byte[length];
        System.arraycopy(client.partBuffer, 4, payload, 0, length);
        if (client.isRequest)
          client.deliverBytes(payload, length);
        else
          client.deliverPart(payload, length);
      }
      else
      {
        client.deliver(client.buffer, message.type);
      }
    }
    else
    {
      client.log("Failed to send data");
      // A failed send drops the connection hard.
      client.close(true);
    }
  }
}
