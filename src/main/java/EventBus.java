import java.util.Stack;

/**
 * The event queue of the game.
 *
 * An event is an (id, arg) pair. Posted events form the set of the current frame: they are
 * visible at once and stay until clearEvents() at the end of the frame. Each post is also
 * delivered to the widgets listening on that id (listeners[id]) through Widget.handleEvent(id, arg),
 * the event hook of every widget.
 *
 * Raw input from the canvas thread goes into a separate, synchronized key queue; processQueue()
 * turns it into events on the game thread. Key events are id 0 (press) and id 2 (release), with
 * the key code as arg.
 */
public final class EventBus {

    /** Number of event ids; ScrollList uses id 46, the highest one seen. */
    private static final int EVENT_IDS = 48;

    /** Listeners per event id. Rows are created by Widget.listen. */
    public static Widget[][] listeners = new Widget[EVENT_IDS][];
    /** Used entries per row of listeners. */
    public static int[] counts = new int[EVENT_IDS];

    // Events of the current frame.
    private static int[] ids = new int[32];
    private static int[] args = new int[32];
    private static int size;

    // Deferred events, merged into the frame by flushPending().
    private static int[] pendingIds = new int[8];
    private static int[] pendingArgs = new int[8];
    private static int pendingSize;

    // Events held back by acquire() until release().
    private static boolean[] held = new boolean[EVENT_IDS];
    private static int[] heldIds = new int[8];
    private static int[] heldArgs = new int[8];
    private static int heldSize;

    // Raw input from the canvas thread: (id, arg) pairs, guarded by queueLock.
    private static final Object queueLock = new Object();
    private static int[] queueIds = new int[16];
    private static int[] queueArgs = new int[16];
    private static volatile int queueSize;

    // Codes of the keys that are down; a release of any other key is dropped.
    private static int[] downKeys = new int[8];
    private static int downCount;

    // While blocking, the widgets that listened when it began receive nothing; null when not
    // blocking. Each overlay sets its own blocking and, when it is left, that of the level under
    // it comes back.
    private static Widget[][] blockedListeners;
    private static final Stack outerBlocking = new Stack();

    private EventBus() {
    }

    /** Posts event id with arg 0. */
    public static void post(int id) {
        post(id, 0);
    }

    /** Adds (id, arg) to the current frame and delivers it to the listeners of id. */
    public static void post(int id, int arg) {
        // The range check comes before indexing held. An id outside 0..47 still joins the frame,
        // but it can never be held and has no listeners.
        if (id >= 0 && id < EVENT_IDS && held[id]) {
            addHeld(id, arg);
        } else {
            add(id, arg);
        }
        // Listeners get the event at once, even when it was held back from the frame.
        deliver(id, arg);
    }

    /** Delivers (id, arg) to the listeners only; game logic never sees it in the frame. */
    public static void send(int id, int arg) {
        deliver(id, arg);
    }

