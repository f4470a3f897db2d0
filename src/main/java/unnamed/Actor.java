/*
 * Game object that binds a record in ActorTables.actorData to a live GameCanvas slot, an Animator
 * that supplies its drawing and hit boxes, and 8.8 fixed-point motion against the tile map. An
 * actor is bound with activate and prepared with reset, which registers it with Scheduler and runs
 * one update. Each tick it moves through moveWithCollisions, which clips the animation box against
 * tiles via computeMovement, resolveBounds and findGroundY. It is unbound with deactivate, which
 * writes its persistent state bits back to the record. Combat uses handed-over state: an
 * attacker's pushAway or tryAttackTargets flags the victim and copies hit data into its
 * statsSnapshot, which takePendingHit consumes on the victim's next update. The static scratch
 * rectangles and camera fields are shared by all actors, so their contents never outlive the call
 * that filled them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Implements ScreenTiles for its tileRows and tileColumns, which applyPhysics multiplies to turn
 * camera offsets into pixels.
 */
public class Actor implements ScreenTiles {

    /**
     * When true, tryTakeDamage still subtracts hit points but does not raise the hit-reaction
     * flag.
     */
    public boolean stopped;
    public int spriteId;
    public static Actor activeActor;
    public static Actor selectedActor;
    public Animator animation;
    /**
     * GameCanvas slot held by this actor; activate refuses while it is non-negative, and
     * tryRelease and deactivate do nothing while it is negative.
     */
    public int slotIndex;
    /**
     * Record index into ActorTables.actorOffsets; negative for spawned copies, whose attribute
     * reads go to the linkedTo record and whose attribute writes are dropped.
     */
    public int actorID;
    public int classID;
    public int variant;
    /**
     * Record index a spawned copy reads its attributes from; -1 means none, and reads then yield
     * 0.
     */
    public int linkedTo;
    /**
     * World position in 8.8 fixed point: the pixel is posX >> 8, so 256 units make one pixel.
     */
    public int posX;
    public int posY;
    public int prevX;
    public int prevY;
    /**
     * Per-tick velocity and acceleration in the same fixed-point units; movement adds velocity to
     * position, then acceleration to velocity.
     */
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int frameBase;
    public int typeIndex;
    public int animationID;
    public int actionID;
    /**
     * While positive, tryTakeDamage and applyDamage ignore hits; decrementStun counts it down to
     * zero.
     */
    public int stunTimer;
    public boolean falling;
    /**
     * Shared scratch rectangles used by every overlap test; any call that fills them overwrites
     * the previous contents.
     */
    public static short[] tmpRectA = new short[4];
    public static short[] tmpRectB = new short[4];
    /**
     * Flag word used through hasFlags, setFlags and clearFlags, which touch only the low 30 bits;
     * the bits under 0x300000ff are copied to attribute 2 of the record and survive deactivation.
     */
    public int stateBits;
    public int actionTimer;
    public boolean moving;
    /**
     * Remaining travel budgets for updateDecay, reduced each call by the absolute speed on their
     * axis.
     */
    public int frictionX;
    public int frictionY;
    public boolean effectActive;
    public int followUpAction;
    public int delayedAction;
    /**
     * delayTicks counts down before delayedAction starts and is -1 once it has started;
     * repeatTicks counts how many more times the animation must finish before updateRepeat ends
     * the effect.
     */
    public int delayTicks;
    public int repeatTicks;
    public boolean loops;
    public boolean horizontalScan;
    /**
     * Numbered stat slots: 1/2 hit points and their cap, 3/4 a second value and its cap, 5 and 6
     * set by setLevelStats, 7 and 15 the level-up counter and threshold, 19 the level, 25/26
     * current and previous action, 27 to 32 patrol settings.
     */
    public short[] stats;
    public int[] flagCounters;
    public boolean initialized;
    public int prevIndex;
    /**
     * Stage track index into ActorTables.stageData for the current stage, or -1 when the actor
     * follows no track.
     */
    public int animIndex;
    /**
     * Index of the current 9-byte keyframe record within the track.
     */
    public int frameStep;
    public byte[][] collisionDataA;
    public byte[][] collisionDataB;
    public short tagA;
    public short tagB;
    public byte[] extraData;
    public boolean landed;
    /**
     * Static camera request word read by applyPhysics: low byte vertical offset, second byte
     * horizontal offset, high bits hold modes.
     */
    public static int pendingFlags;
    /**
     * Fallback offsets used by applyPhysics when pendingFlags leaves a byte zero.
     */
    public int lastFlags;
    /**
     * Fixed camera coordinates used while a hold bit is set in pendingFlags.
     */
    public static int cameraHoldX;
    public static int cameraHoldY;
    public int cameraTargetY;
    /**
     * Displacement for the current tick, filled by computeMovement or from velocity and cleared by
     * applyVelocity.
     */
    public int stepX;
    public int stepY;
    /**
     * Working copy of box 1 in world pixels used by computeMovement.
     */
    public short[] boundsA;
    public short[] clipBounds;
    public boolean clipEnabled;
    /**
     * Movement options: 0x1000000 enables tile collision, 1 the downward ground probe, 0x20
     * freezes motion in applyVelocity.
     */
    public int moveMask;
    /**
     * One-shot extra displacement that computeMovement adds to velocity; moveWithCollisions clears
     * it after each move.
     */
    public int pendingDX;
    public int pendingDY;
    public boolean facingLeft;
    /**
     * Results of computeMovement and findGroundY: 1 probe used, 4 side hit, 8 vertical or ground
     * hit, 0x40/0x80 slope orientation, 0x100 the two-tile slope group.
     */
    public int collisionFlags;
    /**
     * Contact flags written by scanTileCollisions and reset by clearCollisionFlags before each
     * scan.
     */
    public boolean blockedTop;
    public boolean blockedLeft;
    public boolean blockedRight;
    public boolean blockedBelow;
    public boolean touchingSolid;
    public boolean hitLeftEdge;
    public boolean hitRightEdge;
    public boolean slopeLeft;
    public int slopeTargetX;
    public int slopeTargetY;
    public boolean slopeRight;
    public boolean ledgeFound;
    public int slopeDir;
    /**
     * Sets of tile ids, one bit per id (id n is bit 1 << n), used by getTileMask and snapToTile.
     */
    public static int jumpThroughMask;
    public static int floorMask;
    public static int solidMask;
    /**
     * Per-edge tables turning a tile index into the pixel just past that tile; see the static
     * initializer.
     */
    private static final short[] tileOffsetX;
    private static final short[] tileOffsetY;
    private int[] cacheA;
    private int[] cacheB;
    private short[] scratchBounds;
    /**
     * Hit data copied from an attacker by recordHitFrom and read by takePendingHit and the
     * applyReceived methods.
     */
    public int[] statsSnapshot;
    /**
     * Direction override for applyMoveStep, set from the attacker's facing on a hit; setAnimation
     * resets it to 0.
     */
    public int actionSpeed;
    public boolean actionQueued;
    /**
     * Results of handleCollision per side: 10 when that side was resolved, -1 otherwise.
     */
    public byte blockedLeftAny;
    public byte blockedTopAny;
    public byte blockedRightAny;
    public byte blockedBottomAny;
    /**
     * Sides on which handleCollision lets the target block this actor: 1 above, 2 below, 4 and 8
     * horizontal.
     */
    public int contactMask;
    public Actor target;
    public boolean autoPatrol;
    /**
     * Rows of [motion, repeat count, repeats done, step, animation] built by startPatrol.
     */
    private short[][] patrolPath;
    public int patrolLoops;
	public static final byte[] defaultFrames = { 0X2, 0x3, 0x8, 0x9, 0x7 };

    /**
     * Floating texts as String[3] entries of text, age and kind.
     */
    public Vector floatingTexts;
    public int publicAnimID;
    public Animator publicAnimator;
    public boolean hidden;
    /**
     * Record indexes that tickTimerAt spawns from, -1 once used.
     */
    public int[] timers;

    /**
     * Length of each new actor's timers array, read at construction.
     */
    public static byte maxTimers = 5;
    
    /**
     * Hit-point level at or below which isBelowThreshold(0) reports true.
     */
    public static short lowStatThreshold;
    
    public short extraA;
    
    public short extraB;
    
    public short extraC;
    
    public short extraD;
    
    public boolean targetable;
    
    public boolean boss;

    /**
     * Tick counter for countTicks; it wraps back to 0 each time the limit is reached.
     */
    private int frameTick;
    
    public Actor()
    {
        // Arrays are sized once here and reused for the actor's lifetime; timers takes its length
        // from maxTimers now, so a later change affects only actors built afterwards.
        stopped = false;
        linkedTo = -1;
        stats = new short[39];
        flagCounters = new int[23];
        frameStep = 0;
        tagB = 0;
        boundsA = new short[4];
        clipBounds = new short[4];
        cacheA = new int[4];
        cacheB = new int[4];
        scratchBounds = new short[4];
        statsSnapshot = new int[5];
        autoPatrol = true;
        patrolLoops = 0;
        floatingTexts = new Vector();
        publicAnimID = -1;
        timers = new int[maxTimers];
        targetable = false;
        frameTick = 0;   
    }
    public void reset()
    {
        // Prepares an activated actor: motion and stun are zeroed and prevX/prevY synced to the
        // position, so the first tick starts from rest.
        velX = velY = accelX = accelY = 0;
        stunTimer = 0;
        frameBase = ActorTables.frameBases[classID];
        actionTimer = 0;
        // This flag is set before setAnimation, which loads frame velocities only when the flag is
        // already present, so the starting action's velocities are applied.
        setFlags(1077936128);
        prevX = posX;
        prevY = posY;
        falling = false;
        linkedTo = -1;
        moving = false;
        effectActive = false;
        horizontalScan = false;
        actionQueued = false;
        // The Animator is built lazily and kept until clearLinks releases it; a class mapped to
        // animation -1 stays without one.
        if(animation == null && animationID != -1)
            animation = new Animator(ActorTables.animations[animationID], posX >> 8, posY >> 8);
        for(int i = 0; i < flagCounters.length; i++)
            flagCounters[i] = 0;

        // Detaches from any stage track, drops the collision partner and discards pending floating
        // texts before the animation restarts.
        animIndex = -1;
        target = null;
        floatingTexts.removeAllElements();
        setAnimation(actionID);
        // Registration and the second flag set come before initialized is raised and update runs,
        // so that update's patrol check sees the actor as initialized.
        Scheduler.register(this);
        setFlags(1074266112);
        initialized = true;
        update();
    }

    public final boolean tryRelease()
    {
        // Gives up the slot index without touching GameCanvas lists or the record; refuses while a
        // stage is running and this actor still plays a track, or while the tested flags are set.
        if(slotIndex < 0)
            return false;
        if(GameCanvas.currentStage >= 0 && animIndex >= 0)
            return false;
        if(hasFlags(-2147483392))
            return false;
        slotIndex = -1;
        return true;
    }

    public final boolean activate(int slot, int id, boolean skipCheck)
    {
        // Binds a record to a slot. Attribute 2 restores the persisted flags, 0 the class, 8 and 9
        // the pixel position (shifted to fixed point), 5 the variant, 7 the action and 3 the type
        // index. deactivate and startStage store the flag tested here, so a record they have
        // retired is refused later unless skipCheck is true. A negative id skips the table and
        // starts from a preset flag word.
        if(slotIndex >= 0)
            return false;
        actorID = id;
        if(actorID >= 0)
        {
            stateBits = getAttribute(2);
            if(!skipCheck && hasFlags(-2147483646))
                return false;
            classID = getAttribute(0);
            posX = getAttribute(8) << 8;
            posY = getAttribute(9) << 8;
            variant = getAttribute(5);
            animationID = ActorTables.animationIds[classID];
            // Debug-only diagnostic for a class whose animation slot is empty while the tested
            // flag is set.
            if(Assert.debug && hasFlags(-2147483640) && animationID > 0 && ActorTables.animations[animationID] == null)
            {
                System.out.println("you are a foolish pig");
                System.out.println((new StringBuffer()).append("m_classID>>=").append(classID).append("   Animationsi's flag is not seleceted").toString());
            }
            actionID = getAttribute(7);
            typeIndex = getAttribute(3);
        } else
        {
            stateBits = -2147483636;
        }
        slotIndex = slot;
        return true;
    }

    public final void clearLinks()
    {
        // Breaks references in both directions (this actor's target and the player's target if it
        // points here) and releases the Animator so a later reset builds a new one.
        if(target != null)
            target = null;
        if(GameCanvas.player.target == this)
            GameCanvas.player.target = null;
        if(animation != null)
        {
            animation.release();
            animation = null;
        }
    }

