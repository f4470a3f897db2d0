/*
 * Runs the per-update behaviour of several kinds of actor, chosen in update from the class id that
 * ActorTables.classIds gives for classID. Classes 52 (regular) and 201 (boss) load their tuning
 * from getAttribute on the update where a flag mask is set, then wait until checkTrigger succeeds.
 * After that a regular unit runs a state machine keyed by typeIndex: rollNextAction draws a 0–100
 * roll against cumulative thresholds, decideNextAction turns it into a state through enterState,
 * and dispatchState runs that state's handler. Class 53 runs a parallel flying machine:
 * pickNextMoveRoll, pickNextMove and enterAnimState steer towards targetX and targetY, which are
 * placed relative to the player. The static scratch rectangles Actor.tmpRectA and tmpRectB are
 * overwritten by many methods here, so a value read into them is only good until the next fill.
 */
package unnamed;

public final class Unit extends Actor {
   /**
    * Read by rollNextAction with an inclusive compare in a fixed order, so these and the chances
    * below act as cumulative upper bounds, not separate percentages; any value of 25 or less never
    * wins, because roll 0–25 is claimed first for variant 3.
    */
   private short attackChanceVariant0;
   private short attackChanceVariant1;
   private short attackChanceVariant2;
   private short chargeChance;
   private short retreatChance;
   private short cooldownChance;
   private short approachChance;
   private short idleChance;
   private short timerStateChance;
   /**
    * Chance for decideNextAction to turn round and charge when retreat or cooldown was rolled but
    * the target is out of detectRange; updateRegular replaces this default from attribute 16413.
    */
   private short turnChargeChance = 40;
   /**
    * Read together with lowHealthThreshold by the final check in updateGuard.
    */
   private short lowHealthRollChance;
   private short lowHealthThreshold;
   /**
    * Compared with a strict < in rollDash, so 0 never succeeds.
    */
   private short dashChance;
   /**
    * The approach, charge, retreat and cooldown durations count updates: the handlers add
    * getStateSpeed to actionTimer and compare it with duration times getStateSpeed. timerDuration
    * is compared with a timer that grows by 1.
    */
   private short chargeDuration;
   private short cooldownDuration;
   private short retreatDuration;
   private short approachDuration;
   private short timerDuration;
   private short attackVariant; // variant handed to pickAttack when entering state 3
   /**
    * Horizontal reach in draw units for pickAttack's facing-aware check; detectRange is the reach
    * for the checks that ignore facing.
    */
   private short attackRange;
   private short storedAttribute21;
   private short storedAttribute22;
   private short detectRange;
   /**
    * Remembers whether guard row 2 or row 5 led into row 4, so that a guard ending at zero health
    * can pick the matching rest animation; cleared to 0 once used.
    */
   private short lastGuardAnimation;
   /* 0: approach, 1: charge, 2: retreat, 3: attack, 4: rest, 5: guard,
    * 7: wait for animation, 8: timer, 9: wander, 10: cooldown, 12: flee */
   public static final int[][] STATE_ANIMATIONS = new int[][]{{4, 4}, {6}, {-1}, {5, 7, 8}, {23, 23, 23}, {0, 1, 2, 21, 20, 3}, new int[0], {-1}, {-1}, {19}, {6}, {-1}, new int[0], new int[0]};
   /**
    * Boss animation rows: updateBoss cycles rows 1–4 while alive and plays row 5 once stats[1]
    * reaches 0.
    */
   private static final byte[][] WAIT_ANIMATIONS;
   /**
    * Starts at 0, so the boss's first animation is row 0; after that the cycle in updateBoss skips
    * 0.
    */
   public short waitAnimIndex = 0;
   /**
    * Static, so every Unit shares one count; only the boss path shown here moves by it and counts
    * it down.
    */
   public static short shakeCount = 0;
   /**
    * Lets rollDash roll only once until the current guard animation finishes and updateGuard sets
    * this back to true.
    */
   private boolean dashReady = true;
   private static final byte[][] PUSH_ANIMATIONS;
   private static final byte[][] SWAY_ANIMATIONS;
   /**
    * Offsets use the same scale as posX, where >>8 gives draw units: 20480 is 80 draw units, 30720
    * is 120 and 7680 is 30.
    */
   private short hoverOffsetX = 20480;
   private short hoverOffsetY = 30720;
   private short strikeOffsetX = 7680;
   private short strikeOffsetY = 7680;
   /**
    * Drone destination in posX/posY scale, set by pickNextMove, updateDefSetup and updateDefGuard
    * and consumed by moveTowards.
    */
   private int targetX;
   private int targetY;
   /**
    * Roll of 0–100 from pickNextMove: 50 or less puts the hover point left of the player, anything
    * higher puts it right.
    */
   private int sideRoll;
   /**
    * Animation ids for the flying states, indexed by typeIndex in enterAnimState; the regular
    * states use STATE_ANIMATIONS instead.
    */
   public static final int[][] FLYER_ANIMATIONS = new int[][]{{0}, {1}, {1}, {4}, {6}, {6}, new int[0], {-1}, {-1}, {1}, {-1}, new int[0], {1}, {5}};

   /**
    * Returns a new two-element array on each call: Actor.defaultFrames followed by an empty array.
    */
   public final byte[][] getFrameData() {
      final byte[][] data = new byte[2][];
      data[0] = Actor.defaultFrames;
      data[1] = new byte[0];
      return data;
   }
   
   /**
    * For actors with class flag 8, resets motion, clears collision flags and ORs 16777217 into
    * moveMask before Actor's own reset runs.
    */
   public final void reset() {
      if (this.hasClassFlag(8)) {
         this.resetMotion();
         this.clearCollisionFlags();
         this.moveMask |= 16777217;
      }
      super.reset();
   }
   
