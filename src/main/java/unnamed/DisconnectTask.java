/*
 * Runnable that calls close(true) on its search owner, so the close can run on a thread of its
 * own.
 */
package unnamed;

public final class DisconnectTask implements Runnable {
    private BluetoothServerSearch owner;

    public DisconnectTask(BluetoothServerSearch owner)
    {
      this.owner = owner;
    }

    public final void run() {
      owner.close(true);
    }
}
