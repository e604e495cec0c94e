/*
 * Holds one outgoing command: a packet type, a reply code and the characters to send.
 */
package unnamed;

/**
 * Command packet model.
 */
public final class DataChunk
{
    public int type;
    public char[] data;
    int replyCode;

    public DataChunk(final int type, final int replyCode, final char[] data)
    {
        this.type = type;
        this.replyCode = replyCode;
        this.data = data;
    }
}
