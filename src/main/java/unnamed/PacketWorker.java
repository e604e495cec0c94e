package unnamed;

/**
 * Parses a detail panel reply ('I') into list trees for the canvas's pages.
 */
final class PacketWorker implements Runnable
{
    private RemoteCanvas canvas;
    private char[] packet;

    PacketWorker(final RemoteCanvas canvas, final char[] packet)
    {
        this.canvas = canvas;
        this.packet = packet;
    }

    public final void run()
    {
        int pos = 5;
        try
        {
            for (int i = 0; i < this.packet[4]; i++)
            {
                final char kind = this.packet[pos++];
                final StringBuffer page = new StringBuffer();
                while (this.packet[pos] != '\0')
                {
                    page.append(this.packet[pos++]);
                }
                pos++;
                int id = 0;
                if (kind == 'S')
                {
                    id = (this.packet[pos++] << 8) | this.packet[pos++];
                }
                final TreeNode[] nodes = new TreeNode[(this.packet[pos++] << 8) | this.packet[pos++]];
                pos = MapLoader.readAdArray(pos, nodes, this.packet);
                if (kind == 'S')
                {
                    this.canvas.setSubItems(page.toString(), id, nodes);
                }
                else
                {
                    this.canvas.setPageItems(page.toString(), nodes);
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // Server format error: keep what was read
        }
        this.canvas.repaint();
    }
}
