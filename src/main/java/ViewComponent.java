/**
 * Owns at most one one-shot timer, which posts event 41; receiving 41 through handleEvent stops the
 * view.
 */
public abstract class ViewComponent extends Widget
{
    /**
     * Handle from TimerSlots, or -1 when no timer is owned.
     */
    private int timerHandle;
    public int score;
    public int level;
    public Counter[] secondaryFrames;
    public int levelCount;
    public Counter[] primaryFrames;
    public int flags;
    public boolean active;
    public int timeLimit;
    public int pendingCount;

    public ViewComponent()
    {
        // The default area is 176 wide and the screen height minus 12 high.
        this(new Rect(0, 0, 176, Display.getScreenHeight() - 12));
    }

    private ViewComponent(Rect rect)
    {
        super(rect);
        timerHandle = -1;
        // A timeLimit of -1 means start schedules no timer.
        timeLimit = -1;
        flags = 0;
    }

    public abstract void initialize();

    public void resetKeys()
    {
    }

    public abstract void bindKeys(int level);

    protected abstract void handleKey(int id, int arg);

    public abstract void unbindKeys();

    protected abstract Rect computeViewport();

    /**
     * Only acts on the first call. The timer uses timeLimit as its delay, and TimerSlots.start
     * clears the flag so the timer runs.
     */
    public void start()
    {
        if (!active)
        {
            active = true;
            if (timeLimit != -1)
            {
                listen(41);
                timerHandle = TimerSlots.schedule(timeLimit, 41, false);
                TimerSlots.start(timerHandle);
            }
        }
    }

    /**
     * Unlike halt, this runs even when the view is inactive. Listening stops before the post, so
     * this view does not receive its own event 41, and the pending check keeps a single 41 queued.
     */
    public void stop()
    {
        active = false;
        stopListening(41);
        if (timerHandle != -1)
        {
            TimerSlots.cancel(timerHandle);
            timerHandle = -1;
        }
        if (!EventBus.isPending(41))
        {
            EventBus.post(41);
        }
    }

    /**
     * Does the same work as stop, but only while active, and then always posts event 38.
     */
    public void halt()
    {
        if (active)
        {
            active = false;
            stopListening(41);
            if (timerHandle != -1)
            {
                TimerSlots.cancel(timerHandle);
                timerHandle = -1;
            }
            if (!EventBus.isPending(41))
            {
                EventBus.post(41);
            }
        }
        EventBus.post(38);
    }

    /**
     * The score is clamped at 0, and it is copied to secondaryFrames only when flags has the bit
     * with value 2.
     */
    public final void addScore(int delta)
    {
        score += delta;
        if (score < 0)
        {
            score = 0;
        }
        if ((flags & 2) != 0)
        {
            applySecondary(score);
        }
    }

    public final void handleEvent(int id, int arg)
    {
        Rect rect;

        switch (id)
        {
            // Runs the subclass's movement tick and repaints only the area it reports.
            case 28:
                if ((rect = computeViewport()) != null)
                {
                    repaintRegion(rect);
                }

                break;
            case 41:
                stop();
                break;
            // All other ids go to the subclass key handler.
            default:
                handleKey(id, arg);
                break;
        }
    }

    /**
     * Drops the counters and stops listening for 28, 39 and the subclass's key events.
     */
    public final void dispose()
    {
        primaryFrames = null;
        secondaryFrames = null;
        stopListening(28);
        stopListening(39);
        unbindKeys();
    }

    public final void applyPrimary(int value)
    {
        if (primaryFrames != null && primaryFrames.length >= 2)
        {
            applyFrames(primaryFrames, value);
        }
    }

    public final void applySecondary(int value)
    {
        if (secondaryFrames != null && secondaryFrames.length >= 2)
        {
            applyFrames(secondaryFrames, value);
        }
    }

    /**
     * toDigits receives the counter count, and counter i shows byte i of its result.
     */
    private static void applyFrames(Counter[] frames, int value)
    {
        int length = frames.length;
        byte[] bytes = TextUtil.toDigits(value, length);

        for (int i = 0; i < length; i++)
        {
            frames[i].setText(new byte[]{bytes[i]});
        }
    }

    /**
     * Single-counter text, used in place of the digit-per-counter mode of applySecondary.
     */
    public final void setData(byte[] data)
    {
        if (secondaryFrames != null && secondaryFrames.length == 1)
        {
            secondaryFrames[0].setText(data);
        }
    }
}