   /**
    * Calls performAction first and then switches on typeIndex as it stands afterwards, not on
    * statei. States 5 and 6 have no case, so their animation is left as it was. Always returns
    * true.
    */
   public final boolean enterState(final int statei, final boolean resetAnim) {
      super.performAction(statei);
      if (resetAnim) {
         switch(super.typeIndex) {
         case 0: this.setAnimation(STATE_ANIMATIONS[0][0]); break;
         case 1: this.setAnimation(STATE_ANIMATIONS[1][0]); break;
         case 2: this.setAnimation(STATE_ANIMATIONS[2][0]); break;
         case 3: 
            // The attack animation depends on attackVariant, which the last attack roll in
            // rollNextAction stored.
            this.pickAttack(this.attackVariant); break;
         case 4: this.setAnimation(STATE_ANIMATIONS[4][0]); break;
         case 7: this.setAnimation(STATE_ANIMATIONS[7][0]); break;
         case 8: this.setAnimation(STATE_ANIMATIONS[8][0]); break;
         case 9: this.setAnimation(STATE_ANIMATIONS[9][0]); break;
         // Entering cooldown also reverses the horizontal velocity.
         case 10: this.setAnimation(STATE_ANIMATIONS[10][0]); super.velX = -super.velX; break;
         case 11: this.setAnimation(STATE_ANIMATIONS[11][0]); break;
         case 12: this.setAnimation(STATE_ANIMATIONS[12][0]); break;
         }
      }
      return true;
   }
   
   public final boolean update() {
      // The class id is read once, before super.update, and picks both the autoPatrol copy and the
      // handler.
      final short actorClass = ActorTables.classIds[super.classID];
      if (actorClass == 52 || actorClass == 201) {
         // Copied before super.update, so the base update sees whether this regular unit or boss
         // has been triggered yet.
         super.autoPatrol = super.targetable;
      }
      if (!super.update()) {
         return false;
      } else {
         switch(actorClass) {
         case 27: this.updateTrap(); break;
         case 28: this.updateAirStrike(); break;
         case 52: this.updateRegular(); break;
         case 53: this.updateDrone(); break;
         case 54: this.updateRoller(); break;
         case 55: this.updateGrenade(); break;
         case 201: this.updateBoss(); break;
         }
         // Cleared only after a handler has had a full update; if super.update returns false,
         // nothing here runs and the flag is left as it was.
         super.initialized = false;
         return true;
      }
   }
   
   /**
    * Works in draw units (positions >>8) and applies the checks cheapest first: facing (only when
    * hasDirection is set), a vertical gap under 63 from eye level (own y plus animation.boxes[1]),
    * a clear line to one of two points on the target, and finally horizontal distance. Example:
    * own x 100 and target x 140 pass with attackRange 40 and fail with 39.
    */
   public final boolean canAttackTarget(final int attackRange, final boolean hasDirection) {
      final Actor target = GameCanvas.player;
      final int myDrawX = super.posX >> 8;
      final int myDrawY = super.posY >> 8;
      final int targetX = target.posX >> 8;
      final int targetY = target.posY >> 8;
      final int eyeLevelOffset = myDrawY + super.animation.boxes[1];
      // The flag mask -2147483647 has to be set exactly when the target lies to the left;
      // otherwise the target is behind and the check fails.
      if (hasDirection && myDrawX > targetX != this.hasFlags(-2147483647)) {
         return false;
      } else if (Math.abs(targetY - eyeLevelOffset) >= 63) {
         return false;
      } else if (!DrawUtil.hasClearLine(myDrawX, eyeLevelOffset, targetX, targetY + target.getAttribute(3)) 
             && !DrawUtil.hasClearLine(myDrawX, eyeLevelOffset, targetX, targetY + target.getAttribute(1))) {
         return false;
      } else {
         final int distX = Math.abs(myDrawX - targetX);
         return distX <= attackRange;
      }
   }

   /*
    * Rolls the next action; an attack roll also picks the attack variant.
    */
   private int rollNextAction() {
      // Checks run in order and the first threshold the roll is at or below wins. Example with
      // attackChanceVariant0 40 and chargeChance 60: a roll of 10 gives attack variant 3, 30 gives
      // variant 0, and 50 gives charge (1).
      final int roll = DrawUtil.randomInRange(0, 100);
      if (this.isAtMost(roll, 25)) {
         this.attackVariant = 3;
         return 3;
      }
      if (this.isAtMost(roll, this.attackChanceVariant0)) {
         this.attackVariant = 0;
         return 3;
      }
      if (this.isAtMost(roll, this.attackChanceVariant1)) {
         this.attackVariant = 1;
         return 3;
      }
      if (this.isAtMost(roll, this.attackChanceVariant2)) {
         this.attackVariant = 2;
         return 3;
      }
      if (this.isAtMost(roll, this.chargeChance)) {
         return 1;
      }
      if (this.isAtMost(roll, this.retreatChance)) {
         return 2;
      }
      if (this.isAtMost(roll, this.cooldownChance)) {
         return 10;
      }
      if (this.isAtMost(roll, this.approachChance)) {
         return 0;
      }
      if (this.isAtMost(roll, this.idleChance)) {
         return 6;
      }
      // A roll above every threshold gives -1. Both -1 and the idle result 6 fall to the default
      // branch in decideNextAction, so the state stays as it is.
      return -1;
   }
   
