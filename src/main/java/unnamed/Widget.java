/*
 * Base for drawable UI elements, holding shared position, size, visibility, title and colours;
 * each subclass supplies paint and a name.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * UI widget base class.
 */
public abstract class Widget
{
    public int x, y, width, height;
    public int visible;
    public String title;
    RgbColor backgroundColor;
    public RgbColor foregroundColor;

    public abstract void paint(Graphics g);

    public abstract String getName();
}
