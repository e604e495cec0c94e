package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Builds widgets, dialogs and list trees from the server's replies.
 *
 * Layout reply 'B': [4..5] element count, then elements; numbers are big-endian, strings end in 0,
 * a colour is red, green, blue, alpha and a font is face, size, style, decoration (see the decode methods):
 * 'b' button: x(2) y(2) width(2) height(2) key(4) image count(1) normal image id(2) pressed image id(2)
 * 't' text box: name, x y width height, font, alignment(1) (0 left, 1 centre, 2 right), colour, text
 * 'g' progress bar: name, control id(2), x y width height, flags(1) (1 interactive, 2 vertical),
 *     track offset(2) track width(2) track height(2), thumb image id(2), value(1), track colour, fill colour
 * 'i' image box: name, x y width height, image id(2) (from 1000), padding(1)
 * 'd' dialog: id(2), kind(1) (0 detail screen, 1 text entry), key(4), menu key(4), title, background colour,
 *     text colour, title font, small font, status text, items text, subtitle, hint, footer right text,
 *     item count(1), items
 * List tree node: label, id(2), depth(1) (1 item, 2 sub-menu), child count(2), children.
 */
public final class MapLoader
{
    private char[] data;
    int pos;

    MapLoader(final char[] data, final int pos)
    {
        this.data = data;
        this.pos = pos;
    }