    public final void deactivate(boolean keepAnim)
    {
        // Retires the actor: the flag word is adjusted, horizontal speed stopped and the
        // persistent bits written to attribute 2 of the record before the slot is removed from
        // GameCanvas.
        if(slotIndex < 0)
            return;
        setFlags(-2147483520);
        clearFlags(-2147483392);
        setFlags(-2147483646);
        if(keepAnim)
            setFlags(-2147483584);
        velX = 0;
        if(actorID >= 0)
            setAttribute((short)2, stateBits & 0x300000ff);
        // The slot and its successor are captured before removal so sortHead can be moved past
        // this slot using the link as it was before.
        int slot = slotIndex;
        int next = GameCanvas.actorNext[slot];
        if(GameCanvas.deactivateActor(slotIndex) != null)
        {
            // Links are cleared only when GameCanvas reports that it removed an actor.
            clearLinks();
            if(GameCanvas.sortHead == slot)
                GameCanvas.sortHead = next;
        }
        setAttribute((short)2, stateBits & 0x300000ff);
    }

    public final void setAttribute(short attr, int value)
    {
        // Writes one short at actorOffsets[actorID] + (attr & 0xff); copies with a negative
        // actorID write nothing. The value is truncated to 16 bits, so 70000 is stored as 4464.
        if(actorID < 0)
            return;
        if(actorID >= 0)
            ActorTables.actorData[(attr & 0xff) + ActorTables.actorOffsets[actorID]] = (short)value;
    }

    public static final void setAttributeOf(int actorIndex, short attr, int value)
    {
        // Static form of setAttribute for any record index; a negative index is ignored.
        if(actorIndex < 0)
            return;
        ActorTables.actorData[(attr & 0xff) + ActorTables.actorOffsets[actorIndex]] = (short)value;
    }

    public final boolean hasFlags(int flags)
    {
        // True only when every requested bit is present. The top two bits are stripped first, so
        // constants written with the sign bit test only their low bits: -2147483647 (0x80000001)
        // checks bit 0 alone.
        int mask = flags & 0x3fffffff;
        if((stateBits & mask) == mask)
            return true;
        return false;
    }

    public final boolean hasAttribute(int index, int mask)
    {
        // Tests another record's stored flag word (attribute 2) against the mask limited to the
        // persisted bits 0x300000ff; a negative index yields false.
        if(index < 0)
            return false;
        if((ActorTables.actorData[2 + ActorTables.actorOffsets[index]] & (mask & 0x300000ff)) == (mask & 0x300000ff))
            return true;
        return false;
    }

    public final void setFacing(int dir)
    {
        // Negative dir sets the flag that getDirection reports as -1, positive clears it, and zero
        // leaves facing unchanged; the Animator's direction follows when one exists.
        if(dir < 0)
        {
            setFlags(-2147483647);
            if(animation != null)
                animation.direction = -1;
        } else
        if(dir > 0)
        {
            clearFlags(-2147483647);
            if(animation != null)
                animation.direction = 1;
        }
    }

    public final int getDirection()
    {
        if(hasFlags(-2147483647))
            return -1;
        return 1;
    }

    public final int directionSign(int dir)
    {
        // Any value other than 1, including 0, maps to -1.
        if(dir == 1)
            return 1;
        return -1;
    }

    public final void setPosition(int x, int y)
    {
        // Takes pixel coordinates and stores them in 8.8 fixed point.
        posX = x << 8;
        posY = y << 8;
    }

    public final boolean isLeftOf(Actor other)
    {
        // XOR with the direction keeps the sign of the x difference when facing 1 and inverts it
        // when facing -1, so true means other lies in the facing direction: facing 1 at x 100 with
        // other at 150 gives -50 ^ 1 < 0; facing -1 with equal x also gives true.
        if((posX - other.posX ^ getDirection()) < 0)
            return true;
        return false;
    }

    public final void setFlags(int flags)
    {
        // Like hasFlags, only the low 30 bits of the argument are applied, so the sign-bit
        // constants used throughout act on their low bits.
        stateBits |= flags & 0x3fffffff;
    }

    public final void clearFlags(int flags)
    {
        stateBits &= ~(flags & 0x3fffffff);
    }

    public final boolean hasClassFlag(int flag)
    {
        // Class-wide flags from ActorTables.classFlags, shared by every actor of the same class.
        if((ActorTables.classFlags[classID] & flag) != 0)
            return true;
        return false;
    }

    public final boolean overlapsWith(Actor other)
    {
        // Compares box 1 of both actors in world pixels through the shared scratch rectangles.
        fillBoundsWorld(1, tmpRectA);
        other.fillBoundsWorld(1, tmpRectB);
        return DrawUtil.rectsOverlap(tmpRectA, tmpRectB);
    }

    public static final short[] readBounds(int index, short bounds[])
    {
        // Copies attributes 10 to 13 of a record, the rectangle setBoundsAttributes writes, and
        // returns the same array.
        System.arraycopy(ActorTables.actorData, ActorTables.actorOffsets[index] + 10, bounds, 0, 4);
        return bounds;
    }

    public final short getAttribute(int attr)
    {
        // Spawned copies read from the record they are linked to, so they share its data without a
        // record of their own.
        if(actorID < 0)
            return getAttributeOf(attr, linkedTo);
        else
            return ActorTables.actorData[(attr & 0xff) + ActorTables.actorOffsets[actorID]];
    }

    public final short getAttributeOf(int attr, int index)
    {
        // A negative index, such as an unlinked copy, reads as 0.
        if(index < 0)
            return 0;
        else
            return ActorTables.actorData[(attr & 0xff) + ActorTables.actorOffsets[index]];
    }

    public final void fillBoundsWorld(int which, short bounds[])
    {
        // which == 1 selects animation.boxes[0..3] and any other value boxes[4..7]; the box is
        // animation-relative and is then moved by the actor's pixel position.
        int offset = which == 1 ? 0 : 4;
        System.arraycopy(animation.boxes, offset, bounds, 0, 4);
        DrawUtil.moveRect(bounds, posX >> 8, posY >> 8);
    }

    public final void fillBoundsLocal(int which, short bounds[])
    {
        // Same box selection as fillBoundsWorld but left relative to the actor's origin.
        int offset = which == 1 ? 0 : 4;
        System.arraycopy(animation.boxes, offset, bounds, 0, 4);
    }

    public final void fillBoundsRaw(int which, short bounds[])
    {
        int offset = which == 1 ? 0 : 4;
        System.arraycopy(animation.boxes, offset, bounds, 0, 4);
    }

    public final void readFrameOffsets()
    {
        // The four bytes from readActionBytes are whole-pixel velocity and acceleration converted
        // to fixed point, so a byte of 3 gives 768. When facing left the horizontal pair is
        // negated so the same bytes serve both facings.
        byte offsets[] = animation.readActionBytes();
        velX = offsets[0] << 8;
        velY = offsets[1] << 8;
        accelX = offsets[2] << 8;
        accelY = offsets[3] << 8;
        if(hasFlags(-2147483647))
        {
            velX = -velX;
            accelX = -accelX;
        }
    }

    public boolean performAction(int action)
    {
        // Switches the logical action: it is stored in attribute 3, old and new values go to
        // stats[26] and stats[25], animation flag 15 is cleared and actionTimer restarts. Only -1
        // is refused.
        if(action == -1)
            return false;
        setAttribute((short)3, action);
        prevIndex = typeIndex;
        typeIndex = action;
        animation.clearFlag(15);
        recordActionChange((short)prevIndex, (short)typeIndex);
        actionTimer = 0;
        if(action == 4)
            setFlags(1075838976);
        return true;
    }

    public final void setAnimation(int anim)
    {
        // Starts the animation at the current pixel position and facing. Frame velocities are
        // loaded only when the flag was already set before this call; the flag is then set for
        // later calls, and actionSpeed is cleared so applyMoveStep falls back to facing.
        if(anim < 0)
            return;
        actionID = anim;
        // Without an Animator only the action number is recorded and a diagnostic printed.
        if(animation == null)
            System.out.println((new StringBuffer()).append("actorID>>>").append(actorID).append(">>>>\u7684\u52A8\u753B\u6570\u636E\u4E3Anull").toString());
        else
        {
            animation.direction = getDirection();
            animation.setPosition(posX >> 8, posY >> 8);
            animation.setAction(anim);
            if(hasFlags(1077936128))
                readFrameOffsets();
            setFlags(1077936128);
            actionSpeed = 0;
        }
    }

    public final void playAnimation(int animationId, int frame, int extra)
    {
        // frame goes to animation.setFlag before the switch; extra, when not -1, replaces the
        // sequence index that setAnimation just set.
        if(animation == null)
        {
            return;
        } else
        {
            animation.setFlag(frame);
            setAnimation(animationId);        
        if(extra != -1)
            animation.sequenceIndex = extra;
        }
    }

    /**
     * Advances the Animator by one step; an actor without one does nothing.
     */
    public final void onUpdate()
    {        if(animation == null)
            return;
        else
        {
            animation.update();
            return;
        }
    }

    public final void checkActivate()
    {
        // Starts this actor's stage only in scene 4 with Scheduler idle and the player's box 1
        // overlapping the rectangle stored in this actor's record.
        if(GameCanvas.sceneId == 4 && Scheduler.movingCount == 0 && Scheduler.actingCount == 0 && canHit(GameCanvas.player))
            startStage();
    }

    public final void startStage()
    {
        // Runs only while the player has hit points. Any other running stage script is stopped and
        // deactivated first, so one script owns the stage; the flag stored here is the one
        // activate refuses on, and stageStep -1 places the track before its first keyframe.
        if(GameCanvas.player.stats[1] > 0)
        {
            if(GameCanvas.stageScript != null && GameCanvas.stageScript != this)
            {
                GameCanvas.stageScript.animIndex = -1;
                GameCanvas.stageScript.deactivate(false);
            }
            setFlags(-2147483646);
            if(actorID >= 0)
                setAttribute((short)2, stateBits & 0x300000ff);
            GameCanvas.currentStage = GameCanvas.findStageIndex(actorID);
            GameCanvas.trackedActorSlot = actorID;
            GameCanvas.stageScript = this;
            GameCanvas.stageStep = -1;
        }
    }

