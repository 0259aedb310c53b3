/*
 * Runs a catch-and-throw mini game on a per-tick update. The player moves a hand sprite inside a
 * play area using fixed-point velocities with 10 fraction bits, and picks up an item from one of
 * five animated sprites or catches a falling one. Holding fire builds a throw charge and releasing
 * it launches the item. A flying item rises, falls under a constant gravity, and is scored when it
 * lands inside the target sprite for its image. initialize must run first; bindKeys then starts
 * listening and timers and enters state 0, and unbindKeys undoes this. computeViewport does each
 * tick's movement, flight, catching and animation, while handleKey turns key, sprite and timer
 * events into state changes. A timer pause shows alternate item images until sprite event 82
 * arrives.
 */
import javax.microedition.lcdui.Graphics;

public final class MiniGameScreen extends ViewComponent {
   
    /**
     * -1 before bindKeys, 0 moving freely, 1 waiting for event 85 after touching a sprite showing
     * variant 2, 2 holding an item, 3 charging a throw.
     */
    private int state;
    /**
     * Timer started in bindKeys that posts event type 39 with argument 1; cancelled and reset to
     * -1 in unbindKeys.
     */
    private int timerId3 = -1;
    private int maxCharge;
    private int stepSize;
    private boolean movingLeft;
    private boolean movingRight;
    private boolean movingUp;
    private boolean movingDown;

    private int[] playArea;
    /**
     * Charge bar rectangle as x, y, width and height, read from Assets slot entry 81.
     */
    private int[] meterRect;
    /**
     * Id of the one hand sprite in SpriteSlots, or -1 before the first setHand.
     */
    private byte handId;
    /**
     * Hand position and size as x, y, width and height in whole pixels, while velocities are in
     * 1/1024 pixel units.
     */
    private int[] spritePos;
    /**
     * Capped at plus or minus 5120, which is 5 pixels per tick once shifted right by 10.
     */
    private int velocityX;
    private int velocityY;
    /**
     * 0 when facing left and 4 when facing right; it picks the hand sprite pair and mirrors the
     * hit box.
     */
    private int facing;
    /**
     * Item held or being charged, or -1 when the hand is empty.
     */
    public int selectedIndex = -1;
    /**
     * Slot touched while its sprite showed variant 2; it is kept until event 85 calls
     * startSelection.
     */
    private int pendingIndex = -1;
    private boolean justThrown;
    
