/*
 * Plain mutable holder for a rectangle's position and size, with no behaviour.
 */
package unnamed;

/**
 * Rectangle bounds.
 */
public final class Bounds
{
    public int x, y, width, height;
}