    public final void advanceKeyframes()
    {
        byte frames[];
        // each keyframe record is 9 bytes: time, action, x, y, flags
        int count = (frames = ActorTables.stageData[GameCanvas.currentStage][animIndex]).length / 9;
        int base;

        // Moves frameStep forward or back until the record whose time equals stageStep is found,
        // or until stageStep lies between two records or past the last one. A matching record is
        // applied only on stage frames divisible by 3.
        while(true)
        {
            base = frameStep * 9;
            byte flagsByte = frames[base + 8];
            if(GameCanvas.stageStep == DrawUtil.makeShort(frames[base + 0], frames[base + 0 + 1]))
            {
                if(GameCanvas.stageFrame % 3 == 0)
                {
                    // Flag byte bits: 2 clears and otherwise sets the flag tested with
                    // -2147483640, 1 faces left, 8 ends this track, 4 deactivates every actor on
                    // the track except the tracked one.
                    if((flagsByte & 2) == 2)
                        clearFlags(-2147483640);
                    else
                        setFlags(-2147483640);
                    if((flagsByte & 1) == 1)
                        setFlags(-2147483647);
                    else
                        clearFlags(-2147483647);
                    if((flagsByte & 8) == 8)
                    {
                        animIndex = -1;
                        return;
                    }
                    if((flagsByte & 4) == 4 && actorID != GameCanvas.trackedActorSlot)
                    {
                        animIndex = -1;
                        deactivate(false);
                        return;
                    }
                    int action = frames[base + 2] & 0xff;
                    posX = DrawUtil.makeShort(frames[base + 4], frames[base + 4 + 1]) << 8;
                    posY = DrawUtil.makeShort(frames[base + 6], frames[base + 6 + 1]) << 8;
                    // Actors of class id 2 also use the action byte as a Painter command; the
                    // action is still started as an animation afterwards.
                    if(ActorTables.classIds[classID] == 2)
                    {
                        if(action == 1)
                            Painter.setEnabled(true);
                        else
                        if(action == 2)
                            Painter.setEnabled(false);
                        else if(action == 9)
                            Painter.setMode(1);
                        else
                        if(action == 10)
                            Painter.setMode(2);
                        else
                        if(action == 11)
                            Painter.setMode(0);
                        else
                        if(action != 12 && action != 13 && animationID == 3)
                            GameCanvas.endStageTransition();
                    }
                    setAnimation(action);
                }
                break;
            }
            // Stops searching when stageStep is past the last record's time, read as unsigned 16
            // bits, or strictly between this record and the next.
            if(GameCanvas.stageStep > (DrawUtil.makeShort(frames[(frames.length - 9) + 0], frames[(frames.length - 9) + 1]) & 0xffff)
                || GameCanvas.stageStep > DrawUtil.makeShort(frames[base + 0], frames[base + 0 + 1])
                && GameCanvas.stageStep < DrawUtil.makeShort(frames[base + 0 + 9], frames[base + 0 + 10]))
                break;
            // An earlier stageStep steps back; going below the first record clears the flag and
            // keeps frameStep at 0.
            if(GameCanvas.stageStep < DrawUtil.makeShort(frames[base + 0], frames[base + 0 + 1]))
            {
                frameStep--;
                if(frameStep < 0)
                {
                    clearFlags(-2147483640);
                    frameStep = 0;
                    return;
                }
                continue;
            }
            // Advances when stageStep has reached the next record's time; equality with the
            // current record was handled above.
            if(GameCanvas.stageStep >= DrawUtil.makeShort(frames[base + 0 + 9], frames[base + 0 + 10]))
                frameStep++;
        }
        if(velX == 0 && velY == 0 && accelX == 0 && accelY == 0)
        {
            // no own motion: interpolate between this keyframe and the next
            if(frameStep < count - 1)
            {
                short startX = DrawUtil.makeShort(frames[base + 4], frames[base + 4 + 1]);
                short startY = DrawUtil.makeShort(frames[base + 6], frames[base + 6 + 1]);
                short endX = DrawUtil.makeShort(frames[(base + 4) + 9], frames[(base + 4 + 9) + 1]);
                short endY = DrawUtil.makeShort(frames[(base + 6) + 9], frames[(base + 6 + 9) + 1]);
                // Keyframe times count steps of three stage frames, so the span is in frames.
                // Records at steps 10 and 14 with x 100 and 140 give span 12; at stageFrame 36
                // progress is 6 and x = 100 + 40 * 6 / 12 = 120.
                int span = (DrawUtil.makeShort(frames[base + 0 + 9], frames[base + 0 + 10]) - DrawUtil.makeShort(frames[base + 0], frames[base + 0 + 1]))*3;
                int progress = GameCanvas.stageFrame - DrawUtil.makeShort(frames[base + 0], frames[base + 0 + 1])*3;
                posX = (startX + (((endX - startX) * progress) / span)) << 8;
                posY = (startY + (((endY - startY) * progress) / span)) << 8;
            }
            return;
        }
        // Actors with their own velocity or acceleration skip interpolation and integrate motion,
        // slowed under slow motion.
        velX += scaleSpeed(accelX);
        velY += scaleSpeed(accelY);
        posX += scaleSpeed(velX);
        posY += scaleSpeed(velY);
    }

    public final int scaleSpeed(int value)
    {
        // Integer division under slow motion, so 768 becomes 256 while values below 3 in magnitude
        // become 0.
        if(Painter.slowMotion)
            return value / 3;
        else
            return value;
    }

    public final boolean tryInteract()
    {
        // Only actors with a variant of 0 or more that have not landed trigger Scheduler, and only
        // while it is idle. The action-change record is cleared, and true comes back only if
        // landed is set when the trigger returns.
        if(variant > -1 && !landed && !Scheduler.active)
        {
            Scheduler.trigger(this);
            clearActionChange();
            if(landed)
                return true;
        }
        return false;
    }

    private void recordActionChange(short previous, short current)
    {
        // stats[25] holds the current action and stats[26] the previous one; clearActionChange
        // sets both to -1.
        stats[25] = current;
        stats[26] = previous;
    }

    private void clearActionChange()
    {
        stats[25] = -1;
        stats[26] = -1;
    }

    public final void applyPhysics()
    {
        // Keeps the high byte of pendingFlags; the low byte (vertical offset) and second byte
        // (horizontal offset) each fall back to lastFlags when pendingFlags leaves them zero.
        int flags = pendingFlags & ~0xffffff;
        int partial = flags | ((pendingFlags & 0xff) != 0 ? pendingFlags : lastFlags) & 0xff;
        flags = partial | ((pendingFlags & 0xff00) != 0 ? pendingFlags : lastFlags) & 0xff00;
        if((flags & 0x10000000) == 0 && (flags & 0x40000000) == 0)
        {
            // The vertical target is the actor's pixel y minus (low byte - 8) tile rows: a low
            // byte of 10 subtracts 2 * tileRows, and 8 targets the actor itself.
            cameraTargetY = (posY >> 8) - ((flags & 0xff) - 8) * ScreenTiles.tileRows;
        } else if((flags & 0x20000000) != 0)
            cameraTargetY = Camera.centerY;
        // The horizontal offset is (second byte - 8) tile columns, so 0x0A00 gives 2 *
        // tileColumns. It is mirrored for a left-facing actor only when the value came from
        // lastFlags.
        int tileOffset = ((flags & 0xff00) - 2048 >> 8) * ScreenTiles.tileColumns;
        if(getDirection() == -1 && (pendingFlags & 0xff00) == 0)
            tileOffset = -tileOffset;
        int cameraX = (posX >> 8) - tileOffset;
        // 0x2000000 pins x to cameraHoldX, 0x4000000 pins y to cameraHoldY and 0x8000000 pins
        // both; pinning x also clamps the actor to the camera window.
        if((flags & 0x2000000) != 0)
        {
            cameraX = cameraHoldX;
            clampToCameraX();
        } else if((flags & 0x4000000) != 0)
        {
            cameraTargetY = cameraHoldY;
        } else
        if((flags & 0x8000000) != 0)
        {
            cameraX = cameraHoldX;
            cameraTargetY = cameraHoldY;
            clampToCameraX();
        }
        // 0x40000000 keeps the camera on its current centre whatever the other bits say.
        if((flags & 0x40000000) != 0)
        {
            cameraX = Camera.centerX;
            cameraTargetY = Camera.centerY;
        }
        Camera.setCenter(cameraX, cameraTargetY);
        // The request is consumed only when no hold bit is set, so holds stay in force until
        // pendingFlags is changed elsewhere.
        if((flags & 0x2000000) == 0 && (flags & 0x4000000) == 0 && (flags & 0x8000000) == 0 && (flags & 0x10000000) == 0 && (flags & 0x40000000) == 0 && (flags & 0x20000000) == 0)
            pendingFlags = 0;
    }

    public final void clampToCameraX()
    {
        // Keeps the box within 120 pixels either side of Camera.centerX, using the box edge on the
        // facing side as the margin. With centerX 200 and boxes[0] = -10 the left limit is pixel
        // 90; an actor at or past it and not moving right is put at 90 with its speed and
        // acceleration cleared.
        short half = getDirection() == 1 ? animation.boxes[0] : animation.boxes[2];
        if(posX <= Camera.centerX - 120 + Math.abs(half) << 8 && velX <= 0)
        {
            posX = Camera.centerX - 120 + Math.abs(half) << 8;
            accelX = velX = 0;
        } else
        if(posX >= Camera.centerX + 120 - Math.abs(half) << 8 && velX >= 0)
        {
            posX = Camera.centerX + 120 - Math.abs(half) << 8;
            accelX = velX = 0;
        }
    }

    public final void clampToRect(short[] bounds)
    {
        // Same limit against bounds[0] and bounds[2], but speed is left untouched.
        short half = getDirection() == 1 ? animation.boxes[0] : animation.boxes[2];
        if(posX <= bounds[0] + Math.abs(half) << 8 && velX <= 0)
        {
            posX = bounds[0] + Math.abs(half) << 8;
        } else
        if(posX >= bounds[2] - Math.abs(half) << 8 && velX >= 0)
            posX = bounds[2] - Math.abs(half) << 8;
    }

    public void updatePhysics()
    {
        // Overridable per-tick hook; the base version only counts stun down.
        decrementStun();
    }

    public final void decrementStun()
    {
        // Counts down once per call and never goes below 0.
        if(--stunTimer <= 0)
            stunTimer = 0;
    }

    public final void setAnimationAnchored(int anim, int boxX, int boxY)
    {
        // keep the given box corner in place while switching animation
        if(boxX != -1)
            posX += animation.boxes[boxX] << 8;
        if(boxY != -1)
            posY += animation.boxes[boxY] << 8;
        setAnimation(anim);
        // With boxY 3 and boxes[3] going from 20 to 30, posY ends 10 pixels higher, so the bottom
        // edge stays where it was.
        if(boxX != -1)
            posX -= animation.boxes[boxX] << 8;
        if(boxY != -1)
            posY -= animation.boxes[boxY] << 8;
    }

    public final void resetMotion()
    {
        // Clears move options, pending displacement and collision results and removes the clip
        // rectangle.
        moveMask = pendingDX = pendingDY = collisionFlags = 0;
        setClipBounds(null);
    }

    public final void setClipBounds(short[] bounds)
    {
        // null means no clip and is stored as ±32767, so every short coordinate lies inside; a
        // given rectangle is copied into clipBounds.
        if(bounds == null)
        {
            clipBounds[0] = -32767;
            clipBounds[1] = -32767;
            clipBounds[2] = 32767;
            clipBounds[3] = 32767;
            clipEnabled = false;
        } else
        {
            System.arraycopy(bounds, 0, clipBounds, 0, 4);
            clipEnabled = true;
        }
    }

    public final void moveWithCollisions()
    {
        // With bit 0x1000000 the step is clipped against tiles by computeMovement, then box 1
        // shifted by that step is scanned so the contact flags describe the position after the
        // move. Otherwise the step is the raw scaled velocity and no tile test runs.
        if((moveMask & 0x1000000) != 0)
        {
            computeMovement();
            fillBoundsWorld(1, tmpRectA);
            if(stepX != 0)
            {
                tmpRectA[0] += scaleSpeed(stepX) >> 8;
                tmpRectA[2] += scaleSpeed(stepX) >> 8;
            }
            if(stepY != 0)
            {
                tmpRectA[1] += scaleSpeed(stepY) >> 8;
                tmpRectA[3] += scaleSpeed(stepY) >> 8;
            }
            scanTileCollisions(tmpRectA, getDirection(), 0);
        } else
        {
            collisionFlags = 0;
            stepX = scaleSpeed(velX);
            stepY = scaleSpeed(velY);
        }
        // onUpdateEmpty is an overridable hook run after the move; the pending displacement is
        // one-shot.
        applyVelocity();
        onUpdateEmpty();
        pendingDX = pendingDY = 0;
    }

    public final void applyVelocity()
    {
        // moveMask bit 0x20 freezes position and velocity for this tick; the step is cleared
        // either way so it never carries into the next tick.
        if((moveMask & 0x20) == 0)
        {
            posX += scaleSpeed(stepX);
            posY += scaleSpeed(stepY);
            velX += scaleSpeed(accelX);
            velY += scaleSpeed(accelY);
        }
        stepY = stepX = 0;
    }

    public final void applyVelocityRaw()
    {
        // Integrates velocity and acceleration directly, bypassing collision and moveMask.
        posX += scaleSpeed(velX);
        posY += scaleSpeed(velY);
        velX += scaleSpeed(accelX);
        velY += scaleSpeed(accelY);
    }

    public final void applyFall()
    {
        // Uses a 100-pixel downward velocity (25600 = 100 << 8) for one collision-resolved move,
        // which with tile collision enabled drops the actor to the first floor below, then leaves
        // velY at zero.
        velY = 25600;
        moveWithCollisions();
        velY = 0;
    }

    public final void mirrorFrame()
    {
        // Flips the frame about the actor while keeping its box in place. With boxes[0] = -10 and
        // boxes[2] = 6, posX moves by -4 pixels and the box becomes -6..10, so the world left edge
        // stays at x - 10; other box values are negated and facing, velocity and acceleration
        // reversed.
        short s1 = animation.boxes[0];
        short s2 = animation.boxes[2];

        posX += s1 + s2 << 8;
        animation.setPoseValue(0, -s2);
        animation.setPoseValue(2, -s1);

        short s3 = animation.boxes[8];
        short s4 = animation.boxes[9];
        animation.setPoseValue(8, -s3);
        animation.setPoseValue(9, -s4);

        short s5 = animation.boxes[4];
        short s6 = animation.boxes[6];
        animation.setPoseValue(4, -s5);
        animation.setPoseValue(6, -s6);
        setFacing(-getDirection());
        animation.direction = getDirection();
        velX = -velX;
        accelX = -accelX;
    }

