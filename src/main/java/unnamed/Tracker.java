/*
 * A map actor that turns part of the level into a camera-locked arena. load reads its settings and
 * rectangle and installs them as Camera.clampBounds with bounded set. addTriggered registers unit
 * ids and counts bosses. updateTracker runs each frame to update those units, drop ones that reach
 * the finished state, tighten the clamp and send the game to scene 23 when the player leaves the
 * locked area. When no bosses remain, isComplete saves the view and focus moves to nextFocusIndex
 * through bindArena. Most settings are static and shared by every Tracker.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Tracker extends Actor {
    private short nextFocusIndex;
    public short[] bounds;
    private int pendingCount;
    private int cooldown;
    /**
     * Unit ids kept as decimal strings, which is why lookups parse them and contains and indexOf
     * compare strings.
     */
    public static Vector triggeredIds;
    public static short lockAtBounds;
    public static short clearOnComplete;
    public static short lockLeft;
    public static short lockVertical;
    public boolean finished = false;
    /**
     * Last view rectangle saved on completion, -1 meaning none; load can start a later arena's
     * left or bottom edge from it.
     */
    public static short[] savedValues;

    static {
        triggeredIds = new Vector();
        savedValues = new short[4];
    }

    /**
     * Each construction resets the shared savedValues.
     */
    public Tracker() {
        bounds = new short[4];
        Tracker.savedValues[0] = -1;
        Tracker.savedValues[1] = -1;
        Tracker.savedValues[2] = -1;
        Tracker.savedValues[3] = -1;
    }

    public final void load() {
        super.reset();
        clearFlags(1075838976);
        pendingCount = 0;
        finished = false;
        Tracker.lockAtBounds = getAttribute(16409);
        nextFocusIndex = getAttribute(16412);
        cooldown = getAttribute(16411);
        Tracker.clearOnComplete = getAttribute(16410);
        Tracker.lockLeft = getAttribute(16413);
        Tracker.lockVertical = getAttribute(16414);
        // bounds keeps the tracker's own rectangle for the overlap tests; only the copy may take
        // saved edges before it becomes the camera clamp.
        bounds = readBounds(actorID, bounds);
        short[] finalBounds = new short[4];
        System.arraycopy(bounds, 0, finalBounds, 0, 4);
        if (Tracker.savedValues[0] >= 0 && Tracker.lockLeft == 1) {
            finalBounds[0] = Tracker.savedValues[0];
        }
        if (Tracker.savedValues[3] >= 0 && Tracker.lockVertical == 1) {
            finalBounds[3] = Tracker.savedValues[3];
        }
        Camera.bounded = true;
        System.arraycopy(finalBounds, 0, Camera.clampBounds, 0, 4);
    }

    /**
     * Returns this tracker and every shared setting to the empty state, giving triggeredIds and
     * savedValues new objects.
     */
    public final void clear() {
        variant = -1;
        animationID = -1;
        clearFlags(1075838976);
        nextFocusIndex = -1;
        bounds = new short[4];
        pendingCount = 0;
        cooldown = 0;
        triggeredIds = new Vector();
        Tracker.lockAtBounds = 0;
        Tracker.clearOnComplete = 0;
        Tracker.lockLeft = 0;
        Tracker.lockVertical = 0;
        finished = false;
        Tracker.savedValues = new short[4];
        Tracker.savedValues[0] = -1;
        Tracker.savedValues[1] = -1;
        Tracker.savedValues[2] = -1;
        Tracker.savedValues[3] = -1;
    }

    public final void setIndex(int actorIndex) {
        actorID = actorIndex;
    }

    /**
     * The actor at actorIndex must be a Unit or the cast fails; only boss units count toward
     * completion.
     */
    public final void addTriggered(int actorIndex) {
        triggeredIds.addElement(String.valueOf(actorIndex));
        Unit unit = (Unit) GameCanvas.actors[actorIndex];
        if (unit.boss) {
            ++pendingCount;
        }
    }

    public final void updateTracker() {
        short actorType;
        int i;
        int ti;
        if (tryInteract()) {
            return;
        }
        if (GameCanvas.inBonusMode) {
            return;
        }
        if (GameCanvas.player.typeIndex == 4) {
            return;
        }
        // Arena logic runs only while the player's stats[1] is positive and at least one unit is
        // registered.
        if (GameCanvas.player.stats[1] > 0 && triggeredIds.size() > 0) {
            i = 0;
            while (i < triggeredIds.size()) {
                int uid = Integer.parseInt((String) triggeredIds.elementAt(i));
                actorType = ActorTables.classIds[GameCanvas.actors[uid].classID];
                if (actorType == 52 || actorType == 201) {
                    if (triggeredIds.contains(String.valueOf(uid))) {
                        Unit unit = (Unit) GameCanvas.actors[uid];
                        if (unit.targetable) {
                            unit.onUpdate();
                        }
                        if (unit.typeIndex == 4 && unit.animation != null && unit.animation.hasFlag(4)) {
                            ti = triggeredIds.indexOf(String.valueOf(uid));
                            ++GameCanvas.bonusTarget;
                            triggeredIds.removeElementAt(ti);
                            // Stepping i back keeps the element that shifts into the removed slot
                            // from being skipped.
                            --i;
                            if (unit.boss) {
                                --pendingCount;
                            }
                        }
                        unit.update();
                    }
                }
                ++i;
            }
            // Once the arena rectangle is in view and its left or top edge has reached the view's,
            // the clamp is fixed to that edge and finished stops further tracking.
            if (Tracker.lockAtBounds == 1 && !finished && DrawUtil.rectsOverlap(bounds, Camera.viewBounds)) {
                if (Tracker.lockLeft == 1 && bounds[0] <= Camera.viewBounds[0]) {
                    Camera.clampBounds[0] = bounds[0];
                    finished = true;
                }
                if (Tracker.lockVertical == 1 && bounds[1] <= Camera.viewBounds[1]) {
                    Camera.clampBounds[1] = bounds[1];
                    finished = true;
                }
            }
            // Without lockAtBounds, the left clamp follows the camera so the view cannot scroll
            // back, and the bottom clamp follows the view's bottom.
            if (Camera.bounded && Tracker.lockAtBounds == 0) {
                if (Tracker.lockLeft == 1) {
                    Camera.clampBounds[0] = (short) Camera.cameraX;
                }
                if (Tracker.lockVertical == 1) {
                    Camera.clampBounds[3] = Camera.viewBounds[3];
                }
            } else if (Tracker.lockAtBounds == 1 && !finished) {
                if (Tracker.lockLeft == 1 && bounds[0] > Camera.viewBounds[0]) {
                    Camera.clampBounds[0] = (short) Camera.cameraX;
                }
                if (Tracker.lockVertical == 1 && bounds[1] < Camera.viewBounds[1]) {
                    Camera.clampBounds[1] = (short) Camera.cameraY;
                }
            }
            if (Tracker.lockVertical == 1) {
                GameCanvas.player.fillBoundsWorld(1, tmpRectA);
                if (!DrawUtil.rectsOverlap(Camera.clampBounds, tmpRectA)) {
                    if (tmpRectA[1] < Camera.clampBounds[1]) {
                        // A player above the clamp is moved down: posY becomes the clamp top plus
                        // the player rectangle's height, with the whole sum shifted left 8. A
                        // player outside the clamp in any other direction goes to scene 23.
                        GameCanvas.player.posY = (Camera.clampBounds[1] + tmpRectA[3]) - tmpRectA[1] << 8;
                    } else {
                        variant = -1;
                        animationID = -1;
                        GameCanvas.player.stats[1] = 0;
                        GameCanvas.setScene(23);
                        Input.reset();
                        triggeredIds.removeAllElements();
                    }
                }
            }
            if (Tracker.lockLeft == 1) {
                GameCanvas.player.fillBoundsWorld(1, tmpRectA);
                // Reaching the clamp's bottom edge also sends the game to scene 23 and empties the
                // list.
                if (tmpRectA[3] >= Camera.clampBounds[3]) {
                    GameCanvas.player.stats[1] = 0;
                    GameCanvas.setScene(23);
                    Input.reset();
                    triggeredIds.removeAllElements();
                }
            }
        } else if (GameCanvas.player.getAttribute(16402) == 0) {
            triggeredIds.removeAllElements();
        }
        // isComplete also has side effects: each time no bosses remain, it saves the view and may
        // set flags.
        if (isComplete() && !this.tryInteract()) {
            if (Tracker.clearOnComplete == 1) {
                triggeredIds = new Vector();
            }
            GameCanvas.focusedActorIndex = nextFocusIndex;
            GameCanvas.bindArena();
        }
        --cooldown;
    }

    public final void render(Graphics graphics) {
        if (GameCanvas.inBonusMode) {
            return;
        }
        for (int i = 0; i < triggeredIds.size(); ++i) {
            int uid = Integer.parseInt((String) triggeredIds.elementAt(i));
            short actorType = ActorTables.classIds[GameCanvas.actors[uid].classID];
            if (actorType == 52 || actorType == 34 || actorType == 201) {
                Unit unit = (Unit) GameCanvas.actors[uid];
                if (unit.targetable) {
                    unit.render(graphics);
                }
            }
        }
    }

    /**
     * True once no registered boss is pending; each true result overwrites savedValues with the
     * current view and, if variant is not negative, sets the same flag mask that load and clear
     * remove.
     */
    public final boolean isComplete() {
        if (pendingCount <= 0) {
            System.arraycopy(Camera.viewBounds, 0, Tracker.savedValues, 0, 4);
            if (variant >= 0) {
                setFlags(1075838976);
            }
            return true;
        }
        return false;
    }
}
