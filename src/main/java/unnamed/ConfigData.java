/*
 * Public mutable fields with no behaviour of their own. All fields start at the language defaults,
 * and the explicit zero initialisers on selectedIndex, topIndex and style repeat those defaults.
 */
package unnamed;

public final class ConfigData {
    public String name;
    public String description;
    public String key;
    public TreeNode[] items;
    public int keyCode;
    public int titleAlignment;
    public int itemAlignment;
    public int padding;
    public int selectedIndex = 0;
    public int topIndex = 0;
    public RgbColor backgroundColor;
    public RgbColor highlightBackground;
    public RgbColor foregroundColor;
    public RgbColor highlightForeground;
    public int fontFace;
    public int fontSize;
    public int flags;
    public int fontStyle;
    public int style = 0;
}
