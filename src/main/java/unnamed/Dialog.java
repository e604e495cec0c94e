package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A dialog widget with buttons.
 */
public final class Dialog extends Widget
{
    /** Dialog ID. */
    public int id;
    /** Dialog type. */
    public int kind;
    /** Flags. */
    public int flags;
    /** Dialog message text. */
    public String message;
    /** Button labels. */
    public String yesLabel, noLabel, cancelLabel;
    /** Dialog bounds and button positions. */
    public Bounds bounds;
    public Bounds buttonBounds;
    /** Number of buttons. */
    public int buttonCount;
    /** Selected button index. */
    public int selected;
    /** Colors. */
    public RgbColor textColor, buttonColor, borderColor;

    public Dialog(final int id)
    {
        this.id = id;
    }

    public final void paint(Graphics g)
    {
    }

    public final String getName()
    {
        return "Dialog";
    }
}
