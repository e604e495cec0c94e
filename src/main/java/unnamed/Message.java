/*
 * Mutable message record with a type plus optional text, subject, item list, icon, raw data and
 * image id; the constructors set the type and, if given, the text and subject.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Message data model.
 */
public final class Message
{
    public int type;
    public String text;
    public String subject;
    public Vector items;
    public Image icon;
    public char[] data;
    public int imageId;

    public Message(final int messageType)
    {
        this.type = messageType;
    }

    public Message(final int messageType, final String message)
    {
        this.type = messageType;
        this.text = message;
    }

    public Message(final int messageType, final String message,
            final String subject)
    {
        this.type = messageType;
        this.text = message;
        this.subject = subject;
    }
}