   /*
    * Description: Executed during updateRegular
    * Decides next action on cycle completion. Mirrors itself to face the target
    * when appropriate.
    */
   private void decideNextAction() {
      switch(this.rollNextAction()) {
         case 0:
            // Turns to face the player only when it is on the far side and within detectRange,
            // ignoring facing; the same check runs before charge and retreat.
            if (!this.isLeftOf(GameCanvas.player) && this.canAttackTarget(this.detectRange, false)) {
               this.mirrorFrame();
            }
            this.enterState(0, true);
            break;
         case 1:
            if (!this.isLeftOf(GameCanvas.player) && this.canAttackTarget(this.detectRange, false)) {
               this.mirrorFrame();
            }
            this.enterState(1, true);
            break;
         case 2:
            if (!this.isLeftOf(GameCanvas.player) && this.canAttackTarget(this.detectRange, false)) {
               this.mirrorFrame();
            }
            // Retreat is entered only while the target is within detectRange. Otherwise either the
            // turn-and-charge roll succeeds, or the method calls itself and draws a fresh roll.
            if (this.canAttackTarget(this.detectRange, false)) {
               this.enterState(2, true);
            } else if (this.rollPercent(this.turnChargeChance)) {
               this.mirrorFrame();
               this.enterState(1, true);
            } else {
               this.decideNextAction();
            }
            break;
         case 3:
            this.enterState(3, true);
            break;
         case 10:
            if (this.canAttackTarget(this.detectRange, false)) {
               this.enterState(10, true);
            } else if (this.rollPercent(this.turnChargeChance)) {
               this.mirrorFrame();
               this.enterState(1, true);
            } else {
               this.decideNextAction();
            }
            break;
         default:
      }
   }
   
   /*
    * Description: Executed during update
    */
   public final void updateBoss() {
      if (this.hasFlags(1074266112)) {
         this.clearFlags(1074266112);
         this.stats[5] = this.getAttribute(16403);
         this.stats[1] = this.stats[2] = this.getAttribute(16399);
         this.stats[27] = this.getAttribute(16402);
         this.extraA = this.getAttribute(16400);
         this.boss = this.getAttribute(16401) == 1;
         this.extraB = this.getAttribute(16404);
         this.extraC = this.getAttribute(16405);
         this.extraD = this.getAttribute(16406);
         this.startPatrol();
         this.setAnimation(WAIT_ANIMATIONS[this.waitAnimIndex][0]);
         return;
      } else if (!super.targetable) { // not yet triggered
         // Returns even when the trigger fires, so the live path starts on the next update.
         super.targetable = checkTrigger();
         return;
      } else if (this.hasAttribute(super.actorID, -2147483520)) {
         return;
      } else if (this.stats[1] <= 0) {
         // Switches to wait row 5 and performAction(4) only if row 5 is not already playing, so
         // the zero-health animation does not restart on every update.
         if (super.actionID != WAIT_ANIMATIONS[5][0]) {
            this.performAction(4);
            this.setAnimation(WAIT_ANIMATIONS[5][0]);
         }
         if (super.actionID == WAIT_ANIMATIONS[5][0] && super.animation.hasFlag(4)) {
            this.deactivate(false);
            return;
         }
         if (this.isAtFrame() && super.actionID == WAIT_ANIMATIONS[5][0]) {
            // While row 5 plays, each isAtFrame update sends move readValueD()+16 through
            // sendMove.
            this.sendMove(this.readValueD() + 16);
         }
         return;
      } else {

         // On stage 8 the boss advances 256 (one draw unit) per update and the camera is fixed to
         // it at x+45 and y 223; if the player's box 1 overlaps the boss's box 1, the player takes
         // 100 damage.
         if (GameCanvas.currentStage == 8) {
            super.posX += 256;
            Camera.centerX = (super.posX >> 8) + 45;
            Camera.centerY = 223;
            GameCanvas.player.fillBoundsWorld(1, Actor.tmpRectA);
            this.fillBoundsWorld(1, Actor.tmpRectB);
            if (DrawUtil.rectsOverlap(Actor.tmpRectA, Actor.tmpRectB)) {
               GameCanvas.player.tryTakeDamage(100);
            }
         }
         if (super.animation.hasFlag(4)) {
            // Each finished animation advances the index as (i+1) % 5, and 0 is bumped to 1, so it
            // cycles 1, 2, 3, 4, 1…; from 4 the result is 5 % 5 = 0, which becomes 1. Row 5 is
            // never reached this way.
            ++this.waitAnimIndex;
            this.waitAnimIndex %= 5;
            if (this.waitAnimIndex == 0) {
                ++this.waitAnimIndex;
            }
            this.setAnimation(WAIT_ANIMATIONS[this.waitAnimIndex][0]);
         }
         // Example: a count of 4 moves up 256 twice (4→3, 3→2) and then down 256 twice (2→1, 1→0),
         // which brings the boss back to where it started.
         if (shakeCount > 2) {
            super.posY -= 256;
            --shakeCount;
         } else if (shakeCount > 0) {
            super.posY += 256;
            --shakeCount;
         }
         if (!this.isAtFrame()) {
            return;
         } else {
            // On the attack frame, sends attack effect 3, then consumes the hit mask 1074790400
            // with move 16.
            this.sendAttackEffect(3, (short)0);
            if (this.hasFlags(1074790400)) {
               this.clearFlags(1074790400);
               this.sendMove(16);
            }
         }
      }
   }

   /**
    * Picks a spawn point for effect FrameData.effectIds[idx]: box 2 in local coordinates, unless
    * ProjectileManager.lastHitBox is set. That box is nulled on every call, so a stored hit box
    * serves a single call. The facing flag mask -2147483647 goes to spawnBullets with a final
    * argument of 2.
    */
   public final void sendMove(final int idx) {
      super.fillBoundsLocal(2, Actor.tmpRectA);
      if (ProjectileManager.lastHitBox != null) {
         System.arraycopy(ProjectileManager.lastHitBox, 0, Actor.tmpRectA, 0, 4);
      }
      ProjectileManager.lastHitBox = null;
      if (Actor.tmpRectA[0] != Actor.tmpRectA[2] || Actor.tmpRectA[1] != Actor.tmpRectA[3]) { // not for empty hitboxes
         if (super.actionID != WAIT_ANIMATIONS[5][0]) {
            GameCanvas.effectsLayer.spawnBullets(FrameData.effectIds[idx], Actor.tmpRectA[0], Actor.tmpRectA[1], this.hasFlags(-2147483647), (short) 2);
         } else {
            // During boss wait row 5 the rectangle's third and fourth values are used as offsets
            // from the actor's draw position; otherwise its first two values are used directly.
            GameCanvas.effectsLayer.spawnBullets(FrameData.effectIds[idx], (super.posX >> 8) + Actor.tmpRectA[2], (super.posY >> 8) + Actor.tmpRectA[3], this.hasFlags(-2147483647), (short) 2);
         }
      }   
   }
   
