/*
 * Thread that pauses 200 ms, then builds an empty, non-predictive text box of up to 300 characters
 * with the view's OK and Cancel commands. It sets the view as the box's command listener, stores
 * the box on the view and makes it current.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

final class TextBoxShowTask extends Thread
{
  private DesktopView owner;
  private String title;
  
  TextBoxShowTask(DesktopView owner, String title)
  {
    this.owner = owner;
    this.title = title;
  }

  public final void run() {
    try {
      Thread.sleep(200);
    }
    catch (Exception e) { }

    owner.textBox = new TextBox(title, "", 300, TextField.NON_PREDICTIVE);
    owner.textBox.addCommand(DesktopView.okCommand);
    owner.textBox.addCommand(DesktopView.cancelCommand);
    owner.textBox.setCommandListener(owner);
    owner.display.setCurrent(owner.textBox);
    owner.textBox.setString("");
  }
}