    public final void clearCollisionFlags()
    {
        // Clears every flag scanTileCollisions can set, so each scan starts fresh.
        blockedTop = blockedLeft = blockedRight = blockedBelow = touchingSolid = hitLeftEdge = hitRightEdge = slopeLeft = ledgeFound = slopeRight = false;
    }

    public final void scanTileCollisions(short[] bounds, int dir, int unusedDir)
    {
        // Reads tile codes from tileLayer, stored row by row with mapWidth entries per row and 16
        // pixels per tile, around the rectangle and sets the contact flags. Codes are masked with
        // 0x3f or 0x7f, and a 0x7f-masked value of 10 or more counts as blocking in the side and
        // floor tests.
        clearCollisionFlags();
        // A rectangle whose bottom is outside the map's vertical range reports only blockedTop and
        // reads no tiles.
        if(bounds[3] < GameCanvas.mapView.game.pixelHeight - 1 && bounds[3] >= 1)
        {
            if(bounds[1] < 1)
                bounds[1] = 1;
            if(bounds[0] <= 1)
                if(dir > 0)
                    blockedRight = true;
                else
                    blockedLeft = true;
            if(bounds[2] >= GameCanvas.mapView.game.pixelWidth - 1)
                if(dir < 0)
                    blockedRight = true;
                else
                    blockedLeft = true;
            // tx/ty are the tiles under the edges, cx/cy the tile under the centre, the l* values
            // the tiles one pixel beyond each edge. Bounds (20,40,35,63) give tx0 1, tx1 2, cx 1,
            // cy 3 and ly1 4.
            int tx0 = bounds[0] / 16;
            int tx1 = bounds[2] / 16;
            int ty0 = bounds[1] / 16;
            int ty1 = bounds[3] / 16;
            int cx = (bounds[0] + bounds[2]) / 32;
            int cy = (bounds[1] + bounds[3]) / 32;
            int lx0 = (bounds[0] - 1) / 16;
            int lx1 = (bounds[2] + 1) / 16;
            int ly0 = (bounds[1] - 1) / 16;
            int ly1 = (bounds[3] + 1) / 16;
            int frontX;
            int backX;
            int frontEdge;
            int backEdge;
            int sideOffset;
            // dir picks which side is scanned as the front, so the same loops serve both
            // directions; sideOffset puts targets on a tile's far pixel (15) when moving right.
            if(dir > 0)
            {
                frontX = tx1;
                backX = tx0;
                frontEdge = lx1;
                backEdge = lx0;
                sideOffset = 15;
            } else
            {
                frontX = tx0;
                backX = tx1;
                frontEdge = lx0;
                backEdge = lx1;
                sideOffset = 0;
            }
            int rowTop = ty0 * GameCanvas.mapView.game.mapWidth;
            int rowBottom;
            int rowBottomBase = (rowBottom = ty1 * GameCanvas.mapView.game.mapWidth) + cx;
            byte tile;
            // Code 14 under the bottom centre ends the scan at once with only blockedTop set.
            if(((tile = GameCanvas.mapView.game.tileLayer[rowBottomBase]) & 0x3f) == 14)
            {
                blockedTop = true;
                return;
            }
            // Column just beyond the leading edge, rows ty0 to ty1: any blocking code sets
            // blockedLeft.
            int idxA = rowTop + frontEdge;
            int rowIdxA = ty0 - 1;
            do
            {
                if(rowIdxA == ty1)
                    break;
                rowIdxA++;
                byte tileA;
                if(((tileA = GameCanvas.mapView.game.tileLayer[idxA]) & 0x7f) >= 10)
                    blockedLeft = true;
                idxA += GameCanvas.mapView.game.mapWidth;
            } while(true);
            // Same column from the top row to the centre row: code 11 with a non-blocking tile
            // above sets slopeLeft and targets the top of that tile; code 16 sets the target
            // without the flag.
            int idxB = rowTop + frontEdge;
            int rowIdxB = ty0 - 1;
            do
            {
                if(rowIdxB == cy)
                    break;
                rowIdxB++;
                byte tileB;
                if(((tileB = GameCanvas.mapView.game.tileLayer[idxB]) & 0x3f) == 11)
                {
                    if((GameCanvas.mapView.game.tileLayer[idxB - GameCanvas.mapView.game.mapWidth] & 0x7f) < 10)
                    {
                        slopeLeft = true;
                        slopeTargetX = (frontX * 16 + sideOffset) << 8;
                        slopeTargetY = (rowIdxB * 16 - 1) << 8;
                    }
                } else
                if((tileB & 0x3f) == 16 && (GameCanvas.mapView.game.tileLayer[idxB - GameCanvas.mapView.game.mapWidth] & 0x7f) < 10)
                {
                    slopeTargetX = (frontX * 16 + sideOffset) << 8;
                    slopeTargetY = (rowIdxB * 16 - 1) << 8;
                }
                idxB += GameCanvas.mapView.game.mapWidth;
            } while(true);
            // Bottom row, one row lower when the bottom edge is on a tile's last pixel row, walked
            // from the front column to the back column inclusive. Code 11 sets slopeDir from the
            // next tile and code 2 sets ledgeFound with a target at the tile centre. Blocking,
            // 4-9, or (with horizontalScan) 17 codes set touchingSolid and mark which end column
            // was hit.
            int idxC = rowBottom + frontX;
            if(ly1 > ty1)
                idxC += GameCanvas.mapView.game.mapWidth;
            int stepIdx = frontX + dir;
            do
            {
                if(stepIdx == backX)
                    break;
                stepIdx -= dir;
                byte tileC;
                if(((tileC = GameCanvas.mapView.game.tileLayer[idxC]) & 0x3f) == 11)
                    slopeDir = (GameCanvas.mapView.game.tileLayer[idxC + dir] & 0x3f) < 10 ? -dir : dir;
                if((tileC & 0x3f) == 2)
                {
                    ledgeFound = true;
                    slopeTargetX = (stepIdx * 16 + 8) << 8;
                    slopeTargetY = (ty1 * 16 + 16 - 1) << 8;
                }
                if((tileC & 0x7f) >= 10 && (tileC & 0x7f) != 17 || isSlopeTile(tileC) || horizontalScan && (tileC & 0x7f) == 17)
                {
                    touchingSolid = true;
                    if(stepIdx == frontX)
                        hitLeftEdge = true;
                    if(stepIdx == backX)
                        hitRightEdge = true;
                    if((tileC & 0x3f) == 14)
                        blockedTop = true;
                }
                idxC -= dir;
            } while(true);
            // Column just beyond the trailing edge: blocking codes set blockedRight.
            int idxD = rowTop + backEdge;
            int rowIdxD = ty0 - 1;
            do
            {
                if(rowIdxD == ty1)
                    break;
                rowIdxD++;
                byte tileD;
                if(((tileD = GameCanvas.mapView.game.tileLayer[idxD]) & 0x7f) >= 10)
                    blockedRight = true;
                idxD += GameCanvas.mapView.game.mapWidth;
            } while(true);
            int rowIdxE;
            for(rowIdxE = ty0 - 1; rowIdxE != ty1; rowIdxE++);
            // Top row, one row higher when the top edge is on a tile's first pixel row, front to
            // back: a code 11 backed by a blocking neighbour sets slopeLeft with a target above
            // the box, code 2 sets slopeRight, and blocking codes other than 17 set blockedBelow.
            int idxF = rowTop + frontX;
            int idxG = rowTop + frontX;
            if(ly0 < ty0)
                idxF -= GameCanvas.mapView.game.mapWidth;
            int stepIdx2 = frontX + dir;
            do
            {
                if(stepIdx2 == backX)
                    break;
                stepIdx2 -= dir;
                byte tileF = GameCanvas.mapView.game.tileLayer[idxF];
                byte tileG = GameCanvas.mapView.game.tileLayer[idxG];
                if((tileF & 0x3f) == 11 && (GameCanvas.mapView.game.tileLayer[idxF + dir] & 0x3f) >= 10 && stepIdx2 != backX)
                {
                    slopeLeft = true;
                    slopeTargetY = (ly0 * 16 - 1) << 8;
                    slopeTargetX = (stepIdx2 * 16 + (dir <= 0 ? 16 : -1)) << 8;
                }
                if((tileG & 0x3f) == 2)
                {
                    slopeRight = true;
                    slopeTargetX = (stepIdx2 * 16 + 8) << 8;
                    slopeTargetY = ((rowIdxE + 1) * 16 - 1) << 8;
                }
                if((tileF & 0x7f) >= 10 && (tileF & 0x7f) != 17)
                    blockedBelow = true;
                idxF -= dir;
                idxG -= dir;
            } while(true);
            byte tileH;
            // slopeLeft is withdrawn when blockedBelow is set and the tile beyond the last column
            // checked is blocking.
            if(blockedBelow && slopeLeft && ((tileH = GameCanvas.mapView.game.tileLayer[idxF + dir]) & 0x7f) >= 10)
                slopeLeft = false;
        } else
        {
            blockedTop = true;
        }
    }

    private static boolean isSlopeTile(int tile)
    {
        // Codes 4 to 9 after masking with 0x3f form the slope range.
        if((tile & 0x3f) >= 4 && (tile & 0x3f) <= 9)
            return true;
        else
            return false;
    }

    public final void computeMovement()
    {
        // Computes this tick's step from velocity plus pending displacement, clipped by tiles; a
        // zero-width or zero-height box returns early and leaves the previous step untouched.
        collisionFlags = 0;
        fillBoundsWorld(1, boundsA);
        if(boundsA[0] == boundsA[2] || boundsA[1] == boundsA[3])
            return;
        int dx = velX + pendingDX;
        int dy = velY + pendingDY;
        // A vertically still actor with moveMask bit 1 probes 20 pixels (5120 = 20 << 8) down, or
        // up when facingLeft, so it is pulled onto floor within that range.
        if(velY == 0 && (moveMask & 1) != 0)
        {
            collisionFlags |= 1;
            dy = facingLeft ?  -5120: 5120;
        }
        // Only the leading edges are extended: left (0) or right (2) by dx and top (1) or bottom
        // (3) by dy, in whole pixels.
        int axisX = dx < 0 ? 0 : 2;
        int axisY = dy < 0 ? 1 : 3;
        System.arraycopy(boundsA, 0, scratchBounds, 0, 4);
        scratchBounds[axisX] += dx >> 8;
        scratchBounds[axisY] += dy >> 8;
        int flagsA = resolveBounds(boundsA, scratchBounds, axisX, axisY);
        collisionFlags |= flagsA;
        cacheA[0] = scratchBounds[0];
        cacheA[1] = scratchBounds[1];
        cacheA[2] = scratchBounds[2];
        cacheA[3] = scratchBounds[3];
        if((moveMask & 4) != 0)
            collisionFlags |= flagsA;
        cacheB[0] = boundsA[0];
        cacheB[1] = boundsA[1];
        cacheB[2] = boundsA[2];
        cacheB[3] = boundsA[3];
        cacheA[0] = scratchBounds[0];
        cacheA[1] = scratchBounds[1];
        cacheA[2] = scratchBounds[2];
        cacheA[3] = scratchBounds[3];
        // How far the leading edges could actually move after clipping.
        int deltaX = cacheA[axisX] - cacheB[axisX];
        int deltaY = cacheA[axisY] - cacheB[axisY];
        // While not rising, the point under the moved origin is tested for sloped ground; if
        // found, deltaY places the origin one pixel above the ground line and bit 8 is reported.
        if(velY >= 0)
        {
            int probeX = (posX >> 8) + deltaX;
            int probeY = (posY >> 8) + deltaY;
            int groundY;
            if((groundY = findGroundY(probeX, probeY)) >= 0)
            {
                deltaY += groundY - probeY - 1;
                collisionFlags |= 8;
            }
        }
        // An unclipped axis keeps the full fixed-point step including its fraction, while a
        // clipped one drops to whole pixels: dx = 384 (1.5 px) with deltaX 1 keeps stepX 384,
        // while a wall holding deltaX to 0 gives 0.
        if(dx >> 8 == deltaX)
            stepX = dx;
        else
            stepX = deltaX << 8;
        if(dy >> 8 == deltaY)
        {
            stepY = dy;
            return;
        }
        stepY = deltaY << 8;
    }