    /**
     * Variant shown at each animation step, where -1 leaves the sprite as it is. Reaching the last
     * entry wraps frameIndex to 0 and picks a new random delay.
     */
    private static final int[] frameSequence = { 
                  1, 0, 1, 0, 1, 0, -1,
        -1, -1, -1, 2, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1,
                                  0  };
    /**
     * Delays are counted down once every two computeViewport calls, so 30 means 60 calls.
     */
    private static final int[] delayChoices   = { 30, 35, 40, 50, 60 };
    /**
     * Pickup rectangle of each animated sprite as x, y, width and height, captured at variant 0.
     */
    private int[][] rects;
    private AnimatedSprite[] sprites;
    private int[] frameIndex;
    /**
     * Per-slot delay before the animation runs. At 0 the animation advances one step each counted
     * tick, and -1 stops it.
     */
    private int[] countdown;
    private int tickCounter;
    /**
     * True once a slot's item has been taken; such slots are skipped for pickup and stay still
     * after stop.
     */
    private boolean[] isDone;
    /**
     * Packed frame numbers of the five item images, indexed by imageIndex or highlightIndex.
     */
    private static final int[] imageIds = {
        65669, 131205, 196741, 262277, 327813};
    /**
     * Frame ids used to find, in group 79, the target sprite for each item image.
     */
    private static final int[] highlightIds = {
        65670, 131206, 196742, 262278, 327814};
    /**
     * Catches needed on each level; the score text shows catches over this target.
     */
    private final int[] catchTargets = { 6, 8, 10 }; 
    /**
     * Home rectangle of each item, used by resetSlot; currentRects holds the live position.
     */
    private int[][] slotRects;
    private int[][] currentRects;
    /**
     * imageIndex picks an item's normal image, and highlightIndex picks a different one shown
     * while paused.
     */
    public int[] imageIndex;
    public int[] highlightIndex;
    /**
     * 0 at home, 1 held by the hand, 2 in flight.
     */
    private int[] slotState;
    /**
     * Vertical speed of each flying item in 1/1024 pixels per tick; positive values move down.
     */
    private int[] fallSpeed;
    /**
     * Throw strength built while charging. It only ever decreases from 0, and its negative value
     * is added to fallSpeed on the first flight tick to send the item upward.
     */
    private int[] charge;
    /**
     * Pause timer that posts event type 39 with argument 0, which leads to onHit; -1 when none is
     * scheduled.
     */
    private int timerHandle2 = -1;
    /**
     * Catches since the last pause; the second one calls onHit early.
     */
    private int hitCount;
    /**
     * 1 from onHit until event 82 resets it to 0.
     */
    public int paused;
    private int catches = 0;
    private int hudHeight;

    
    /**
     * Measures the HUD, derives the charge scale, and adds sprite group 79. It reads the play
     * area, hand size and meter rectangle, and records rectangles for the five animated sprites
     * (group positions 0 to 4) and five item sprites (positions 5 to 9). The screen is left in
     * state -1, where keys and hand movement are ignored until bindKeys.
     */
    public final void initialize() {
      
        int slot;
        // HUD height is the sum of the heights of the first two widgets in the slot holding id 12.
        hudHeight = Display.getWidget(
                            slot = SpriteSlots.findSlot((byte)12), 0).bounds.height +
                       Display.getWidget(
                            slot, 1).bounds.height;        
        
        // fixed-point square root (10 fraction bits) of 2 * height by Newton iteration
        int scaled = ((208 - hudHeight) << 1) << 10;
        // The start guess is 1.0 plus a quarter of the value, both with 10 fraction bits.
        int guess  = (1 << 10) + (scaled >> 2);
        int prevGuess;
        do {
            prevGuess = guess;
            // Each step averages the guess with scaled divided by the guess, shifted back to 10
            // fraction bits, and the loop ends once the integer part stops changing. With
            // hudHeight 8, scaled is 409600 and the guesses run 103424, 53248, 30208, 21760,
            // 20096, 20288, stopping at 20288, about 19.8.
            guess = (guess + ((scaled / guess) << 10)) / 2;
        } while ((guess >> 10) != (prevGuess >> 10));
        
        // maxCharge is a 22.10 fixed-point value; stepSize is one twelfth of it, so twelve
        // steps span the full charge range.
        maxCharge = guess;
        // With maxCharge 20288 this gives 1690.
        stepSize      = maxCharge / 12;
         
        int spriteSlot = SpriteSlots.add((byte)79);
        
        playArea = new int[4];
        Rect rect;
        rect = Display.getWidget(spriteSlot, 1).bounds;
        // The play area ends 12 pixels above the screen bottom; playArea holds that rectangle as x,
        // y, width, height.
        rect.setBottom(Display.getScreenHeight() - 12);
        playArea[0] = rect.x;
        playArea[1] = rect.y;
        playArea[2] = rect.width;
        playArea[3] = rect.height;

        
        selectedIndex = -1;
        pendingIndex  = -1;  
        spritePos = new int[4];
        // The hand starts horizontally at the centre of this view and at the top of the play area;
        // its width and height come from Assets slot entry 86.
        spritePos[0] = super.bounds.x + (super.bounds.width >> 1);
        spritePos[1] = playArea[1];
        int[] values = Assets.slotEntry(86,0,1);
        spritePos[2] = values[3];
        spritePos[3] = values[4];

        velocityX = 0;
        velocityY = 0;
        facing      = 0;       

        
        meterRect = new int[4];
        int[] frame = Assets.slotEntry(81,0,0);
        meterRect[0] = frame[1];
        meterRect[1] = frame[2];
        meterRect[2] = frame[3];
        meterRect[3] = frame[4];

        
        isDone = new boolean[5];
        sprites = new AnimatedSprite[5];
        frameIndex = new int[5];
        countdown = new int[5];
        rects = new int[5][4];
        // Each animated sprite gets a random start delay and variant 0. Its rectangle is captured
        // after that change, so pickup tests use the variant-0 size and position.
        for (int idx = 0; idx < 5; idx++) {
            isDone[idx] = false;
            sprites[idx] = Display.getSprite(spriteSlot, idx);
            countdown[idx] = delayChoices[Clock.nextInt(5)];
            tickCounter = 0;       
            sprites[idx].setFrameKeepVariant(sprites[idx].tileIndex, 0, 12);

            int itemWidth = sprites[idx].bounds.width;
            int itemHeight = sprites[idx].bounds.height;
            rects[idx][2] = itemWidth;
            rects[idx][3] = itemHeight;
            rects[idx][0] = sprites[idx].bounds.x;
            rects[idx][1] = sprites[idx].bounds.y;   
        }

        currentRects   = new int[5][4];
        slotRects     = new int[5][4];
        imageIndex     = new int[5];
        highlightIndex = new int[5];
        slotState = new int[5];
        // Each item sprite sits at group position idx+5 and shows imageIds[imageIndex[idx]]. Its
        // rectangle is stored both as home and as live position.
        for (int idx = 0; idx < 5; idx++) {
            slotState[idx] = 0;
            randomizeSlot(idx);
            AnimatedSprite item = Display.getSprite(spriteSlot, idx + 5);
            item.setFrameByIndex(imageIds[imageIndex[idx]], false);
            currentRects[idx][0] = slotRects[idx][0] = item.bounds.x;
            currentRects[idx][1] = slotRects[idx][1] = item.bounds.y;
            currentRects[idx][2] = slotRects[idx][2] = item.bounds.width;
            currentRects[idx][3] = slotRects[idx][3] = item.bounds.height;
        }
                
        fallSpeed = new int[5];
        charge  = new int[5]; 

        Display.addWidget(spriteSlot, this, true);

        // handId is -1 until setHand puts in the first hand sprite, 86.
        handId = -1; 
        justThrown = false;       
        setHand((byte)86);        
        refreshCursor();
        catches = 0;
        updateScoreText();       
        
        // State -1 makes handleKey ignore presses and computeViewport skip hand movement.
        setState(-1);

    }
   
