package unnamed;

/**
 * A colour as the server sends it: red, green, blue and a fourth (alpha) value.
 */
public final class RgbColor
{
    public int red, green, blue, alpha;

    /**
     * Values are kept as given, with no range check or clamping.
     */
    public RgbColor(final int red, final int green, final int blue, final int alpha)
    {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }
}
