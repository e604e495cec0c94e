package unnamed;

/**
 * A queued request code.
 */
final class IntHolder
{
    int value;

    IntHolder(final int value)
    {
        this.value = value;
    }
}
