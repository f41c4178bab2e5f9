/*
 * Runs a game in which key presses are matched against target times on looping M3G animation
 * tracks across seven levels. The constructor starts run() on a background thread, which reads
 * packed images, sounds and scene bytes from the resources "/0" and "/1" and then sets loaded.
 * Meanwhile each paint updates the four timer slots and dispatches on the integer state: loading,
 * intro, step mode, combo mode, timed mode, completion, level select or menu. Transitions go
 * through changeState, which restarts timer slots 0 to 2 and sets up the new state. Key callbacks
 * only record lastKey, keyHandled, keyUp and fireHeld for the next paint to read, and progress is
 * kept in the record store "parameters".
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas: loads resources, runs the state machine and
 * renders the seven 3D levels.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /* ── state machine ──────────────────────────────────────────── */
    private int state = 2;   // 1 init, 2 loading screen, 3 error, 4 intro camera,
    // 5 gameplay, 6 combo mode, 7 timed mode, 8 completion, 9 level select, 10 menu

    private int screenWidth = 176;
    /**
     * Set from getHeight() in states 1 and 2 and in loadScene; until then it stays 0, so nothing
     * divides by it before a scene loads.
     */
    private int screenHeight;

    /* ── per-level camera scopes and track timing ───────────────── */
    private static final int[] cameraScopes  = {2, 4, 8, 16, 32, 64, 4};
    /**
     * Loop length of each level's animation in ms; trackPosition is slot-0 elapsed time modulo
     * this value.
     */
    private static final int[] trackLengths  = {1333, 1000, 1333, 1333, 1333, 1333, 2000};
    /**
     * Hold-trigger time per level in ms; only levels 2 to 5 have one, and -1 disables the rewind
     * loop used by hold steps.
     */
    private static final int[] triggerTimes  = {-1, -1, 500, 900, 550, 850, -1};

    /* ── completion windows ──────────────────────────────────────── */
    private static final int[][] completionWindows = {
        {4667, 1333},
        {6667, 1667},
        {4333, 1333},
        {5000, 1333},
        {4667, 1333},
        {5333, 1333},
        {5667, 1333},
    };

    /* ── idle animation windows ──────────────────────────────────── */
    private static final int[][][] idleWindows = {
        {{1333, 1667}, {3000, 1667}},
        {{3333, 1667}, {5000, 1667}},
        {{1333, 1667}, {3000, 1333}},
        {{1667, 1667}, {3333, 1667}},
        {{1333, 1667}, {3000, 1667}},
        {{1667, 2000}, {3667, 1667}},
        {{2000, 1333}, {3333, 2333}},
    };

    /* ── timed-mode sequences  {action, points, targetTime} ──────── */
    private static final int[][][][] timedSequences = {
        /* level 0 */
        {{{8, 10, 660}}},
        /* level 1 */
        {{{5, 10, 231}, {2, 10, 726}}},
        /* level 2 */
        {{{1, 17, 693}, {6, 17, 0}}, {{1000, 50, 726}}, {{5, 50, -1}, {2, 50, -1}}},
        /* level 3 */
        {{{1, 16, 363}}, {{1000, 25, 726}}, {{5, 50, -1}, {2, 50, -1}}},
        /* level 4 */
        {{{5, 5, 0}, {2, 5, 700}}, {{1000, 13, 726}}},
        /* level 5 */
        {{{6, 3, 330}, {1, 3, 1000}}, {{1000, 7, 700}}, {{5, 50, -1}, {2, 50, -1}}},
        /* level 6 */
        {{{5, 0, 231}, {2, 0, 726}}},
    };

    /**
     * Rows per level, then lanes, then steps of {action, points, targetTime}. Action is a Canvas
     * game action (1 up, 2 left, 5 right, 6 down, 8 fire) or 1000 for a step scored by holding
     * fire. This table drives step mode; timedSequences has the same shape and drives combo and
     * timed mode.
     */
    private static final int[][][][] stepSequences = {
        /* level 0 */
        {{{8, 20, 660}}},
        /* level 1 */
        {{{5, 10, 231}, {2, 10, 726}}},
        /* level 2 */
        {{{1, 51, 693}, {6, 51, 0}},
         {{1000, 100, 726}},
         {{5, 50, -1}, {2, 50, -1}}},
        /* level 3 */
        {{{1, 100, 363}}, {{1000, 100, 726}}, {{5, 50, -1}, {2, 50, -1}}},
        /* level 4 */
        {{{5, 50, 0}, {2, 50, 700}}, {{1000, 100, 726}}},
        /* level 5 */
        {{{6, 51, 330}, {1, 51, 1000}}, {{1000, 100, 700}}, {{5, 50, -1}, {2, 50, -1}}},
        /* level 6 */
        {{{5, 25, 231}, {2, 25, 726}}},
    };

    /* ── action weight per lane  [lane] = multiplier% ───────────── */
    private static final int[][] laneWeights = {
        {100, 0, 0},
        {100, 0, 0},
        {50, 40, 10},
        {50, 40, 10},
        {60, 40, 0},
        {50, 40, 10},
        {0, 0, 0},
    };

    /* ── beat marker clip rects on HUD icon ─────────────────────── */
    private static final int[][] clipRects = {
        {0, 9, 12, 9},
        {11, 0, 11, 9},
        {21, 9, 12, 9},
        {11, 18, 11, 13},
        {12, 9, 9, 9},
    };

    /* ── splash screen loading bar progress steps ───────────────── */
    private static final int[] progressSteps = {104, 89, 72, 51, 27, 0};

    /* ── menu item sequence ─────────────────────────────────────── */
    private static final int[] menuItemIds = {0, 1, 2, 3, 5};

    /* ── input / timer state ────────────────────────────────────── */
    private int     lastKey;
    /**
     * True once a key is released; paint clears lastKey only while this is true, so a held key
     * stays visible in lastKey frame after frame.
     */
    private boolean keyUp = true;
    /**
     * Cleared by keyPressed and set at the end of every paint, so checks written as "!keyHandled"
     * act only on the first frame after a press.
     */
    private boolean keyHandled;
    /**
     * Set by a press of fire or key code -6 and cleared by any key release.
     */
    private boolean fireHeld;

    /* ── track / HUD display ────────────────────────────────────── */
    private int     trackPosition;
    /**
     * Rotation in degrees about Y applied to worldGroup; loadScene reapplies it so the turn
     * survives a scene reload.
     */
    private float   cameraYaw;
    /**
     * Number of frames the HUD beat marker is still drawn; drawGameplay counts it down once per
     * frame.
     */
    private int     flashFrames;
    /**
     * The action whose HUD marker is flashed, or -1 when step mode has nothing to show this frame.
     */
    private int     lastEventType;
    /**
     * When true, drawScene draws a red "*" while the current timed step is within its scoring
     * window.
     */
    private boolean showHints = false;

    /* ── game flags ──────────────────────────────────────────────── */
    private boolean loaded;
    /**
     * Cleared at the start of each paint; level select sets it on navigation so that one frame
     * skips the background and 3D render.
     */
    private boolean skipRender;
    /**
     * While true, no lane can score; it is cleared when the track wraps to a new loop.
     */
    private boolean laneBlocked;
    /**
     * Highlights the selected icon in the level strip and makes drawScene tile the dark overlay
     * over the 3D view.
     */
    private boolean selectHighlight;

    /* ── menu ───────────────────────────────────────────────────── */
    private int menuCursor;

    /* ── collections ───────────────────────────────────────────── */
    private int     laneIndex;
    /**
     * Progress toward clearing the level, 0 to 100. Step mode adds to it directly, while combo and
     * timed modes recompute it from laneValues.
     */
    private int     health;
    /**
     * Milliseconds gathered in combo mode since the last decay of laneValues; reset after each
     * decay above 500.
     */
    private int     decayTimer;
    /**
     * Reused by several states: a wait in ms or a negated window index for updateIdleAnimation,
     * and the interval between sound cues on level 6 in timed mode.
     */
    private int     idleTimer;
    private int     currentLevel;
    private int     selectedIndex;
    /**
     * Number of extra loops timed mode will run without input before it falls back to combo mode;
     * any fresh press or score sets it to 1.
     */
    private int     loopInput;
    /**
     * Count of levels shown in the strip and reachable in level select; completing the highest
     * unlocked level raises it, up to 7.
     */
    private int     unlockedLevels;
    /**
     * Volume passed to every SoundManager.play call and stored with the settings.
     */
    private int     soundVolume = 50;
    /**
     * Fire presses counted against a 1001 step in timed mode; reset on entering timed mode.
     */
    private int     comboCount;
    /**
     * Milliseconds accumulated by hold steps. Step mode adds one frame delta per trigger rewind,
     * and timed mode adds it only while fire is held.
     */
    private int     holdTime;
    /**
     * Index into the loading-screen durations in drawLoading, chosen from the platform property in
     * loadResources.
     */
    private int     deviceModel  = 0;
    /**
     * Background kind currently decoded; -1 makes the first loadBackground call decode one.
     */
    private int     loadedKind   = -1;

    /* ── timing registry (4 slots) ─────────────────────────────── */
    private long[]  startTimes = new long[4];
    private long[]  lastTimes  = new long[4];
    private long[]  prevTimes  = new long[4];
    private int[]   frameCounts  = new int[4];
    private int[]   elapsedTimes = new int[4];
    private int[]   frameDeltas  = new int[4];

    /* ── image assets ───────────────────────────────────────────── */
    private Image   splashImage;
    private Image   loadingBar;
    private Image[] levelImages;
    /**
     * Frame index last decoded for each level icon, so an icon image is rebuilt only when its
     * frame changes.
     */
    private int[]   iconStates;
    /**
     * Encoded icon images indexed [level][frame], with four frames per level read in
     * loadResources.
     */
    private byte[][][] iconData;

    /* ── menu assets ─────────────────────────────────────────────── */
    private int[]   menuIds;
    private Image[] menuImages;
    private int[]   menuStates;
    /**
     * Encoded menu item images indexed [item id][frame], with six ids and four frames each.
     */
    private byte[][][] menuData;
    private Image   titleImage;

    /* ── HUD / gameplay assets ──────────────────────────────────── */
    private Image   hudIcon;
    private Image   hudFrame;
    private Image   healthFill;
    private Image   healthFrame;
    private Image   backgroundImage;
    private Image   overlayImage;
    private Image   helpImage;
    private Image   menuFrame;
    private Image   menuFrameAlt;

    /* ── 3D scene objects ─────────────────────────────────────────── */
    private Graphics3D renderer3d;
    private World      world;
    private Camera     camera;
    private Group      cameraGroup;
    private Group      worldGroup;
    private Image      textureA;
    private Image      textureB;
    private Image      textureC;

    /* ── data arrays ─────────────────────────────────────────────── */
    private byte[][]   sceneData;     // raw M3G bytes per level
    private byte[][]   backgroundData;
    /**
     * Per-lane score in combo and timed modes, clamped to 0..100 and combined into health through
     * laneWeights.
     */
    private int[]      laneValues = new int[3];
    /**
     * Current step index within each lane of the active sequence table.
     */
    private int[]      sequenceCursor = new int[3];
    /**
     * Per-level clear flag: 0 not cleared, 1 cleared, and -1 while a cleared level is replayed in
     * step mode; saveSettings stores -1 as 1.
     */
    private int[]      levelStatus;

    /**
     * Text drawn by state 3 and set by loadScene when a scene cannot be loaded.
     */
    private String message;
    private Random random;

    /**
     * Table of CRC-32 remainders for every byte value, filled once by the constructor.
     */
    public static long[]  crcTable = new long[256];

    /**
     * The state field starts at 2, so paint shows the loading screen while the thread started here
     * fills the resources.
     */
    public GameCanvas() {
        loaded = false;
        initCrcTable();
        setFullScreenMode(true);
        new Thread(this).start();
        resetTimer(0);
    }

    /** Release all 3D world wrapper objects before loading replacements. */
    public void releaseScene() {
        world = null;
        camera = null;
        worldGroup = null;
        cameraGroup = null;
        backgroundImage = null;
        System.gc();
        Thread.yield();
    }

    /** Show an error string on screen. */
    public void showMessage(String msg) {
        message = msg;
        state = 3;
    }

    /**
     * Restarts one timer slot with its elapsed time at 0.
     */
    private void resetTimer(int slot) {
        resetTimer(slot, 0);
    }

    /**
     * A negative slot resets all four slots. The offset backdates the start so elapsed time
     * resumes at that value, and because prevTimes is backdated too, the next frame's delta
     * includes the offset: after resetTimer(0, 500) and a 40 ms frame, elapsed and delta both read
     * 540.
     */
    private void resetTimer(int slot, int offset) {
        long now = System.currentTimeMillis() - offset;
        if (slot < 0) {
            for (int i = 4; i > 0; i--) {
                prevTimes[i-1] = lastTimes[i-1] = startTimes[i-1] = now;
                elapsedTimes[i-1] = offset;
                frameDeltas[i-1] = 0;
                frameCounts[i-1] = 0;
            }
            return;
        }
        prevTimes[slot] = lastTimes[slot] = startTimes[slot] = now;
        elapsedTimes[slot] = offset;
        frameDeltas[slot] = 0;
        frameCounts[slot] = 0;
    }

    /**
     * Called once at the top of each paint, so every handler in a frame sees the same elapsed time
     * and frame delta. frameCounts counts frames since the slot was reset.
     */
    private void updateTimers() {
        long now = System.currentTimeMillis();
        int i = 4;
        do {
            frameCounts[--i]++;
            prevTimes[i] = lastTimes[i];
            lastTimes[i] = now;
            elapsedTimes[i] = (int)(lastTimes[i] - startTimes[i]);
            frameDeltas[i] = (int)(lastTimes[i] - prevTimes[i]);
        } while (i > 0);
    }

    /**
     * CRC-32 lookup table.
     */
    private static void initCrcTable() {
        for (int n = 0; n < 256; n++) {
            long c = n;
            int  j = 0;
            while (j < 8) {
                // Each of the eight rounds shifts right by one and XORs the reflected polynomial
                // 0xEDB88320 when the bit shifted out was 1.
                c = ((c & 1) != 0) ? 0xedb88320L ^ (c >> 1) : c >> 1;
                j++;
            }
            crcTable[n] = c;
        }
    }

    /* ── main paint / state dispatch ─────────────────────────────── */
    public void paint(Graphics g) {
        // Reset every frame, so only the frame in which level select handled a move skips the 3D
        // render.
        skipRender = false;
        // Elapsed times and frame deltas are taken once here, before any state handler reads them.
        updateTimers();
        try {
            switch (state) {
                case 1: {
                    screenWidth  = getWidth();
                    screenHeight = getHeight();
                    changeState(2);
                    break;
                }
                case 2: {
                    screenWidth  = getWidth();
                    screenHeight = getHeight();
                    drawLoading(g);
                    break;
                }
                case 3: {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0x000000);
                    g.drawString(message, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 4: {
                    // A nonzero stage becomes -1, which makes loadLevelScene rebuild scene 0 once;
                    // that call sets the stage to 0, so later intro frames leave it alone.
                    if (App.loadStage != 0) App.loadStage = -1;
                    drawIntroCamera(g);
                    break;
                }
                case 5:  drawGameplay(g);   break;
                case 6:  drawComboMode(g);  break;
                case 7:  drawTimedMode(g);  break;
                case 8:  drawCompletion(g); break;
                case 9:  drawLevelSelect(g); break;
                case 10: drawMenu(g);        break;
            }
            App.wake();
            // Marks the current press as consumed; lastKey is cleared only after a release, so a
            // held key still reaches handlers that test lastKey without keyHandled.
            keyHandled = true;
            if (keyUp) lastKey = 0;
        }
        catch (Exception e) {
            e.printStackTrace();
            showMessage(e.getMessage());
            App.exit();
        }
    }

    /* ── splash / loading screen ─────────────────────────────────── */
    private void drawLoading(Graphics g) throws Exception {
        // Time in ms for the loading bar to fill, chosen by deviceModel.
        int[] duration = {4300, 5600, 5400};

        // Blocks the paint thread until the loading thread has decoded both splash images.
        while (splashImage == null || loadingBar == null) {
            Thread.sleep(100);
        }

        g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // The bar is split into six stages over the duration. For example, with 4300 ms and 1000
        // ms elapsed, 1000*6/4300 - 1 = 0, which reveals all but the top 104 pixels; before the
        // first sixth the result is -1 and nothing is drawn.
        int step = (elapsedTimes[0] * progressSteps.length) / duration[deviceModel] - 1;
        if (step > progressSteps.length - 1) {
            step = progressSteps.length - 1;
        }

        if (step >= 0) {
            // The clip starts progressSteps[step] pixels below the bar's top, so the bar fills
            // from the bottom up and is whole at the last step, where the offset is 0.
            g.setClip(32, 36 + progressSteps[step], loadingBar.getWidth(),
                      loadingBar.getHeight() - progressSteps[step]);
            g.drawImage(loadingBar, 32, 36, Graphics.TOP | Graphics.LEFT);
        }

        // Once loading is done, a saved level (currentLevel 0 or more from loadSettings) loads its
        // scene and opens level select on it; with no saved level the intro plays.
        if (loaded) {
            splashImage = null;
            loadingBar  = null;
            if (currentLevel >= 0) {
                loadLevelScene();
                camera.setScope(cameraScopes[currentLevel]);
                sequenceCursor[0] = 0;
                sequenceCursor[1] = 0;
                sequenceCursor[2] = 0;
                laneIndex    = 0;
                holdTime     = 0;
                health       = 0;
                selectedIndex = currentLevel;
                changeState(9);
            } else {
                changeState(4);
            }
        }
    }

    /* ── state transition handler ────────────────────────────────── */
    private void changeState(int newState) {
        // Leaving step mode turns a replay marker of -1 back into 1 and clears the lane state.
        switch (state) {
            case 5: {   // reset gameplay state
                if (levelStatus[currentLevel] < 0) levelStatus[currentLevel] = 1;
                laneIndex = 0;
                laneValues[0] = 0;
                laneValues[1] = 0;
                laneValues[2] = 0;
                break;
            }
        }

        // Slots 0 to 2 restart on every transition, so each state measures its own time from
        // entry.
        resetTimer(2);
        resetTimer(0);
        resetTimer(1);

        switch (newState) {
            case 2: {   // restart thread
                // State 2 starts another loading thread that runs loadResources again.
                new Thread(this).start();
                break;
            }
            case 3: {
                App.exit();
                break;
            }
            case 4: {   // load intro scene
                // Builds the intro scene; callers set currentLevel to -1 first, so loadScene
                // applies the intro texture set.
                loadScene(0);
                health = 0;
                camera.setScope(1);
                break;
            }
            case 5: {   // start level
                laneIndex = 0;
                camera.setScope(cameraScopes[currentLevel]);
                sequenceCursor[0] = 0;
                sequenceCursor[1] = 0;
                sequenceCursor[2] = 0;
                laneValues[0] = 0;
                laneValues[1] = 0;
                laneValues[2] = 0;
                health     = 0;
                holdTime   = 0;
                laneBlocked = false;
                break;
            }
            case 6: {   // combo mode entry
                decayTimer = 0;
                idleTimer = 5000;
                break;
            }
            case 7: {   // timed mode
                // Used here as the first interval for the level 6 sound cue in timed mode: 4000 or
                // 5000 ms.
                idleTimer  = 1000 * (Math.abs(random.nextInt()) % 2 + 4);
                laneIndex  = 0;
                comboCount = 0;
                laneBlocked = false;
                sequenceCursor[1] = 0;
                sequenceCursor[0] = 0;
                loopInput  = 0;
                break;
            }
            case 8: {   // complete
                // Only finishing the highest unlocked level unlocks the next one, and the count
                // stops at the number of levels.
                if (unlockedLevels < levelImages.length) {
                    if (unlockedLevels == currentLevel + 1) unlockedLevels++;
                }
                break;
            }
            case 9: {   // level select
                selectHighlight = true;
                idleTimer = 5000;
                break;
            }
            case 10: {  // menu
                menuCursor    = 0;
                selectHighlight = false;
                break;
            }
        }
        state = newState;
    }

    /* ── menu ────────────────────────────────────────────────────── */
    private void drawMenu(Graphics g) {
        // The menu shows only the level strip, the title and the item row, with no 3D render.
        trackPosition = 0;
        drawLevelStrip(g);
        g.drawImage(titleImage, screenWidth / 2, screenHeight / 2,
                    Graphics.HCENTER | Graphics.VCENTER);

        for (int i = 0; i < menuIds.length; i++) {
            int frame = 0;
            // Frame 3 highlights the item under the cursor, frame 2 shows it while fire is held,
            // and frame 0 is the resting look.
            if (menuCursor == i) frame = fireHeld ? 2 : 3;
            // The sound item shows id 3 while sound is on and id 4 while it is off; nulling the
            // image forces a new decode below.
            if (menuIds[i] == 4 && SoundManager.soundEnabled)  { menuIds[i] = 3; menuImages[i] = null; }
            if (menuIds[i] == 3 && !SoundManager.soundEnabled) { menuIds[i] = 4; menuImages[i] = null; }
            // Items are decoded from bytes only when their frame or id changes, not on every
            // frame.
            if (frame != menuStates[i] || menuImages[i] == null) {
                menuStates[i] = frame;
                menuImages[i] = null;
                menuImages[i] = Image.createImage(
                    menuData[menuIds[i]][menuStates[i]], 0,
                    menuData[menuIds[i]][menuStates[i]].length);
            }
        }

        for (int i = 0; i < menuIds.length; i++) {
            // Items are spaced 29 px apart around the screen centre; with five items on a 176 px
            // screen, x is 30, 59, 88, 117 and 146.
            int x = (screenWidth - (menuIds.length - 1) * 29) / 2 + i * 29;
            g.drawImage(menuImages[i], x, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Each branch requires !keyHandled, so one press moves or selects once, however long it is
        // held.
        if (lastKey != 0) {
            if (getGameAction(lastKey) == LEFT && !keyHandled) {
                if (menuCursor > 0) menuCursor--;
                else menuCursor = menuIds.length - 1;
                return;
            }
            if (getGameAction(lastKey) == RIGHT && !keyHandled) {
                if (menuCursor < menuIds.length - 1) menuCursor++;
                else menuCursor = 0;
                return;
            }
            // Key code -6 is handled the same as fire, here and in the other states.
            if ((getGameAction(lastKey) == FIRE || lastKey == -6) && !keyHandled) {
                switch (menuIds[menuCursor]) {
                    case 0: {   // level select
                        changeState(9);
                        break;
                    }
                    // Resets progress in memory only; nothing is saved until saveSettings is
                    // called.
                    case 1: {   // new game: reset progress
                        cameraYaw = 0.0f;
                        worldGroup.setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
                        selectHighlight = false;
                        currentLevel    = -1;
                        unlockedLevels  = 1;
                        selectedIndex   = 0;
                        for (int i = 7; i-- > 0; ) levelStatus[i] = 0;
                        changeState(4);
                        break;
                    }
                    case 2: {
                        App.urlEnabled = true;
                        App.exit();
                        break;
                    }
                    case 3:
                    case 4: {   // toggle sound
                        SoundManager.soundEnabled = !SoundManager.soundEnabled;
                        break;
                    }
                    case 5: {
                        App.exit();
                        break;
                    }
                }
                return;
            }
            // The first press of key -7 moves the cursor to the item with id 5, and a second press
            // there exits.
            if (lastKey == -7 && !keyHandled) {  // right soft key
                if (menuIds[menuCursor] != 5) {
                    for (int i = 0; i < menuIds.length; i++) {
                        if (menuIds[i] == 5) { menuCursor = i; return; }
                    }
                } else {
                    App.exit();
                }
            }
        }
    }

    /* ── level select screen ─────────────────────────────────────── */
    private void drawLevelSelect(Graphics g) {
        // Key -7 leaves level select for the menu before any drawing.
        if (lastKey == -7 && !keyHandled)   { changeState(10); return; }
        updateIdleAnimation();
        drawScene(g);

        if (lastKey != 0) {
            if (getGameAction(lastKey) == UP && !keyHandled) {
                skipRender = true;
                // Up and down wrap within the unlocked levels only.
                if (selectedIndex > 0) selectedIndex--;
                else selectedIndex = unlockedLevels - 1;
            } else if (getGameAction(lastKey) == DOWN && !keyHandled) {
                skipRender = true;
                if (selectedIndex < unlockedLevels - 1) selectedIndex++;
                else selectedIndex = 0;
            } else if ((getGameAction(lastKey) == FIRE || lastKey == -6) && !keyHandled) {
                selectHighlight = false;
                // Choosing the level already loaded when it is cleared goes straight to combo
                // mode. Otherwise the new level is chosen, and a loadStage of 0 makes
                // loadLevelScene build its scene on the next frame before step mode runs.
                if (currentLevel == selectedIndex && levelStatus[currentLevel] != 0) {
                    changeState(6);
                } else {
                    currentLevel = selectedIndex;
                    App.loadStage = 0;
                    changeState(5);
                }
            }
        }
    }

    /* ── gameplay (step mode) ────────────────────────────────────── */
    private void drawGameplay(Graphics g) {
        // Builds the current level's scene on the first frame after loadStage was set to 0.
        loadLevelScene();

        if (lastKey == -7 && !keyHandled) {
            selectedIndex = currentLevel;
            changeState(9);
            return;
        }

        // Cleared levels, and level 6 always, skip step mode and go to combo mode.
        if (levelStatus[currentLevel] > 0 || currentLevel == 6) {
            SoundManager.play(13, false, soundVolume);
            health = 0;
            changeState(6);
            return;
        }

        lastEventType = -1;
        int healthDelta = 0;

        // For example, level 0 loops every 1333 ms, so 2000 ms of elapsed time gives track
        // position 667.
        trackPosition = elapsedTimes[0] % trackLengths[currentLevel];
        int lane        = laneIndex;

        if (!laneBlocked) {
            int seqVal      = stepSequences[currentLevel][lane][sequenceCursor[lane]][0];

            if (seqVal != 1000 && seqVal != 1001) {
                // step matching
                boolean stepHit = false;
                // Only indices from 2 upward hold target times; index 0 is the action and index 1
                // the points. The yaw nudge and event type are applied on every pass of this
                // scan, hit or not.
                for (int step = stepSequences[currentLevel][lane][sequenceCursor[lane]].length; step-- > 2; ) {
                    if (stepSequences[currentLevel][lane][sequenceCursor[lane]][0] == RIGHT) {
                        if (cameraYaw > -15.0f) {
                            cameraYaw -= 2.0f;
                            worldGroup.setOrientation(cameraYaw, 0.0f, 1.0f, 0.0f);
                        }
                    } else if (stepSequences[currentLevel][lane][sequenceCursor[lane]][0] == LEFT) {
                        if (cameraYaw < 15.0f) {
                            cameraYaw += 2.0f;
                            worldGroup.setOrientation(cameraYaw, 0.0f, 1.0f, 0.0f);
                        }
                    }
                    lastEventType = stepSequences[currentLevel][lane][sequenceCursor[lane]][0];
                    if (lastEventType != FIRE) flashFrames = 3;
                    // A step hits when its target time falls strictly between the previous and the
                    // current track position: with target 660, position 680 and a 40 ms frame, 640
                    // < 660 < 680 is a hit.
                    if (stepSequences[currentLevel][lane][sequenceCursor[lane]][step] < trackPosition &&
                        stepSequences[currentLevel][lane][sequenceCursor[lane]][step] > trackPosition - frameDeltas[0]) {
                        stepHit = true;
                        break;
                    }
                }
                if (stepHit) {
                    flashFrames = 3;
                    // Points are scaled by the lane's weight; level 2, lane 0 gives 51 * 50 / 100
                    // = 25.
                    healthDelta = (stepSequences[currentLevel][lane][sequenceCursor[lane]][1]
                                         * laneWeights[currentLevel][lane]) / 100;
                    // advance to next step in sequence
                    sequenceCursor[lane] = (sequenceCursor[lane] + 1) % stepSequences[currentLevel][lane].length;
                    if (sequenceCursor[lane] == 0) laneIndex = (laneIndex + 1) % stepSequences[currentLevel].length;
                }

            } else if (stepSequences[currentLevel][lane][sequenceCursor[lane]][0] == 1000) {
                if (triggerTimes[currentLevel] > 0) {
                    lastEventType = 1000;
                    flashFrames   = 3;
                    // Crossing trigger+150 ms within this frame rewinds the track to the trigger
                    // time, so the 150 ms after the trigger loops. Each rewind adds one frame
                    // delta to holdTime. For example, on level 2 crossing 650 rewinds to 500.
                    if (trackPosition - frameDeltas[0] < triggerTimes[currentLevel] + 150 &&
                        trackPosition > triggerTimes[currentLevel] + 150) {
                        holdTime += frameDeltas[0];
                        resetTimer(0, triggerTimes[currentLevel]);
                    }
                }
                // A hold step scores once holdTime passes 2000 ms; it then blocks scoring until
                // the next loop and starts holdTime again at 0.
                if (holdTime > 2000) {
                    healthDelta = (stepSequences[currentLevel][lane][sequenceCursor[lane]][1]
                                         * laneWeights[currentLevel][lane]) / 100;
                    sequenceCursor[lane] = (sequenceCursor[lane] + 1) % stepSequences[currentLevel][lane].length;
                    if (sequenceCursor[lane] == 0) laneIndex = (laneIndex + 1) % stepSequences[currentLevel].length;
                    laneBlocked = true;
                    holdTime    = 0;
                }
            } else if (stepSequences[currentLevel][lane][sequenceCursor[lane]][0] == 1001) {
                // A 1001 step blinks the marker every 200 ms while health is below 100 and scores
                // once the state has run more than 7000 ms.
                lastEventType = 1001;
                if (elapsedTimes[0] % 200 > 100 && health < 100) flashFrames = 1;
                if (elapsedTimes[0] > 7000) {
                    healthDelta = (stepSequences[currentLevel][lane][sequenceCursor[lane]][1]
                                         * laneWeights[currentLevel][lane]) / 100;
                    sequenceCursor[lane] = (sequenceCursor[lane] + 1) % stepSequences[currentLevel][lane].length;
                    if (sequenceCursor[lane] == 0) laneIndex = (laneIndex + 1) % stepSequences[currentLevel].length;
                }
            }
        }

        // The position being less than one frame delta means the track has just wrapped, which
        // starts a new loop and lifts the block.
        if (trackPosition - frameDeltas[0] < 0) laneBlocked = false;
        // A negative delta only plays a random sound from ids 3 to 12 and adds nothing to health.
        if (healthDelta < 0) {
            SoundManager.play(3 + Math.abs(random.nextInt()) % 10, false, soundVolume);
            healthDelta = 0;
        }
        health += healthDelta;
        if (health > 100) health = 100;

        drawScene(g);

        // Ending a loop at full health marks the level cleared and moves to combo mode.
        if (trackPosition - frameDeltas[0] < 0 && health == 100) {
            SoundManager.play(13, false, soundVolume);
            health = 0;
            levelStatus[currentLevel] = 1;
            changeState(6);
        }

        // The HUD frame sits in the bottom-right corner, inset from the screen edges.
        int hudX = screenWidth  - hudIcon.getWidth()  - 2;
        int hudY = screenHeight - hudIcon.getWidth()  - 12;
        g.drawImage(hudFrame, hudX, hudY, Graphics.TOP | Graphics.LEFT);

        if (flashFrames > 0) {
            flashFrames--;
            int iconSlot = -1;
            // Directions map to the clipRects regions of the HUD icon, and fire, hold and 1001
            // steps all use the centre region.
            if      (lastEventType == LEFT)  iconSlot = 0;
            else if (lastEventType == RIGHT) iconSlot = 2;
            else if (lastEventType == UP)    iconSlot = 1;
            else if (lastEventType == DOWN)  iconSlot = 3;
            else if (lastEventType == FIRE)  iconSlot = 4;
            else if (lastEventType == 1000)  iconSlot = 4;
            else if (lastEventType == 1001)  iconSlot = 4;
            if (iconSlot >= 0) {
                // The clip limits drawing of the full icon to the one region that matches the
                // event.
                g.setClip(clipRects[iconSlot][0] + hudX,
                          clipRects[iconSlot][1] + hudY,
                          clipRects[iconSlot][2],
                          clipRects[iconSlot][3]);
                g.drawImage(hudIcon, hudX, hudY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Drives idle animation in level select and combo mode. An idleTimer above 0 is a wait in ms,
     * with the track held at 0. An idleTimer of 0 or below is the negated index (0 or 1) of the
     * idleWindows entry being played, so each level needs exactly two windows.
     */
    private void updateIdleAnimation() {
        if (idleTimer > 0) {
            // When the wait ends, slot 0 restarts so the chosen window plays from its start.
            if (elapsedTimes[0] > idleTimer) {
                resetTimer(0);
                SoundManager.play(3 + Math.abs(random.nextInt()) % 10, false, soundVolume);
                // Picks window 0 or 1; the minus sign moves idleTimer out of the wait range.
                idleTimer = -(Math.abs(random.nextInt()) % 2);
            }
            trackPosition = 0;
        } else {
            int idx = -idleTimer;
            // For example, level 0 window 0 is {1333, 1667}, so 500 ms into it gives track
            // position 1833.
            trackPosition = idleWindows[currentLevel][idx][0]
                          + elapsedTimes[0] % idleWindows[currentLevel][idx][1];
            // After one window length the animation returns to frame 0 and waits 1 or 2 s before
            // the next window.
            if (elapsedTimes[0] > idleWindows[currentLevel][idx][1]) {
                idleTimer = 1000 * (Math.abs(random.nextInt()) % 2 + 1);
                resetTimer(0);
                trackPosition = 0;
            }
        }
    }

    /* ── combo mode ──────────────────────────────────────────────── */
    private void drawComboMode(Graphics g) {
        // Key -7 returns to level select with this level selected.
        if (lastKey == -7 && !keyHandled) {
            selectedIndex = currentLevel;
            changeState(9);
            return;
        }
        // Key -6 sets the replay marker, which lets step mode run for a level that is already
        // cleared.
        if (lastKey == -6 && !keyHandled) {
            levelStatus[currentLevel] = -1;
            changeState(5);
            return;
        }
        // On level 6, sound 1 plays once when slot 2 passes 2500 ms, which is 2.5 s after entering
        // combo mode or after the last key press.
        if (elapsedTimes[2] > 2500 && elapsedTimes[2] - frameDeltas[2] < 2500 &&
            currentLevel == 6) {
            SoundManager.play(1, false, soundVolume);
        }

        // A fresh press whose game action appears in any step of the level's timed table, or fire
        // when a 1001 step exists, starts timed mode. Hold steps (1000) never match a game action,
        // so they cannot start it.
        if (lastKey != 0 && !keyHandled) {
            for (int lane = timedSequences[currentLevel].length - 1; lane >= 0; lane--) {
                for (int step = timedSequences[currentLevel][lane].length - 1; step >= 0; step--) {
                    if (timedSequences[currentLevel][lane][step][0] == getGameAction(lastKey)) {
                        changeState(7);
                        return;
                    }
                    if (timedSequences[currentLevel][lane][step][0] == 1001 &&
                        (getGameAction(lastKey) == FIRE || lastKey == -6)) {
                        changeState(7);
                        return;
                    }
                }
            }
        }

        // Each time more than 500 ms has gathered, the current lane loses 5 points, or every lane
        // does once 20 s have passed without a key press or state change (slot 2).
        if (decayTimer > 500) {
            if (elapsedTimes[2] > 20000) {
                for (int i = laneValues.length; --i >= 0; ) {
                    laneValues[i] -= 5;
                    if (laneValues[i] < 0) laneValues[i] = 0;
                }
            } else {
                laneValues[laneIndex] -= 5;
                if (laneValues[laneIndex] < 0) laneValues[laneIndex] = 0;
            }
            decayTimer = 0;
        }
        decayTimer += frameDeltas[0];
        updateIdleAnimation();
        // With level 2's weights and every lane at 100, health is 50 + 40 + 10 = 100. Level 6's
        // weights are all 0, so its health stays 0 in this mode.
        health = (laneValues[0] * laneWeights[currentLevel][0]) / 100
               + (laneValues[1] * laneWeights[currentLevel][1]) / 100
               + (laneValues[2] * laneWeights[currentLevel][2]) / 100;
        drawScene(g);
    }

    /* ── timed mode ──────────────────────────────────────────────── */
    private void drawTimedMode(Graphics g) {
        // Same soft-key handling as combo mode: key -7 goes back to level select, and key -6
        // replays step mode.
        if (lastKey == -7 && !keyHandled) {
            selectedIndex = currentLevel;
            changeState(9);
            return;
        }
        if (lastKey == -6 && !keyHandled) {
            levelStatus[currentLevel] = -1;
            changeState(5);
            return;
        }

        trackPosition = elapsedTimes[0] % trackLengths[currentLevel];

        // Holding fire through trigger+150 ms rewinds to the trigger time, looping that stretch of
        // animation and accumulating holdTime. This works as in step mode, but only while fire is
        // held.
        if (fireHeld && triggerTimes[currentLevel] > 0 &&
            trackPosition - frameDeltas[0] < triggerTimes[currentLevel] + 150 &&
            trackPosition > triggerTimes[currentLevel] + 150) {
            holdTime += frameDeltas[0];
            resetTimer(0, triggerTimes[currentLevel]);
        }

        drawScene(g);

        // Level 6 only: plays sound 1 at random 4, 5 or 6 s intervals measured on timer slot 1.
        // idleTimer is reused as the interval here.
        if (currentLevel == 6 && idleTimer < elapsedTimes[1]) {
            SoundManager.play(1, false, soundVolume);
            idleTimer = 1000 * (Math.abs(random.nextInt()) % 3 + 4);
            resetTimer(1);
        }

        // At each loop boundary, full health completes the level. Otherwise a loop with no input
        // (loopInput 0) drops back to combo mode, and a pending loopInput is spent.
        if (trackPosition - frameDeltas[0] < 0) {
            // Picks sound 2 or sound 0 at random for completion, with no sound on level 6.
            if (health == 100) {
                if (currentLevel != 6) {
                    if (Math.abs(random.nextInt()) % 2 == 0) {
                        SoundManager.play(2, false, soundVolume);
                    } else {
                        SoundManager.play(0, false, soundVolume);
                    }
                }
                changeState(8);
                return;
            }
            if (loopInput == 0) {
                changeState(6);
                return;
            }
            // Starting a loop unblocks the lanes and uses up the input credit, so the player must
            // act within each loop to stay in timed mode.
            laneBlocked = false;
            loopInput--;
        }

        if (lastKey != 0) {
            boolean hitFound = false;
            // Set when any lane scores this frame; hitFound holds only the lane being checked.
            boolean anyHit = false;

            // Each lane is checked against the same key press, from the last lane to the first.
            for (int lane = timedSequences[currentLevel].length; --lane >= 0; ) {
                hitFound = false;
                // Distance from the lane's current target, taken around the loop: on level 1 (1000
                // ms), target 231 at position 950 gives a diff of 719 and a distance of 1000 - 719
                // = 281.
                int diff    = Math.abs(timedSequences[currentLevel][lane][sequenceCursor[lane]][2] - trackPosition);
                int diffMin = Math.min(trackLengths[currentLevel] - diff, diff);
                // A negative target accepts the press at any track position.
                if (timedSequences[currentLevel][lane][sequenceCursor[lane]][2] < 0) diffMin = 0;

                if (timedSequences[currentLevel][lane][sequenceCursor[lane]][0] == getGameAction(lastKey) &&
                    !keyHandled) {
                    // The scoring window is 200 ms on level 1, 350 ms on level 4 and 300 ms on the
                    // other levels.
                    if (currentLevel == 1) {
                        if (diffMin < 200) hitFound = true;
                    } else if (currentLevel == 4) {
                        if (diffMin < 350) hitFound = true;
                    } else {
                        if (diffMin < 300) hitFound = true;
                    }
                }

                // On level 5, a fire press made less than 500 ms before a hold step's target
                // discards the press and the held state, and stops checking the remaining lanes
                // this frame.
                if (timedSequences[currentLevel][lane][sequenceCursor[lane]][0] == 1000 && !keyHandled &&
                    getGameAction(lastKey) == FIRE && currentLevel == 5 &&
                    timedSequences[currentLevel][lane][sequenceCursor[lane]][2] - trackPosition < 500 &&
                    timedSequences[currentLevel][lane][sequenceCursor[lane]][2] - trackPosition > 0) {
                    lastKey = 0; fireHeld = false; keyHandled = false;
                    break;
                }

                // While fire is held on a hold step, that lane becomes the current lane.
                if (timedSequences[currentLevel][lane][sequenceCursor[lane]][0] == 1000 && fireHeld)
                    laneIndex = lane;

                // A hold step scores once, on the frame when holdTime crosses 1000 ms while fire
                // stays held.
                if (timedSequences[currentLevel][lane][sequenceCursor[lane]][0] == 1000 && fireHeld &&
                    holdTime > 1000 && holdTime - frameDeltas[0] < 1000) {
                    hitFound = true;
                }

                // Each fresh fire press counts. From 7 s into the state the target rises by 30
                // presses every 7 s, so at 14 s comboCount must exceed 60.
                if (timedSequences[currentLevel][lane][sequenceCursor[lane]][0] == 1001 &&
                    (getGameAction(lastKey) == FIRE || lastKey == -6) && !keyHandled) {
                    comboCount++;
                    int threshold = (30 * (elapsedTimes[0] - 7000)) / 7000;
                    if (threshold < 0) threshold = 0;
                    if (comboCount - threshold > 30) hitFound = true;
                }

                // A blocked lane cannot score until the next loop starts.
                if (laneBlocked) hitFound = false;

                if (hitFound) {
                    anyHit = true;
                    // Negative points advance the cursor without adding score; only lanes 0 and 1
                    // can become the current lane.
                    if (timedSequences[currentLevel][lane][sequenceCursor[lane]][1] >= 0) {
                        laneValues[lane] += timedSequences[currentLevel][lane][sequenceCursor[lane]][1];
                        if (lane < 2) laneIndex = lane;
                        if (laneValues[lane] > 100) laneValues[lane] = 100;
                    }
                    // A random sound from ids 3 to 12 plays when the first step of a hold lane
                    // scores, except on level 6.
                    if (sequenceCursor[lane] == 0 && currentLevel != 6 &&
                        timedSequences[currentLevel][lane][sequenceCursor[lane]][0] == 1000) {
                        SoundManager.play(3 + Math.abs(random.nextInt()) % 10, false, soundVolume);
                    }
                    sequenceCursor[lane] = (sequenceCursor[lane] + 1) % timedSequences[currentLevel][lane].length;
                    // Finishing a lane's last step blocks all scoring until the loop wraps.
                    if (sequenceCursor[lane] == 0) laneBlocked = true;
                }
            }

            // A fresh press that scored nothing costs the current lane 10 points, unless fire is
            // being held on a hold or 1001 step.
            if (!anyHit && !keyHandled && !keyUp &&
                !(timedSequences[currentLevel][laneIndex][sequenceCursor[laneIndex]][0] == 1000 && fireHeld) &&
                !(timedSequences[currentLevel][laneIndex][sequenceCursor[laneIndex]][0] == 1001 && fireHeld)) {
                laneValues[laneIndex] -= 10;
                if (laneValues[laneIndex] < 0) laneValues[laneIndex] = 0;
            }

            health = (laneValues[0] * laneWeights[currentLevel][0]) / 100
                   + (laneValues[1] * laneWeights[currentLevel][1]) / 100
                   + (laneValues[2] * laneWeights[currentLevel][2]) / 100;

            // Reads as (!keyHandled && lastKey != 0) || anyHit: a fresh press or any score grants
            // one more loop.
            if (!keyHandled && lastKey != 0 || anyHit) loopInput = 1;
            // Any release of fire throws away the hold progress.
            if (!fireHeld) holdTime = 0;
        }
    }

    /* ── completion ──────────────────────────────────────────────── */
    private void drawCompletion(Graphics g) {
        // Key -7 clears the lane scores and returns to level select.
        if (lastKey == -7 && !keyHandled) {
            laneValues[0] = 0;
            laneValues[1] = 0;
            laneValues[2] = 0;
            selectedIndex = currentLevel;
            changeState(9);
            return;
        }
        // completionWindows rows are {start, length}. For example, level 0 plays track time 4667
        // up to 5999 for 1333 ms, then moves on.
        trackPosition = elapsedTimes[0] % completionWindows[currentLevel][1]
                      + completionWindows[currentLevel][0];
        boolean levelEnded = false;
        // After one window length the level is over; this frame draws track position 0 before
        // moving on.
        if (elapsedTimes[0] > completionWindows[currentLevel][1]) {
            trackPosition = 0;
            levelEnded   = true;
        }
        drawScene(g);
        if (levelEnded) {
            currentLevel++;
            App.loadStage = 0;
            // Past the last level, play goes back to the intro with currentLevel -1; otherwise the
            // next level starts in step mode and its scene is loaded through loadStage 0.
            if (currentLevel > levelImages.length - 1) {
                currentLevel = -1;
                changeState(4);
            } else {
                changeState(5);
            }
        }
    }

    /* ── intro camera sweep ──────────────────────────────────────── */
    private void drawIntroCamera(Graphics g) throws Exception {
        // Key -7 skips the intro and opens level select on level 0.
        if (lastKey == -7 && !keyHandled) {
            currentLevel  = 0;
            selectedIndex = currentLevel;
            changeState(9);
            return;
        }
        float offset     = 0;
        boolean playSound = false;

        if (elapsedTimes[0] < 500) {
            // A parallel view 330 units high for the first 500 ms.
            camera.setParallel(330.0f, (float)screenWidth / screenHeight,
                               -200.0f, 2000.0f);
        } else if (elapsedTimes[0] < 1000) {
            // Integer math narrows the view from 330 toward 300 over the next 500 ms; at 750 ms
            // the offset is 250 * 30 / 500 = 15, giving 315.
            offset = (1000 - elapsedTimes[0]) * 30 / 500;
            camera.setParallel(300.0f + offset, (float)screenWidth / screenHeight,
                               -200.0f, 2000.0f);
        } else if (elapsedTimes[0] < 5667) {
            camera.setParallel(300.0f, (float)screenWidth / screenHeight,
                               -200.0f, 2000.0f);
            // The intro sound plays once, on the frame that crosses 1000 ms.
            if (elapsedTimes[0] - frameDeltas[0] < 1000) {
                playSound = true;
            }
            // The animation runs from 0 up to 4667 ms of track time; after 5667 ms level 0 starts
            // in step mode.
            trackPosition = elapsedTimes[0] - 1000;
        } else {
            currentLevel = 0;
            changeState(5);
            return;
        }

        drawScene(g);
        if (playSound) SoundManager.play(14, false, soundVolume);
    }

    /* ── resource loading ────────────────────────────────────────── */
    public static final Image readImage(DataInputStream stream) throws IOException {
        // Each image is stored as an unsigned 16-bit big-endian length and then the encoded bytes,
        // so one image holds at most 65535 bytes.
        byte[] data = new byte[stream.readUnsignedShort()];
        stream.readFully(data);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Reads count length-prefixed blocks in order, using the same layout as readImage.
     */
    public static final byte[][] readByteArrays(DataInputStream stream, int count) throws IOException {
        byte[][] result = new byte[count][];
        for (int i = 0; i < count; i++) {
            result[i] = readBytes(stream);
        }
        return result;
    }

    private static byte[] readBytes(DataInputStream stream) throws IOException {
        byte[] data = new byte[stream.readUnsignedShort()];
        stream.readFully(data);
        return data;
    }

    private void loadResources() throws Exception {
        String platform;
        // deviceModel only changes how long the loading bar takes to fill.
        if ((platform = System.getProperty("microedition.platform")) != null) {
            if (platform.startsWith("Nokia6680")) deviceModel = 1;
            if (platform.startsWith("Nokia6681")) deviceModel = 1;
            if (platform.startsWith("Nokia6682")) deviceModel = 1;
            if (platform.startsWith("Nokia6630")) deviceModel = 2;
        }

        // The read order from here to close must match the layout of resource "/0" exactly, since
        // no entry carries a tag.
        DataInputStream rs = new DataInputStream(getClass().getResourceAsStream("/0"));

        splashImage = readImage(rs);
        loadingBar  = readImage(rs);

        // SoundManager reads its own section of the stream between the splash images and the level
        // icons.
        SoundManager.load(rs);

        levelImages = new Image[7];
        iconStates  = new int[7];
        iconData    = new byte[7][][];
        for (int i = 0; i < levelImages.length; i++) {
            iconData[i] = readByteArrays(rs, 4);
        }

        menuFrame    = readImage(rs);
        menuFrameAlt = readImage(rs);
        helpImage    = readImage(rs);
        backgroundData = readByteArrays(rs, 3);

        healthFill   = readImage(rs);
        healthFrame  = readImage(rs);

        menuIds = new int[menuItemIds.length];
        System.arraycopy(menuItemIds, 0, menuIds, 0, menuItemIds.length);
        menuImages = new Image[menuIds.length];
        menuStates = new int[menuIds.length];
        menuData   = new byte[6][][];
        for (int i = 0; i < menuData.length; i++) {
            menuData[i] = readByteArrays(rs, 4);
        }

        titleImage = readImage(rs);
        hudIcon    = readImage(rs);
        hudFrame   = readImage(rs);

        textureA = readImage(rs);
        textureB = readImage(rs);
        textureC = readImage(rs);
        rs.close();

        renderer3d      = Graphics3D.getInstance();
        selectHighlight = false;
        selectedIndex   = 0;
        currentLevel    = -1;

        /* semi-transparent overlay strip, 32 rows high */
        int[] overlayColors = new int[getWidth() * 32];
        // Every pixel is black with alpha 0x40, which darkens what lies under it by about a
        // quarter; the image is one screen wide.
        int idx = overlayColors.length;
        while (idx-- > 0) overlayColors[idx] = 0x40000000;
        screenWidth = 176;
        overlayImage = Image.createRGBImage(overlayColors, overlayColors.length / 32, 32, true);

        random = new Random(System.currentTimeMillis());

        unlockedLevels = 1;
        // levelStatus must exist before loadSettings, which reads into it.
        levelStatus = new int[levelImages.length];
        idx = levelStatus.length;
        while (idx-- > 0) levelStatus[idx] = 0;

        /* 3D scene data */
        DataInputStream rs2 = new DataInputStream(getClass().getResourceAsStream("/1"));
        sceneData = new byte[7][];
        for (int i = 0; i < 7; i++) {
            sceneData[i] = new byte[rs2.readInt()];
            rs2.readFully(sceneData[i]);
        }
        rs2.close();

        // Runs last so that saved values override the defaults set above.
        loadSettings();
    }

    /* ── 3D scene loader ─────────────────────────────────────────── */
    private void loadScene(int sceneIndex) {
        screenWidth  = getWidth();
        screenHeight = getHeight();
        renderer3d   = Graphics3D.getInstance();

        try {
            Object3D[] objects;
            // Loader.load parses the bytes from offset 0, and the loop keeps the World root among
            // the loaded objects.
            if ((objects = Loader.load(sceneData[sceneIndex], 0)) != null) {
                for (int i = objects.length; --i >= 0; ) {
                    // Compares the exact runtime class and takes the last World found in the
                    // loaded objects.
                    if (objects[i].getClass() == World.class) {
                        world = (World) objects[i];
                        break;
                    }
                }
                if (world == null) {
                    message = "can't find World object";
                    return;
                }
            } else {
                message = "m3g File is empty";
                return;
            }
        } catch (Exception e) {
            message = "can't open 1.m3g";
        }

        camera = new Camera();
        // A parallel projection 300 units high, with the screen's aspect ratio and a depth range
        // of -200 to 2000.
        camera.setParallel(300.0f,
                           (float)screenWidth / screenHeight,
                           -200.0f, 2000.0f);
        camera.setScope(1);

        cameraGroup = new Group();
        worldGroup  = new Group();
        // The camera hangs from cameraGroup inside worldGroup, so rotating worldGroup about Y by
        // cameraYaw swings the camera around the scene.
        cameraGroup.addChild(camera);
        worldGroup.addChild(cameraGroup);
        // The camera sits 50 units along Z inside cameraGroup, and the orientation below is a
        // zero-angle rotation.
        camera.setTranslation(0.0f, 0.0f, 50.0f);
        cameraGroup.setOrientation(0.0f, 1.0f, 0.0f, 0.0f);
        world.addChild(worldGroup);
        // The new camera replaces whatever camera the scene file had as active.
        world.setActiveCamera(camera);

        /* build textures */
        Image2D  img2dA = new Image2D(Image2D.RGBA, textureA);
        // Each texture uses the base level only with nearest sampling, repeats in both directions
        // and multiplies with the lit surface colour.
        Texture2D texA  = new Texture2D(img2dA);
        texA.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
        texA.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
        texA.setBlending(Texture2D.FUNC_MODULATE);

        Image2D  img2dB = new Image2D(Image2D.RGBA, textureB);
        Texture2D texB  = new Texture2D(img2dB);
        texB.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
        texB.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
        texB.setBlending(Texture2D.FUNC_MODULATE);

        Image2D  img2dC = new Image2D(Image2D.RGBA, textureC);
        Texture2D texC  = new Texture2D(img2dC);
        texC.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
        texC.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
        texC.setBlending(Texture2D.FUNC_MODULATE);

        /* apply textures to scene appearances */
        try {
            // Appearance user IDs differ per scene file, so currentLevel must already name the
            // level whose scene is being loaded. Level 6 uses scene 2 with the same IDs as level
            // 1, but applies texB where level 1 uses texC.
            if (currentLevel == -1) {
                ((Appearance) world.find(23)).setTexture(0, texC);
                ((Appearance) world.find(24)).setTexture(0, texA);
            }
            if (currentLevel == 0) {
                ((Appearance) world.find(29)).setTexture(0, texC);
                ((Appearance) world.find(30)).setTexture(0, texA);
                ((Appearance) world.find(32)).setTexture(0, texC);
            }
            if (currentLevel == 1) {
                ((Appearance) world.find(24)).setTexture(0, texC);
                ((Appearance) world.find(25)).setTexture(0, texC);
                ((Appearance) world.find(27)).setTexture(0, texA);
            }
            if (currentLevel == 2) {
                ((Appearance) world.find(36)).setTexture(0, texC);
                ((Appearance) world.find(37)).setTexture(0, texA);
            }
            if (currentLevel == 3) {
                ((Appearance) world.find(33)).setTexture(0, texB);
                ((Appearance) world.find(35)).setTexture(0, texA);
            }
            if (currentLevel == 4) {
                ((Appearance) world.find(36)).setTexture(0, texB);
                ((Appearance) world.find(37)).setTexture(0, texA);
                ((Appearance) world.find(39)).setTexture(0, texB);
            }
            if (currentLevel == 5) {
                ((Appearance) world.find(34)).setTexture(0, texB);
                ((Appearance) world.find(35)).setTexture(0, texA);
            }
            if (currentLevel == 6) {
                ((Appearance) world.find(24)).setTexture(0, texB);
                ((Appearance) world.find(25)).setTexture(0, texB);
                ((Appearance) world.find(27)).setTexture(0, texA);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /* position world group */
        float[] pos = new float[3];
        world.getTranslation(pos);
        // worldGroup is placed at the world's own translation, raised 45 units on Y.
        worldGroup.setTranslation(pos[0], pos[1] + 45.0f, pos[2]);
        worldGroup.setOrientation(cameraYaw, 0.0f, 1.0f, 0.0f);

        /* ambient light */
        Light light = new Light();
        light.setColor(0xFFFFFF);
        light.setIntensity(0.3f);
        // A 30% white ambient fill.
        light.setMode(Light.AMBIENT);
        world.addChild(light);

        Background bg = new Background();
        bg.setColor(0xFFFFFF);
        // With colour clearing off, the 2D background drawn before the render shows through behind
        // the scene.
        bg.setColorClearEnable(false);
        world.setBackground(bg);

        // All four timer slots restart, so the new scene's animation starts at time 0.
        resetTimer(-1);
    }

    /* ── level icon strip ────────────────────────────────────────── */
    private void drawLevelStrip(Graphics g) {
        // Only unlocked icons are decoded: frame 3, or frame 2 while fire is held, for the
        // highlighted selection, frame 1 for the current level, and frame 0 otherwise.
        int idx = unlockedLevels;
        while (idx-- > 0) {
            int frame = 0;
            if (selectHighlight && idx == selectedIndex) {
                frame = fireHeld ? 2 : 3;
            } else if (idx == currentLevel) {
                frame = 1;
            }
            if (frame != iconStates[idx] || levelImages[idx] == null) {
                iconStates[idx]  = frame;
                levelImages[idx] = null;
                levelImages[idx] = Image.createImage(
                    iconData[idx][iconStates[idx]], 0,
                    iconData[idx][iconStates[idx]].length);
            }
        }

        // Icons are stacked in rows of icon 0's height and centred on icon 0's width, starting 2
        // px from the left edge.
        int iconH = levelImages[0].getHeight();
        // Resets any clip left by earlier drawing in the frame before the strip is drawn.
        g.setClip(0, 0, screenWidth, screenHeight);
        int i = unlockedLevels;
        while (i-- > 0) {
            int xOff = (levelImages[0].getWidth() - levelImages[i].getWidth()) / 2;
            /* centre icon horizontally, stagger vertically by level index */
            g.drawImage(levelImages[i], 2 + xOff, iconH * i, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Full 3D scene render: background, world, overlay, health bar,
     * level strip and key hint.
     */
    private void drawScene(Graphics g) {
        // Every 3D screen passes through here, so a pending scene load always happens before a
        // render.
        loadLevelScene();

        if (currentLevel != -1) {
            // M3G draws only nodes whose scope shares a bit with the camera's scope, so each
            // level's mask selects which parts of the shared scene show.
            camera.setScope(cameraScopes[currentLevel]);
        }

        g.fillRect(0, 0, screenWidth, screenHeight);

        if (!skipRender) {
            drawBackground(g);
            // Sets the world's animation time in ms to the state's track position.
            world.animate(trackPosition);

            /* submit to M3G renderer */
            renderer3d.bindTarget(g, true, Graphics3D.DITHER | Graphics3D.TRUE_COLOR);
            renderer3d.render(world);
            renderer3d.releaseTarget();

            if (selectHighlight || state == 10) {
                // The 32-row overlay is tiled from the top, one more row than fits, so the bottom
                // edge is covered.
                int rows = screenHeight / overlayImage.getHeight() + 1;
                while (rows-- > 0) {
                    g.drawImage(overlayImage, 0,
                                rows * overlayImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            } else if (currentLevel != 6) {
                drawHealthBar(g);
            }
        }

        // The level strip is drawn even on frames that skip the 3D render.
        drawLevelStrip(g);

        if (state != 10) {
            if (state == 9) {
                // The anchor puts the frame's corner at the screen corner.
                g.drawImage(menuFrameAlt, screenWidth, screenHeight,
                            Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                g.drawImage(menuFrame, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }

            if ((state == 6 || state == 7) && currentLevel != 6) {
                g.drawImage(helpImage, 0, screenHeight - helpImage.getHeight(),
                            Graphics.TOP | Graphics.LEFT);
            }

            // In combo and timed modes, a held left or right key turns the view every frame,
            // because lastKey stays set until release.
            if (lastKey != 0 && (state == 7 || state == 6)) {
                if (getGameAction(lastKey) == RIGHT) {
                    // Left and right turn the view 2 degrees per frame while held, stopping once
                    // past 15. Starting from 0, the yaw can reach 16.
                    if (cameraYaw > -15.0f) {
                        cameraYaw -= 2.0f;
                        worldGroup.setOrientation(cameraYaw, 0.0f, 1.0f, 0.0f);
                    }
                } else if (getGameAction(lastKey) == LEFT) {
                    if (cameraYaw < 15.0f) {
                        cameraYaw += 2.0f;
                        worldGroup.setOrientation(cameraYaw, 0.0f, 1.0f, 0.0f);
                    }
                }
            }
        }

        if (showHints && currentLevel >= 0) {
            boolean hint  = false;
            int     lane  = laneIndex;

            // The hint uses the same distances as timed-mode scoring, but with the 300 ms window
            // on level 4 rather than 350 ms.
            if (timedSequences[currentLevel][lane][sequenceCursor[lane]][0] != 1000 &&
                timedSequences[currentLevel][lane][sequenceCursor[lane]][0] != 1001) {
                int step = timedSequences[currentLevel][lane][sequenceCursor[lane]].length;
                while (step-- > 2) {
                    int diff    = Math.abs(timedSequences[currentLevel][lane][sequenceCursor[lane]][step] - trackPosition);
                    int diffMin = Math.min(trackLengths[currentLevel] - diff, diff);
                    if (currentLevel == 1) {
                        if (diffMin < 200) hint = true;
                    } else {
                        if (diffMin < 300) hint = true;
                    }
                }
            } else if (timedSequences[currentLevel][lane][sequenceCursor[lane]][0] == 1000 &&
                       holdTime > 1000) {
                hint = true;
            }

            g.setColor(0xFF0000);
            if (hint) g.drawString("*", screenWidth - 20, screenHeight / 2,
                                   Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawHealthBar(Graphics g) {
        int iconX   = screenWidth - healthFill.getWidth();
        int iconH   = healthFill.getHeight();
        // The fill is revealed from the bottom; for example, health 50 with a 60 px image clips to
        // the lower 30 rows.
        int filledH = (health * iconH) / 100;

        g.drawImage(healthFrame, iconX, 1, Graphics.TOP | Graphics.LEFT);
        g.setClip(iconX, iconH - filledH, healthFill.getWidth(), filledH);
        g.drawImage(healthFill, iconX - 1, 0, Graphics.TOP | Graphics.LEFT);
    }

    /* ── background loader ───────────────────────────────────────── */
    private void loadBackground(int level) {
        // The intro (-1) uses background kind 0; levels 0 and 1 use kind 0, levels 2 and 3 kind 1,
        // and levels 4 to 6 kind 2.
        if (level < 0) level = 0;
        int[] kinds = {0, 0, 1, 1, 2, 2, 2};
        // The image is decoded again only when the kind changes, and the old one is dropped first.
        if (loadedKind != kinds[level]) {
            loadedKind      = kinds[level];
            backgroundImage = null;
            backgroundImage = Image.createImage(
                backgroundData[loadedKind], 0, backgroundData[loadedKind].length);
        }
    }

    private void drawBackground(Graphics g) {
        loadBackground(currentLevel);
        if (currentLevel < 0) {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /* ── key handling ────────────────────────────────────────────── */
    public final void keyPressed(int keyCode) {
        // Slot 2 restarts on every press; combo-mode decay and the level 6 cue measure time from
        // here.
        resetTimer(2);
        lastKey = keyCode;
        keyUp   = false;
        super.keyPressed(keyCode);
        // keyHandled is cleared after super.keyPressed, so the next paint treats this press as
        // new.
        keyHandled = false;

        switch (keyCode) {
            // Key -7 records lastKey but never sets fireHeld.
            case -7: return;                    // right soft key
            case KEY_POUND: {
                App.exit();
                return;
            }
            // KEY_NUM0 toggles sound in any state, and the press still reaches the state handlers
            // through lastKey.
            case KEY_NUM0: {   // toggle sound
                SoundManager.soundEnabled = !SoundManager.soundEnabled;
                break;
            }
        }

        if (getGameAction(keyCode) == FIRE || keyCode == -6) {
            fireHeld = true;
        }
    }

    public final void keyReleased(int keyCode) {
        // A release of any key clears fireHeld, not only a release of fire.
        fireHeld = false;
        keyUp    = true;
        super.keyReleased(keyCode);
    }

    /* ── settings persistence ────────────────────────────────────── */
    private void loadSettings() {
        RecordStore store = null;
        try {
            // Opens or creates the store. On a first run record 1 does not exist, the read throws,
            // and the catch leaves no level selected.
            store = RecordStore.openRecordStore("parameters", true);
            DataInputStream ds = new DataInputStream(
                new ByteArrayInputStream(store.getRecord(1)));
            // Fields are read in the order saveSettings writes them, with levelStatus read from
            // the last index down to 0 on both sides.
            soundVolume = ds.readInt();
            currentLevel = ds.readInt();
            unlockedLevels = ds.readInt();
            SoundManager.soundEnabled = ds.readBoolean();
            int i = levelStatus.length;
            while (i-- > 0) levelStatus[i] = ds.readInt();
            store.closeRecordStore();
            ds.close();
        } catch (Exception e) {
            /* no saved data */
            currentLevel = -1;
            try { if (store != null) store.closeRecordStore(); } catch (Exception x) { }
        }
    }

    public final void saveSettings() {
        try {
            RecordStore store  = RecordStore.openRecordStore("parameters", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(baos);
            ds.writeInt(soundVolume);
            ds.writeInt(currentLevel);
            ds.writeInt(unlockedLevels);
            ds.writeBoolean(SoundManager.soundEnabled);
            int i = levelStatus.length;
            while (i-- > 0) {
                // A replay marker of -1 is stored as cleared, and the in-memory value is changed
                // too.
                if (levelStatus[i] < 0) levelStatus[i] = 1;
                ds.writeInt(levelStatus[i]);
            }
            byte[] buf = baos.toByteArray();
            // The first save adds the record, which becomes record 1 in a new store; later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(buf, 0, buf.length);
            } else {
                store.setRecord(1, buf, 0, buf.length);
            }
            baos.close();
            ds.close();
            store.closeRecordStore();
        } catch (Exception e) {
            /* save failed silently */
        }
    }

    /* ── level scene streaming loader ────────────────────────────── */
    public final void loadLevelScene() {
        // App.loadStage works as a one-shot flag: at 0 the current level's scene is built and the
        // stage is raised, so later frames skip the load until a caller resets it.
        if (currentLevel == -1) {
            try {
                if (App.loadStage == -1) {
                    App.loadStage = 0;
                    loadScene(0);
                    App.loadStage = 0;
                }
            } catch (Exception e) { }
        }

        if (currentLevel == 0) {
            try {
                if (App.loadStage == 0) { loadScene(1); App.loadStage++; }
            } catch (Exception e) { }
        }
        if (currentLevel == 1) {
            try {
                if (App.loadStage == 0) { loadScene(2); App.loadStage++; }
            } catch (Exception e) { }
        }
        if (currentLevel == 2) {
            try {
                if (App.loadStage == 0) { loadScene(3); App.loadStage++; }
            } catch (Exception e) { }
        }
        if (currentLevel == 3) {
            try {
                if (App.loadStage == 0) { loadScene(4); App.loadStage++; }
            } catch (Exception e) { }
        }
        if (currentLevel == 4) {
            try {
                if (App.loadStage == 0) { loadScene(5); App.loadStage++; }
            } catch (Exception e) { }
        }
        if (currentLevel == 5) {
            try {
                if (App.loadStage == 0) { loadScene(6); App.loadStage++; }
            } catch (Exception e) { }
        }
        if (currentLevel == 6) {
            try {
                // Level 6 reuses scene 2 with its own texture choices from loadScene.
                if (App.loadStage == 0) { loadScene(2); App.loadStage++; }
            } catch (Exception e) { }
        }
    }

    /* ── background loading thread ───────────────────────────────── */
    public final void run() {
        // Sets the backlight to full brightness through the Nokia device API; any failure is
        // ignored.
        try { if (App.active) DeviceControl.setLights(0, 100); } catch (Exception e) { }
        try {
            loadResources();
            // drawLoading polls this flag from the paint thread.
            loaded = true;
        } catch (Exception e) {
            // Any failure while reading resources ends the application.
            App.exit();
            return;
        }
    }

    /* ── lifecycle ───────────────────────────────────────────────── */
    public final void hideNotify() {
        // When the canvas is hidden during combo or timed mode, play returns to level select on
        // the current level.
        if (state == 7 || state == 6) {
            selectedIndex = currentLevel;
            changeState(9);
        }
    }
}
