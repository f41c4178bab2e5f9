/*
 * Plays App through Phone: @Before starts the emulator and waits for state 4, which the game also
 * returns to after its last level and after a new game, and @After ends any run still going.
 * toLevelSelect, combo and timed build on each other to reach level select, combo mode and timed
 * mode, setting canvas fields between paints instead of playing up to them. Phone.track moves the
 * track clock so that hits and misses land at chosen times. Each check waits on a field or on the
 * state field, since paints run on the emulator's event queue and not on the test thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Each test starts App in MicroEmulator and plays it through GameCanvas's keys and paints. */
public class GameTest {

	/**
	 * Raw key codes passed straight to Phone.press, unlike the game actions below, which go
	 * through Phone.key.
	 */
	private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Values of the canvas's state field, compared through awaitState.
	 */
	private static final int STEP = 5, COMBO = 6, TIMED = 7, COMPLETE = 8, SELECT = 9, MENU = 10;

	@Before
	public void start() throws Exception {
		Phone.start();
		// Three seconds covers loading, so every test begins from state 4 with loading done.
		Phone.awaitState(4, 3000);
	}

	@After
	public void stop() throws Exception {
		// Phone.stop only exits a game that still runs, so tests that end the game themselves can
		// share this teardown.
		Phone.stop();
	}

	private static void press(int gameAction) throws Exception {
		// Maps the game action to this canvas's key code through getKeyCode.
		Phone.press(Phone.key(gameAction));
	}

	private static void toLevelSelect() throws Exception {
		Phone.press(RIGHT_SOFT);
		Phone.awaitState(SELECT, 1000);
	}

	/** From level select, starts a completed level in combo mode. */
	private static void combo(int level) throws Exception {
		// Seven unlocked levels let any index be selected, and status 1 on that level makes fire
		// start combo mode instead of step mode.
		Phone.set("unlockedLevels", 7);
		Phone.set("selectedIndex", level);
		Phone.set("levelStatus[" + level + "]", 1);
		press(Canvas.FIRE);
		Phone.awaitState(COMBO, 2000);
	}

	/** Waits for step mode's first frame, whose scene load resets the clocks that a test then moves. */
	private static void sceneLoaded() throws Exception {
		// Waits until App.loadStage is exactly 1.
		Phone.await(App.class, "loadStage", 1, 1, 1000);
	}

	private static void timed(int level, int laneAction) throws Exception {
		// In combo mode, pressing the level's lane action starts timed mode; the action differs by
		// level (fire on 0, up on 2, right on 4 and 6).
		combo(level);
		press(laneAction);
		Phone.awaitState(TIMED, 1000);
	}

	@Test
	public void startLoadsThenRunsTheIntroThenLevelZero() throws Exception {
		// Phone.value turns a boolean into 1 or 0.
		assertEquals(1, Phone.value("loaded"));
		assertNull("the loading screen drops its images once loaded", Phone.get("splashImage"));
		assertEquals(-1, Phone.value("currentLevel"));
		assertNotNull(Phone.get("camera"));
		// Seven seconds leaves room for the intro to run on into level 0's step mode.
		Phone.awaitState(STEP, 7000);
		assertEquals(0, Phone.value("currentLevel"));
	}

	@Test
	public void rightSoftKeySkipsTheIntro() throws Exception {
		toLevelSelect();
		assertEquals(0, Phone.value("currentLevel"));
		assertEquals(0, Phone.value("selectedIndex"));
	}

	@Test
	public void stepModePlaysTheLevelUntilFullHealthThenCombo() throws Exception {
		toLevelSelect();
		press(Canvas.FIRE);
		Phone.awaitState(STEP, 1000);
		sceneLoaded();
		// Level 0's step at 660 ms lies within the first frame after the move, which spans 0 to 661 ms and more.
		Phone.track(661);
		// Waits until the scored step has raised health to exactly 20.
		Phone.await("health", 20, 20, 1000);
		Phone.press(RIGHT_SOFT);
		Phone.awaitState(SELECT, 1000);
		press(Canvas.FIRE);
		Phone.awaitState(STEP, 1000);
		// Starting level 0 again while its status is not 1 brings health back to 0.
		assertEquals(0, Phone.value("health"));
		// Full health ends step mode, marks the level 1 and moves to combo mode.
		Phone.set("health", 100);
		Phone.awaitState(COMBO, 2000);
		assertEquals(1, Phone.value("levelStatus[0]"));
	}

