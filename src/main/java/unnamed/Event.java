/*
 * Mutable event record: a type fixed at construction, plus optional text, raw data, a number, an
 * icon and a list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Event passed to/from the event dispatcher.
 */
public final class Event
{
    public int type;
    public String text;
    public char[] data;
    public int value;
    public Image icon;
    public Vector items;

    public Event(final int eventType)
    {
        this.type = eventType;
    }
}