   /*
    * Description: Executed during update
    */
   public final void updateRegular() {
      // Load step, run once per setting of the mask: copies the tuning attributes into fields,
      // stats, timers and extras, then chooses the first state and starts patrol.
      if (this.hasFlags(1074266112)) {
         this.clearFlags(1074266112);
         this.applyFall();
         this.stats[1] = this.stats[2] = this.getAttribute(16399);
         // Health of 100 or less is raised to 100: an attribute of 60 gives 100, while 250 stays
         // 250.
         if (this.stats[1] <= 100) {
            this.stats[1] = this.stats[2] = 100;
         }
         this.stats[5] = this.getAttribute(16400);
         this.attackChanceVariant0 = this.getAttribute(16401);
         this.attackChanceVariant1 = this.getAttribute(16402);
         this.attackChanceVariant2 = this.getAttribute(16403);
         this.chargeChance = this.getAttribute(16404);
         this.retreatChance = this.getAttribute(16405);
         this.cooldownChance = this.getAttribute(16406);
         this.approachChance = this.getAttribute(16407); 
         this.idleChance = this.getAttribute(16408); 
         this.timerDuration = this.getAttribute(16409);
         this.lowHealthRollChance = this.getAttribute(16412);
         this.turnChargeChance = this.getAttribute(16413); 
         this.timerStateChance = this.getAttribute(16411);
         this.dashChance = this.getAttribute(16410);
         this.chargeDuration = this.getAttribute(16415); 
         this.cooldownDuration = this.getAttribute(16416);
         this.retreatDuration = this.getAttribute(16417);
         this.approachDuration = this.getAttribute(16418);
         this.lowHealthThreshold = this.getAttribute(16414);
         this.detectRange = this.getAttribute(16419);
         this.attackRange = this.getAttribute(16420); 
         this.storedAttribute21 = this.getAttribute(16421);
         this.storedAttribute22 = this.getAttribute(16422);
         this.stats[27] = this.getAttribute(16426);
         this.timers[0] = this.getAttribute(16425);
         // Static on Actor, so the most recently loaded regular unit sets it for all actors.
         Actor.lowStatThreshold = this.getAttribute(16424);
         this.extraA = this.getAttribute(16428);
         this.extraB = this.getAttribute(16429);
         this.extraC = this.getAttribute(16430);
         this.extraD = this.getAttribute(16431);
         this.boss = this.getAttribute(16433) == 1;
         this.stopped = this.getAttribute(16434) == 1;
         // The first action is chosen on the load update itself; it is not rolled again after the
         // trigger fires.
         this.decideNextAction();
         this.startPatrol();
         return;
      }
      if (!super.targetable) { // not yet triggered
         super.targetable = checkTrigger();
         return;
      } else if (this.hasAttribute(super.actorID, -2147483520)) {
         return;
      } else {  
         // Order per update: react to hits, tick timer 0, move with collisions, then run the state
         // handler, so the handler sees this update's movement results.
         this.updateReactive();
         this.tickTimerAt(0);
         this.moveWithCollisions();
         this.dispatchState();
      } 
   }

   /*
    * Description: Executed during updateRegular and updateBoss
    */
   public final boolean checkTrigger() {
      switch (this.extraB) {
         case 0:
            if (this.extraA != -1) {
               return true;
            }
            break;
         case 1:
            Actor.readBounds(super.actorID, Actor.tmpRectA);
            if (DrawUtil.rectsOverlap(Camera.viewBounds, Actor.tmpRectA)) {
               return true;
            }
            break;
         case 2: 
            if (this.extraD != -1) {
               for (int i = 0; i < Tracker.triggeredIds.size(); i++) {
                  // The tracker stores ids as strings; Integer.parseInt throws
                  // NumberFormatException on a non-numeric entry.
                  final int id = Integer.parseInt((String)Tracker.triggeredIds.elementAt(i));
                  Actor other;
                  if (GameCanvas.actors[id].hasClassFlag(1) && (other = (Unit)GameCanvas.actors[id]).actorID == this.extraD && other.typeIndex == 4) {
                     return true;
                  }
               }
            }
            break;
         case 3:
            Unit other;
            if (this.extraD != -1 && (other = (Unit)GameCanvas.actors[GameCanvas.actorSlotIndex[this.extraD]]).stats[1] <= this.extraC) {
               return true;
            }
            break;
         default:
            break;
      }
      return false;
    }

    /*
     * Description: Executed during updateRegular
     */
    private void dispatchState() {
      // States 6 and 11 have no handler, so a unit in either does nothing here until a hit
      // reaction changes its state.
      switch(super.typeIndex) {
      case 0: this.updateApproach(); return;
      case 1: this.updateCharge(); return;
      case 2: this.updateRetreat(); return;
      case 3: this.updateSwoop(); return;
      case 4: this.updateRest(); return;
      case 5: this.updateGuard(); return;
      case 7: this.updateWaitPlayer(); return;
      case 8: this.updateTimer(); return;
      case 9: this.updateWander(); break;
      case 10: this.updateCooldown(); return;
      case 12: this.updateFlee(); return;
      default: break;
      }
    }

    private void updateWander() {
       // Wander is left for approach as soon as touchingSolid is set again; while it lasts, the
       // wander animation is set on every update.
       if (super.touchingSolid) {
          this.enterState(0, true);
          return;
       }
       super.setAnimation(STATE_ANIMATIONS[9][0]);
    }

    /*
     * Description: Executed during dispatchState
     */
    private void updateApproach() {
      // Example: with a speed of 2 and approachDuration 12, the timer reaches 24 ≥ 24 after 12
      // updates. Losing touchingSolid then switches to wander, after any action chosen in the same
      // update.
      super.actionTimer += this.getStateSpeed();
      if (!this.isLeftOf(GameCanvas.player) && this.canAttackTarget(this.detectRange, false)) {
         this.mirrorFrame();
      }
      if (super.actionTimer >= this.approachDuration * this.getStateSpeed()) {
         this.decideNextAction();
      }
      if (!super.touchingSolid) {
         this.enterState(9, true);
      }
   }  
   
