/*
 * Starts the game MIDlet headlessly in MicroEmulator on its own thread, once per JVM, and waits
 * for its GameApp. It then drives the game through keyPressed/keyReleased or through direct calls
 * on the world. Most tests begin with newGame, which returns to the menu, presses FIRE and waits
 * until packedCounter(0, 0) reads 4, the play state these tests treat as ready. Tests that set up
 * state call paused first and resume afterwards, so the loop does not act while fields are being
 * written. Static state such as settings, smsSentCounts and the SMS stub's flags outlives a test,
 * so some tests restore what they change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator once and plays it with key presses; zExit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	/**
	 * Raw key codes handed to keyPressed; SOFT_RIGHT (-7) is the code SubScreen.update takes as
	 * going back to play.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static GameApp app;

	@BeforeClass
	public static void start() {
		// app is static, so the emulator is started only once even if class setup runs again.
		if (app == null) {
			// Headless.main does not return while the MIDlet runs, so it gets its own thread. The
			// options choose an in-memory record store and the system class loader, so the casts
			// to GameMIDlet here work on the same classes.
			new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "unnamed.GameMIDlet" })).start();
			waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet && ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).app != null);
			app = ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).app;
			sleep(500);
		}
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(BooleanSupplier condition) {
		// Every wait gives up after 8 seconds and fails the test with "timed out".
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void press(int... keys) {
		for (int key : keys) {
			app.keyPressed(key);
			app.keyReleased(key);
			// Waits until the game loop has consumed the key (pressedKey back to 0), so a short
			// press is never lost between ticks; the 150 ms then lets the loop act on it.
			waitFor(() -> app.pressedKey == 0);
			sleep(150);
		}
	}

	/**
	 * Keeps the key down so movement repeats on each tick; the distance walked depends on timing,
	 * which is why tests check ranges or wait for a map change.
	 */
	static void hold(int key, int ms) {
		app.keyPressed(key);
		sleep(ms);
		app.keyReleased(key);
		sleep(100);
	}

	static GameWorld newGame() {
		// Freezes the old world and closes any open dialog first, so the FIRE below starts a game
		// rather than answering a dialog.
		if (app.world != null) {
			app.world.paused = true;
			DialogManager.get(app.world).close();
		}
		app.returnToMenu();
		sleep(150);
		press(FIRE);
		waitFor(() -> app.world.packedCounter(0, 0, false) == 4);
		return app.world;
	}

	/** Pauses the loop so that a test can set the world up or call its rules directly. */
	static GameWorld paused() {
		// The sleep lets a tick already running finish before the test writes to the world.
		app.world.paused = true;
		sleep(150);
		return app.world;
	}

	static void resume() {
		app.world.paused = false;
	}

	static void place(Unit unit, int x, int y) {
		unit.x = (short) x;
		unit.y = (short) y;
	}

	/**
	 * Opens the menu with the left soft key, steps DOWN to the entry and presses FIRE. Only
	 * entries with a non-zero scenes value wait for a sub screen; entry 10 shows a dialog instead.
	 */
	static void openEntry(int entry) {
		GameWorld world = app.world;
		press(SOFT_LEFT);
		assertTrue(world.inMenu);
		while (world.menu.cursor != entry) {
			press(DOWN);
		}
		press(FIRE);
		if (world.menu.scenes[entry] != 0) {
			waitFor(() -> SubScreen.active != -1);
		}
	}

	static void back() {
		press(SOFT_RIGHT);
		waitFor(() -> SubScreen.active == -1 && app.world.packedCounter(0, 0, false) == 4);
	}

	static Soldier soldier(int slot) {
		return (Soldier) app.world.battleState.soldiers.elementAt(slot);
	}

	// Start, main menu, continue, missing map.

	@Test
	public void newGameShowsMapZeroWithThePlayerAtItsEntry() {
		// Map 0 puts the player at pixel (40, 40), the centre of cell (2, 2) at 16 pixels per cell
		// plus 8.
		GameWorld world = newGame();
		assertEquals(0, world.currentScreen);
		assertEquals(40, world.player.x);
		assertEquals(40, world.player.y);
		assertTrue(world.sortedUnits.contains(world.player));
		assertTrue(world.activeSprites.size() > 0);
		assertSame(world.labels[1], world.menu.labels);
		assertEquals(10, world.player.consumables[0][2]);
	}

	@Test
	public void continueBringsBackTheSavedMapPlaceAndGold() {
		GameWorld world = newGame();
		// Walking right for 1.5 seconds crosses the gate into map 2.
		hold(RIGHT, 1500);
		waitFor(() -> world.currentScreen == 2);
		paused().player.gold = 77;
		short x = world.player.x;
		short y = world.player.y;
		// The save holds 77 gold; setting 5 afterwards means continue must load it to pass.
		app.saveGame(true);
		world.player.gold = 5;
		resume();
		hold(DOWN, 300);
		// Entry 10 asks about returning to the title; FIRE accepts, then DOWN, FIRE picks
		// continue, the second main menu row.
		openEntry(10);
		press(FIRE);
		waitFor(() -> app.menuCursor == 0);
		press(DOWN, FIRE);
		waitFor(() -> app.menuCursor == -1 && app.world.packedCounter(0, 0, false) == 4);
		assertEquals(2, app.world.currentScreen);
		assertEquals(77, app.world.player.gold);
		assertEquals(x, app.world.player.x);
		assertEquals(y, app.world.player.y);
	}

	@Test
	public void aGateToAMapWithNoDataShowsItsIdThenTheMainMenu() {
		GameWorld world = newGame();
		// The centre of cell (13, 14) lies beside a gate to map 9, which has no data; loadMap(9)
		// returns false and the dialog text contains 9.
		place(paused().player, 13 * 16 + 8, 14 * 16 + 8);
		resume();
		hold(RIGHT, 400);
		DialogManager dialog = DialogManager.get(world);
		waitFor(() -> dialog.visible);
		assertTrue(dialog.text.indexOf("9") >= 0);
		assertFalse(app.loadMap(9, world, true));
		press(FIRE);
		waitFor(() -> app.menuCursor == 0);
	}

	// Walking, collisions, camera, depth, travel.

	@Test
	public void arrowsWalkAndStopAtTheWalls() {
		GameWorld world = newGame();
		hold(LEFT, 900);
		// The wall ends at pixel 16, so the hitbox's left edge (x - 5) never passes it.
		assertTrue(world.player.x < 40 && world.player.x - 5 >= 16);
		hold(UP, 900);
		assertTrue(world.player.y < 40 && world.player.y - 5 >= 16);
		// Facing 2 is up, the last direction walked.
		assertEquals(2, world.player.state[9]);
	}

	@Test
	public void solidQuartersBlockAndTurnTilesTurn() {
		GameWorld world = newGame();
		Player player = paused().player;
		// Rock (8,5): its top quarters are solid, its bottom half is free.
		assertSame(player, world.findBlockingUnit(136, 88, 136, 92, player, true, null, 2));
		assertEquals(null, world.findBlockingUnit(136, 92, 136, 96, player, true, null, 2));
		// Turn tile (11,5): facing down (even) turns +1, facing right (odd) turns -1.
		player.state[9] = 0;
		assertSame(player, world.findBlockingUnit(184, 88, 184, 84, player, true, null, 2));
		assertEquals(1, player.direction);
		player.state[9] = 1;
		world.findBlockingUnit(184, 88, 184, 84, player, true, null, 2);
		assertEquals(0, player.direction);
		// A tree sprite blocks the player; the flower (type 50) never does.
		assertTrue(world.findBlockingUnit(3 * 16 + 8, 1 * 16 + 8, 0, 0, player, true, null, 1) instanceof Unit);
		assertEquals(null, world.findBlockingUnit(3 * 16 + 8, 4 * 16 + 8, 0, 0, player, true, null, 1));
	}

	@Test
	public void theCameraFollowsAndClampsAtTheMapEdges() {
		GameWorld world = newGame();
		// At (0, 0) the offsets clamp to 0, and at (256, 256), the far corner of this map, they
		// clamp to screen size minus 256. At (128, 128) the view centres on the point.
		paused().centerCamera(0, 0, false, true);
		assertEquals(0, world.viewRect[6]);
		assertEquals(0, world.viewRect[7]);
		world.centerCamera(256, 256, false, true);
		assertEquals(GameApp.screenWidth - 256, world.viewRect[6]);
		assertEquals(GameApp.screenHeight - 256, world.viewRect[7]);
		assertEquals(16, world.viewRect[4]);
		world.centerCamera(128, 128, false, true);
		assertEquals(GameApp.screenWidth / 2 - 128, world.viewRect[6]);
	}

	@Test
	public void unitsAreSortedByDepth() {
		GameWorld world = newGame();
		// Emptying sortedUnits first leaves only the four test units; insertUnit must place each
		// by y, whatever order they arrive in (50, 10, 30, 20).
		paused().sortedUnits.removeAllElements();
		int[] ys = { 50, 10, 30, 20 };
		for (int i = 0; i < ys.length; ++i) {
			Unit unit = new Unit(world);
			unit.init(2, 2, app.spriteFrames[1], 0, 0, 1);
			unit.y = (short) ys[i];
			world.insertUnit(unit);
		}
		for (int i = 1; i < 4; ++i) {
			assertTrue(((Unit) world.sortedUnits.elementAt(i - 1)).y <= ((Unit) world.sortedUnits.elementAt(i)).y);
		}
	}

	@Test
	public void gatesTravelAndARevisitKeepsTheMapsFlags() {
		GameWorld world = newGame();
		// The map's flag array stays the same object across leaving and returning, so the 5
		// written into flags[2] is read back by flagAt.
		byte[] flags = world.savedStates[0];
		flags[2] = 5;
		hold(RIGHT, 1500);
		waitFor(() -> world.currentScreen == 2);
		assertNotNull(world.savedStates[2]);
		// Pixel (56, 40) on map 2 is just right of the gate back to map 0.
		place(paused().player, 56, 40);
		resume();
		hold(LEFT, 400);
		waitFor(() -> world.currentScreen == 0);
		assertSame(flags, world.savedStates[0]);
		assertEquals(5, world.flagAt(0, 2, 0, false));
	}

	// Monsters, combat, drops, titles, quests.

	@Test
	public void monstersSpawnChaseAndHurtThePlayer() {
		GameWorld world = newGame();
		// Four spawn cells, three shorts each: col, row, kind.
		assertEquals(12, world.spawnCells.length);
		Soldier boar = soldier(0);
		assertEquals(0, boar.params[0]);
		place(paused().player, 40, 40);
		// The boar starts 50 pixels away, inside the 100 pixel chase range, so it walks left and
		// hits.
		place(boar, 90, 40);
		resume();
		waitFor(() -> world.player.attributes[3] < 50);
		assertTrue(boar.x < 90);
		assertTrue(world.player.alertTimer > 0 || world.hud.shakeTime > 0);
		assertTrue(BattleState.combatMode);
		// HP 0 brings up the defeat dialog, messages[0], and HP is back at 50.
		world.player.attributes[3] = 0;
		waitFor(() -> DialogManager.get(world).visible);
		assertEquals(world.messages[0], DialogManager.get(world).text);
		assertEquals(50, world.player.attributes[3]);
	}

	@Test
	public void soldiersCollideByTheirKind() {
		GameWorld world = newGame();
		Player player = paused().player;
		Soldier boar = soldier(0);
		Soldier legend = soldier(1);
		// A wild boar stops at the player and passes units; a legendary monster passes the player
		// and stops at units.
		assertSame(player, world.findBlockingUnit(player.x + 8, player.y, 0, 0, boar, false, boar, 3));
		assertEquals(null, world.findBlockingUnit(player.x + 8, player.y, 0, 0, legend, false, legend, 3));
		assertEquals(null, world.findBlockingUnit(56, 24, 0, 0, boar, false, boar, 3));
		Unit tree = world.findBlockingUnit(56, 24, 0, 0, legend, false, legend, 3);
		assertTrue(tree != null && tree != player && tree != legend);
		// A blocking tile returns the mover itself, as with the player and the rock above; (4, 40)
		// is in the wall column.
		assertSame(legend, world.findBlockingUnit(4, 40, 0, 0, legend, false, legend, 3));
	}

	@Test
	public void fireKillsAMonsterWhichDropsCountsAndAnnouncesATitle() {
		GameWorld world = newGame();
		Soldier legend = soldier(1);
		assertEquals(1, legend.params[0]);
		place(paused().player, 40, 40);
		// Facing right (pose 1) towards the monster 16 pixels to the right.
		world.player.setPose(1, 1, 0);
		place(legend, 56, 40);
		// From HP 5 the first FIRE leaves 1, so one hit deals 4 here, and the second kills.
		legend.params[1] = 5;
		resume();
		press(FIRE);
		assertEquals(1, legend.params[1]);
		press(FIRE);
		assertEquals(-1, legend.params[3]);
		assertEquals(1, world.legendKills);
		assertEquals(1, world.monsterKills);
		assertEquals(1, world.battleState.drops.size());
		// One legendary kill already gives rank 1 level 1, announced by a dialog of kind 2.
		assertEquals(1, world.rankLevels[1][0]);
		assertTrue(DialogManager.get(world).visible);
		assertEquals(2, DialogManager.get(world).kind);
	}

	@Test
	public void dropsArePickedUpAndAFullBagLeavesThem() {
		GameWorld world = newGame();
		Player player = paused().player;
		place(player, 40, 72);
		// Drops are {id, x, y, type, amount}: type 4 is gold with the amount in the last field,
		// and type 5 is equipment entry 1.
		world.battleState.drops.addElement(new short[] { 1, (short) (player.x + 8), player.y, 5, 1 });
		world.battleState.drops.addElement(new short[] { 0, (short) (player.x + 8), player.y, 4, 7 });
		// carryLimit 0 makes the bag full, so only the gold is taken; the equipment waits until
		// the limit is raised to 10.
		player.carryLimit = 0;
		resume();
		hold(RIGHT, 200);
		waitFor(() -> player.gold == 7);
		assertEquals(1, world.battleState.drops.size());
		player.carryLimit = 10;
		hold(RIGHT, 200);
		waitFor(() -> world.battleState.drops.size() == 0);
		assertEquals(1, player.inventory.size());
	}

	@Test
	public void ranksFollowTheirThresholdsAndGoldOnlyRises() {
		newGame();
		GameWorld world = paused();
		DialogManager dialog = DialogManager.get(world);
		// 3 boar kills reach level 1 without a dialog, and 30 reach level 2 with one.
		world.boarKills = 3;
		world.updateRank(0, true);
		assertEquals(1, world.rankLevels[0][0]);
		assertFalse(dialog.visible);
		world.boarKills = 30;
		world.updateRank(0, true);
		assertEquals(2, world.rankLevels[0][0]);
		assertTrue(dialog.visible);
		// The gold rank keeps its highest level: 5000 gold lifts it to 2, and dropping to 0 leaves
		// it there.
		world.player.gold = 5000;
		world.updateRank(3, false);
		world.player.gold = 0;
		world.updateRank(3, false);
		assertEquals(2, world.rankLevels[3][0]);
		// Rank 7 worn: its bonus is swapped for the new level's.
		int maxHp = world.player.attributes[5];
		// Rank 7 counts messages sent. 4 gives a level whose bonus is worn by hand through
		// applyRankBonus(2, 1). 8 then gives level 3, and its bonus replaces level 2's, leaving
		// max HP 90 above the start.
		world.messagesSent = 4;
		world.updateRank(7, false);
		world.rankLevels[7][1] = 1;
		world.applyRankBonus(2, 1);
		world.messagesSent = 8;
		world.updateRank(7, false);
		assertEquals(3, world.rankLevels[7][0]);
		assertEquals(maxHp + 90, world.player.attributes[5]);
	}

	@Test
	public void aQuestIsDoneOnceItsCountReachesTheTarget() {
		newGame();
		GameWorld world = paused();
		// Quest 1 completes at a count of 2: count 1 leaves it taken, and 2 makes it done without
		// touching pendingQuest. Quest 0, never taken, stays 0 even at count 9.
		world.questProgress[1][0] = 1;
		world.questProgress[1][4] = 1;
		world.checkQuestDone(1);
		assertEquals(1, world.questProgress[1][0]);
		world.questProgress[1][4] = 2;
		world.pendingQuest = 4;
		world.checkQuestDone(1);
		assertEquals(2, world.questProgress[1][0]);
		assertEquals(4, world.pendingQuest);
		world.questProgress[0][4] = 9;
		world.checkQuestDone(0);
		assertEquals(0, world.questProgress[0][0]);
	}

	@Test
	public void theAutoPotionDrinksTheStrongestFirst() {
		newGame();
		GameWorld world = paused();
		Player player = world.player;
		// settings[3] = 1 turns the auto potion on. At HP 10 consumable 2 is drunk before 1, quick
		// slot 4 that held it is cleared, and HP rises to 50; the setting is shared, so it is
		// reset.
		app.settings[3] = 1;
		player.attributes[3] = 10;
		player.consumables[1][2] = 1;
		player.consumables[2][2] = 1;
		player.quickSlots[4] = 2;
		resume();
		waitFor(() -> player.consumables[2][2] == 0);
		assertEquals(1, player.consumables[1][2]);
		assertEquals(-1, player.quickSlots[4]);
		assertEquals(50, player.attributes[3]);
		assertEquals(1, world.potionsDrunk);
		app.settings[3] = 0;
	}

	@Test
	public void aTakenQuestCountsKillsAndCompletes() {
		GameWorld world = newGame();
		// Entry 8 is the quest list; FIRE takes quest 0, which counts boar kills.
		openEntry(8);
		press(FIRE);
		assertEquals(1, world.questProgress[0][0]);
		back();
		Soldier boar = soldier(0);
		for (int i = 0; i < 3; ++i) {
			// spawn refills the same slot so hurt(99) kills again; three boar kills complete quest
			// 0 and show it.
			boar.spawn(0, 13, 2);
			boar.hurt(99);
		}
		assertEquals(3, world.questProgress[0][4]);
		assertEquals(2, world.questProgress[0][0]);
		assertTrue(world.questVisible);
	}

	// The menu, its screens and the return to the title.

	@Test
	public void theMenuOpensEveryScreenAndEachDoesItsJob() {
		GameWorld world = newGame();
		Player player = world.player;
		// Entry 0 is the shop. With no gold, FIRE gives messages[2]; with 100, the first ware
		// costs 10 and adds one consumable 0.
		openEntry(0);
		press(FIRE);
		assertEquals(world.messages[2], ((SubScreen) world.scenes.elementAt(0)).note);
		player.gold = 100;
		press(FIRE);
		assertEquals(90, player.gold);
		assertEquals(11, player.consumables[0][2]);
		back();
		player.attributes[3] = 10;
		// Entry 1 uses consumable 0, healing 20 from 10 to 30.
		openEntry(1);
		press(FIRE);
		assertEquals(30, player.attributes[3]);
		assertEquals(10, player.consumables[0][2]);
		back();
		// Makes rank 7 earned at level 1. UP from row 0 wraps to row 7, wearing it adds 6 max HP
		// (50 to 56), and taking it off removes them.
		world.rankMax[7] = 1;
		world.rankLevels[7][0] = 1;
		openEntry(2);
		press(UP, FIRE);
		assertEquals(1, world.rankLevels[7][1]);
		assertEquals(56, player.attributes[5]);
		press(FIRE);
		assertEquals(50, player.attributes[5]);
		back();
		// Entry 4 equips the piece just added and entry 3 then shows Lv 2 on its first row; FIRE
		// in entry 4 again unequips it.
		player.addItem(0, 5, 1, false);
		openEntry(4);
		press(FIRE);
		assertEquals(1, player.state[14]);
		back();
		openEntry(3);
		assertTrue(((SubScreen) world.scenes.elementAt(0)).rows[0].endsWith("Lv 2"));
		back();
		openEntry(4);
		press(FIRE);
		assertEquals(0, player.state[14]);
		back();
		openEntry(5);
		assertTrue(((SubScreen) world.scenes.elementAt(0)).rows.length > 1);
		back();
		// Entry 6 saves and shows messages[5]. The second row of entry 7 toggles settings[3], and
		// FIRE again sets it back. Entry 9 leaves active at 0.
		openEntry(6);
		assertEquals(world.messages[5], ((SubScreen) world.scenes.elementAt(0)).note);
		back();
		openEntry(7);
		press(DOWN, FIRE);
		assertEquals(1, app.settings[3]);
		press(FIRE);
		back();
		openEntry(9);
		assertEquals(0, SubScreen.active);
		back();
	}

	@Test
	public void returnToTitleAsksAndObeys() {
		GameWorld world = newGame();
		openEntry(10);
		DialogManager dialog = DialogManager.get(world);
		waitFor(() -> dialog.visible);
		// SOFT_RIGHT declines, so the menu cursor stays -1 and play resumes; FIRE accepts and the
		// main menu comes back with the world's player cleared.
		assertEquals(app.getText(6, -1), dialog.text);
		press(SOFT_RIGHT);
		assertEquals(-1, app.menuCursor);
		assertEquals(4, world.packedCounter(0, 0, false));
		openEntry(10);
		press(FIRE);
		waitFor(() -> app.menuCursor == 0);
		assertEquals(null, world.player);
	}

	// The SMS offer.

	@Test
	public void theSmsOfferIsUnpaidHereAndNoGoesBackToTheShop() {
		GameWorld world = newGame();
		// Without paid the stub throws on open, so SmsHelper shows messages[1] and no gold, count
		// or message is added.
		int counted = app.smsSentCounts[2];
		int gold = world.player.gold;
		int sent = world.messagesSent;
		openEntry(0);
		// UP from row 0 wraps to the last row, the offer; SOFT_RIGHT at the confirm keeps the shop
		// (active 1) open.
		press(UP, FIRE);
		DialogManager dialog = DialogManager.get(world);
		waitFor(() -> dialog.visible);
		assertTrue(dialog.text.startsWith("1000 gold: 2 yuan in all, 1.0 yuan per message."));
		press(SOFT_RIGHT);
		assertFalse(dialog.visible);
		assertEquals(1, SubScreen.active);
		press(FIRE);
		waitFor(() -> dialog.visible);
		press(FIRE);
		waitFor(() -> world.messages[1].equals(dialog.text));
		assertEquals(gold, world.player.gold);
		assertEquals(counted, app.smsSentCounts[2]);
		assertEquals(sent, world.messagesSent);
	}

	@Test
	public void aPaidOfferCountsEveryMessageAndGrantsTheGold() {
		GameWorld world = newGame();
		int counted = app.smsSentCounts[2];
		// paid is static, so finally resets it for later tests even when a wait fails.
		org.microemu.cldc.sms.Connection.paid = true;
		try {
			openEntry(0);
			press(UP, FIRE);
			waitFor(() -> DialogManager.get(world).visible);
			press(FIRE);
			waitFor(() -> world.player.gold == 1000);
		} finally {
			org.microemu.cldc.sms.Connection.paid = false;
		}
		// Both messages pass through the stub; sending lifts rank 7 to level 1, and the 1000 gold
		// lifts rank 3 to level 1.
		assertEquals(2, org.microemu.cldc.sms.Connection.sent);
		assertEquals(counted + 2, app.smsSentCounts[2]);
		assertEquals(2, world.messagesSent);
		assertEquals(1, world.rankLevels[7][0]);
		assertEquals(1, world.rankLevels[3][0]);
	}

	@Test
	public void replaceTokenReplacesEveryOccurrence() {
		// Every occurrence is replaced left to right without rescanning inserted text, so
		// replacing [X] by [X] still ends.
		assertEquals("1a1", GameWorld.replaceToken("[X]a[X]", "[X]", "1"));
		assertEquals("ab", GameWorld.replaceToken("ab", "[X]", "1"));
		assertEquals("11", GameWorld.replaceToken("[X][X]", "[X]", "1"));
		assertEquals("a[X]", GameWorld.replaceToken("a[X]", "[X]", "[X]"));
	}

	@Test
	public void zExitEndsTheMidlet() {
		newGame();
		paused();
		// The third main menu row, two DOWNs from the top, ends the MIDlet and running turns
		// false.
		app.returnToMenu();
		press(DOWN, DOWN, FIRE);
		waitFor(() -> !app.running);
	}
}