	@Test
	public void comboModeTurnsDecaysReplaysAndStartsTimedMode() throws Exception {
		toLevelSelect();
		combo(0);
		// Holding a direction turns the camera until cameraYaw reaches -16 for right or 16 for
		// left, so the key stays down until the exact value shows.
		Phone.down(Phone.key(Canvas.RIGHT));
		Phone.await("cameraYaw", -16, -16, 1000);
		Phone.up(Phone.key(Canvas.RIGHT));
		Phone.down(Phone.key(Canvas.LEFT));
		Phone.await("cameraYaw", 16, 16, 1000);
		Phone.up(Phone.key(Canvas.LEFT));
		assertEquals("turning is no lane action on level 0", COMBO, Phone.value("state"));

		Phone.set("laneValues[0]", 50);
		// With no input the lane falls from 50 to 45 within 1.5 s.
		Phone.await("laneValues[0]", 45, 45, 1500);

		// The left soft key replays the level in step mode and marks it -1.
		Phone.press(LEFT_SOFT);
		Phone.awaitState(STEP, 1000);
		assertEquals(-1, Phone.value("levelStatus[0]"));
		Phone.set("levelStatus[0]", 1);
		Phone.awaitState(COMBO, 1000);
		press(Canvas.FIRE);
		Phone.awaitState(TIMED, 1000);
	}

	@Test
	public void timedModeScoresHitsCostsMissesAndCompletes() throws Exception {
		toLevelSelect();
		timed(0, Canvas.FIRE);
		// Level 0's lane wants fire at 660 ms of a 1333 ms loop, within 300 ms.
		Phone.set("laneValues[0]", 50);
		// 1100 ms is 440 ms from 660 ms, and wrapping the other way round the 1333 ms loop gives
		// 893 ms, so both lie outside 300 ms and the miss costs 10, taking 50 to 40.
		Phone.track(1100);
		press(Canvas.FIRE);
		assertEquals(40, Phone.value("laneValues[0]"));
		// After the miss, timed mode falls back to combo mode within 4 s.
		Phone.awaitState(COMBO, 4000);

		press(Canvas.FIRE);
		Phone.awaitState(TIMED, 1000);
		Phone.set("laneValues[0]", 90);
		// 600 ms is 60 ms from 660 ms, within 300 ms, so the hit lifts the lane from 90 to 100 and
		// health reads 100.
		Phone.track(600);
		press(Canvas.FIRE);
		assertEquals(100, Phone.value("laneValues[0]"));
		assertEquals(100, Phone.value("health"));
		Phone.awaitState(COMPLETE, 2000);
	}

	@Test
	public void holdingFireThroughAHoldStepScoresItAndAHitOnAnotherLaneCostsNothing() throws Exception {
		toLevelSelect();
		timed(2, Canvas.UP);
		// On level 2, right scores lane 2, whose steps match at any time, and costs lane 0, which
		// wants up, nothing.
		Phone.track(100);
		Phone.set("laneValues[0]", 50);
		press(Canvas.RIGHT);
		assertEquals(50, Phone.value("laneValues[2]"));
		assertEquals(50, Phone.value("laneValues[0]"));
		// Level 2's lane 1 is a hold step worth 50; it scores on the frame after held time passes 1 s.
		Phone.down(Phone.key(Canvas.FIRE));
		// Setting the held time past 1000 ms saves waiting a real second.
		Phone.set("holdTime", 1001);
		Phone.await("laneValues[1]", 50, 50, 1000);
		Phone.up(Phone.key(Canvas.FIRE));
		assertEquals("releasing fire drops the held time", 0, Phone.value("holdTime"));
	}