    public final boolean snapToTile(short[] bounds, short[] other)
    {
        // Pushes the actor sideways out of solid tiles. With bounds null, the start point comes
        // from which top corner of other is solid (centre when both or neither). Columns are then
        // walked toward other's far edge, the first solid tile moves that edge to the tile
        // boundary, and posX shifts by the same amount; true means it moved.
        int leftSolid = 0;
        int rightSolid = 0;
        short working[] = new short[4];
        System.arraycopy(other, 0, working, 0, 4);
        if(bounds == null)
        {
            bounds = new short[4];
            leftSolid = (1 << GameCanvas.mapView.game.getTile(other[0] / 16, other[1] / 16) & solidMask) != 0 ? 1 : 0;
            rightSolid = (1 << GameCanvas.mapView.game.getTile(other[2] / 16, other[1] / 16) & solidMask) != 0 ? 1 : 0;
            if(leftSolid == rightSolid)
            {
                bounds[0] = bounds[2] = (short)((other[0] + other[2]) / 2);
                bounds[1] = bounds[3] = (short)((other[1] + other[3]) / 2);
            } else
            if(leftSolid != 0)
            {
                bounds[0] = bounds[2] = other[2];
                bounds[1] = bounds[3] = other[1];
            } else
            {
                bounds[0] = bounds[2] = other[0];
                bounds[1] = bounds[3] = other[1];
            }
        }
        int startIdx = 0;
        int tx0 = bounds[0] / 16;
        int tx1 = other[2] / 16;
        int ty0 = bounds[1] / 16;
        int ty1 = other[3] / 16;
        int step = 1;
        // A solid left corner scans leftward and fixes edge 0; a solid right corner scans
        // rightward and fixes edge 2.
        if(leftSolid != 0)
        {
            step = -1;
            startIdx = 0;
            tx1 = other[0] / 16;
        }
        if(rightSolid != 0)
        {
            step = 1;
            startIdx = 2;
            tx1 = other[2] / 16;
        }
        scan:
        for(int tx = tx0; tx != tx1 + step; tx += step)
        {
            for(int ty = ty0; ty != ty1 + 1; ty++)
            {
                if((getTileMask(tx, ty, moveMask) & 4) != 0)
                {
                    other[startIdx] = (short)((tx + tileOffsetX[startIdx] << 4) + tileOffsetY[startIdx]);
                    break scan;
                }
            }

        }
        int delta;
        if((delta = other[startIdx] - working[startIdx]) != 0)
        {
            posX += delta << 8;
            return true;
        } else
        {
            return false;
        }
    }

    // Moves the leading edges of other toward the target tiles; returns 4 for a side hit and 8 for a vertical hit.
    public final int resolveBounds(short[] bounds, short[] other, int axisX, int axisY) {
        // bounds is the current box and other the box with its leading edges already moved; only
        // other[axisX] and other[axisY] are rewritten, and the result has 4 for a side stop and 8
        // for a vertical stop.
        int flags = 0;

        // Neither leading edge moved, so there is nothing to test.
        if (other[axisX] == bounds[axisX] && other[axisY] == bounds[axisY]) {
            return 0;
        }


        // An active clip caps the leading edges first and is then discarded, so setClipBounds
        // affects only the next resolution.
        if (clipEnabled) {
            if (other[axisX] < clipBounds[0] || other[axisX] > clipBounds[2]) {
                other[axisX] = clipBounds[axisX];
                flags = 4;
            }
            if (other[axisY] < clipBounds[1] || other[axisY] > clipBounds[3]) {
                other[axisY] = clipBounds[axisY];
                flags |= 8;
            }
            setClipBounds(null);
        }

        // adjust is 1 when the bottom edge leads, so the vertical scan starts one pixel below the
        // box.
        int adjust = axisY >> 1;

        short fromX = bounds[axisX];
        int fromY = bounds[axisY] + adjust;

        short backX = bounds[2 - axisX];
        short backY = bounds[4 - axisY];

        short toX = other[axisX];
        short toY = other[axisY];

        int tileFromX = fromX >> 4;
        int tileBackX = backX >> 4;
        int tileToX = toX >> 4;
        int tileFromY = fromY >> 4;
        int tileBackY = backY >> 4;
        int tileToY = toY >> 4;

        // Edge indexes 0/2 and 1/3 give directions -1/+1 on each axis.
        int dirX = axisX - 1;
        int dirY = axisY - 2;

        // If the leading vertical edge stays in its tile row, columns are scanned from the leading
        // column with wall tests on; otherwise from the trailing column, and wall tests switch on
        // once the leading column is reached.
        int xActive = (tileFromY == tileToY) ? 1 : 0;
        int tx = (xActive != 0) ? tileFromX : tileBackX;
        int endX = tileToX + dirX;
        int endY = tileToY + dirY;

        // Records a downward move for scanTileCollisions, which then treats code 17 as solid.
        horizontalScan = (dirY == 1);

        int ty;

        for (; tx != endX; tx += dirX) {
            if (xActive == 0) {
                xActive = (tx == tileFromX) ? 1 : 0;
            }
            int yActive = (xActive == 0) ? 1 : 0;
            ty = (xActive != 0) ? tileBackY : tileFromY;

            while (ty != endY) {
                if (yActive == 0) {
                    yActive = (ty == tileFromY) ? 1 : 0;
                }
                int mask = getTileMask(tx, ty, moveMask);
                // A floor tile, or a jump-through tile when moving down, stops vertical travel at
                // that tile: a floor in row 6 sets other[3] = (6 << 4) - 1 = 95, and later columns
                // stop one row past it.
                if (yActive != 0 && ((mask & 8) != 0 || (mask & 512) != 0 && dirY == 1)) {
                    flags |= 8;
                    other[axisY] = (short) ((ty + tileOffsetX[axisY] << 4) + tileOffsetY[axisY]);
                    endY = ty + dirY;
                    break;
                }

                // A solid tile ends the whole scan: moving right into column 5 sets other[2] = (5
                // << 4) - 1 = 79 and adds 4 to the result.
                if (xActive != 0 && (mask & 4) != 0) {
                    int result = flags | 4;
                    other[axisX] = (short) ((tx + tileOffsetX[axisX] << 4) + tileOffsetY[axisX]);
                    return result;
                }

                ty += dirY;
            }
        }

        return flags;
    }

    public final int getTileMask(int tx, int ty, int moveFlags)
    {
        // The tile id selects one bit, tested against the three static sets; every solidMask id is
        // also in floorMask, so a solid tile reports 12 and a floor-only tile 8.
        int bit = 1 << GameCanvas.mapView.game.getTile(tx, ty);
        int mask = 0;
        if((bit & solidMask) != 0)
            mask = 4;
        if((bit & floorMask) != 0)
            mask |= 8;
        if((bit & jumpThroughMask) != 0)
            mask |= 512;
        return mask;
    }

    // Returns the ground height under (x, y), following slope tiles, or -1 when there is none.
    public final int findGroundY(int x, int y)
    {
        // Ground ids are those in 0x13f0 (4 to 9 and 12). If (x, y) is on none, the pixel below is
        // tried; on id 7 (bit 0x80) the tile above is preferred when it is ground.
        int tx = x >> 4;
        int ty = y >> 4;
        int a = GameCanvas.mapView.game.getTile(tx, ty);
        int bit;
        int result;
        if(((bit = 1 << a) & 0x13f0) == 0)
        {
            ty = y + 1 >> 4;
            a = GameCanvas.mapView.game.getTile(tx, ty);
            if(((bit = 1 << a) & 0x13f0) == 0)
                return -1;
        } else
        if((bit & 0x80) != 0)
        {
            a = GameCanvas.mapView.game.getTile(tx, --ty);
            if(((bit = 1 << a) & 0x13f0) == 0)
            {
                ty++;
                a = GameCanvas.mapView.game.getTile(tx, ty);
                bit = 1 << a;
            }
        }
        // Ids 4-6, 8-9 and 12 are sloped, so the height inside the tile depends on x & 15; it is
        // mirrored when GameMap.lastTileFlags lacks 0x80, reported as collisionFlags 0x40,
        // otherwise 0x80.
        if((bit & 0x1370) != 0)
        {
            int sub = x & 0xf;
            if((GameMap.lastTileFlags & 0x80) == 0)
            {
                sub = 16 - sub;
                collisionFlags |= 0x40;
            } else
            {
                collisionFlags |= 0x80;
            }
            // Ids 4-6 rise 16 pixels over three tiles, 8-9 over two and 12 over one. Id 5 at x &
            // 15 = 8, unmirrored, gives ((6 - 5) * 16 + 8) / 3 = 8, so the ground is 8 pixels
            // above the tile bottom.
            if((bit & 0x70) != 0)
            {
                result = (ty + 1 << 4) - ((6 - a << 4) + sub) / 3;
            } else
            if((bit & 0x300) != 0)
            {
                result = (ty + 1 << 4) - ((9 - a << 4) + sub) / 2;
                collisionFlags |= 0x100;
            } else
            {
                result = (ty + 1 << 4) - sub;
            }
        } else
        {
            // Id 7 is flat: ground is the tile's top row.
            result = ty << 4;
        }
        return result;
    }

    public final boolean touches(Actor other)
    {
        // Tests this actor's box 2 against other's box 1; null gives false.
        if(other != null)
        {
            fillBoundsWorld(2, tmpRectA);
            other.fillBoundsWorld(1, tmpRectB);
            return DrawUtil.rectsOverlap(tmpRectA, tmpRectB);
        } else
        {
            return false;
        }
    }

    public final boolean collidesWith(Actor other)
    {
        // Box 1 against box 1, with a null guard.
        if(other != null)
        {
            fillBoundsWorld(1,tmpRectA);
            other.fillBoundsWorld(1, tmpRectB);
            return DrawUtil.rectsOverlap(tmpRectA, tmpRectB);
        } else
        {
            return false;
        }
    }

   public final void recordHitFrom(Actor other)
    {
        // Fills this actor's snapshot from an attacker's current frame: 255 defaults first, then
        // hit action, hold frames, push signed by the attacker's facing, power plus the attacker's
        // stats[5], and the attacker's facing.
        for(int i = 0; i < statsSnapshot.length; i++)
            statsSnapshot[i] = 255;

        statsSnapshot[0] = other.readValueA();
        statsSnapshot[1] = other.readValueB();
        statsSnapshot[2] = other.readValueC() * other.getDirection();
        statsSnapshot[3] = other.readValueD() + other.stats[5];
        statsSnapshot[4] = other.getDirection();
    }


  /**
   * The read methods take hit data for the current action and sequence index from the Animator.
   */
  private  int readValueA()
    {
        return animation.getHitAction(actionID, animation.sequenceIndex);
    }

    private int readValueB()
    {
        return animation.getHitFrame(actionID, animation.sequenceIndex);
    }

    private int readValueC()
    {
        return animation.getHitPush(actionID, animation.sequenceIndex);
    }

   public final int readValueD()
    {
        return animation.getHitPower(actionID, animation.sequenceIndex);
    }

    public final boolean hasMoveStep()
    {
        // True when the current frame carries a non-zero push.
        if(readValueC() != 0)
            return true;
        else
            return false;
    }

   public final void applyHitHold()
    {
        // Holds this actor's animation for the frame count of its own hit.
        animation.holdCounter = readValueB();
    }

    public final void applyMoveStep()
    {
        // A power value of 11 pushes against facing; otherwise the push follows actionSpeed, or
        // facing when that is 0. Classes with flag 8 route it through pendingDX so the next
        // collision-resolved move includes it; others move posX directly.
        if(readValueD() == 11)
        {
            if(hasClassFlag(8))
                pendingDX = (readValueC() << 8) * -getDirection();
            else
                posX += (readValueC() << 8) * -getDirection();
        } else
        {
            int dir = actionSpeed == 0 ? getDirection() : actionSpeed;
            if(hasClassFlag(8))
                pendingDX = (readValueC() << 8) * dir;
            else
                posX += (readValueC() << 8) * dir;
        }
    }

    public final void applyReceivedHold()
    {
        // Holds the animation for the frame count recorded from the attacker.
        animation.holdCounter = statsSnapshot[1];
    }

    public final void applyReceivedPush()
    {
        // Applies the recorded push, routed through pendingDX for classes with flag 8.
        if(hasClassFlag(8))
            pendingDX = statsSnapshot[2] << 8;
        else
            posX += statsSnapshot[2] << 8;
    }