    /**
     * Listens to event types 0, 2 and 16, schedules both timers, clears the hit and pause counters
     * and enters state 0.
     */
    public final void bindKeys(int level) {
        
        listen(0);
        listen(2);
        listen(16);
        
        startTimer();
        hitCount = 0;
        paused   = 0;  

        timerId3 = TimerSlots.scheduleWithArg(
            7000, 39, 1, true);
        TimerSlots.start(timerId3);
        setState(0);

    }
    
    /**
     * After the base halt it stops all movement and adds 25 points per second left, for example
     * 300 points with 12 seconds remaining.
     */
    public final void halt() {
        
        super.halt();
        
        movingLeft = false;
        movingRight = false;
        movingUp = false;
        movingDown = false;
               
        addScore(25 * Settings.secondsLeft);
    }
    
    /**
     * State 3 repaints the meter so the bar appears as charging starts; states -1 and 1 leave the
     * soft keys unchanged.
     */
    private void setState(int newState) {
        state = newState;
        switch (state) {
            case -1: 
                return;
            case 0:
                Display.setSoftKeys(-1, 12);
                break;
            case 1: 
                break;
            case 2: 
                Display.setSoftKeys(24, 12);
                break;
            case 3: 
                repaintMeter();
                break;
        }
    }
    
    /**
     * Type 0 presses and type 2 releases keys, type 16 carries the id of sprite 80, 82 or 85, and
     * type 39 comes from a timer. Presses are ignored in states -1, 1 and 3.
     */
    public final void handleKey(int type, int key) {

        if (type == 0 && state != -1 && 
            state != 1 && state != 3) {
            switch (key) {
                // Both fire keys act only in state 2, where the hand is stopped dead and charging
                // begins.
                case -5: 
                case -6: 
                    if (state == 2) {
                        velocityX = 0;
                        velocityY = 0;
                        movingLeft = false;
                        movingRight = false;
                        movingUp = false;
                        movingDown = false;
                        setState(3);
                        // In state 2, pressing fire begins charging; a charge already past the
                        // threshold keeps its value, otherwise charging starts from zero.
                        if (charge[selectedIndex] < maxCharge)
                            charge[selectedIndex] = 0;
                    }
                    return;
                case -1:
                    movingUp = true;
                    return;
                case -2: 
                    movingDown = true;
                    return;
                case -3: 
                    // Left and right also turn the hand, to facing 0 or 4, before moving.
                    setFacing(0);
                    movingLeft = true;
                    return;
                case -4: 
                    setFacing(4);
                    movingRight = true;
                    return;
            }
        } else if (type == 2) {
            switch (key) {
                case -5: 
                case -6: 
                    // Releasing fire in state 3 launches the held item from the current hand
                    // sprite's position with the accumulated charge.
                    if (state == 3) {
                        setState(0);
                        // The thrown item starts from widget 1 of the hand sprite's slot rather
                        // than from its own rectangle. slotState 2 hands it to the flight code in
                        // computeViewport.
                        Rect r = Display.getSprite(
                            SpriteSlots.findSlot(handId), 1).bounds;
                        currentRects[selectedIndex][0] = r.x;
                        currentRects[selectedIndex][1] = r.y;                       
                        slotState[selectedIndex]  = 2;
                        selectedIndex = -1;                        
                        // The hand returns to sprite 86 or 87 by facing, the pair used in state 0.
                        setHand(facing == 0 ? (byte)86 : (byte)87);
                        refreshCursor();
                        justThrown = true;
                    }                
                    return;
                case -1: 
                    movingUp = false;
                    return;
                case -2: 
                    movingDown = false;
                    return;
                case -3: 
                    movingLeft = false;
                    return;
                case -4: 
                    movingRight = false;
                    return;
            }
        } else if (type == 16) {
           switch (key) {
                case 80:  
                    // Sprite 80 is added on each catch and removed here when its event arrives.
                    SpriteSlots.remove((byte)80);
                    // The game halts once the catches reach the target chosen by level.
                    if (catches == catchTargets[level]) {
                        halt();                       
                    }                                    
                    return;
                case 82:  
                    // Ends the pause set by onHit: item sprites go back to their own images, the
                    // pause timer restarts and sprite 82 is removed.
                    refreshSlotImages(false);
                    startTimer();
                    paused = 0;
                    SpriteSlots.remove((byte)82);
                    return;
                case 85:  
                    // Completes the pickup that state 1 was waiting for.
                    startSelection(pendingIndex);
                    return;
            }
        } else if (type == 39) {
            // Only argument 0, posted by the pause timer, calls onHit.
            if (key == 0)  
                onHit();
            return;
        }
        
    }