	@Test
	public void completingUnlocksAndMovesOnThenTheLastLevelReturnsToTheIntro() throws Exception {
		toLevelSelect();
		timed(0, Canvas.FIRE);
		// Starting from one unlocked level shows that completing level 0 unlocks exactly one more,
		// then starts level 1 in step mode.
		Phone.set("unlockedLevels", 1);
		Phone.set("health", 100);
		Phone.awaitState(COMPLETE, 2000);
		assertEquals(2, Phone.value("unlockedLevels"));
		Phone.awaitState(STEP, 2000);
		assertEquals(1, Phone.value("currentLevel"));

		Phone.press(RIGHT_SOFT);
		Phone.awaitState(SELECT, 1000);
		// Level 6 is the last: completing it leaves seven unlocked and goes back to state 4 with
		// no current level (-1).
		timed(6, Canvas.RIGHT);
		Phone.set("health", 100);
		Phone.awaitState(COMPLETE, 3000);
		assertEquals(7, Phone.value("unlockedLevels"));
		Phone.awaitState(4, 2000);
		assertEquals(-1, Phone.value("currentLevel"));
	}

	@Test
	public void levelSelectWrapsWithinUnlockedLevelsAndStartsTheChosenOne() throws Exception {
		toLevelSelect();
		Phone.set("unlockedLevels", 3);
		// With three unlocked, up from 0 wraps to 2 and down from 2 wraps to 0.
		press(Canvas.UP);
		assertEquals(2, Phone.value("selectedIndex"));
		press(Canvas.DOWN);
		assertEquals(0, Phone.value("selectedIndex"));
		press(Canvas.DOWN);
		// The left soft key starts the selected level too; level 1's status is 0, so it opens in
		// step mode.
		Phone.press(LEFT_SOFT);
		Phone.awaitState(STEP, 1000);
		assertEquals(1, Phone.value("currentLevel"));

		Phone.press(RIGHT_SOFT);
		Phone.awaitState(SELECT, 1000);
		Phone.set("levelStatus[1]", 1);
		press(Canvas.FIRE);
		Phone.awaitState(COMBO, 1000);
		// The right soft key steps back: from combo mode to level select, then from level select
		// to the menu.
		Phone.press(RIGHT_SOFT);
		Phone.awaitState(SELECT, 1000);
		Phone.press(RIGHT_SOFT);
		Phone.awaitState(MENU, 1000);
	}

	@Test
	public void menuMovesAndWorksLevelSelectSoundAndNewGame() throws Exception {
		toLevelSelect();
		Phone.press(RIGHT_SOFT);
		Phone.awaitState(MENU, 1000);
		// Left from item 0 wraps to 4 and right from 4 wraps back to 0, so the menu has five
		// items; item 0 opens level select.
		press(Canvas.LEFT);
		assertEquals(4, Phone.value("menuCursor"));
		press(Canvas.RIGHT);
		assertEquals(0, Phone.value("menuCursor"));
		press(Canvas.FIRE);
		Phone.awaitState(SELECT, 1000);

		Phone.press(RIGHT_SOFT);
		Phone.awaitState(MENU, 1000);
		// Three presses reach item 3, which toggles sound; its id in menuIds[3] goes from 3 to 4
		// while sound is off.
		for (int i = 0; i < 3; i++)
			press(Canvas.RIGHT);
		press(Canvas.FIRE);
		assertFalse(SoundManager.soundEnabled);
		Phone.await("menuIds[3]", 4, 4, 1000);
		press(Canvas.FIRE);
		assertTrue(SoundManager.soundEnabled);
		Phone.await("menuIds[3]", 3, 3, 1000);

		Phone.set("unlockedLevels", 3);
		Phone.set("levelStatus[1]", 1);
		// Two lefts from item 3 reach item 1, which resets progress: one unlocked level, statuses
		// 0, and state 4 with no current level.
		press(Canvas.LEFT);
		press(Canvas.LEFT);
		press(Canvas.FIRE);
		Phone.awaitState(4, 1000);
		assertEquals(1, Phone.value("unlockedLevels"));
		assertEquals(0, Phone.value("levelStatus[1]"));
		assertEquals(-1, Phone.value("currentLevel"));
	}