    public final void takePendingHit()
    {
        // The hit flag is consumed once; an accepted hit plays the recorded reaction, adopts the
        // attacker's facing as actionSpeed, applies hold and push and raises actionQueued, while a
        // refused hit is dropped.
        if(hasFlags(1082130432))
        {
            clearFlags(1082130432);
            if(tryTakeDamage(statsSnapshot[3]))
            {
                setAnimation(statsSnapshot[0]);
                actionSpeed = statsSnapshot[4];
                applyReceivedHold();
                applyReceivedPush();
                actionQueued = true;
            }
        }
    }

    public final boolean isAtFrame()
    {
        // True on the first tick of a frame that has a sub-part, so attacks and move steps tied to
        // it fire once per frame.
        if(animation == null)
            return false;
        if(animation.hasSubPart(actionID, animation.sequenceIndex) && animation.frameTime == 0)
            return true;
        else
            return false;
    }

    /**
     * Overridable hook run after each moveWithCollisions.
     */
    public void onUpdateEmpty()
    {
    }

    public final boolean isTarget(Actor other)
    {
        // Compares through equals; no target gives false.
        if(target == null)
            return false;
        if(target.equals(other))
            return true;
        else
            return false;
    }

    public final boolean canHit(Actor other)
    {
        // Tests other's box 1 against the rectangle stored in this actor's record, not its
        // animation box.
        other.fillBoundsWorld(1, tmpRectA);
        readBounds(actorID, tmpRectB);
        return DrawUtil.rectsOverlap(tmpRectA, tmpRectB);
    }

    public final int computeHitMask(Actor other, int mask)
    {
        // Mask bits 4 and 8 request horizontal sides, 1 and 2 vertical ones, and 0x10 forces each
        // test; the result holds the bits of sides that overlap. Without 0x10 a side is tested
        // only when its velocity and position condition holds; the boxes are then extended by one
        // tick of velocity and restored because the scratch rectangles are shared.
        int result = 0;
        if((mask & 7) == 0)
            return 0;
        other.fillBoundsWorld(1, tmpRectA);
        fillBoundsWorld(1, tmpRectB);
        int extraFlag = (mask & 0x10) != 0 ? 1 : 0;
        if((mask & 4) == 4)
        {
            int hitRange;
            int ai;
            int bi;
            // Facing decides which edges are extended for bit 4; bit 8 uses the opposite pair.
            if(!hasFlags(-2147483647))
            {
                hitRange = (other.velX >= 0 && velX <= 0) || other.posX < posX ? 0 : 1;
                ai = 0;
                bi = 2;
            } else
            {
                hitRange = (other.velX <= 0 && velX >= 0) || other.posX > posX ? 0 : 1;
                ai = 2;
                bi = 0;
            }
            if(extraFlag != 0 || hitRange != 0)
            {
                if(hitRange != 0)
                {
                    tmpRectA[ai] += other.velX >> 8;
                    tmpRectB[bi] += velX >> 8;
                }
                if(DrawUtil.rectsOverlap(tmpRectA, tmpRectB))
                    result = 4;
                if(hitRange != 0)
                {
                    tmpRectA[ai] -= other.velX >> 8;
                    tmpRectB[bi] -= velX >> 8;
                }
            }
        }
        if((mask & 8) == 8)
        {
            int hitRange;
            int ai;
            int bi;
            if(!hasFlags(-2147483647))
            {
                hitRange = (other.velX <= 0 && velX >= 0) || other.posX > posX ? 0 : 1;
                ai = 2;
                bi = 0;
            } else
            {
                hitRange = (other.velX >= 0 && velX <= 0) || other.posX < posX ? 0 : 1;
                ai = 0;
                bi = 2;
            }
            if(extraFlag != 0 || hitRange != 0)
            {
                if(hitRange != 0)
                {
                    tmpRectA[ai] += other.velX >> 8;
                    tmpRectB[bi] += velX >> 8;
                }
                if(DrawUtil.rectsOverlap(tmpRectA, tmpRectB))
                    result |= 8;
                if(hitRange != 0)
                {
                    tmpRectA[ai] -= other.velX >> 8;
                    tmpRectB[bi] -= velX >> 8;
                }
            }
        }
        if((mask & 1) == 1)
        {
            // Bit 1 compares the middle of this box's height with the bottom of other's box.
            int hitRange = (other.velY <= 0 && velY >= 0) || (posY >> 8) + (animation.boxes[1] + animation.boxes[3]) / 2 < (other.posY >> 8) + other.animation.boxes[3] ? 0 : 1;
            if(extraFlag != 0 || hitRange != 0)
            {
                if(hitRange != 0)
                {
                    tmpRectA[3] += other.velY >> 8;
                    tmpRectB[1] += velY >> 8;
                }
                if(DrawUtil.rectsOverlap(tmpRectA, tmpRectB))
                    result |= 1;
                if(hitRange != 0)
                {
                    tmpRectA[3] -= other.velY >> 8;
                    tmpRectB[1] -= velY >> 8;
                }
            }
        }
        if((mask & 2) == 2)
        {
            int hitRange = (other.velY >= 0 && velY <= 0) || (posY >> 8) + (animation.boxes[3] + animation.boxes[1]) / 2 > (other.posY >> 8) + other.animation.boxes[1] ? 0 : 1;
            if(extraFlag != 0 || hitRange != 0)
            {
                if(hitRange != 0)
                {
                    tmpRectA[1] += other.velY >> 8;
                    tmpRectB[3] += velY >> 8;
                }
                if(DrawUtil.rectsOverlap(tmpRectA, tmpRectB))
                    result |= 2;
                if(hitRange != 0)
                {
                    tmpRectA[1] -= other.velY >> 8;
                    tmpRectB[3] -= velY >> 8;
                }
            }
        }
        return result;
    }

   public final boolean handleCollision(Actor other)
    {
        // Resolves contact with another actor, with contactMask choosing which sides block; every
        // side result is reset to -1 and set to 10 on the side resolved. A downward move with bit
        // 2 sets the origin onto other's box top and stops all motion; an upward move with bit 1
        // places it at other's box bottom and reverses vertical speed.
        if(other == null)
            return false;
        blockedLeftAny = -1;
        blockedRightAny = -1;
        blockedTopAny = -1;
        blockedBottomAny = -1;
        int dy = posY - other.posY >> 8;
        other.fillBoundsRaw(1, tmpRectA);
        short[] bounds = tmpRectA;
        if(velY > 0)
        {
            if((contactMask & 2) != 0)
            {
                posY = other.posY + (bounds[1] << 8);
                blockedBottomAny = 10;
                stepX = 0;
                velX = 0;
                stepY = 0;
                velY = 0;
                accelY = 0;
                return true;
            }
        } else
        if(velY < 0)
        {
            if((contactMask & 1) != 0)
            {
                posY = other.posY + (bounds[3] << 8);
                velY = stepY = -velY;
                blockedTopAny = 10;
                return true;
            }
        } else
        if(dy + animation.boxes[3] == bounds[1])
        {
            blockedBottomAny = 10;
            return true;
        } else
        if(dy + animation.boxes[1] == bounds[3])
        {
            blockedTopAny = 10;
            return true;
        }
        // Side contacts: bits 4 and 8 pick the side by facing, the actor is placed one pixel (256)
        // outside other's box, and its speed is cleared unless target has class flag 16. Any
        // non-null other returns true.
        if((contactMask & 4) != 0)
        {
            if(hasFlags(-2147483647))
                blockedLeftAny = 10;
            else
                blockedRightAny = 10;
            if(blockedLeftAny == 10)
            {
                posX = other.posX + (other.animation.boxes[2] - animation.boxes[0] << 8);
                posX +=256;
                if(target != null && !target.hasClassFlag(16))
                {
                    stepX = 0;
                    velX = 0;
                }
            } else
            if(blockedRightAny == 10)
            {
                posX = other.posX + (other.animation.boxes[0] - animation.boxes[2] << 8);
                posX -= 256;
                if(target != null && !target.hasClassFlag(16))
                {
                    stepX = 0;
                    velX = 0;
                }
            }
        } else
        if((contactMask & 8) != 0)
        {
            if(!hasFlags(-2147483647))
                blockedLeftAny = 10;
            else
                blockedRightAny = 10;
            if(blockedLeftAny == 10)
            {
                posX = other.posX + (other.animation.boxes[2] - animation.boxes[0] << 8);
                posX += 256;
                if(target != null && !target.hasClassFlag(16))
                {
                    stepX = 0;
                    velX = 0;
                }
            } else
            if(blockedRightAny == 10)
            {
                posX = other.posX + (other.animation.boxes[0] - animation.boxes[2] << 8);
                posX -= 256;
                if(target != null && !target.hasClassFlag(16))
                {
                    stepX = 0;
                    velX = 0;
                }
            }
        }
        return true;
    }

    public final void updateBlockFlags()
    {
        // Target contacts are folded into the tile flags: contact above sets blockedBelow and
        // contact below sets touchingSolid.
        if(target != null && handleCollision(target))
        {
            if(blockedTopAny == 10)
                blockedBelow = true;
            if(blockedBottomAny == 10)
                touchingSolid = true;
        }
    }

    public final Actor getActorSlot(int index)
    {
        // A record without a slot is obtained from GameCanvas.getActor, given the union of both
        // records' stored rectangles as its own, and its visibility mask recomputed from that
        // union.
        if(GameCanvas.actorSlotIndex[index] < 0)
        {
            Actor created = GameCanvas.getActor(index);
            readBounds(index, tmpRectA);
            readBounds(actorID, tmpRectB);
            DrawUtil.rectUnion(tmpRectA, tmpRectB);
            created.setBoundsAttributes(tmpRectA);
            GameCanvas.actorVisibleMask[created.actorID] = GameCanvas.computeVisibleMask(tmpRectA);
        }
        return GameCanvas.actors[GameCanvas.actorSlotIndex[index]];
    }

    public final Actor getOrCreate(int index, boolean skipCheck) {
        // Activates and resets the record when it has no slot; returns null when activation is
        // refused.
        if (GameCanvas.actorSlotIndex[index] < 0) {
            Actor created;
            created = GameCanvas.activateActor(index, skipCheck);
            if (created == null) {
                return null;
            }
            created.reset();
        }
        return GameCanvas.actors[GameCanvas.actorSlotIndex[index]];
    }

   public final void setBoundsAttributes(short[] bounds)
    {
        // Stores attributes 10 to 13, the rectangle readBounds returns; ignored for spawned
        // copies.
        setAttribute((short)10, (int)bounds[0]);
        setAttribute((short)11, (int)bounds[1]);
        setAttribute((short)12, (int)bounds[2]);
        setAttribute((short)13, (int)bounds[3]);
    }

    public boolean update()
    {
        // Base per-tick step; true lets an overriding update continue. False in scene 2, when an
        // interaction took over (outside scenes 15-19 with Scheduler idle), when the tested flag
        // is set, or when the patrol moved an uninitialized actor. Otherwise pending hits, patrol
        // and frame move steps are processed.
        if(GameCanvas.sceneId == 2)
            return false;
        if(GameCanvas.sceneId != 16 && GameCanvas.sceneId != 19 && GameCanvas.sceneId != 15 && GameCanvas.sceneId != 17
            && GameCanvas.sceneId != 18 && Scheduler.actingCount == 0 && Scheduler.movingCount == 0 && tryInteract())
            return false;
        if(hasFlags(-2147483616))
            return false;
        takePendingHit();
        if(autoPatrol)
            if(advancePatrol() && !initialized)
                return false;
        if(isAtFrame() && hasMoveStep())
            applyMoveStep();
        return true;
    }

   public final void startPatrol()
    {
        // stats[27] selects a path in ScriptedActor.paths; each row becomes [motion, repeat count,
        // 0, step 1, animation]. Without a path, stats[31] marks the patrol finished and the
        // action in stats[32] starts.
        if(stats[27] != -1 && ScriptedActor.paths != null)
        {
            short[][][] frameTable = ScriptedActor.paths;
            patrolPath = new short[frameTable[stats[27]].length][5];
            for(int i = 0; i < patrolPath.length; i++)
            {
                for(int j = 0; j < patrolPath[0].length; j++)
                {
                    patrolPath[i][0] = frameTable[stats[27]][i][0];
                    patrolPath[i][1] = frameTable[stats[27]][i][1];
                    patrolPath[i][2] = 0;
                    patrolPath[i][3] = 1;
                    patrolPath[i][4] = frameTable[stats[27]][i][2];
                }
            }
            performAction(8);
            setAnimation(patrolPath[0][4]);
            stats[31] = 0;
        } else
        {
            stats[31] = 1;
            performAction(stats[32]);
        }
    }

