/*
 * Runs a maze walk over a fixed 20-node graph as a view component: the player turns or goes on at
 * each node, pays a move cost, and sometimes sees a hint sprite. handleKey turns key events into
 * moves during phase 2 and changes phase in response to events from sources 16, 17 and 39.
 * setPhase removes the sprites of the phase being left before it sets up the next phase. After
 * each move, move() runs a depth-first search to node 19 to choose the route and hint, and it
 * records the open turns in branchState for the sprite shown in phase 2. halt() turns the unused
 * cost budget into score.
 */
import javax.microedition.lcdui.Graphics;

public final class MazeScreen extends ViewComponent {
    public static final int[][] stateTable = {
        {59, 0, 0, 8},
        {60, 0, 0, 15},
        {61, 0, 3, 24},
        {62, 0, 7, 24},
        {59, 0, 12, 33},
        {60, 0, 20, 36},
        {61, 0, 27, 36}
    };
    /**
     * Node left by the latest move; the search, the hint and the branch checks leave it out so
     * they never point back.
     */
    private int previousNode = 0;
    /**
     * Set at the end of move from the open relative exits 0, 1 and 2, not counting the way back.
     * It is 2 when 0 and 1 are open, 4 for 0 and 2, 1 for 0 alone, 5 for 2 and 1, 3 for 2 alone,
     * and 0 when neither 0 nor 2 is open.
     */
    private int branchState;
    /**
     * Sprite id of the hint to show in phase 2, or -1 for none.
     */
    private byte hintKey = -1;
    /**
     * Relative direction of the first open exit that leads neither to the search's next node nor
     * to previousNode, or -1; move compares the key pressed against it to pick sprite 71 or 74.
     */
    private int bestExit = -1;
    /**
     * Sprite id of the move animation (68, 65 or 75 for keys 0, 1 and 2); a source-16 event
     * carrying this same id restarts phase 1.
     */
    private byte moveKey = -1;
    /**
     * Cheapest route cost found so far in the current search, or -1 before any route; only routes
     * whose first step is not previousNode set it.
     */
    private int bestCost = -1;
    /**
     * -1 until initialize runs; 0 waits for source 17, 1 animates, 2 takes moves, 3 means the exit
     * was reached, and 4 ends the screen.
     */
    private int phase = -1;
    /**
     * Flipped on each move; a hint survives only when this is true after the flip, so at most
     * every other move shows a hint.
     */
    private boolean toggle = false;
    /**
     * Absolute direction, 0 to 3, that the player faces; it starts at 2.
     */
    public static int facing;
    public static int currentNode;
    /**
     * Cost of the last route to node 19 that beat bestCost; it is passed to applyPrimary when
     * phase 1 starts.
     */
    public static int bestDistance;
    /**
     * Total move cost; it is static, so it is shared across instances and reset only by
     * initialize.
     */
    private static int moveCost;
    /**
     * Set by start so the first move afterwards costs 100 instead of 50.
     */
    private boolean justStarted = false;
    private int endTimer = -1;
    /**
     * Neighbour node for each absolute direction 0 to 3 at each of the 20 nodes, or -1 where there
     * is no exit; node 19 is the search target.
     */
    private final int[][] adjacency = {
        {-1, -1, 1, -1},
        {0, 6, 2, -1},
        {1, 3, -1, -1},
        {-1, 5, 4, 2},
        {3, -1, -1, -1},
        {6, -1, -1, 3},
        {-1, 7, 5, 1},
        {-1, 8, 9, 6},
        {-1, -1, -1, 7},
        {7, 10, 12, -1},
        {-1, -1, 11, 9},
        {10, -1, -1, 12},
        {9, 11, -1, 13},
        {-1, 12, 14, -1},
        {13, 15, -1, 17},
        {-1, -1, 16, 14},
        {15, -1, -1, -1},
        {19, 14, 18, -1},
        {17, -1, -1, -1},
        {-1, -1, 17, -1}
    };
    /**
     * Edge costs laid out like adjacency, with -1 where adjacency has no edge; the edge between
     * nodes 1 and 6 costs 2 in both directions.
     */
    private final int[][] weights = {
        {-1, -1, 1, -1},
        {1, 2, 1, -1},
        {1, 1, -1, -1},
        {-1, 1, 1, 1},
        {1, -1, -1, -1},
        {1, -1, -1, 1},
        {-1, 1, 1, 2},
        {-1, 1, 1, 1},
        {-1, -1, -1, 1},
        {1, 1, 1, -1},
        {-1, -1, 1, 1},
        {1, -1, -1, 1},
        {1, 1, -1, 1},
        {-1, 1, 1, -1},
        {1, 1, -1, 2},
        {-1, -1, 1, 1},
        {1, -1, -1, -1},
        {1, 2, 1, -1},
        {1, -1, -1, -1},
        {-1, -1, 1, -1}
    };
    /**
     * Search scratch state: the running cost, the nodes on the current path (path[0] is the first
     * step), the path length, and the first step of the best route found.
     */
    private int pathCost;
    private int[] path;
    private int depth;
    private int firstNode = -1;