    /**
     * Loads the widgets and dialogs of a layout reply.
     */
    public static void loadElements(final char[] data, final Vector widgets, final Vector dialogs)
    {
        // Reading starts after the 4-byte reply header, at the 2-byte element count.
        final MapLoader in = new MapLoader(data, 4);
        // A reply that ends early, or an unknown element type, stops the loop here; elements
        // already read are kept.
        try
        {
            final int count = in.number(2);
            for (int i = 0; i < count; i++)
            {
                // One type byte comes before each element: 'd' is a dialog, any other a widget.
                final char type = data[in.pos++];
                if (type == 'd')
                {
                    dialogs.addElement(in.dialog());
                }
                else
                {
                    widgets.addElement(in.widget(type));
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // Server format error: keep what was read
        }
    }

    /**
     * Reads list tree nodes into the array.
     *
     * @return the index after the last node
     */
    public static int readAdArray(final int index, final TreeNode[] nodes, final char[] data)
    {
        final MapLoader in = new MapLoader(data, index);
        in.nodes(nodes);
        return in.pos;
    }

    /** Font face: 0 system, 1 monospace, 2 proportional. */
    public static int decodeFontFace(final char value)
    {
        switch (value)
        {
            case 1:
                return Font.FACE_MONOSPACE;
            case 2:
                return Font.FACE_PROPORTIONAL;
            default:
                return Font.FACE_SYSTEM;
        }
    }

    /** Font size: 0 small, 1 medium, 2 large. */
    public static int decodeFontSize(final char value)
    {
        switch (value)
        {
            case 0:
                return Font.SIZE_SMALL;
            case 2:
                return Font.SIZE_LARGE;
            default:
                return Font.SIZE_MEDIUM;
        }
    }

    /** Page flag: 1 for a page that the detail refresh fills. */
    public static int decodeBit(final char value)
    {
        // Any nonzero value counts as 1.
        return value == 0 ? 0 : 1;
    }

    /** Font style: 1 bold, 2 italic, 4 underlined, combined. */
    public static int decodeFontStyle(final char value)
    {
        // Only bits 1, 2 and 4 are kept, so 5 is bold and underlined and 8 is dropped.
        return value & (Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED);
    }

    /**
     * Depth first: a node's children come right after it and before its next sibling. A child
     * count of 0 leaves children null.
     */
    void nodes(final TreeNode[] nodes)
    {
        for (int i = 0; i < nodes.length; i++)
        {
            nodes[i] = new TreeNode();
            nodes[i].label = string();
            nodes[i].id = number(2);
            nodes[i].depth = this.data[this.pos++];
            final int children = number(2);
            if (children > 0)
            {
                nodes[i].children = new TreeNode[children];
                nodes(nodes[i].children);
            }
        }
    }

    private Widget widget(final char type)
    {
        // Buttons carry no name; every other widget starts with one.
        if (type == 'b')
        {
            final ButtonWidget button = new ButtonWidget();
            bounds(button);
            button.keyCode = number(4);
            button.imageCount = number(1);
            button.imageId = number(2);
            button.pressedImageId = number(2);
            return button;
        }
        final String name = string();
        if (type == 't')
        {
            final TextBox2 text = new TextBox2();
            text.title = name;
            bounds(text);
            text.fontFace = decodeFontFace(this.data[this.pos++]);
            text.fontSize = decodeFontSize(this.data[this.pos++]);
            text.fontStyle = decodeFontStyle(this.data[this.pos++]);
            text.decoration = decodeFontStyle(this.data[this.pos++]);
            text.alignment = number(1);
            text.color = color();
            text.text = string();
            return text;
        }
        if (type == 'g')
        {
            final ProgressItem bar = new ProgressItem();
            bar.title = name;
            // Here the control id comes before the bounds, unlike the other widgets.
            bar.controlId = number(2);
            bounds(bar);
            final int flags = number(1);
            bar.interactive = (flags & 1) != 0;
            bar.vertical = (flags & 2) != 0;
            bar.trackOffset = number(2);
            bar.trackWidth = number(2);
            bar.trackHeight = number(2);
            bar.itemId = number(2);
            bar.value = number(1);
            bar.backgroundColor = color();
            bar.foregroundColor = color();
            return bar;
        }
        if (type == 'i')
        {
            final ImageBox box = new ImageBox();
            box.title = name;
            bounds(box);
            box.imageId = number(2);
            box.padding = number(1);
            return box;
        }
        // Thrown as this type so that loadElements ends the loop instead of failing.
        throw new ArrayIndexOutOfBoundsException("Unknown element " + (int) type);
    }

    private Dialog dialog()
    {
        final Dialog dialog = new Dialog(number(2));
        dialog.kind = number(1);
        dialog.key = number(4);
        dialog.menuKey = number(4);
        dialog.title = string();
        dialog.bgColor = color();
        dialog.textColor = color();
        dialog.titleFont = font();
        dialog.smallFont = font();
        dialog.statusText = string();
        dialog.itemsText = string();
        dialog.subtitle = string();
        dialog.hint = string();
        dialog.footerRight = string();
        // The count is one byte, so a dialog has at most 255 items.
        dialog.items = new String[number(1)];
        for (int i = 0; i < dialog.items.length; i++)
        {
            dialog.items[i] = string();
        }
        return dialog;
    }

    private void bounds(final Widget widget)
    {
        widget.x = number(2);
        widget.y = number(2);
        widget.width = number(2);
        widget.height = number(2);
        // Every widget read from a layout starts visible.
        widget.visible = 1;
    }

    private Bounds font()
    {
        final Bounds font = new Bounds();
        font.x = decodeFontFace(this.data[this.pos++]);
        font.y = decodeFontSize(this.data[this.pos++]);
        // Bounds is reused to hold a font: x is the face, y the size, width the style, height the
        // decoration.
        font.width = decodeFontStyle(this.data[this.pos++]);
        font.height = decodeFontStyle(this.data[this.pos++]);
        return font;
    }

    private RgbColor color()
    {
        // Java evaluates arguments left to right, so the bytes are read as red, green, blue,
        // alpha.
        return new RgbColor(this.data[this.pos++], this.data[this.pos++], this.data[this.pos++], this.data[this.pos++]);
    }

    int number(final int bytes)
    {
        int value = 0;
        for (int i = 0; i < bytes; i++)
        {
            // Big-endian: 0x01 0x2C gives 300. A 4-byte value whose first byte is above 0x7F comes
            // out negative.
            value = (value << 8) | this.data[this.pos++];
        }
        return value;
    }

    String string()
    {
        final StringBuffer text = new StringBuffer();
        // A string with no 0 before the data ends throws ArrayIndexOutOfBoundsException.
        while (this.data[this.pos] != '\0')
        {
            text.append(this.data[this.pos++]);
        }
        // Step over the terminator.
        this.pos++;
        return text.toString();
    }
}