    /*
     * Description: Executed during dispatchState
     */
    private void updateCharge() {
      super.actionTimer += this.getStateSpeed();
      // blockedAhead is true when blockedLeft is set or hitLeftEdge is clear; either case flips
      // the unit.
      if (this.blockedAhead()) {
         this.mirrorFrame();
      }
      if (super.actionTimer >= this.chargeDuration * this.getStateSpeed()) {
         this.decideNextAction();
      }
    }
    
   /*
    * Description: Executed during dispatchState
    */
   private void updateRetreat() {
      super.actionTimer += this.getStateSpeed();
      if (this.blockedAhead()) {
         this.mirrorFrame();
      }
      if (super.actionTimer >= this.retreatDuration * this.getStateSpeed()) {
         this.decideNextAction();
      }
   }

   /*
    * Description: Executed during dispatchState
    */
   private void updateCooldown() {
      super.actionTimer += this.getStateSpeed();
      // Cooldown also ends early when blockedBehind reports blockedRight set or hitRightEdge
      // clear.
      if (super.actionTimer >= this.cooldownDuration * this.getStateSpeed() || this.blockedBehind()) {
         this.decideNextAction();
      } 
   }

   /*
    * Description: Executed during dispatchState
    */
   private void updateSwoop() {
      // Variants 1 and 3 send attack effect 3 and variant 2 sends effect 0; variant 0, which
      // pickAttack sets when the target is in reach, sends nothing from here.
      if (this.attackVariant != 1 && this.attackVariant != 3) {
         if (this.attackVariant == 2) {
            this.sendAttackEffect(0, (short)0);
         }
      } else {
         this.sendAttackEffect(3, (short)0);
      }
      if (super.animation.hasFlag(4)) {
         this.decideNextAction();
      }
      this.pushAway();
   }

    /*
     * Description: Executed during dispatchState
     */
    private void updateGuard() {
      // During guard rows 0 and 1, rollDash gets one chance per guard cycle to jump straight into
      // the attack state.
      if ((super.actionID == STATE_ANIMATIONS[5][0] || super.actionID == STATE_ANIMATIONS[5][1]) && this.rollDash()) {
         this.enterState(3, true);
      } else if (super.animation.hasFlag(4)) {
         this.dashReady = true;
         if (super.actionID == STATE_ANIMATIONS[5][0] || super.actionID == STATE_ANIMATIONS[5][1]) {
            this.enterState(0, true);
            super.animation.clearFlag(8);
         } else if (super.actionID == STATE_ANIMATIONS[5][2] || super.actionID == STATE_ANIMATIONS[5][5]) {
            this.lastGuardAnimation = (short) super.actionID;
            this.setAnimation(STATE_ANIMATIONS[5][4]);
         } else if (super.actionID == STATE_ANIMATIONS[5][4]) {
            if (this.rollPercent(this.timerStateChance)) {
               this.enterState(8, true);
            } else {
               this.enterState(0, true);
            }
         }
         if (this.stats[1] <= 0) { 
            // Enters rest without the default animation and then chooses the rest row from the
            // remembered guard row: 2 gives rest row 1, 5 gives rest row 2, anything else rest row
            // 0.
            this.enterState(4, false);
            if (this.lastGuardAnimation == STATE_ANIMATIONS[5][2]) {
               this.setAnimation(STATE_ANIMATIONS[4][1]);
            } else if (this.lastGuardAnimation == STATE_ANIMATIONS[5][5]) {
               this.setAnimation(STATE_ANIMATIONS[4][2]);
            } else { 
               this.setAnimation(STATE_ANIMATIONS[4][0]);
            }
            this.lastGuardAnimation = 0;
            return;
         }
         if (this.rollPercent(this.lowHealthRollChance) && this.stats[1] <= this.lowHealthThreshold) {
            return;
         }
      }
    }

    /*
     * Description: Executed during dispatchState
     */
    private void updateWaitPlayer() {
      if (super.animation.hasFlag(4)) {
         this.decideNextAction();
      }
    }

    /*
     * Description: Executed during dispatchState
     */
    private void updateTimer() {
       // Grows by 1 per update, not by getStateSpeed, so timerDuration is a plain count of
       // updates.
       ++super.actionTimer;
       if (super.actionTimer >= this.timerDuration) {
          this.decideNextAction();
       }
    }
    
    private void updateFlee() {
       // Flee ends only when the actor's bounds no longer overlap Camera.viewBounds, and then the
       // actor is deactivated.
       if (!DrawUtil.rectsOverlap(Camera.viewBounds, Actor.readBounds(super.actorID, Actor.tmpRectA))) {
         this.deactivate(false);
       }
    }
    
    /*
     * Description: Executed during dispatchState
     */
    private void updateRest() {
       if (super.animation.hasFlag(4)) {
          this.deactivate(false);
       }
    }

    private boolean rollPercent(final int percentage) {
      // Inclusive compare, unlike the strict < in rollDash, so the threshold itself still counts
      // as success.
      return DrawUtil.randomInRange(0, 100) <= percentage;   
    }

   private boolean isAtMost(final int roll, final int threshold) {
      return roll <= threshold;
   }

   private boolean blockedAhead() {
      // Also true whenever hitLeftEdge is clear, not only when blockedLeft is set.
      return super.blockedLeft || !super.hitLeftEdge;
   }

   private boolean blockedBehind() {
      return super.blockedRight || !super.hitRightEdge;
   }

   /*
    * Description: Executed during updateGuard
    * Rolls once per guard cycle for a dash into the attack state.
    */
   private boolean rollDash() {
      // Clears dashReady before rolling, so a failed roll cannot be repeated until updateGuard
      // sees the animation finish. A success also sets stunTimer to 10.
      if (this.dashReady) {
         this.dashReady = false;
         final int roll = DrawUtil.randomInRange(0, 100);
         if (roll < this.dashChance) {
            super.stunTimer = 10;
            return true;
         }
      }
      return false;
   }

