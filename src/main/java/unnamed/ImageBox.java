/*
 * Widget that draws a single image inset by its padding from the widget's top-left corner; with no
 * image, it draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBox extends Widget {
    public Image image;
    public int imageId;
    public int padding;

    public final String getName() {
        return "ImageBox";
    }

    public final void paint(Graphics g) {
        if (image == null) return;
        g.drawImage(image, x+padding, y+padding, Graphics.TOP | Graphics.LEFT);
    }
}