    /**
     * Clears held directions. If a throw is charging, it sends type 2 with key -5, the pair
     * handleKey treats as releasing fire, so the throw still happens.
     */
    public final void resetKeys() {
        movingDown = false;
        movingUp   = false;
        movingRight  = false;
        movingLeft  = false;
        if (state == 3)
            EventBus.send(2, -5);
    }

    /**
     * Every animated sprite, except the one a pending pickup in state 1 is waiting on, jumps to
     * variant 3 with its animation stopped, so touching it picks it up at once.
     */
    public final void start() {
       
        super.start();
        
        for (int idx = 0; idx < 5; idx++) {
            if (state != 1 || idx != pendingIndex) {
                sprites[idx].setFrameKeepVariant(
                    sprites[idx].tileIndex, 3, 12);
                countdown[idx] = -1;
            }
        }        
        EventBus.post(43, Settings.secondsLeft - 10);

    }
    
    /**
     * Returns animated sprites to variant 0 and gives untaken ones a new random delay; taken ones
     * stay still.
     */
    public final void stop() {

        super.stop();
        
        for (int idx = 0; idx < 5; idx++) {
            sprites[idx].setFrameKeepVariant(sprites[idx].tileIndex, 0, 12);
            frameIndex[idx] = 0;
            if (!(isDone[idx]))
                countdown[idx] = delayChoices[Clock.nextInt(5)];
            else
                countdown[idx] = -1;
        }

    }