	@Test
	public void menuExitsByItemWithLinkByItemAndByRightSoftKeyTwice() throws Exception {
		// The three ways are item 2, item 4 reached by wrapping left, and the right soft key
		// twice, whose first press only moves the cursor to 4.
		int[][] ways = { { Canvas.RIGHT, Canvas.RIGHT, Canvas.FIRE }, { Canvas.LEFT, Canvas.FIRE }, {} };
		for (int w = 0; w < ways.length; w++) {
			if (w > 0) {
				// The way before this one ended the game, so it starts again.
				Phone.start();
				Phone.awaitState(4, 3000);
			}
			toLevelSelect();
			Phone.press(RIGHT_SOFT);
			Phone.awaitState(MENU, 1000);
			for (int i = 0; i < ways[w].length; i++)
				press(ways[w][i]);
			if (ways[w].length == 0) {
				Phone.press(RIGHT_SOFT);
				assertEquals(4, Phone.value("menuCursor"));
				Phone.press(RIGHT_SOFT);
			}
			Phone.awaitExit(2000);
			assertEquals("only the link item enables the link", w == 0, App.urlEnabled);
		}
	}

	@Test
	public void soundPlaysClipsUntilZeroSilencesThem() throws Exception {
		// The same array SoundManager uses, so changing its elements below changes what the game
		// plays.
		Player[] players = (Player[]) Phone.get(SoundManager.class, "players");
		// The intro plays clip 14 once its camera sweep ends at 1 s.
		Phone.await(SoundManager.class, "current", 14, 14, 2000);
		// This clip stays STARTED because nothing ever ends it.
		assertEquals(Player.STARTED, players[14].getState());

		// Key 0 toggles sound, here from on to off.
		Phone.press(Canvas.KEY_NUM0);
		assertFalse(SoundManager.soundEnabled);
		toLevelSelect();
		Phone.set("levelStatus[0]", 1);
		Phone.set("currentLevel", 1);
		press(Canvas.FIRE);
		Phone.awaitState(COMBO, 2000);
		// REALIZED, not STARTED: with sound off, clip 13 is readied but never started.
		assertEquals("entering combo mode plays clip 13 only with sound on", Player.REALIZED,
				players[13].getState());

		// A clip whose player could not be made at load stays silent, and the game plays on.
		Phone.press(Canvas.KEY_NUM0);
		Phone.press(RIGHT_SOFT);
		Phone.awaitState(SELECT, 1000);
		players[13] = null;
		((VolumeControl[]) Phone.get(SoundManager.class, "volumes"))[13] = null;
		Phone.set("currentLevel", 1);
		press(Canvas.FIRE);
		Phone.awaitState(COMBO, 2000);
		// With the player gone, current stays -1: no clip counts as playing.
		assertEquals(-1, Phone.value(SoundManager.class, "current"));
	}

	@Test
	public void poundSavesAndExitsAndTheNextStartResumesInLevelSelect() throws Exception {
		toLevelSelect();
		Phone.set("unlockedLevels", 3);
		press(Canvas.UP);
		press(Canvas.FIRE);
		Phone.awaitState(STEP, 1000);
		// Pound saves the settings and exits; the in-memory record store outlives the run, so
		// restart reads them back.
		Phone.press(Canvas.KEY_POUND);
		Phone.awaitExit(2000);

		Phone.restart();
		Phone.awaitState(SELECT, 3000);
		assertEquals(2, Phone.value("currentLevel"));
		assertEquals(2, Phone.value("selectedIndex"));
		assertEquals(3, Phone.value("unlockedLevels"));
	}

	@Test
	public void hidingTheGameMidPlayReturnsToLevelSelect() throws Exception {
		toLevelSelect();
		combo(0);
		// Showing another screen mid-play drops the game back to level select.
		Phone.hide();
		Phone.awaitState(SELECT, 1000);
	}

	@Test
	public void aFrameThatThrowsShowsItsMessageAndExits() throws Exception {
		toLevelSelect();
		// With menuFrameAlt null the next paint throws; the game sets state 3 and a message, then
		// exits.
		Phone.set("menuFrameAlt", null);
		Phone.awaitExit(2000);
		assertEquals(3, Phone.value("state"));
		assertNotNull(Phone.get("message"));
	}