    /**
     * Resets the walk to node 0, facing 2, with zero cost; on the first call phase is -1, so
     * setPhase has nothing to remove.
     */
    public final void initialize() {
        facing = 2;
        currentNode = 0;
        bestDistance = -1;
        moveCost = 0;
        toggle = false;
        showScore();
        setPhase(0);
    }

    public final void bindKeys(int level) {
        // Moves stay blocked until phase 2 turns input on.
        Settings.inputEnabled = false;
        listen(0);
        listen(17);
        listen(16);
        Display.setSoftKeys(17, 12);
    }

    protected final void handleKey(int source, int keyCode) {
        // Key codes -3, -1 and -4 map to relative moves 0, 1 and 2, and only while in phase 2.
        if (source == 0 && active) {
            switch (keyCode) {
                case -4:
                    if (phase == 2) {
                        move(2);
                    }
                    break;
                case -3:
                    if (phase == 2) {
                        move(0);
                    }
                    break;
                case -1:
                    if (phase == 2) {
                        move(1);
                    }
                    break;
                default:
                    break;
            }
        } else if (source == 17) {
            // The source-17 event in phase 0 begins the walk with a straight move; phase is
            // already 1 at that point, so no move sprite is added.
            if (phase == 0) {
                setPhase(1);
                move(1);
                applyPrimary(bestDistance);
            }
        } else if (source == 16) {
            // Source-16 key codes match sprite ids this class adds. The move sprite restarts phase
            // 1, 58 (added in phase 1) leads to phase 3 at node 19 or otherwise back to phase 2,
            // and 67 (added in phase 3) ends the screen.
            if (keyCode == moveKey) {
                setPhase(1);
                applyPrimary(bestDistance);
            } else if (keyCode == 58) {
                showScore();
                if (currentNode == 19) {
                    setPhase(3);
                } else {
                    setPhase(2);
                }
            } else if (keyCode == 67) {
                halt();
            }
        } else if (source == 39) {
            setPhase(4);
        }
    }

    private void showScore() {
        // Passes moveCost / 100 and moveCost % 100 joined by '.'; a cost of 150 passes 1 and 50.
        setData(TextUtil.concat(TextUtil.concat(TextUtil.toDigits(moveCost / 100, 2), TextUtil.fromChar('.')), TextUtil.toDigits(moveCost % 100, 2)));
    }

    private void setPhase(int newPhase) {
        // The switch on the old phase must run before phase is overwritten at the end, so that the
        // sprites of the phase being left are removed.
        switch (phase) {
            case 0:
                SpriteSlots.remove((byte) 69);
                Display.setSoftKeys(-1, 12);
                stopListening(17);
                break;
            case 1:
                SpriteSlots.remove((byte) 58);
                SpriteSlots.remove((byte) 59);
                SpriteSlots.remove((byte) 60);
                SpriteSlots.remove((byte) 61);
                SpriteSlots.remove((byte) 62);
                SpriteSlots.remove((byte) 63);
                break;
            case 2:
                SpriteSlots.remove(moveKey);
                SpriteSlots.remove(hintKey);
                SpriteSlots.remove((byte) 64);
                SpriteSlots.remove((byte) 71);
                SpriteSlots.remove((byte) 74);
                break;
            default:
                break;
        }
        switch (newPhase) {
            case 0:
                SpriteSlots.add((byte) 69);
                Settings.inputEnabled = false;
                break;
            case 1:
                Settings.inputEnabled = false;
                SpriteSlots.add((byte) 58);
                SpriteSlots.enableLoop((byte) 58);
                SpriteSlots.add((byte) 63, 0, 0);
                break;
            case 2:
                Settings.inputEnabled = true;
                // A move cost of 1000 or more ends the run: input stays off and timer source 39 later
                // moves to phase 4.
                if (moveCost >= 1000) {
                    Settings.inputEnabled = false;
                    SpriteSlots.add((byte) 66);
                    endTimer = TimerSlots.schedule(2000, 39, false);
                    TimerSlots.start(endTimer);
                    unbindKeys();
                } else {
                    // Phase 2 shows sprite 64 with the branch layout and, when one is set, the
                    // hint chosen by the last move.
                    SpriteSlots.add((byte) 64, branchState);
                    if (hintKey != -1) {
                        SpriteSlots.add(hintKey, 0, 0);
                    }
                }
                break;
            case 3:
                Settings.inputEnabled = false;
                SpriteSlots.add((byte) 67);
                break;
            case 4:
                halt();
                break;
            default:
                break;
        }
        phase = newPhase;
    }

