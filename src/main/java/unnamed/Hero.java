/*
 * Runs the player character: each tick update() lets the base actor advance, checkDeath turns
 * pending hit flags into a death or hurt reaction, and updateState dispatches on typeIndex to a
 * per-state handler. Each handler reads Input, tries its transitions in priority order through the
 * try* helpers, and changes state with setState or performAction plus setAnimation before movement
 * and collision run. Static fields (ammo, weaponMode, the combo tables and aim offsets) are shared
 * by every Hero instance. The per-tick contact flags clampActive, vineActive and ledgeHit must be
 * set before updateState runs, because it clears them at its end. A weapon swap or pickup stores
 * the hero's identity in savedState, and restoreState puts it back.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor implements Actions {
    /**
     * Four counters set up in the static block. Slot 1 is spent by shots while animationID is 11,
     * and slot 2 while it is 10. Slot 3 counts items that trySwitchWeapon spends to copy stats[2]
     * into stats[1].
     */
    public static int[] ammo;
    public short health = 0;
    public int score = 0;
    /**
     * Picks the walk animation in setState case 1: value 1 uses actionTable[1][1], value 3 uses
     * [1][2], and any other value uses [1][0]. Pressing mask 1 sets it to 1; moving or crouching
     * sets it to 0.
     */
    public static int weaponMode;
    private boolean turningLeft = false;
    private boolean turningRight = false;
    /**
     * Maps GameCanvas.selectedWeapon to the animationID used for that weapon. trySwitchWeapon
     * reduces the index mod 3, so it reads only the first three entries.
     */
    private static int[] weaponOrder;
    /**
     * Drawn on top of the hero by drawEffect, which releases it and sets it back to null once it
     * reports flag 4.
     */
    private static Animator effectAnimator;
    /**
     * Latch so updateAttack starts the screen shake only on the first tick of a heavy attack. It
     * is rearmed when that attack's animation ends.
     */
    private boolean canShake;
    /**
     * Aim offset in 8.8 fixed point, changed only by updateControl in steps of 256 and held within
     * about ±2304.
     */
    private static int aimYaw;
    public static int aimPitch;
    /**
     * Ticks left for the next combo key. resetCombo and playCombo set it to 12, and advanceCombo
     * sets it to -1 after a match so no further matching happens.
     */
    public int comboTimer;
    /**
     * For each combo, the key mask expected at each step, indexed by comboStep. Every entry is
     * 0x4000, the same mask as the attack key used in tryGrapple.
     */
    public static final int[][] comboKeys;
    /**
     * For each combo, the animation id played at each step. Combo 0 plays 35 and then 36, the two
     * ids that updateAttack treats as heavy attacks.
     */
    public static final int[][] comboSequences;
    public static final int comboCount;
    /**
     * Bit i set means combo i can still match. A value of -1 sets every bit.
     */
    public static int pendingCombo;
    public static byte comboStep;
    /**
     * The combo matched by advanceCombo and waiting for playCombo, or -1 when nothing is waiting.
     */
    public static int comboIndex;
    /**
     * Holds actorID, actionID, animationID and stats[1] from before the first swap. It is filled
     * only while null, so chained swaps still restore the original form. reset() clears it.
     */
    public int[] savedState;
    /**
     * Bar-hang data read by clampToBounds and updateBarHang. clampY is the fixed hang height, and
     * clampMinX..clampMaxX bound the hero's box, all in 8.8 world units.
     */
    public boolean clampActive;
    public int clampY;
    public int clampMinX;
    public int clampMaxX;
    /**
     * Hook-hang data read by tryHookGrab and updateHookHang. ledgeTop and ledgeBottom are pixel
     * rows compared with posY >> 8, and ledgeX is an 8.8 world x.
     */
    public boolean ledgeHit;
    public int ledgeTop;
    public int ledgeBottom;
    public int ledgeX;
    public int ledgeDir;
    /**
     * Rope-length limit. Once swingPos reaches it while climbing down, updateVine drops the hero
     * off the rope.
     */
    public int swingLimit;
    public boolean swingEnabled;
    /**
     * Rope length in pixels from the anchor. updateVine shifts it by 8 to get the radius used for
     * the swing position.
     */
    public int swingPos;
    public int pendulumVel;
    public int pendulumStep;
    public int anchorX;
    public int anchorY;
    /**
     * Swing angle, kept by updatePendulum within 0..128. 64 is the rest position initVine uses,
     * directly below the anchor.
     */
    public int pendulumAngle;
    public boolean vineActive;
    public int tickCounter;
    /**
     * True while the rope is still. The next left or right push starts a swing from it.
     */
    public boolean pendulumIdle;
    /**
     * Push latches. Each push clears one, and updatePendulum sets both again at a reversal or
     * stop, so each swing accepts only one push per direction.
     */
    public boolean canSwingLeft;
    public boolean canSwingRight;
    public boolean swingingLeft;
    public boolean swingReversed;
    public int pendulumMaxVel;
    public int pendulumAccel;
    /**
     * Rows are picked by stats[34], which resetStats sets to 0. Columns 0 and 1 are the shot
     * animations checked by updateTarget, and column 4 is the crouch shot checked by updateCrouch.
     */
    private static short[][] stateAnimTable;

    /**
     * Pendulum tuning defaults: each tick updatePendulum adds pendulumAccel (2) to the swing
     * speed, up to a cap of 15 angle units per tick.
     */
    public Hero() {
        canShake = true;
        savedState = null;
        pendulumStep = 2;
        pendulumIdle = true;
        pendulumMaxVel = 15;
        pendulumAccel = 2;
    }

    public final void reset()
    {
        super.reset();
        // Sets bit 0 and bit 24 of moveMask. performAction changes bit 0 as the state changes,
        // initVine clears bit 24 and leaving the rope sets it again.
        moveMask |= 0x1000001;
        // Applies falling before the idle state is entered, so the hero starts from a settled
        // vertical state.
        applyFall();
        setState(0, -1, true);
        savedState = null;
        // Seeds the grenade counter stats[37] from the player's health value. tryThrowGrenade
        // spends one per throw and refuses to throw at zero.
        GameCanvas.player.stats[37] = GameCanvas.player.health;
        setLevelStats(GameCanvas.reservedValue);
    }

    public final void resetStats()
    {
        // Zeroes every stat first, so setLevelStats and the explicit assignments below are the
        // only non-zero values afterwards.
        for(int i = 0; i < stats.length; i++)
            stats[i] = 0;

        setLevelStats(1);
        stats[33] = 1;
        stats[34] = 0; //index for self-state anim table
        health = 10;
        stats[37] = 10;
    }

    public final void updatePhysics()
    {
        super.updatePhysics();
        onUpdateTargets();
    }

    private void startAnimation(int action, int setFlags, int clearFlags)
    {
        if(setFlags != -1)
            animation.setFlag(setFlags);
        if(clearFlags != -1)
            animation.clearFlag(clearFlags);
        setAnimation(action);
    }

    // A level change hands the hero's facing over as a state word.
    public final int decodeState(int state)
    {
        // Negative words map to -1 and all others to 1. For example -5 gives -1 and 0 gives 1;
        // applyState then passes that to setFacing.
        return state < 0 ? -1 : 1;
    }

    public final void applyState(int direction)
    {
        setFacing(direction);
    }

    public final void leaveCutscene()
    {
        // Clears the animation index and all motion, so the hero does not keep drifting with
        // velocity left over from the cutscene.
        animIndex = -1;
        velX = velY = accelX = accelY = 0;
    }

    public final boolean performAction(int typeIndex) {
        super.performAction(typeIndex);
        // Bit 0 of moveMask (mask -2 is ~1) is set only for idle, walk and run while no target is
        // held. Every other state, and any state with a target, clears it.
        if(typeIndex == 1 || typeIndex == 0 || typeIndex == 2) {
            if(target == null)
                moveMask |= 1;
            else
                moveMask &= -2;
        } else
        {
            moveMask &= -2;
        }
        // Resets lastFlags to the same fixed value on every state change.
        lastFlags = 1548;

        switch(typeIndex) {
		case 26: //'\032'
			// Entering the rope state places the hero on the rope and seeds the pendulum through
			// initVine.
			initVine();
			break;

        default:
            break;
        }
        return true;
    }

    public final boolean setState(int typeIndex, int animId, boolean applyAnim)
    {
        // Records the new state before anything else, so the switch below and later handlers see
        // the new typeIndex. falling is cleared for every state, and callers that enter a falling
        // state set it again afterwards.
        performAction(typeIndex);
        falling = false;
        if(animId != -1)
        {
            animation.setFlag(animId);
        }
        // When applyAnim is false, only the state changes and the current animation keeps playing.
        // tryJump from a run and tryThrowGrenade from the air or a crouch use this and set the
        // animation themselves.
        if(applyAnim) {
            switch(typeIndex) {
            case 0: // '\0'
                setAnimation(actionTable[0][0]);
                break;
            case 1: // '\001'
                if(weaponMode == 1)
                    setAnimation(actionTable[1][1]);
                else
                if(weaponMode == 3)
                    setAnimation(actionTable[1][2]);
                else
                    setAnimation(actionTable[1][0]);
                break;
            case 2: // '\002'
                setAnimation(actionTable[2][0]);
                break;
            case 5: // '\005'
                setAnimation(actionTable[5][0]);
                break;
            case 6: // '\006'
                setAnimation(actionTable[6][1]);
                break;
            case 9: // '\t'
                // When crouching out of the state-22 animation, the crouch animation [9][7] is
                // played through playAnimation instead of the normal crouch entry.
                if(actionID == actionTable[22][0])
                {
					playAnimation(actionTable[9][7], 1, 1);
					break;
                }
                setAnimation(actionTable[9][2]);
                break;
            case 10: // '\n'
                // A landing that follows actionTable[6][4] uses the alternative landing animation
                // [10][1]. Both landing animations start with animator flag 8 set.
                if(actionID == actionTable[6][4])
                    startAnimation(actionTable[10][1], 8, -1);
                else
                    startAnimation(actionTable[10][0], 8, -1);
                break;
            case 11: // '\013'
                setAnimation(actionTable[11][0]);
                break;
            case 12: // '\f'
                setAnimation(actionTable[12][0]);
                break;
            case 13: // '\r'
                setAnimation(actionTable[13][0]);
                break;
            case 14: // '\016'
                setAnimation(actionTable[14][0]);
                break;
            case 18: // '\022'
                setAnimation(actionTable[18][0]);
                break;
            case 22: // '\026'
                setAnimation(actionTable[22][0]);
                break;
            case 24: // '\030'
                animation.setFlag(10);
                setAnimation(actionTable[24][1]);
                break;
            default:
                break;
            case 28: // '\034'
                setAnimation(actionTable[28][0]);
                break;
            case 29: // '\035'
                // A new Animator is built from ActorTables.animations[animationID] at the hero's
                // pixel position. Weapon swaps, pickups and restoreState assign animationID before
                // calling setState(29), which changes the hero's appearance.
                animation = new Animator(ActorTables.animations[animationID], posX >> 8, posY >> 8);
                setAnimation(actionTable[29][0]);
                break;
            }
            return true;
        } else
        {
            return true;
        }
    }

    public final int getFaceMask(boolean forward)
    {
        // Returns the key mask that points the way the hero faces (forward true) or the opposite
        // way. For example, facing flags clear and forward true give 8, while facing flags set and
        // forward true give 4.
        if(forward ^ hasFlags(0x80000001))
            return 8;
        else
            return 4;
    }

    public final int getSpriteFlag(boolean forward)
    {
        if(forward != hasFlags(0x80000001))
            return 0x80;
        else
            return 128;
    }

    public final boolean tryTakeDamage(int damage)
    {
        if(super.tryTakeDamage(damage))
        {
            // A hit accepted by the base class starts a 12-tick stun. render hides the sprite on
            // odd stunTimer values during that time.
            stunTimer = 12;
            return true;
        } else
        {
            return false;
        }
    }

    private void updateState() {
        // Combo input is sampled every tick before any state handler runs, so a state entered this
        // tick can call playCombo on the same press.
        advanceCombo();
        switch(typeIndex)
        {
        case 0:
            updateIdle();
            tryPickup();
            break;

        case 1:
            updateWalk();
            tryPickup();
            break;

        case 2:
            updateRun();
            // fireWeapon returns early while the frame's box 2 has zero size. Calling it every
            // tick therefore spawns shots only on frames that define a firing box.
            fireWeapon(0);
            tryPickup();
            break;

        case 3:
            updateAttack();
            if(actionID != 35 && actionID != 36)
            {
                fireWeapon(0);
            }
            tryPickup();
            break;

        case 4:
            updateDeath();
            break;

        case 5:
            updateHurt();
            fireWeapon(0);
            break;

        case 6:
            updateAirborne();
            fireWeapon(0);
            tryPickup();
            break;

        case 9:
            updateCrouch();
            fireWeapon(0);
            tryPickup();
            break;

        case 10:
            updateWait();
            fireWeapon(0);
            tryPickup();
            break;

        case 11:
            updateControl();
            break;

        case 12:
            updateRest();
            fireWeapon(0);
            tryPickup();
            break;

        case 13:
            updateKick();
            tryPickup();
            break;

        case 14:
            updateLedgeHang();
            fireWeapon(0);
            break;

        case 15:
            updateClimbUp();
            fireWeapon(0);
            break;

        case 16:
            updateWallSlide();
            fireWeapon(0);
            break;

        case 18:
            updateBarHang();
            fireWeapon(0);
            break;

        case 19:
            updatePush();
            break;

        case 22:
            updateTarget();
            break;

        case 23:
            updatePortal();
            fireWeapon(0);
            break;

        case 24:
            updateLadder();
            fireWeapon(0);
            break;

        case 25:
            updateHookHang();
            fireWeapon(0);
            break;

        case 26:
            updateVine();
            fireWeapon(0);
            break;

        case 28:
            updateGrenadeThrow();
            fireWeapon(0);
            break;

        case 29:
            updateWeaponChange();
            break;

        default:
            break;
        }
        // These contact flags describe only the current tick. Clearing them after dispatch means a
        // bar, rope or hook touch reported on an earlier tick cannot trigger a grab later.
        clampActive = false;
        vineActive = false;
        ledgeHit = false;
    }
    
    private void updateDeath()
    {
        // Acts only once the death animation has finished (flag 4). If attribute 0x4012 is 1, the
        // hero goes back to its saved form instead of ending the game. Otherwise the game-over
        // scene 23 is set and pending input is dropped.
        if(actionID == actionTable[4][0] && animation.hasFlag(4))
        {
            short t = getAttribute(0x4012);
            if(t == 1)
                restoreState();
            else {
                GameCanvas.markGameOver(true);
				GameCanvas.setScene(23);
				Input.reset();
            }
        }
    }

    private boolean tryMoveInput()
    {
        // If neither forward mask is held or pressed, the hero stays in place. Holding mask 1
        // switches to the [0][2] animation with weaponMode 1, and releasing it returns to the base
        // idle animation. Forward input clears weaponMode and enters walk state 1.
        if(!Input.isHeld(getFaceMask(true)) && !Input.isPressed(getFaceMask(true)))
        {
            if(Input.isHeld(1))
            {
                if(actionID != actionTable[0][2])
                {
                    weaponMode = 1;
                    setAnimation(actionTable[0][2]);
                }
            } else
            if(actionID == actionTable[0][2])
                setAnimation(actionTable[0][0]);
            return false;
        } else
        {
            weaponMode = 0;
            setState(1, -1, true);
            return true;
        }
    }

    private boolean tryRun()
    {
        // A repeated forward press (as reported by Input.isRepeated) enters run state 2.
        // updateIdle tries this only after the [0][1] animation ends.
        if(Input.isRepeated(getFaceMask(true)))
        {
            setState(2, -1, true);
            return true;
        } else
        {
            return false;
        }
    }

    private boolean tryTurn()
    {
        if(Input.isHeld(getFaceMask(false)) || Input.isPressed(getFaceMask(false)))
        {
            // A press away from the current facing flips the sprite in place and uses up the tick.
            mirrorFrame();
            return true;
        } else
        {
            return false;
        }
    }

    private boolean tryJump()
    {
        // Only idle allows all three jumps. Mask 1 is a straight jump with velX 0. Masks 64 and 32
        // give a sideways jump at ±1792 (7 pixels in 8.8) and set a turning flag, which makes
        // updateFlightCheck force that speed on every falling tick.
        if(typeIndex == 0)
        {
            if(Input.isPressed(1) || Input.isHeld(1))
            {
                weaponMode = 1;
                setState(6, -1, true);
                velX = 0;
                return true;
            }
            if(Input.isPressed(64) || Input.isHeld(64))
            {
                setState(6, -1, true);
                velX = 1792;
                turningRight = true;
                return true;
            }
            if(Input.isPressed(32) || Input.isHeld(32))
            {
                setState(6, -1, true);
                velX = -1792;
                turningLeft = true;
                return true;
            }
        } else
        if(typeIndex == 1)
        {
            if(Input.isPressed(1) || Input.isHeld(1))
            {
                weaponMode = 1;
                setState(6, -1, true);
                velX = 0;
                return true;
            }
        } else
        if(typeIndex == 2 && (Input.isPressed(getSpriteFlag(true)) || Input.isHeld(getSpriteFlag(true))))
        {
            // From a run, the airborne state is entered without changing animation, so the run
            // animation carries into the jump.
            setState(6, -1, false);
            return true;
        }
        return false;
    }

    private boolean tryCrouch()
    {
        if(Input.isPressed(2) || Input.isHeld(2))
        {
            weaponMode = 0;
            setState(9, -1, true);
            return true;
        } else
        {
            return false;
        }
    }

    private boolean trySwitchWeapon()
    {
        // Attribute 0x4012 equal to 1 blocks all switching. updateDeath and tryPickup use the same
        // attribute to choose restoring over game over and to refill stats[1].
        if(GameCanvas.player.getAttribute(0x4012) == 1)
            return false;
        if(Input.isPressed(256))
        {
            // The index moves on before the checks below. For example, pressing at weapon 2 wraps
            // to 0, and if that weapon is unusable, the next press tries 1.
            GameCanvas.selectedWeapon++;
            GameCanvas.selectedWeapon %= 3;
            if(animationID == weaponOrder[GameCanvas.selectedWeapon])
                return false;
            if(ammo[GameCanvas.selectedWeapon] <= 0)
                return false;
            if(savedState == null)
            {
                savedState = new int[4];
                savedState[0] = actorID;
                savedState[1] = actionID;
                savedState[2] = animationID;
                savedState[3] = stats[1];
            }
            // actionID and animationID must be set before setState(29), because that state builds
            // the new Animator from animationID.
            actionID = 4;
            animationID = weaponOrder[GameCanvas.selectedWeapon];
            setState(29, -1, true);
            return true;
        }
        if(Input.isPressed(512))
        {
            // Spends one ammo[3] item to copy stats[2] into stats[1]. The press is refused when no
            // item is left or when the two stats are already equal, so no item is wasted.
            if(ammo[3] == 0)
                return false;
            if(stats[1] == stats[2])
                return false;
            stats[1] = stats[2];
            ammo[3]--;
            return true;
        } else
        {
            return false;
        }
    }

    private boolean tryFall()
    {
        // Losing ground contact puts the hero into the airborne state with the falling animation
        // [6][10]. Because this runs first in most handlers, ground actions cannot start in
        // mid-air.
        if(!touchingSolid)
        {
            falling = true;
            performAction(6);
            setAnimation(actionTable[6][10]);
            return true;
        }
        // Converts 8.8 positions to 16-pixel tile coordinates, sampling one pixel below the feet.
        // For example, posX 0x2800 is pixel 40, which gives tile column 2.
        int i = (posX >> 8) / 16;
        int j = ((posY >> 8) + 1) / 16;
        // drop through a tile of type 17 when pressing down
        if(typeIndex == 9 && GameCanvas.mapView.game.getTile(i, j) == 17 && Input.isPressed(2))
        {
            // Moves the hero down 4096, exactly one 16-pixel tile, and turns off horizontal
            // scanning, so collision does not put the hero back on top of the tile.
            horizontalScan = false;
            posY += 4096;
            falling = true;
            performAction(6);
            setAnimation(actionTable[6][10]);
            return true;
        } else
        {
            return false;
        }
    }

    private void drawEffect(Graphics g)
    {
        if(effectAnimator != null)
        {
            // The effect follows the hero's pixel position and advances one step per drawn frame,
            // so it stops animating while the hero blinks out during a stun.
            effectAnimator.setPosition(posX >> 8, posY >> 8);
            effectAnimator.drawClipped(g, null);
            effectAnimator.update();
            if(effectAnimator.hasFlag(4))
            {
                effectAnimator.release();
                effectAnimator = null;
            }
        }
    }

    private void updateIdle()
    {
        int i = actionTable[0][0];
        int j = actionTable[0][1];
        int k = 0;
        // Clearing the turning flags here stops a previous sideways jump from forcing velX during
        // the next fall.
        turningRight = false;
        turningLeft = false;
        // Switches back to the base idle animation once the current animation finishes, and also
        // when any animation other than the base, the attack id 37 or the [0][1] animation is
        // showing.
        if(animation.hasFlag(4))
            setAnimation(i);
        
        if(actionID != i && actionID != 37 && actionID != j)
            setAnimation(i);
        // The order here sets priority: falling first, then weapon switch, grapple or attack,
        // grenade, ladder entry from below and ladder entry from above. The first one that acts
        // ends the tick.
        if(tryFall())
        {
            return;
        }
        if(trySwitchWeapon())
        {
            return;
        }
        if(tryGrapple())
        {
            return;
        }
        if(tryThrowGrenade())
        {
            return;
        }
        if(tryLaunch())
        {
            return;
        }
        if(tryDash())
        {
            return;
        }
        if( actionID == i || actionID == 37)
        {
            if(actionID == i)
                weaponMode = 0;
            // actionTimer advances by getStateSpeed while idle. Turning or crouching takes
            // precedence over walking, and tryJump runs even after tryMoveInput has switched to
            // walking.
            actionTimer += getStateSpeed();
            if(tryTurn() || tryCrouch())
            {
                return;
            }
            tryMoveInput();
            tryJump();
        } else
        if(actionID == j && animation.hasFlag(4))
        {
            if(!tryRun())
            {
                setAnimation(i);
            }
        }
    }

    private void updateWalk()
    {
    	int i = actionTable[1][0];
        int j = actionTable[1][1];
        int k = 0;
        if(tryFall())
        {
            return;
        }
        if(tryGrapple())
        {
            return;
        }
        if(tryThrowGrenade())
        {
            return;
        }
        if(tryCrouch()) {
            return;
        }
        if(tryJump())
        {
            return;
        }
        // Each walk variant stays active only while its own keys are held. Animation 111 needs
        // mask 256 or 512, the [1][1] variant needs mask 32 or 64, and the plain walk needs the
        // forward mask. Releasing the keys returns the hero to idle.
        if(actionID == 111)
        {
            boolean flag = false;
            if(Input.isHeld(256))
            {
                flag = true;
            }
            if(Input.isHeld(512))
            {
                flag = true;
            }
            if(!flag)
            {
                setState(0, -1, true);
                return;
            }
        }
        if(actionID == j)
        {
            boolean flag2 = false;
            if(Input.isHeld(32))
            {
                flag2 = true;
            }
            if(Input.isHeld(64))
            {
                flag2 = true;
            }
            if(!flag2)
            {
                setState(0, -1, true);
                return;
            }
        }
        if(actionID == i)
        {
            if(!Input.isHeld(getFaceMask(true)))
            {
                setState(0, -1, true);
                return;
            }
            tryJump();
        }
    }

    private void updateRun()
    {
        // The run begins with the start animation i. When actionTimer reaches 10 it changes to the
        // loop j; if getStateSpeed returned 2, for example, that takes five ticks.
        actionTimer += getStateSpeed();
        int i = actionTable[2][0];
        int j = actionTable[2][1];
        int k = actionTable[2][2];
        if(tryFall())
        {
            return;
        }
        if(tryGrapple())
        {
            return;
        }
        if(tryCrouch())
        {
            return;
        }
        if(actionID == i) {
            // Mask 16384 during a run starts the running attack k. tryAttackTargets is called only
            // while k is playing.
            if(Input.isPressed(16384))
            {
                setAnimation(k);
                return;
            }
            if(tryJump())
            {
                return;
            }
            if(actionTimer >= 10) {
                actionTimer = 0;
                setAnimation(j);
                return;
            }
        } else
        if(actionID == j || actionID == k)
        {
            if(actionID == j)
            {
                if(Input.isPressed(16384))
                {
                    setAnimation(k);
                    return;
                }
                if(tryJump())
                {
                    return;
                }
            }
            // When the loop or attack animation ends, the run gives way to idle.
            if(animation.hasFlag(4))
            {
                setState(0, -1, true);
            }
            if(actionID == k) {
                tryAttackTargets();
            }
        }
    }

    private boolean tryFire()
    {
        if(Input.isPressed(1))
        {
            setAnimation(actionTable[9][1]);
            // Clears the input so the same press of mask 1 is not seen again this tick by other
            // checks.
            Input.reset();
            return true;
        } else
        {
            return false;
        }
    }

    private void updateCrouch()
    {
        int i = actionTable[9][0];
        int j = actionTable[9][1];
        int k = actionTable[9][2];
        int l = actionTable[9][3];
        int i1 = actionTable[9][4];
        int j1 = actionTable[9][5];
        int k1 = actionTable[9][6];
        // The crouch-shot id comes from stateAnimTable, so it follows the row selected by
        // stats[34]. The other crouch ids come from actionTable[9].
        int l1 = stateAnimTable[stats[34]][4];
        int i2 = actionTable[9][8];
        if(tryFall())
        {
            return;
        }
        if(trySwitchWeapon())
        {
            return;
        }
        if(tryDash())
        {
            return;
        }
        // Unlike in idle, a thrown grenade does not end the tick; the crouch handling below still
        // runs.
        tryThrowGrenade();
        // Attack input starts the crouch attack j1 unless it is already playing. The branch for j1
        // below keeps calling tryAttackTargets until it finishes.
        if(Input.isPressed(16384) || Input.isHeld(16384))
        {
            if(actionID != j1)
            {
                setAnimation(j1);
            }
        }
        if(actionID == k)
        {
            if(animation.hasFlag(4))
            {
                setAnimation(i);
                return;
            }
        } else
        if(actionID == j) {
            // When the crouch-fire animation ends, updateLinkedHook decides whether to stand, stay
            // crouched or enter state 22.
            if(animation.hasFlag(4))
            {
                updateLinkedHook();
                return;
            }
        } else
        if(actionID == i)
        {
            if(actionID == i)
            {
                // Clears animator flag 1 every tick in the crouch rest pose.
                animation.clearFlag(1);
            }
            if(!tryFire())
            {
                if(Input.isPressed(getFaceMask(false)))
                {
                    mirrorFrame();
                    return;
                }
                // A single forward press plays the k1 step, while holding forward switches to the
                // l movement loop. l holds only while forward stays held.
                if(Input.isPressed(getFaceMask(true)))
                {
                    animation.clearFlag(1);
                    setAnimation(k1);
                    return;
                }
                if(Input.isHeld(getFaceMask(true)))
                {
                    animation.clearFlag(1);
                    setAnimation(l);
                    return;
                }
            }
        } else
        if(actionID == l)
        {
            if(!Input.isHeld(getFaceMask(true)))
            {
                setAnimation(i);
                return;
            }
        } else
        if(actionID == i1)
        {
            if(animation.hasFlag(4))
            {
                setAnimation(i);
                return;
            }
        } else
        {
            if(actionID == j1) {
                if(animation.hasFlag(4))
                {
                    setAnimation(i);
                }
                tryAttackTargets();
                return;
            }
            if(actionID == k1) {
                if(animation.hasFlag(4))
                {
                    setAnimation(i);
                    return;
                }
            } else
            {
                if(actionID == l1)
                {
                    if(animation.hasFlag(4))
                    {
                        setAnimation(i);
                    }
                    fireWeapon(0);
                    return;
                }
                if(actionID == i2 && animation.hasFlag(4))
                {
                	setAnimation(i);
                }
            }
        }
    }

    private boolean tryGrapple()
    {
        // Sets the grapple reach to 30 pixels. It is shifted into 8.8 below to compare with the
        // position difference.
        stats[36] = 30;
        if(typeIndex == 0 || typeIndex == 1)
        {
            Actor nearest = findNearest(-1, 1, 240, 0, 0);
            // Grapples only the nearest actor found within 240 that the hero faces, within 30
            // pixels horizontally and 16 vertically, while the attack key (16384) is down. Class
            // 26, animationIDs 12, 21 and 18, and actors with attribute 0x80000080 are excluded.
            if(nearest != null && !hasAttribute(nearest.actorID, 0x80000080) && isLeftOf(nearest) && Math.abs(posX - nearest.posX) < stats[36] << 8 && Math.abs(posY - nearest.posY) < 16 << 8 && (Input.isPressed(16384) || Input.isHeld(16384)) && ActorTables.classIds[nearest.classID] != 26 && nearest.animationID != 12 && nearest.animationID != 21 && nearest.animationID != 18)
            {
                performAction(3);
                // Enables only combo 0 and starts it at once. If the key was only held and not
                // pressed this tick, advanceCombo finds no match and playCombo does nothing,
                // leaving the current animation.
                resetCombo(1);
                advanceCombo();
                playCombo();
                return true;
            }
            if(Input.isPressed(16384) || Input.isHeld(16384))
            {
                // With no grapple target, the attack key plays the plain attack animation 37.
                // updateIdle accepts 37 as an idle-compatible animation.
                performAction(3);
                setAnimation(37);
                return true;
            }
        }
        return false;
    }

    private void updateWeaponChange()
    {
        // Both branches return to idle once the weapon-change animation ends.
        boolean flag = animation.hasFlag(4);
        if(actionID != actionTable[29][0])
        {
            if(flag)
            {
                setState(0, -1, true);
            }
        } else
        if(flag)
        {
            setState(0, -1, true);
        }
    }

    private void updateAttack()
    {
        if(tryFall())
        {
            return;
        }
        // Attacks other than 35 and 36 just run to their end. Only these two ids shake the screen
        // and hit targets here.
        if(actionID != 35 && actionID != 36)
        {
            if(animation.hasFlag(4))
            {
                setState(0, -1, true);
            }
            return;
        }
        if(canShake)
        {
            Painter.setShake(2, 800);
            canShake = false;
        }
        if(animation.hasFlag(4))
        {
            setState(0, -1, true);
            Painter.setShake(0, 0);
            canShake = true;
            // Clears 0x40010000, the flags playCombo requires before it will play a combo step
            // after the first.
            clearFlags(1073807360);
        }
        tryAttackTargets();
    }

    private void updateKick()
    {
        if(tryFall())
        {
            return;
        }
        if(animation.hasFlag(4))
        {
            setState(0, -1, true);
        }
        tryAttackTargets();
    }

    private void updateHurt() {
        if(animation.hasFlag(4))
        {
            setState(0, -1, true);
        }
    }

    public final void checkDeath()
    {
        // Flags 0x40100000 mark a pending hit. Clearing them and actionQueued at the end means
        // each hit is handled once.
        if(!hasFlags(0x40100000))
        {
            return;
        }
        // A stats[1] value of zero or less is death. Otherwise an airborne hero and a crouching
        // hero keep their state and play a hit animation. Any other state becomes hurt state 5,
        // unless actionQueued already chose an animation.
        if(stats[1] <= 0)
        {
            performAction(4);
            setAnimation(actionTable[4][0]);
        } else
        {
            if(typeIndex == 6)
            {
                setAnimation(actionTable[6][9]);
            } else
            if(typeIndex == 9)
            {
                setAnimation(actionTable[9][4]);
            } else
            {
                performAction(5);
                if(!actionQueued)
                {
                    setAnimation(actionTable[5][0]);
                }
            }
        }
        clearFlags(0x40100000);
        actionQueued = false;
    }

    private void updateFlight()
    {
        if(velY > 0)
        {
            // While descending, accelY rises to 256 and stays there: from 0 it becomes 256, and
            // from 256 it stays 256.
            accelY = accelY == 256 ? 256 : accelY + 256;
        }
        // For the first four frame delays of the two jump animations, while still rising, half of
        // accelY is added to velY. For example, accelY 256 adds 128.
        if(velY <= 0 && actionTimer < 4 * Animation.getFrameDelay())
        {
            if(actionID == actionTable[6][1])
            {
                velY += accelY >> 1;
                return;
            }
            if(actionID == actionTable[6][3])
            {
                velY += accelY >> 1;
            }
        }
    }

    private void updateFollow()
    {
        int i = actionTable[3][3];
        if(Input.isPressed(getFaceMask(false)) && actionID != i)
        {
            mirrorFrame();
        }
        if(Input.isPressed(getFaceMask(true)) || Input.isHeld(getFaceMask(true)))
        {
            // Holding forward in the air sets a fixed horizontal speed of 2048 (8 pixels in 8.8)
            // in the facing direction.
            velX = getDirection() * 2048;
        }
    }

    private void updateAirborne()
    {
        int i = actionTable[6][1];
        int j = actionTable[6][2];
        int k = 0;
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        int l1 = actionTable[6][9];
        int i2 = 0;
        int j2 = 0;
        int k2 = 0;
        int l2 = 0;
        int i3 = 0;
        // A true result means a landing, grab or stop already happened this tick, so the airborne
        // handling is skipped.
        if(updateFlightCheck())
        {
            return;
        }
        if(Input.isPressed(4))
        {
            // Each press of mask 4 or 8 moves the hero 2048 (8 pixels) directly, without changing
            // velocity.
            posX -= 2048;
        }
        if(Input.isPressed(8))
        {
            posX += 2048;
        }
        tryThrowGrenade();
        if(actionID == i)
        {
            if(actionID != actionTable[6][0])
            {
                falling = true;
            }
            // At the top of the rising jump (velY no longer negative), flags 0x40400000 are
            // cleared and the falling animation j starts.
            if(velY >= 0)
            {
                clearFlags(0x40400000);
                animation.setFlag(8);
                setAnimation(j);
                return;
            }
        } else
        if(actionID == l1 && animation.hasFlag(4))
        {
            tryFall();
        }
    }

    private boolean tryLand()
    {
        if(touchingSolid)
        {
            falling = false;
            setState(10, -1, true);
            return true;
        } else
        {
            return false;
        }
    }

    private boolean updateFlightCheck()
    {
        if(falling)
        {
            if(turningLeft)
            {
                velX = -1792;
            }
            if(turningRight)
            {
                velX = 1792;
            }
            if(tryLand())
            {
                return true;
            }
            // Caps falling speed at 4096 (16 pixels in 8.8, one tile) and stops further
            // acceleration, which keeps the hero from moving more than a tile per step.
            if(velY >= 4096)
            {
                velY = 4096;
                accelY = 0;
            }
            // Grabs are tried in a fixed order: ledge, bar, hook, then rope. The first that
            // succeeds returns true and skips air control and gravity.
            if(tryLedgeGrab())
            {
                return true;
            }
            if(clampToBounds())
            {
                return true;
            }
            if(tryHookGrab())
            {
                return true;
            }
            if(tryVine())
            {
                return true;
            }
            // Falling against a wall while pressing toward it: the wall slide.
            if(velY > 0 && blockedLeft && Input.isHeld(getFaceMask(true)))
            {
                performAction(16);
                setAnimation(actionTable[16][0]);
                return true;
            }
            updateFollow();
            updateFlight();
            // Moving up into a ceiling stops the rise and ends the tick early.
            if(velY <= 0 && blockedBelow)
            {
                velY = 0;
                return true;
            }
        }
        return false;
    }

    private void updateWait() {
        if(tryFall())
        {
            return;
        }
        if(animation.hasFlag(4))
        {
            setState(0, -1, true);
        }
    }

    private void updateControl()
    {
        int i = actionTable[11][0];
        int j = actionTable[11][1];
        // The entry animation i runs once and then hands over to the j loop, where this state's
        // keys are read.
        if(actionID == i)
        {
            if(animation.hasFlag(4))
            {
                setAnimation(j);
            }
        } else
        if(actionID == j)
        {
            if(Input.isPressed(getFaceMask(false)))
            {
                mirrorFrame();
            }
            boolean flag = Input.isHeld(4);
            boolean flag2 = Input.isHeld(8);
            boolean flag3 = Input.isHeld(1);
            boolean flag4 = Input.isHeld(2);
            int k = 0;
            int l = 0;
            // Each held direction adds a base push of ±512 and moves the aim offset by 256, up to
            // ±2304. For example, after nine ticks held right, aimYaw is 2304 and velX becomes 512
            // + 2304 = 2816. That is then cut to 2048 when facing right.
            if(flag)
            {
                k = -512;
                if(aimYaw > -2304)
                {
                    aimYaw -= 256;
                }
            }
            if(flag2)
            {
                k = 512;
                if(aimYaw < 2304)
                {
                    aimYaw += 256;
                }
            }
            if(flag3)
            {
                l = -512;
                if(aimPitch > -2304)
                {
                    aimPitch -= 256;
                }
            }
            if(flag4)
            {
                l = 512;
                if(aimPitch < 2304)
                {
                    aimPitch += 256;
                }
            }
            velX = k + aimYaw;
            velY = l + aimPitch;
            // Vertical speed is capped at ±2048, but horizontal speed is capped only in the facing
            // direction.
            if(velY >= 2048) velY = 2048;
            else
            if(velY <= -2048)
            {
                velY = -2048;
            }
            if(velX * getDirection() >= 2048)
            {
                velX = 2048 * getDirection();
            }
            // Releasing the forward keys or both vertical keys zeroes that axis at once, even
            // though the aim offsets stay stored.
            if(!Input.isHeld(getFaceMask(true)) && !Input.isPressed(getFaceMask(true)))
                velX = 0;
            if(!Input.isHeld(1) && !Input.isPressed(1) && !Input.isHeld(2) && !Input.isPressed(2))
                velY = 0;
            // Mask 16 leaves this state for idle, unless tryFall finds the hero unsupported and
            // starts a fall instead.
            if(Input.isPressed(16) && !tryFall())
                setState(0, -1, true);
        }
    }

    private void updateRest()
    {
        if(animation.hasFlag(4))
            setState(0, -1, true);
    }

    private void updatePush() {
        if(actionID == actionTable[19][0]) {
            if(Input.isHeld(4) || Input.isHeld(8))
            {
                boolean left;
                // Pressing toward the box plays the push animation; pressing away from it returns
                // to idle. For example, with mask 4 held and the hero right of the box (posX
                // greater), the hero is pushing.
                if((left = Input.isHeld(4)) && posX > target.posX || !left && posX < target.posX)
                {
                    setAnimation(actionTable[19][2]);
                } else
                {
                    setState(0, -1, true);
                }
                followBox();
                return;
            }
            if(Input.noKeyHeld()) // no button held
            {
                setState(0, -1, true);
                return;
            }
        } else
        if(actionID == actionTable[19][2]) {
            followBox();
            // Pushing ends when the box stops (velX 0) or the key in the facing direction is
            // released. The hero then goes idle, snaps to the tile grid using box 1, and stops.
            if(target != null && (((velX == 0)) || ((actionID == actionTable[19][2]) && ((getDirection() == -1 && !Input.isHeld(4)) || (getDirection() == 1 && !Input.isHeld(8)))) ))
            {
            	setState(0, -1, true);
            	fillBoundsWorld(1, tmpRectA);
            	snapToTile(null, tmpRectA);
            	velX = 0;
            }
        }
    }

    public final void resetCombo(int comboMask)
    {
        comboTimer = 12;
        comboIndex = -1;
        pendingCombo = 0;
        // A mask of -1 enables every combo; any other mask is ORed into the cleared pending set.
        // Every call restarts at step 0 with a 12-tick window.
        if(comboMask == -1)
            pendingCombo = -1;
        else
            pendingCombo |= comboMask;
        comboStep = 0;
    }

    public final void advanceCombo()
    {
        // A timer of zero or below disables matching, including the -1 set after a match, until
        // resetCombo or playCombo sets it again.
        if(comboTimer <= 0)
        {
            return;
        }
        comboTimer--;
        for(int i = 0; i < comboCount; i++)
        {
            // The first pending combo whose key for the current step was pressed is chosen. For
            // example, with pendingCombo 1 and 0x4000 pressed at step 0, comboIndex becomes 0.
            if((pendingCombo & 1 << i) == 0 || !Input.isPressed(comboKeys[i][comboStep]))
            {
                continue;
            }
            comboIndex = i;
            System.out.println((new StringBuffer()).append("index = ").append(i).toString());
            for(int j = 0; j < comboCount; j++)
            {
                // Any other pending combo drops out if its key for this step was not pressed or it
                // has no steps left.
                if(i != j && (pendingCombo & 1 << j) != 0 && (!Input.isPressed(comboKeys[j][comboStep]) || comboStep >= comboKeys[j].length - 1))
                {
                    pendingCombo &= ~(1 << j);
                }
            }
            comboTimer = -1;
            return;
        }
    }

    public final boolean playCombo()
    {
        if(comboIndex < 0)
        {
            return false;
        }
        // Steps after the first play only while flags 0x40010000 are set on the actor.
        if(!hasFlags(0x40010000) && comboStep != 0)
        {
            return false;
        }
        setAnimation(comboSequences[comboIndex][comboStep]);
        comboTimer = 12;
        comboStep++;
        // Once the last step has played, the combo's pending bit is cleared, so it cannot match
        // again until resetCombo.
        if(comboStep >= comboSequences[comboIndex].length)
        {
            pendingCombo &= ~(1 << comboIndex);
        }
        comboIndex = -1;
        return true;
    }

    public final void tryPickup()
    {
        // Walks the active actor list from activeHead through actorNext until -1, checking only
        // class-34 actors whose box 1 overlaps the hero's and whose flagCounters[2] is not -1.
        fillBoundsWorld(2, tmpRectA);
        for(int i = GameCanvas.activeHead; i != -1; i = GameCanvas.actorNext[i])
        {
            Actor item = GameCanvas.actors[i];
            int j = 0;
            if(ActorTables.classIds[item.classID] == 34)
            {
                item.fillBoundsWorld(1, tmpRectA);
                fillBoundsWorld(1, tmpRectB);
                if(DrawUtil.rectsOverlap(tmpRectA, tmpRectB) && item.flagCounters[2] != -1)
                {
                    // Sending the item action 2 sets its actionID, which chooses the reward: 1
                    // adds 50 to ammo[1] and selects weapon 1, 4 adds 30 to ammo[2] and selects
                    // weapon 2, and 16 adds one ammo[3] item.
                    item.performAction(2);
                    if(item.actionID == 1)
                    {
                        ammo[1] += 50;
                        item.deactivate(false);
                        GameCanvas.selectedWeapon = 1;
                        addFloatingText(0, "L\u1ea5y s\u00fang tr\u01b0\u1eddng t\u1ea5n c\u00f4ng, \u0111\u1ea1n d\u01b0\u1ee3c +50", (byte)1);
                    } else
                    if(item.actionID == 4)
                    {
                        ammo[2] += 30;
                        item.deactivate(false);
                        GameCanvas.selectedWeapon = 2;
                        addFloatingText(0, "Nh\u0103\u0323t \u0111\u01b0\u1ee3c m\u1ed9t kh\u1ea9u s\u00fang ng\u1eafn, \u0111\u1ea1n d\u01b0\u1ee3c +30", (byte)1);
                    } else
                    if(item.actionID == 16)
                    {
                        ammo[3]++;
                        item.deactivate(false);
                        addFloatingText(0, "Nh\u1eadn \u0111\u01b0\u1ee3c b\u00f4\u0323 c\u1ee9u h\u00f4\u0323", (byte)1);
                    }
                    boolean flag = false;
                    boolean flag1 = false;
                    // After any matching item, whatever its reward, the hero takes the form stored
                    // in the item's flagCounters[2]. The slot table gives the actor whose actionID
                    // and animationID are copied before setState(29) rebuilds the animation. Only
                    // the first matching item is handled each tick.
                    if(savedState == null)
                    {
                        savedState = new int[4];
                        savedState[0] = actorID;
                        savedState[1] = actionID;
                        savedState[2] = animationID;
                        savedState[3] = stats[1];
                    }
                    actorID = item.flagCounters[2];
                    if(GameCanvas.player.getAttribute(0x4012) == 1)
                        stats[1] = stats[2];
                    short t = GameCanvas.actorSlotIndex[actorID];
                    Actor slotActor = GameCanvas.actors[t];
                    actionID = slotActor.actionID;
                    animationID = slotActor.animationID;
                    setState(29, -1, true);
                    return;
                }
            }
        }

    }

    public final void restoreState()
    {
        if(savedState != null)
        {
            // Puts back the stored identity and stats[1], then rebuilds the animation through
            // state 29. savedState is kept, so a later restore returns to the same form.
            actorID = savedState[0];
            actionID = savedState[1];
            animationID = savedState[2];
            stats[1] = (short)savedState[3];
            setState(29, -1, true);
        }
    }

    public final void tryAttackTargets()
    {
        super.tryAttackTargets();
    }

    public final void onUpdateTargets() {
        // Walks the active actor list. Class-flag-32 actors are checked as possible targets, and
        // class-flag-16 actors are handled as pushable boxes.
        for(int i = GameCanvas.activeHead; i != -1; i = GameCanvas.actorNext[i])
        {
            Actor other;
            if((other = GameCanvas.actors[i]).hasClassFlag(32))
            {
                // pendingDX is added to velX only during tryTarget and then taken off again, so
                // the hit test sees the adjusted speed but velX is unchanged afterwards.
                if (pendingDX != 0) {
                    velX += pendingDX;
                }
                if (other != this) {
                    if (tryTarget(other))
					{
						updateBlockFlags();
					}
                }
                if (pendingDX != 0) {
                    velX -= pendingDX;
                }
            }
            else if (other != this && other.hasClassFlag(16))
			{
				other.fillBoundsRaw(1, tmpRectB);
				// A box that has lost ground support is released. A box within 10 of the hero's
				// box becomes the contact target with a mask from computeHitMask. Any other box is
				// released.
				if (!other.touchingSolid) {
					GameCanvas.player.onTargetEvent(2, this);
				}
                else if (intersectsRect(other.posX, other.posY, tmpRectB, 10))
				{
					onTargetEvent(1, other);
					contactMask = computeHitMask(other, 6);
					updateBlockFlags();
				}
                else
				{
					onTargetEvent(2, other);
				}
			}
        }
    }

    public final boolean tryTarget(Actor other)
    {
        short n;
        // Each group of classes uses its own contact bits: 2 for classes 21, 23, 29 and 30, and
        // 0xc for 26, 101 and 201. A new actor becomes the target only if its hit mask includes
        // those bits.
        switch (n = ActorTables.classIds[other.classID]) {
            case 21: // '\025'
            case 23: // '\027'
            case 29: // '\035'
            case 30: // '\036'
                if (this.target != other || this.target == null) {
                    int i = computeHitMask(other, 2);
                    if ((i & 2) != 0) {
                        contactMask = i;
                        this.target = other;
                        return true;
                    }
                    break;
                }
                // For the current target, contact is dropped once the two box-1 rectangles stop
                // overlapping. That is the only path that returns false; other classes and cases
                // return true.
                this.target.fillBoundsWorld(1, tmpRectA);
                fillBoundsWorld(1, tmpRectB);
                if (this.target == other && !DrawUtil.rectsOverlap(tmpRectA, tmpRectB)) {
                    contactMask = 0;
                    this.target = null;
                    return false;
                }
                break;

            case 26:
            case 101:
                if (this.target != other || this.target == null) {
                    int i = computeHitMask(other, 12);
                    if ((i & 0xc) != 0) {
                        contactMask = i;
                        this.target = other;
                        return true;
                    }
                    break;
                }
                this.target.fillBoundsWorld(1, tmpRectA);
                fillBoundsWorld(1, tmpRectB);
                if (this.target == other && !DrawUtil.rectsOverlap(tmpRectA, tmpRectB)) {
                    contactMask = 0;
                    this.target = null;
                    return false;
                }
                break;
            case 201:
                if (this.target != other || this.target == null) {
                    int i = computeHitMask(other, 12);
                    if ((i & 0xc) != 0) {
                        contactMask = i;
                        this.target = other;
                        return true;
                    }
                    break;
                }
                this.target.fillBoundsWorld(1, tmpRectA);
                fillBoundsWorld(1, tmpRectB);
                if (this.target == other && !DrawUtil.rectsOverlap(tmpRectA, tmpRectB)) {
                    contactMask = 0;
                    this.target = null;
                    return false;
                }
                break;
        }
        return true;
    }

    public final void onTargetEvent(int evtID, Actor actor)
    {
        switch(evtID)
        {
        case 1: // '\001'
            // Event 1 makes the actor the target, unless the hero is already in push animation
            // [19][0].
            if(target == null || !target.equals(actor))
            {
                if(actionID != actionTable[19][0])
                {
                    target = actor;
                }
            }
            // Pushing starts only while walking or running into a box the hero faces, on the
            // ground, and with neither side blocked.
            if(actor != null && isLeftOf(actor) && (typeIndex == 1 || typeIndex == 2) && actor.hasClassFlag(16) && touchingSolid && !blockedLeft && !blockedRight)
            {

                performAction(19);
                setAnimation(actionTable[19][0]);
                followBox();
                return;
            }
            break;

        case 2: // '\002'
            // Event 2 releases only the current target. It stops the box, and if the hero was
            // pushing, returns to idle and clears the contact mask.
            if(target != null && target.equals(actor))
            {
                target.velX = 0;
                target = null;
                if(typeIndex == 19)
                {
                    setState(0, -1, true);
                    contactMask = 0;
                }
            }
            break;
        }
    }

    public final void followBox()
    {
        if(target == null)
        {
            Assert.check(false, "m_relativeMisc is null(in followBox())");
            return;
        }
        // The box gets the hero's velocity so both move together this tick.
        target.velX = velX;
        target.fillBoundsRaw(1, tmpRectA);
        fillBoundsRaw(1, tmpRectB);
        if(hasFlags(0x80000001))
        {
            if(!blockedLeft || actionID == actionTable[19][0] || actionID == actionTable[19][1])
            {
                // Places the hero flush against the box: facing with the flags set, the hero's
                // left edge meets the box's right edge. For example, box right offset 8 and hero
                // left offset -6 put posX at target.posX + 14*256. Subtracting velX pulls the hero
                // back by one step.
                posX = target.posX + (tmpRectA[2] - tmpRectB[0] << 8);
                if(velX != 0)
                    posX -= velX;
                return;
            }
        } else
        if(!blockedLeft || actionID == actionTable[19][0] || actionID == actionTable[19][1])
        {
            posX = target.posX + (tmpRectA[0] - tmpRectB[2] << 8);
            if(velX != 0)
                posX -= velX;
            return;
        }
        // If the side toward the box is blocked and the hero is not in a push animation, the box
        // is released.
        onTargetEvent(2, target);
    }
 

    private boolean updateRespawn()
    {
    	return false;
    }

    public final boolean update()
    {
        // updateRespawn returns false, so this check does not end the tick.
        if(updateRespawn())
            return true;
        if(super.update())
        {
            // Hits are turned into reactions before the state handler runs, so death or hurt takes
            // over on the same tick.
            checkDeath();
            updateState();
            // Scenes 2 and 23 stop movement for the tick. Scene 23 is the one set on game over.
            if(GameCanvas.sceneId == 2 || GameCanvas.sceneId == 23)
                return false;
            moveWithCollisions();
            // Touching the top boundary after moving also sets scene 23.
            if(blockedTop)
                GameCanvas.setScene(23);
            if(Camera.bounded)
                {
                	clampToRect(Camera.viewBounds);
                }
        }
        return true;
    }

    public final void render(Graphics g)
    {
        if(animation == null)
        {
            return;
        }
        // Floating texts are drawn at screen coordinates, found by subtracting the camera offset
        // from the hero's pixel position.
        renderFloatingTexts(g, (posX >> 8) - Camera.cameraX, (posY >> 8) - Camera.cameraY);
        renderPublicAnim(g);
        if(stunTimer <= 0 || stunTimer % 2 == 0) // blink while stunned
        {
            animation.setPosition(posX >> 8, posY >> 8);
            animation.drawClipped(g, null);
            drawEffect(g);
        }
    }

    public final byte[][] getFrameData()
    {
        // Returns the default frame data together with an empty second entry.
        return (new byte[][] {
            defaultFrames, new byte[0]
        });
    }

    private void updateLinkedHook()
    {
        // Stands the hero up after a crouch or a climb. The crouch animation [9][7] leads to the
        // state-22 animation; everything else leads to the base idle animation.
        if(typeIndex == 15)
        {
            startAnimation(actionTable[0][0], 8, -1);
        }
        if(actionID == actionTable[9][7])
        {
            setAnimation(actionTable[22][0]);
        } else
        {
            setAnimation(actionTable[0][0]);
        }
        fillBoundsWorld(1, tmpRectA);
        // Probes the tiles around box 1 in the facing direction. blockedBelow after that keeps the
        // hero crouched, so it does not stand into the obstacle.
        scanTileCollisions(tmpRectA, getDirection(), 0);
        if(blockedBelow)
        {
            setState(9, -1, true);
            return;
        }
        if(actionID == actionTable[22][0])
        {
            setState(22, -1, true);
            playAnimation(actionID, 1, 1);
        } else
        {
            setState(0, -1, true);
        }
    }

    private boolean tryLedgeGrab()
    {
        // Counts ticks for the regrab cooldowns checked by tryHookGrab. Every falling tick that
        // reaches this check increments it.
        actionTimer++;
        // The ledge edge must be detected, and the previous state must not already be ledge hang
        // 14, so releasing a ledge does not grab it again at once. The hero snaps to the recorded
        // edge point.
        if(hitRightEdge && prevIndex != 14)
        {
            posX = slopeTargetX;
            posY = slopeTargetY;
            setState(14, -1, true);
            return true;
        } else
        {
            return false;
        }
    }

    private void updateLedgeHang()
    {
        // Mask 1 climbs up through state 15, and mask 2 lets go and drops straight down with velX
        // zeroed.
        if(Input.isPressed(1))
        {
            performAction(15);
            setAnimation(actionTable[15][0]);
            animation.setFlag(8);
            return;
        }
        if(Input.isPressed(2))
        {
            falling = true;
            performAction(6);
            startAnimation(actionTable[6][2], 8, 1);
            velX = 0;
            return;
        }
    }

    private void updateClimbUp() {
        // The [15][1] climb returns to ledge hang when it ends. The main climb [15][0] hands over
        // to updateLinkedHook to stand on top.
        if(actionID == actionTable[15][1]) {
            if(animation.hasFlag(4)) {
                setState(14, -1, true);
                setFacing(getDirection());
            }
        } else
        if(actionID == actionTable[15][0] && animation.hasFlag(4))
        {
            updateLinkedHook();
        }
    }

    private void updateWallSlide()
    {
        if(actionID == actionTable[16][0])
        {
            if(tryLedgeGrab())
            {
                return;
            }
            // Releasing forward, or the slide animation ending, changes to the held wall pose
            // [16][1]. Mask 1 in either pose starts the wall jump [16][2].
            if(!Input.isHeld(getFaceMask(true)) || animation.hasFlag(4))
			{
				animation.setFlag(8);
				setAnimation(actionTable[16][1]);
			}
            if(Input.isPressed(1))
            {
                setAnimation(actionTable[16][2]);
                return;
            }
        } else
        if(actionID == actionTable[16][1])
        {
            if(!tryLand())
            {
                if(Input.isPressed(1))
                {
                    setAnimation(actionTable[16][2]);
                    return;
                }
            }
        } else
        if(actionID == actionTable[16][2]) {
            // When the wall jump animation ends, the hero becomes airborne, flips away from the
            // wall and plays [16][3]. That animation falls back to normal falling once descending.
            if(animation.hasFlag(4))
            {
                falling = true;
                startAnimation(actionTable[16][3], 8, -1);
                mirrorFrame();
            }
        } else
        if(actionID == actionTable[16][3] && velY >= 0)
        {
            tryFall();
        }
    }

    private boolean clampToBounds()
    {
        // Places the hero on the bar: y fixed to clampY and x limited to the bar's span, then
        // bar-hang state 18.
        if(clampActive)
        {
            posY = clampY;
            if(posX < clampMinX)
            {
                posX = clampMinX;
            } else
            if(posX > clampMaxX)
            {
                posX = clampMaxX;
            }
            setState(18, -1, true);
            return true;
        } else
        {
            return false;
        }
    }

    private void updateBarHang()
    {
        fillBoundsRaw(1, tmpRectA);
        // Stops the hero's box, not its origin, at the bar ends. For example, with a left box
        // offset of -6 pixels, the origin is placed at clampMinX + 6*256 and velX is zeroed.
        if(posX + velX + (tmpRectA[0] << 8) < clampMinX)
        {
            posX = clampMinX - (tmpRectA[0] << 8);
            velX = 0;
        } else
        if(posX + velX + (tmpRectA[2] << 8) > clampMaxX)
        {
            posX = clampMaxX - (tmpRectA[2] << 8);
            velX = 0;
        }
        posY = clampY;
        if(actionID == actionTable[18][0]) {
            if(Input.isPressed(getFaceMask(true)) || Input.isHeld(getFaceMask(true)))
            {
                setAnimation(actionTable[18][1]);
                return;
            }
            if(Input.isPressed(getFaceMask(false)) || Input.isPressed(getFaceMask(false)))
            {
                mirrorFrame();
                return;
            }
            if(Input.isPressed(16384))
            {
                return;
            }
            // Mask 2 drops off the bar only when there is no ground below; clampActive is cleared
            // at once so the bar does not regrab this tick.
            if(Input.isPressed(2) && !touchingSolid)
            {
                clampActive = false;
                falling = true;
                performAction(6);
                startAnimation(actionTable[6][2], -1, 1);
                return;
            }
        } else
        if(actionID == actionTable[18][1]) {
            if(!Input.isHeld(getFaceMask(true))) {
                setAnimation(actionTable[18][0]);
            } else
            if(Input.isPressed(2) && !touchingSolid)
            {
                clampActive = false;
                falling = true;
                performAction(6);
                startAnimation(actionTable[6][2], -1, 1);
            }
            if(Input.isPressed(16384))
            {
                return;
            }
        } else
        {
            // The bar attack [18][2] hits targets until it ends, then returns to the hang pose.
            if(actionID == actionTable[18][2]) {
                if(animation.hasFlag(4))
                    setAnimation(actionTable[18][0]);
                tryAttackTargets();
                return;
            }
            if(actionID == actionTable[18][3] && animation.hasFlag(4))
                setAnimation(actionTable[18][0]);
        }
    }

    private void updatePortal()
    {
        // When the exit animation ends, the hero goes idle and moves down one pixel (256 in 8.8).
        if(actionID == actionTable[23][0] && animation.hasFlag(4))
        {
            animation.clearFlag(8);
            updateBlockFlags();
            performAction(0);
            startAnimation(actionTable[0][0], 8, 3);
            posY += 256;
            animation.clearFlag(8);
        }
    }

    private void updateLadder()
    {
        if(actionID == actionTable[24][0])
        {
            // Up and down count whether held or pressed. The unused temporaries carry no state.
            boolean flag = Input.isHeld(1) | Input.isPressed(1);
            boolean flag1 = Input.isHeld(2) | Input.isPressed(2);
            boolean flag2 = false;
            boolean flag3 = false;
            boolean flag4 = false;
            // Climbing off the top (moving up with neither slopeRight nor blockedBelow) snaps y to
            // the last pixel row of the tile holding the box top, then plays the top exit. For
            // example, top row 37 gives ((2*16)+16)-1 = 47, which becomes 47 << 8.
            if(velY < 0 && !slopeRight && !blockedBelow)
            {
                fillBoundsWorld(1, tmpRectA);
                posY = ((tmpRectA[1] / 16) * 16 + 16) - 1 << 8;
                animation.clearFlag(10);
                setAnimation(actionTable[24][2]);
                return;
            }
            if(velY > 0 && touchingSolid)
            {
                flag1 = true;
                animation.setFlag(4);
            } else
            if(velY > 0 && !ledgeFound)
            {
                tryFall();
            }
            animation.clearFlag(1);
            // flagCounters[0] is a one-shot request, set when entering or re-entering the ladder,
            // to treat the step as finished so input is read on the very next tick.
            if(flagCounters[0] == 1)
            {
                animation.setFlag(4);
                flagCounters[0] = 0;
            }
            // Input is read only between climb steps, which keeps the hero on whole steps.
            if(!animation.hasFlag(4))
            {
                return;
            }
            if(flag && velY <= 0 || flag1 && velY >= 0)
            {
                if(!flag || !blockedBelow)
                {
                    // Animator flag 2 is set or cleared from the sequence index, so consecutive
                    // steps alternate. Each step moves 1024 (4 pixels) per tick in 8.8.
                    if(animation.sequenceIndex == 0)
                    {
                        animation.setFlag(8);
                        animation.clearFlag(2);
                        setAnimation(actionTable[24][0]);
                    } else
                    {
                        animation.setFlag(8);
                        animation.setFlag(2);
                        setAnimation(actionTable[24][0]);
                    }
                    velY = flag ? -1024 : 1024;
                }
                if(flag1)
                {
                    // Climbing down onto ground snaps y to the tile row at the box bottom and
                    // plays the bottom exit [24][1].
                    if(touchingSolid)
                    {
                        fillBoundsWorld(1, tmpRectA);
                        posY = ((tmpRectA[3] / 16) * 16 + 16) - 1 << 8;
                        animation.clearFlag(10);
                        animation.setFlag(8);
                        setAnimation(actionTable[24][1]);
                    }
                } else
                if(flag && !slopeRight && !blockedBelow)
                {
                    fillBoundsWorld(1, tmpRectA);
                    posY = ((tmpRectA[1] / 16) * 16 + 16) - 1 << 8;
                    animation.clearFlag(10);
                    setAnimation(actionTable[24][2]);
                    return;
                }
            } else
            {
                // With no climb key, the frame is frozen and the hero stops.
                animation.frameTime = -1;
                velY = 0;
            }
        } else
        if(actionID == actionTable[24][1])
        {
            if(animation.hasFlag(4))
            {
                animation.clearFlag(8);
                // The bottom exit ends in idle unless flag 2 is set. With flag 2 set, it resumes
                // climbing, lifting the hero by the box height plus one pixel.
                if(!animation.hasFlag(2))
                {
                    setState(0, -1, true);
                    return;
                }
                animation.clearFlag(2);
                animation.setFlag(1);
                setAnimation(actionTable[24][0]);
                posY -= animation.boxes[3] + 1 << 8;
                flagCounters[0] = 1;
                return;
            }
        } else
        if(actionID == actionTable[24][2])
        {
            if(animation.hasFlag(2))
            {
                if(animation.hasFlag(4))
                {
                    animation.setFlag(1);
                    flagCounters[0] = 1;
                    setAnimation(actionTable[24][0]);
                    return;
                }
            } else
            if(animation.hasFlag(4))
            {
                setState(0, -1, true);
                return;
            }
        } else
        if(actionID == actionTable[24][6])
        {
            tryAttackTargets();
            // The [24][6] ladder attack hits targets, falls when moving down off the ladder, and
            // stands the hero on the ground on contact.
            if(velY > 0 && !slopeRight)
            {
                tryFall();
            }
            if(touchingSolid)
            {
                fillBoundsWorld(1, tmpRectA);
                posY = ((tmpRectA[3] / 16) * 16 + 16) - 1 << 8;
                setState(0, -1, true);
                return;
            }
        } else
        if(actionID == actionTable[24][7])
        {
            updateFlightCheck();
            if(animation.hasFlag(4))
            {
                posY += animation.boxes[3] << 8;
                animation.setFlag(8);
                setAnimation(actionTable[6][2]);
                return;
            }
        } else
        if(actionID == actionTable[6][2])
        {
            updateFlightCheck();
            if(animation.hasFlag(4))
            {
                clearFlags(0x40400000);
                tryFall();
                return;
            }
            if(touchingSolid)
            {
                animation.clearFlag(8);
                setState(10, -1, true);
            }
            // A falling hero that reaches a ladder top (slopeRight) grabs it. The snap point is
            // raised by the box height, so the box hangs below that point.
            if(slopeRight)
            {
                performAction(24);
                animation.setFlag(1);
                flagCounters[0] = 1;
                setAnimation(actionTable[24][0]);
                posX = slopeTargetX;
                posY = slopeTargetY - (animation.boxes[3] - animation.boxes[1] << 8);
                return;
            }
        } else
        if(actionID == actionTable[24][8])
        {
            if(animation.hasFlag(4))
            {
                setAnimation(actionTable[24][0]);
                return;
            }
        } else
        if(actionID == actionTable[24][5])
        {
            tryAttackTargets();
            if(animation.hasFlag(4))
                setAnimation(actionTable[24][0]);
        }
    }

    private boolean tryLaunch()
    {
        // Mask 1 at a ladder point (slopeRight) snaps to it and starts climbing.
        if(Input.isPressed(1) && slopeRight)
        {
            posX = slopeTargetX;
            posY = slopeTargetY;
            setState(24, -1, true);
            return true;
        } else
        {
            return false;
        }
    }

    private boolean tryDash()
    {
        // Mask 2 at a ledgeFound point starts the descent animation [24][2] straight away, moving
        // down at 1536 (6 pixels in 8.8). setState sets animator flag 10 and does not choose an
        // animation.
        if(Input.isPressed(2) && ledgeFound)
        {
            posX = slopeTargetX;
            posY = slopeTargetY;
            setState(24, 10, false);
            setAnimation(actionTable[24][2]);
            velY = 1536;
            return true;
        } else
        {
            return false;
        }
    }

    private boolean tryHookGrab()
    {
        // The grab needs a hook hit this tick, and the hook must not have been the previous state
        // unless more than 10 ticks have passed. A falling hero nearer the top edge snaps to
        // ledgeTop; in every other case it snaps to ledgeBottom.
        if(ledgeHit && (prevIndex != 25 || actionTimer > 10))
        {
            if(velY > 0 && Math.abs((posY >> 8) - ledgeBottom) > Math.abs((posY >> 8) - ledgeTop))
            {
                posY = ledgeTop << 8;
            } else
            {
                posY = ledgeBottom << 8;
            }
            setFacing(ledgeDir);
            // Faces the hook's direction. Facing -1 shifts x right by one pixel (256) from ledgeX.
            posX = ledgeX + ((getDirection() != -1 ? 0 : 1) << 8);
            startAnimation(actionTable[25][0], -1, 3);
            performAction(25);
            animation.clearFlag(8);
            return true;
        } else
        {
            return false;
        }
    }

    private void updateHookHang()
    {
        // From the hook, up at a detected edge climbs onto it through ledge hang 14.
        if(hitRightEdge && (Input.isPressed(1) || Input.isHeld(1)))
        {
            posX = slopeTargetX;
            posY = slopeTargetY;
            performAction(14);
            setAnimation(actionTable[14][0]);
            animation.setFlag(8);
        }
        if(actionID == actionTable[25][0] && animation.hasFlag(4))
        {
            setAnimation(actionTable[25][1]);
        }
        if(actionID == actionTable[25][1])
        {
            if(Input.isPressed(1))
            {
                setAnimation(actionTable[25][2]);
            }
            if(Input.isPressed(2))
            {
                setAnimation(actionTable[25][3]);
                return;
            }
        } else
        if(actionID == actionTable[25][2])
        {
            // Climbing up stops at ledgeTop, and climbing down past ledgeBottom falls off.
            // Releasing the key returns to the hang pose.
            if(!Input.isHeld(1)) {
                setAnimation(actionTable[25][1]);
                return;
            }
            fillBoundsWorld(1, tmpRectA);
            if(tmpRectA[3] < ledgeTop)
            {
                velY = 0;
                return;
            }
        } else
        if(actionID == actionTable[25][3])
        {
            if(!Input.isHeld(2))
            {
                setAnimation(actionTable[25][1]);
            }
            fillBoundsWorld(1, tmpRectA);
            if(tmpRectA[3] > ledgeBottom)
                tryFall();
        }
    }

    private boolean tryVine()
    {
        // The rope can be grabbed only if it was not the previous state or after 5 * getStateSpeed
        // ticks, so jumping off does not regrab at once.
        if(vineActive && (prevIndex != 26 || actionTimer > 5 * getStateSpeed()))
        {
            startAnimation(actionTable[26][0], -1, 1);
            performAction(26);
            animation.clearFlag(8);
            return true;
        }
        return false;
    }

    private void updateVine()
    {
        // A finished directional animation returns to the rope idle pose once its key is released.
        if(animation.hasFlag(4) && (actionID == actionTable[26][1] && !Input.isHeld(4) || actionID == actionTable[26][2] && !Input.isHeld(8)
        		|| actionID == actionTable[26][4] && !Input.isHeld(2) || actionID == actionTable[26][3] && !Input.isHeld(1)))
        {
            setAnimation(actionTable[26][0]);
        }
        if(Input.isPressed(16384)) //detach
        {
            performAction(6);
            startAnimation(actionTable[6][3], 0, 1);
            animation.setFlag(8);
            moveMask |= 0x1000000;
            moveMask &= -33;
            return;
        }

        if(swingEnabled && (Input.isPressed(1) || Input.isHeld(1))) //up
        {
            // Climbing shortens the rope by 2 pixels per tick, down to a minimum of 5.
            swingPos -= 2;
            if(swingPos < 5)
            {
                swingPos = 5;
            }
            if(actionID != actionTable[26][3])
            {
                setAnimation(actionTable[26][3]);
                animation.clearFlag(8);
            }
        }
        if(swingEnabled && (Input.isPressed(2) || Input.isHeld(2))) //down
        {
            // Descending lengthens it by 5 per tick, and the hero drops off once swingLimit is
            // reached.
            swingPos += 5;
            if(actionID != actionTable[26][4])
            {
                setAnimation(actionTable[26][4]);
                animation.clearFlag(8);
            }
            if(swingPos >= swingLimit) //Leave Rope
            {
                tryFall();
                startAnimation(actionTable[6][2], -1, 3);
                moveMask |= 0x1000000;
                moveMask &= -33;
                return;
            }
        }
        if(Input.isHeld(4) && canSwingLeft) //left
        {
            if(actionID != actionTable[26][1])
            {
                setAnimation(actionTable[26][1]);
                animation.setFlag(8);
            }
            // The first push from rest starts a swing at speed 8. Later pushes strengthen the
            // current swing: a non-positive speed grows by half its size (for example -6 becomes
            // -9), otherwise 4 is added.
            if(pendulumIdle)
            {
                pendulumVel = 8;
                pendulumIdle = false;
                swingingLeft = true;
                swingReversed = false;
                pendulumStep = -pendulumAccel;
            }
            else
            if(pendulumVel <= 0)
            {
                pendulumVel += -Math.abs(pendulumVel / 2);
            } else
            {
                pendulumVel += 4;
            }
            // Clears the latch, so holding the key gives only one push per swing.
            canSwingLeft = false;
        }
        if(Input.isHeld(8) && canSwingRight) // right
        {
            if(actionID != actionTable[26][2])
            {
                setAnimation(actionTable[26][2]);
                animation.setFlag(8);
            }
            if(pendulumIdle)
            {
                pendulumVel = -8;
                pendulumIdle = false;
                swingingLeft = false;
                swingReversed = false;
                pendulumStep = pendulumAccel;
            }
            else
            if(pendulumVel >= 0)
            {
                pendulumVel += Math.abs(pendulumVel / 2);
            } else
            {
                pendulumVel -= 4;
            }
            canSwingRight = false;
        }
        updatePendulum();
        // The position is the anchor plus the rope radius turned by the swing angle, so x and y
        // come from the same angle and length.
        int i = DrawUtil.scaleByCos(swingPos << 8, pendulumAngle);
        int j = DrawUtil.scaleBySin(swingPos << 8, pendulumAngle);
        posX = anchorX + i;
        posY = anchorY + j;
    }

    public final void updatePendulum()
    {
        if(pendulumIdle)
        {
            return;
        }
        // When the speed reaches zero against the swing direction, the swing has peaked. Direction
        // flips, both push latches are rearmed, and swingReversed marks the return half.
        if(!swingingLeft && pendulumVel >= 0 || swingingLeft && pendulumVel <= 0)
        {
            swingingLeft = !swingingLeft;
            pendulumVel = 0;
            swingReversed = true;
            canSwingRight = true;
            canSwingLeft = true;
        } else
        if((swingingLeft && pendulumAngle >= 64 || !swingingLeft && pendulumAngle <= 64) && swingReversed)
        {
            if(Math.abs(pendulumVel) <= 2)
            {
                pendulumIdle = true;
                pendulumVel = 0;
                if(typeIndex == 26)
                {
                    posX = anchorX;
                }
                canSwingRight = true;
                canSwingLeft = true;
                return;
            }
            pendulumStep = -pendulumStep;
            swingReversed = false;
            pendulumAngle = 64;
        }
        pendulumVel += pendulumStep;
        // Speed is clamped to ±pendulumMaxVel (15), and the angle to 0..128.
        if(Math.abs(pendulumVel) >= pendulumMaxVel)
        {
            pendulumVel = pendulumVel <= 0 ? -pendulumMaxVel : pendulumMaxVel;
        }
        pendulumAngle += pendulumVel;
        if(pendulumAngle < 0)
        {
            pendulumAngle = 0;
            return;
        }
        if(pendulumAngle > 128)
        {
            pendulumAngle = 128;
        }
    }

    private void initVine()
    {
        // Hangs the hero straight below the anchor at the rope length. The starting speed and
        // acceleration depend on the facing: facing -1 gives speed 8 and step +pendulumAccel.
        posX = anchorX;
        posY = anchorY + (swingPos << 8);
        swingingLeft = getDirection() == -1;
        pendulumAngle = 64;
        swingReversed = true;
        pendulumIdle = false;
        canSwingLeft = true;
        canSwingRight = true;
        pendulumVel = getDirection() != -1 ? -8 : 8;
        pendulumStep = getDirection() != -1 ? -pendulumAccel : pendulumAccel;
        // Clears moveMask bit 24 (-16777217 is ~0x1000000) and sets bit 5 while on the rope.
        // Leaving the rope reverses both.
        moveMask &= -16777217;
        moveMask |= 0x20;
    }

    private boolean tryThrowGrenade()
    {
        if(Input.isPressed(16))
        {
            // stats[37] counts grenades. A count of zero or less blocks the throw and leaves the
            // key for other checks.
            if(stats[37] <= 0)
            {
                return false;
            }
            switch (typeIndex) {
                case 6: // '\006'
                    // In the air and while crouched, a throw replaces the current animation only
                    // if that throw is not already playing, and only then spends a grenade. The
                    // airborne case reports success even when nothing new was thrown.
                    if (actionID != actionTable[6][11]) {
                        setState(28, -1, false);
                        setAnimation(actionTable[6][11]);
                        stats[37]--;
                    }
                    return true;
                case 9: // '\t'
                    if (actionID != actionTable[9][8]) {
                        setState(28, -1, false);
                        setAnimation(actionTable[9][8]);
                        stats[37]--;
                    }
                    break;
                default:
                    break;
                case 0: // '\0'
                case 1: // '\001'
                    setState(28, -1, true);
                    stats[37]--;
                    return true;
            }
        }
        return false;
    }

    private void updateGrenadeThrow()
    {
        if(animation.hasFlag(4))
        {
            // A throw from a crouch returns to the crouch state with animation id 9. Any other
            // throw ends in idle.
            if(prevIndex == 9)
            {
                setState(prevIndex, -1, false);
                setAnimation(9);
            } else
            {
                setState(0, -1, true);
            }
        }
    }
    
    private void spawnBullet()
    {
    	// The projectile type comes from attribute 0x4010, and it spawns at the centre of the
    	// hero's box 2.
    	short spawnType = getAttribute(0x4010);
		fillBoundsWorld(2, tmpRectA);
		Actor bullet = Actor.spawnActor(spawnType, (tmpRectA[0] + tmpRectA[2]) / 2 << 8,
				(tmpRectA[1] + tmpRectA[3]) / 2 << 8, false);
		bullet.frameBase = 100;
		// The horizontal speed is picked at random: 1 gives 256, 2 gives 512 and any other result
		// gives 180. The sign is negative when the facing flags are clear.
		int i = DrawUtil.randomInRange(0, 2);
		if(!hasFlags(0x80000001))
	    {
	        if(i == 1)
	        {
	        	bullet.velX = -256;
	        } else
	        if(i == 2)
	        {
	        	bullet.velX = -512;
	        } else
	        	bullet.velX = -180;
	    } 
	    else if(i == 1)
        {
	    	bullet.velX = 256; 
        } else if(i == 2)
        {
	    	bullet.velX = 512;
        } else
        	bullet.velX = 180;
        // Every projectile starts upward at -768 with a downward acceleration of 512, so it arcs.
        bullet.velY = -768;
        bullet.accelY = 512;
    }

    private void updateTarget()
    {
        // When the animation ends, the hero goes idle. Shots fire only while one of the two
        // stateAnimTable shot animations is playing.
        if(animation.hasFlag(4))
        {
            setState(0, -1, true);
        }
        if(actionID == stateAnimTable[stats[34]][0])
        {
            fireWeapon(0);
            return;
        }
        if(actionID == stateAnimTable[stats[34]][1])
        {
            fireWeapon(1);
            return;
        }
    }
    
    public final void fireWeapon(int shotIndex)
    {
        fillBoundsLocal(2, tmpRectA);
        // A zero-size box 2 means the frame has no muzzle point, so nothing is fired.
        if(tmpRectA[0] == tmpRectA[2] && tmpRectA[1] == tmpRectA[3])
        {
            return;
        }
        int i = readValueD();
        // The effect appears at the bottom-right corner of box 2, offset from the hero's pixel
        // position. The facing flags set its direction.
        GameCanvas.effectsLayer.spawnBullets(FrameData.effectIds[i], (posX >> 8) + tmpRectA[2], (posY >> 8) + tmpRectA[3], hasFlags(0x80000001), (short)1);
        spawnBullet();
        // Grenade throws use no ammo.
        if(typeIndex == 28)
            return;
        // Each shot with animation 11 or 10 spends one ammo[1] or ammo[2]. Hitting exactly zero
        // switches back to weapon animation 0 through state 29.
        if(animationID == 11)
        {
            ammo[1]--;
            if(ammo[1] == 0)
            {
                actionID = 4;
                animationID = 0;
                setState(29, -1, true);
            }
        }
        
        if(animationID == 10)
        {
            ammo[2]--;
            if(ammo[2] == 0) // out of ammo: switch back
            {
                actionID = 4;
                animationID = 0;
                setState(29, -1, true);
            }
        }
    }
    
    static {
        (new int[1][])[0] = new int[] {
            130, 120, 200
        };
        // Slot 0 starts at 999, and the other slots start empty until pickups fill them.
        ammo = new int[] {
            999, 0, 0, 0
        };
        weaponMode = 0;
        // Entries are the animationIDs for weapons 0, 11 and 10. fireWeapon ties 11 to ammo[1] and
        // 10 to ammo[2].
        weaponOrder = (new int[] {
            0, 11, 10, -1
        });
        // Combo 0 has two steps and combos 1 and 2 have three. Every step expects the attack key
        // 0x4000.
        comboKeys = (new int[][] {
            new int[] {
                0x4000, 0x4000
            },
            new int[] {
                0x4000, 0x4000, 0x4000
            },
            new int[] {
                0x4000, 0x4000, 0x4000
            }
        });
        // Only combo 0 has real animation ids. comboSequences has no row for index 2.
        comboSequences = (new int[][] {
        	new int[] {
                35, 36
            },
            new int[] {
                -1, -1 , -1
            }
        });
        // Derived from comboKeys, so the combo loops cover all three key rows.
        comboCount = comboKeys.length;
        short modeTable[][] = {
            {
                1, -1, 0
            }, {
                -1, 0, 0
            }, {
                -1, 0, 0
            }
        };
        // Each non-empty row holds eleven animation ids. Row 1 is empty.
        stateAnimTable = (new short[][] {
        	{
                37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47
        	},
            new short[0],
            {
            	60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70
            }
        });
    }
}
