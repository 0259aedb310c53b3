/**
 * Keeps a pool of 20 timer slots driven by advance(), which measures the wall-clock gap since its
 * last call and adds it to each running slot. When a slot reaches its due time, advance posts the
 * slot's event and argument through EventBus; repeating slots push the due time on by one period,
 * and one-shot slots free themselves. Scheduling returns a handle that packs the slot index with a
 * generation tag, and indexOf ignores handles whose tag no longer matches, as after cancel. New
 * slots stay paused until start or resume, and the handle -1000 addresses every slot.
 */
public final class TimerSlots
{
    /**
     * A positive value shortens the next measured gap by that many milliseconds, and a negative
     * one discards the gap. advance resets it to 0, and the initial -1 makes the first advance
     * measure nothing.
     */
    public static long skipMillis;
    private static int slotCount;
    private static boolean[] paused;
    // Per slot: 0 elapsed (-1 when free), 1 next due time, 2 event, 3 argument,
    // 4 initial delay, 5 repeat period (0 for one-shot), 6 generation tag
    private static int[][] slots;
    private static long prevTime;
    private static long nowTime;
    private static int step;
    private static int elapsed;

    public static void advance()
    {
        prevTime = nowTime;
        nowTime = System.currentTimeMillis();

        if (skipMillis > 0L)
        {
            prevTime += skipMillis;
        }
        else if (skipMillis < 0L)
        {
            prevTime = nowTime;
        }

        skipMillis = 0L;
        // The absolute value keeps the result positive after a backwards clock step or a skip
        // larger than the gap.
        elapsed = (int)((nowTime - prevTime < 0L) ? (prevTime - nowTime) : (nowTime - prevTime));

        for (int i = 0; i < slotCount; i++)
        {
            // A repeating slot gains at most one period per call, so a single 1000 ms gap with a
            // 250 ms period fires it once, not four times.
            if (slots[i][5] != 0 && elapsed > slots[i][5])
            {
                step = slots[i][5];
            } else
            {
                step = elapsed;
            }
            // Only running slots advance: the slot must be in use (elapsed >= 0) and have
            // paused[i] false. initSlot leaves paused true, so a new slot stays idle until
            // start/resume clears the flag.
            if (slots[i][0] >= 0 && !paused[i])
            {
                slots[i][0] += step;
                if (slots[i][0] >= slots[i][1])
                {
                    // e.g. a repeating delay of 500 fires at 500 and then at 1000, because elapsed
                    // keeps growing. A one-shot slot is set to -1 so it can be reused.
                    if (0 != slots[i][5])
                    {
                        slots[i][1] += slots[i][5];
                    } else
                    {
                        slots[i][0] = -1;
                    }
                    EventBus.post(slots[i][2], slots[i][3]);
                }
            }
        }
    }

    public static void initSlots()
    {
        for (int i = 0; i < 20; i++)
        {
            slots[i][0] = -1;
            paused[i] = true;
        }
    }

    public static int schedule(int delay, int event, boolean repeat)
    {
        return scheduleWithArg(delay, event, 0, repeat);
    }

    public static int scheduleWithArg(int delay, int event, int arg, boolean repeat)
    {
        int slot = 0;
        int i;

        // Reuses the first free slot, otherwise takes a new index at the end.
        for (i = 0; i < slotCount; i++)
        {
            if (slots[i][0] < 0)
            {
                slot = i;
                break;
            }
        }
        if (i == slotCount)
        {
            slot = slotCount++;
        }
        if (repeat)
        {
            initSlot(slot, delay, event, arg, delay);
        } else
        {
            initSlot(slot, delay, event, arg, 0);
        }

        // e.g. slot 3 with tag 100 gives 6553603; masking the tag to 15 bits keeps the handle
        // non-negative.
        return (slot & 0xFFFF) | (slots[slot][6] << 16);
    }

    private static int indexOf(int handle)
    {
        if (handle < 0)
        {
            return -1;
        }
        if (handle >> 16 != slots[handle & 0xFFFF][6])
        {
            return -1;
        }
        return (handle & 0xFFFF);
    }

    private static void initSlot(int slot, int threshold, int event, int arg, int period)
    {
        if (slot < 0)
        {
            return;
        }
        slots[slot][0] = 0;
        slots[slot][1] = threshold;
        slots[slot][2] = event;
        slots[slot][3] = arg;
        slots[slot][4] = threshold;
        slots[slot][5] = period;
        slots[slot][6] = Clock.now() & 0x7FFF;
        paused[slot] = true;
    }

    public static void cancel(int handle)
    {
        int slot;

        if ((slot = indexOf(handle)) < 0)
        {
            return;
        }
        slots[slot][0] = -1;
        slots[slot][6] = 0;
        paused[slot] = true;
    }

    public static void cancelAll()
    {
        for (int i = 0; i < slotCount; i++)
        {
            slots[i][0] = -1;
            slots[i][6] = 0;
            paused[i] = true;
        }
    }

    public static void start(int handle)
    {
        if (handle == -1000)
        {
            for (int i = 0; i < slotCount; i++)
            {
                paused[i] = false;
            }
            return;
        }
        int slot;

        if ((slot = indexOf(handle)) < 0)
        {
            return;
        }
        paused[slot] = false;
    }

    public static void pause(int handle)
    {
        if (handle == -1000)
        {
            for (int i = 0; i < slotCount; i++)
            {
                paused[i] = true;
            }
            return;
        }
        int slot;

        if ((slot = indexOf(handle)) < 0)
        {
            return;
        }
        paused[slot] = true;
    }

    public static void pauseOthers()
    {
        for (int i = 0; i < slotCount; i++)
        {
            // Slots that post event 12 keep running.
            if (slots[i][2] != 12)
            {
                paused[i] = true;
            }
        }
    }

    public static void resume(int handle)
    {
        if (handle == -1000)
        {
            for (int i = 0; i < slotCount; i++)
            {
                paused[i] = false;
            }
            return;
        }
        int slot;

        if ((slot = indexOf(handle)) < 0)
        {
            return;
        }
        paused[slot] = false;
    }

    /**
     * Bit i is set when slot i is paused. restoreMask only clears pauses for zero bits and never
     * pauses a slot, so it undoes a later pause of all slots.
     */
    public static int pausedMask()
    {
        int mask = 0;

        for (int i = 0; i < slotCount; i++)
        {
            if (paused[i])
            {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    public static void restoreMask(int mask)
    {
        for (int i = 0; i < slotCount; i++)
        {
            if ((mask & (1 << i)) == 0)
            {
                paused[i] = false;
            }
        }
    }

    public static void setArgument(int handle, int arg)
    {
        int slot;
        if (handle >= 0 && (slot = indexOf(handle)) >= 0)
        {
            // Also rewrites the event to 26, so the slot then posts 26 with the new argument.
            slots[slot][2] = 26;
            slots[slot][3] = arg;
        }
    }

    static
    {
        skipMillis = -1L;
        slots = new int[20][7];
        paused = new boolean[20];
    }
}
