/*
 * A plain data carrier for messages from a remote screen. Each constructor sets type and target
 * through the first one, then fills only the fields that kind of message uses; the rest stay at
 * their defaults.
 */
package unnamed;

/**
 * A message from a remote screen (RemoteCanvas, DesktopView) to the MIDlet.
 */
public final class RemoteMessage
{
    public int type;
    public String target;
    public String text;
    public int value;
    public String extra;
    public boolean flag;
    public String option;
    public String command;
    public int[] options;
    public String data;
    public int valueA, valueB, valueC, valueD;

    public RemoteMessage(final int type, final String target)
    {
        this.type = type;
        this.target = target;
    }

    public RemoteMessage(final int type, final String target, final String command)
    {
        this(type, target);
        this.command = command;
        // The same string is stored as both command and option.
        this.option = command;
    }

    public RemoteMessage(final int type, final String target, final int[] options)
    {
        this(type, target);
        this.options = options;
    }

    public RemoteMessage(final int type, final String target, final int value, final boolean flag)
    {
        this(type, target);
        this.value = value;
        this.flag = flag;
    }

    public RemoteMessage(final int type, final String target, final String text, final int value, final String extra)
    {
        this(type, target);
        this.text = text;
        this.value = value;
        this.extra = extra;
    }

    /**
     * The target comes before the type here, unlike in the other constructors, and the two ints go
     * to valueA and valueB.
     */
    public RemoteMessage(final String target, final int type, final int valueA, final int valueB)
    {
        this(type, target);
        this.valueA = valueA;
        this.valueB = valueB;
    }
}