    /**
     * Runs one game tick. It advances flights and charging, checks catches and landings, and steps
     * sprite animations every second call. It then moves the hand and tests for pickups, and
     * always returns null.
     */
    public final Rect computeViewport() {

        
        for (int idx = 0; idx < 5; idx++) {
            if (slotState[idx] == 2) {
                if (charge[idx] != 0) {
                    // The charge is added once at launch and then cleared, so later ticks only add
                    // gravity. For example, charge -20280 gives fallSpeed -19256 after gravity,
                    // moving the item up 19 pixels on that tick.
                    fallSpeed[idx] += charge[idx];
                    charge[idx] = 0;
                }
                fallSpeed[idx] += 1024;
                // Downward speed is capped at 5120, or 5 pixels per tick, once the item is at or
                // below the top of the play area.
                if (currentRects[idx][1] >= playArea[1] &&
                    fallSpeed[idx] > 0 && fallSpeed[idx] > 5120)
                    fallSpeed[idx] = 5120;
                // Both the old and the new rectangle are repainted, so the item leaves no trail.
                repaintItem(idx);
                currentRects[idx][1] += fallSpeed[idx] >> 10;
                repaintItem(idx);
            } else { 
                if (state == 3 && slotState[idx] == 1) {
                    // During charging, charge moves by stepSize each tick for as long as its
                    // magnitude stays within maxCharge.
                    if(Clock.abs(charge[idx] - stepSize)
                        <= maxCharge) {
                        // With stepSize 1690 and maxCharge 20288, twelve ticks bring charge to
                        // -20280, and the next step is refused because 21970 would exceed the
                        // limit.
                        charge[idx] -= stepSize;
                        repaintMeter();
                    }
                }
            }             
        }
        

        
        // Only items moving downward are tested, so a rising item passes through the hand and the
        // targets.
        for (int idx = 0; idx < 5; idx++) {
            if (slotState[idx] == 2 && fallSpeed[idx] > 0) {
                // Falling past the view's bottom sends the item home with new images.
                if (currentRects[idx][1] >= bounds.getBottom()) {
                    resetSlot(idx);
                } else {
                    // In state 0 a free hand catches a falling item and holds it at once.
                    if (state == 0) {
                        int[] hitBox = computeHitBox();
                        if (ScrollingMap.intersect(
                            currentRects[idx], hitBox) != null) {
                            selectedIndex = idx;
                            slotState[idx]  = 1;
                            fallSpeed[idx] = 0;
                            charge[idx] = 0;                            
                            setState(2);
                            setHand(
                                facing == 0 ? (byte)83 : (byte)84);
                            refreshCursor();
                            continue;
                        }
                    }

                    // The target is the sprite in group 79 showing the highlight id for this
                    // item's image.
                    Rect r = 
                       Display.findSprite(SpriteSlots.findSlot(
                                              (byte)79), 
                          highlightIds[imageIndex[idx]]).bounds;
                    int[] spriteBox = { r.x, r.y, r.width, r.height };
                    // A catch needs overlap, with the item's left edge not left of the target's,
                    // its top at or above the target's top, and its right edge not past the
                    // target's right edge.
                    if (ScrollingMap.intersect(
                        currentRects[idx], spriteBox) != null &&
                            currentRects[idx][0] >= spriteBox[0] && 
                                currentRects[idx][1] <= spriteBox[1] &&
                                    currentRects[idx][0] + currentRects[idx][2] <=
                                        spriteBox[0] + spriteBox[2]) {
                        catches++;
                        updateScoreText();
                        // While not paused, the second catch since the last pause calls onHit
                        // early; while paused, hitCount does not count.
                        if (paused == 0 && ++hitCount == 2) {
                            onHit();
                        }                      
                        // Sprite 80 is shown at the target, and its later event removes it and may
                        // end the game.
                        SpriteSlots.add((byte)80);
                        SpriteSlots.setPosition((byte)80, r.x, r.y, false);
                        resetSlot(idx);
                    }
                }
            }
        }        

        
        // Animation countdowns step only on every second call.
        tickCounter++;
        if (tickCounter == 2) {
            tickCounter = 0;
            for (int idx = 0; idx < 5; idx++) {
                if (countdown[idx] != -1) {
                    if (countdown[idx] > 0)
                        countdown[idx]--;
                    if (countdown[idx] == 0) {
                        frameIndex[idx]++;
                        // After the delay, the counted ticks show variants 0, 1, 0, 1, 0, hold,
                        // show 2 at entry 10, hold, and show 0 at the last entry, 28, which then
                        // wraps.
                        if (frameSequence[frameIndex[idx]] != -1)
                            sprites[idx].setFrameKeepVariant(
                                sprites[idx].tileIndex, 
                                    frameSequence[frameIndex[idx]], 12);
                        if (frameIndex[idx] == frameSequence.length - 1) {
                            frameIndex[idx] = 0;
                            countdown[idx] = delayChoices[Clock.nextInt(5)];
                        }
                    }
                }
            }
        }
        
        

        // Hand movement and pickups are skipped in states -1 and 1. State 3 passes through, but
        // fire has already zeroed the velocities and input flags.
        if (state == -1 || state == 1) {
            return null;
        }
        
        
        int inputX = 0;
        int inputY = 0;
        // Each held direction adds 1536 in 1/1024 pixel units.
        if (movingLeft)  inputX -= 1536;
        if (movingUp)  inputY -= 1536;
        if (movingRight) inputX += 1536;
        if (movingDown)  inputY += 1536;
        
        // frictionX is the sign of velocityX and applies even while a key is held, or it is 0 once
        // a speed under 512 is zeroed. Holding right from rest gives velocityX 1536, 2560, 3584,
        // 4608 and then 5120 after the cap.
        int frictionX;
        if (velocityX != 0) {
            int speed;
            if((speed = Clock.abs(velocityX)) >= 512)
                frictionX = speed / velocityX;
            else {
                frictionX = 0;
                velocityX = 0;
            }
        } else
            frictionX = 0;
        
        // While a vertical key is held, frictionY follows the key's sign, so it only trims 512 off
        // the push, giving 1024, 2048 and so on from rest. With no key it follows velocityY like
        // frictionX.
        int frictionY;
        if (inputY != 0)
            frictionY = Clock.abs(inputY) / inputY;
        else if(velocityY != 0) {
            int speed;
            if((speed = Clock.abs(velocityY)) >= 512)
                frictionY = speed / velocityY;
            else {
                frictionY = 0;
                velocityY = 0;
            }
        } else
            frictionY = 0;
        
        // A friction sign shifted left by 9 is plus or minus 512.
        int moveX = inputX - (frictionX << 9);
        int moveY = inputY - (frictionY << 9);
        velocityX += moveX;
        velocityY += moveY;

        int speed;
        // Speeds over 5120 are clamped with the sign kept, since velocity divided by speed is plus
        // or minus 1 here.
        if ((speed = Clock.abs(velocityX)) > 5120)
            velocityX = 5120 * (velocityX / speed);
        int speedY = Clock.abs(velocityY);
        if (Clock.abs(velocityY) > 5120)
            velocityY = 5120 * (velocityY / speedY);
        
       
        // justThrown blocks pickup right after a throw until the player moves.
        if (justThrown)
            if (velocityX != 0 || velocityY != 0)
                justThrown = false;        
        // The right shift rounds toward negative infinity, so velocity 1536 moves 1 pixel while
        // -1536 moves 2.
        spritePos[0] += velocityX >> 10;
        spritePos[1] += velocityY >> 10;
        
        // The hand is kept wholly inside playArea, and touching an edge stops motion on that axis.
        if (spritePos[0] <= playArea[0]) {
            spritePos[0] = playArea[0];
            velocityX = 0;
        }
        
        if (spritePos[0] + spritePos[2] >= playArea[0] + playArea[2]) {
            spritePos[0] = playArea[0] + playArea[2] - spritePos[2];
            velocityX = 0;
        }
        
        if (spritePos[1] <= playArea[1]) {
            spritePos[1] = playArea[1];
            velocityY = 0;
        }
        
        if (spritePos[1] + spritePos[3] >= playArea[1] + playArea[3]) {
            spritePos[1] = playArea[1] + playArea[3] - spritePos[3];
            velocityY = 0;
        }
              
        // While charging, the hand sprite is not moved.
        if (state == 0 || state == 2)
            refreshCursor();

        
        // A pickup needs state 0, a stopped hand and no throw since the last movement. The first
        // untaken sprite under the hit box decides: variant 2 starts a pending pickup, variant 3
        // takes the item at once, and other variants are passed over.
        if (state == 0) {
            if (velocityX == 0 && velocityY == 0) {
                if (!justThrown) {
                    int[] hitBox = computeHitBox();
                    for (int idx = 0; idx < 5; idx++) {
                        if (!isDone[idx]) {
                            if (ScrollingMap.intersect(
                                hitBox, rects[idx]) != null) {
                                if (sprites[idx].variant == 2) {
                                    pendingIndex = idx;
                                    setState(1);
                                    // The touched sprite is hidden and its animation stopped. Its
                                    // variant is set to 0 so hand sprite 85 is placed at the
                                    // variant-0 position, and then the variant is restored.
                                    sprites[pendingIndex].setVisible(false);
                                    countdown[pendingIndex] = -1;
                                    short variant = sprites[pendingIndex].variant;
                                    sprites[pendingIndex].setFrameKeepVariant(
                                        sprites[pendingIndex].tileIndex, 0, 12);
                                    setHand((byte)85);
                                    SpriteSlots.setPosition(handId, 
                                       sprites[pendingIndex].bounds.x, 
                                            sprites[pendingIndex].bounds.y, true);                                  
                                    sprites[pendingIndex].setFrameKeepVariant(
                                        sprites[pendingIndex].tileIndex, 
                                            variant, 12);
                                    break;                                    
                                } else if (sprites[idx].variant == 3) {
                                    startSelection(idx);                                    
                                    break;
                                }
                            }
                        }
                    }
                }
            }           
        }        

        
        return null; 
    }

