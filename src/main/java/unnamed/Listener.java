package unnamed;

/**
 * Callback interface for events from a SearchListCanvas.
 */
public interface Listener
{
    /**
     * Receives an event code and the canvas that raised it.
     */
    void onEvent(final int event, final SearchListCanvas source);
}
