/*
 * Plays frame sequences stored in a shared ActorData. setAction or start picks a sequence and its
 * first or last step; update is called once per tick and moves sequenceIndex forward, or backward
 * under CTRL_REVERSE, once the step's duration has elapsed. Each step change calls updatePose,
 * which copies two four-value rectangles into boxes and mirrors them when direction is -1.
 * drawFrame decodes packed frame entries into a module, an offset and a transform code and draws
 * each one, while the hit getters unpack the second short of each two-short step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Animation {

    /**
     * Shared tables for every sequence. A step of an action is two shorts at actionStarts[action]
     * + step*2: the first holds a structure id in bits 0-9 and a duration in bits 10-14, and the
     * second holds the hit fields.
     */
    public ActorData data;

    /**
     * Ticks accumulated on the current step, raised by getFrameDelay() each update and reset to 0
     * when the step changes.
     */
    public int frameTime;
    public int sequenceIndex;
    /**
     * Extra duration units added to the current step's length; update sets it back to 0 once the
     * step's time has been reached.
     */
    public int holdCounter;

    public int actionId;
    /**
     * -1 mirrors the rectangles built by updatePose horizontally; any other value leaves them as
     * stored.
     */
    public int direction;

    public int stepCount;
    /**
     * Twelve pose values filled only by updatePose: 0-3 from slice A, 4-7 from slice B, 8-9 the
     * horizontal edges of A again, and 10-11 the midpoints of A.
     */
    public short[] boxes = new short[12];

    public int flags;

    /**
     * Static and shared by every instance, so the array returned by getPoseSlice is overwritten by
     * the next call with the same selector.
     */
    private static short[] scratchA = new short[4];
    private static short[] scratchB = new short[4];

    public Animation(ActorData output) {
        this.data = output;
    }

    public final void release() {
        this.data = null;
    }

    public final void setFlag(int flag) {
        this.flags |= flag;
    }

    public final boolean hasFlag(int flag) {
        // Every bit in the mask must be set, so a mask of several flags is true only when all of
        // them are.
        return (this.flags & flag) == flag;
    }

    public final void clearFlag(int flag) {
        // XOR with all ones is a bitwise NOT, so only the given bits are cleared.
        this.flags &= (flag ^ 0xFFFFFFFF);
    }

    public final void reset() {
        // Clears all four control flags but leaves actionId and stepCount alone.
        this.clearFlag(CTRL_WAIT_FOR_START | CTRL_REVERSE | CTRL_ANIMATION_DONE | CTRL_NO_LOOP);
        this.frameTime = 0;
        this.sequenceIndex = 0;
        this.holdCounter = 0;
        this.direction = 0;
    }

    /**
     * setAction runs first and places the index on step 0 or the last step, then the index is
     * forced to the last step whatever CTRL_REVERSE says.
     */
    public final void start(int actionId, int reserved, int flags) {
        this.setFlag(flags);
        this.setAction(actionId);
        this.sequenceIndex = this.getActionLength(actionId) - 1;
        this.updatePose();
    }

    /**
     * Negative ids are refused and change nothing. The start step depends on CTRL_REVERSE, and
     * CTRL_WAIT_FOR_START sets frameTime to -1, so the flags have to be set before this call.
     */
    public final boolean setAction(int actionId) {
        if (actionId < 0) {
            return false;
        }
        this.stepCount = 0;
        this.actionId = actionId;
        if (this.hasFlag(CTRL_REVERSE)) {
            this.sequenceIndex = this.data.actionLengths[this.actionId] - 1;
        } else {
            this.sequenceIndex = 0;
        }
        if (this.hasFlag(CTRL_WAIT_FOR_START)) {
            this.frameTime = -1;
        } else {
            this.frameTime = 0;
        }
        this.clearFlag(CTRL_ANIMATION_DONE);
        this.updatePose();
        return true;
    }

    public final void updatePose() {
        short[] poseA = this.getPoseSlice(GET_POSE_SLICE_A, this.actionId, this.sequenceIndex);
        short[] poseB = this.getPoseSlice(GET_POSE_SLICE_B, this.actionId, this.sequenceIndex);
        this.setPoseValue(1, poseA[1]);
        this.setPoseValue(3, poseA[3]);
        this.setPoseValue(5, poseB[1]);
        this.setPoseValue(7, poseB[3]);
        // Addition binds tighter than the shift, so this is the average (A1+A3)>>1; for 4 and 10
        // it gives 7.
        this.setPoseValue(11, poseA[1] + poseA[3] >> 1);
        if (this.direction == -1) {
            // Mirroring negates and swaps the horizontal edges so the left edge stays smaller:
            // A0=-5 and A2=15 become -15 and 5.
            this.setPoseValue(0, -poseA[2]);
            this.setPoseValue(2, -poseA[0]);
            this.setPoseValue(4, -poseB[2]);
            this.setPoseValue(6, -poseB[0]);
            this.setPoseValue(8, -poseA[2]);
            this.setPoseValue(9, -poseA[0]);
            this.setPoseValue(10, -(poseA[2] + poseA[0] >> 1));
        } else {
            this.setPoseValue(0, poseA[0]);
            this.setPoseValue(2, poseA[2]);
            this.setPoseValue(4, poseB[0]);
            this.setPoseValue(6, poseB[2]);
            this.setPoseValue(8, poseA[2]);
            this.setPoseValue(9, poseA[0]);
            this.setPoseValue(10, poseA[2] + poseA[0] >> 1);
        }
    }

    public final void setPoseValue(int index, int value) {
        this.boxes[index] = (short) value;
    }

    public final int getActionLength(int actionId) {
        return this.data.actionLengths[actionId];
    }

    /**
     * Selectors for getPoseSlice.
     */
    public static final byte GET_POSE_SLICE_A = 0x1;
    public static final byte GET_POSE_SLICE_B = 0x2;
    /**
     * Animation frame control bit-flags.
     * Test all flags with <i>== i</i> and set flags with <i>|= i</i>.
     */
    // Frames do not advance while this is set.
    public static final int CTRL_WAIT_FOR_START = 0x1;
    /**
     * Steps run from the last to the first, and the sequence wraps back to the last step.
     */
    public static final int CTRL_REVERSE = 0x2;
    // Set at the end of a sequence and while frames are held.
    public static final int CTRL_ANIMATION_DONE = 0x4;
    // Stay on the last frame instead of looping.
    public static final int CTRL_NO_LOOP = 0x8;

    public final short[] getPoseSlice(byte command, int actionId, int sequenceIndex) {
        // Reads the low 10 bits of the step's first short. The selector byte at structureId*2 (A)
        // or structureId*2+1 (B) is read unsigned and multiplied by 4 to find four shorts:
        // structureId 3 with poseSelectors[6]=2 copies partTableA[8..11].
        int structureId = this.data.sequenceData[this.data.actionStarts[actionId] + (sequenceIndex << 1)] >> 0 & 1023;
        int base = 0;
        switch (command) {
            case GET_POSE_SLICE_A:
                base = (this.data.poseSelectors[structureId << 1] & 255) << 2;
                System.arraycopy(this.data.partTableA, base, scratchA, 0, 4);
                return scratchA;
            case GET_POSE_SLICE_B:
                base = (this.data.poseSelectors[(structureId << 1) + 1] & 255) << 2;
                System.arraycopy(this.data.partTableB, base, scratchB, 0, 4);
                return scratchB;
            default:
                // An unknown selector returns null, and updatePose would fail on it, so only the
                // two constants are passed.
                return null;
        }
    }

    public final byte[] readActionBytes() {
        byte[] raw = this.data.rawBytes;
        // Each action's bytes sit on a 5-byte stride but only 4 are copied into a new array:
        // actionOffsets 3 reads raw[15..18].
        int offset = this.data.actionOffsets[this.actionId] * 5;
        byte[] b = new byte[4];
        System.arraycopy(raw, offset, b, 0, b.length);
        return b;
    }

    public final void drawWithOverrides(Graphics g, int action, int frame, int x, int y, boolean flip, short[] overrides) {
        if (overrides == null) {
            overrides = this.data.defaultOverrides;
        }

        int i = 0;
        for (i = 0; i < this.data.partCount; i++) {
            // Each override short holds the variant in its high byte and a mask parameter in its
            // low byte. 0x0205 selects altActors[i][1] with parameter 5, and variant 0 keeps the
            // base actor.
            int variant = overrides[i] >> 8 & 255;
            int maskParam = overrides[i] & 255;
            // currentActors is shared state overwritten here for every part before the frame is
            // drawn.
            this.data.currentActors[i] = (variant == 0 ? this.data.baseActors[i] : this.data.altActors[i][variant - 1]);
            ActorTables.animationResources[this.data.currentActors[i]].computeHitMask(ActorTables.animationResources[this.data.baseActors[i]], maskParam);
        }

        this.drawFrame(g, action, frame, x, y, flip);
    }

    public final void drawFrame(Graphics g, int action, int frame, int x, int y, boolean flip) {
        // Structure id of this step: the low 10 bits, the same field getPoseSlice uses.
        int b = this.data.sequenceData[this.data.actionStarts[action] + (frame << 1)] >> 0 & 1023;
        for (int i = 0; i < this.data.frameCounts[b]; i++) {
            int m = this.data.frameOffsets[b] + i;
            // A frame entry packs a transform code in bits 28-30, a module id in bits 18-27, x in
            // bits 9-17 and y in bits 0-8.
            int mid = this.data.frameEntries[m] >> 18 & 1023;
            int ox = this.data.frameEntries[m] >> 9 & 511;
            int oy = this.data.frameEntries[m] & 511;
            int dir = this.data.frameEntries[m] >> 28 & 7;
            if ((ox & 256) != 0) {
                // Sign-extends the 9-bit offsets: 0x1F0 (496) has bit 256 set and becomes -16.
                ox |= -512;
            }
            if ((oy & 256) != 0) {
                oy |= -512;
            }
            // The high 16 bits select the SpriteModule and the low 16 bits the frame inside it.
            int ac = this.data.moduleRefs[mid] >> 16 & '\uffff';
            int fr = this.data.moduleRefs[mid] & '\uffff';
            SpriteModule tmpMLG = this.data.getModule(ac);
            if (tmpMLG == null) {
                // A missing module skips only this entry; the rest of the frame is still drawn.
                System.out.println(new StringBuffer().append(">>Error: drawFrameWithNoSuit(), mlg = null, MLGID = ").append(ac).append(", moudleID = ").append(mid).toString());
            } else {
                if (flip) {
                    // Flipping swaps the transform codes in pairs, 0/4, 2/5, 1/6 and 3/7, and
                    // other codes pass through unchanged.
                    if (dir == 0) {
                        dir = 4;
                    } else if (dir == 4) {
                        dir = 0;
                    } else if (dir == 2) {
                        dir = 5;
                    } else if (dir == 5) {
                        dir = 2;
                    } else if (dir == 1) {
                        dir = 6;
                    } else if (dir == 3) {
                        dir = 7;
                    } else if (dir == 6) {
                        dir = 1;
                    } else if (dir == 7) {
                        dir = 3;
                    }
                    if (dir == 1 || dir == 3 || dir == 6 || dir == 7) {
                        // For codes 1, 3, 6 and 7 the frame's height is used as its horizontal
                        // extent. The offset is mirrored around x: ox 10 with extent 20 becomes
                        // -30.
                        ox = -ox - tmpMLG.frameHeight(fr);
                    } else {
                        ox = -ox - tmpMLG.frameWidth(fr);
                    }
                }
                tmpMLG.drawFrame(g, fr, x + ox, y + oy, Graphics.TOP | Graphics.LEFT, dir);
            }
        }
    }

    public final boolean hasSubPart(int action, int frame) {
        // True when any hit field of the step's second short is set.
        short b = this.data.sequenceData[this.data.actionStarts[action] + ((frame << 1) + 1)];
        return b != 0;
    }

    public final int getHitAction(int action, int frame) {
        short b = this.data.sequenceData[this.data.actionStarts[action] + ((frame << 1) + 1)];
        // The second short splits into nibbles: 0x3521 gives hit action 1, frame 2, push 5 and
        // power 3.
        return b & 15;
    }

    public final int getHitFrame(int action, int frame) {
        short b = this.data.sequenceData[this.data.actionStarts[action] + ((frame << 1) + 1)];
        return (b & 240) >> 4;
    }

    public final int getHitPush(int action, int frame) {
        short b = this.data.sequenceData[this.data.actionStarts[action] + ((frame << 1) + 1)];
        return (b & 3840) >> 8;
    }

    public final int getHitPower(int action, int frame) {
        short b = this.data.sequenceData[this.data.actionStarts[action] + ((frame << 1) + 1)];
        // The short is sign-extended, but the 0xF000 mask is a positive int, so the result is
        // always 0-15.
        return (b & 61440) >> 12;
    }
    public static boolean fastMode;

    /**
     * Ticks added per update. fastMode adds 1 instead of 3, so every step lasts three times as
     * many updates.
     */
    public static final int getFrameDelay() {
        return Animation.fastMode ? 1 : 3;
    }

    public final void update() {
        if (this.actionId < 0) {
            return;
        }
        if (!this.hasFlag(CTRL_REVERSE)) {
            // While waiting, frameTime does not grow and the done flag is set on every tick.
            if (!this.hasFlag(CTRL_WAIT_FOR_START)) {
                this.frameTime += Animation.getFrameDelay();
            } else {
                this.setFlag(CTRL_ANIMATION_DONE);
            }
            int offset = this.data.actionStarts[this.actionId];
            try {
                // A step lasts (duration + holdCounter) * 3 ticks. A duration of 2 gives 6, which
                // is two updates normally or six in fastMode.
                if (this.frameTime < (((this.data.sequenceData[offset + (this.sequenceIndex << 1)] >> 10 & 31) + this.holdCounter) * 3)) {
                    return;
                }
                this.holdCounter = 0;
            } catch (Exception e) {
                // If reading the step throws, the diagnostics are printed and the code still falls
                // through and advances the step.
                e.printStackTrace();
                System.out.println(new StringBuffer().append("***m_actionID=").append(this.actionId).toString());
                System.out.println(new StringBuffer().append("m_actionSequenceID =").append(this.sequenceIndex).toString());
                System.out.println(new StringBuffer().append("offset =").append(offset).toString());
                System.out.println(new StringBuffer().append("count=").append(this.data.actionLengths[this.actionId]).toString());
            }
            this.frameTime = 0;
            this.sequenceIndex++;
            if (this.sequenceIndex < this.data.actionLengths[this.actionId]) {
                this.updatePose();
                return;
            }
            this.setFlag(CTRL_ANIMATION_DONE);
            // Without looping, the index goes back to the last step and stays there, and no pose
            // update is needed.
            if (this.hasFlag(CTRL_NO_LOOP)) {
                this.sequenceIndex--;
                return;
            } else {
                // Wraps to step 0 and reports done in the same tick.
                this.sequenceIndex = 0;
                this.updatePose();
                return;
            }
        }
        // The reverse branch uses the same timing but moves toward step 0.
        if (!this.hasFlag(CTRL_WAIT_FOR_START)) {
            this.frameTime += Animation.getFrameDelay();
        } else {
            this.setFlag(CTRL_ANIMATION_DONE);
        }
        int offset = this.data.actionStarts[this.actionId];
        try {
            if (this.frameTime < (((this.data.sequenceData[offset + (this.sequenceIndex << 1)] >> 10 & 31) + this.holdCounter) * 3)) {
                return;
            }
            this.holdCounter = 0;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(new StringBuffer().append("***m_actionID=").append(this.actionId).append("$$$m_actorID==").toString());
            System.out.println(new StringBuffer().append("m_actionSequenceID =").append(this.sequenceIndex).toString());
            System.out.println(new StringBuffer().append("offset =").append(offset).toString());
            System.out.println(new StringBuffer().append("count=").append(this.data.actionLengths[this.actionId]).toString());
        }
        this.frameTime = 0;
        this.sequenceIndex--;
        if (this.sequenceIndex >= 0) {
            this.updatePose();
            return;
        }
        this.setFlag(CTRL_ANIMATION_DONE);
        if (this.hasFlag(CTRL_NO_LOOP)) {
            // Without looping, the index returns to 0 and holds there.
            this.sequenceIndex++;
            return;
        }
        this.sequenceIndex = this.data.actionLengths[this.actionId] - 1;
        this.updatePose();
    }
}