	@Test
	public void hitWindowsDependOnTheLevelAndWrapAroundTheLoop() throws Exception {
		toLevelSelect();
		// Level 4 wants right at 0 ms within 350 ms: 1010 ms of a 1333 ms loop is 323 ms away.
		timed(4, Canvas.RIGHT);
		Phone.track(1010);
		press(Canvas.RIGHT);
		// The hit sets the lane to 5.
		assertEquals(5, Phone.value("laneValues[0]"));

		// Level 1 wants right at 231 ms within 200 ms, so 450 ms misses.
		Phone.press(RIGHT_SOFT);
		Phone.awaitState(SELECT, 1000);
		timed(1, Canvas.RIGHT);
		Phone.set("laneValues[0]", 20);
		// 450 − 231 = 219 ms, over 200, so the miss costs 10, taking 20 to 10.
		Phone.track(450);
		press(Canvas.RIGHT);
		assertEquals(10, Phone.value("laneValues[0]"));
	}

	@Test
	public void holdStepInStepModeRewindsItsLoopAndScoresAfterTwoSeconds() throws Exception {
		toLevelSelect();
		Phone.set("unlockedLevels", 3);
		Phone.set("selectedIndex", 2);
		press(Canvas.FIRE);
		Phone.awaitState(STEP, 1000);
		sceneLoaded();
		// Lane 1 is level 2's hold step.
		Phone.set("laneIndex", 1);
		// Level 2's hold step rewinds from 650 ms to 500 ms, adding each rewind's frame to the
		// held time. The first frame after the move spans 0 to 651 ms and more, so it rewinds.
		Phone.track(651);
		// Held time grows by each rewinding frame, so it lands between 651 ms (the first frame)
		// and 2000 ms.
		Phone.await("holdTime", 651, 2000, 1000);
		Phone.await("trackPosition", 500, 650, 1000);
		int health = Phone.value("health");
		// Past 2000 ms the step scores: 100 × 40% adds 40 to health, and play moves on to lane 2.
		Phone.set("holdTime", 2001);
		// Worth 100 at lane 1's weight of 40%.
		Phone.await("health", health + 40, health + 40, 2000);
		assertEquals(2, Phone.value("laneIndex"));
	}

	@Test
	public void healthIsTheLanesWeightedSum() throws Exception {
		toLevelSelect();
		combo(2);
		Phone.set("laneValues[0]", 100);
		Phone.set("laneValues[1]", 100);
		Phone.set("laneValues[2]", 60);
		// Full lanes give health 100, so the 4 points lost are lane 2's missing 40 times its
		// weight, which makes lane 2 weigh 10%.
		Phone.await("health", 96, 96, 400);
	}

	@Test
	public void settingsRecordHoldsVolumeLevelUnlockedSoundThenMarksFromTheLast() throws Exception {
		toLevelSelect();
		Phone.set("unlockedLevels", 3);
		Phone.set("levelStatus[0]", -1);
		Phone.set("levelStatus[5]", 1);
		// The record holds ints for volume (50), current level (0) and unlocked levels (3), a
		// boolean for sound, then one mark per level from 6 down to 0, with nothing after.
		Phone.call("saveSettings", new Class[0], new Object[0]);
		RecordStore store = RecordStore.openRecordStore("parameters", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		assertEquals(50, in.readInt());
		assertEquals(0, in.readInt());
		assertEquals(3, in.readInt());
		assertTrue(in.readBoolean());
		// Level 5's status 1 stores 1; level 0's status -1 stores 0, the same as an unplayed
		// level.
		int[] marks = { 0, 1, 0, 0, 0, 0, 1 };
		for (int i = 0; i < marks.length; i++)
			assertEquals("mark of level " + (6 - i), marks[i], in.readInt());
		assertEquals(-1, in.read());

		Phone.set("unlockedLevels", 1);
		Phone.set("levelStatus[5]", 0);
		// loadSettings brings back the saved values over the ones set just before.
		Phone.call("loadSettings", new Class[0], new Object[0]);
		assertEquals(3, Phone.value("unlockedLevels"));
		assertEquals(1, Phone.value("levelStatus[5]"));
	}
}
