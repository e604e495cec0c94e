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
    /**
     * Only the id is set by the constructor; all other fields stay null or zero until the caller
     * fills them.
     */
    public Bounds buttonBounds;
    /** Number of buttons. */
    public int buttonCount;
    /** Selected button index. */
    public int selected;
    /** Colors. */
    public RgbColor textColor, buttonColor, borderColor;
    /** Key that opens the dialog, and the key that closes its detail screen. */
    public int key, menuKey;
    /** Background colour. */
    public RgbColor bgColor;
    /** Detail screen lines. */
    public String[] items;
    /** Fonts: x = face, y = size, width | height = style. */
    public Bounds titleFont, smallFont;
    /** Detail screen texts. */
    public String statusText, itemsText, subtitle, hint, footerRight;

    /**
     * Callers must set the fonts and colours before anything reads them.
     */
    public Dialog(final int id)
    {
        this.id = id;
    }

    /**
     * Draws nothing; a Dialog only carries data.
     */
    public final void paint(Graphics g)
    {
    }

    public final String getName()
    {
        return "Dialog";
    }
}
