/*
 * Label widget that draws its text in its own font, colour and alignment, and scrolls text wider
 * than the box back and forth. paint drives the marquee: at most one step per 398 ms, 6 pixels per
 * step, pausing 8 steps at each end. The offset, direction, pause count and step time persist
 * between paints. A change of text sends the scroll back to its starting pause at offset 0.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scrollable text label with marquee support.
 * Scroll state machine: 2=pause -> 1=scroll forward -> 2=pause -> 0=scroll back -> 2=pause
 */
public final class TextBox2 extends Widget
{
    /** Scroll state: back (0), forward (1), or pause (2). */
    private int scrollDirection = 2;
    /** Current horizontal scroll offset in pixels. */
    private int scrollOffset = 0;
    /** Ticks spent in the pause state. */
    private int scrollPauseTicks = 0;
    /** Timestamp of last scroll step. */
    private long lastScrollTime = 0;
    /**
     * Text drawn by the previous paint, compared with the current text to detect a change.
     */
    private String lastText;

    /** Text content to display. */
    public String text;
    /** Font face, size, and style. */
    int fontFace, fontSize, fontStyle;
    /** Font decoration flags. */
    int decoration;
    /** Text alignment (0=left, 1=center, 2=right). */
    int alignment;
    /** Text color. */
    RgbColor color;

    public final String getName()
    {
        return "TextBox";
    }

    public final void paint(final Graphics g)
    {
        if (this.lastText != null
                && !this.lastText.equals(this.text))
        {
            this.scrollDirection = 2;
            this.scrollOffset = 0;
            this.scrollPauseTicks = 0;
        }

        // The caller's clip is saved here and restored at the end, after the marquee narrows it.
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();

        // color must be set before the first paint.
        g.setColor(color.red, color.green, color.blue);
        g.setFont(
                Font.getFont(
                        fontFace, fontStyle | decoration, fontSize));

        Font font = g.getFont();
        int textWidth = 0;

        if (font != null && text != null)
        {
            textWidth = font.stringWidth(text);
        }

        int boxW = width;
        int drawX = x;
        int drawY = y;

        if (textWidth > boxW)
        {
            // At maxScroll the text's right end meets the right edge of the clip, which is inset
            // by 2 pixels. Example: text 150 wide in a 100-pixel box gives maxScroll 54, reached
            // after nine steps, the last one clamped from 48.
            int maxScroll = textWidth - boxW + 4;
            long now = System.currentTimeMillis();

            // The step depends on elapsed time, not on how often paint is called, so the scroll
            // speed does not depend on the repaint rate.
            if (now - lastScrollTime >= 398)
            {
                lastScrollTime = System.currentTimeMillis();

                switch (scrollDirection)
                {
                    case 0:
                        if (scrollOffset - 6 > 0)
                        {
                            scrollOffset -= 6;
                        }
                        else
                        {
                            scrollOffset = 0;
                            scrollDirection = 2;
                            scrollPauseTicks = 0;
                        }
                        break;

                    case 1:
                        if (scrollOffset + 6 < maxScroll)
                        {
                            scrollOffset += 6;
                        }
                        else
                        {
                            scrollOffset = maxScroll;
                            scrollDirection = 2;
                            scrollPauseTicks = 0;
                        }
                        break;

                    case 2:
                        // The post-increment lets counts 0 to 7 pass before the direction flips.
                        // From offset 0 the text scrolls forward; from any other offset it scrolls
                        // back.
                        if (scrollPauseTicks++ >= 7)
                        {
                            if (scrollOffset == 0)
                            {
                                scrollDirection = 1;
                            }
                            else
                            {
                                scrollDirection = 0;
                            }
                        }
                        break;

                    default:
                        break;
                }
            }

            drawX += 2;
            // The narrowed clip starts at y 0 and keeps the saved clip height; only the horizontal
            // range is inset.
            g.setClip(drawX, 0, boxW - 4, clipH);
        }
        else
        {
            // Text that fits never scrolls; the offset is zeroed but the direction and pause count
            // are kept.
            scrollOffset = 0;

            if (textWidth > 0)
            {
                switch (alignment)
                {
                    case 1:
                        // Example: a 100-pixel box and 40-pixel text shift the text by 50 - 20 =
                        // 30 pixels.
                        drawX += boxW / 2 - textWidth / 2;
                        break;
                    case 2:
                        drawX += boxW - textWidth;
                        break;
                    default:
                        break;
                }
            }
        }

        if (text != null)
        {
            g.drawString(
                    text, drawX - scrollOffset, drawY, Graphics.TOP | Graphics.LEFT);
        }

        lastText = text;
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
