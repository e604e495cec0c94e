/*
 * Timer task that repeats selection moves on a search list. Each tick lowers the repeat count; at
 * zero it moves the selection and reloads the count with 2 for the first 20 ticks, then 1, so
 * repeats speed up.
 */
package unnamed;

import java.util.TimerTask;

final class PollTask extends TimerTask
{
    private final SearchListCanvas repeatCanvas;
    private SearchListCanvas canvas;

    PollTask(SearchListCanvas repeatCanvas, final SearchListCanvas canvas)
    {
        this.repeatCanvas = repeatCanvas;
        this.canvas = canvas;
    }

    public final void run()
    {
        final int repeat = SearchListCanvas.decrementRepeatCount(this.repeatCanvas);

        if (repeat == 0)
        {
            this.canvas.moveSelection(SearchListCanvas.getRepeatAction(this.repeatCanvas));

            if (this.canvas.repeatTick < 20)
            {
                SearchListCanvas.setRepeatCount(this.repeatCanvas, 2);
            }
            else
            {
                SearchListCanvas.setRepeatCount(this.repeatCanvas, 1);
            }
        }

        this.canvas.repeatTick++;
    }
}