    private void refreshCursor() {
        SpriteSlots.setPosition(
            handId, spritePos[0], spritePos[1], true);
    }
    
    /**
     * Shows catches and the level's target separated by '/', for example 3/8 on level 1.
     */
    private void updateScoreText() {
        setData(TextUtil.concat(
            TextUtil.concat(TextUtil.toDigits(catches, 0),
                TextUtil.fromChar('/')), TextUtil.toDigits(
                    catchTargets[level], 0)));       
    }
     
    /**
     * Any scheduled pause timer is cancelled first, so only one is pending.
     */
    private void startTimer() {
        if (timerHandle2 >= 0)
            TimerSlots.cancel(timerHandle2);
        timerHandle2 = TimerSlots.scheduleWithArg(
            10000, 39, 0, false);
        TimerSlots.start(timerHandle2);
    }
    
    private void stopTimer() {
        TimerSlots.cancel(timerHandle2);
        timerHandle2 = -1;
    }
    
    /**
     * Turning shows only in states 0 and 2, using sprites 86 and 87 when free or 83 and 84 when
     * holding. In other states facing stays as it was.
     */
    private void setFacing(int newFacing) {
        if (newFacing == facing) {
            return;
        }
        if (state == 0) {
            facing = newFacing;
            setHand(
                newFacing == 0 ? (byte)86 : (byte)87);
            refreshCursor();
        } else if (state == 2) {
            facing = newFacing;
            setHand(
                newFacing == 0 ? (byte)83 : (byte)84);
            refreshCursor();
        }
    }
    
