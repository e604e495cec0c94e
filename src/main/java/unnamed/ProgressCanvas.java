/*
 * Shows a startup canvas: a white screen with the logo centred and a green bar under it that
 * widens as progress grows. While the canvas is visible, a ProgressTask is scheduled on the shared
 * timer every 100 ms, and hiding the canvas cancels it. Any key or pointer press calls finish,
 * which stops the timer for good and calls midlet.initScreen, so midlet must be assigned before
 * then.
 */
package unnamed;

import incendo.vectir.btremote.ui.BTRemoteMidlet;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressCanvas extends Canvas {
    
    private Timer timer = new Timer();
    int maxProgress = 3000;
    
    protected int progress = 0;

    private boolean backgroundDrawn = false;
    
    private boolean cancelled = false;
    
    private ProgressTask task = null;
    
    private int barY;
    
    private int barX;
    
    protected int barWidth;
    
    private Image buffer = null;
    
    public BTRemoteMidlet midlet = null;
    
    private Image logo;
    
    public ProgressCanvas(Display display, int level, Image logo) {
        // Replaces the field initializer's 3000.
        maxProgress = 4000;
        this.logo = logo;
        // Search the MIDP level in the String.
        int midpLevel = 0;
        String microeditionProfiles = System.getProperty("microedition.profiles");
        // Later matches overwrite earlier ones, so the highest listed level wins; "MIDP-1.0
        // MIDP-2.0" gives 2.
        if (microeditionProfiles.indexOf("MIDP-1") >= 0) {
            midpLevel = 1;
        }
        if (microeditionProfiles.indexOf("MIDP-2") >= 0) {
            midpLevel = 2;
        }
        if (microeditionProfiles.indexOf("MIDP-3") >= 0) {
            midpLevel = 3;
        }
        if (microeditionProfiles.indexOf("MIDP-4") >= 0) {
            midpLevel = 4;
        }
        // Set specific features.
        if (midpLevel > 1) {
            // Only applied from level 2 up, since full-screen mode is a MIDP 2 call.
            setFullScreenMode(true);
        }
        display.setCurrent(this);
    }
    
    protected final void keyPressed(int keyCode) {
        finish();
    }
    
    protected final void pointerPressed(int x, int y) {
        finish();
    }
    
    protected final void paint(Graphics g) {
        // Only set once a logo exists, so with a null logo the white fill repeats on every paint
        // and no bar is ever drawn.
        if (!backgroundDrawn) {
            Image image = logo;
            int canvasWidth = this.getWidth();
            int canvasHeight = this.getHeight();
            g.setColor(0xffffff);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            if (image != null) {
                buffer = Image.createImage(canvasWidth, canvasHeight);
                Graphics graphics = buffer.getGraphics();
                // Paints the image.
                graphics.drawImage(image, canvasWidth/2, canvasHeight/2, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(buffer, canvasWidth/2, canvasHeight/2, Graphics.VCENTER | Graphics.HCENTER);
                // Calculates the progress bar bounds.
                barY = (canvasHeight/2 + image.getHeight()/2);
                barX = (canvasWidth/2 - image.getWidth()/2);
                barWidth = image.getWidth();
                backgroundDrawn = true;
            }
        }
        if (buffer != null) {
            Graphics graphics = buffer.getGraphics();
            // Integer steps, with progress 1500 of 4000: 1500/100*100 = 1500, divided by 40 gives
            // 37 percent.
            int percent = progress / 100 * 100 / (maxProgress / 100);
            // With barWidth 120 and 37 percent: 120*37/100 = 44 pixels.
            int progressWidth = (barWidth * percent) / 100;
            if (progressWidth > 0) {
                // Paints the progress bar.
                graphics.setColor(0x14a905);
                graphics.fillRect(barX, barY, progressWidth, 10);
                g.drawImage(buffer, getWidth()/2, getHeight()/2,
                	Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }
    
    protected final void showNotify() {
        try {
            // After finish, the cancelled timer cannot take new tasks, so nothing is scheduled.
            if (!cancelled) {
                // A new task each time, because a cancelled TimerTask cannot be scheduled again.
                task = new ProgressTask(this, this);
                timer.schedule(task, 0, 100);
            }
        } catch (Exception exception) {
            // Ignore scheduling exceptions.
        }
    }
    
    protected final void hideNotify() {
        // showNotify schedules the progress again
        if (task != null) {
            // Only the task is cancelled, so the timer stays usable for the next showNotify.
            task.cancel();
        }
    }
    
    /**
     * Stops the progress timer and opens the main screen.
     */
    void finish() {
        // Set first so that a later showNotify schedules nothing on the dead timer.
        cancelled = true;
        timer.cancel();
        midlet.initScreen();
    }
    
}