    /** True if an event with this id is in the current frame. */
    public static boolean isTriggered(int id) {
        for (int i = 0; i < size; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** True if the event (id, arg) is in the current frame. */
    public static boolean hasEvent(int id, int arg) {
        for (int i = 0; i < size; i++) {
            if (ids[i] == id && args[i] == arg) {
                return true;
            }
        }
        return false;
    }

    /** True if an event with this id is queued: in the frame, deferred or held back. */
    public static boolean isPending(int id) {
        if (isTriggered(id)) {
            return true;
        }
        for (int i = 0; i < pendingSize; i++) {
            if (pendingIds[i] == id) {
                return true;
            }
        }
        // Unlike hasPending(id, arg), this also looks at held events.
        for (int i = 0; i < heldSize; i++) {
            if (heldIds[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** True if the event (id, arg) is in the frame or deferred. */
    public static boolean hasPending(int id, int arg) {
        if (hasEvent(id, arg)) {
            return true;
        }
        for (int i = 0; i < pendingSize; i++) {
            if (pendingIds[i] == id && pendingArgs[i] == arg) {
                return true;
            }
        }
        return false;
    }

    /** True if the frame has any event or deferred events are waiting. */
    public static boolean hasEvents() {
        // Held events do not count here until release() moves them to the deferred list.
        return size > 0 || pendingSize > 0;
    }

    /** True if deferred events wait to be merged into the frame. */
    public static boolean hasPending() {
        return pendingSize > 0;
    }

    /** Moves the deferred events into the current frame (they were delivered when posted). */
    public static void flushPending() {
        for (int i = 0; i < pendingSize; i++) {
            // They are appended after the events already in the frame. They are not delivered
            // again.
            add(pendingIds[i], pendingArgs[i]);
        }
        pendingSize = 0;
    }

    /** Removes every event with this id from the current frame. */
    public static void clear(int id) {
        int j = 0;
        for (int i = 0; i < size; i++) {
            if (ids[i] != id) {
                ids[j] = ids[i];
                args[j] = args[i];
                j++;
            }
        }
        size = j;
    }

    /** Removes the first event (id, arg) from the current frame. */
    public static void consume(int id, int arg) {
        for (int i = 0; i < size; i++) {
            if (ids[i] == id && args[i] == arg) {
                size--;
                // size is already one less here, so size - i entries follow the match. Example:
                // size 5 with a match at 1 leaves size 4, and entries 2..4 move to 1..3.
                System.arraycopy(ids, i + 1, ids, i, size - i);
                System.arraycopy(args, i + 1, args, i, size - i);
                return;
            }
        }
    }

    /** Ends the frame: its events are dropped. */
    public static void clearEvents() {
        size = 0;
    }

    /**
     * Holds back event id from game logic: its events leave the frame and later posts of it are
     * kept aside (listeners still get them) until release(id).
     */
    public static void acquire(int id) {
        if (id < 0 || id >= EVENT_IDS || held[id]) {
            return;
        }
        held[id] = true;
        // The events are copied aside before clear(id) drops them from the frame, and their order
        // is kept.
        for (int i = 0; i < size; i++) {
            if (ids[i] == id) {
                addHeld(id, args[i]);
            }
        }
        clear(id);
    }

    /** Lets the held events of id through: they join the frame at the next flushPending(). */
    public static void release(int id) {
        if (id < 0 || id >= EVENT_IDS || !held[id]) {
            return;
        }
        held[id] = false;
        int j = 0;
        for (int i = 0; i < heldSize; i++) {
            if (heldIds[i] == id) {
                // Released events keep their order. Held events of other ids are compacted in
                // place.
                addPending(id, heldArgs[i]);
            } else {
                heldIds[j] = heldIds[i];
                heldArgs[j] = heldArgs[i];
                j++;
            }
        }
        heldSize = j;
    }

    /** Drops the queued events of id everywhere (frame, deferred, held). Listeners stay. */
    public static void purge(int id) {
        clear(id);
        int j = 0;
        for (int i = 0; i < pendingSize; i++) {
            if (pendingIds[i] != id) {
                pendingIds[j] = pendingIds[i];
                pendingArgs[j] = pendingArgs[i];
                j++;
            }
        }
        pendingSize = j;
        j = 0;
        for (int i = 0; i < heldSize; i++) {
            if (heldIds[i] != id) {
                heldIds[j] = heldIds[i];
                heldArgs[j] = heldArgs[i];
                j++;
            }
        }
        heldSize = j;
    }

    /**
     * Modal input of an overlay that opens (GameController.pushState). While on, widgets that
     * were listening when it was switched on get no events, so only the overlay's own widgets
     * react. The blocking of the level underneath is kept until releaseKeys.
     */
    public static void setBlocking(boolean on) {
        // The previous state is pushed even when on is false, so every setBlocking is undone by
        // exactly one releaseKeys.
        outerBlocking.push(blockedListeners);
        blockedListeners = on ? new Widget[EVENT_IDS][] : null;
        if (on) {
            for (int id = 0; id < EVENT_IDS; id++) {
                if (listeners[id] != null && counts[id] > 0) {
                    // The snapshot holds only the first counts[id] entries. A widget that starts
                    // listening later is not blocked.
                    blockedListeners[id] = new Widget[counts[id]];
                    System.arraycopy(listeners[id], 0, blockedListeners[id], 0, counts[id]);
                }
            }
        }
    }

    /** Drops queued raw key input (interruption notices stay queued). */
    public static void reset() {
        synchronized (queueLock) {
            int j = 0;
            for (int i = 0; i < queueSize; i++) {
                // Only ids 0 and 2 are dropped. Every other id, such as 21, keeps its place in the
                // queue.
                if (queueIds[i] != 0 && queueIds[i] != 2) {
                    queueIds[j] = queueIds[i];
                    queueArgs[j] = queueArgs[i];
                    j++;
                }
            }
            queueSize = j;
        }
    }

    /** Forgets the keys that are down, so their releases are not reported. */
    static void forgetKeys() {
        // A release of a forgotten key then fails isDown() in processQueue() and is never posted.
        downCount = 0;
    }

    /**
     * The overlay is left (GameController.popState): the keys that are down are forgotten and
     * input is blocked again as it was before the overlay's setBlocking.
     */
    public static void releaseKeys() {
        forgetKeys();
        // An unmatched call leaves the blocking as it is rather than popping an empty stack.
        if (!outerBlocking.empty()) {
            blockedListeners = (Widget[][]) outerBlocking.pop();
        }
    }

    /** True if raw input from the canvas thread waits. */
    public static boolean hasQueued() {
        return queueSize > 0;
    }

    /**
     * Turns queued input into events of this frame. At most one key press is taken per frame, so
     * two quick presses are seen by two frames.
     */
    public static void processQueue() {
        boolean pressed = false;
        while (true) {
            int id;
            int arg;
            synchronized (queueLock) {
                // A second press stays at the head of the queue for the next frame. Releases and
                // other input behind the first press are still taken. Example: press 5, release 5,
                // press 6 gives this frame press 5 and release 5.
                if (queueSize == 0 || (pressed && queueIds[0] == 0)) {
                    return;
                }
                id = queueIds[0];
                arg = queueArgs[0];
                queueSize--;
                // The head is removed under the lock. queueSize is volatile so hasQueued() can
                // read it without the lock.
                System.arraycopy(queueIds, 1, queueIds, 0, queueSize);
                System.arraycopy(queueArgs, 1, queueArgs, 0, queueSize);
            }
            // Events are posted outside the lock, so the canvas thread is not blocked while
            // handlers run.
            if (id == 0) {
                pressed = true;
                // A repeated press of a key that is already down is still posted, but it is
                // recorded only once.
                if (!isDown(arg)) {
                    if (downCount == downKeys.length) {
                        downKeys = grow(downKeys);
                    }
                    downKeys[downCount++] = arg;
                }
            } else if (id == 2) {
                // A release with no recorded press is dropped, for example after forgetKeys().
                if (!isDown(arg)) {
                    continue;
                }
                for (int i = 0; i < downCount; i++) {
                    if (downKeys[i] == arg) {
                        // Swap-remove: the order of downKeys is not kept.
                        downKeys[i] = downKeys[--downCount];
                        break;
                    }
                }
            }
            post(id, arg);
        }
    }

    /** Queues raw input (id 0 press, 2 release, 21 interruption) from the canvas thread. */
    static void enqueue(int id, int arg) {
        synchronized (queueLock) {
            // Both arrays grow together because they share queueSize.
            if (queueSize == queueIds.length) {
                queueIds = grow(queueIds);
                queueArgs = grow(queueArgs);
            }
            queueIds[queueSize] = id;
            queueArgs[queueSize] = arg;
            queueSize++;
        }
    }

    private static boolean isDown(int code) {
        for (int i = 0; i < downCount; i++) {
            if (downKeys[i] == code) {
                return true;
            }
        }
        return false;
    }

    /** Calls handleEvent(id, arg) on a copy of the listener row, so listeners may (un)subscribe. */
    private static void deliver(int id, int arg) {
        if (id < 0 || id >= EVENT_IDS || listeners[id] == null || counts[id] == 0) {
            return;
        }
        int n = counts[id];
        // The row is copied first. A widget that starts listening during delivery misses this
        // event, and one that stops still receives it.
        Widget[] copy = new Widget[n];
        System.arraycopy(listeners[id], 0, copy, 0, n);
        for (int i = 0; i < n; i++) {
            Widget w = copy[i];
            // The row may hold null entries, and these are skipped.
            if (w != null && !isBlocked(id, w)) {
                w.handleEvent(id, arg);
            }
        }
    }

    private static boolean isBlocked(int id, Widget w) {
        // The event's view takes no keys while a slot it flagged with SpriteSlots.enableLoop
        // plays (Display.anyActive): a guess being placed or revealed, a maze walk.
        if (w == Story.event && Display.anyActive && (id == 0 || id == 17)) {
            return true;
        }
        // A null row means nothing listened on this id when blocking began.
        if (blockedListeners == null || blockedListeners[id] == null) {
            return false;
        }
        Widget[] row = blockedListeners[id];
        for (int i = 0; i < row.length; i++) {
            if (row[i] == w) {
                return true;
            }
        }
        return false;
    }

    private static void add(int id, int arg) {
        // Both arrays double together. Example: 32 entries become 64.
        if (size == ids.length) {
            ids = grow(ids);
            args = grow(args);
        }
        ids[size] = id;
        args[size] = arg;
        size++;
    }

    private static void addPending(int id, int arg) {
        if (pendingSize == pendingIds.length) {
            pendingIds = grow(pendingIds);
            pendingArgs = grow(pendingArgs);
        }
        pendingIds[pendingSize] = id;
        pendingArgs[pendingSize] = arg;
        pendingSize++;
    }

    private static void addHeld(int id, int arg) {
        if (heldSize == heldIds.length) {
            heldIds = grow(heldIds);
            heldArgs = grow(heldArgs);
        }
        heldIds[heldSize] = id;
        heldArgs[heldSize] = arg;
        heldSize++;
    }

    private static int[] grow(int[] a) {
        // Every array starts with a nonzero length, so doubling always adds room.
        int[] b = new int[a.length * 2];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }
}
