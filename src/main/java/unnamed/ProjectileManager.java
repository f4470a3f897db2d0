/*
 * Runs a fixed pool of projectiles and a small pool of one-shot effects, with each slot kept as a
 * row of shorts. spawnBullets copies template rows from FrameData into free slots and gives each
 * its first velocity. updateAll moves each live slot by its motion type, tests walls and hits, and
 * drops slots that leave the camera view; drawAll counts down spawn delays, advances frames and
 * ends impact and one-shot animations. All slots and effects draw through the single static
 * Animator in sprite, so only action, frame and position differ per row. Angles are whole degrees,
 * 0 pointing right and 90 pointing up the screen (negative y), turned into velocities through the
 * fixed-point sine and tangent tables.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProjectileManager {
    /**
     * Shared by every slot and effect; initSlot, drawSlot or drawEffects creates it lazily from
     * the first animation data they meet, and nothing here replaces it.
     */
    public static Animator sprite;
    /**
     * 100 rows of 36 shorts: 0 motion type (-1 during impact), 1 animation data id, 2 action, 3
     * damage, 4 angle, 5 speed, 6 impact action or negative, 7-8 acceleration, 9-10 spawn offset,
     * 11 flags, 12 delay, 13-14 position, 15-16 velocity, 17-18 cached bounds, 19 frame, 20 frame
     * tick, 21 flipped, 22 live, 23 owner, 24 per-type state, 25 base action, 26 homing phase, 27
     * loop, 28 wall checks.
     */
    private static short[][] slots = new short[100][36];
    /**
     * Scratch box [left, top, right, bottom] filled by computeBox for wall probes and hit tests;
     * valid only until the next computeBox into it.
     */
    private static short[] hitBox = new short[4];
    private static short[] tmpBox = new short[4];
    /**
     * Copy of the projectile box from the latest hit on a class-201 actor; each such hit replaces
     * the array with a new one, so older references keep the older box.
     */
    public static short[] lastHitBox = new short[4];
    /**
     * 20 effect rows: index 10 marks a live effect, 2 is a draw delay, 0 the animation data id, 5
     * and 6 the position.
     */
    private static short[][] effects = new short[20][13];
    /**
     * Grouped in threes; an angle's group index (k / 3) is the action offset: 0 near straight up,
     * 1 near 45 or 135, 2 near horizontal, 3 near 225 or 315, 4 near straight down.
     */
    private static short[] angleSteps = new short[]{90, 90, 90, 45, 135, 135, 0, 180, 360, 225, 315, 315, 270, 270, 270};
    // sin(0..90 degrees) scaled by 2^20
    private static final int[] sinTable = new int[]{
        0, 18300, 36594, 54878, 73144, 91389, 109606, 127789, 145933, 164033, 182083, 200077,
        218011, 235878, 253673, 271391, 289026, 306573, 324027, 341382, 358634, 375776, 392803,
        409711, 426494, 443147, 459665, 476043, 492276, 508359, 524287, 540056, 555660, 571095,
        586356, 601438, 616337, 631048, 645567, 659890, 674011, 687927, 701634, 715127, 728402,
        741455, 754282, 766879, 779243, 791370, 803255, 814896, 826289, 837430, 848315, 858943,
        869308, 879409, 889242, 898805, 908093, 917105, 925837, 934288, 942453, 950332, 957921,
        965219, 972222, 978930, 985339, 991448, 997255, 1002758, 1007955, 1012846, 1017428,
        1021701, 1025662, 1029310, 1032645, 1035666, 1038371, 1040760, 1042831, 1044585, 1046021,
        1047138, 1047937, 1048416, 1048576
    };
    // tan(0..90 degrees) scaled by 2^20
    private static final int[] tanTable = new int[]{
        0, 18302, 36617, 54953, 73323, 91738, 110209, 128748, 147367, 166078, 184892, 203822,
        222881, 242082, 261439, 280965, 300674, 320581, 340702, 361053, 381650, 402510, 423652,
        445094, 466856, 488959, 511424, 534276, 557537, 581235, 605395, 630048, 655223, 680953,
        707273, 734220, 761835, 790158, 819237, 849120, 879859, 911513, 944142, 977812, 1012598,
        1048575, 1085832, 1124460, 1164561, 1206248, 1249644, 1294883, 1342116, 1391507, 1443241,
        1497521, 1554577, 1614665, 1678072, 1745123, 1816186, 1891681, 1972084, 2057946, 2149899,
        2248678, 2355140, 2470290, 2595316, 2731633, 2880938, 3045285, 3227185, 3429737, 3656819,
        3913338, 4205608, 4541881, 4933162, 5394455, 5946770, 6620448, 7461005, 8539966, 9976534,
        11985278, 14995335, 20008021, 30027287, 60072878, Integer.MAX_VALUE
    };

    /**
     * Entry 0 of each pattern row selects a list of templates in FrameData.frames; each template
     * goes into the next free slot, and the scan restarts at slot 0 for every pattern. When fewer
     * slots are free than templates, the rest of that pattern is dropped. A slot that initSlot
     * frees at once still counts as spawned.
     */
    public final void spawnBullets(short[][] patterns, int x, int y, boolean mirrored, short owner) {
        for (int p = 0; p < patterns.length; p++) {
            int spawned = 0;
            int count = FrameData.frames[patterns[p][0]].length;

            for (int slot = 0; slot < slots.length && spawned < count; slot++) {
                if (slots[slot][22] == 0) {
                    initSlot(FrameData.frames[patterns[p][0]][spawned], slots[slot], x, y, mirrored, owner, slot);
                    spawned++;
                }
            }
        }
    }

    private void initSlot(short[] template, short[] slot, int x, int y, boolean mirrored, short owner, int slotIndex) {
        // Only the first 14 shorts come from the template; index 13 is overwritten by the position
        // below.
        System.arraycopy(template, 0, slot, 0, 14);
        // Template damage is doubled on spawn, e.g. a template value of 5 deals 10.
        slot[3] *= 2;
        int aimAngle = 0;
        slot[11] = template[11];
        // Flag bit 32 turns on wall checks and bit 16 makes the animation loop; flags 48 set both.
        slot[28] = (short)((slot[11] & 32) >> 5);
        slot[27] = (short)((slot[11] & 16) >> 4);
        int[] velocity = null;
        // Mirroring reflects across the vertical axis: angle 30 becomes 150, and 270 becomes -90,
        // which offsetByAngle wraps back to 270; horizontal acceleration and spawn offset change
        // sign.
        if (mirrored) {
            slot[4] = (short)(180 - slot[4]);
            slot[7] = (short)(-slot[7]);
            slot[9] = (short)(-slot[9]);
        }

        slot[13] = (short)(x + slot[9]);
        slot[14] = (short)(y + slot[10]);
        slot[21] = (short)(mirrored ? 1 : 0);
        if (slot[0] == 0 || slot[0] == 3 || slot[0] == 4 || slot[0] == 5 || slot[0] == 7 || slot[0] == 8 || slot[0] == 9) {
            short angle = slot[4];
            velocity = offsetByAngle(slot[5], angle);
            slot[15] = (short)velocity[0];
            slot[16] = (short)velocity[1];
        } else if (slot[0] == 1 || slot[0] == 2) {
            // Types 1 and 2 aim at a point 17 pixels above the player, whose coordinates are
            // shifted right by 8 to compare with slot pixels.
            aimAngle = angleBetween(slot[13], slot[14], GameCanvas.player.posX >> 8, (GameCanvas.player.posY >> 8) - 17);
            velocity = offsetByAngle(slot[5], aimAngle);
            slot[15] = (short)velocity[0];
            slot[16] = (short)velocity[1];
        } else if (slot[0] == 6 && GameCanvas.sceneId == 4) {
            short angle = slot[4];
            // -1 means no actor is locked; stepSlot keeps the locked actor's index here.
            slot[24] = -1;
            velocity = offsetByAngle(slot[5], angle);
            slot[15] = (short)velocity[0];
            slot[16] = (short)velocity[1];
            // For this type the direction of horizontal travel, not the mirrored flag, decides the
            // flip.
            if (slot[15] < 0) {
                slot[21] = 1;
            } else {
                slot[21] = 0;
            }

            // Index 25 keeps the base action so the angle-based offset can be reapplied on each
            // step. Example: base action 4 at angle 60 is 15 from 45, group 1, so action 5.
            slot[25] = slot[2];
            byte frameOffset = 0;

            for (int k = 0; k < angleSteps.length; k++) {
                if (Math.abs(angle - angleSteps[k]) <= 23) {
                    frameOffset = (byte)(k / 3);
                    break;
                }
            }

            slot[2] = (short)(slot[25] + frameOffset);
            slot[26] = 0;
        }

        // Types 4 and 5 keep their starting vertical speed here for stepSlot to compare against;
        // type 6 is left as set above and other types start this counter at 0.
        if (slot[0] == 4 || slot[0] == 5) {
            slot[24] = slot[16];
        } else if (slot[0] != 6) {
            slot[24] = 0;
        }

        // Frame and tick restart, the slot goes live, and the owner code decides hits: 0 damages
        // the player, 1 damages actors, 2 damages nothing.
        slot[19] = 0;
        slot[20] = 0;
        slot[22] = 1;
        slot[23] = owner;
        short dataId = slot[1];
        // The looked-up data only matters when the shared Animator does not exist yet; later slots
        // reuse it whatever their data id.
        ActorData data = ActorTables.animations[dataId];
        if (sprite == null) {
            sprite = new Animator(data, slot[13], slot[14]);
        }

        sprite.setAction(slot[2]);
        Assert.check(data != null, "Hoạt hình viên đạn rỗng");
        // The first two values of the starting frame's pose slice are cached; when both are 0,
        // isInView treats the slot as a point.
        short[] bounds = sprite.getPoseSlice(Animation.GET_POSE_SLICE_A, slot[2], slot[19]);
        slot[18] = bounds[0];
        slot[17] = bounds[1];
        // A projectile spawned outside the view is freed at once, without impact animation.
        if (!isInView(slot)) {
            killSlot(slot, false);
        }

        // Hits are tested at spawn too, so a projectile that starts on a target hits before its
        // first move.
        if (slot[23] != 2) {
            applyDamage(slot);
        }
    }

    /**
     * Slots with a delay above 0 are skipped; drawAll counts it down. Each live slot is moved,
     * hit-tested, then freed without impact animation if it has left the view.
     */
    public static final void updateAll() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][22] != 0 && slots[i][12] <= 0) {
                stepSlot(slots[i], i);
                if (slots[i][23] != 2) {
                    applyDamage(slots[i]);
                }

                if (slots[i][22] == 1 && !isInView(slots[i])) {
                    killSlot(slots[i], false);
                }
            }
        }
    }

    private static void stepSlot(short[] slot, int slotIndex) {
        // Type -1 slots are playing an impact animation and neither move nor collide.
        if (slot[22] != 0 && slot[0] != -1) {
            // A slot whose damage is 0 stays still unless its owner code is 2, which never deals
            // damage.
            if (slot[3] == 0 && slot[23] != 2) {
                return;
            }

            slot[12]--;
            if (slot[12] > 0) {
                return;
            }

            int aimAngle = 0;
            int[] velocity = null;
            // In scene 4 a wall-checking slot is probed before moving; findWallHit may snap the
            // position to the tile edge, and any hit kills the slot with its impact animation.
            if (slot[22] == 1 && slot[28] == 1 && GameCanvas.sceneId == 4 && findWallHit(slot) >= 0) {
                killSlot(slot, true);
                return;
            }

            switch(slot[0]) {
            // Move by velocity, then add acceleration, so acceleration shows from the next step
            // on.
            case 0:
            case 1:
            case 7:
            case 8:
            case 9:
                slot[13] += slot[15];
                slot[14] += slot[16];
                slot[15] += slot[7];
                slot[16] += slot[8];
                break;
            case 2:
                // Re-aims at the player each step; the counter runs 0 to 15, so after 16 steps the
                // slot turns into type 0 and keeps its last velocity under acceleration.
                aimAngle = angleBetween(slot[13], slot[14], GameCanvas.player.posX >> 8, (GameCanvas.player.posY >> 8) - 17);
                velocity = offsetByAngle(slot[5], aimAngle);
                slot[15] = (short)velocity[0];
                slot[16] = (short)velocity[1];
                slot[13] += slot[15];
                slot[14] += slot[16];
                if (slot[24]++ >= 15) {
                    slot[0] = 0;
                }
                break;
            case 3:
                slot[13] += slot[15];
                slot[14] += slot[16];
                slot[15] += slot[7];
                slot[16] += slot[8];
                // Bounce after moving: a hit from a vertical move (codes 3 or 1) reverses and
                // halves vertical speed and halves horizontal speed; a horizontal hit (0 or 2)
                // does the mirror. Example: (6, 8) hitting a floor becomes (3, -4). Index 24
                // counts bounces.
                if (slot[22] == 1 && slot[28] == 1) {
                    int side;
                    if ((side = findWallHit(slot)) == 3 || side == 1) {
                        if (slot[16] != 0) {
                            slot[16] = (short)(-slot[16] / 2);
                            slot[14] += slot[16];
                            slot[15] /= 2;
                            slot[24]++;
                        }

                        return;
                    }

                    if (side == 0 || side == 2) {
                        if (slot[15] != 0) {
                            slot[15] = (short)(-slot[15] / 2);
                            slot[13] += slot[15];
                            slot[16] /= 2;
                            slot[24]++;
                        }

                        return;
                    }
                }

                // Reached only on a step without a wall hit; from 4 bounces on, the slot dies with
                // its impact animation.
                if (slot[24] >= 4) {
                    killSlot(slot, true);
                }
                break;
            case 4:
                slot[13] += slot[15];
                slot[14] += slot[16];
                slot[15] += slot[7];
                slot[16] += slot[8];
                // Index 24 holds the starting vertical speed as the wave's amplitude. When speed
                // and acceleration share a sign and the speed reaches it, acceleration flips and
                // is applied once. Example: vy -4, ay 1 climbs to 4, then ay becomes -1 and vy 3,
                // swinging between -4 and 4.
                if ((slot[16] ^ slot[8]) > 0 && Math.abs(slot[16]) >= Math.abs(slot[24])) {
                    slot[8] = (short)(-slot[8]);
                    slot[16] += slot[8];
                }
                break;
            case 5:
                slot[13] += slot[15];
                slot[14] += slot[16];
                slot[15] += slot[7];
                slot[16] += slot[8];
                // Once vertical speed has the opposite sign to the starting one, vertical motion
                // stops and horizontal speed becomes the full speed in the current direction,
                // negative when it was 0.
                if ((slot[24] ^ slot[16]) < 0) {
                    slot[16] = 0;
                    slot[8] = 0;
                    slot[15] = (short)(slot[15] > 0 ? (int)slot[5] : -slot[5]);
                }
                break;
            case 6:
                // homing projectile
                if (GameCanvas.sceneId != 4) {
                    return;
                }

                // Phases 0 to 4: five ballistic steps before homing starts.
                if (slot[26] < 5) {
                    slot[26]++;
                    slot[13] += slot[15];
                    slot[14] += slot[16];
                    slot[15] += slot[7];
                    slot[16] += slot[8];
                    return;
                }

                // Phase 5: acceleration stops and the speed estimated by DrawUtil.approxMagnitude
                // becomes a velocity pointing right until a target steers it.
                if (slot[26] == 5) {
                    slot[26]++;
                    slot[8] = 0;
                    slot[7] = 0;
                    slot[5] = (short)DrawUtil.approxMagnitude(slot[15], slot[16]);
                    slot[15] = slot[5];
                    slot[16] = 0;
                    return;
                }

                Actor target = null;
                // The actor's spriteId records which slot claimed it; if another slot has claimed
                // it since, this slot searches again with findNearestTarget(200, x, y) and claims
                // the result.
                if (slot[24] >= 0 && GameCanvas.actors[slot[24]].spriteId == slotIndex) {
                    target = GameCanvas.actors[slot[24]];
                } else if ((target = Actor.findNearestTarget(200, slot[13], slot[14])) != null) {
                    slot[24] = (short)target.slotIndex;
                    target.spriteId = slotIndex;
                } else {
                    slot[24] = -1;
                }

                if (target != null) {
                    target.fillBoundsWorld(1, Actor.tmpRectA);
                    // Aims at the centre of the target's box, ((left + right) >> 1, (top + bottom)
                    // >> 1).
                    int targetAngle = angleBetween(slot[13], slot[14], Actor.tmpRectA[0] + Actor.tmpRectA[2] >> 1, Actor.tmpRectA[1] + Actor.tmpRectA[3] >> 1);
                    int moveAngle = angleOf(slot[15], slot[16]);
                    // turn by at most 45 degrees per step
                    if (Math.abs(targetAngle - moveAngle) > 45 && Math.abs(targetAngle - moveAngle) < 315) {
                        if (Math.abs(targetAngle - moveAngle) <= 180) {
                            targetAngle = moveAngle + (targetAngle > moveAngle ? 45 : -45);
                        } else {
                            targetAngle = moveAngle + (targetAngle > moveAngle ? -45 : 45);
                        }
                    }

                    // offsetByAngle wraps a negative angle only once and indexes its tables
                    // directly, so the angle is kept within 0..360.
                    if (targetAngle < 0) {
                        targetAngle += 360;
                    } else if (targetAngle > 360) {
                        targetAngle -= 360;
                    }

                    // Frame and flip are chosen as in initSlot: base action plus the angleSteps
                    // group, flipped when moving left.
                    int[] steer = offsetByAngle(slot[5], targetAngle);
                    slot[15] = (short)steer[0];
                    slot[16] = (short)steer[1];
                    byte frameOffset = 0;

                    for (int k = 0; k < angleSteps.length; k++) {
                        if (Math.abs(targetAngle - angleSteps[k]) <= 23) {
                            frameOffset = (byte)(k / 3);
                            break;
                        }
                    }

                    slot[2] = (short)(slot[25] + frameOffset);
                    if (slot[15] < 0) {
                        slot[21] = 1;
                    } else {
                        slot[21] = 0;
                    }
                }

                // Without a target the slot keeps its previous velocity.
                slot[13] += slot[15];
                slot[14] += slot[16];
            }
        }
    }

    /**
     * Sweeps the box along the velocity and returns which probe hit: 2 or 0 for the top or bottom
     * corner of a horizontal move, 3 or 1 for the left or right corner of a vertical move, -1 for
     * none. A tile counts as hit when Actor.isFreeTile reports true for it. On a hit, index 13 or
     * 14 is set to the tile's near edge, so this call also moves the slot.
     */
    private static int findWallHit(short[] slot) {
        if (slot[28] == 0) {
            return -1;
        }

        short probeX = 0;
        short probeY = 0;
        int hitBottom = 0;
        short velX = slot[15];
        short velY = slot[16];
        boolean facingLeft = slot[21] == 1;
        computeBox(slot, hitBox);
        // A zero-size box cannot hit anything.
        if (hitBox[0] == hitBox[2] && hitBox[1] == hitBox[3]) {
            System.out.println("BOX is null");
            return -1;
        }

        // Sub-steps keep each probe within 16 pixels, one tile, so fast slots cannot skip a tile.
        // Example: velocity (40, -5) needs 40/16+1 = 3 steps of (13, -1).
        int steps = Math.abs(slot[15]) / 16 + 1;
        int stepsY;
        if ((stepsY = Math.abs(slot[16]) / 16 + 1) > steps) {
            steps = stepsY;
        }

        short stepX;
        short stepY;
        if (steps > 1) {
            stepX = (short)(slot[15] / steps);
            stepY = (short)(slot[16] / steps);
        } else {
            stepX = slot[15];
            stepY = slot[16];
        }

        for (int k = 0; k < steps; k++) {
            short edge;
            if (velX != 0) {
                // The leading edge follows the direction and swaps for a flipped slot, since
                // computeBox does not reflect the box.
                if (velX > 0) {
                    probeX = (short)(stepX + (facingLeft ? hitBox[0] : hitBox[2]));
                } else if (velX < 0) {
                    probeX = (short)(stepX + (facingLeft ? hitBox[2] : hitBox[0]));
                }

                edge = hitBox[1];
                int tileX = probeX / 16;
                int tileY = edge / 16;
                int tile = GameCanvas.mapView.game.getTile(tileX, tileY);
                if (Actor.isFreeTile(tile)) {
                    if (velX > 0) {
                        // Moving right snaps x to the tile's left edge, tileX * 16; moving left to
                        // its right edge, (tileX + 1) * 16.
                        slot[13] = (short)(tileX * 16);
                    } else if (velX < 0) {
                        slot[13] = (short)((tileX + 1) * 16);
                    }

                    byte hitTop = 2;
                    return hitTop;
                }

                edge = hitBox[3];
                tileY = edge / 16;
                if (Actor.isFreeTile(GameCanvas.mapView.game.getTile(tileX, tileY))) {
                    if (velX > 0) {
                        slot[13] = (short)(tileX * 16);
                    } else if (velX < 0) {
                        slot[13] = (short)((tileX + 1) * 16);
                    }

                    return hitBottom;
                }
            }

            if (velY != 0) {
                if (velY > 0) {
                    probeY = (short)(stepY + hitBox[3]);
                } else if (velY < 0) {
                    probeY = (short)(stepY + hitBox[1]);
                }

                edge = hitBox[0];
                int tileX = edge / 16;
                int tileY = probeY / 16;
                if (Actor.isFreeTile(GameCanvas.mapView.game.getTile(tileX, tileY))) {
                    if (velY > 0) {
                        slot[14] = (short)(tileY * 16);
                    } else if (velY < 0) {
                        slot[14] = (short)((tileY + 1) * 16);
                    }

                    byte hitLeft = 3;
                    return hitLeft;
                }

                edge = hitBox[2];
                tileX = edge / 16;
                if (Actor.isFreeTile(GameCanvas.mapView.game.getTile(tileX, tileY))) {
                    if (velY > 0) {
                        slot[14] = (short)(tileY * 16);
                    } else if (velY < 0) {
                        slot[14] = (short)((tileY + 1) * 16);
                    }

                    byte hitRight = 1;
                    return hitRight;
                }
            }

            stepX += slot[15] / steps;
            stepY += slot[16] / steps;
        }

        return -1;
    }

    /**
     * With showImpact and an impact action, the slot stays live but plays that action from frame 0
     * with damage 0, type -1 and wall checks off, and drawSlot frees it when the animation ends;
     * index 6 is cleared, so a second kill frees it. Otherwise clearing index 22 frees it at once.
     */
    private static void killSlot(short[] slot, boolean showImpact) {
        if (showImpact) {
            if (slot[6] >= 0) {
                slot[2] = slot[6];
                slot[19] = 0;
                slot[20] = 0;
                slot[3] = 0;
                slot[6] = -1;
                slot[0] = -1;
                slot[28] = 0;
            } else {
                slot[22] = 0;
            }
        } else {
            slot[22] = 0;
        }
    }

    /**
     * Only in scene 4, for live slots not in their impact animation; owner 1 tests actors and
     * owner 0 the player.
     */
    private static void applyDamage(short[] slot) {
        if (slot[22] != 0 && GameCanvas.sceneId == 4 && slot[0] != -1) {
            int type;
            int actorIndex;
            short damage;
            if (slot[23] == 1 && slot[3] != 0) {
                // Walks the live actor list from activeHead through actorNext until -1; the first
                // qualifying overlap takes the hit.
                for (actorIndex = GameCanvas.activeHead; actorIndex != -1; actorIndex = GameCanvas.actorNext[actorIndex]) {
                    Actor actor = GameCanvas.actors[actorIndex];
                    // Class types 52 and 201 are skipped while not targetable; other classes
                    // ignore that flag.
                    if ((type = ActorTables.classIds[actor.classID]) == 52 || type == 201) {
                        if (!actor.targetable) {
                            continue;
                        }
                    }

                    // An actor qualifies only with class flag bit 1, a positive stats[1] and a
                    // zero stunTimer.
                    if ((ActorTables.classFlags[actor.classID] & 1) != 0 && actor.stats[1] > 0 && actor.stunTimer == 0) {
                        computeBox(slot, hitBox);
                        actor.fillBoundsWorld(1, tmpBox);
                        if (DrawUtil.rectsOverlap(hitBox, tmpBox)) {
                            // A hit on class 201 records the box in lastHitBox and starts a shake
                            // count of 4 if none is running.
                            if (ActorTables.classIds[actor.classID] == 201 && slot[23] == 1) {
                                lastHitBox = new short[4];
                                System.arraycopy(hitBox, 0, lastHitBox, 0, 4);
                                if (Unit.shakeCount == 0) {
                                    Unit.shakeCount = 4;
                                }
                            }

                            // The damage dealt is the value before any reduction; index 3 then
                            // ends at 0 and the slot is killed with impact on both paths, so one
                            // projectile hits at most one actor.
                            damage = slot[3];
                            if (actor.stunTimer > 0) {
                                slot[3] = 0;
                            } else {
                                slot[3] -= actor.stats[1];
                            }

                            actor.tryTakeDamage(damage);
                            if (ActorTables.classIds[actor.classID] != 201 && !actor.stopped) {
                                actor.setAnimation(0);
                            }

                            slot[3] = 0;
                            if (slot[3] <= 0) {
                                if (actor.stats[1] <= 0) {
                                    killSlot(slot, true);
                                    return;
                                }

                                killSlot(slot, true);
                            }
                            break;
                        }
                    }
                }

                return;
            }

            // Type 8 is not killed on hitting the player, so it can deal damage again on each
            // later step it still overlaps, subject to tryTakeDamage.
            if (slot[23] == 0 && slot[3] != 0) {
                computeBox(slot, hitBox);
                GameCanvas.player.fillBoundsWorld(1, tmpBox);
                if (DrawUtil.rectsOverlap(hitBox, tmpBox)) {
                    GameCanvas.player.tryTakeDamage(slot[3]);
                    if (slot[0] != 8) {
                        killSlot(slot, true);
                    }
                }
            }
        }
    }

    /**
     * A delayed slot counts down one per draw instead of being drawn; since updateAll skips it
     * too, it stays hidden and still until the delay reaches 0.
     */
    public final void drawAll(Graphics g) {
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);

        for (int i = 0; i < slots.length; i++) {
            if (slots[i][22] != 0) {
                if (slots[i][12] > 0) {
                    slots[i][12]--;
                } else {
                    drawSlot(slots[i], g);
                }
            }
        }
    }

    /**
     * Draws at position minus camera, flipped when index 21 is 1, then advances the slot's own
     * frame and tick using the shared Animator's action tables.
     */
    private void drawSlot(short[] slot, Graphics g) {
        if (sprite == null && slot[1] != -1) {
            sprite = new Animator(ActorTables.animations[slot[1]], slot[13], slot[14]);
        }

        int screenY = slot[14] - Camera.cameraY;
        sprite.drawWithOverrides(g, slot[2], slot[19], slot[13] - Camera.cameraX, screenY, slot[21] == 1, null);
        slot[20]++;
        short frameStart = sprite.data.actionStarts[slot[2]];
        // Each frame takes two shorts in sequenceData from the action start; bits 10 to 14 give
        // its length in draws. Example: length 3 shows the frame for 3 draws; length 0 advances
        // every draw.
        int duration = sprite.data.sequenceData[frameStart + (slot[19] << 1)] >> 10 & 31;
        if (slot[20] < duration) {
            return;
        }

        slot[20] = 0;
        slot[19]++;
        if (slot[19] < sprite.data.actionLengths[slot[2]]) {
            return;
        }

        // At the action's end, moving slots other than type 7 loop when index 27 is set and
        // otherwise hold the last frame; impact animations and type 7 are freed.
        if (slot[0] != -1 && slot[0] != 7) {
            if (slot[27] == 0) {
                slot[19]--;
                return;
            }

            slot[19] = 0;
            return;
        }

        killSlot(slot, false);
    }

    /**
     * drawEffects calls this after each effect it draws.
     */
    public final void updateSprite() {
        if (sprite == null) {
            return;
        }

        sprite.update();
    }

    /**
     * Only the live flag is cleared; initSlot sets the fields it needs when a slot is reused.
     */
    public static final void clearAll() {
        for (int i = 0; i < slots.length; i++) {
            slots[i][22] = 0;
        }
    }

    /**
     * The bounds cached at spawn only act as a switch: both 0 means a point test against
     * Camera.viewBounds, inclusive; otherwise the current frame's box must overlap them.
     */
    private static final boolean isInView(short[] slot) {
        if (slot[18] == 0 && slot[17] == 0) {
            if (slot[13] < Camera.viewBounds[0] || slot[13] > Camera.viewBounds[2] || slot[14] < Camera.viewBounds[1] || slot[14] > Camera.viewBounds[3]) {
                return false;
            }

            return true;
        }

        computeBox(slot, tmpBox);
        return DrawUtil.rectsOverlap(Camera.viewBounds, tmpBox);
    }

    /**
     * Adds the position to the current frame's pose slice, giving [left, top, right, bottom] in
     * world pixels without reflection for flipped slots; sprite must exist.
     */
    private static final void computeBox(short[] slot, short[] out) {
        short[] bounds = sprite.getPoseSlice(Animation.GET_POSE_SLICE_A, slot[2], slot[19]);
        out[0] = (short)(bounds[0] + slot[13]);
        out[1] = (short)(bounds[1] + slot[14]);
        out[2] = (short)(bounds[2] + slot[13]);
        out[3] = (short)(bounds[3] + slot[14]);
    }

    /**
     * Each effect waits out its delay, then draws at its position through the shared Animator,
     * which advances once per effect drawn; the effect is freed when the Animator reports
     * CTRL_ANIMATION_DONE.
     */
    public final void drawEffects(Graphics g) {
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);

        for (int i = 0; i < effects.length; i++) {
            if (effects[i][10] != 0) {
                if (effects[i][2] > 0) {
                    effects[i][2]--;
                } else {
                    short dataId = effects[i][0];
                    if (sprite == null && dataId != -1) {
                        sprite = new Animator(ActorTables.animations[dataId], effects[i][5], effects[i][6]);
                    }

                    sprite.setPosition(effects[i][5], effects[i][6]);
                    sprite.drawClipped(g, null);
                    updateSprite();
                    if (sprite.hasFlag(Animation.CTRL_ANIMATION_DONE)) {
                        effects[i][10] = 0;
                    }
                }
            }
        }
    }

    /**
     * The quadrant angle comes from tanIndexOf on |dy/dx| scaled by 2^20 and is placed by the
     * signs. Example: dx 100, dy -100 gives ratio 1048576, so 45; dx -100, dy 100 gives 225.
     * Identical points give 90.
     */
    public static final int angleBetween(int x1, int y1, int x2, int y2) {
        int dy = y2 - y1;
        int dx = x2 - x1;
        int angle = 0;
        if (dx != 0 && dy != 0) {
            int ratio = Math.abs((dy << 20) / dx);
            angle = tanIndexOf(ratio);
            if (dx < 0 && dy < 0) {
                angle = 180 - angle;
            } else if (dx < 0 && dy > 0) {
                angle = 180 + angle;
            } else if (dx > 0 && dy > 0) {
                angle = 360 - angle;
            }
        } else if (dx == 0) {
            if (dy > 0) {
                angle = 270;
            } else {
                angle = 90;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                angle = 0;
            } else {
                angle = 180;
            }
        }

        return angle;
    }

    /**
     * Same mapping as angleBetween for a vector such as a velocity; a zero vector gives 90.
     */
    public static final int angleOf(int dx, int dy) {
        int angle = 0;
        if (dx != 0 && dy != 0) {
            int ratio = Math.abs((dy << 20) / dx);
            angle = tanIndexOf(ratio);
            if (dx < 0 && dy < 0) {
                angle = 180 - angle;
            } else if (dx < 0 && dy > 0) {
                angle = 180 + angle;
            } else if (dx > 0 && dy > 0) {
                angle = 360 - angle;
            }
        } else if (dx == 0) {
            if (dy > 0) {
                angle = 270;
            } else {
                angle = 90;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                angle = 0;
            } else {
                angle = 180;
            }
        }

        return angle;
    }

    /**
     * Reduces the angle to its 0..90 reference, scales speed by the table values, shifts down by
     * 20, then restores signs, y negative for (0, 180) and x negative for (90, 270). Input must be
     * -360..360. Example: speed 10 at 30 gives (908093*10 >> 20, -(524287*10 >> 20)) = (8, -4).
     */
    public static final int[] offsetByAngle(int speed, int angle) {
        if (angle < 0) {
            angle += 360;
        }

        int dx = 0;
        int dy = 0;
        int cos;
        int sin;
        if (angle != 180 && angle != 0) {
            if (angle != 270 && angle != 90) {
                if (angle > 0 && angle < 90) {
                    sin = sinOf(angle);
                    cos = cosOf(angle);
                } else if (angle > 90 && angle < 180) {
                    sin = sinOf(180 - angle);
                    cos = cosOf(180 - angle);
                } else if (angle > 180 && angle < 270) {
                    sin = sinOf(angle - 180);
                    cos = cosOf(angle - 180);
                } else {
                    sin = sinOf(360 - angle);
                    cos = cosOf(360 - angle);
                }
            } else {
                sin = sinOf(90);
                cos = cosOf(90);
            }
        } else {
            sin = sinOf(0);
            cos = cosOf(0);
        }

        dx = speed * cos >> 20;
        dy = speed * sin >> 20;
        if (angle > 0 && angle < 180) {
            dy = -dy;
        }

        if (angle > 90 && angle < 270) {
            dx = -dx;
        }

        return new int[]{dx, dy};
    }

    /**
     * degrees must be 0..90.
     */
    private static final int sinOf(int degrees) {
        return sinTable[degrees];
    }

    /**
     * cos(d) = sin(90 - d); the table has 91 entries, so 90 - d is sinTable.length - 1 - d.
     */
    private static final int cosOf(int degrees) {
        return sinTable[sinTable.length - 1 - degrees];
    }

    /**
     * Scans down from 89 for tanTable[k] <= ratio <= tanTable[k + 1] and returns k, the degree
     * rounded down; a ratio equal to a table value takes the higher degree. The last entry is
     * Integer.MAX_VALUE, so only a negative ratio reaches the 90 fallback.
     */
    private static final int tanIndexOf(int ratio) {
        int k = tanTable.length - 2;

        while (true) {
            if (k < 0) {
                return 90;
            }

            if (tanTable[k] <= ratio && ratio <= tanTable[k + 1]) {
                break;
            }

            k--;
        }

        return k;
    }
}