    /**
     * Only one hand sprite exists at a time: a new id replaces handId in place, or is
     * added when nothing can be replaced.
     */
    private void setHand(byte id) {      
        if (!SpriteSlots.containsId(id)) {
           // Sprite 85 goes through replaceWith or add without a position, while other ids use
           // replaceAt or add at 0, 0; callers then position the new sprite.
           if (id == 85) {
                if (id != handId &&
                    SpriteSlots.containsId(handId))
                    SpriteSlots.replaceWith(handId, id);
                else
                    SpriteSlots.add(id);
           } else {
                if (id != handId && 
                    SpriteSlots.containsId(handId))
                    SpriteSlots.replaceAt(handId, id, 0, 0);
                else
                    SpriteSlots.add(id, 0, 0);
           }
           // handId changes only when id was not already present, so asking for the current hand
           // again does nothing.
           handId = id;
        }
    }

    /**
     * Bumping the second draw by one when it matches keeps highlightIndex different from
     * imageIndex; for example, two draws of 2 give highlight 3.
     */
    private void randomizeSlot(int idx) {
        imageIndex[idx]  = Clock.nextInt(5);
        int choice;
        if((choice = Clock.nextInt(4)) == imageIndex[idx]) {
            choice++;
        }
        highlightIndex[idx] = choice;
    }

    /**
     * The hit box is a quarter of the hand's width wide and half its height tall, starting a
     * quarter in from the left and top. A hand at x 40 with width 32 gives box x 48 with width 8.
     */
    private final int[] computeHitBox() {
        int[] box = {
            spritePos[0] + (spritePos[2] >> 2),
                spritePos[1] + (spritePos[3] >> 2),
                    (spritePos[2] >> 2),
                        spritePos[3] >> 1 };
        // mirror the box horizontally when facing right
        if (facing == 4) {
            // Facing right, x 48 becomes 2*40 - 48 + 32 - 8 = 56, so the box ends 8 pixels before
            // the hand's right edge.
            box[0] = (2 * spritePos[0] - box[0]) + 
                    spritePos[2] - box[2];
        }
        return box;
    }
    
