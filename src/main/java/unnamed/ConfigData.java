package unnamed;

public final class ConfigData {
    public String name;
    public String description;
    public String key;
    public TreeNode[] items;
    public int columns;
    public int rows;
    public int spacing;
    public int padding;
    public int startIndex = 0;
    public int endIndex = 0;
    public Node leftNode;
    public Node rightNode;
    public Node topNode;
    public Node bottomNode;
    public int colorIndex;
    public int alignment;
    public int flags;
    public int weight;
    public int style = 0;
}
