/*
 * Decodes a detail-panel reply into tree-node lists and hands them to the canvas. The section
 * count sits at packet index 4, and reading starts at index 5. Each section is a kind char, a page
 * string, a two-digit id (only for kind 'S'), a node count and the nodes. 'S' sections fill the
 * sub-items of an id; any other kind replaces the page's items.
 */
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
        final MapLoader in = new MapLoader(this.packet, 5);
        try
        {
            for (int i = 0; i < this.packet[4]; i++)
            {
                final char kind = this.packet[in.pos++];
                final String page = in.string();
                final int id = kind == 'S' ? in.number(2) : 0;
                final TreeNode[] nodes = new TreeNode[in.number(2)];
                in.nodes(nodes);
                if (kind == 'S')
                {
                    this.canvas.setSubItems(page, id, nodes);
                }
                else
                {
                    this.canvas.setPageItems(page, nodes);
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