    public final boolean advancePatrol()
    {
        // Moves one step along ScriptedActor.motions[motion], whose entries are (dx, dy) pixel
        // pairs; the step starts at 1, so pair 0 is skipped. A position at or past a map border is
        // put 8 pixels inside it.
        if(stats[27] == -1 || ScriptedActor.paths == null || patrolPath == null)
        {
            return false;
        }
        if(stats[31] == 1)
            return false;
        short motions[][] = ScriptedActor.motions;
        short motion = patrolPath[stats[29]][0];
        short step = patrolPath[stats[29]][3];
        int x = (posX >> 8) + motions[motion][step << 1];
        int y = (posY >> 8) + motions[motion][(step << 1) + 1];
        if(x <= 0)
            x = 8;
        else
        if(x >= GameCanvas.mapView.game.pixelWidth)
            x = GameCanvas.mapView.game.pixelWidth - 8;
        if(y <= 0)
            y = 8;
        else
        if(y >= GameCanvas.mapView.game.pixelHeight)
            y = GameCanvas.mapView.game.pixelHeight - 8;
        setPosition((short)x, (short)y);
        patrolPath[stats[29]][3]++;
        // When the pairs run out the segment repeats until its count is reached, then the next
        // segment starts with its own animation.
        if(patrolPath[stats[29]][3] >= motions[patrolPath[stats[29]][0]].length / 2)
        {
            patrolPath[stats[29]][2]++;
            if(patrolPath[stats[29]][2] < patrolPath[stats[29]][1])
                patrolPath[stats[29]][3] = 1;
            else
            {
                stats[29]++;
                if(stats[29] < patrolPath.length)
                {
                    patrolPath[stats[29]][2] = 0;
                    setAnimation(patrolPath[stats[29]][4]);
                } else
                if(stats[30] == -1)
                {
                    stats[29] = 0;
                    for(int i = 0; i < patrolPath.length; i++)
                    {
                        for(int j = 0; j < patrolPath[0].length; j++)
                        {
                            patrolPath[i][2] = 0;
                            patrolPath[i][3] = 1;
                        }
                    }

                } else
                if(stats[30] > patrolLoops + 1)
                {
                    stats[29] = 0;
                    for(int i = 0; i < patrolPath.length; i++)
                    {
                        for(int j = 0; j < patrolPath[0].length; j++)
                        {
                            patrolPath[i][2] = 0;
                            patrolPath[i][3] = 1;
                        }

                    }

                    patrolLoops++;
                } else
                {
                    stats[31] = 1;
                    performAction(stats[28]);
                    return false;
                }
            }
        }
        return true;
    }

   public final void pushAway()
    {
        // Attack against the player only: it needs a non-empty box 2 and the first tick of a frame
        // with a sub-part. On contact this actor's animation holds, the player is flagged and
        // given this actor's hit data, and turned to face this actor if not already.
        fillBoundsWorld(2, tmpRectA);
        if(tmpRectA[0] == tmpRectA[2] || tmpRectA[1] == tmpRectA[3])
            return;
        if(!isAtFrame())
            return;
        if(touches(GameCanvas.player))
        {
            applyHitHold();
            GameCanvas.player.setFlags(1082130432);
            GameCanvas.player.recordHitFrom(this);
            if(!GameCanvas.player.isLeftOf(this))
                GameCanvas.player.mirrorFrame();
        }
    }

    public void render(Graphics graphics)
    {
        // Floating texts are given screen coordinates, the world pixel position minus the camera
        // offset.
        if(animation == null)
            return;
        animation.setPosition(posX >> 8, posY >> 8);
        animation.drawClipped(graphics, null);
        renderFloatingTexts(graphics, (posX >> 8) - Camera.cameraX, (posY >> 8) - Camera.cameraY);
        renderPublicAnim(graphics);
    }

    public final boolean intersectsRect(int x, int y, short[] bounds, int margin)
    {
        // x and y are fixed point and bounds is relative to them; it is compared with box 1
        // relative to this actor's origin, grown by margin on every side. A zero-width bounds
        // never intersects.
        if(bounds[0] == bounds[2])
            return false;
        fillBoundsRaw(1, tmpRectA);
        short rect[] = tmpRectA;
        int dx = x - posX >> 8;
        int dy = y - posY >> 8;
        if(dx + bounds[0] <= rect[2] + margin && dy + bounds[1] <= rect[3] + margin && dx + bounds[2] >= rect[0] - margin && dy + bounds[3] >= rect[1] - margin)
            return true;
        else
            return false;
    }

    public byte[][] getFrameData()
    {
        // Returns defaultFrames with an empty second array as the base frame data.
        return (new byte[][] {
            defaultFrames, new byte[0]
        });
    }

    public final void addFloatingText(int value, String text, byte kind)
    {
        // Entries are String[3] of text, age starting at "0" and kind, kept as strings and parsed
        // back each frame; a null text shows the number.
        if(text == null)
            text = String.valueOf(value);
        floatingTexts.addElement(new String[] {
            text, String.valueOf(0), String.valueOf(kind)
        });
    }

    public final void renderFloatingTexts(Graphics graphics, int x, int y)
    {
        // Each call ages every entry by one and raises it 2 pixels from 55 above the given point;
        // entries reaching age 20 are dropped. Texts starting with '-' use the digit sprite sheet
        // chosen by kind, others are outlined text kept inside the screen width.
        if(floatingTexts.size() == 0)
            return;
        int digitW0 = 0;
        int digitH0 = 0;
        int digitW1 = 0;
        int digitH1 = 0;
        if(GameCanvas.numberImages[0] != null)
        {
            // A digit cell is taken as one tenth of the sheet's width and height.
            digitW0 = GameCanvas.numberImages[0].getWidth() / 10;
            digitH0 = GameCanvas.numberImages[0].getHeight() / 10;
        }
        if(GameCanvas.numberImages[1] != null)
        {
            digitW1 = GameCanvas.numberImages[1].getWidth() / 10;
            digitH1 = GameCanvas.numberImages[1].getHeight() / 10;
        }
        for(int i = 0; i < floatingTexts.size(); i++)
        {
            String entry[];
            int age = Integer.parseInt((entry = (String[])floatingTexts.elementAt(i))[1]);
            int kind = Integer.parseInt(entry[2]);
            if(entry[0].startsWith("-"))
            {
                age++;
                if(kind == 0)
                {
                    int half = String.valueOf(entry[0]).length() * digitW0 >> 1;
                    DrawUtil.drawDigitSprites(graphics, GameCanvas.numberImages[0], String.valueOf(entry[0]), new int[] {
                        0, x - half, y - 55 - 2 * age - digitH0, half << 1, digitH0
                    });
                } else
                {
                    int half = String.valueOf(entry[0]).length() * digitW1 >> 1;
                    DrawUtil.drawDigitSprites(graphics, GameCanvas.numberImages[1], String.valueOf(entry[0]), new int[] {
                        0, x - half, y - 55 - 2 * age - digitH1, half << 1, 10
                    });
                }
            } else
            if(++age > 0)
            {
                if(x - Config.charWidth * entry[0].length() / 2 < 0)
                    x = Config.charWidth * entry[0].length() / 2;
                if(x + Config.charWidth * entry[0].length() / 2 > Config.screenWidth)
                    x = Config.screenWidth - Config.charWidth * entry[0].length() / 2;
                DrawUtil.drawOutlinedText(graphics, entry[0], x, y - 55 - age * 2, Graphics.BOTTOM | Graphics.HCENTER, 15979870, 0);
            }
            // Entries are removed and reinserted at the same index to store the new age; a
            // finished one is not reinserted and i steps back so the entry that slid into its
            // place is not skipped.
            floatingTexts.removeElementAt(i);
            if(age < 20)
            {
                entry[1] = String.valueOf(age);
                entry[2] = String.valueOf(kind);
                floatingTexts.insertElementAt(entry, i);
            } else
            {
                i--;
            }
        }

    }

    public final void clampHealth()
    {
        // Keeps stats[3] within 0..stats[4] and stats[1] within 0..stats[2].
        if(stats[3] < 0)
            stats[3] = 0;
        else
        if(stats[3] > stats[4])
            stats[3] = stats[4];
        if(stats[1] < 0)
            stats[1] = 0;
        else
        if(stats[1] > stats[2])
            stats[1] = stats[2];
    }

    public final void setPublicAnimID(int animID)
    {
        // Plays only when the id changes, so repeated calls with the same id do not restart it.
        if(publicAnimID != animID)
        {
            publicAnimID = animID;
            playPublicAnim(0);
        }
    }

    public final void playPublicAnim(int type)
    {
        // Types 0 to 3 pick an animation from ActorTables; 4, 5 or any other value resolve to -1
        // and only print a diagnostic. A new Animator is made only when none is playing, centred
        // on box 1 and 20 pixels above its top.
        if(publicAnimID == -1)
            return;
        short animNum = -1;
        switch(type)
        {
        case 0:
            animNum = ActorTables.publicAnim0;
            break;

        case 1:
            animNum = ActorTables.publicAnim1;
            break;

        case 2:
            animNum = ActorTables.publicAnim2;
            break;

        case 3:
            animNum = ActorTables.publicAnim3;
            break;

        case 4:
            animNum = -1;
            break;

        case 5:
            animNum = -1;
            break;
        }
        if(animNum < 0 || animNum >= ActorTables.animations.length)
        {
            System.out.println((new StringBuffer()).append(">>\u516C\u5171\u52A8\u753B\u7ED8\u5236(): Public AnimationID=").append(animNum).append(", \u8BF7\u68C0\u6D4B\u516C\u5171\u52A8\u753B\u7684\u8BBE\u7F6E\u662F\u5426\u6B63\u786E\uFF01\uFF01\uFF01\uFF01\uFF01").toString());
            return;
        }
        if(publicAnimator == null)
        {
            int x = (posX >> 8) + (animation.boxes[0] + animation.boxes[2]) / 2;
            int y = (posY >> 8) + animation.boxes[1] - 20;
            publicAnimator = new Animator(ActorTables.animations[animNum], x, y, publicAnimID);
        }
    }

    public final void renderPublicAnim(Graphics graphics)
    {
        // The overlay is dropped, and its id reset, once GameCanvas reports that it finished.
        if(publicAnimator == null)
            return;
        if(GameCanvas.updateAndDrawWidget(graphics, publicAnimator))
        {
            publicAnimator = null;
            publicAnimID = -1;
        }
    }

    public final void updateDecay()
    {
        // frictionX 1024 with velX 300 reaches 0 on the fourth call. Once both budgets are spent,
        // moving is cleared and Scheduler.movingCount decremented; while moving, the camera
        // follows its target or the player and the actor moves with collisions.
        if(velX == 0)
            frictionX = 0;
        else
            frictionX -= Math.abs(velX);
        if(frictionX <= 0)
            frictionX = 0;
        if(velY == 0)
            frictionY = 0;
        else
            frictionY -= Math.abs(velY);
        if(frictionY <= 0)
            frictionY = 0;
        if(frictionX <= 0 && frictionY <= 0)
        {
            moving = false;
            Scheduler.movingCount--;
        }
        if(!moving)
            return;
        if(Camera.target != null)
            Camera.target.applyPhysics();
        else
            GameCanvas.player.applyPhysics();
        moveWithCollisions();
    }

   public final void updateRepeat()
    {
        // Runs a timed effect: delayTicks postpones the start, delayedAction then starts once
        // (delayTicks -1 keeps it from restarting), and each time the animation raises flag 4 a
        // repeat is used and the flag cleared so it can signal again. At zero repeats the effect
        // ends, Scheduler.actingCount drops and followUpAction starts or the last frame is held.
        if(!effectActive)
            return;
        if(delayTicks > 0)
        {
            delayTicks--;
            return;
        }
        if(delayedAction > 0 && delayTicks == 0)
        {
            delayTicks = -1;
            animation.clearFlag(15);
            setAnimation(delayedAction);
        }
        onUpdate();
        if(repeatTicks > 0 && animation.hasFlag(4))
        {
            repeatTicks--;
            if(repeatTicks > 0)
                animation.clearFlag(4);
        }
        if(repeatTicks == 0)
        {
            effectActive = false;
            Scheduler.actingCount--;
            if(loops)
            {
                setAnimation(followUpAction);
            } else
            {
                int count = animation.getActionLength(actionID) - 1;
                animation.start(actionID, count, 1);
            }
        }
        if(Camera.target != null)
            Camera.target.applyPhysics();
        else
            GameCanvas.player.applyPhysics();
    }

