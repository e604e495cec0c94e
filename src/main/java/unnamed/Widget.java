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
    Node backgroundColor;
    public Node foregroundColor;

    public abstract void paint(Graphics g);

    public abstract String getName();
}