    public final void start() {
        super.start();
        Display.setSoftKeys(-1, -1);
        SpriteSlots.add((byte) 69);
        justStarted = true;
    }

    public final void stop() {
        super.stop();
        Display.setSoftKeys(-1, 12);
        SpriteSlots.remove((byte) 69);
    }

    private static int mapDirection(int dir) {
        if (dir == -1) {
            return -1;
        }
        // Converts an absolute direction to one relative to facing: 1 is straight ahead, 0 and 2
        // are the sides, and 3 is behind. The +5 keeps the operand non-negative. With facing 2,
        // direction 2 gives 1, 1 gives 0, 3 gives 2 and 0 gives 3.
        return (dir - facing + 5) % 4;
    }

    protected final Rect computeViewport() {
        return null;
    }

    private void move(int key) {
        // Inverse of mapDirection: relative key k becomes absolute (k + facing + 3) % 4, so key 1
        // keeps facing, and keys 0 and 2 turn to facing - 1 and facing + 1.
        int nextDir = key == -1 ? -1 : (key + facing + 3) % 4;
        // With no side exit open (branchState 0), a side key turns the player around instead.
        boolean forced = branchState == 0 && (key == 0 || key == 2);
        if (forced) {
            nextDir = (facing + 2) % 4;
        }
        // A move into a wall does nothing and leaves input enabled.
        if (nextDir == -1 || adjacency[currentNode][nextDir] == -1 && !forced) {
            return;
        }
        Settings.inputEnabled = false;
        // Only in phase 2 does the move add an animation sprite and, if a hint is showing, replace
        // it with 71 when the key matches bestExit or 74 otherwise.
        if (phase == 2) {
            moveKey = -1;
            switch (key) {
                case 0:
                    moveKey = 68;
                    break;
                case 1:
                    moveKey = 65;
                    break;
                case 2:
                    moveKey = 75;
                    break;
                default:
                    break;
            }
            SpriteSlots.add(moveKey);
            SpriteSlots.enableLoop(moveKey);
            if (hintKey != -1 && SpriteSlots.isActive(hintKey)) {
                SpriteSlots.remove(hintKey);
                if (key == bestExit) {
                    SpriteSlots.add((byte) 71, 0, 0);
                } else {
                    SpriteSlots.add((byte) 74, 0, 0);
                }
            }
        }
        facing = nextDir;
        previousNode = currentNode;
        currentNode = adjacency[currentNode][facing];
        // The first move after start costs 100, every later move 50; a higher cost means more
        // moves.
        if (justStarted) {
            moveCost += 100;
            justStarted = false;
        } else {
            moveCost += 50;
        }
        // Search the cheapest route from the current node to the exit node 19
        bestCost = -1;
        pathCost = 0;
        path = new int[adjacency.length];
        for (int n = 0; n < adjacency.length; n++) {
            path[n] = -1;
        }
        depth = 0;
        firstNode = -1;
        // Leaves in firstNode the first step of the cheapest route that does not start back
        // through previousNode, or -1 when the player is already at node 19 or no such route
        // exists.
        searchPath(currentNode, 19);
        int target = firstNode;
        int routeDir;
        // Finds the absolute direction that leads to firstNode, or -1.
        findDir: {
            if (target != -1) {
                for (int dir = 0; dir <= 3; dir++) {
                    if (adjacency[currentNode][dir] == target) {
                        routeDir = dir;
                        break findDir;
                    }
                }
            }
            routeDir = -1;
        }
        int targetdir = mapDirection(routeDir);
        bestExit = -1;
        // bestExit is searched only when a route direction exists; it takes the first direction,
        // in 0 to 3 order, that leads neither to the route's node nor back.
        if (targetdir != -1) {
            for (int dir = 0; dir <= 3; dir++) {
                if (adjacency[currentNode][dir] != -1 && adjacency[currentNode][dir] != target && adjacency[currentNode][dir] != previousNode) {
                    bestExit = mapDirection(dir);
                    break;
                }
            }
        }
        toggle = !toggle;
        // Hint sprites 72, 70 and 73 stand for bestExit 0, 1 and 2; with no exit, toggle resets so
        // the next move can show a hint.
        switch (bestExit) {
            case 0:
                hintKey = 72;
                break;
            case 1:
                hintKey = 70;
                break;
            case 2:
                hintKey = 73;
                break;
            default:
                hintKey = -1;
                toggle = false;
                break;
        }
        if (!toggle && hintKey != -1) {
            hintKey = -1;
        }
        boolean hasForward = false;
        boolean hasRight;
        boolean hasLeft = hasRight = hasForward;
        // Records which relative exits, other than the way back, are open; relative 3 is ignored.
        for (int dir = 0; dir <= 3; dir++) {
            if (adjacency[currentNode][dir] != previousNode && adjacency[currentNode][dir] != -1) {
                switch (mapDirection(dir)) {
                    case 0:
                        hasForward = true;
                        break;
                    case 1:
                        hasLeft = true;
                        break;
                    case 2:
                        hasRight = true;
                        break;
                    default:
                        break;
                }
            }
        }
        branchState = 0;
        if (hasForward) {
            if (hasLeft) {
                branchState = 2;
            } else if (hasRight) {
                branchState = 4;
            } else {
                branchState = 1;
            }
        } else if (hasRight) {
            if (hasLeft) {
                branchState = 5;
            } else {
                branchState = 3;
            }
        }
    }

