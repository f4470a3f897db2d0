/*
 * Drives the scripted level objects: moving, falling and spring platforms, camera zones, lasers,
 * hang bars, vines, hooks, explosives, lifts, doors, bonuses, bouncing debris and a free-roaming
 * camera cursor. update() picks one private handler per tick from ActorTables.classIds[classID].
 * reset() sets flag 1074266112, and every handler treats that flag as a first-tick marker: it
 * loads attributes into flagCounters, then clears the flag. After that, typeIndex, actionID and
 * the animation's flag 4 act as a small state machine. Most handlers read or write
 * GameCanvas.player directly, and lifts and the camera cursor share static fields across
 * instances.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScriptedActor extends Actor {
	/**
	 * Single-value rows read by updateExplosive: row 3 gives the animation shown when hit while
	 * stats[1] > 0, row 4 the one shown once stats[1] <= 0, and row 0 the one it returns to.
	 */
	private static final byte[][] actionCodes;
	/**
	 * Shared by every lift instance. It is true while a lift is carrying the player, and it is
	 * cleared on lift initialisation, in lift state 0, and when the ride ends.
	 */
	private static boolean linked;
	/**
	 * Extra cursor speed in 8.8 fixed point. moveCamera adds 256 (one pixel) per tick a direction
	 * is held, up to ±2304 (nine pixels).
	 */
	public static int scrollX;
	public static int scrollY;
	/**
	 * When 1 and no direction is held, moveCamera jitters the selected actor by one pixel per axis
	 * each tick.
	 */
	public static byte wobbleMode;
	// Patrol paths: rows of {motion, repeats, action}; motions: x, y steps.
	public static short[][][] paths;
	public static short[][] motions;
	/**
	 * One-shot switch: for one moveCamera call it stops the scroll speed being reset or added,
	 * then it turns itself off.
	 */
	public static boolean holdScroll = false;
	/**
	 * Wobble phase counters. They step by one per tick and wrap from above 8 back to -8. A value
	 * <= 0 moves -1 px and a value above 0 moves +1 px, so the cursor sways about eight ticks each
	 * way.
	 */
	private static short wobbleX;
	private static short wobbleY;

	static {
		actionCodes = new byte[][] { { 0 }, { 1 }, { 1 }, { 2 }, { 4 }, { 3 } };

		wobbleX = 0;
	}

	/**
	 * Counter used by countTicks. A negative value means unused and is turned into 0 on the first
	 * call. The player's own tickCounter is reused by vines to hold the id of the vine it hangs
	 * on.
	 */
	public int tickCounter = -1;
	/**
	 * End point of the last traceHit in 8.8 fixed point: the wall, edge or actor hit, or the last
	 * sample reached. castRay draws the beam up to it.
	 */
	public int targetX;
	public int targetY;
	/**
	 * updateBonus takes row 1, entry 0 as the base animation of the collectable, offset by three
	 * per flagCounters[0].
	 */
	public byte[][] animationSets = { new byte[0] };

	/**
	 * On its first tick the platform loads [0] start mode (1 timed, 0 triggered), [1] speed, [2]
	 * travel distance, [3] direction and [4] wait ticks. It then derives the pixel limits [5]/[6]
	 * and the sign [7]. State 0 waits and state 1 travels, snapping and reversing at a limit.
	 * Example: direction 0 with prevY at 100 px and distance 40 gives [7]=-1, [5]=100 and [6]=60,
	 * so it first rises to 60, then comes back down to 100.
	 */
	private void updateMovingPlatform() {
		if (this.hasFlags(1074266112)) {
			this.clearFlags(1074266112);
			this.flagCounters[0] = this.getAttribute(16399);
			this.flagCounters[1] = this.getAttribute(16400);
			this.flagCounters[2] = this.getAttribute(16401);
			this.flagCounters[3] = this.getAttribute(16402);
			this.flagCounters[4] = this.getAttribute(16403);
			// Directions 0 and 1 move on Y and 2 and 3 on X. Directions 0 and 2 start toward
			// negative coordinates, and 1 and 3 toward positive ones.
			int direction = this.flagCounters[3];
			if (direction == 0) {
				this.flagCounters[7] = -1;
				this.flagCounters[5] = this.prevY >> 8;
				this.flagCounters[6] = (this.prevY >> 8) + this.flagCounters[2] * this.flagCounters[7];
			} else if (direction == 1) {
				this.flagCounters[7] = 1;
				this.flagCounters[6] = this.prevY >> 8;
				this.flagCounters[5] = (this.prevY >> 8) + this.flagCounters[2] * this.flagCounters[7];
			} else if (direction == 2) {
				this.flagCounters[7] = -1;
				this.flagCounters[5] = this.prevX >> 8;
				this.flagCounters[6] = (this.prevX >> 8) + this.flagCounters[2] * this.flagCounters[7];
			} else if (direction == 3) {
				this.flagCounters[7] = 1;
				this.flagCounters[6] = this.prevX >> 8;
				this.flagCounters[5] = (this.prevX >> 8) + this.flagCounters[2] * this.flagCounters[7];
			}
			this.performAction(0);
			return;
		}
		GameCanvas.player.tryTarget(this);
		// The timer grows by the state speed and is compared with [4] times that speed, so the
		// wait is counted in ticks whatever the speed value is.
		this.actionTimer += this.getStateSpeed();
		switch (this.typeIndex) {
		case 0: {
			if (this.flagCounters[0] == 1) {
				if (this.actionTimer > this.flagCounters[4] * this.getStateSpeed()) {
					this.performAction(1);
					final int axis = this.flagCounters[3];
					if (axis != 1 && axis != 0) {
						// Shift binds looser than multiply, so this is (|speed| × sign) << 8.
						// Speed 2 with sign -1 gives -512, which is two pixels per tick toward
						// negative X.
						this.velX = Math.abs(this.flagCounters[1]) * this.flagCounters[7] << 8;
						break;
					}
					this.velY = Math.abs(this.flagCounters[1]) * this.flagCounters[7] << 8;
				}
				break;
			}
			// a trigger-type platform starts moving once the player stands on it or it was displaced
			if (this.flagCounters[0] == 0 && (GameCanvas.player.target == this || this.prevY != this.posY || this.prevX != this.posX)) {
				this.performAction(1);
				final int axis = this.flagCounters[3];
				if (axis != 1 && axis != 0) {
					this.velX = Math.abs(this.flagCounters[1]) * this.flagCounters[7] << 8;
					break;
				}
				this.velY = Math.abs(this.flagCounters[1]) * this.flagCounters[7] << 8;
			}
			break;
		}
		case 1: {
			// The velocity set in state 0 moves the platform. Reaching or passing the limit in the
			// current direction snaps it there, flips [7] and returns to state 0, which sets the
			// reversed velocity.
			this.applyVelocityRaw();
			if (this.flagCounters[7] == 1) {
				final int axis = this.flagCounters[3];
				if (axis == 1 || axis == 0) {
					if (this.posY >= this.flagCounters[5] << 8) {
						this.posY = this.flagCounters[5] << 8;
						this.flagCounters[7] *= -1;
						this.performAction(0);
					}
				} else if (this.posX >= this.flagCounters[5] << 8) {
					this.posX = this.flagCounters[5] << 8;
					this.flagCounters[7] *= -1;
					this.performAction(0);
				}
			} else {
				final int axis = this.flagCounters[3];
				if (axis == 1 || axis == 0) {
					if (this.posY <= this.flagCounters[6] << 8) {
						this.posY = this.flagCounters[6] << 8;
						this.flagCounters[7] *= -1;
						this.performAction(0);
					}
				} else if (this.posX <= this.flagCounters[6] << 8) {
					this.posX = this.flagCounters[6] << 8;
					this.flagCounters[7] *= -1;
					this.performAction(0);
				}
			}
			break;
		}
		default: {
			break;
		}
		}
		// Carries a rider: the player's Y is pinned to the top of animation box 1. Horizontal
		// platforms also hand over their velX. While waiting in state 0 that hand-over is
		// overwritten with 0.
		if (GameCanvas.player.target != null && GameCanvas.player.target == this) {
			GameCanvas.player.posY = this.posY + (this.animation.boxes[1] << 8);
			if (this.flagCounters[3] == 2 || this.flagCounters[3] == 3) {
				GameCanvas.player.pendingDX = this.velX;
			}
			if (this.typeIndex == 0) {
				GameCanvas.player.pendingDX = 0;
			}
		}
	}

	/**
	 * First tick: [0] is the delay, and the platform's box 1 is written into the map with
	 * fillRect(..., 10, true). traceHit treats tiles of value 10 and above as blocking, so the
	 * platform behaves as solid terrain until state 2 removes it. Sequence: state 0 counts contact
	 * time, state 1 waits for its animation and counts contact again, state 2 clears the tiles
	 * after 10 ticks, and state 3 falls with collisions.
	 */
	private void updateFallingPlatform() {
		if (this.hasFlags(1074266112)) {
			this.clearFlags(1074266112);
			this.flagCounters[0] = this.getAttribute(16400);
			this.flagCounters[1] = this.getAttribute(16401);
			this.flagCounters[2] = 20;
			this.fillBoundsWorld(1, Actor.tmpRectB);
			GameCanvas.mapView.game.fillRect(Actor.tmpRectB, 10, true);
			this.performAction(0);
			return;
		}
		final Hero player = GameCanvas.player;
		switch (this.typeIndex) {
		case 0: {
			if (this.canHit(player)) {
				this.actionTimer += this.getStateSpeed();
				if (this.actionTimer > this.flagCounters[0] * this.getStateSpeed()) {
					this.performAction(1);
					this.setAnimation(1);
					return;
				}
			}
			break;
		}
		case 1: {
			// Contact only counts once the shake animation has raised flag 4.
			if (this.animation.hasFlag(4)) {
				if (this.canHit(player)) {
					this.actionTimer += this.getStateSpeed();
					if (this.actionTimer > this.flagCounters[0] * this.getStateSpeed()) {
						this.performAction(2);
						this.setAnimation(1);
						this.animation.setFlag(8);
						return;
					}
					break;
				}
				// Losing contact during state 1 restarts the delay from zero.
				this.actionTimer = 0;
				return;
			}
			break;
		}
		case 2: {
			this.actionTimer += this.getStateSpeed();
			if (this.actionTimer > 10 * this.getStateSpeed()) {
				this.fillBoundsWorld(1, Actor.tmpRectB);
				GameCanvas.mapView.game.fillRect(Actor.tmpRectB, -1, false);
				this.performAction(3);
				this.setAnimation(2);
				return;
			}
			break;
		}
		case 3: {
			this.actionTimer += this.getStateSpeed();
			this.moveWithCollisions();
			if (this.animation.hasFlag(4)) {
				this.animation.setFlag(8);
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * State 0 launches the player when canHit holds and the player targets the spring: player
	 * state 6 with velY -7936, that is -31 pixels per tick in 8.8. State 1 returns the spring to
	 * state 0 once the player's animation raises flag 4.
	 */
	private void updateSpring() {
		if (this.hasFlags(1074266112)) {
			this.clearFlags(1074266112);
		} else {
			final Hero player = GameCanvas.player;
			player.tryTarget(this);
			final int typeIndex = this.typeIndex;
			if (typeIndex != 0) {
				if (typeIndex == 1) {
					if (player.animation.hasFlag(4)) {
						this.performAction(0);
						this.setAnimation(0);
					}
				}
			} else {
				// After a launch, setAnimation(1) has set actionID to 1. When that animation
				// raises flag 4 the spring moves on to state 1.
				if (this.actionID == 1 && this.animation.hasFlag(4)) {
					this.performAction(1);
				}
				if (this.canHit(player) && player.target == this) {
					this.setAnimation(1);
					player.setState(6, -1, true);
					player.animation.setFlag(8);
					player.velY = -7936;
				}
			}
		}
	}

	/**
	 * Attributes: [0]/[1] hold the camera on X/Y, [2]/[3] are 4-bit values packed into
	 * pendingFlags, [4] selects view-bounded mode, [5] enables the kill lock, and [6]..[9] are
	 * linked actor ids, where a negative id means none. The method either releases the zone,
	 * clamps the camera to it, or publishes hold requests through Actor.pendingFlags and
	 * cameraHoldX/Y.
	 */
	public final void updateCameraZone() {
		if (this.hasFlags(1074266112)) {
			this.flagCounters[0] = this.getAttribute(16399);
			this.flagCounters[1] = this.getAttribute(16400);
			this.flagCounters[2] = this.getAttribute(16401);
			this.flagCounters[3] = this.getAttribute(16402);
			this.flagCounters[4] = this.getAttribute(16403);
			this.flagCounters[5] = this.getAttribute(16404);
			this.flagCounters[6] = this.getAttribute(16405);
			this.flagCounters[7] = this.getAttribute(16406);
			this.flagCounters[8] = this.getAttribute(16407);
			this.flagCounters[9] = this.getAttribute(16408);
			this.clearFlags(1074266112);
		}
		if (this.flagCounters[5] != 0) {
			// the zone is released once none of its linked actors is alive any more
			boolean allDefeated = true;
			for (int i = 0; i < 4; ++i) {
				if (this.flagCounters[6 + i] >= 0) {
					final Actor linkedActor = this.getOrCreate(this.flagCounters[6 + i], false);
					if (linkedActor != null && linkedActor.stats[1] > 0) {
						allDefeated = false;
						break;
					}
				}
			}
			if (allDefeated) {
				Camera.bounded = false;
				this.deactivate(false);
				Actor.pendingFlags = 0;
				this.flagCounters[0] = 0;
				this.flagCounters[1] = 0;
				return;
			}
		}
		if (this.flagCounters[4] != 0) {
			// Bounded mode activates when the camera view meets the zone's stored bounds, not when
			// the player does.
			final boolean rectsOverlap = DrawUtil.rectsOverlap(Camera.viewBounds, Actor.readBounds(this.actorID, Actor.tmpRectA));
			if (rectsOverlap) {
				if (!Camera.bounded) {
					// The clamp is copied only when the camera is not already bounded, so it is
					// taken once and is not rewritten every tick. Widening by one screen width on
					// each side leaves the camera free horizontally around the zone.
					System.arraycopy(Actor.tmpRectA, 0, Camera.clampBounds, 0, 4);
					Camera.clampBounds[0] -= Config.screenWidth;
					Camera.clampBounds[2] += Config.screenWidth;
				}
				Camera.bounded = true;
				return;
			}
		} else {
			Actor.readBounds(this.actorID, Actor.tmpRectA);
			GameCanvas.player.fillBoundsWorld(1, Actor.tmpRectB);
			if (!DrawUtil.rectsOverlap(Actor.tmpRectA, Actor.tmpRectB)) {
				// Leaving the zone clears the hold requests only for hold zones without a kill
				// lock. Zones with both holds zero leave the packed values in place.
				if (this.flagCounters[5] == 0 && (this.flagCounters[0] != 0 || this.flagCounters[1] != 0)) {
					Actor.pendingFlags = 0;
				}
				return;
			}
			if (this.flagCounters[0] == 0 && this.flagCounters[1] == 0) {
				int pendingFlags = Actor.pendingFlags;
				// Each value is masked to four bits. For example [2]=3 and [3]=5 add 0x305.
				pendingFlags |= (this.flagCounters[2] & 0xF) << 8;
				Actor.pendingFlags = (pendingFlags | (this.flagCounters[3] & 0xF));
			} else if (this.flagCounters[0] != 0 && this.flagCounters[1] != 0) {
				Actor.cameraHoldX = this.posX >> 8;
				Actor.cameraHoldY = this.posY >> 8;
				// Bit 0x8000000 requests a hold on both axes, 0x2000000 on X only and 0x4000000 on
				// Y only. The hold positions are stored in whole pixels.
				Actor.pendingFlags |= 0x8000000;
			} else if (this.flagCounters[0] != 0) {
				Actor.pendingFlags |= 0x2000000;
				Actor.cameraHoldX = this.posX >> 8;
			} else if (this.flagCounters[1] != 0) {
				Actor.pendingFlags |= 0x4000000;
				Actor.cameraHoldY = this.posY >> 8;
			}
		}
		// Reached only when neither early return was taken. The zone's actionID is ORed in
		// starting at bit 24.
		Actor.pendingFlags |= this.actionID << 24;
	}

	/**
	 * Mode [0] selects the behaviour: 0 or 1 sweep one beam, 2 spins a fan of [5] beams, 3 fires a
	 * horizontal beam and 4 a vertical beam. Other attributes: [1] sweep half-width, [2] end pause
	 * (or, at 0, enables on/off cycling in modes 3 and 4), [6] spin per tick, [7] beam Y
	 * component, [8] on time, [9] off time.
	 */
	public final void updateLaser() {
		if (this.hasFlags(1074266112)) {
			this.clearFlags(1074266112);
			this.flagCounters[0] = this.getAttribute(16399);
			this.flagCounters[1] = this.getAttribute(16400);
			this.flagCounters[2] = this.getAttribute(16401);
			this.flagCounters[5] = this.getAttribute(16402);
			this.flagCounters[7] = this.getAttribute(16403);
			this.flagCounters[6] = this.getAttribute(16404);
			this.flagCounters[8] = this.getAttribute(16405);
			this.flagCounters[9] = this.getAttribute(16406);
			this.setAnimation(1);
		}
		if (this.actionID == 0) {
			this.setAnimation(1);
		}
		final int mode = this.flagCounters[0];
		if (mode != 0 && mode != 1) {
			if (mode == 2) {
				if (this.flagCounters[5] <= 0) {
					return;
				}
				// Beams are spread evenly over 360 units. With 3 beams the rays sit at angle,
				// angle+120 and angle+240, and the whole fan turns by [6] each tick.
				final int step = 360 / this.flagCounters[5];
				for (int i = 0; i < this.flagCounters[5]; ++i) {
					this.castRay(DrawUtil.arcWeight(1, this.flagCounters[4] + step * i), -DrawUtil.arcWeight(0, this.flagCounters[4] + step * i), true, 16737677);
				}
				this.flagCounters[4] += this.flagCounters[6];
				// A value of 0 becomes 360 here and then 0 again below. The angle stays in 0..359
				// as long as one tick's turn is under 360.
				if (this.flagCounters[4] <= 0) {
					this.flagCounters[4] += 360;
				}
				if (this.flagCounters[4] >= 360) {
					this.flagCounters[4] -= 360;
				}
				return;
			}
			if (mode == 3 || mode == 4) {
				++this.actionTimer;
				// The cycle runs animation 1 until the timer exceeds [8], then animation 2 until
				// it raises flag 4, then animation 3 for [9] ticks, then back to 1. The beam is
				// only cast while in animation 1.
				if (this.flagCounters[2] == 0) {
					if (this.actionID == 1) {
						if (this.actionTimer > this.flagCounters[8]) {
							this.setAnimation(2);
						}
						return;
					}
					if (this.actionID == 2) {
						if (this.animation.hasFlag(4)) {
							this.actionTimer = 0;
							this.setAnimation(3);
						}
						return;
					}
					if (this.actionID == 3 && this.actionTimer > this.flagCounters[9]) {
						this.actionTimer = 0;
						this.setAnimation(1);
					}
				}
				int dx = 0;
				int dy = 0;
				if (this.flagCounters[0] == 3) {
					// Actors with hasFlags(-2147483647) fire toward negative X or Y, the others
					// toward positive.
					if (this.hasFlags(-2147483647)) {
						dx = -256;
					} else {
						dx = 256;
					}
					dy = 0;
				} else if (this.flagCounters[0] == 4) {
					dx = 0;
					if (this.hasFlags(-2147483647)) {
						dy = -256;
					} else {
						dy = 256;
					}
				}
				// Even ticks pass colour -1, which castRay does not draw, so the beam flickers
				// while it still damages every tick.
				final Actor hit = this.castRay(dx, dy, true, (this.actionTimer & 1) == 0 ? -1 : 16711680);
				if (hit == null) {
					return;
				}
			}
			return;
		}
		// [4] is the beam's X component and sweeps one unit per tick between -[1] and +[1]. At
		// either end it pauses [2] ticks under animation 2, then switches to animation 3 and heads
		// back. Example: [1]=20 sweeps 20 down to -20, pauses, then climbs back. No ray is cast on
		// the end ticks.
		if (this.flagCounters[4] != -this.flagCounters[1] && this.flagCounters[4] != this.flagCounters[1]) {
			this.castRay(this.flagCounters[4], this.flagCounters[7], true, 65280);
		} else {
			if (!this.countTicks(this.flagCounters[2])) {
				if (this.actionID != 2) {
					this.setAnimation(2);
				}
				return;
			}
			if (this.actionID != 3) {
				this.setAnimation(3);
			}
			this.flagCounters[3] = (this.flagCounters[4] > 0) ? 1 : 0;
		}
		if (this.flagCounters[3] == 1) {
			--this.flagCounters[4];
		} else {
			++this.flagCounters[4];
		}
	}

	/**
	 * Returns true on every limit-th call and false otherwise. With limit 15, calls 1 to 14 return
	 * false, call 15 returns true and resets the count. A limit of 1 or less is true on every
	 * call. The counter is per actor, so updateFall can use 15 and then 10 one after another: the
	 * reset at 15 starts the second count at zero.
	 */
	public final boolean countTicks(final int limit) {
		if (this.tickCounter < 0) {
			this.tickCounter = 0;
		}
		if ((++this.tickCounter) < limit) {
			return false;
		}
		this.tickCounter = 0;
		return true;
	}

	/**
	 * The ray starts at the centre of box 1, because (left+right) << 7 is their midpoint in 8.8.
	 * The direction is divided by approxMagnitude and shifted so the end lies a fixed reach away.
	 * For dx=256, dy=0 and a magnitude of 256 the step is 131072, which is 512 px. It returns the
	 * actor hit, or null.
	 */
	public final Actor castRay(final int dx, final int dy, final boolean hitActors, final int color) {
		if (dx == 0 && dy == 0) {
			return null;
		}
		this.fillBoundsWorld(1, Actor.tmpRectA);
		final int startX = Actor.tmpRectA[0] + Actor.tmpRectA[2] << 7;
		final int startY = Actor.tmpRectA[1] + Actor.tmpRectA[3] << 7;
		final int length = DrawUtil.approxMagnitude(dx, dy);
		final int stepX = (dx << 8) / length << 9;
		final int stepY = (dy << 8) / length << 9;
		final int traceHit = this.traceHit(startX, startY, startX + stepX, startY + stepY, hitActors);
		// traceHit keeps -2 only if the whole path was sampled with no wall, screen edge or actor.
		// Only stopped beams are drawn, and a negative colour never draws.
		if (traceHit != -2 && color >= 0) {
			Painter.drawSegment(color, startX >> 8, startY >> 8, this.targetX >> 8, this.targetY >> 8);
			if (stepX == 0) {
				Painter.drawSegment(color, startX - 1 >> 8, startY >> 8, this.targetX - 1 >> 8, this.targetY >> 8);
			} else if (stepY == 0) {
				Painter.drawSegment(color, startX >> 8, startY - 1 >> 8, this.targetX >> 8, this.targetY - 1 >> 8);
			} else {
				Painter.drawSegment(color, startX - 1 >> 8, startY - 1 >> 8, this.targetX - 1 >> 8, this.targetY - 1 >> 8);
			}
		}
		if (traceHit >= 0) {
			// traceHit reports an actor id, and actorSlotIndex maps that id to its slot in
			// GameCanvas.actors.
			return GameCanvas.actors[GameCanvas.actorSlotIndex[traceHit]];
		}
		return null;
	}

	// Walks from start to end; stops with -1 on a solid tile or the screen edge, or returns the id of the first actor hit.
	public final int traceHit(int x, int y, final int endX, final int endY, final boolean hitActors) {
		int stepX = 0;
		int stepY = 0;
		int lastTileX = -1;
		int lastTileY = -1;
		int result = -2;
		// One sample every two pixels along the longer axis. A 512 px path gives 131072 / 2 >> 8 =
		// 256 steps of 512 units each.
		final int steps = Math.max(Math.abs(endX - x), Math.abs(endY - y)) / 2 >> 8;
		final int cameraTop = Camera.cameraY;
		if (steps > 0) {
			stepX = (endX - x) / steps;
			stepY = (endY - y) / steps;
		}
		for (int i = 0; i < steps; i++) {
			final int tileX = (x >> 8) / 16;
			final int tileY = (y >> 8) / 16;
			// The map and the screen edges are only checked when a sample enters a new 16-pixel
			// tile. Actors are checked at every sample.
			if (tileX != lastTileX || tileY != lastTileY) {
				if (GameCanvas.mapView.game.getTile(tileX, tileY) >= 10 || x >> 8 <= Camera.cameraX || x >> 8 >= Camera.cameraX + Config.screenWidth || y >> 8 <= cameraTop || y >> 8 >= Camera.cameraY + Config.screenHeight) {
					result = -1;
					break;
				}
				lastTileX = tileX;
				lastTileY = tileY;
			}
			if (hitActors) {
				for (int j = GameCanvas.activeHead; j >= 0; j = GameCanvas.actorNext[j]) {
					final Actor actor = GameCanvas.actors[j];
					int actorID = 0;
					// Each actor's box comes from its animation boxes 0..3 offset by its position,
					// with the bottom edge extended by one pixel.
					if (actor != this && x >= actor.posX + (actor.animation.boxes[0] << 8) && x <= actor.posX + (actor.animation.boxes[2] << 8) && y >= actor.posY + (actor.animation.boxes[1] << 8) && y <= actor.posY + (actor.animation.boxes[3] + 1 << 8)) {
						actorID = actor.actorID;
						// The beam burns what it meets, by its frame's power.
						actor.tryTakeDamage(this.readValueD());
						this.targetX = x;
						this.targetY = y;
						return actorID;
					}
				}
			}
			x += stepX;
			y += stepY;
		}
		this.targetX = x;
		this.targetY = y;
		return result;
	}

	/**
	 * While the player's box 1 overlaps the bar's bounds, the player is clamped to the bar's Y and
	 * X extent (8.8 fixed point), otherwise the clamp is released. update only calls this while
	 * player.clampActive is false, so after a grab it does not run again until that flag is false.
	 */
	public final void updateHangBar() {
		if (this.hasFlags(1074266112)) {
			this.clearFlags(1074266112);
		}
		final Hero player = GameCanvas.player;
		Actor.readBounds(this.actorID, Actor.tmpRectA);
		player.fillBoundsWorld(1, Actor.tmpRectB);
		if (DrawUtil.rectsOverlap(Actor.tmpRectA, Actor.tmpRectB)) {
			player.clampActive = true;
			player.clampY = this.posY;
			player.clampMinX = Actor.tmpRectA[0] << 8;
			player.clampMaxX = Actor.tmpRectA[2] << 8;
		} else {
			player.clampActive = false;
		}
	}

	/**
	 * First tick: [3] is one link's height (box 1) and [1] the number of links that fit in the
	 * stored bounds. A 96 px vine with 16 px links gives 6. [0]=64 is the resting angle drawChain
	 * also uses. Later ticks attach a player whose typeIndex is 6, who canHit the vine and is not
	 * already on one.
	 */
	public final void updateVine() {
		if (this.hasFlags(1074266112)) {
			this.fillBoundsWorld(1, Actor.tmpRectA);
			this.flagCounters[3] = Actor.tmpRectA[3] - Actor.tmpRectA[1];
			Actor.readBounds(this.actorID, Actor.tmpRectA);
			final int height = Actor.tmpRectA[3] - Actor.tmpRectA[1];
			this.flagCounters[1] = height / this.flagCounters[3];
			this.flagCounters[0] = 64;
			this.clearFlags(1074266112);
		}
		final Hero player = GameCanvas.player;
		if (player.typeIndex == 26 || !player.pendulumIdle) {
			this.setFlags(-2147483392);
		} else {
			this.clearFlags(-2147483392);
		}
		if (player.vineActive || !this.canHit(player) || player.typeIndex != 6) {
			return;
		}
		player.vineActive = true;
		// Stores this vine's id in the player's tickCounter. drawChain compares against it to find
		// the vine the player is on.
		player.tickCounter = this.actorID;
		player.swingEnabled = (this.getAttribute(16399) == 1);
		player.swingLimit = this.flagCounters[1] * this.flagCounters[3];
		player.anchorX = this.posX;
		player.anchorY = this.posY;
		// A player already swinging, or one that left swing state 26 less than 15 ticks ago, keeps
		// its current swing position.
		if (player.typeIndex == 26 || (player.prevIndex == 26 && player.actionTimer < 15)) {
			return;
		}
		if (this.getAttribute(16399) == 0) {
			player.swingPos = player.swingLimit;
			return;
		}
		player.fillBoundsWorld(1, Actor.tmpRectA);
		// Snaps the grab point down to whole links. A player top 37 px below the anchor with 16 px
		// links gives [2]=2 and swingPos 32.
		final int offset = Actor.tmpRectA[1] - (this.posY >> 8);
		this.flagCounters[2] = offset / this.flagCounters[3];
		player.swingPos = this.flagCounters[2] * this.flagCounters[3];
	}

	/**
	 * The first tick centres posX on the hook's stored bounds. Each tick afterwards, a player that
	 * has no ledge yet and overlaps those bounds is given the ledge's top and bottom in pixels,
	 * the hook X in 8.8, and the hook's direction.
	 */
	public final void updateHook() {
		if (this.hasFlags(1074266112)) {
			Actor.readBounds(this.actorID, Actor.tmpRectA);
			this.posX = (Actor.tmpRectA[2] + Actor.tmpRectA[0]) / 2 << 8;
			this.clearFlags(1074266112);
		}
		final Hero player = GameCanvas.player;
		player.fillBoundsWorld(1, Actor.tmpRectA);
		Actor.readBounds(this.actorID, Actor.tmpRectB);
		if (!player.ledgeHit && DrawUtil.rectsOverlap(Actor.tmpRectA, Actor.tmpRectB)) {
			player.ledgeHit = true;
			player.ledgeTop = Actor.tmpRectB[1];
			player.ledgeBottom = Actor.tmpRectB[3];
			player.ledgeX = this.posX;
			player.ledgeDir = this.getDirection();
		}
	}

	/**
	 * First tick: stats[1] and stats[2] both get attribute 16399, and stats[5] gets 16401. [0]=1
	 * removes the object after its destroyed animation and [1]=1 pushes actors away. [2], [3] and
	 * [4] describe one actor to spawn. Later ticks react to the hit flags 1074790400: alive means
	 * state 3 (recoil and then back to 0), not alive means state 4 (shake, effects, damage,
	 * optional spawn). moveWithCollisions runs every tick unless the object was just removed.
	 */
	private void updateExplosive() {
		if (this.hasFlags(1074266112)) {
			this.clearFlags(1074266112);
			this.stats[2] = this.stats[1] = this.getAttribute(16399);
			this.stats[5] = this.getAttribute(16401);
			this.flagCounters[2] = this.getAttribute(16403);
			this.flagCounters[3] = this.getAttribute(16404);
			this.flagCounters[4] = this.getAttribute(16405);
			if (this.getAttribute(16400) == 1) {
				this.flagCounters[0] = 1;
			}
			if (this.getAttribute(16402) == 1) {
				this.flagCounters[1] = 1;
			}
			if (this.hasClassFlag(8)) {
				this.applyFall();
			}
			this.performAction(0);
		} else {
			if (this.hasFlags(1074790400)) {
				// An object that is still alive and already showing the recoil animation ignores
				// further hits until it returns to state 0.
				if (this.actionID != ScriptedActor.actionCodes[3][0] && this.stats[1] > 0) {
					this.performAction(3);
					this.setAnimation(ScriptedActor.actionCodes[3][0]);
				} else if (this.stats[1] <= 0) {
					this.performAction(4);
					this.setAnimation(ScriptedActor.actionCodes[4][0]);
				}
				this.clearFlags(1074790400);
			}
			final int typeIndex = this.typeIndex;
			if (typeIndex != 3) {
				if (typeIndex == 4) {
					if (Painter.cooldown <= 0) {
						Painter.setShake(3, 500);
					}
					if (this.actionID == ScriptedActor.actionCodes[4][0] && !this.animation.hasFlag(4)) {
						// Emits the effect every tick until the destroyed animation raises flag 4.
						this.spawnEffect(this.readValueD() + 16);
					}
					if (this.flagCounters[0] == 1) {
						if (this.animation.hasFlag(4)) {
							this.deactivate(false);
							return;
						}
					} else {
						this.animation.setFlag(8);
					}
					this.tryAttackTargets();
					if (this.flagCounters[1] == 1) {
						this.pushAway();
					}
					if (this.flagCounters[2] > 0) {
						// The spawn happens only once, because [2] is set to -1 afterwards. The
						// child receives this actor's [4] as its [0] and [3] as its [1].
						this.spawnActor(this.flagCounters[2], this.flagCounters[4], this.flagCounters[3]);
						this.flagCounters[2] = -1;
					}
				}
			} else if (this.animation.hasFlag(4)) {
				this.performAction(0);
				this.setAnimation(ScriptedActor.actionCodes[0][0]);
			}
		}
		this.moveWithCollisions();
	}

	public final void spawnEffect(final int effectIndex) {
		// Box 2 marks where the effect comes out. A box whose left equals its right and whose top
		// equals its bottom spawns nothing. Otherwise bullets appear at its right-bottom corner,
		// mirrored according to hasFlags(-2147483647).
		this.fillBoundsLocal(2, Actor.tmpRectA);
		if (Actor.tmpRectA[0] == Actor.tmpRectA[2] && Actor.tmpRectA[1] == Actor.tmpRectA[3]) {
			return;
		}
		GameCanvas.effectsLayer.spawnBullets(FrameData.effectIds[effectIndex], (this.posX >> 8) + Actor.tmpRectA[2], (this.posY >> 8) + Actor.tmpRectA[3], this.hasFlags(-2147483647), (short) 2);
	}

	private Actor spawnActor(final int classIndex, final int firstValue, final int secondValue) {
		// The child appears five pixels above this actor (5 × 256 in 8.8) and starts in state 1.
		final Actor spawnActor = Actor.spawnActor(classIndex, this.posX, this.posY - 5 * 256, false);
		if (spawnActor != null) {
			spawnActor.flagCounters[1] = secondValue;
			spawnActor.flagCounters[0] = firstValue;
			spawnActor.performAction(1);
		}
		return spawnActor;
	}

	/**
	 * First tick: [2] takes attribute 16399, and collection only happens while it is -1. State 0
	 * waits for its animation, then shows the base animation plus three per kind in [0]. State 1
	 * pays out on overlap with the player. State 2 removes the bonus once its animation ends and
	 * its floating texts are gone, so the texts are not cut short.
	 */
	private void updateBonus() {
		if (this.hasFlags(1074266112)) {
			this.flagCounters[2] = this.getAttribute(16399);
			this.clearFlags(1074266112);
			return;
		}
		switch (this.typeIndex) {
		case 0: {
			if (this.animation.hasFlag(4)) {
				this.performAction(1);
				this.setAnimation(this.animationSets[1][0] + this.flagCounters[0] * 3);
				return;
			}
			break;
		}
		case 1: {
			if (this.overlapsWith(GameCanvas.player) && this.flagCounters[2] == -1) {
				// The reward animations are spaced three apart, matching the +[0]×3 offset. A base
				// of 10 with [0]=2 gives 16, which adds ammo. Each branch moves to the following
				// animation id.
				switch (this.actionID) {
				case 10: {
					GameCanvas.player.score += 500;
					this.addFloatingText(0, "Th\u01b0\u01a1\u0309ng +500", (byte)1);
					this.setAnimation(11);
					break;
				}
				case 13: {
					GameCanvas.player.stats[37] += 10;
					this.addFloatingText(0, "L\u01b0\u0323u \u0111a\u0323n +10", (byte)1);
					this.setAnimation(14);
					break;
				}
				case 16: {
					++Hero.ammo[3];
					this.setAnimation(17);
					break;
				}
				case 19: {
					GameCanvas.player.score += 1000;
					this.addFloatingText(0, "Th\u01b0\u01a1\u0309ng +1000", (byte)1);
					this.setAnimation(20);
					break;
				}
				case 22: {
					GameCanvas.player.score += 2000;
					this.addFloatingText(0, "Th\u01b0\u01a1\u0309ng +2000", (byte)1);
					this.setAnimation(23);
					break;
				}
				default: {
					break;
				}
				}
				this.performAction(2);
				return;
			}
			break;
		}
		case 2: {
			if (this.animation.hasFlag(4) && this.floatingTexts.size() == 0) {
				this.deactivate(false);
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * First tick: the door's initial actionID chooses the player's facing in [1]: 0 gives -1, 2
	 * gives 1, and 4 or 6 give 0. State 0: a targeting player is moved to the door, turned, and
	 * made to play action 21, while the door plays actionID+1. State 1 plays actionID-1 once the
	 * animation ends, then goes back to state 0.
	 */
	private void updateDoor() {
		if (this.hasFlags(1074266112)) {
			this.clearFlags(1074266112);
			if (this.actionID == 0) {
				this.flagCounters[0] = Actions.actionTable[21][1];
				this.flagCounters[1] = -1;
			} else if (this.actionID == 2) {
				this.flagCounters[0] = Actions.actionTable[21][1];
				this.flagCounters[1] = 1;
			} else if (this.actionID == 4 || this.actionID == 6) {
				this.flagCounters[0] = Actions.actionTable[21][0];
				this.flagCounters[1] = 0;
			}
			this.performAction(0);
		} else {
			final Hero player = GameCanvas.player;
			final int typeIndex = this.typeIndex;
			if (typeIndex != 0) {
				if (typeIndex != 1) {
					return;
				}
				if (this.animation.hasFlag(4)) {
					this.setAnimation(this.actionID - 1);
					this.performAction(0);
				}
			} else if (player.isTarget(this)) {
				player.posX = this.posX;
				player.setFacing(this.flagCounters[1]);
				// A door with facing 0 takes its direction from its own flags: -1 when
				// hasFlags(-2147483647) holds.
				if (this.flagCounters[1] == 0 && this.hasFlags(-2147483647)) {
					player.setFacing(-1);
				}
				player.performAction(21);
				player.animation.setFlag(8);
				player.setAnimation(Actions.actionTable[21][3]);
				this.setAnimation(this.actionID + 1);
				this.performAction(1);
			}
		}
	}

	/**
	 * First tick: [0] is the slot of the linked actor, read with getActorSlot. State 0 places that
	 * actor at the centre and edge of box 2, then moves to state 1. In state 1 a targeting player
	 * is centred and held, the lift steps through animations 0 to 4 with the player's action-20
	 * frames following, and animation 4 ending releases the player into action 6.
	 */
	private void updateLift() {
		if (this.hasFlags(1074266112)) {
			this.clearFlags(1074266112);
			this.flagCounters[0] = this.getAttribute(16399);
			ScriptedActor.linked = false;
			this.performAction(0);
		} else {
			final Hero player = GameCanvas.player;
			final int typeIndex = this.typeIndex;
			if (typeIndex != 0) {
				if (typeIndex != 1) {
					return;
				}
				// stepCount advances every tick here. It times animation 2, which moves on after
				// more than 5 steps rather than waiting for flag 4.
				++this.animation.stepCount;
				if (ScriptedActor.linked) {
					if (this.animation.hasFlag(4) && this.actionID == 4) {
						ScriptedActor.linked = false;
						this.setAnimation(0);
						player.performAction(6);
						player.setAnimation(Actions.actionTable[6][3]);
						player.animation.setFlag(8);
					}
				} else if (player.isTarget(this)) {
					this.fillBoundsWorld(1, Actor.tmpRectA);
					player.posX = (Actor.tmpRectA[0] + Actor.tmpRectA[2]) / 2 << 8;
					this.animation.setFlag(8);
					this.setAnimation(0);
					player.performAction(20);
					player.setAnimation(Actions.actionTable[20][0]);
					ScriptedActor.linked = true;
				}
				if (ScriptedActor.linked) {
					if ((this.animation.hasFlag(4) && this.actionID != 2) || (this.actionID == 2 && this.animation.stepCount > 5)) {
						this.animation.setFlag(8);
						this.setAnimation(this.actionID + 1);
						if (this.actionID == 2) {
							player.setAnimation(Actions.actionTable[20][1]);
						} else if (this.actionID == 3) {
							player.setAnimation(Actions.actionTable[20][2]);
						}
					}
					player.posY = this.posY + (this.animation.boxes[1] - 1 << 8);
					player.velX = 0;
					player.velY = 0;
					final Actor actorSlot = this.getActorSlot(this.flagCounters[0]);
					if (actorSlot == null) {
						Assert.check(false, "linkerActor is null");
					} else {
						this.fillBoundsWorld(2, Actor.tmpRectA);
						if (this.actionID == 2 && this.animation.stepCount > 2) {
							// During animation 2, from step 3 on, the linked actor moves by
							// (stepCount - 7) × 10 px per tick: step 3 gives -40 px and step 5
							// gives -20 px.
							actorSlot.posY += (this.animation.stepCount - 7) * 10 << 8;
							actorSlot.animation.posY = actorSlot.posY >> 8;
						} else {
							// A direction of -1 puts the linked actor on the bottom edge of box 2.
							// Any other direction puts it on the top edge.
							actorSlot.posY = ((this.getDirection() == -1) ? Actor.tmpRectA[3] : Actor.tmpRectA[1]) << 8;
							actorSlot.animation.posY = actorSlot.posY >> 8;
						}
					}
				}
			} else {
				if (this.actionID == 0) {
					final Actor actorSlot2 = this.getActorSlot(this.flagCounters[0]);
					if (actorSlot2 == null) {
						Assert.check(false, "linkerActor is null");
						return;
					}
					this.fillBoundsWorld(2, Actor.tmpRectA);
					actorSlot2.posX = (Actor.tmpRectA[2] + Actor.tmpRectA[0] << 7);
					actorSlot2.posY = ((this.getDirection() == -1) ? Actor.tmpRectA[3] : Actor.tmpRectA[1]) << 8;
					ScriptedActor.linked = false;
				}
				this.performAction(1);
			}
		}
	}

	/**
	 * Draws link 0 at the anchor and then [1] more links. Each link advances one link height,
	 * either along angle [0] or straight down.
	 */
	private void drawChain(final Graphics graphics) {
		if (this.animation == null) {
			return;
		}
		// Three cases: the player swinging on this vine supplies the angle and the count of angled
		// links (swingPos / link height). A player that has stopped swinging but is still attached
		// gets its pendulum stepped here. Otherwise the rest angle 64 is used and [2] keeps its
		// last value.
		if (GameCanvas.player.typeIndex == 26 && GameCanvas.player.tickCounter == this.actorID) {
			this.flagCounters[0] = GameCanvas.player.pendulumAngle;
			this.flagCounters[2] = GameCanvas.player.swingPos / this.flagCounters[3];
		} else if (!GameCanvas.player.pendulumIdle && GameCanvas.player.typeIndex != 26) {
			if (GameCanvas.player.tickCounter == this.actorID) {
				GameCanvas.player.updatePendulum();
				this.flagCounters[0] = GameCanvas.player.pendulumAngle;
			}
		} else {
			this.flagCounters[0] = 64;
		}
		graphics.setColor(65280);
		int x = this.posX;
		int y = this.posY;
		// links up to flagCounters[2] follow the swing angle, the rest hang straight down
		for (int link = 0; link <= this.flagCounters[1]; ++link) {
			int nextX;
			int nextY;
			if (link == 0) {
				nextX = x;
				nextY = y;
			} else if (link <= this.flagCounters[2]) {
				nextX = x + DrawUtil.scaleByCos(this.flagCounters[3] << 8, this.flagCounters[0]);
				nextY = y + DrawUtil.scaleBySin(this.flagCounters[3] << 8, this.flagCounters[0]);
			} else {
				nextX = x;
				nextY = y + (this.flagCounters[3] << 8);
			}
			this.animation.setPosition(nextX >> 8, nextY >> 8);
			this.animation.drawClipped(graphics, null);
			x = nextX;
			y = nextY;
		}
	}

	/**
	 * Debris with actionID 76 bounces and slides for 15 ticks, then switches to animation 77.
	 * After 10 more ticks it is removed.
	 */
	private void updateFall() {
		if (this.hasFlags(1074266112)) {
			this.clearFlags(1074266112);
		} else if (this.actionID == 76) {
			if (this.blockedLeft) {
				this.mirrorFrame();
				this.velX /= 2;
			}
			// A falling piece landing on solid ground while still moving sideways bounces up with
			// a third or a quarter of its speed, picked at random. velY 1200 becomes -400 or -300,
			// and the sideways speed is halved.
			if (this.velY > 0 && this.touchingSolid && this.velX != 0) {
				if (DrawUtil.randomInRange(0, 1) == 1) {
					this.velY /= -3;
					this.velX /= 2;
				} else {
					this.velY /= -4;
					this.velX /= 2;
				}
			}
			if (this.countTicks(15)) {
				this.setAnimation(77);
			}
			this.moveWithCollisions();
		} else if (this.actionID == 77 && this.countTicks(10)) {
			this.deactivate(false);
		}
	}

	private void updateCamera() {
		if (this.hasFlags(1074266112)) {
			this.clearFlags(1074266112);
			return;
		}
		// Remembers the actor under the cursor in Actor.activeActor. The null check below is
		// needed because moveCamera may have cleared selectedActor this tick.
		Actor.activeActor = this.findNearbyActor();
		moveCamera();
		this.applyVelocityRaw();
		if (Actor.selectedActor != null) {
			Camera.setCenter(Actor.selectedActor.posX >> 8, Actor.selectedActor.posY >> 8);
		}
	}

	/**
	 * Walks the active list and returns the first actor with class flag 1 and flags -2147483640
	 * whose box 1 contains this actor's pixel position, excluding itself and the player. Returns
	 * null when there is none.
	 */
	public final Actor findNearbyActor() {
		for (int i = GameCanvas.activeHead; i >= 0; i = GameCanvas.actorNext[i]) {
			final Actor actor;
			if ((actor = GameCanvas.actors[i]).hasClassFlag(1)) {
				if (actor != this) {
					if (actor != GameCanvas.player) {
						if (actor.hasFlags(-2147483640)) {
							actor.fillBoundsWorld(1, Actor.tmpRectB);
							if (DrawUtil.rectContainsPoint(Actor.tmpRectB, this.posX >> 8, this.posY >> 8)) {
								return actor;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Moves Actor.selectedActor, which must be non-null when called. Held directions give 5 px per
	 * tick (1280) plus the built-up scroll speed, up to 14 px. Releasing a direction drops its
	 * scroll speed unless holdScroll is set. The result is clamped to the map's pixel size, and
	 * button 2048 ends the cursor session.
	 */
	public static final void moveCamera() {
		final boolean left = Input.isHeld(4);
		final boolean right = Input.isHeld(8);
		final boolean up = Input.isHeld(1);
		final boolean down = Input.isHeld(2);
		int dx = 0;
		int dy = 0;
		if (left) {
			dx = -1280;
			if (ScriptedActor.scrollX > -2304) {
				ScriptedActor.scrollX -= 256;
			}
		}
		if (right) {
			dx = 1280;
			if (ScriptedActor.scrollX < 2304) {
				ScriptedActor.scrollX += 256;
			}
		}
		if (up) {
			dy = -1280;
			if (ScriptedActor.scrollY > -2304) {
				ScriptedActor.scrollY -= 256;
			}
		}
		if (down) {
			dy = 1280;
			if (ScriptedActor.scrollY < 2304) {
				ScriptedActor.scrollY += 256;
			}
		}
		if (!ScriptedActor.holdScroll) {
			if (dx == 0) {
				ScriptedActor.scrollX = 0;
			} else {
				dx += ScriptedActor.scrollX;
			}
			if (dy == 0) {
				ScriptedActor.scrollY = 0;
			} else {
				dy += ScriptedActor.scrollY;
			}
		} else {
			ScriptedActor.holdScroll = false;
		}
		// The wobble only runs when no direction produced movement.
		if (dx == 0 && dy == 0 && ScriptedActor.wobbleMode == 1) {
			if (++ScriptedActor.wobbleX <= 0) {
				dx = -256;
			} else {
				dx = 256;
				if (ScriptedActor.wobbleX > 8) {
					ScriptedActor.wobbleX = -8;
				}
			}
			if (++ScriptedActor.wobbleY <= 0) {
				dy = -256;
			} else {
				dy = 256;
				if (ScriptedActor.wobbleY > 8) {
					ScriptedActor.wobbleY = -8;
				}
			}
		}
		final int newX = dx + Actor.selectedActor.posX;
		final int newY = dy + Actor.selectedActor.posY;
		Actor.selectedActor.posX = newX;
		Actor.selectedActor.posY = newY;
		if (Actor.selectedActor.posX >> 8 >= GameCanvas.mapView.game.pixelWidth) {
			Actor.selectedActor.posX = GameCanvas.mapView.game.pixelWidth << 8;
		}
		if (Actor.selectedActor.posX >> 8 < 0) {
			Actor.selectedActor.posX = 0;
		}
		if (Actor.selectedActor.posY >> 8 >= GameCanvas.mapView.game.pixelHeight) {
			Actor.selectedActor.posY = GameCanvas.mapView.game.pixelHeight << 8;
		}
		if (Actor.selectedActor.posY >> 8 < 0) {
			Actor.selectedActor.posY = 0;
		}
		if (Input.isPressed(2048)) {
			// Ends the cursor: the player returns to state 0, the camera stops following a target,
			// and input is reset so the exit press does not carry over. The cursor actor is then
			// removed and selectedActor cleared.
			GameCanvas.player.setState(0, -1, true);
			GameCanvas.player.clearFlags(-2147483616);
			Camera.target = null;
			// The camera is back on the hero before he updates: he is kept inside its view.
			GameCanvas.player.applyPhysics();
			Camera.moveCamera(false);
			Input.reset();
			Actor.selectedActor.deactivate(false);
			Actor.selectedActor = null;
		}
	}

	@Override
	public final void render(final Graphics graphics) {
		// Vines (class 32) are drawn as a chain of links. Every other class uses the normal sprite
		// rendering.
		if (ActorTables.classIds[this.classID] == 32) {
			this.drawChain(graphics);
		}
		else {
			super.render(graphics);
		}
	}

	@Override
	public final void reset() {
		// Classes with class flag 8 get their motion reset and moveMask bits 0x1000001 set before
		// the base reset.
		if (this.hasClassFlag(8)) {
			this.resetMotion();
			this.moveMask |= 0x1000001;
		}
		super.reset();
		// Set after super.reset so the base reset cannot remove it. The next update then runs the
		// per-class first-tick setup.
		this.setFlags(1074266112);
	}

	@Override
	public final boolean update() {
		// If the base update returns false, no class behaviour runs this tick and false is passed
		// on.
		if (!super.update()) {
			return false;
		}
		switch (ActorTables.classIds[this.classID]) {
		default: {
			break;
		}
		case 3: {
			this.updateCameraZone();
			break;
		}
		case 21: {
			this.updateMovingPlatform();
			break;
		}
		case 22: {
			this.updateFallingPlatform();
			break;
		}
		case 23: {
			this.updateSpring();
			break;
		}
		case 24: {
			this.updateLaser();
			break;
		}
		case 25: {
			// Skips the bar while the player is already clamped to one.
			if (!GameCanvas.player.clampActive) {
				this.updateHangBar();
				break;
			}
			break;
		}
		case 26: {
			this.updateExplosive();
			break;
		}
		case 29: {
			this.updateLift();
			break;
		}
		case 30: {
			this.updateDoor();
			break;
		}
		case 31: {
			this.updateHook();
			break;
		}
		case 32: {
			this.updateVine();
			break;
		}
		case 33: {
			this.updateCamera();
			break;
		}
		case 34: {
			this.updateBonus();
			break;
		}
		case 68: {
			this.updateFall();
			break;
		}
		}
		return true;
	}

	@Override
	public final byte[][] getFrameData() {
		// Builds a new two-row array on every call: the shared default frames, then an empty row.
		return new byte[][] { Actor.defaultFrames, new byte[0] };
	}
}
