package unnamed;

/**
 * Node of a tree of labelled entries.
 */
public final class TreeNode
{
    /**
     * Public fields with no checks; depth is not derived from the nesting.
     */
    public String label;
    public int id;
    public int depth;
    public TreeNode[] children;
}