    /**
     * Returns the cost of the edge from → to, read from weights, or 0 when either node is -1 or
     * the two are not neighbours.
     */
    private int edgeWeight(int from, int to) {
        if (from == -1 || to == -1) {
            return 0;
        }
        int edge = -1;
        for (int dir = 0; dir <= 3; dir++) {
            if (adjacency[from][dir] == to) {
                edge = dir;
                break;
            }
        }
        if (edge == -1) {
            return 0;
        }
        return weights[from][edge];
    }

    /**
     * Depth-first search over every route from current to target. It adds each edge's weight to
     * pathCost on the way down and removes it on return, so the shared state is restored for the
     * next branch.
     */
    private void searchPath(int current, int target) {
        if (target == current) {
            if (bestCost == -1 || pathCost < bestCost) {
                // A route whose first step is previousNode still sets bestDistance, but not
                // bestCost or firstNode.
                if (path[0] != previousNode) {
                    bestCost = pathCost;
                    firstNode = path[0];
                }
                bestDistance = pathCost;
            }
            return;
        }
        for (int dir = 0; dir <= 3; dir++) {
            boolean visited = false;
            // Skips nodes already on the path (path[0] to path[depth-2]; path[depth-1] is current
            // itself), so routes do not loop.
            for (int v = 0; v < depth - 1; v++) {
                if (adjacency[current][dir] == path[v]) {
                    visited = true;
                    break;
                }
            }
            // From the first step, the search may not go straight back to the start node.
            if (adjacency[current][dir] != -1 && !visited && (adjacency[current][dir] != currentNode || depth != 1)) {
                pathCost += edgeWeight(current, adjacency[current][dir]);
                path[depth] = adjacency[current][dir];
                ++depth;
                searchPath(adjacency[current][dir], target);
                --depth;
                pathCost -= edgeWeight(current, adjacency[current][dir]);
                path[depth] = -1;
            }
        }
    }

    public final void halt() {
        // Every unused 50-point step below 1000 is worth 500; a cost of 900 adds (1000-900)/50*500
        // = 1000.
        addScore((1000 - moveCost) / 50 * 500);
        super.halt();
    }

    public final void onPaint(Graphics g) {
    }

    /**
     * Stops the three sources that bindKeys listens to; setPhase calls this when the cost limit
     * ends the run.
     */
    public final void unbindKeys() {
        stopListening(0);
        stopListening(17);
        stopListening(16);
    }
}