    /**
     * Takes an item into the hand: the slot is marked taken and held, its item sprite at group
     * position index+5 is hidden, and its animated sprite is shown at variant 3 while the screen
     * is active, or at 0 otherwise.
     */
    private void startSelection(int index) {
        selectedIndex = index;
        setState(2);
        isDone[index] = true;
        slotState[index]  = 1;
        pendingIndex  = -1;
        if (active)
            sprites[index].setFrameKeepVariant(
                sprites[index].tileIndex, 3, 12);
        else
            sprites[index].setFrameKeepVariant(
                sprites[index].tileIndex, 0, 12);
        sprites[index].setVisible(true);
        Display.getSprite(SpriteSlots.findSlot(
            (byte)79), index + 5).setVisible(false);
        setHand(
            facing == 0 ? (byte)83 : (byte)84);
        refreshCursor();
    }
      
    /**
     * Does nothing while paused. Otherwise it stops the pause timer, shows sprite 82 and switches
     * every item sprite to its highlight image until event 82 arrives.
     */
    private void onHit() {
        if (paused == 0) {
            hitCount = 0;
            stopTimer();  
            SpriteSlots.add((byte)82);
            paused = 1;
            refreshSlotImages(true);
        }
    }
    
    private void refreshSlotImages(boolean useHighlight) {
        for (int idx = 0; idx < 5; idx++) {           
            AnimatedSprite sprite = Display.getSprite(SpriteSlots.findSlot(
                (byte)79), idx + 5);
            int imageId;
            if (useHighlight)
                imageId = highlightIndex[idx];
            else
                imageId = imageIndex[idx];
            // setVariant keeps the sprite's palette index and aligns the new frame with anchor 3.
            sprite.setVariant(sprite.tileIndex, imageId);
        }
    }
    
    /**
     * Sends a flown item home: the slot becomes available for pickup again with a new delay and
     * new images, speeds are cleared, the live position returns to slotRects and its item sprite
     * is shown again.
     */
    private void resetSlot(int idx) {
         isDone[idx] = false;
         frameIndex[idx] = 0;
         countdown[idx] = delayChoices[Clock.nextInt(5)];
         randomizeSlot(idx);
         fallSpeed[idx] = 0;
         charge[idx] = 0;
         slotState[idx] = 0;
         currentRects[idx][0] = slotRects[idx][0];
         currentRects[idx][1] = slotRects[idx][1];
    
         Display.getSprite(SpriteSlots.findSlot((byte)79), idx + 5).setVisible(true);
    }

    /**
     * Draws each flying item at its live rectangle, then the charge meter while in state 3.
     */
    public final void onPaint(Graphics graphics) {

        for (int idx = 0; idx < 5; idx++) {
            if (slotState[idx] == 2) {
                int imageSlot;
                // While paused, an item whose bottom is below the play area's top is drawn with
                // its highlight image.
                if (paused == 1 && currentRects[idx][1] + currentRects[idx][3] > playArea[1])
                    imageSlot = highlightIndex[idx];
                else
                    imageSlot = imageIndex[idx];
               Assets.drawSprite(graphics,
                    imageIds[imageSlot],
                        currentRects[idx][0], currentRects[idx][1]);
            }
        }


        if (state == 3) {
            graphics.setColor(0x00FF0000);
            // charge is negative, so barHeight is positive; a charge of -maxCharge fills the
            // whole bar.
            int barHeight = -(meterRect[3] * charge[selectedIndex]) / maxCharge;
            // With a meter height of 40, charge -10140 and maxCharge 20288, barHeight is 19 after
            // integer division, drawn up from the bottom edge.
            graphics.fillRect(meterRect[0], meterRect[1] + meterRect[3] - barHeight, meterRect[2], barHeight);
            graphics.setColor(0x00000000);
            graphics.drawRect(meterRect[0], meterRect[1], meterRect[2], meterRect[3]);
        }
    }
    
    private void repaintItem(int idx) {
        repaintRegion(new Rect(
            currentRects[idx][0], 
                currentRects[idx][1],
                    currentRects[idx][2], 
                        currentRects[idx][3]));
    }
    /**
     * One extra pixel in width and height covers the outline from drawRect, which reaches x +
     * width and y + height.
     */
    private void repaintMeter() {
        repaintRegion(new Rect(meterRect[0], 
            meterRect[1], meterRect[2] + 1, meterRect[3] + 1));
    }
   
    /**
     * Undoes bindKeys: clears movement, cancels both timers and stops listening to the three event
     * types.
     */
    public final void unbindKeys() {
        
        movingRight = false;
        movingLeft = false;
        movingUp = false;
        movingDown = false;

        stopTimer();
        TimerSlots.cancel(timerId3);
        timerId3 = -1;

        stopListening(0);
        stopListening(2);
        stopListening(16);
            
    }
  
}
