/*
 * Runnable that routes one Message to the matching midlet handler by its type code, passing the
 * message's text, subject, items or data as that handler needs. Types 2, 10 and 20 do nothing, and
 * so does any code without a case, because the switch has no default.
 */
package unnamed;

import incendo.vectir.btremote.ui.BTRemoteMidlet;

public final class MessageDispatcher implements Runnable {

    private BTRemoteMidlet midlet;
    private Message message;

    public MessageDispatcher(BTRemoteMidlet midlet, Message message)
    {
      this.midlet = midlet;
      this.message = message;
    }

    public final void run() {
      switch (message.type)
      {
        case 3: // LOG
          midlet.addLog(message.text);
          break;
        case 4: // SERVER_NAME
          midlet.addServerName(message.text);
          break;
        case 6: // UPDATE_SERVER
          midlet.replaceServerName(message.text, message.subject );
          break;
        case 7: // SHOW_SERVER_SELECT
          midlet.showServerSelect();
          break;
        case 8: // ON_CONNECTED
          midlet.onConnected();
          break;
        case 9: // ON_CONNECTION_LOST
          // Connection-lost notices are dropped while the midlet is suspended, so no loss handling
          // runs in that state.
          if( !midlet.suspended )
            midlet.onConnectionLost(message.text);
          break;
        case 10:
          break;
        case 11: // SHOW_NO_SERVICES
          midlet.showNoServices();
          break;
        case 12: // SHOW_PROFILES
          midlet.showProfiles(message.items);
          break;
        case 14: // ON_PACKET
          midlet.handlePacket(message.data);
          break;
        case 16: // ON_DATA
          midlet.handleData(message.data);
          break;
        case 17: // FORWARD_CANVAS_DATA
          midlet.forwardToCanvas(message.data);
          break;
        case 18:
          midlet.parseProfiles(message.data);
          break;
        case 20:
          break;
        case 0: // ERROR
          midlet.showError(message.text);
          break;
        case 1: // WARNING
          // Warnings also pass the midlet's menu list to showWarning as a second argument.
          midlet.showWarning(message.text, midlet.menuList);
          break;
        case 2:
          break;
      }
    }
}
