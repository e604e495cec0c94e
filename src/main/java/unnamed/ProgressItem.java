/*
 * Draws a progress bar. The background is filled first, then the foreground fill in proportion to
 * value in percent. If a thumb image is set, the thumb is centred on the point of the track that
 * matches value.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A progress bar; an interactive one has a thumb that can be dragged to set its value.
 */
public final class ProgressItem extends Widget
{
    RemoteCanvas owner;
    public int controlId;
    public int itemId;
    public boolean interactive;
    public boolean vertical;
    /** Value in percent. */
    public int value;
    public int trackOffset, trackWidth, trackHeight;
    public Image thumbImage;
    /**
     * Top-left corner of the thumb, recomputed on every paint that has a thumb image.
     */
    public int thumbX, thumbY;
    boolean dragging = false;
    int lastPointerX, lastPointerY;
    int dragX, dragY;
    long lastUpdate = 0;

    public final String getName()
    {
        return "ProgressBar";
    }

    public final void paint(Graphics g)
    {
        g.setColor(backgroundColor.red, backgroundColor.green, backgroundColor.blue);
        g.fillRect(x, y, width, height);
        g.setColor(foregroundColor.red, foregroundColor.green, foregroundColor.blue);
        if (vertical)
        {
            // A vertical bar fills from the bottom up, e.g. height 40 and value 25 give fill 10,
            // drawn from y+30.
            int fill = height * value / 100;
            g.fillRect(x, y + height - fill, width, fill);
        }
        else
        {
            g.fillRect(x, y, width * value / 100, height);
        }
        if (thumbImage != null)
        {
            if (vertical)
            {
                thumbX = x + width / 2 - thumbImage.getWidth() / 2;
                // Inverted so 100 puts the thumb at the top of the track, e.g. trackHeight 80,
                // value 25 gives offset 60.
                thumbY = y + trackOffset + (100 - value) * trackHeight / 100 - thumbImage.getHeight() / 2;
            }
            else
            {
                // E.g. trackOffset 4, trackWidth 100, value 50 centres the thumb at x+54.
                thumbX = x + trackOffset + value * trackWidth / 100 - thumbImage.getWidth() / 2;
                thumbY = y + height / 2 - thumbImage.getHeight() / 2;
            }
            g.drawImage(thumbImage, thumbX, thumbY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
