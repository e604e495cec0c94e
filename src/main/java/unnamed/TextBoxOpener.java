/*
 * After a 200 ms pause, opens a text box titled from the dialog and makes it current, with the
 * canvas as its command listener.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

final class TextBoxOpener extends Thread
{
  private RemoteCanvas owner;
  private Dialog dialog;

  TextBoxOpener(RemoteCanvas owner, Dialog dialog)
  {
    this.owner = owner;
    this.dialog = dialog;
  }

  public final void run() {
    try {
      // An interrupted or failed sleep is ignored and the box still opens.
      Thread.sleep(200);
    }
    catch (Exception e) { }

    // Holds at most 300 characters.
    owner.textBox = new TextBox(dialog.title, "", 300, TextField.NON_PREDICTIVE);
    owner.textBox.addCommand(RemoteCanvas.okCommand);
    owner.textBox.addCommand(RemoteCanvas.backCommand);
    owner.textBox.setCommandListener(owner);
    owner.display.setCurrent(owner.textBox);
  }
}
