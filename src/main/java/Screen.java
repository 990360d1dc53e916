import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Screen
{
    protected AppCanvas host;     // The hosting application canvas.
    public static final Random random = new Random();             // Shared random source for screen logic.
    private static final Random delayRandom = new Random();
    private static final int[] delays = new int[]{ 8, 10, 11, 12, 13, 14, 15, 18, 21, 23 };    // Random delay choices.
    public static boolean enabled = true;                   // When false, screens repaint without waiting for input.
    int nextDelay;                                    // Randomly chosen delay value.
    protected BitmapText rightSoftKey;                // Bitmap label shown for the right soft key.
    protected BitmapText leftSoftKey;                 // Bitmap label shown for the left soft key.
    protected boolean selected = false;               // Set when the current menu row has been activated.
    protected int cursorVisible = 0;                  // 1 while the board cursor is shown, 0 while hidden.
    protected int column;                             // Current menu column selected on the screen.
    protected int row;                                // Current menu row selected on the screen.
    public boolean paused = false;                    // Set when threaded screen updates are suspended.
    protected int state = 0;                          // Current delay state for the screen, or -1 when instant.
    protected boolean closing;                        // Set when the screen is shutting down.

    /**
     * Constructs a screen bound to the provided host canvas.
     *
     * @param host Application canvas that owns this screen.
     */
    protected Screen(AppCanvas host)
    {
        this.host = host;
    }

    /**
     * Replaces the host canvas used by this screen.
     *
     * @param host New host canvas.
     */
    public void setHost(AppCanvas host)
    {
        this.host = host;
    }

    /**
     * Limits the clip to the screen area and paints the screen.
     */
    final void paintFrame(Graphics grfx)
    {
        // Drops any narrower clip left from earlier drawing, then bounds it to the 176x204 screen.
        grfx.setClip(0, 0, 176, 204);
        grfx.clipRect(0, 0, 176, 204);
        paint(grfx);
    }

    /**
     * Resets screen state for a new activation.
     */
    public void reset()
    {
        closing = false;
        selected = false;

        // Once state is -1 it stays so; reset never turns an instant screen back into a waiting
        // one.
        if (state == -1)
        {
            return;
        }

        // With enabled off, the screen becomes instant: update repaints without blocking, and
        // keyPressed ignores input.
        state = enabled ? 0 : -1;
        // Clearing the top four bits makes the value non-negative before the modulo, so the index
        // stays in 0..9. For example, nextInt() = -1 becomes 268435455, and 268435455 % 10 = 5
        // selects delay 14.
        nextDelay = delays[(delayRandom.nextInt() & ~(0xf << 28)) % 10];
    }

    /**
     * Resumes a paused threaded screen.
     */
    public void resume()
    {
        paused = false;
        wake();
    }

    /**
     * Requests that the screen close and release its resources.
     */
    public void close()
    {
        closing = true;
        wake();
    }

    /**
     * Releases screen resources.
     */
    public void release()
    {
        System.gc();
    }

    /**
     * Renders the screen contents into the supplied graphics context.
     *
     * @param grfx Active graphics context for rendering.
     */
    public abstract void paint(Graphics grfx);

    /**
     * Paints the bitmap labels currently assigned to the right and left soft keys.
     *
     * @param grfx Active graphics context for rendering.
     */
    protected final void paintSoftKeys(Graphics grfx)
    {
        if (rightSoftKey != null)
        {
            // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, pinning the labels to the lower
            // corners.
            rightSoftKey.draw(grfx, 175, 203, 40);
        }

        if (leftSoftKey != null)
        {
            leftSoftKey.draw(grfx, 1, 203, 36);
        }
    }

    /**
     * Updates the screen either immediately or through one render frame.
     */
    final void update()
    {
        // A closing screen releases its resources instead of painting.
        if (closing)
        {
            release();
            return;
        }

        // Instant screens repaint without blocking; others block in renderFrame until woken.
        if (state == -1)
        {
            repaintNow();
        }
        else
        {
            renderFrame();
        }
    }

    /**
     * Renders one frame and waits for the next thread resume signal.
     */
    protected void renderFrame()
    {
        repaintNow();
        awaitResume();
    }

    /**
     * Forces an immediate canvas repaint when the screen is not closing.
     */
    protected final void repaintNow()
    {
        if (closing)
        {
            return;
        }

        host.repaint();
        host.serviceRepaints();
        // serviceRepaints blocks until paint has run, so the frame is drawn before returning. The
        // yield then gives other threads a turn.
        Thread.yield();
    }

    /**
     * Marks the screen thread as paused until wake() is called.
     */
    public void pause()
    {
        paused = true;
    }

    /**
     * Waits for a bounded delay or until the thread is resumed.
     *
     * @param delay Maximum wait time in milliseconds.
     */
    public final synchronized void waitFor(int delay)
    {
        if (closing)
        {
            return;
        }

        try
        {
            // Returns on timeout or on wake(). If the screen was paused meanwhile, it keeps
            // blocking until resumed.
            this.wait(delay);

            if (paused)
            {
				awaitResume();
            }
        }
        catch (Exception ex)
        {
			// An interruption ends the wait early without being passed on.
			return;
        }
    }

    /**
     * Blocks the screen thread until wake() is called and pause is cleared.
     */
    public final synchronized void awaitResume()
    {
        if (closing)
        {
            return;
        }

        try
        {
            // Loops while paused, so a wake() that arrives while still paused does not end the
            // wait. Only resume(), which clears paused first, or close() releases it.
            do
            {
                this.wait();
            } while (paused && !closing);
        }
        catch (Exception ex)
        {
            return;
        }
    }

    /**
     * Wakes any thread waiting in waitFor() or awaitResume().
     */
    public final synchronized void wake()
    {
        // Uses notifyAll because a thread may be waiting in either waitFor or awaitResume.
        this.notifyAll();
    }

    /**
     * Assigns bitmap labels to the right and left soft keys.
     *
     * @param rightSoftKey Right soft-key label, or null to hide it.
     * @param leftSoftKey Left soft-key label, or null to hide it.
     */
    public final void setSoftKeys(String rightSoftKey, String leftSoftKey)
    {
        // Labels are laid out as body text.
        this.rightSoftKey = rightSoftKey != null ? new BitmapText(rightSoftKey) : null;
        this.leftSoftKey = leftSoftKey != null ? new BitmapText(leftSoftKey) : null;
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onExit()
    {
    }

    /**
     * Handles the back command for the active screen.
     */
	protected void onBack()
    {
        // by default, do nothing
    }

    /**
     * Handles confirm and selection commands for the active screen.
     */
    protected void onEnter()
    {
        // by default, do nothing
    }

    /**
     * Handles keyboard navigation for the current screen or menu.
     */
    public void keyPressed(int keyCode, int gameAction)
    {
        if (paused || state == -1)
        {
            return;
        }

        // Number keys are checked first, and the game action is used only for other key codes.
        // Keys 1, 3, 7 and 9 move diagonally. row and column are not bounded here.
        switch (keyCode)
        {
            case Canvas.KEY_NUM1:
                --column;
                --row;
                break;
            case Canvas.KEY_NUM2:
                --row;
                break;
            case Canvas.KEY_NUM3:
                ++column;
                --row;
                break;
            case Canvas.KEY_NUM4:
                --column;
                break;
            case Canvas.KEY_NUM5:
                selected = true;
                break;
            case Canvas.KEY_NUM6:
                ++column;
                break;
            case Canvas.KEY_NUM7:
                --column;
                ++row;
                break;
            case Canvas.KEY_NUM8:
                ++row;
                break;
            case Canvas.KEY_NUM9:
                ++column;
                ++row;
                break;
            default:
                switch (gameAction)
                {
                    case Canvas.UP:
                        --row;
                        break;
                    case Canvas.LEFT:
                        --column;
                        break;
                    case Canvas.RIGHT:
                        ++column;
                        break;
                    case Canvas.DOWN:
                        ++row;
                        break;
                    case Canvas.FIRE:
                        selected = true;
                        break;
                    default:
                        // Unhandled keys return without waking the screen thread.
                        return;
                }
        }

        // Wakes the screen thread so it repaints with the new row, column or selection.
        wake();
    }
}