   /*
    * Description: Executed during enterState
    */
   private void pickAttack(final int attackAngle) {
      // Facing the target within attackRange overrides the rolled variant with 0 and attack row 0.
      // Otherwise variants 1 and 2 use rows 1 and 2, variant 3 uses animation 11, and variant 0
      // leaves the animation unchanged.
      if (this.canAttackTarget(this.attackRange, true)) {
         this.attackVariant = 0;
         this.setAnimation(STATE_ANIMATIONS[3][0]);
      } else if (attackAngle == 1) {
         this.setAnimation(STATE_ANIMATIONS[3][1]);
      } else if (attackAngle == 2) {
         this.setAnimation(STATE_ANIMATIONS[3][2]);
      } else if (attackAngle == 3) {
         this.setAnimation(11);
      }
   } 

   /*
    * Description: Executed during updateRegular
    * Reacts to being hit and turns to face the target.
    */
   private void updateReactive() {
      // On the hit mask, a queued action is consumed into state 7; without one, performAction(5)
      // enters guard without going through enterState. The mask is then cleared and the unit turns
      // towards the player.
      if (this.hasFlags(1074790400)) {
         if (super.actionQueued) {
            super.actionQueued = false;
            this.enterState(7, true);
         } else {
            this.performAction(5);
         }
         this.clearFlags(1074790400);
         if (!this.isLeftOf(GameCanvas.player)) {
            this.mirrorFrame();
         }
      }
   } 

   private void updateTrap() {
      // The update with the flag mask set only clears it; the trap acts from the next update on.
      if (this.hasFlags(1074266112)) {
         this.clearFlags(1074266112);
         return;
      }
      this.fillBoundsWorld(1, Actor.tmpRectA);
      // Needs box 1 to have both nonzero width and height, whereas sendMove accepts a box where
      // only one differs.
      if (Actor.tmpRectA[0] != Actor.tmpRectA[2] && Actor.tmpRectA[1] != Actor.tmpRectA[3]) {
         GameCanvas.player.fillBoundsWorld(1, Actor.tmpRectB);
         // Touching the player in push row 0 starts row 1; once row 1 finishes, the trap returns
         // to row 0 and skips the damage check for that update.
         if (super.actionID == PUSH_ANIMATIONS[0][0] && DrawUtil.rectsOverlap(Actor.tmpRectA, Actor.tmpRectB)) {
            this.setAnimation(PUSH_ANIMATIONS[1][0]);
         }
         if (super.actionID == PUSH_ANIMATIONS[1][0] && super.animation.hasFlag(4)) {
            this.setAnimation(PUSH_ANIMATIONS[0][0]);
            return;
         }
         if (!this.isAtFrame()) {
            return;
         }
         if (this.touches(GameCanvas.player)) {
            // On the animation's marked frame, contact deals 10 damage.
            GameCanvas.player.tryTakeDamage(10);
         }
      }
   }

   private void updateAirStrike() {
      // flagCounters[0..2] come from attributes; [1] is the dive speed before <<8 and [2] is the
      // hold length. During the run, [3] marks the lock, [4],[5] store the player's draw position
      // and [6],[7] store the actor's own.
      if (this.hasFlags(1074266112)) {
         this.clearFlags(1074266112);
         this.flagCounters[0] = this.getAttribute(16399);
         this.flagCounters[1] = this.getAttribute(16400);
         this.flagCounters[2] = this.getAttribute(16401);
      } else if (SWAY_ANIMATIONS[0][0] == super.actionID) {
         // Locks once: records both positions, then moves to the player's x and the vertical
         // middle of the actor's bounds.
         if (this.canHit(GameCanvas.player) && this.flagCounters[3] == 0) {
            Actor.readBounds(super.actorID, Actor.tmpRectB);
            this.flagCounters[4] = GameCanvas.player.posX >> 8;
            this.flagCounters[5] = GameCanvas.player.posY >> 8;
            this.flagCounters[3] = 1;
            this.flagCounters[6] = super.posX >> 8;
            this.flagCounters[7] = super.posY >> 8;
            super.posX = this.flagCounters[4] << 8;
            // Division binds tighter than the shift, so the middle is taken in draw units first:
            // bounds 40 and 60 give 50, which becomes 12800.
            super.posY = (Actor.tmpRectB[1] + Actor.tmpRectB[3]) / 2 << 8;
         }
         if (this.flagCounters[3] == 1) {
            this.setFlags(-2147483640);
            ++super.actionTimer;
            // Sets flag mask -2147483640 on every update while locked. When actionTimer reaches
            // flagCounters[2], the actor returns to its saved spot and starts the dive.
            if (super.actionTimer >= this.flagCounters[2]) {
               super.posX = this.flagCounters[6] << 8;
               super.posY = this.flagCounters[7] << 8;
               this.setAnimation(SWAY_ANIMATIONS[1][0]);
               return;
            }
         }
      } else if (SWAY_ANIMATIONS[1][0] == super.actionID) {
         // Dives at flagCounters[1] << 8 towards the player position recorded at lock time, not
         // the current one, and switches to row 3 on arrival.
         if (this.moveTowards(this.flagCounters[4] << 8, this.flagCounters[5] << 8, this.flagCounters[1] << 8)) {
            this.setAnimation(SWAY_ANIMATIONS[3][0]);
         }
         this.pushAway();
      } else if (SWAY_ANIMATIONS[3][0] == super.actionID) {
         this.pushAway();
         // The strike deactivates when row 3's animation finishes.
         if (super.animation.hasFlag(4)) {
            this.deactivate(false);
         }
      }
   }