    public final int getStateSpeed()
    {
        // Returns 1 when Painter.mode is 1, for non-zero classes in mode 2, for class 0 in mode 0,
        // or under slow motion; 3 otherwise.
        if(Painter.mode == 1)
            return 1;
        if(Painter.mode == 2)
        {
            if(classID != 0)
                return 1;
        } else
        if(Painter.mode == 0 && classID == 0)
            return 1;
        if(Painter.slowMotion)
            return 1;
        else
            return 3;
    }

    public static final Actor spawnActor(int linkId, int posX, int posY, boolean reverse)
    {
        // Creates a copy of the actor active for record linkId at posX/posY in fixed point: a slot
        // is activated with id -1, class and action are copied and the copy is reset. linkedTo is
        // set after reset, which would otherwise put it back to -1. If linkId has no active actor,
        // the new one is deactivated and null returned.
        GameCanvas.setActorClassId(linkId);
        Actor created;
        if((created = GameCanvas.activateActor(-1, true)) == null)
        {
            System.out.println("****\u521B\u5EFA\u5BF9\u8C61\u4E3Anull******");
            return null;
        }
        if(GameCanvas.actorSlotIndex[linkId] != -1)
        {
            Actor linked = GameCanvas.actors[GameCanvas.actorSlotIndex[linkId]];
            created.posX = posX;
            created.posY = posY;
            created.classID = linked.classID;
            created.actionID = linked.actionID;
            created.variant = -1;
            created.animationID = created.classID >= 0 ? ActorTables.animationIds[created.classID] : -1;
            created.setFacing(reverse ? -1 : 1);
            created.reset();
            created.linkedTo = linkId;
            if(created.actionID != -1)
                created.setAnimation(created.actionID);
            created.setFlags(-2147483640);
            created.setFlags(-2147483644);
        } else
        {
            created.deactivate(false);
            System.out.println((new StringBuffer()).append("******\u5173\u8054\u5BF9\u8C61\u7684LinkID\u4E3Anull").append(" \u6216\u8005").append(" \u672A\u88AB\u6FC0\u6D3B*******").toString());
            return null;
        }
        return created;
    }

    public boolean tryTakeDamage(int amount)
    {
        // Refused while stunned or with no hit points; otherwise the amount is subtracted through
        // applyDamage and, unless stopped, the hit flag is raised.
        if(stunTimer > 0)
            return false;
        if(stats[1] > 0)
        {
            applyDamage(-amount);
            if(!stopped)
                setFlags(1074790400);
            return true;
        } else
        {
            return false;
        }
    }

    public final boolean applyDamage(int amount)
    {
        // Negative amounts are damage: a floating number is shown in the larger kind at magnitude
        // 12 or more (-15 uses kind 1, -5 kind 0) and hit points drop. At zero or below the flag
        // is set, and classes with flag 1 whose record lacks the tested bits and whose class id is
        // 52 or 201 give the player 10 * stats[5] score.
        if(amount < 0)
        {
            if(stats[1] > 0 && stunTimer <= 0)
            {
                if(Math.abs(amount) >= 12)
                    addFloatingText(amount, null, (byte)1);
                else
                if(amount != 0)
                    addFloatingText(amount, null, (byte)0);
                stats[1] += amount;
                if(stats[1] <= 0)
                {
                    if(hasClassFlag(1) && !hasAttribute(actorID, -2147483520))
                    {
                        short typeId = getAttribute(0);
                        short kindId;
                        if((kindId = ActorTables.classIds[typeId]) == 52 || kindId == 201)
                                GameCanvas.player.score += stats[5] * 10;
                    }
                    setFlags(1074790400);
                }
                clampHitPoints();
                return true;
            } else
            {
                return false;
            }
        }
        if(amount > 0)
        {
            // Positive amounts heal and show a text label; the result is clamped to the cap.
            addFloatingText(amount, (new StringBuffer()).append("Cu\u00F4\u0323c s\u00F4\u0301ng +").append(amount).toString(), (byte)1);
            stats[1] += amount;
            clampHitPoints();
        }
        return true;
    }

    public final void clampHitPoints()
    {
        // Keeps stats[1] within 0..stats[2].
        if(stats[1] < 0)
            stats[1] = 0;
        else
        if(stats[1] > stats[2])
            stats[1] = stats[2];
    }

   public final void setLevelStats(int level)
    {
        // Level 5 gives stats[1] and stats[2] 400, stats[3] and stats[4] 140, stats[5] 15,
        // stats[6] 26, stats[15] 160 and stats[19] 5.
        stats[1] = stats[2] = computeStat(0, level);
        stats[3] = stats[4] = computeStat(1, level);
        stats[5] = computeStat(2, level);
        stats[6] = computeStat(3, level);
        stats[19] = (short)level;
        stats[15] = computeStat(4, level);
    }

    private short computeStat(int kind, int level)
    {
        // Kinds 0 to 4 map to the formulas below; any other kind yields -1.
        switch(kind)
        {
        case 0:
            return 400;

        case 1:
            return (short)(100 + (level - 1) * 10);

        case 2:
            return 15;

        case 3:
            return (short)(10 + (level - 1) * 4);

        case 4:
            return (short)(10 + level * 30);
        }
        return -1;
    }

   public final boolean tryLevelUp()
    {
        // Needs a positive counter stats[7] at or above stats[15]; the counter restarts at 0
        // without carrying the excess, the level is capped at 99, and recomputed stats refill hit
        // points.
        if(stats[7] >= stats[15] && stats[7] > 0)
        {
            stats[7] = 0;
            stats[19]++;
            if(stats[19] >= 99)
                stats[19] = 99;
            setLevelStats(stats[19]);
            return true;
        } else
        {
            return false;
        }
    }

   public final Actor findNearest(int wantedClassID, int flagMask, int maxDist, int xMode, int yMode)
    {
        // Matches by class or class flags, skips this actor's own slot, and keeps the closest by
        // approximate pixel distance under maxDist (no limit when 0 or less). xMode/yMode above 0
        // accept only candidates at greater x/y, below 0 only smaller, 0 either side.
        Actor nearest = null;
        int bestDist = maxDist > 0 ? maxDist : 0x7fffffff;
        int minX = 0;
        int maxX = 0;
        int minY = 0;
        int maxY = 0;
        if(xMode >= 0)
            maxX = 0x7fffffff;
        if(xMode <= 0)
            minX = 0x80000000;
        if(yMode >= 0)
            maxY = 0x7fffffff;
        if(yMode <= 0)
            minY = 0x80000000;
        for(int idx = GameCanvas.activeHead; idx >= 0; idx = GameCanvas.actorNext[idx])
        {
            Actor candidate;
            if((candidate = GameCanvas.actors[idx]).classID == wantedClassID || (flagMask & ActorTables.classFlags[candidate.classID]) != 0)
            {
                if(candidate.slotIndex == slotIndex)
                    continue;
                int dx = candidate.posX - posX;
                int dy = candidate.posY - posY;
                int dist;
                if(dx > minX && dx < maxX && dy > minY && dy < maxY && (dist = DrawUtil.approxMagnitude(dx >> 8, dy >> 8)) < bestDist)
                {
                    nearest = candidate;
                    bestDist = dist;
                }
            }
        }
        return nearest;
    }

   public static final Actor findNearestTarget(int maxDist, int px, int py)
    {
        // Nearest living actor with class flag 1 to the pixel point (px, py), within maxDist when
        // positive.
        Actor nearest = null;
        int bestDist = maxDist > 0 ? maxDist : 0x7fffffff;
        for(int idx = GameCanvas.activeHead; idx >= 0; idx = GameCanvas.actorNext[idx])
        {
            Actor candidate = GameCanvas.actors[idx];
            int dist;
            if((1 & ActorTables.classFlags[candidate.classID]) != 0 && candidate.stats[1] > 0 && (dist = DrawUtil.approxMagnitude(candidate.posX - (px << 8) >> 8, candidate.posY - (py << 8) >> 8)) < bestDist)
            {
                nearest = candidate;
                bestDist = dist;
            }
        }
        return nearest;
    }

    public final boolean isBelowThreshold(int kind)
    {
        // Only kind 0 is defined; every other kind yields false.
        switch(kind)
        {
        case 0:
            if(stats[1] <= lowStatThreshold)
                return true;
            break;
        }
        return false;
    }

   public final void tickTimerAt(int index)
    {
        // Fires once: when hit points fall to the threshold, the record in timers[index] is
        // spawned and the entry set to -1 so it never fires again.
        if(timers[index] < 0)
            return;
        if(isBelowThreshold(0))
        {
            spawnActor(timers[index], -1, -1, false);
            timers[index] = -1;
        }
    }

   public final boolean moveTowards(int targetX, int targetY, int speed)
    {
        // Targets and speed are fixed point. The step is capped by the remaining distance and
        // split between the axes in proportion to the pixel deltas; an axis whose share is 0 snaps
        // to the target, and one that would cross it is clamped. True once both coordinates share
        // the target's pixel, or when under a pixel away.
        int dist = DrawUtil.approxMagnitude(targetX - posX, targetY - posY);
        int step;
        if((step = Math.abs(speed)) > dist)
            step = dist;
        if(step == 0)
        {
            if(posX == targetX && posY == targetY)
                return true;
            else
                return false;
        }
        if(dist >> 8 == 0)
            return true;
        int stepXa = (step * (targetX - posX >> 8)) / (dist >> 8);
        int stepYa = (step * (targetY - posY >> 8)) / (dist >> 8);
        if(stepXa == 0)
            posX = targetX;
        if(stepYa == 0)
            posY = targetY;
        int newX = posX + stepXa;
        int newY = posY + stepYa;
        if((posX <= targetX ? 1 : 0) != (newX <= targetX ? 1 : 0))
            newX = targetX;
        if((posY <= targetY ? 1 : 0) != (newY <= targetY ? 1 : 0))
            newY = targetY;
        posX = newX;
        posY = newY;
        if(newX >> 8 == targetX >> 8 && newY >> 8 == targetY >> 8)
            return true;
        else
            return false;
    }

    public static final boolean isFreeTile(int tile)
    {
        // True for code 10 and the slope codes 4 to 9 after masking with 0x3f.
        if((tile & 0x3f) != 10 && !isSlopeTile(tile))
            return false;
        else
            return true;
    }

    public boolean countTicks(int limit)
    {
        // With limit 3 it returns false, false, true and then repeats the cycle.
        if(frameTick < 0)
            frameTick = 0;
        if(++frameTick < limit)
            return false;
        frameTick = 0;
        return true;
    }

    public void tryAttackTargets()
    {
        // Like pushAway but against every active actor with class flag 1 that is alive, not
        // stunned, targetable and touched by box 2; each hit flags this actor, holds its animation
        // and passes the victim this actor's hit data.
        fillBoundsWorld(2, tmpRectA);
        if(tmpRectA[0] == tmpRectA[2] || tmpRectA[1] == tmpRectA[3])
            return;
        if(!isAtFrame())
            return;
        for(int idx = GameCanvas.activeHead; idx != -1; idx = GameCanvas.actorNext[idx])
        {
            Actor other = GameCanvas.actors[idx];
            if((ActorTables.classFlags[other.classID] & 1) == 0 || other.stats[1] <= 0 || other.stunTimer > 0 || !other.targetable || !touches(other))
                continue;
            setFlags(1073807360);
            applyHitHold();
            other.setFlags(1082130432);
            other.recordHitFrom(this);
        }

    }

   public final void sendAttackEffect(int index, short attr)
    {
        // Skips only when box 2 collapses to a point; otherwise the effect spawns at box 2's
        // bottom-right corner in world pixels, with its id at FrameData.effectIds[power + 16] and
        // the facing flag as direction.
        fillBoundsLocal(2, tmpRectA);
        if(tmpRectA[0] == tmpRectA[2] && tmpRectA[1] == tmpRectA[3])
            return;
        int effectType = readValueD();
        GameCanvas.effectsLayer.spawnBullets(FrameData.effectIds[effectType + 16], (posX >> 8) + tmpRectA[2], (posY >> 8) + tmpRectA[3], hasFlags(-2147483647), attr);
    }

    static 
    {
        // Every solidMask id is also in floorMask, while the jump-through set is separate. The
        // offset tables put edges 0 and 1 at (t + 1) * 16 and edges 2 and 3 at t * 16 - 1, the
        // first pixel outside tile t on that side.
        jumpThroughMask = 0x20000;
        floorMask = 0x18c80;
        solidMask = 0x18c00;
        tileOffsetX = (new short[] {
            1, 1, 0, 0
        });
        tileOffsetY = (new short[] {
            0, 0, -1, -1
        });
    }
}
