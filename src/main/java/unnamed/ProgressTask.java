/*
 * Timer task that adds 100 to a canvas's progress each tick. It calls finish on doneCanvas once
 * that canvas's progress passes maxProgress; otherwise it repaints when the bar width is positive.
 */
package unnamed;

import java.util.TimerTask;

final class ProgressTask extends TimerTask
{
    private ProgressCanvas progressCanvas;
    private final ProgressCanvas doneCanvas;

    ProgressTask(final ProgressCanvas doneCanvas, ProgressCanvas progressCanvas)
    {
        this.doneCanvas = doneCanvas;
        this.progressCanvas = progressCanvas;
    }

    public final void run()
    {
        this.progressCanvas.progress += 100;

        if (this.doneCanvas.progress > this.progressCanvas.maxProgress)
        {
            this.doneCanvas.finish();
        }
        else
        {
            // Example: progress 500 and maxProgress 2000 give 5*100/20 = 25 percent. maxProgress
            // must be at least 100, or the divisor is 0.
            final int newPercent = this.progressCanvas.progress / 100 * 100 / (this.progressCanvas.maxProgress / 100);
            final int newWidth = this.progressCanvas.barWidth * newPercent / 100;

            if (newWidth > 0)
            {
                this.progressCanvas.repaint();
            }
        }
    }
}
