/*
 * Runs the game on one full-screen canvas: a thread repaints about every 60 ms, and paint
 * dispatches on sceneId to an update step, then a paint step that is skipped if the update
 * switched scenes. setScene calls a release hook for the scene being left and a setup hook for the
 * scene entered; menus, loading, dialogs, stats, scores, credits and the intro are all scenes.
 * Play uses 120 actor slots linked into active and free lists, and actors are activated as the
 * camera nears their bounds. Levels load on a separate thread in numbered steps, and actor and
 * tile state survives level changes in a Hashtable of packed keys.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import game.CMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * The hero object. initActorPool creates it only the first time and puts it in slot 0 of
     * actors. spawnActor's default branch leaves a slot that already holds it untouched, so the
     * same Hero object survives every level reset.
     */
    public static Hero player;
    /**
     * Current scene. setScene copies it into lastSceneId before changing it, so help, about, the
     * sound prompt and the high-score list can return with setScene(lastSceneId). paint checks it
     * again after each update step.
     */
    public static int sceneId;
    public static int lastSceneId;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static boolean fullScreenDone = false;
    public static Settings soundManager = Settings.getInstance();
    public static ActorTables resourceLoader = ActorTables.getInstance();
    public static MapView mapView;
    public static ProjectileManager effectsLayer = new ProjectileManager();
    /**
     * Index of the actor bound to the arena tracker, or -1 when there is none. bindArena sets it
     * from the first class 200 actor it finds. renderSceneLayers renders the tracker, and
     * updateActorVisibility updates it, only when this is not -1.
     */
    public static short focusedActorIndex = -1;
    /**
     * Countdown in frames for the death message of scene 23. showContinuePrompt sets it to 30, and
     * updateContinuePrompt lowers it once per frame until the continue question appears.
     */
    public static short pauseFrames = 0;
    private static Image backgroundImage;
    private static boolean introPlaying = true;
    private static Image marqueeImage = null;
    /**
     * Marquee arrow offset on the main menu. While introPlaying is set it grows by 3 per frame,
     * and the slide ends when it equals exactly 66, which takes 22 frames from zero. After that it
     * grows by 1 per frame, and only its value mod 3 is used, as a 0 to 2 pixel jitter.
     */
    private static short marqueeOffset = 0;
    /**
     * Main menu labels. The index of each label matches a case in handleMenuSelect, and
     * paintSplash draws the label at optionCursor.
     */
    public static final String[] menuTitles = new String[]{"B\u0102\u0301T \u0110\u00c2\u0300U", "CH\u01a0I TI\u00ca\u0301P",
            "TA\u0309I TRO\u0300 CH\u01a0I", "H\u01af\u01a0\u0301NG D\u00c2\u0303N", "TH\u00d4NG TIN", "THOA\u0301T"};
    /**
     * In-game menu labels, whose indices are the cases handled by updateGameMenu.
     */
    public static final String[] gameMenuItems = new String[]{"CH\u01a0I TI\u00ca\u0301P", "H\u01af\u01a0\u0301NG D\u00c2\u0303N",
            "Menu chi\u0301nh", "THOA\u0301T"};
    /**
     * Cursor for the in-game menu, wrapped by handleMenuNavigation. The option lists built with
     * setDialogRange use optionCursor instead.
     */
    public static int menuCursor;
    public static boolean showingLoadError;
    public static String noSaveMessage = "Ch\u01b0a co\u0301 l\u01b0u tr\u01b0\u0303\u3002";
    public static boolean showingConfirm;
    public static String loadErrorMessage = "Ch\u01a1i la\u0323i c\u00e1c l\u01b0u tr\u1eef se\u0303 bi\u0323 m\u00e2\u0301t!";
    /**
     * Loading progress from 0 to 100, advanced only by the loading thread through advanceStage.
     * The real work happens at steps 1, 15, 25, 59 and 80.
     */
    private static int loadStep;
    /**
     * Frames spent in the loading scene. The bar width follows this counter rather than loadStep.
     * The level starts only when both reach 100, so loading always shows at least 100 frames.
     */
    private static int loadTimer;
    /**
     * Camera pan speed in 8.8 fixed point: 1280 >> 8 is 5 pixels per frame. updateCameraTarget
     * puts 1280 back whenever it finds the value zero or negative.
     */
    public static int panSpeed = 1280;
    /**
     * The per-frame pan step and the pan's current and target centers, all in 8.8 fixed point
     * (pixels shifted left by 8). stepCamera adds the step to cameraX and cameraY until
     * moveStepsLeft reaches zero.
     */
    public static int moveDeltaX;
    public static int moveDeltaY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraX;
    public static int cameraY;
    public static int moveStepsLeft;
    /**
     * Tells startLevel how to set up the level. 0 is a new game that zeroes ammo and score. 1
     * resumes with stats reset. 2 comes from changeLevel and restores the saved hero position and
     * state plus the per-level actor data.
     */
    public static byte gameMode;
    /**
     * Actor id that resetGame activates with force before resetting the hero.
     */
    private static int heroActorId = 0;
    private static Image[] dialogImages = new Image[]{null, null, null};
    private static Image loadBarImage = null;
    private static Image loadBarFrame = null;
    private static int loadFrameCount = 0;
    public static String[] dialogLines;
    public static boolean showingMenuConfirm = false;
    public static int selectedWeapon = 0;
    public static Image uiIconImage = null;
    public static Image selectBoxImage = null;
    public static Image weaponsImage1 = null;
    public static Image weaponsImage2 = null;
    public static Image bulletCountImage = null;
    public static Image numbersImage = null;
    public static Image dangerImage = null;
    public static int dangerBlinkTick = 0;
    public static short dialogType;
    public static short dialogActorIndex;
    public static short dialogFlag;
    public static short dialogBubbleType;
    public static short dialogTextIndex;
    public static Actor dialogActor;
    public static String dialogText;
    /**
     * Sign triples for dialogText, read by paintTextWithCursor.
     */
    private static short[] dialogSigns;
    /**
     * Text color at the start of a dialog page. On a page turn updateDialogSigns copies savedColor
     * here, so a style begun on one page carries on into the next.
     */
    private static int dialogTextColor;
    private static int savedColor;
    /**
     * Window into the current text for the page on screen. The painters lower textEndIndex to the
     * first character that did not fit. They set it to the full length once the last character is
     * drawn, so textEndIndex equal to the length means the page shown is the final one.
     */
    private static int textStartIndex;
    private static int textEndIndex;
    /**
     * Rectangles in the form {0, x, y, width, height}, matching the window created next to them.
     * The text painters read entries 1 to 3.
     */
    private static int[] dialogRect;
    private static int[] dialogRect2;
    private static int dialogBlinkTimer;
    public static int reservedValue;
    /**
     * Option list state set by setDialogRange. optionCursor is the absolute option index and
     * dialogScrollOffset the first row drawn. dialogVisibleCount is the number of rows drawn at
     * once, and dialogMaxVisible is the option count passed by the callers.
     */
    private static int optionCursor;
    private static String[] dialogOptions;
    private static String choiceText;
    public static byte currentDialogIndex;
    private static short[] dialogSignsList;
    private static byte dialogVisibleCount;
    private static byte dialogMaxVisible;
    private static byte dialogScrollOffset;
    public static Animator dialogBox;
    /**
     * Kill count shown by paintBonusResult, counted up by one per frame toward bonusTarget. When
     * bonus mode ends, updateDefault adds bonusTarget * 100 to the score.
     */
    public static int bonusScore;
    /**
     * When true, keyPressed and keyReleased drop every key event.
     */
    public static boolean inputLocked;
    /**
     * Raw absolute key code of the last press, set to zero on release. The help, about, logo and
     * info screens read this code instead of the mapped bit mask.
     */
    public static int lastKeyCode;
    /**
     * Loop flag of run. Once it is false the loop ends and quitGame is called.
     */
    public static boolean running;
    private static int[] loadedAnimIds;
    public static int previousLevel;
    public static int currentLevel;
    /**
     * actorNext and actorPrev hold both the active list (starting at activeHead) and the free list
     * (starting at freeHead). Each slot sits on exactly one of the two lists, and -1 ends a list.
     * sortNext chains visible actors by layer in paintSortedActors. sortHead also serves as the
     * saved next slot during update loops, so an actor that unlinks itself during its update does
     * not break the walk.
     */
    public static int[] actorNext;
    public static int[] actorPrev;
    public static int activeHead;
    public static int freeHead;
    public static int[] sortNext;
    public static int sortHead;
    /**
     * Indexed by actor id. actorSlotIndex holds the slot the actor occupies, or -1 when it is
     * inactive. actorVisibleMask holds a precomputed bit mask of the map cells the actor's bounds
     * cover, built by resetGame with computeVisibleMask.
     */
    public static short[] actorSlotIndex;
    public static long[] actorVisibleMask;
    /**
     * Actor objects by slot, 120 in all.
     */
    public static Actor[] actors;
    /**
     * Class id used by spawnActor when the actor id is negative. setActorClassId fills it, and
     * spawnActor resets it to -1 after each spawn.
     */
    public static int pendingClassId;
    /**
     * Passed to mapView.updateView as its reset argument. resetGame sets it to true, and it is
     * cleared after the first view update.
     */
    public static boolean needsCameraReset;
    /**
     * Stage timeline state. currentStage indexes the ActorTables stage tables, stageStep counts
     * steps up to stageLengths[currentStage], and stageFrame counts thirds of a step. A negative
     * stageStep while a stage is set means its actors are still to be loaded; -1 in both means no
     * stage is running.
     */
    public static int currentStage;
    public static int stageStep;
    public static int stageFrame;
    public static int trackedActorSlot;
    public static Actor stageScript;
    /**
     * Hero position, encoded state and script-resume flag, saved by changeLevel for the gameMode 2
     * branch of startLevel.
     */
    private static int savedMoveX;
    private static int savedMoveY;
    private static int savedState;
    private static boolean resumeScriptAfterLoad;
    /**
     * Saved actor attributes and tile changes for all levels. Keys are the decimal string of
     * packKey and values are short arrays. Only clearCaches empties it.
     */
    private static Hashtable savedStates;
    public static Image[] hudImages;
    public static Image[] borderImages;
    public static Image[] lEdgeImages;
    public static Image[] tEdgeImages;
    public static Image[] arrowImages;
    public static Image[] numberImages;
    public static Image statsBackground;
    public static int statsScrollX;
    /**
     * Arguments for Box.drawScrollingText on the stats screen. Entry 3 is also the position where
     * the scroll restarts.
     */
    public static final int[] statsScrollRange;
    private static int statsNameIndex;
    private static int pausedTrack;
    /**
     * When this is 1, the Continue entry of the in-game menu clears it and returns to scene 16
     * instead of scene 4.
     */
    public static int menuPending;
    /**
     * Pause bookkeeping. pausedByHide makes paint show the pause overlay. markPauseStart and
     * hideNotify stamp pauseStartMillis, and markPauseEnd adds the paused span to
     * elapsedPausedMillis, which resetGame starts from the current time.
     */
    public static boolean pausedByHide;
    public static long elapsedPausedMillis;
    public static long pauseStartMillis;
    /**
     * High-score table of six entries, kept in descending order by insertHighScore and persisted
     * with RecordStore.save.
     */
    public static int[] saveScores;
    public static String[] saveNames;
    public static NameEntry nameEntry;
    public static boolean qualifiesHighScore;
    /**
     * End credits. creditsText is split into creditLines (room for 50), creditCount is the number
     * of lines, and creditY is the top of the first line while scrolling.
     */
    private static String creditsText;
    private static String[] creditLines;
    private static int creditY;
    private static int creditCount;
    /**
     * Typewriter state for paintTypewriterText. endingCharIndex characters of the current line are
     * shown, typewriterLine is the line within the page, and typewriterPage is the page of eight
     * lines. typewriterPages and typewriterLineCount come from the wrapped text.
     */
    public static int endingCharIndex;
    public static int typewriterLineCount;
    public static int typewriterPages;
    public static int typewriterLine;
    public static int typewriterPage;
    /**
     * Intro phase: 2 for the first text and 1 for the second. introAdvance is set when
     * paintTypewriterText finishes the last page, and updateIntroPhase consumes it.
     */
    public static short introPhase;
    public static boolean introAdvance;
    public static Tracker arena;
    /**
     * While true, updateDefault skips Scheduler.update, and key presses drive the bonus count
     * toward bonusTarget instead.
     */
    public static boolean inBonusMode;
    public static short bonusTarget;

    static {
        bonusScore = 0;
        running = true;
        previousLevel = -1;
        currentLevel = 0;
        actors = new Actor[120];
        actorNext = new int[120];
        actorPrev = new int[120];
        sortNext = new int[120];
        // Runs once at class load, before advanceStage builds any MapView.
        MapView.initBuffer();
        pendingClassId = -1;
        needsCameraReset = true;
        savedStates = new Hashtable();
        statsScrollX = 0;
        statsScrollRange = new int[]{29, 213, 176, 76};
        pausedTrack = 0;
        menuPending = 0;
        pausedByHide = false;
        saveScores = new int[6];
        saveNames = new String[6];
        nameEntry = new NameEntry();
        qualifiesHighScore = false;
        // Each '|' ends one credit line for initCredits; any text after the last '|' is never
        // shown.
        creditsText = "V\u1edbi s\u1ef1 b\u00f9ng n\u1ed5 r\u1ea5t l\u1edbn, | c\u01a1 s\u1edf c\u1ee7a c\u00e1c t\u1ed5 ch\u1ee9c kh\u1ee7ng b\u1ed1 | \u0111\u1ed9t nhi\u00ean bi\u1ebfn m\u1ea5t , | Mike \u0111\u00e3 ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5 , | cung c\u1ea5p cho t\u1ed5 ch\u1ee9c kh\u1ee7ng b\u1ed1 | m\u1ed9t \u0111\u00f2n n\u1eb7ng n\u1ec1 , | \u0111\u1ec3 ng\u0103n ch\u1eb7n th\u1ebf gi\u1edbi trong cu\u1ed9c kh\u1ee7ng ho\u1ea3ng\u3002| H Sau \u0111\u00f3, ng\u01b0\u1eddi \u0111\u1ee9ng \u0111\u1ea7u nh\u00e0 n\u01b0\u1edbc | c\u1ea5p Mike | si\u00eau Hu\u00e2n ch\u01b0\u01a1ng Danh d\u1ef1 , | Mike tr\u1edf th\u00e0nh | truy\u1ec1n thuy\u1ebft v\u1ec1 t\u00e2m tr\u00ed c\u1ee7a ng\u01b0\u1eddi d\u00e2n\u3002|";
        creditLines = new String[50];
        creditY = 300;
        creditCount = 0;
        arena = new Tracker();
        inBonusMode = false;
        bonusTarget = 0;
    }

    /**
     * The order of these steps matters. The table header is loaded before setScene(0), and class
     * and dialog data before the frame loop runs. Sound is switched off while the sound bank
     * loads. Null save names are blanked to empty strings with zero scores before RecordStore.load
     * reads the save. The frame thread starts last, so the first paint sees a fully set-up game.
     */
    public GameCanvas() {
        super();
        this.setFullScreenMode(true);
        new MenuController();
        HelpScreen.loadResources();
        HelpScreen.setSize(this.getWidth(), this.getHeight());
        resourceLoader.loadHeader();
        setScene(0);
        Scheduler.init();
        resourceLoader.loadClassData();
        resourceLoader.loadDialogData();
        SoundPlayer.enabled = false;
        SoundPlayer.play("/bin/s.bin", (byte) 4);
        loadHudImages();
        for (int i = 0; i < saveNames.length; i++) {
            if (saveNames[i] == null) {
                saveNames[i] = "";
                saveScores[i] = 0;
            }
        }
        RecordStore.load("CS_GAME", 1);
        new Thread(this).start();
    }

    /**
     * Switches scene in two phases: the first switch releases what the old scene loaded, and the
     * second prepares the new one. Scenes without a case only change sceneId. Both hooks run even
     * when the scene number is the same, so setScene(sceneId) rebuilds the current screen.
     */
    public static final void setScene(int scene) {
        // Saved before sceneId changes, so the release switch and later setScene(lastSceneId)
        // calls both refer to the scene being left.
        lastSceneId = sceneId;
        switch (lastSceneId) {
            case 0:
                releaseBackground();
                break;
            case 2:
                releaseMenuImages();
                break;
            case 3:
                releaseLoadingImages();
                break;
            case 7:
                markPauseEnd();
                break;
            case 8:
            case 29:
                MenuController.exit();
                break;
            case 15:
                releaseDialogText();
                break;
            case 16:
                clearPauseState();
                break;
            case 18:
                releaseChoiceDialog();
                break;
            case 21:
                releaseYesNoImages();
                break;
            case 27:
                releaseIntroScreen();
                break;
            default:
                break;
        }

        sceneId = scene;
        switch (scene) {
            case 0:
                loadLogoImages();
                break;
            case 2:
                showMainMenu();
                break;
            case 3:
                showLoadingStart();
                break;
            case 4:
                reloadAnimationImages();
                break;
            case 7:
                markPauseStart();
                break;
            case 8:
            case 29:
                MenuController.enter();
                break;
            case 15:
                showDialogText();
                break;
            case 17:
                updateCameraTarget();
                break;
            case 18:
                showChoiceDialog();
                break;
            case 20:
                showStatsScreen();
                break;
            case 21:
                showYesNoDialog();
                break;
            case 22:
                initConfirmDialog();
                break;
            case 23:
                showContinuePrompt();
                break;
            case 25:
                initTitleText();
                break;
            case 26:
                initNameEntry();
                break;
            case 27:
                showIntroScreen();
                break;
            case 28:
                initCredits();
                break;
            default:
                break;
        }

    }

    /**
     * Scene 23 shows the death message for 30 frames before asking whether to continue. At the 60
     * ms frame budget that is at least 1.8 s.
     */
    private static void showContinuePrompt() {
        pauseFrames = 30;
    }

    private static void loadLogoImages() {
        DrawUtil.loadImage("logo_1");
        DrawUtil.loadImage("logo_2");
        DrawUtil.loadImage("logo_3");
    }

    private static void releaseBackground() {
        backgroundImage = null;
    }

    /**
     * Scene 2 setup. setDialogRange resets optionCursor to 0, which is the index handleMenuSelect
     * and paintSplash use. Five of the six titles count as visible rows.
     */
    private static void showMainMenu() {
        dialogLines = null;
        showingConfirm = false;
        menuCursor = 1;
        backgroundImage = DrawUtil.loadImage("BackGround");
        MusicPlayer.play(0);
        marqueeImage = DrawUtil.loadImage("Marrow");
        dialogOptions = menuTitles;
        setDialogRange((byte) 5, (byte) dialogOptions.length);
        Painter.mainWindow = Painter.createWindow(10, 160, 220, 121, 1, Painter.defaultStyle, 3);
    }

    private static void releaseMenuImages() {
        backgroundImage = null;
        marqueeImage = null;
        Painter.closeAll();
    }

    /**
     * Main menu update: the shared list navigation moves optionCursor, then handleMenuSelect acts
     * on it.
     */
    private static void refreshMenuDialog() {
        handleDialogNavigation();
        handleMenuSelect(optionCursor);
    }

    /**
     * Draws the main menu. The marquee arrows slide in first. Only after that is anything else
     * drawn: the load error note, the overwrite question, or the current title.
     */
    private static void paintSplash(Graphics g) {
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, 20);
        }

        g.setColor(16777215);
        if (introPlaying) {
            marqueeOffset = (short) (marqueeOffset + 3);
            if (marqueeOffset == 66) {
                introPlaying = false;
            }
        }

        if (!introPlaying) {
            if (showingLoadError) {
                DrawUtil.drawSoftKeys(g, noSaveMessage, null, null, 16777215, -1);
            } else if (showingConfirm) {
                DrawUtil.drawSoftKeys(g, loadErrorMessage, "\u0110\u00f4\u0300ng y\u0301", "Hu\u0309y", 16711680, -1);
            } else {
                // The option at index 2 is drawn in red; the rest are drawn in yellow.
                if (optionCursor == 2) {
                    g.setColor(16711680);
                } else {
                    g.setColor(16776960);
                }

                g.setFont(Config.font);
                g.drawString(menuTitles[optionCursor], 120, 282, Graphics.TOP | Graphics.HCENTER);
                // The right arrow is drawn at x 160. The left arrow, turned 180 degrees by
                // transform 3, ends at x 80. Each is shifted by marqueeOffset % 3 to jitter by 0
                // to 2 pixels; on the frame the slide ends at 66, the jitter is 0.
                g.drawRegion(marqueeImage, 0, 0, marqueeImage.getWidth(), marqueeImage.getHeight(), 0, 160 + marqueeOffset % 3, 283, 0);
                g.drawRegion(marqueeImage, 0, 0, marqueeImage.getWidth(), marqueeImage.getHeight(), 3, 80 - marqueeImage.getWidth() - marqueeOffset % 3, 283, 0);
                ++marqueeOffset;
            }
        }

    }

    /**
     * Moves menuCursor with wrap-around: up from 0 goes to itemCount - 1 (with four items, 0
     * becomes 3), and down from the last item goes to 0. Returns true only for the up key.
     */
    public static final boolean handleMenuNavigation(int itemCount) {
        if (Input.isPressed(5)) {
            menuCursor = menuCursor == 0 ? itemCount - 1 : menuCursor - 1;
            return true;
        } else if (Input.isPressed(10)) {
            menuCursor = menuCursor == itemCount - 1 ? 0 : menuCursor + 1;
            return false;
        } else {
            return false;
        }
    }

    /**
     * Main menu action. Any key closes a load-error note. The overwrite question takes the confirm
     * or cancel code. Otherwise the confirm code acts on the selection. Starting a new game clears
     * variables, counters and saved states and enters the intro scene with gameMode 0.
     */
    public static final void handleMenuSelect(int selection) {
        if (showingLoadError) {
            if (Input.isAnyPressed()) {
                showingLoadError = false;
            }

        } else {
            if (showingConfirm) {
                if (Input.isPressed(20480)) {
                    clearCaches();
                    gameMode = 0;
                    setScene(27);
                    showingConfirm = false;
                } else if (Input.isPressed(8192)) {
                    Input.reset();
                    showingConfirm = false;
                }
            } else if (Input.isPressed(20480)) {
                Input.reset();
                // When HelpScreen.switchOn is set and matchesRuntimeSignature returns true, the
                // selection is dropped after a message is printed.
                if (HelpScreen.switchOn && HelpScreen.matchesRuntimeSignature()) {
                    System.out.println("Kh\u00f4ng cha\u0323y tr\u00ean gia\u0309 l\u00e2\u0323p\uff01");
                    return;
                }

                switch (selection) {
                    case 0:
                        // When a save exists, a new game asks for confirmation first, because
                        // clearCaches wipes every saved level state.
                        if (RecordStore.hasSave()) {
                            showingConfirm = true;
                            optionCursor = 0;
                        } else {
                            clearCaches();
                            gameMode = 0;
                            setScene(27);
                        }
                        break;
                    case 1:
                        // Continue reads the save. On success the level reloads with gameMode 1;
                        // otherwise a note is shown instead.
                        if (RecordStore.load("CS_GAME", 1)) {
                            gameMode = 1;
                            enterLevel(currentLevel);
                        } else {
                            showingLoadError = true;
                        }
                        break;
                    case 2:
                        setScene(29);
                        break;
                    case 3:
                        setScene(9);
                        break;
                    case 4:
                        setScene(10);
                        break;
                    case 5:
                        setScene(8);
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Loads the level off the paint thread by calling tickLoading in a tight loop until loadStep
     * reaches 100. An exception ends the loop and its stack trace is printed.
     */
    private static void startLoadingThread() {
        (new Thread() {
            public final void run() {
                try {
                    while (GameCanvas.getLoadProgress() < 100) {
                        GameCanvas.tickLoading();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Scene 17 setup. Because + binds tighter than <<, the camera's top-left plus half the screen
     * is shifted as a whole, giving the screen center in 8.8 fixed point. The step vector has
     * length panSpeed and points toward the target. moveStepsLeft is the approximate distance in
     * pixels divided by whole pixels per step: 100 pixels at panSpeed 1280 (5 pixels) gives 20
     * steps.
     */
    private static void updateCameraTarget() {
        cameraX = Camera.cameraX + Config.screenWidth / 2 << 8;
        cameraY = Camera.cameraY + Config.screenHeight / 2 << 8;
        int angle = DrawUtil.atan2Angle(cameraTargetX - cameraX, cameraTargetY - cameraY);
        moveDeltaX = DrawUtil.scaleByCos(panSpeed, angle);
        moveDeltaY = DrawUtil.scaleBySin(panSpeed, angle);
        if (panSpeed <= 0) {
            panSpeed = 1280;
        }

        moveStepsLeft = DrawUtil.approxMagnitude(Math.abs(cameraX - cameraTargetX) >> 8, Math.abs(cameraY - cameraTargetY) >> 8) / (panSpeed >> 8);
    }

    /**
     * Scene 17 update: one pan step per frame while the world keeps updating, then scene 16 once
     * the step count reaches zero.
     */
    private void stepCamera() {
        if (moveStepsLeft == 0) {
            setScene(16);
        } else {
            --moveStepsLeft;
            cameraX += moveDeltaX;
            cameraY += moveDeltaY;
            Camera.setCenter(cameraX >> 8, cameraY >> 8);
            updateWorldView();
        }
    }

    private void paintWorldScene(Graphics g) {
        renderWorld(g);
    }

    /**
     * Rebuilds the level's actors from scratch. The pool is refilled and the free list relinked
     * before any activation. Every actor id is marked inactive and given its cell mask, which
     * activateActor's assertion on actorSlotIndex needs. Then the hero is activated, physics and
     * camera settle, the map view is forced to refresh, the tracker is rebound, music is chosen
     * and the game is saved.
     */
    public static final void resetGame() {
        initActorPool();
        resetActorPool();
        for (int idx = 0; idx < ActorTables.actorCount; ++idx) {
            actorSlotIndex[idx] = -1;
            readActorBounds(idx, Actor.tmpRectA);
            actorVisibleMask[idx] = computeVisibleMask(Actor.tmpRectA);
        }

        Camera.bounded = false;
        Painter.reset();
        activateActor(heroActorId, true);
        player.reset();
        Actor.pendingFlags = 0;
        Scheduler.active = false;
        player.applyPhysics();
        Camera.moveCamera(false);
        Scheduler.actingCount = 0;
        Scheduler.movingCount = 0;
        needsCameraReset = true;
        Painter.shakeY = 0;
        Painter.shakeX = 0;
        Input.reset();
        mapView.updateView(Camera.cameraX, Camera.cameraY, needsCameraReset);
        elapsedPausedMillis = System.currentTimeMillis();
        focusedActorIndex = -1;
        arena.clear();
        bindArena();
        // Tracks 1 to 5 cycle with the level, so level 7 plays track 3. Track 0 belongs to the
        // main menu.
        MusicPlayer.play(currentLevel % 5 + 1);
        RecordStore.save("CS_GAME", 1);
        System.gc();
    }

    /**
     * Called when loading finishes. Script variables with scope 2 are zeroed first, then gameMode
     * picks how the hero is set up.
     */
    public static final void startLevel() {
        for (int i = 0; i < Scheduler.variables.length; ++i) {
            if (Scheduler.variableScopes[i] == 2) {
                Scheduler.variables[i] = 0;
            }
        }

        stageScript = null;
        selectedWeapon = 0;
        switch (gameMode) {
            case 0:
                resetGame();
                Hero.ammo[3] = 0;
                Hero.ammo[2] = 0;
                Hero.ammo[1] = 0;
                player.score = 0;
                player.resetStats();
                setScene(4);
                RecordStore.save("CS_GAME", 1);
                break;
            case 1:
                resetGame();
                player.resetStats();
                player.applyPhysics();
                Camera.moveCamera(false);
                setScene(4);
                break;
            case 2:
                resetGame();
                // The saved position and state come from changeLevel. updateActorVisibility runs
                // before restoreSavedStates because only actors that already hold a slot get their
                // saved values back.
                player.setPosition(savedMoveX, savedMoveY);
                player.applyPhysics();
                Camera.moveCamera(false);
                player.applyState(player.decodeState(savedState));
                player.setState(0, -1, true);
                updateActorVisibility();
                restoreSavedStates(currentLevel);
                if (resumeScriptAfterLoad) {
                    setScene(16);
                } else {
                    setScene(4);
                }
                break;
            default:
                break;
        }

        if (currentLevel == 0) {
            Painter.settings[6] = 1;
        } else {
            Painter.settings[6] = 0;
        }

        Input.reset();
        Camera.moveCamera(false);
        RecordStore.save("CS_GAME", 1);
    }

    /**
     * Scene 3 setup. Both counters restart at zero before the loading thread starts, since the
     * thread stops at loadStep 100.
     */
    private static void showLoadingStart() {
        loadStep = 0;
        loadTimer = 0;
        loadFrameCount = 0;
        DrawUtil.randomInRange(0, 2);
        DrawUtil.loadImage("loading");
        startLoadingThread();
    }

    private static void releaseLoadingImages() {
        Painter.closeAll();
        backgroundImage = null;
        dialogImages[0] = null;
        dialogImages[1] = null;
        dialogImages[2] = null;
        loadBarImage = null;
        loadBarFrame = null;
    }

    /**
     * The level starts only when the thread has finished all 100 steps and at least 100 frames
     * have passed, whichever comes later.
     */
    private static void updateLoadingProgress() {
        ++loadTimer;
        if (loadTimer >= 100 && loadStep >= 100) {
            loadTimer = 0;
            startLevel();
        }
    }

    /**
     * The fill width is loadTimer as a percentage of the bar image: with a 200 pixel bar and
     * loadTimer 50, 100 pixels are drawn. The frame is centered at x 120 with TOP|HCENTER (17),
     * while the fill starts at 120 minus half the fill image's width.
     */
    private static void renderLoadingBar(Graphics g) {
        fillScreen(g, 0);
        g.setColor(16776960);
        if (loadBarImage == null) {
            loadBarImage = DrawUtil.loadImage("PB1");
        }

        if (loadBarFrame == null) {
            loadBarFrame = DrawUtil.loadImage("PB2");
        }

        g.drawImage(loadBarFrame, 120, 300, 17);
        g.drawRegion(loadBarImage, 0, 0, loadBarImage.getWidth() * Math.min(loadTimer, 100) / 100, loadBarImage.getHeight(), 0, 120 - loadBarImage.getWidth() / 2, 300, Graphics.TOP | Graphics.LEFT);
        ++loadFrameCount;
    }

    /**
     * Help and about share HelpScreen. handleKey returning true means the screen is done, and the
     * previous scene comes back.
     */
    public static final void processHelpInput() {
        if (HelpScreen.handleKey(lastKeyCode)) {
            setScene(lastSceneId);
        }

    }

    public static final void paintHelpScreen(Graphics g) {
        HelpScreen.draw(g, 0);
    }

    public static final void processAboutInput() {
        if (HelpScreen.handleKey(lastKeyCode)) {
            setScene(lastSceneId);
        }

    }

    public static final void paintAboutScreen(Graphics g) {
        HelpScreen.draw(g, 1);
    }

    /**
     * Scene 7 entry and exit hooks: the time spent in the in-game menu is added to
     * elapsedPausedMillis.
     */
    public static final void markPauseStart() {
        pauseStartMillis = System.currentTimeMillis();
    }

    public static final void markPauseEnd() {
        elapsedPausedMillis += System.currentTimeMillis() - pauseStartMillis;
    }

    /**
     * In-game menu update. Returning to the main menu needs a confirmation first. It then releases
     * all level data, animations included, before scene 2.
     */
    public static final void updateGameMenu() {
        if (showingMenuConfirm) {
            if (Input.isPressed(20480)) {
                Input.reset();
                releaseLevel(true);
                setScene(2);
                showingMenuConfirm = false;
            } else if (Input.isPressed(8192)) {
                Input.reset();
                showingMenuConfirm = false;
            }

        } else {
            handleMenuNavigation(gameMenuItems.length);
            if (Input.isPressed(20480)) {
                Input.reset();
                switch (menuCursor) {
                    case 0:
                        if (menuPending == 1) {
                            menuPending = 0;
                            setScene(16);
                        } else {
                            setScene(4);
                        }
                        break;
                    case 1:
                        setScene(9);
                        break;
                    case 2:
                        showingMenuConfirm = true;
                        break;
                    case 3:
                        setScene(8);
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Game menu paint. The world stays visible under the overlay. Every item is drawn in white at
     * lineHeight + 5 spacing from y 106, and the selected item is redrawn on top in green.
     */
    public static final void paintGameMenu(Graphics g) {
        if (showingMenuConfirm) {
            fillScreen(g, 0);
            paintBottomLabels(g, "V\u00ea\u0300 menu chi\u0301nh \uff1f", "\u0110\u00f4\u0300ng y\u0301", "Hu\u0309y", 16777215);
        } else {
            renderSceneLayers(g);
            DrawUtil.fillQuad(g, 0, 0, 240, 320, -854651121);

            for (int i = 0; i < gameMenuItems.length; ++i) {
                DrawUtil.drawOutlinedText(g, gameMenuItems[i], Config.centerX, 106 + (Config.lineHeight + 5) * i, 17, 16777215, -1);
            }

            DrawUtil.drawOutlinedText(g, gameMenuItems[menuCursor], Config.centerX, 106 + (Config.lineHeight + 5) * menuCursor, 17, 65280, -1);
            paintBottomLabels(g, null, "\u0110\u00f4\u0300ng y\u0301", null, 16777215);
        }
    }

    /**
     * Scene 23 update. Any key during the countdown ends it and releases all level data. After the
     * countdown, 4096 reloads the current level through the loading scene with gameMode 1 and no
     * script resume. 8192 goes to the main menu instead. currentLevel is not changed, so the same
     * level loads again.
     */
    private static void updateContinuePrompt() {
        if (pauseFrames > 0) {
            --pauseFrames;
            if (Input.isAnyPressed()) {
                pauseFrames = 0;
                releaseLevel(true);
            }
        } else {
            if (Input.isPressed(4096)) {
                if (arena != null) {
                    arena.clear();
                }

                resumeScriptAfterLoad = false;
                gameMode = 1;
                setScene(3);
            }

            if (Input.isPressed(8192)) {
                setScene(2);
            }
        }

    }

    private static void paintContinueDialog(Graphics g) {
        fillScreen(g, 0);
        if (pauseFrames > 0) {
            DrawUtil.drawOutlinedText(g, "Ba\u0323n \u0111a\u0303 ch\u00ea\u0301t\u3002", Config.centerX, Config.centerY, 33, 16777215, 8421504);
        } else {
            DrawUtil.drawSoftKeys(g, "Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i?", "Co\u0301", "Kh\u00f4ng", 16777215, 8421504);
        }

    }

    /**
     * Scene 21 setup. menuCursor is set from the sound flag, but the list paint and
     * updateSettingsPrompt read optionCursor, which starts on the second option.
     */
    private static void showYesNoDialog() {
        if (SoundPlayer.enabled) {
            menuCursor = 0;
        } else {
            menuCursor = 1;
        }

        dialogOptions = new String[]{"Co\u0301", "Kh\u00f4ng"};
        setDialogRange((byte) 2, (byte) dialogOptions.length);
        Painter.mainWindow = Painter.createWindow(10, 107, 220, 106, 1, Painter.defaultStyle, 3);
        optionCursor = 1;
    }

    private static void releaseYesNoImages() {
        Painter.closeAll();
    }

    /**
     * Option 0 turns sound on. Any other option turns it off and stops the music. Either the
     * confirm code or 8192 returns to the previous scene.
     */
    private static void updateSettingsPrompt() {
        handleDialogNavigation();
        if (Input.isPressed(20480)) {
            if (optionCursor == 0) {
                SoundPlayer.enabled = true;
            } else {
                SoundPlayer.enabled = false;
                MusicPlayer.stop();
            }

            setScene(lastSceneId);
        } else if (Input.isPressed(8192)) {
            setScene(lastSceneId);
        }

    }

    /**
     * The question is anchored BOTTOM|HCENTER (33) just above a gray divider that runs from a
     * quarter to three quarters of the width, and the options start under it. paintMenuList only
     * reads entries 1 and 2 of the rect.
     */
    private static void paintSettings(Graphics g) {
        fillScreen(g, 0);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, 20);
        }

        Painter.paintWindows(g);

        int centerX = Config.centerX;
        int textY = Config.centerY - Config.font.getHeight() + 5;
        DrawUtil.drawOutlinedText(g, "B\u00e2\u0323t \u00e2m thanh nha ba\u0323n?", centerX, textY, 33, 16777215, -1);
        g.setColor(8421504);
        g.drawLine(centerX / 2, textY, centerX / 2 + centerX, textY);
        paintMenuList(g, new int[]{0, centerX, textY, 60, 60}, 16777215, -1, 17);
        Painter.paintSoftKeys(g);
    }

    /**
     * Scene 22 setup: a sound question whose answer leads to the main menu. This prompt has no
     * cancel key.
     */
    private static void initConfirmDialog() {
        dialogOptions = new String[]{"Co\u0301", "Kh\u00f4ng"};
        setDialogRange((byte) 2, (byte) dialogOptions.length);
        Painter.mainWindow = Painter.createWindow(10, 120, 220, 80, 1, Painter.defaultStyle, 3);
        optionCursor = 1;
    }

    private static void updateConfirmPrompt() {
        handleDialogNavigation();
        if (Input.isPressed(20480)) {
            if (optionCursor == 0) {
                SoundPlayer.enabled = true;
            } else {
                SoundPlayer.enabled = false;
            }

            Painter.closeAll();
            setScene(2);
        }

    }

    private static void paintConfirmDialog(Graphics g) {
        fillScreen(g, 0);
        Painter.paintWindows(g);

        int centerX = Config.centerX;
        int textY = Config.centerY - Config.font.getHeight() + 8;
        DrawUtil.drawOutlinedText(g, "B\u00e2\u0323t \u00e2m thanh nha ba\u0323n?", centerX, textY, 33, 16777215, -1);
        g.setColor(8421504);
        g.drawLine(centerX / 2, textY, centerX / 2 + centerX, textY);
        paintMenuList(g, new int[]{0, centerX, textY, 60, 60}, 16777215, -1, 17);
        Painter.paintSoftKeys(g);
    }

    /**
     * Scene 4 entry: the images for the loaded animation resources are loaded again every time
     * play resumes.
     */
    private static void reloadAnimationImages() {
        ActorData.loadImages(ActorTables.animationResources);
    }

    /**
     * canSkip is read before updateWorldView, which may end the stage. That way a skip key still
     * works on any frame that began with a stage active.
     */
    private static void updatePlayingWorld() {
        boolean canSkip = currentStage >= 0;
        updateWorldView();
        checkStageTrigger(canSkip);
    }

    /**
     * Opening the menu with 8192 still runs this frame's world update; paint then sees scene 7 and
     * skips the play paint.
     */
    private static void updatePlaying() {
        if (Input.isPressed(8192)) {
            setScene(7);
        }

        updatePlayingWorld();
    }

    /**
     * Play paint: the world first, then the HUD strip along the bottom, with HUD images loaded
     * lazily on first use. Three weapon icons sit 26 pixels apart from x 26, cut at 25 pixel steps
     * from Weapons1. The selected icon gets a box and its Weapons2 version, and the fourth
     * Weapons2 cell, at x 191, shows Hero.ammo[3].
     */
    private static void paintPlaying(Graphics g) {
        renderWorld(g);
        g.setColor(16777215);
        g.setClip(0, 0, 240, 320);
        g.drawString("Menu", 235, 285, 40);
        if (uiIconImage == null) {
            uiIconImage = DrawUtil.loadImage("UI1");
        }

        if (selectBoxImage == null) {
            selectBoxImage = DrawUtil.loadImage("SelectBox");
        }

        if (weaponsImage1 == null) {
            weaponsImage1 = DrawUtil.loadImage("Weapons1");
        }

        if (weaponsImage2 == null) {
            weaponsImage2 = DrawUtil.loadImage("Weapons2");
        }

        if (bulletCountImage == null) {
            bulletCountImage = DrawUtil.loadImage("BulletCount");
        }

        if (numbersImage == null) {
            numbersImage = DrawUtil.loadImage("LNumbers");
        }

        if (dangerImage == null) {
            dangerImage = DrawUtil.loadImage("danger");
        }

        g.drawImage(uiIconImage, 0, 320, 36);

        for (int i = 0; i < 3; ++i) {
            g.drawRegion(weaponsImage1, i * 25, 0, 22, 20, 0, 26 + i * 26, 294, 0);
        }

        g.drawImage(selectBoxImage, 25 + selectedWeapon * 26, 293, 0);
        g.drawRegion(weaponsImage2, selectedWeapon * 25, 0, 24, 21, 0, 25 + selectedWeapon * 26, 293, 0);
        g.drawRegion(weaponsImage2, 75, 0, 24, 21, 0, 191, 293, 0);
        DrawUtil.drawDigitSprites(g, hudImages[3], String.valueOf(Hero.ammo[3]), new int[]{0, 191, 305, 100, hudImages[3].getHeight()});
        // Weapon 0 has no ammo counter.
        if (selectedWeapon != 0) {
            g.drawImage(bulletCountImage, 118, 296, 0);
            DrawUtil.drawDigitSprites(g, hudImages[3], String.valueOf(Hero.ammo[selectedWeapon]), new int[]{0, 153, 298, 100, hudImages[3].getHeight()});
        }

        // Blink the warning once health drops below a third.
        if (player.stats[1] < player.stats[2] / 3) {
            // The source row dangerBlinkTick % 2 * 30 alternates between the image's two 30 pixel
            // rows on every frame. With 90 maximum health, the warning starts below 30.
            g.drawRegion(dangerImage, 0, dangerBlinkTick % 2 * 30, 84, 30, 0, 0, 46, 0);
        }

        ++dangerBlinkTick;
    }

    /**
     * Draw order: black fill, Painter state update, then map, actors and HUD, then effects, soft
     * keys and windows on top.
     */
    public static final void renderWorld(Graphics g) {
        fillScreen(g, 0);
        Painter.update();
        renderSceneLayers(g);
        Painter.paintEffects(g);
        Painter.paintSoftKeys(g);
        Painter.paintWindows(g);
    }

    /**
     * Scene 19 update. Unlike updateWorldView, it does not update projectiles, and it advances the
     * stage timeline on every frame.
     */
    private void updateWorldViewTick() {
        updateActorVisibility();
        advanceStageTimeline();
        mapView.updateView(Camera.cameraX, Camera.cameraY, needsCameraReset);
        needsCameraReset = false;
    }

    private void paintSceneAlt(Graphics g) {
        renderWorld(g);
    }

    /**
     * Scene 18 setup. The text, signs and options come from the choice tables at
     * currentDialogIndex. Three rows show when there are three or more options, otherwise two. The
     * text window sits at the bottom and the option popup in the middle, each with a matching rect
     * for the painters.
     */
    private static void showChoiceDialog() {
        choiceText = ActorTables.choiceTexts[currentDialogIndex];
        dialogSignsList = ActorTables.choiceSigns[currentDialogIndex];
        dialogOptions = ActorTables.choiceOptions[currentDialogIndex];
        textStartIndex = 0;
        textEndIndex = choiceText.length();
        if (dialogOptions.length >= 3) {
            setDialogRange((byte) 3, (byte) dialogOptions.length);
        } else {
            setDialogRange((byte) 2, (byte) dialogOptions.length);
        }

        Painter.mainWindow = Painter.createWindow(10, 230, 220, 80, 6, Painter.defaultStyle, 3);
        dialogRect = new int[]{0, 10, 230, 220, 80};
        Painter.popupWindow = Painter.createWindow(50, 128, 140, 64, 6, Painter.defaultStyle, 3);
        dialogRect2 = new int[]{0, 50, 128, 140, 64};
        Input.reset();
    }

    private static void releaseChoiceDialog() {
        Input.reset();
        Painter.closeWindow(Painter.mainWindow);
        Painter.closeWindow(Painter.popupWindow);
    }

    /**
     * Resets the option list to its first option with no scroll.
     */
    private static void setDialogRange(byte visibleCount, byte maxVisible) {
        dialogVisibleCount = visibleCount;
        dialogMaxVisible = maxVisible;
        optionCursor = 0;
        dialogScrollOffset = 0;
    }

    /**
     * Shared list navigation with wrap-around: keys 4 or 1 move up and 8 or 2 move down, pressed
     * or held. With 6 options and 5 rows, moving down from 4 to 5 scrolls to offset 1 (rows 1 to
     * 5). Down again wraps to 0 with offset 0, and up from 0 jumps to 5 with offset 1. Moving up
     * from 1 to 0 at offset 1 scrolls back to offset 0. Every move ends with Input.reset.
     */
    public static final void handleDialogNavigation() {
        if (!Input.isPressed(4) && !Input.isHeld(4) && !Input.isPressed(1) && !Input.isHeld(1)) {
            if (Input.isPressed(8) || Input.isHeld(8) || Input.isPressed(2) || Input.isHeld(2)) {
                optionCursor++;
                if (optionCursor >= dialogVisibleCount && optionCursor <= dialogMaxVisible && dialogScrollOffset + dialogVisibleCount < dialogMaxVisible) {
                    dialogScrollOffset++;
                }
                if (optionCursor == dialogOptions.length) {
                    optionCursor = 0;
                    dialogScrollOffset = 0;
                }
                Input.reset();
            }
            return;
        }
        optionCursor--;
        if (optionCursor < dialogMaxVisible - dialogVisibleCount && dialogScrollOffset >= dialogMaxVisible - dialogVisibleCount) {
            dialogScrollOffset--;
        }
        if (optionCursor == -1) {
            optionCursor = dialogOptions.length - 1;
            dialogScrollOffset = (byte) (dialogMaxVisible - dialogVisibleCount);
        }
        Input.reset();
    }

    /**
     * Scene 18 update. Actors keep moving, but input waits until the window is ready. Only keys 1
     * and 2 move the cursor here. Key 8 pages the question text, and 16384 stores the chosen index
     * in choiceResults and returns to scene 16.
     */
    private static void updateChoiceDialog() {
        updateActors();
        if (!Painter.windowReady) {
            return;
        }
        if (!Input.isPressed(1) && !Input.isHeld(1)) {
            if (Input.isPressed(2) || Input.isHeld(2)) {
                optionCursor++;
                if (optionCursor >= dialogVisibleCount && optionCursor <= dialogMaxVisible && dialogScrollOffset + dialogVisibleCount < dialogMaxVisible) {
                    dialogScrollOffset++;
                }
                if (optionCursor == dialogOptions.length) {
                    optionCursor = 0;
                    dialogScrollOffset = 0;
                }
                Input.reset();
            }
        } else {
            optionCursor--;
            if (optionCursor < dialogMaxVisible - dialogVisibleCount && dialogScrollOffset >= dialogMaxVisible - dialogVisibleCount) {
                dialogScrollOffset--;
            }
            if (optionCursor == -1) {
                optionCursor = dialogOptions.length - 1;
                dialogScrollOffset = (byte) (dialogMaxVisible - dialogVisibleCount);
            }
            Input.reset();
        }
        if (Input.isPressed(8)) {
            // Paging past the last page restarts the text from the beginning.
            if (textEndIndex == choiceText.length()) {
                textStartIndex = 0;
                textEndIndex = choiceText.length();
            } else {
                textStartIndex = textEndIndex;
                textEndIndex = choiceText.length();
            }
            Input.reset();
        }
        if (Input.isPressed(16384)) {
            ActorTables.choiceResults[currentDialogIndex] = optionCursor;
            setScene(16);
            Input.reset();
        }
    }

    private static void paintDialog(Graphics g) {
        renderWorld(g);
        if (Painter.windowReady) {
            paintRichText(g, choiceText, dialogSignsList, 4, dialogRect, 65535);
            paintChoiceList(g, dialogRect2, 65535, 11010048);
        }
    }

    /**
     * Draws the visible rows starting at dialogScrollOffset. The selected row gets an arrow on
     * each side, spaced by a third of an estimated width: character count times Config.charWidth.
     */
    private static void paintMenuList(Graphics g, int[] rect, int color, int outlineColor, int anchor) {
        int x = rect[1];
        int y = rect[2] + 3;
        int lineHeight = Config.lineHeight;

        for (int row = dialogScrollOffset; row < dialogVisibleCount + dialogScrollOffset; ++row) {
            if (optionCursor == row) {
                int textWidth = dialogOptions[row].length() * Config.charWidth;
                g.drawImage(arrowImages[0], x - arrowImages[0].getWidth() - textWidth / 3, y + lineHeight * (row - dialogScrollOffset), anchor);
                g.drawImage(arrowImages[1], x + arrowImages[1].getWidth() + textWidth / 3, y + lineHeight * (row - dialogScrollOffset), anchor);
            }
            DrawUtil.drawOutlinedText(g, dialogOptions[row], x, y + lineHeight * (row - dialogScrollOffset), anchor, color, outlineColor);
        }

    }

    /**
     * Like paintMenuList, but it marks the selected row with color 126 instead of arrows.
     */
    private static void paintChoiceList(Graphics g, int[] rect, int color, int outlineColor) {
        int x = rect[1];
        int y = rect[2] + 3;
        int width = rect[3];
        int lineHeight = Config.lineHeight;

        for (int row = dialogScrollOffset; row < dialogVisibleCount + dialogScrollOffset; ++row) {
            if (optionCursor == row) {
                DrawUtil.drawOptionText(g, dialogOptions[row], x, y + lineHeight * (row - dialogScrollOffset), width, Config.lineHeight, 126, outlineColor);
            } else {
                DrawUtil.drawOptionText(g, dialogOptions[row], x, y + lineHeight * (row - dialogScrollOffset), width, Config.lineHeight, color, outlineColor);
            }
        }

    }

    /**
     * Draws text from textStartIndex with inline signs and stops after maxLines. A line wraps when
     * a newline sign matches or the next character would pass the right edge. Each character is
     * drawn four times, one pixel off, in outlineColor, then once in its own color; a negative
     * outlineColor skips the outline. Type 1 signs do nothing here.
     */
    private static void paintRichText(Graphics g, String text, short[] signs, int maxLines, int[] rect, int outlineColor) {
        int x = rect[1];
        int y = rect[2] + 3;
        int lines = 0;
        g.setColor(dialogTextColor);
        g.setFont(Config.font);

        for (int index = textStartIndex; index < textEndIndex; ++index) {
            boolean newLine = false;
            int offset = 0;

            // Signs are stored as triples: text position, sign type, argument.
            for (int signIndex = 0; signIndex < signs.length / 3; ++signIndex) {
                // Only the first sign at a given text position is applied.
                if (index == signs[offset + 0]) {
                    switch (signs[offset + 1]) {
                        case 0:
                            newLine = true;
                            break;
                        case 1:
                            break;
                        case 2:
                            short style = signs[offset + 2];
                            g.setColor(getColorForSign(style));
                            g.setFont(getFontForSign(style));
                            break;
                        case 3:
                            g.setColor(getColorForSign(0));
                            g.setFont(getFontForSign(0));
                            break;
                        default:
                            System.out.println(new StringBuffer().append("matchDialogSign():no match the dialog text sign = ").append(signs[offset + 1]).toString());
                            break;
                    }
                    break;
                }

                offset += 3;
            }

            char character = text.charAt(index);
            if (newLine || x + g.getFont().charWidth(character) > rect[1] + rect[3]) {
                ++lines;
                x = rect[1];
                y += Config.lineHeight;
                // Setting textEndIndex to this index ends the loop at the next test, and the
                // character that did not fit becomes the first one of the next page.
                if (lines >= maxLines) {
                    textEndIndex = index;
                    continue;
                }
            }

            savedColor = g.getColor();
            if (outlineColor >= 0) {
                g.setColor(outlineColor);
                g.drawChar(character, x + 1, y, 20);
                g.drawChar(character, x - 1, y, 20);
                g.drawChar(character, x, y + 1, 20);
                g.drawChar(character, x, y - 1, 20);
            }

            g.setColor(savedColor);
            g.drawChar(character, x, y, 20);
            x += g.getFont().charWidth(character);
            // Reaching the final character marks the page as the last one.
            if (index == text.length() - 1) {
                textEndIndex = text.length();
            }
        }

    }

    /**
     * Creates the speaker animation at x 30, or at x 200 when dialogFlag is 1, unless one already
     * exists. An actionId of -1 means no bubble. releaseDialogText releases the Animator.
     */
    public static final void showSpeechBubble(int actionId) {
        if (actionId == -1) {
            return;
        }

        short speaker = ActorTables.speakerAnimationIndex;
        int x = 30;
        if (dialogFlag == 1) {
            x = 200;
        }

        if (dialogBox == null) {
            dialogBox = new Animator(ActorTables.animations[speaker], x, 242, actionId);
        }

    }

    /**
     * Scene 15 setup. It reads dialogActorIndex, dialogTextIndex, dialogBubbleType and dialogType,
     * which are set before the scene change. Types 0, 2 and 3 use a bottom window and type 1 a
     * smaller central one. The text starts in white.
     */
    private static void showDialogText() {
        dialogActor = Scheduler.findActor(dialogActorIndex);
        dialogText = Scheduler.texts[dialogTextIndex];
        dialogSigns = Scheduler.textSigns[dialogTextIndex];
        showSpeechBubble(dialogBubbleType);
        textStartIndex = 0;
        textEndIndex = dialogText.length();
        dialogTextColor = 16777215;
        switch (dialogType) {
            case 0:
            case 2:
            case 3:
                Painter.mainWindow = Painter.createWindow(12, 242, 214, 64, 6, Painter.defaultStyle, 3);
                dialogRect = new int[]{0, 12, 242, 214, 64};
                return;
            case 1:
                Painter.mainWindow = Painter.createWindow(20, 134, 200, 53, 6, Painter.defaultStyle, 3);
                dialogRect = new int[]{0, 20, 134, 200, 53};
                break;
            default:
                break;
        }
    }

    private static void releaseDialogText() {
        if (dialogActor != null) {
            dialogActor = null;
        }

        dialogText = null;
        dialogSigns = null;
        dialogRect = null;
        if (dialogBox != null) {
            dialogBox.release();
            dialogBox = null;
        }

    }

    /**
     * Updates every active actor. The next slot is saved in sortHead before onUpdate, because an
     * actor may unlink itself from the active list during its update.
     */
    public static final void updateActors() {
        for (int slot = activeHead; slot >= 0; slot = sortHead) {
            sortHead = actorNext[slot];
            actors[slot].onUpdate();
        }

    }

    /**
     * Scene 15 update. Type 2 dialogs advance on their own: if 16384 is not pressed for 19 frames
     * (about 1.1 s), bit 0x4000 is set in Input.emptyKey as if it were pressed. A press after the
     * final page closes the window and returns to scene 16. Otherwise it shows the next page in
     * the color the last page ended with.
     */
    private static void updateDialogSigns() {
        updateActors();
        if (!Painter.windowReady) {
            return;
        }

        switch (dialogType) {
            case 2:
                if (Input.isPressed(16384)) {
                    dialogBlinkTimer = 0;
                    break;
                }

                ++dialogBlinkTimer;
                if (dialogBlinkTimer > 18) {
                    dialogBlinkTimer = 0;
                    Input.emptyKey |= 0x4000;
                }
                break;
            default:
                break;
        }

        if (Input.isPressed(16384)) {
            if (textEndIndex == dialogText.length()) {
                Painter.hideWindow(Painter.mainWindow);
                setScene(16);
            } else {
                textStartIndex = textEndIndex;
                textEndIndex = dialogText.length();
                dialogTextColor = savedColor;
            }

            Input.reset();
        }

    }

    /**
     * Types 0 and 3 draw the speaker animation and two lines of text once the window is ready.
     * When dialogFlag is non-zero, the animation's frameTime is set to -1 first. Type 1 draws only
     * the text, and type 2 draws nothing over the world.
     */
    private static void paintDialogScene(Graphics g) {
        renderWorld(g);
        switch (dialogType) {
            case 0:
            case 3:
                if (dialogFlag == 0) {
                    if (Painter.windowReady) {
                        drawWidget(g, dialogBox);
                        paintTextWithCursor(g, 2, -1, dialogRect, 8421504);
                        return;
                    }
                    break;
                }

                if (Painter.windowReady) {
                    if (dialogBox != null) {
                        dialogBox.frameTime = -1;
                    }
                    drawWidget(g, dialogBox);
                    paintTextWithCursor(g, 2, -1, dialogRect, 8421504);
                    return;
                }
                break;
            case 1:
                if (Painter.windowReady) {
                    paintTextWithCursor(g, 2, -1, dialogRect, 8421504);
                }
                break;
            case 2:
                return;
            default:
                break;
        }

    }

    /**
     * Dialog text painter for scene 15. It works like paintRichText, with three differences: a 4
     * pixel inset, an optional red bar behind line highlightLine (positive values only), and type
     * 1 signs that set the speaking actor's public animation to the sign argument minus one. The
     * color in use at the end is kept in savedColor for the next page.
     */
    public static final void paintTextWithCursor(Graphics g, int maxLines, int highlightLine, int[] rect, int outlineColor) {
        int x = rect[1] + 4;
        int y = rect[2] + 4;
        int lines = 0;
        if (highlightLine > 0) {
            g.setColor(16711680);
            g.fillRect(x, y + highlightLine * Config.lineHeight, rect[3], Config.lineHeight);
        }

        g.setColor(dialogTextColor);
        g.setFont(Config.font);

        for (int index = textStartIndex; index < textEndIndex; ++index) {
            boolean newLine = false;
            int offset = 0;

            // Signs are stored as triples: text position, sign type, argument.
            for (int signIndex = 0; signIndex < dialogSigns.length / 3; ++signIndex) {
                if (index == dialogSigns[offset + 0]) {
                    switch (dialogSigns[offset + 1]) {
                        case 0:
                            newLine = true;
                            break;
                        case 1:
                            if (dialogActor != null) {
                                dialogActor.setPublicAnimID(dialogSigns[offset + 2] - 1);
                            }
                            break;
                        case 2:
                            short style = dialogSigns[offset + 2];
                            g.setColor(getColorForSign(style));
                            g.setFont(getFontForSign(style));
                            break;
                        case 3:
                            g.setColor(getColorForSign(0));
                            g.setFont(getFontForSign(0));
                            break;
                        default:
                            System.out.println(new StringBuffer().append("matchDialogSign():no match the dialog text sign = ").append(dialogSigns[offset + 1]).toString());
                            break;
                    }
                    break;
                }

                offset += 3;
            }

            char character = dialogText.charAt(index);
            if (newLine || x + g.getFont().charWidth(character) > rect[1] + rect[3]) {
                ++lines;
                x = rect[1] + 4;
                y += Config.lineHeight;
                if (lines >= maxLines) {
                    textEndIndex = index;
                    continue;
                }
            }

            savedColor = g.getColor();
            if (outlineColor >= 0) {
                g.setColor(outlineColor);
                g.drawChar(character, x + 1, y, 20);
                g.drawChar(character, x - 1, y, 20);
                g.drawChar(character, x, y + 1, 20);
                g.drawChar(character, x, y - 1, 20);
            }

            g.setColor(savedColor);
            g.drawChar(character, x, y, 20);
            x += g.getFont().charWidth(character);
            if (index == dialogText.length() - 1) {
                textEndIndex = dialogText.length();
            }
        }

        savedColor = g.getColor();
    }

    /**
     * Rows of textStyles hold a color id at index 0 and a font id at index 1. Unknown font ids
     * fall back to the default font.
     */
    public static final Font getFontForSign(int style) {
        short fontId = ActorTables.textStyles[style][1];
        switch (fontId) {
            case 0:
                return Config.font;
            case 1:
                return Config.fontBold;
            case 2:
                return Config.fontLarge;
            default:
                return Config.font;
        }
    }

    /**
     * Color id 0 is white; any other id indexes Config.colors.
     */
    public static final int getColorForSign(int style) {
        short colorId = ActorTables.textStyles[style][0];
        switch (colorId) {
            case 0:
                return 16777215;
            default:
                return Config.colors[colorId];
        }
    }

    /**
     * Advances and draws the animation, then returns true once it has flag 4. Returns false for
     * null.
     */
    public static final boolean updateAndDrawWidget(Graphics g, Animator widget) {
        if (widget == null) {
            return false;
        }

        widget.update();
        widget.drawClipped(g, null);
        if (widget.hasFlag(4)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws before updating, the reverse order of updateAndDrawWidget. A null widget is ignored.
     */
    public static final void drawWidget(Graphics g, Animator widget) {
        if (widget == null) {
            return;
        }

        widget.draw(g);
        widget.update();
    }

    /**
     * Scene 16 exit: the scheduler is stopped and pending input is dropped.
     */
    private static void clearPauseState() {
        Scheduler.active = false;
        Input.reset();
    }

    /**
     * Scene 16 update. In bonus mode, the first key jumps the count to bonusTarget. A key pressed
     * once the count is there adds bonusTarget * 100 to the score and leaves bonus mode; a target
     * of 12 adds 1200.
     */
    private static void updateDefault() {
        if (!inBonusMode) {
            Scheduler.update();
        }

        if (arena != null && inBonusMode && Input.isAnyPressed()) {
            if (bonusScore < bonusTarget) {
                bonusScore = bonusTarget;
            } else {
                inBonusMode = false;
                player.score += bonusTarget * 100;
                bonusScore = 0;
            }
        }

    }

    /**
     * Scene 16 paint, which also updates actors. In bonus mode the summary shows bonusScore and
     * bonusScore * 100. The count then rises by one per frame up to bonusTarget, and the whole
     * string, '|' included, is handed to DrawUtil.wrapText.
     */
    private static void paintBonusResult(Graphics g) {
        renderWorld(g);
        updateActors();
        if (arena != null && inBonusMode) {
            String killsText = new StringBuffer().append("Ti\u00eau di\u00ea\u0323t: ").append(bonusScore).toString();
            String multiplierText = new StringBuffer().append(killsText).append(" X 100 |").toString();
            String timeText = new StringBuffer().append(multiplierText).append("Th\u01a1\u0300i gian : ").toString();
            String summary = new StringBuffer().append(timeText).append(bonusScore * 100).toString();
            ++bonusScore;
            if (bonusScore > bonusTarget) {
                bonusScore = bonusTarget;
            }

            Painter.drawPanel(g, 15, 70, 210, 70, -1, 0);
            dialogLines = DrawUtil.wrapText(summary, Config.font, 210);
            DrawUtil.drawLines(dialogLines, 25, 80, 65310, 0, 20);
        }

    }

    /**
     * The center text goes at the screen center with TOP|HCENTER. The left and right labels sit at
     * the bottom corners with BOTTOM|LEFT (36) and BOTTOM|RIGHT (40). Null labels are skipped.
     */
    public static final void paintBottomLabels(Graphics g, String centerText, String leftText, String rightText, int color) {
        g.setColor(color);
        if (centerText != null) {
            g.drawString(centerText, Config.centerX, Config.centerY, 17);
        }

        if (leftText != null) {
            g.drawString(leftText, 5, 315, 36);
        }

        if (rightText != null) {
            g.drawString(rightText, 235, 315, 40);
        }

    }

    /**
     * Frame entry point. While paused by hideNotify, only the pause overlay is drawn; 8192
     * resumes, resets the hero's state during play, and restarts the saved music track when sound
     * is on, except in scenes 7 and 0. Otherwise the graphics and settings are refreshed and the
     * scene's update runs before its paint. The paint is skipped if the update changed sceneId, so
     * a new scene is never drawn by the old scene's painter.
     */
    public final void paint(Graphics g) {
        if (pausedByHide) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            paintBottomLabels(g, "Ta\u0323m d\u01b0\u0300ng tro\u0300 ch\u01a1i", null, "Quay la\u0323i", 16777215);
            if (Input.isPressed(8192)) {
                pausedByHide = false;
                if (sceneId == 4) {
                    player.setState(0, -1, true);
                }

                Input.reset();
                if (SoundPlayer.enabled && sceneId != 7 && sceneId != 0) {
                    MusicPlayer.play(pausedTrack);
                }
            }
        } else {
            graphics = g;
            directGraphics = DirectUtils.getDirectGraphics(g);
            Painter.settings = Painter.loadSettings();
            switch (sceneId) {
                case 0:
                    MenuController.updateLogo(lastKeyCode);
                    if (sceneId == 0) {
                        MenuController.paintLogo(g);
                    }
                    break;
                case 2:
                    refreshMenuDialog();
                    if (sceneId == 2) {
                        paintSplash(g);
                    }
                    break;
                case 3:
                    updateLoadingProgress();
                    if (sceneId == 3) {
                        renderLoadingBar(g);
                    }
                    break;
                case 4:
                    updatePlaying();
                    if (sceneId == 4) {
                        paintPlaying(g);
                    }
                    break;
                case 7:
                    updateGameMenu();
                    if (sceneId == 7) {
                        paintGameMenu(g);
                    }
                    break;
                case 8:
                case 29:
                    MenuController.updateInfo(lastKeyCode, sceneId == 29);
                    if (sceneId == 8 || sceneId == 29) {
                        MenuController.paintInfo(g, sceneId == 29);
                    }
                    break;
                case 9:
                    processHelpInput();
                    if (sceneId == 9) {
                        paintHelpScreen(g);
                    }
                    break;
                case 10:
                    processAboutInput();
                    if (sceneId == 10) {
                        paintAboutScreen(g);
                    }
                    break;
                case 15:
                    updateDialogSigns();
                    if (sceneId == 15) {
                        paintDialogScene(g);
                    }
                    break;
                case 16:
                    updateDefault();
                    if (sceneId == 16) {
                        paintBonusResult(g);
                    }
                    break;
                case 17:
                    stepCamera();
                    if (sceneId == 17) {
                        paintWorldScene(g);
                    }
                    break;
                case 18:
                    updateChoiceDialog();
                    if (sceneId == 18) {
                        paintDialog(g);
                    }
                    break;
                case 19:
                    updateWorldViewTick();
                    if (sceneId == 19) {
                        paintSceneAlt(g);
                    }
                    break;
                case 20:
                    updateStatsTick();
                    if (sceneId == 20) {
                        paintStats(g);
                    }
                    break;
                case 21:
                    updateSettingsPrompt();
                    if (sceneId == 21) {
                        paintSettings(g);
                    }
                    break;
                case 22:
                    updateConfirmPrompt();
                    if (sceneId == 22) {
                        paintConfirmDialog(g);
                    }
                    break;
                case 23:
                    updateContinuePrompt();
                    if (sceneId == 23) {
                        paintContinueDialog(g);
                    }
                    break;
                case 25:
                    updateIdleScreen();
                    if (sceneId == 25) {
                        paintHighScores(g);
                    }
                    break;
                case 26:
                    updateNameEntry();
                    if (sceneId == 26) {
                        paintScoreEntry(g);
                    }
                    break;
                case 27:
                    updateIntroTick();
                    if (sceneId == 27) {
                        paintIntro(g);
                    }
                    break;
                case 28:
                    // Credits have no separate update step; paintCredits both scrolls and ends
                    // them.
                    if (sceneId == 28) {
                        paintCredits(g);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Negative platform key codes are folded to positive before mapping, and lastKeyCode keeps
     * that absolute code.
     */
    public final void keyPressed(int keyCode) {
        int absoluteCode = Math.abs(keyCode);
        if (inputLocked) {
            return;
        }

        int key = Input.mapKeyCode(absoluteCode);
        lastKeyCode = absoluteCode;
        pressKey(key);
    }

    /**
     * Input.emptyKey is the bit mask of keys currently down, and every press pushes the whole
     * mask. releaseKey clears the bit the same way.
     */
    public static final void pressKey(int key) {
        Input.emptyKey |= key;
        if (Assert.traceKeys) {
            System.out.print("press -----> ");
        }

        Input.pushKey(Input.emptyKey);
    }

    public final void keyReleased(int keyCode) {
        if (inputLocked) {
            return;
        }

        int key = Input.mapKeyCode(keyCode);
        lastKeyCode = 0;
        releaseKey(key);
    }

    public static final void releaseKey(int key) {
        Input.emptyKey &= ~key;
        if (Assert.traceKeys) {
            System.out.print("release <----- ");
        }

        Input.pushKey(Input.emptyKey);
    }

    /**
     * Frame loop: each frame polls keys, repaints synchronously through serviceRepaints, then
     * yields until 60 ms after the frame began. A frame that runs longer than that starts the next
     * one without waiting.
     */
    public final void run() {
        while (running) {
            long frameEnd = System.currentTimeMillis() + 60L;
            System.currentTimeMillis();
            Input.updateKeys();
            this.repaint();
            this.serviceRepaints();

            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
        }

        if (!running) {
            quitGame();
        }

    }

    public static final void quitGame() {
        CMIDlet.instance.destroyApp(true);
    }

    public static final void markGameOver(boolean over) {
        if (over) {
            MusicPlayer.stop();
        }
    }

    /**
     * Resets the clip to the full 240 x 320 screen before filling, so the graphics is left
     * unclipped afterwards.
     */
    public static final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Runs one loading step. Step 1 releases the old level while keeping animations. Step 15 loads
     * the map and its view, step 25 reads the level's animation ids, step 59 loads those
     * animations and their images, and step 80 loads scripts, actor tables and map settings. Other
     * steps only count. Returns the new loadStep, so 100 calls complete the load.
     */
    private static int advanceStage() {
        if (loadStep == 1) {
            releaseLevel(false);
        } else if (loadStep == 15) {
            GameMap map;
            (map = GameMap.getInstance()).load(currentLevel, "/bin/map.bin");
            mapView = new MapView(map);
        } else if (loadStep == 25) {
            loadedAnimIds = ActorData.getAnimationIds(currentLevel);
        } else if (loadStep == 59) {
            ActorData.loadAnimations("/bin/animation.bin", loadedAnimIds, ActorTables.animations, ActorTables.animationResources);
            ActorData.loadImages(ActorTables.animationResources);
            loadStep = 59;
        } else if (loadStep == 80) {
            Scheduler.loadLevel(currentLevel);
            resourceLoader.loadLevel(currentLevel);
            MapView.setMap(currentLevel);
        }

        return ++loadStep;
    }

    /**
     * Frees level data. With releaseAll, animations and resources are freed too: the loading step
     * passes false, while the menu and death paths pass true. Stage fields return to -1 and bonus
     * mode ends.
     */
    public static final void releaseLevel(boolean releaseAll) {
        ActorTables.actorData = null;
        ActorTables.actorOffsets = null;
        actorSlotIndex = null;
        actorVisibleMask = null;
        if (mapView != null) {
            mapView.game.clear(releaseAll);
        }

        releaseAnimations(releaseAll);
        ActorTables.stageLengths = null;
        ActorTables.stageActorCounts = null;
        ActorTables.stageActors = null;
        ActorTables.stageData = null;
        currentStage = -1;
        stageStep = -1;
        trackedActorSlot = -1;
        Scheduler.scripts = null;
        Scheduler.triggers = null;
        Scheduler.texts = null;
        ProjectileManager.clearAll();
        ProjectileManager.sprite = null;
        bonusTarget = 0;
        inBonusMode = false;
        System.gc();
    }

    /**
     * Animations, resources and GameMap.dirtyBits are freed only when releaseAll is true.
     */
    public static final void releaseAnimations(boolean releaseAll) {
        if (releaseAll) {
            for (int i = 0; i < ActorTables.animationCount; ++i) {
                if (ActorTables.animations[i] != null) {
                    ActorTables.animations[i].release();
                    ActorTables.animations[i] = null;
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000realse animation[").append(i).append("].").toString());
                }
            }

            for (int i = 0; i < ActorTables.animationResources.length; ++i) {
                if (ActorTables.animationResources[i] != null) {
                    ActorTables.animationResources[i].release();
                    ActorTables.animationResources[i] = null;
                }
            }

            GameMap.dirtyBits = null;
        }

    }

    /**
     * Each actor record in ActorTables.actorData starts at actorOffsets[actorId]. Entry 0 is the
     * type, entry 2 the flags, entries 10 to 13 the bounds, and entry 15 the tracker index read by
     * bindArena. A negative id gives -1.
     */
    public static final short getActorClass(int actorId) {
        if (actorId < 0) {
            return -1;
        } else {
            return ActorTables.actorData[0 + ActorTables.actorOffsets[actorId]];
        }
    }

    /**
     * Maps the actor's type to a class id and stores it for the next spawnActor call with a
     * negative id.
     */
    public static final void setActorClassId(int actorId) {
        pendingClassId = ActorTables.classIds[getActorClass(actorId)];
    }

    /**
     * Takes the slot at the head of the free list, builds the actor object for it and activates
     * it. On success the slot moves to the front of the active list: with free list 3, 4, 5 and
     * active list 1, 0, activating gives free 4, 5 and active 3, 1, 0. On failure null is returned
     * and the slot stays free.
     */
    public static final Actor activateActor(int actorId, boolean force) {
        Assert.check(freeHead >= 0, "No available actor shells!");
        Assert.check(actorId < 0 || actorSlotIndex[actorId] < 0, new StringBuffer().append("actor #").append(actorId).append(" has been already activated.").toString());
        short slot = (short) freeHead;

        spawnActor(actorId, slot, force);
        if (slot < 0) {
            return null;
        }
        if (actors[slot].activate(slot, actorId, force)) {
            if (actorId >= 0) {
                actorSlotIndex[actorId] = slot;
            }
            // Move the slot from the free list to the head of the active list.
            freeHead = actorNext[slot];
            if (freeHead >= 0) {
                actorPrev[freeHead] = -1;
            }

            actorNext[slot] = activeHead;
            if (activeHead >= 0) {
                actorPrev[activeHead] = slot;
            }

            activeHead = slot;
            Assert.countActivation();
            return actors[slot];
        } else {
            return null;
        }
    }

    /**
     * Chooses the Actor subclass for the slot from the class id. Without force, negative ids and
     * actors whose flags have bit 2 set are skipped. The default branch keeps a Hero already in
     * the slot, and any pending class id is used up here.
     */
    public static final void spawnActor(int actorId, int slot, boolean force) {
        if (actorId < 0 && !force) {
            return;
        }
        int classId;
        if (actorId >= 0) {
            short flags;
            if (((flags = ActorTables.actorData[2 + ActorTables.actorOffsets[actorId]]) & 2) != 0 && !force) {
                return;
            }

            short type = ActorTables.actorData[0 + ActorTables.actorOffsets[actorId]];
            classId = ActorTables.classIds[type];
        } else {
            classId = pendingClassId;
        }

        if (classId < 0) {
            Assert.log("ClassID \u4e0d\u5b58\u5728 ");
            return;
        }
        switch (classId) {
            case 2:
                actors[slot] = new PropActor();
                break;
            case 3:
                actors[slot] = new ScriptedActor();
                break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 68:
                actors[slot] = new ScriptedActor();
                break;
            case 27:
            case 28:
            case 52:
            case 53:
            case 54:
            case 55:
            case 201:
                actors[slot] = new Unit();
                break;
            default:
                if (actors[slot] != player) {
                    actors[slot] = new Actor();
                }
                break;
        }

        actors[slot].slotIndex = -1;
        if (pendingClassId >= 0) {
            pendingClassId = -1;
        }
    }

    /**
     * Releases the actor if tryRelease agrees, clears its id mapping and moves the slot from the
     * active list to the head of the free list. Returns null when the actor refuses.
     */
    public static final Actor deactivateActor(int slot) {
        int actorId;
        Assert.check((actorId = actors[slot].actorID) < 0 || actorSlotIndex[actorId] >= 0, new StringBuffer().append("actor ").append(actorId).append(" has not been activated yet.").toString());
        if (actors[slot].tryRelease()) {
            if (actorId >= 0) {
                actorSlotIndex[actorId] = -1;
            }

            // Unlink the slot from the active list and push it onto the free list.
            if (actorPrev[slot] >= 0) {
                actorNext[actorPrev[slot]] = actorNext[slot];
            } else {
                activeHead = actorNext[slot];
            }

            if (actorNext[slot] >= 0) {
                actorPrev[actorNext[slot]] = actorPrev[slot];
            }

            actorPrev[slot] = -1;
            actorNext[slot] = freeHead;
            if (freeHead >= 0) {
                actorPrev[freeHead] = (short) slot;
            }

            freeHead = (short) slot;
            --Assert.activeActorCount;
            if (Assert.debug) {
                Assert.log(new StringBuffer().append(" -- _active_actors_count ").append(Assert.activeActorCount).toString());
            }
            return actors[slot];
        } else {
            return null;
        }
    }

    /**
     * Returns the actor for an id. If it holds no slot, it is first activated with force and
     * reset.
     */
    public static final Actor getActor(int actorId) {
        if (actorSlotIndex[actorId] < 0) {
            activateActor(actorId, true).reset();
        }

        return actors[actorSlotIndex[actorId]];
    }

    /**
     * With the map hidden, only actors and the HUD are drawn. Otherwise the map, the sorted actors
     * and the tracker (when bound) are drawn, then projectiles and effects outside bonus mode, and
     * the HUD last.
     */
    public static final void renderSceneLayers(Graphics g) {
        if (Painter.isMapHidden()) {
            paintSortedActors(g);
            paintHud(g);
        } else {
            mapView.paint(g, Camera.cameraX, Camera.cameraY);
            paintSortedActors(g);
            if (focusedActorIndex != -1) {
                arena.render(g);
            }

            if (!inBonusMode) {
                effectsLayer.drawAll(g);
                effectsLayer.drawEffects(g);
                Painter.paintEffects(g);
            }

            paintHud(g);
        }

    }

    /**
     * An actor is visible when it has a non-negative frameBase and the flags tested by
     * hasFlags(-2147483640). Insertion keeps frameBase in ascending order. The scan stops at the
     * first equal or higher layer, so an actor goes in ahead of earlier actors with the same
     * layer. Classes 52 and 201 stay in the list but are not rendered.
     */
    public static final void paintSortedActors(Graphics g) {
        int head = -1;

        // Build a list of visible actors sorted by layer.
        for (int slot = activeHead; slot >= 0; slot = actorNext[slot]) {
            int layer;
            if ((layer = actors[slot].frameBase) >= 0 && actors[slot].hasFlags(-2147483640)) {
                int cursor = head;
                int previous = -1;
                for (; cursor >= 0 && actors[cursor].frameBase < layer; cursor = sortNext[cursor]) {
                    previous = cursor;
                }

                if (previous < 0) {
                    head = slot;
                } else {
                    sortNext[previous] = slot;
                }

                sortNext[slot] = cursor;
            }
        }

        sortHead = head;

        while (sortHead >= 0) {
            short classId;
            if ((classId = ActorTables.classIds[actors[sortHead].classID]) != 52 && classId != 201) {
                actors[sortHead].render(g);
            }

            sortHead = sortNext[sortHead];
        }

    }

    /**
     * Play-frame world update: actor activation and updates, then projectiles, then the camera,
     * which the stage timeline drives while a stage is set. Scene 17 passes false to moveCamera
     * and other scenes pass true. Each call ends with the map view refresh, which clears
     * needsCameraReset.
     */
    public static final void updateWorldView() {
        updateActorVisibility();
        ProjectileManager.updateAll();
        if (currentStage >= 0) {
            advanceStageTimeline();
        } else if (sceneId == 17) {
            Camera.moveCamera(false);
        } else {
            Camera.moveCamera(true);
        }

        mapView.updateView(Camera.cameraX, Camera.cameraY, needsCameraReset);
        needsCameraReset = false;
    }

    /**
     * Fills every slot with a new Actor and puts the one Hero in slot 0, creating the Hero only
     * the first time.
     */
    private static void initActorPool() {
        for (int i = 0; i < actors.length; ++i) {
            actors[i] = new Actor();
            if (actors[i].animation != null) {
                actors[i].animation.release();
                actors[i].animation = null;
            }
        }

        if (player == null) {
            player = new Hero();
        }
        player.animation = null;
        actors[0] = player;
    }

    /**
     * Chains all 120 slots into the free list 0 to 119 and empties the active list.
     */
    private static void resetActorPool() {
        if (Assert.debug) {
            Assert.activeActorCount = 0;
        }

        for (int idx = 0; idx < 120; ++idx) {
            actorNext[idx] = (short) (idx + 1);
            actorPrev[idx] = (short) (idx - 1);
            actors[idx].slotIndex = -1;
        }

        actorPrev[0] = -1;
        actorNext[119] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    /**
     * Activates actors that should be live and deactivates the rest. An actor is live if its flag
     * bit 4 is set, or if it shares a cell with the camera mask and its bounds overlap the view.
     * Classes 52 and 201 are left to bindArena. A deactivated actor with flag bits 0x40 and 0x02
     * both set has 0x02 cleared in its table record, so spawnActor no longer skips it.
     */
    private static void updateActorVisibility() {
        long visibleMask = computeVisibleMask(Camera.viewBounds);

        for (int actorId = ActorTables.actorCount - 1; actorId >= 0; --actorId) {
            short flags = ActorTables.actorData[2 + ActorTables.actorOffsets[actorId]];
            boolean alwaysActive = (flags & 4) == 4;
            boolean inVisibleCells = (actorVisibleMask[actorId] & visibleMask) != 0L;
            boolean overlapsView = DrawUtil.rectsOverlap(Camera.viewBounds, readActorBounds(actorId, Actor.tmpRectA));
            boolean shouldBeActive = alwaysActive || inVisibleCells && overlapsView;

            short slot = actorSlotIndex[actorId];
            short type = ActorTables.actorData[0 + ActorTables.actorOffsets[actorId]];
            short classId;
            if ((classId = ActorTables.classIds[type]) == 52 || classId == 201) {
                continue;
            }

            Actor actor;
            if (shouldBeActive) {
                if (slot < 0 && (actor = activateActor(actorId, false)) != null) {
                    try {
                        actor.reset();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (slot >= 0 && (actor = deactivateActor(slot)) != null) {
                    actor.clearLinks();
                }

                if ((flags & 0x42) == 66) {
                    Actor.setAttributeOf(actorId, (short) 2, flags & ~2);
                }
            }
        }

        // Second pass over the active list. While a stage runs, actors with a stage index follow
        // their keyframes. Actors marked moving or with an active effect get decay or repeat
        // updates while the scheduler counts them, and scene 16 follows once none remain and the
        // trigger actor has landed. All other actors get a normal update. The pass returns early,
        // skipping the remaining actors and the tracker, in two cases: when it reaches the hero
        // while the scheduler counts moving or acting actors, and after the first normal update in
        // scene 16.
        boolean stageRunning = stageStep >= 0 && currentStage >= 0;

        int slot = activeHead;

        while (slot >= 0) {
            sortHead = actorNext[slot];
            Actor actor = actors[slot];
            if (ActorTables.classIds[actor.classID] == 52 || ActorTables.classIds[actor.classID] == 201) {
                slot = sortHead;
                continue;
            }
            if (stageRunning && actor.animIndex >= 0) {
                actor.onUpdate();
                actor.advanceKeyframes();
            } else if (Scheduler.movingCount > 0 && actor.moving && sceneId != 19) {
                actor.onUpdate();
                actor.updateDecay();

                if (!Scheduler.hasMovingActors() && Scheduler.triggerActor != null && Scheduler.triggerActor.landed) {
                    setScene(16);
                    return;
                }
            } else if (Scheduler.actingCount > 0 && actor.effectActive && sceneId != 19) {
                actor.updateRepeat();

                if (!Scheduler.hasActingActors() && Scheduler.triggerActor != null && Scheduler.triggerActor.landed) {
                    setScene(16);
                    return;
                }
            } else {
                actor.onUpdate();

                // The hero itself is not updated during a camera pan.
                if (sceneId == 17) {
                    if (actor != player) {
                        actor.update();
                        actor.updatePhysics();
                    }
                } else {
                    if ((Scheduler.actingCount > 0 || Scheduler.movingCount > 0) && actor == player) {
                        return;
                    }

                    actor.update();
                    actor.updatePhysics();
                    if (sceneId == 16) {
                        return;
                    }

                    if (Camera.target != null) {
                        Camera.target.applyPhysics();
                    } else if (player == actor) {
                        player.applyPhysics();
                    }
                }
            }

            slot = sortHead;
        }

        if (focusedActorIndex != -1) {
            arena.updateTracker();
        }

    }

    /**
     * Bounds are {left, top, right, bottom} in pixels. Each 256 pixel square is one cell, mapped
     * to bit row * columns + column. Example: a 1024 pixel wide map has 4 columns, and bounds 300,
     * 0, 600, 200 cover columns 1 and 2 of row 0, giving mask 6. Bit positions of 64 or more wrap
     * modulo 64 under Java's long shift, so distant cells can share a bit; the rectangle test in
     * updateActorVisibility still decides.
     */
    public static final long computeVisibleMask(short[] bounds) {
        long mask = 0L;
        int maxColumn = mapView.game.pixelWidth - 1 >> 8;
        int maxRow = mapView.game.pixelHeight - 1 >> 8;
        int right = bounds[2] >> 8;
        int bottom = bounds[3] >> 8;
        right = right > maxColumn ? maxColumn : right;
        bottom = bottom > maxRow ? maxRow : bottom;
        int top = bounds[1] >> 8;
        int left = bounds[0] >> 8;
        top = top < 0 ? 0 : top;
        left = left < 0 ? 0 : left;
        int columns = maxColumn + 1;
        long rowBit = 1L << top * columns;

        // One bit per map cell covered by the bounds.
        for (int row = top; row <= bottom; ++row) {
            for (int column = left; column <= right; ++column) {
                mask |= rowBit << column;
            }

            rowBit <<= columns;
        }

        return mask;
    }

    /**
     * Copies the four bound values stored at offset 10 of the actor's record into bounds and
     * returns it, so Actor.tmpRectA can be reused without allocating.
     */
    public static final short[] readActorBounds(int actorId, short[] bounds) {
        System.arraycopy(ActorTables.actorData, ActorTables.actorOffsets[actorId] + 10, bounds, 0, 4);
        return bounds;
    }

    /**
     * Returns the first stage whose actor list contains the id, or -1.
     */
    public static final int findStageIndex(int actorId) {
        for (int stage = 0; stage < ActorTables.stageCount; ++stage) {
            for (int i = 0; i < ActorTables.stageActorCounts[stage]; ++i) {
                if (ActorTables.stageActors[stage][i] == actorId) {
                    return stage;
                }
            }
        }

        return -1;
    }

    /**
     * Starts the current stage. Every active actor first loses its stage index. Then each stage
     * actor is activated if needed, given its position in the list as animIndex, and started at
     * keyframe 0. Values 0 and 1 of stage attribute 16399 set letterbox 0.
     */
    public static final void loadStageActors() {
        for (int slot = activeHead; slot >= 0; slot = actorNext[slot]) {
            actors[slot].animIndex = -1;
        }

        stageStep = 0;
        stageFrame = 0;

        for (int i = 0; i < ActorTables.stageActorCounts[currentStage]; ++i) {
            short actorId;
            Actor actor;
            (actor = getActor(actorId = ActorTables.stageActors[currentStage][i])).animIndex = i;
            actor.frameStep = 0;
            actor.advanceKeyframes();
        }

        if (stageScript.getAttribute(16399) == 0 || stageScript.getAttribute(16399) == 1) {
            Painter.setLetterbox(0);
        }
    }

    /**
     * Ends a stage. Stage fields return to -1, the tracked actor is deactivated if it holds a
     * slot, and letterbox 3 is set. A hero that took part is taken out of the sequence, returned
     * to state 0, and has its state bits masked with 0x300000ff before the fixed flags are set.
     */
    public static final void endStageTransition() {
        currentStage = -1;
        stageStep = -1;
        stageFrame = -1;
        short slot;
        if ((slot = actorSlotIndex[trackedActorSlot]) >= 0) {
            actors[slot].deactivate(false);
        }

        trackedActorSlot = -1;
        stageScript = null;
        Painter.setLetterbox(3);
        if (player.animIndex >= 0) {
            player.leaveCutscene();
            player.setState(0, -1, true);
            player.stateBits &= 0x300000ff;
            player.setFlags(1077936128);
        }

    }

    /**
     * Skips a stage by running world updates synchronously until the timeline ends; no frames are
     * drawn in the meantime.
     */
    public static final void runStageUntilDone() {
        while (currentStage >= 0 && stageStep >= 0) {
            updateWorldView();
        }

    }

    /**
     * A stage can be skipped with 4096 only when attribute 16399 of its script is 0.
     */
    public static final void checkStageTrigger(boolean canSkip) {
        if (stageScript != null && stageScript.getAttribute(16399) == 0 && canSkip && Input.isPressed(4096)) {
            runStageUntilDone();
        }
    }

    /**
     * Advances the stage by one frame, and the first call loads the stage actors. Normally
     * stageFrame gains 3 and stageStep 1 per frame. In slow motion stageFrame gains 1 and
     * stageStep rises every third frame, so a 30 step stage takes 30 frames, or 90 in slow motion.
     * For values of attribute 16399 other than 1 or 2, the camera center follows the script actor.
     * For 1 and 2, moveCamera(true) runs with no center set, and 1 also applies the hero's
     * physics.
     */
    public static final void advanceStageTimeline() {
        if (stageStep < 0) {
            loadStageActors();
        } else {
            if (Painter.slowMotion) {
                ++stageFrame;
                if (stageFrame % 3 == 0) {
                    ++stageStep;
                }
            } else {
                stageFrame += 3;
                ++stageStep;
            }

            if (stageStep >= ActorTables.stageLengths[currentStage]) {
                endStageTransition();
                if (sceneId == 19) {
                    setScene(lastSceneId);
                }
            } else if (stageScript.getAttribute(16399) != 2 && stageScript.getAttribute(16399) != 1) {
                Camera.centerX = stageScript.posX >> 8;
                Camera.centerY = stageScript.posY >> 8;
                if (stageScript.frameStep == 0) {
                    Camera.moveCamera(true);
                } else {
                    Camera.moveCamera(false);
                }
            } else {
                Camera.moveCamera(true);
                if (stageScript.getAttribute(16399) == 1) {
                    player.applyPhysics();
                }
            }

        }
    }

    /**
     * Leaves the current level for another. The hero's target position and state are kept for the
     * gameMode 2 branch of startLevel. Positions and attributes of the current level's active
     * actors are saved first, because the loading step then releases them.
     */
    public static final void changeLevel(int level, int x, int y, int state, boolean resumeScript) {
        savedMoveX = x;
        savedMoveY = y;
        savedState = state;
        resumeScriptAfterLoad = resumeScript;
        saveActorPositions();
        saveActorStates(currentLevel);
        gameMode = 2;
        enterLevel(level);
    }

    private static void enterLevel(int level) {
        previousLevel = currentLevel;
        currentLevel = level;
        setScene(3);
    }

    /**
     * Writes the state bits, pixel position, action and type of each qualifying active actor back
     * into table attributes 2, 8, 9, 7 and 3. restoreSavedStates reads the same attribute ids and
     * shifts the positions back by 8.
     */
    private static final void saveActorPositions() {
        Actor actor;

        for (int slot = activeHead; slot >= 0; slot = actorNext[slot]) {
            if ((actor = actors[slot]) != null && actor.hasFlags(-2147483628)) {
                Actor.setAttributeOf(actor.actorID, (short) 2, actor.stateBits);
                Actor.setAttributeOf(actor.actorID, (short) 8, actor.posX >> 8);
                Actor.setAttributeOf(actor.actorID, (short) 9, actor.posY >> 8);
                Actor.setAttributeOf(actor.actorID, (short) 7, actor.actionID);
                Actor.setAttributeOf(actor.actorID, (short) 3, actor.typeIndex);
            }
        }

    }

    /**
     * For each active actor with frame data, saves the values of the attributes listed in the
     * first array and of the stats listed in the second, concatenated in that order under a kind 0
     * key for the level. Frame data that does not have exactly two arrays is reported and skipped.
     */
    private static final void saveActorStates(int level) {
        for (int slot = activeHead; slot >= 0; slot = actorNext[slot]) {
            Actor actor;
            byte[][] fields;
            if ((actor = actors[slot]) != null && actor.hasFlags(-2147483628) && (fields = actor.getFrameData()) != null) {
                if (fields.length != 2) {
                    System.out.println(new StringBuffer().append("ERROR: ").append(actor).append(", L\u01b0u th\u00f4ng tin l\u1ed7i! Ch\u00e2\u0301p nh\u00e2\u0323n quay la\u0323i").toString());
                    continue;
                }

                int dataCount = fields[0] == null ? 0 : fields[0].length;
                int statCount = fields[1] == null ? 0 : fields[1].length;
                short[] values = new short[dataCount + statCount];
                int index = 0;
                if (fields[0] != null) {
                    for (int i = 0; i < dataCount; ++i) {
                        values[index++] = actor.getAttribute(fields[0][i]);
                    }
                }

                if (fields[1] != null) {
                    for (int i = 0; i < statCount; ++i) {
                        values[index++] = actor.stats[fields[1][i]];
                    }
                }

                putSavedState(0, level, actor.actorID, values);
            }
        }

    }

    // Packs the entry kind (2 bits), level (6 bits) and id (24 bits) into one key.
    public static final int packKey(int kind, int level, int id) {
        // Example: kind 1, level 2, id 0x3005 packs to 1107308549. Kinds 2 and 3 set the sign bit,
        // and the negative decimal key still parses back. Levels above 63 and ids wider than 24
        // bits lose their high bits.
        return (kind & 3) << 30 | (level & 0x3f) << 24 | id & 0xffffff;
    }

    public static final void putSavedState(int kind, int level, int id, short[] values) {
        savedStates.put(String.valueOf(packKey(kind, level, id)), values);
    }

    /**
     * Applies the saved values for one level. Kind 0 entries reach only actors that hold a slot,
     * reading attribute values and then stats in the order saveActorStates wrote them. Attributes
     * 2, 8, 9, 7 and 3 also update the live fields, with positions shifted into 8.8 fixed point.
     * Stats are skipped when hasFlags(-2147483520) is true. Kind 1 entries set a map tile
     * addressed by the two 12 bit halves of the id.
     */
    private static final void restoreSavedStates(int level) {
        Enumeration keys = savedStates.keys();

        while (keys.hasMoreElements()) {
            String key;
            int packed;
            if (level == ((packed = Integer.parseInt(key = (String) keys.nextElement())) >> 24 & 0x3f)) {
                int kind = packed >> 30 & 3;
                int id = packed & 0xffffff;
                short[] values = (short[]) savedStates.get(key);
                switch (kind) {
                    case 0:
                        if (actorSlotIndex[id] < 0) {
                            break;
                        }

                        Actor actor;
                        byte[][] fields;
                        if ((actor = actors[actorSlotIndex[id]]) != null && actor.hasFlags(-2147483628) && (fields = actor.getFrameData()) != null) {
                            int index = 0;
                            if (fields[0] != null) {
                                int count = fields[0].length;

                                for (int i = 0; i < count; ++i) {
                                    short value = values[index++];
                                    Actor.setAttributeOf(actor.actorID, (short) fields[0][i], value);
                                    if (fields[0][i] == 2) {
                                        actor.stateBits = value;
                                    } else if (fields[0][i] == 8) {
                                        actor.posX = value << 8;
                                    } else if (fields[0][i] == 9) {
                                        actor.posY = value << 8;
                                    } else if (fields[0][i] == 7) {
                                        actor.actionID = value;
                                        actor.setAnimation(actor.actionID);
                                    } else if (fields[0][i] == 3) {
                                        actor.typeIndex = value;
                                        actor.performAction(actor.typeIndex);
                                    }
                                }
                            }

                            if (!actor.hasFlags(-2147483520) && fields[1] != null) {
                                int count = fields[1].length;

                                for (int i = 0; i < count; ++i) {
                                    actor.stats[fields[1][i]] = values[index++];
                                }
                            }
                        }
                        break;
                    case 1:
                        mapView.game.setTile(values[0], id >> 12 & 0xfff, id & 0xfff, values[1]);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Loads each HUD image only if it is missing. Flipped copies come from Image.createImage
     * transforms: border gets transforms 1, 2 and 3, the edges a 180 degree turn (3), and arrow a
     * mirror (2), which paintMenuList uses as the right-hand arrow.
     */
    public static final void loadHudImages() {
        if (hudImages == null) {
            hudImages = new Image[8];
        }

        if (hudImages[0] == null) {
            hudImages[0] = DrawUtil.loadImage("face");
        }

        if (hudImages[1] == null) {
            hudImages[1] = DrawUtil.loadImage("money");
        }

        if (hudImages[2] == null) {
            hudImages[2] = DrawUtil.loadImage("hp");
        }

        if (hudImages[3] == null) {
            hudImages[3] = DrawUtil.loadImage("suzi");
        }

        if (hudImages[4] == null) {
            hudImages[4] = DrawUtil.loadImage("shop");
        }

        if (hudImages[5] == null) {
            hudImages[5] = DrawUtil.loadImage("menu");
        }

        if (hudImages[6] == null) {
            hudImages[6] = DrawUtil.loadImage("shoulei");
        }

        if (hudImages[7] == null) {
            hudImages[7] = DrawUtil.loadImage("fengshu");
        }

        int width;
        int height;
        if (borderImages == null) {
            borderImages = new Image[4];
        }

        if (borderImages[0] == null) {
            borderImages[0] = DrawUtil.loadImage("border");
            width = borderImages[0].getWidth();
            height = borderImages[0].getHeight();
            borderImages[1] = Image.createImage(borderImages[0], 0, 0, width, height, 1);
            borderImages[2] = Image.createImage(borderImages[0], 0, 0, width, height, 2);
            borderImages[3] = Image.createImage(borderImages[0], 0, 0, width, height, 3);
        }

        if (lEdgeImages == null) {
            lEdgeImages = new Image[2];
        }

        if (lEdgeImages[0] == null) {
            lEdgeImages[0] = DrawUtil.loadImage("L_edge");
            width = lEdgeImages[0].getWidth();
            height = lEdgeImages[0].getHeight();
            lEdgeImages[1] = Image.createImage(lEdgeImages[0], 0, 0, width, height, 3);
        }

        if (tEdgeImages == null) {
            tEdgeImages = new Image[2];
        }

        if (tEdgeImages[0] == null) {
            tEdgeImages[0] = DrawUtil.loadImage("T_edge");
            width = tEdgeImages[0].getWidth();
            height = tEdgeImages[0].getHeight();
            tEdgeImages[1] = Image.createImage(tEdgeImages[0], 0, 0, width, height, 3);
        }

        if (arrowImages == null) {
            arrowImages = new Image[2];
        }

        if (arrowImages[0] == null) {
            arrowImages[0] = DrawUtil.loadImage("arrow");
            width = arrowImages[0].getWidth();
            height = arrowImages[0].getHeight();
            arrowImages[1] = Image.createImage(arrowImages[0], 0, 0, width, height, 2);
        }

        if (numberImages == null) {
            numberImages = new Image[2];
        }

        if (numberImages[0] == null) {
            numberImages[0] = DrawUtil.loadImage("num1");
        }

        if (numberImages[1] == null) {
            numberImages[1] = DrawUtil.loadImage("num2");
        }

    }

    /**
     * The health bar is 72 pixels scaled by current over maximum health, so 45 of 90 gives 36.
     * When attribute 16402 is 1, the top bar uses savedState[3] and a thin bar below shows
     * stats[1]. The digit strip image holds ten digits, so one digit is a tenth of its width.
     * stats[37] and the score are drawn beside the icons placed at x 150.
     */
    public static final void paintHud(Graphics g) {
        if (hudImages[0] != null) {
            hudImages[0].getHeight();
            if (player.getAttribute(16402) == 1) {
                g.setColor(16466191);
                g.fillRect(55, 4, 72 * player.savedState[3] / player.stats[2], 10);
                g.setColor(58879);
                g.fillRect(53, 24, 63 * player.stats[1] / player.stats[2], 4);
            } else {
                g.setColor(16466191);
                if (player.stats[1] > 0) {
                    g.fillRect(55, 4, 72 * player.stats[1] / player.stats[2], 10);
                }
            }

            g.drawImage(hudImages[0], 0, 0, 20);
            g.drawImage(hudImages[6], 150, 0, 20);
            int digitWidth = hudImages[3].getWidth() / 10;
            int digitHeight = hudImages[3].getHeight();
            int grenadeHalfWidth = String.valueOf(player.stats[37]).length() * digitWidth >> 1;
            DrawUtil.drawDigitSprites(g, hudImages[3], String.valueOf(player.stats[37]), new int[]{0, 150 + hudImages[6].getWidth() + 5, 7, grenadeHalfWidth << 1, digitHeight});
            g.drawImage(hudImages[7], 150, 20, 20);
            int scoreHalfWidth = String.valueOf(player.score).length() * digitWidth >> 1;
            DrawUtil.drawDigitSprites(g, hudImages[3], String.valueOf(player.score), new int[]{0, 150 + hudImages[6].getWidth() + 15, 25, scoreHalfWidth << 1, digitHeight});
        }

    }

    /**
     * Starts a fresh game state: every script variable and counter is zeroed and every saved level
     * state is dropped.
     */
    public static final void clearCaches() {
        for (int i = 0; i < Scheduler.variables.length; ++i) {
            Scheduler.variables[i] = 0;
        }

        for (int i = 0; i < Scheduler.counters.length; ++i) {
            Scheduler.counters[i] = 0;
        }

        savedStates.clear();
    }

    private static void updateStatsTick() {
        if (Input.isPressed(8192)) {
            setScene(4);
        }

    }

    /**
     * Stats screen: values are printed at fixed positions over the background. The status line
     * scrolls left 2 pixels per frame and restarts from statsScrollRange[3] once it has scrolled
     * past its own width.
     */
    private static void paintStats(Graphics g) {
        g.drawImage(statsBackground, 0, 0, 0);
        g.setColor(0);
        g.drawString(new StringBuffer().append(player.stats[19]).append("").toString(), 141, 36, 0);
        g.drawString(new StringBuffer().append(player.stats[7]).append("/").append(player.stats[15]).toString(), 141, 59, 0);
        g.drawString(new StringBuffer().append(player.stats[1]).append("/").append(player.stats[2]).toString(), 76, 92, 0);
        g.drawString(new StringBuffer().append(player.stats[3]).append("/").append(player.stats[4]).toString(), 76, 112, 0);
        g.drawString(new StringBuffer().append(player.stats[5]).append("").toString(), 76, 134, 0);
        g.drawString(new StringBuffer().append(player.stats[6]).append("").toString(), 76, 155, 0);
        if (statsNameIndex >= 0) {
            int textWidth = Box.drawScrollingText(g, Scheduler.statusTexts[2 * statsNameIndex + 1], statsScrollX -= 2, statsScrollRange[0], statsScrollRange[1], statsScrollRange[2], statsScrollRange[3], 20);
            if (-statsScrollX > textWidth) {
                statsScrollX = statsScrollRange[3];
            }
        }

    }

    /**
     * Scene 20 setup: loads the background once and starts the scroll for the current status text.
     */
    private static void showStatsScreen() {
        if (statsBackground == null) {
            statsBackground = DrawUtil.loadImage("UIshuxing");
        }

        statsNameIndex = Scheduler.getStatusIndex();
        statsScrollX = statsScrollRange[3];
    }

    /**
     * Called when the canvas is hidden. The music track and the time are recorded, and paint shows
     * the pause overlay until 8192 is pressed. During play the hero returns to state 0.
     */
    public final void hideNotify() {
        pausedTrack = MusicPlayer.currentTrack;
        pausedByHide = true;
        pauseStartMillis = System.currentTimeMillis();
        if (sceneId == 4) {
            player.setState(0, -1, true);
        }

        Input.reset();
    }

    public final void showNotify() {
    }

    /**
     * Loops media by rewinding the player to the start at end of media; a failed rewind is
     * ignored.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals("endOfMedia")) {
            try {
                player.setMediaTime(0L);
            } catch (Exception e) {
            }
        }
    }

    public static final void initTitleText() {
        Painter.mainWindow = Painter.createWindow(10, 16, 220, 288, 1, Painter.defaultStyle, 3);
    }

    public static final void updateIdleScreen() {
        if (Input.isPressed(8192)) {
            setScene(lastSceneId);
        }

    }

    /**
     * Returns the first index whose score is strictly lower, or -1 if there is none. For the table
     * 500, 300, 200, 0, 0, 0, a score of 300 ranks 2 and a score of 0 gives -1.
     */
    public static final int findScoreRank(int score) {
        int rank = -1;

        for (int i = 0; i < 6; ++i) {
            if (score > saveScores[i]) {
                rank = i;
                break;
            }
        }

        return rank;
    }

    /**
     * Shifts the lower entries down one place, dropping the sixth, then stores the new entry and
     * saves. The caller must check findScoreRank first, since a rank of -1 would index out of
     * range.
     */
    public static final void insertHighScore(int score, String name) {
        int rank = findScoreRank(score);

        for (int i = 5; i > rank; --i) {
            saveScores[i] = saveScores[i - 1];
            saveNames[i] = saveNames[i - 1];
        }

        saveScores[rank] = score;
        saveNames[rank] = name;
        RecordStore.save("CS_GAME", 1);
    }

    /**
     * Lists all six entries below a gray divider, spaced lineHeight + 8 apart: rank and name on
     * the left at x 30, and the score right-aligned at x 210.
     */
    public static final void paintHighScores(Graphics g) {
        fillScreen(g, 0);
        Painter.paintWindows(g);

        int centerX = Config.centerX;
        int top = Painter.windowRects[Painter.mainWindow][2] + 10;
        g.setColor(8421504);
        g.drawLine(centerX / 2, top + 20, centerX / 2 + centerX, top + 20);
        DrawUtil.drawOutlinedText(g, "\u0110I\u00ca\u0309M CAO", centerX, top, Graphics.TOP | Graphics.HCENTER, 16776960, -1);
        for (int i = 0; i < saveScores.length; i++) {
            int rowY = top + 30 + i * (Config.lineHeight + 8);
            DrawUtil.drawOutlinedText(g, new StringBuffer().append(i + 1).append(". ").append(saveNames[i]).toString(), 30, rowY, Graphics.TOP | Graphics.LEFT, 16777215, -1);
            DrawUtil.drawOutlinedText(g, String.valueOf(saveScores[i]), 210, rowY, Graphics.TOP | Graphics.RIGHT, 16777215, -1);
        }
        Painter.paintSoftKeys(g);
        g.setColor(16777215);
        DrawUtil.drawOutlinedText(g, Config.softKeyLabels[1], 225, 295, 40, 8421504, 16777215);
    }

    /**
     * Scene 26 setup: the name field appears only when the current score would enter the table.
     */
    public static final void initNameEntry() {
        Painter.mainWindow = Painter.createWindow(10, 80, 220, 160, 1, Painter.defaultStyle, 3);
        nameEntry.setup(20, 150, 100, 30, 16711680, 0, 16777215);
        qualifiesHighScore = false;
        if (findScoreRank(player.score) != -1) {
            qualifiesHighScore = true;
        }

    }

    /**
     * Without a qualifying score, either key goes to the main menu. With one, 4096 stores the
     * score under the typed name, or a default name when empty, and shows the high-score list.
     * 8192 moves name editing from state 1 back to state 0, and in state 0 with an empty name it
     * goes to the menu.
     */
    public static final void updateNameEntry() {
        if (!qualifiesHighScore) {
            if (Input.isPressed(4096)) {
                setScene(2);
            }

            if (Input.isPressed(8192)) {
                setScene(2);
            }

        } else {
            if (Input.isPressed(4096)) {
                if (nameEntry.name.length() == 0) {
                    nameEntry.name = "v\u00f4 danh";
                }

                insertHighScore(player.score, nameEntry.name);
                setScene(25);
            }

            if (Input.isPressed(8192)) {
                if (nameEntry.state == 0) {
                    if (nameEntry.name == null || nameEntry.name.length() <= 0) {
                        setScene(2);
                    }
                } else if (nameEntry.state == 1) {
                    nameEntry.state = 0;
                }
            }

            nameEntry.update();
        }
    }

    public static final void paintScoreEntry(Graphics g) {
        fillScreen(g, 0);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, 20);
        }

        Painter.paintWindows(g);
        Painter.paintSoftKeys(g);
        DrawUtil.drawOutlinedText(g, new StringBuffer().append("\u0110i\u1ec3m s\u1ed1 hi\u1ec7n t\u1ea1i\uff1a").append(player.score).toString(), 5, 5, Graphics.TOP | Graphics.LEFT, 16777215, -1);
        DrawUtil.drawOutlinedText(g, "\u0110\u00f4\u0300ng y\u0301", 5, 320, 36, 16777215, -1);
        if (qualifiesHighScore) {
            nameEntry.draw(g);
        }

    }

    /**
     * After each split the index jumps past the separator and the following character, so the
     * characters at lineStart and lineStart + 1 are never treated as separators, and each line
     * keeps any leading space. creditY then starts at the bottom edge, 320.
     */
    private static void initCredits() {
        creditCount = 0;
        creditY = 240;
        int lineStart = 0;

        // Lines are separated by '|'.
        for (int i = 1; i < creditsText.length(); ++i) {
            if (creditsText.charAt(i) == '|') {
                creditLines[creditCount] = new String(creditsText.substring(lineStart, i));
                i = (lineStart = i + 1) + 1;
                ++creditCount;
            }
        }

        creditY = 320;
    }

    /**
     * Lines are 25 pixels apart and rise 4 pixels per frame, or 8 while 20480 is held; the bands
     * are filled over the text after it is drawn. With 12 lines the credits end once creditY drops
     * below -192, which takes 129 frames at normal speed, and name entry follows.
     */
    private static void paintCredits(Graphics g) {
        fillScreen(g, 0);

        for (int i = 0; i < creditCount; ++i) {
            g.setColor(16777215);
            g.setFont(Config.font);
            g.drawString(creditLines[i], Config.centerX, creditY + i * 25, 17);
        }

        DrawUtil.fillQuad(g, 0, 0, 240, 40, -16777216);
        DrawUtil.fillQuad(g, 0, 40, 240, 40, -1610612736);
        DrawUtil.fillQuad(g, 0, 80, 240, 40, Integer.MIN_VALUE);
        DrawUtil.fillQuad(g, 0, 120, 240, 80, 0);
        DrawUtil.fillQuad(g, 0, 200, 240, 40, Integer.MIN_VALUE);
        DrawUtil.fillQuad(g, 0, 240, 240, 40, -1610612736);
        DrawUtil.fillQuad(g, 0, 280, 240, 40, -16777216);
        if (Input.isHeld(20480)) {
            creditY -= 8;
        } else {
            creditY -= 4;
        }

        if (creditY < -16 * creditCount) {
            setScene(26);
            System.out.println("Cu\u1ed1i");
        }

    }

    /**
     * Scene 27 setup: the intro starts at phase 2. The scroll area and transition are set only
     * when a background image is loaded.
     */
    private static void showIntroScreen() {
        introPhase = 2;
        if (backgroundImage != null) {
            Painter.setScrollArea(0, 0, 240, backgroundImage.getHeight(), 16, false);
            Painter.startTransition((byte) 0);
        }

    }

    /**
     * Scene 27 exit also clears the typewriter, so the next text starts from its first page.
     */
    private static void releaseIntroScreen() {
        introAdvance = false;
        introPhase = 2;
        backgroundImage = null;
        clearTypewriter();
    }

    private static void updateIntroTick() {
        updateIntroPhase();
    }

    private static void paintIntro(Graphics g) {
        fillScreen(g, 0);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, 20);
        }

        if (introPhase == 2) {
            paintTypewriterText(g, "Ch\u1ed1ng kh\u1ee7ng b\u1ed1 \u0111\u1ed9i h\u00ecnh si\u00eau sau nh\u1eefng k\u1ebb kh\u1ee7ng b\u1ed1 qu\u1ed1c t\u1ebf cu\u1ed1i c\u00f9ng \u0111\u00e3 th\u00e0nh c\u00f4ng trong vi\u1ec7c ng\u0103n ch\u1eb7n c\u00e1c \u00e2m m\u01b0u , to\u00e0n b\u1ed9 th\u1ebf gi\u1edbi th\u00f4ng qua m\u1ed9t th\u1eddi k\u1ef3 h\u00f2a b\u00ecnh, nh\u01b0ng sau \u0111\u00f3 l\u00e0 \u0111\u00eam tr\u01b0\u1edbc c\u1ee7a c\u01a1n b\u00e3o l\u00e0 m\u1ed9t y\u00ean t\u0129nh ng\u1eafn g\u1ecdn\u3002Nh\u1eefng k\u1ebb kh\u1ee7ng b\u1ed1 s\u1ebd kh\u00f4ng ph\u00e1t tri\u1ec3n v\u0169 kh\u00ed h\u1ea1t nh\u00e2n trong c\u00e1i nh\u00ecn \u00e1c cu\u1ed1i c\u00f9ng \u0111\u1ec3 v\u0169 kh\u00ed th\u00f4ng th\u01b0\u1eddng , nguy\u00ean nh\u00e2n th\u1ef1c s\u1ef1 c\u1ee7a nh\u1eefng ng\u01b0\u1eddi nguy hi\u1ec3m l\u1edbn nh\u1ea5t th\u1ebf gi\u1edbi kh\u00f4ng ph\u1ea3i l\u00e0 bom h\u1ea1t nh\u00e2n, nh\u01b0ngAK47\u3002", new int[]{0, 0, 0, 235, 0}, 0);
        } else {
            paintTypewriterText(g, "Mike s\u1ebd m\u1ed9t l\u1ea7n n\u1eefa b\u1eaft tay v\u00e0o \u0111\u1ed9i tuy\u1ec3n \u0111i ch\u1ed1ng kh\u1ee7ng b\u1ed1 \u0111\u1ec3 ho\u00e0n th\u00e0nh m\u1ed9t nhi\u1ec7m v\u1ee5 kh\u00f4ng th\u1ec3\u3002", new int[]{0, 0, 0, 235, 0}, 0);
        }

        Painter.paintSoftKeys(g);
    }

    public static final void clearTypewriter() {
        typewriterPage = 0;
        typewriterLine = 0;
        typewriterPages = 0;
        typewriterLineCount = 0;
        endingCharIndex = 0;
        dialogLines = null;
    }

    /**
     * Phase 2 moves to phase 1 when its text finishes, and phase 1 finishing starts a new game on
     * level 0. Entering the loading scene runs releaseIntroScreen, which clears introAdvance.
     */
    public static final void updateIntroPhase() {
        if (introPhase == 2 && introAdvance) {
            introAdvance = false;
            clearTypewriter();
            --introPhase;
        }

        if (introPhase == 1 && introAdvance) {
            clearCaches();
            gameMode = 0;
            enterLevel(0);
        }

    }

    /**
     * Wraps the text to the rect width on every frame and shows pages of eight lines: earlier
     * lines of the page in full, and the current line up to endingCharIndex, which grows by one
     * character per frame. 16384 during a line shows the whole page. At a finished page it turns
     * the page, and after the last page it sets introAdvance and returns true. With 19 wrapped
     * lines there are 3 pages, and the last page holds 3 lines.
     */
    public static final boolean paintTypewriterText(Graphics g, String text, int[] rect, int unused) {
        if (text == null) {
            System.out.println("m_showString is null");
            return false;
        } else {
            int x = rect[1] + 4;
            int y = rect[2] + 4;
            int width = rect[3];
            dialogLines = DrawUtil.wrapText(text, Config.font, width);
            typewriterLineCount = dialogLines.length;
            typewriterPages = typewriterLineCount % 8 == 0 ? typewriterLineCount / 8 : typewriterLineCount / 8 + 1;
            DrawUtil.drawOutlinedText(g, dialogLines[typewriterLine + typewriterPage * 8].substring(0, endingCharIndex), x, y + typewriterLine * Config.lineHeight, 20, 16777215, 8421504);
            if (typewriterLine > 0) {
                for (int i = 0; i < typewriterLine; ++i) {
                    DrawUtil.drawOutlinedText(g, dialogLines[i + typewriterPage * 8], x, y + i * Config.lineHeight, 20, 16777215, 8421504);
                }
            }

            int lineLength = dialogLines[typewriterLine + typewriterPage * 8].length();
            // A full page holds 8 lines and the last page holds the remainder; a line count
            // divisible by 8 gives full pages throughout.
            int linesOnPage = typewriterLineCount >= (typewriterPage + 1) * 8 ? 8 : typewriterLineCount % 8;
            if (endingCharIndex != lineLength && Input.isPressed(16384)) {
                typewriterLine = linesOnPage - 1;
                endingCharIndex = dialogLines[typewriterLine + typewriterPage * 8].length();
                Input.reset();
                return false;
            }

            if (endingCharIndex <= lineLength) {
                ++endingCharIndex;
            }

            if (endingCharIndex > lineLength) {
                ++typewriterLine;
                if (typewriterLine < linesOnPage) {
                    endingCharIndex = 0;
                }

                if (typewriterLine == linesOnPage && typewriterPage < typewriterPages) {
                    typewriterLine = linesOnPage - 1;
                    endingCharIndex = lineLength;
                    if (Input.isPressed(16384)) {
                        typewriterLine = 0;
                        ++typewriterPage;
                        endingCharIndex = 0;
                        if (typewriterPage == typewriterPages) {
                            typewriterPage = typewriterPages - 1;
                            typewriterLine = linesOnPage - 1;
                            endingCharIndex = lineLength;
                            introAdvance = true;
                            return true;
                        }
                    }
                    return false;
                }
            }

            return false;
        }
    }

    /**
     * True when any bit of flag is set in ActorTables.featureFlags.
     */
    public static final boolean hasFlag(byte flag) {
        if ((ActorTables.featureFlags & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Binds the tracker and attaches its units. An already bound focusedActorIndex is loaded
     * first. Otherwise the first class 200 actor found scanning from the end supplies the index
     * from record entry 15. After that, every class 52 or 201 actor, which spawnActor builds as a
     * Unit, is activated if needed and added by slot when its extraA matches the tracker's
     * actorID.
     */
    public static final void bindArena() {
        int bound = 0;
        if (focusedActorIndex != -1) {
            bound = 1;
            arena.setIndex(focusedActorIndex);
            arena.animationID = -1;
            arena.variant = arena.getAttribute(5);
            arena.load();
        }

        for (int actorId = ActorTables.actorCount - 1; actorId >= 0; --actorId) {
            short type = ActorTables.actorData[0 + ActorTables.actorOffsets[actorId]];

            short classId;
            if ((classId = ActorTables.classIds[type]) == 200 && bound == 0) {
                focusedActorIndex = ActorTables.actorData[15 + ActorTables.actorOffsets[actorId]];
                arena.setIndex(focusedActorIndex);
                arena.animationID = -1;
                arena.variant = arena.getAttribute(5);
                arena.load();
                // Restart the scan so earlier actors can attach to the tracker.
                actorId = ActorTables.actorCount;
                bound = 1;
            } else if ((classId == 52 || classId == 201) && bound != 0) {
                // freeHead is read before getActor because activateActor takes exactly that slot,
                // so slot is correct in both branches.
                int slot = freeHead;

                Unit actor;
                if (actorSlotIndex[actorId] >= 0) {
                    slot = actorSlotIndex[actorId];
                    actor = (Unit) actors[slot];
                } else {
                    actor = (Unit) getActor(actorId);
                }

                if (actor.extraA == arena.actorID) {
                    arena.addTriggered(slot);
                }
            }
        }

    }

    /**
     * Read by the loading thread; advanceStage is what writes it.
     */
    public static final int getLoadProgress() {
        return loadStep;
    }

    public static final int tickLoading() {
        return advanceStage();
    }
}