   private void updateDrone() {
      if (this.hasFlags(1074266112)) {
         this.clearFlags(1074266112);
         // Fixed cumulative bounds for pickNextMoveRoll: roll 0–30 approach, 31–60 hover move (1),
         // 61–80 strike run (2), 81–100 drift (10).
         this.approachChance = 30; 
         this.chargeChance = 60;
         this.retreatChance = 80;
         this.cooldownChance = 100;
         this.approachDuration = 12;
         this.cooldownDuration = 6;
         // Health is fixed at 1000 here; no health attribute is read for drones.
         this.stats[1] = (this.stats[2] = 1000);
         this.pickNextMove();
         return;
      } 
      // Hit reaction runs first, so a state change it makes is dispatched in the same update.
      this.updateEngage();
      this.dispatchDroneState();
   }

   private void dispatchDroneState() {
      // Flying state flow: 1 and 10 pick again on arrival, 2 arrives and plays 3, 3 and 5 aim
      // above-left of the player and go to 13, 13 returns to 0 on arrival, and 4 deactivates when
      // its animation ends; 7, 8 and 12 do nothing.
      switch(super.typeIndex) {
      case 0: this.updateDefApproach(); return;
      case 1: this.updateDefWait(); return;
      case 2: this.updateDefCharge(); return;
      case 3: this.updateDefSetup(); return;
      case 4: this.updateDefRest(); break;
      case 5: this.updateDefGuard(); return;
      case 7:
      case 8: return;
      case 10: this.updateDefCooldown(); return;
      case 12: return;
      case 13: this.updateDefFlee(); return;
      default: break;
      }
   }
   
   private void updateDefApproach() {
      // Same scaled timer as the regular approach, but the drone always turns to face the player,
      // with no range check.
      super.actionTimer += this.getStateSpeed();
      if (!this.isLeftOf(GameCanvas.player)) {
         this.mirrorFrame();
      }
      if (super.actionTimer >= this.approachDuration * this.getStateSpeed()) {
         this.pickNextMove();
      }
   }

   private void updateDefWait() {
      if (!this.isLeftOf(GameCanvas.player)) {
         this.mirrorFrame();
      }
      // Arrival speeds are in posX scale: 1536 for hover moves, 2560 for strike runs and 2048 for
      // drift and return.
      if (this.moveTowards(this.targetX, this.targetY, 1536)) {
         this.pickNextMove();
      }
   }

   private void updateDefCharge() {
      if (!this.isLeftOf(GameCanvas.player)) {
         this.mirrorFrame();
      }
      if (this.moveTowards(this.targetX, this.targetY, 2560)) {
         this.enterAnimState(3, true);
      }
   }

   private void updateDefSetup() {
      if (super.animation.hasFlag(4)) {
         // Once the attack animation ends, the drone aims 80 draw units left of and 120 above the
         // player and returns there through state 13.
         this.targetX = GameCanvas.player.posX - this.hoverOffsetX;
         this.targetY = GameCanvas.player.posY - this.hoverOffsetY;
         this.enterAnimState(13, true); 
      }
      this.pushAway();
   }

   private void updateDefCooldown() {
      if (this.moveTowards(this.targetX, this.targetY, 2048)) {
         this.pickNextMove();
      }
   }

   private void updateDefFlee() {
      if (this.moveTowards(this.targetX, this.targetY, 2048)) {
         this.enterAnimState(0, true);
      }
   }

   private void updateDefGuard() {
      if (super.animation.hasFlag(4)) {
         this.targetX = GameCanvas.player.posX - this.hoverOffsetX;
         this.targetY = GameCanvas.player.posY - this.hoverOffsetY;
         this.enterAnimState(13, true); 
      }
   }

   private void updateDefRest() {
      if (super.animation.hasFlag(4)) {
         this.deactivate(false);
      }
   }

   private void pickNextMove() {
      // Example: a roll of 72 is above 30 and 60 but at or below 80, so it gives the strike run.
      switch (this.pickNextMoveRoll()) {
         case 0:
            if (!this.isLeftOf(GameCanvas.player)) {
               this.mirrorFrame();
            }
            this.enterAnimState(0, true);
            return;
         case 1:
            if (!this.isLeftOf(GameCanvas.player)) {
               this.mirrorFrame();
            }
            // Kept so that a new hover point identical to the old one can be detected.
            final int previousX = this.targetX;
            final int previousY = this.targetY;
            this.sideRoll = DrawUtil.randomInRange(0, 100);
            if (this.isAtMost(this.sideRoll, 50)) {
               this.targetX = GameCanvas.player.posX - this.hoverOffsetX;
            } else {
               this.targetX = GameCanvas.player.posX + this.hoverOffsetX;
            }
            this.targetY = GameCanvas.player.posY - this.hoverOffsetY;
            // same spot as before: roll again
            if (previousX == this.targetX && this.targetY == previousY) {
               this.pickNextMove();
               return;
            }
            this.enterAnimState(1, true);
            return;
         case 2:
            // The strike point stays on the drone's current side: 30 draw units beside the player
            // and 30 above.
            if (super.posX >= GameCanvas.player.posX) {
               this.targetX = GameCanvas.player.posX + this.strikeOffsetX;
            } else {
               this.targetX = GameCanvas.player.posX - this.strikeOffsetX;
            }
            this.targetY = GameCanvas.player.posY - this.strikeOffsetY;
            this.enterAnimState(2, true);
            return;
         case 10:
            // Drift target is 20 draw units diagonally away in one of four directions, each axis
            // decided by its own roll below 50.
            final int directionX = DrawUtil.randomInRange(0, 100) < 50 ? -1 : 1;
            final int directionY = DrawUtil.randomInRange(0, 100) < 50 ? -1 : 1;
            this.targetX = super.posX + directionX * 5120;
            this.targetY = super.posY + directionY * 5120;
            this.enterAnimState(10, true);
            break;
         default:
            break;
      }
   }

