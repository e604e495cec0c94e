package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Heights of a font, used to centre text in the header, rows and footer.
 */
final class FontMetrics
{
    /** Height of a line of text. */
    int lineHeight;
    /** Height of the drawn label. */
    int labelHeight;
    /** Offset of top-anchored text. */
    int ascent;

    FontMetrics(final Font font)
    {
        // Line and label heights are both the font height; top-anchored text needs no offset, so
        // ascent stays 0.
        this.lineHeight = font.getHeight();
        this.labelHeight = font.getHeight();
        this.ascent = 0;
    }
}
