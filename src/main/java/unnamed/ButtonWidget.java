/*
 * Draws a button widget at its x, y position as one of two images, chosen by the pressed flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ButtonWidget extends Widget
{
  public int keyCode;
  public int imageCount;
  public int imageId;
  public int pressedImageId;
  
  public Image image;
  public Image pressedImage;
  public boolean pressed = false;

  public final String getName()
  {
    return "Button";
  }

  public final void paint(Graphics g)
  {
    // When pressed, the pressed image is drawn if it is loaded, otherwise the normal image; if
    // neither is set, nothing is drawn.
    if (pressed)
    {
      if (pressedImage != null)
      {
        g.drawImage(pressedImage, x, y, Graphics.TOP | Graphics.LEFT);
        return;
      }
      if (image != null)
      {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        return;
      }
    }
    else
    {
      if (image != null)
      {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
}