   /**
    * The flying counterpart of enterState: it switches on typeIndex after performAction and takes
    * ids from FLYER_ANIMATIONS. Always returns true.
    */
   public final boolean enterAnimState(final int statei, final boolean resetAnim) {
      super.performAction(statei);
      if (resetAnim) {
         switch(super.typeIndex) {
         case 0: this.setAnimation(FLYER_ANIMATIONS[0][0]); break;
         case 1: this.setAnimation(FLYER_ANIMATIONS[1][0]); break;
         case 2: this.setAnimation(FLYER_ANIMATIONS[2][0]); break;
         case 3: this.setAnimation(FLYER_ANIMATIONS[3][0]); break;
         case 4: this.setAnimation(FLYER_ANIMATIONS[4][0]); break;
         case 5: this.setAnimation(FLYER_ANIMATIONS[5][0]); break;
         case 7: this.setAnimation(FLYER_ANIMATIONS[7][0]); break;
         case 8: this.setAnimation(FLYER_ANIMATIONS[8][0]); break;
         case 10: this.setAnimation(FLYER_ANIMATIONS[10][0]); break;
         case 11: this.setAnimation(FLYER_ANIMATIONS[11][0]); break;
         case 12: this.setAnimation(FLYER_ANIMATIONS[12][0]); break;
         case 13: this.setAnimation(FLYER_ANIMATIONS[13][0]); break;
         }
      }
      return true;
   }
   
   private int pickNextMoveRoll() {
      // Same cumulative first-match scheme as rollNextAction, with no fixed attack band.
      final int rand = DrawUtil.randomInRange(0, 100);
      if (this.isAtMost(rand, this.approachChance)) {
         return 0;
      }
      if (this.isAtMost(rand, this.chargeChance)) {
         return 1;
      }
      if (this.isAtMost(rand, this.retreatChance)) {
         return 2;
      }
      if (this.isAtMost(rand, this.cooldownChance)) {
         return 10;
      }
      return -1;
   }
   
   private void updateEngage() {
      // On the hit mask: zero health enters rest, a queued action is consumed into state 7, and
      // otherwise the drone is stunned for 10 and enters guard.
      if (this.hasFlags(1074790400)) {
         if (this.stats[1] <= 0) {
            this.enterAnimState(4, true);
         } else if (super.actionQueued) {
            super.actionQueued = false;
            this.enterAnimState(7, true);
         } else {
            super.stunTimer = 10;
            this.enterAnimState(5, true);
         }
         this.clearFlags(1074790400);
         // Clearing animation flag 4 after the state change keeps dispatchDroneState, which runs
         // next, from treating the new state's animation as already finished.
         super.animation.clearFlag(4);
         super.animation.setFlag(8);
         if (!this.isLeftOf(GameCanvas.player)) {
            this.mirrorFrame();
         }
      }
   }

   private void updateRoller() {
      // Moves, then scans tiles for the box in its own direction. It is deactivated once
      // blockedLeft is set or its box leaves Camera.viewBounds.
      this.moveWithCollisions();
      this.fillBoundsWorld(1, Actor.tmpRectA);
      this.scanTileCollisions(Actor.tmpRectA, this.getDirection(), 0);
      final boolean visible = DrawUtil.rectsOverlap(Camera.viewBounds, Actor.tmpRectA);
      if (super.blockedLeft || !visible) {
         this.deactivate(false);
      }
      // Calls the player's tryAttackTargets on every update the roller is active.
      GameCanvas.player.tryAttackTargets();
   }

   public final void updateGrenade() {
      // The update with the flag mask set only clears it; flight starts on the next update.
      if (this.hasFlags(1074266112)) {
         this.clearFlags(1074266112);
      } else {
         ++super.actionTimer;
         this.moveWithCollisions();
         switch(super.typeIndex) {
         case 0:
            // A wall hit reverses the grenade and halves velX.
            if (super.blockedLeft) {
               this.mirrorFrame();
               super.velX /= 2;
            }
            if (super.velY > 0 && super.touchingSolid) {
               // velX is zeroed before the next check, so a slow landing takes the else branch in
               // the same update: velY becomes -accelY and the animation is frozen with frameTime
               // -1.
               if (super.velX < 128 && super.velX > -128) {
                  super.velX = 0;
                  super.animation.frameTime = -1;
               }
               if (super.velX != 0) {
                  // A faster landing bounces: velY 900 becomes -300 and velX 400 becomes 200.
                  super.velY /= -3;
                  super.velX /= 2;
               } else {
                  super.velY = -super.accelY;
               }
            }
            // countTicks(30) starts the blast flag, and any collision ORs into it, so a single
            // contact is enough; the loop still visits every actor.
            boolean blast = this.countTicks(30);
            this.fillBoundsWorld(1, Actor.tmpRectA);
            // Walks the active actor list from GameCanvas.activeHead through actorNext until -1,
            // skipping itself and any actor without class flag 1, without health, while stunned,
            // or without flag mask -2147483640.
            for (int index = GameCanvas.activeHead; index != -1; index = GameCanvas.actorNext[index]) {
               Actor collider;
               if ((collider = GameCanvas.actors[index]) != this && (ActorTables.classFlags[collider.classID] & 1) != 0 && collider.stats[1] > 0 && collider.stunTimer <= 0 && collider.hasFlags(-2147483640)) {
                  blast |= this.collidesWith(collider);
               }
            }
            // The fuse has run out, or it met a target: it blows up.
            if (blast) {
               this.enterAnimState(1, true);
            }
            break;
         case 1:
            // In the blast state the grenade pushes and attacks on each update until its animation
            // ends.
            this.pushAway();
            this.tryAttackTargets();
            if (super.animation.hasFlag(4)) {
               this.deactivate(false);
            }
            break;
         default:
            break;
         }
      } 
   }
     
   static {
      // Each row's first byte is an animation id passed to setAnimation and compared with
      // actionID.
      WAIT_ANIMATIONS = new byte[][]{{0}, {1}, {2}, {3}, {4}, {5}};
      PUSH_ANIMATIONS = new byte[][]{{0}, {1}, {-1}, {-1}};
      SWAY_ANIMATIONS = new byte[][]{{0}, {1}, {-1}, {2}};
   }
}
